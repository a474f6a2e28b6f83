/*
 * Pairs a query token with the tag type it was given. Tags order by the token's position in the
 * query, so sorting a tag list puts it back in query order.
 */
package com.fenvovel.search.knowledge.admin.tag;

/**
 * This class represents the tag associated with a token(word).
 *
 */
public class AdminTag implements Comparable<AdminTag>{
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
		this.adminToken = adminToken;
	}

	public AdminTagType getTagType() {
		return tagType;
	}

	public void setTagType(AdminTagType tagType) {
		this.tagType = tagType;
	}

	@Override
	public String toString() {
		return adminToken+"_"+tagType;
	}

	@Override
	public int compareTo(AdminTag adminTag) {
		return this.adminToken.getPosition()-adminTag.getAdminToken().getPosition();
	}
}
