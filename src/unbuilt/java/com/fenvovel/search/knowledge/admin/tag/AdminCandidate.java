/*
 * Pairs an admin name with an AdminLikelihood so candidates can be sorted by likelihood and
 * deduplicated by name in hash collections.
 */
package com.fenvovel.search.knowledge.admin.tag;

import com.fenvovel.address.common.helper.StringHelper;

/**
 * Equality ignores likelihood and compares names ignoring case.
 */
public class AdminCandidate implements Comparable<AdminCandidate> {

	private String adminName;
	private AdminLikelihood likelihood;

	public AdminCandidate(String adminName, AdminLikelihood likelihood) {
		super();
		this.adminName = adminName;
		this.likelihood = likelihood;
	}

	public String getAdminName() {
		return adminName;
	}

	public void setAdminName(String adminName) {
		this.adminName = adminName;
	}

	public AdminLikelihood getLikelihood() {
		return likelihood;
	}

	public void setLikelihood(AdminLikelihood likelihood) {
		this.likelihood = likelihood;
	}

	@Override
	public String toString() {
		return "AdminCandidate [adminName=" + adminName + ", likelihood=" + likelihood + "]";
	}

	@Override
	public int compareTo(AdminCandidate tag) {
		// Lower likelihood ordinals sort first; since equality ignores likelihood, two equal
		// candidates can still compare non-zero, so sorted sets may keep both.
		return this.likelihood.ordinal() - tag.likelihood.ordinal();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A case-insensitive hash keeps this consistent with equalsIgnoreCase; a null name gives
		// 31 * 1 + 0 = 31.
		result = prime * result + ((adminName == null) ? 0 : StringHelper.caseInsensitiveHash(adminName));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so a subclass instance never equals an AdminCandidate.
		if (getClass() != obj.getClass())
			return false;
		AdminCandidate other = (AdminCandidate) obj;
		if (adminName == null) {
			if (other.adminName != null)
				return false;
		} else if (!adminName.equalsIgnoreCase(other.adminName))
			return false;
		return true;
	}
}
