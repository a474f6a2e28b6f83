/*
 * Pairs a token with its tag type. Natural order is by token position, so sorting restores input
 * order before merging. compareTo subtracts positions, which works for the small non-negative
 * positions that tokenize assigns.
 */
package com.fenvovel.search.knowledge.admin.tag;

public class AdminTag implements Comparable<AdminTag> {

	private AdminToken adminToken;
	private AdminTagType tagType;

	public AdminTag(AdminToken adminToken, AdminTagType tagType) {
		this.adminToken = adminToken;
		this.tagType = tagType;
	}

	public AdminToken getAdminToken() {
		return adminToken;
	}

	public void setAdminToken(AdminToken adminToken) {
		this.adminToken =adminToken;
	}

	public AdminTagType getTagType() {
		return tagType;
	}

	public void setTagType(AdminTagType tagType) {
		this.tagType = tagType;
	}

	@Override
	public String toString() {
		return adminToken + "_" + tagType;
	}

	@Override
	public int compareTo(AdminTag tag) {
		return this.adminToken.getPosition() - tag.getAdminToken().getPosition();
	}

}
