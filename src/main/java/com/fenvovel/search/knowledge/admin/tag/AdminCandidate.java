/*
 * Holds one candidate admin phrase and how likely it is. Candidates sort by likelihood, HIGH
 * first, but equality and hashing look only at the name, ignoring case, so the same name with two
 * likelihoods counts as equal.
 */
package com.fenvovel.search.knowledge.admin.tag;

import com.fenvovel.address.common.helper.StringHelper;

/**
 * This class represents a candidate for administrative entity in the query.
 *
 */
public class AdminCandidate implements Comparable<AdminCandidate>{
	private String adminName;
	private AdminLikelihood likelihood;

	public AdminCandidate(String adminName, AdminLikelihood likelihood) {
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
		return "AdminCandidate [adminName=" + adminName + ", likelihood="
				+ likelihood + "]";
	}

	@Override
	public int compareTo(AdminCandidate adminCandidate) {
		// Ordinal difference: HIGH (0) sorts before MODERATE (1), which sorts before LOW (2). It
		// does not agree with equals, since a HIGH and a LOW candidate with the same name compare
		// as non-zero.
		return this.likelihood.ordinal()-adminCandidate.likelihood.ordinal();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (adminName == null ? 0 : StringHelper.caseInsensitiveHash(adminName));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AdminCandidate other = (AdminCandidate) obj;
		if (adminName == null) {
			if (other.adminName != null)
				return false;
		} else if (!adminName.equalsIgnoreCase(other.adminName)){
			return false;
		}
		return true;
	}
	
}
