/*
 * Holds one tagging outcome: the original query, an optional normalized query, the tags, and the
 * ranked candidates. toString writes one tab-separated line. It starts with the query, then each
 * token and its type, padded with two tabs for every missing slot up to eight tag pairs. It ends
 * with each candidate's name and likelihood.
 */
package com.fenvovel.search.knowledge.admin.tag;

import java.util.List;

public class AdminTagResult {

	private String originalQuery;
	private String normalizedQuery;
	private List<AdminTag> tagList;
	private List<AdminCandidate> adminCandidateList;

	public AdminTagResult(String originalQuery, String normalizedQuery, List<AdminTag> tagList, List<AdminCandidate> adminCandidateList) {
		super();
		this.originalQuery = originalQuery;
		this.normalizedQuery = normalizedQuery;
		this.tagList = tagList;
		this.adminCandidateList = adminCandidateList;
	}

	public String getOriginalQuery() {
		return originalQuery;
	}

	public void setOriginalQuery(String originalQuery) {
		this.originalQuery = originalQuery;
	}

	public String getNormalizedQuery() {
		return normalizedQuery;
	}

	public void setNormalizedQuery(String normalizedQuery) {
		this.normalizedQuery = normalizedQuery;
	}

	public List<AdminTag> getTagList() {
		return tagList;
	}

	public void setTagList(List<AdminTag> tagList) {
		this.tagList = tagList;
	}

	public List<AdminCandidate> getAdminCandidateList() {
		return adminCandidateList;
	}

	public void setAdminCandidateList(List<AdminCandidate> adminCandidateList) {
		this.adminCandidateList = adminCandidateList;
	}

	@Override
	public String toString() {
		// new StringBuilder with a null String throws NullPointerException, so originalQuery must
		// be set before toString is called.
		StringBuilder buf = new StringBuilder(originalQuery);
		buf.append("\t");
		if (tagList != null && !tagList.isEmpty()) {
			for (AdminTag adminTag : tagList) {
				buf.append(adminTag.getAdminToken().getToken());
				buf.append("\t");
				buf.append(adminTag.getTagType());
				buf.append("\t");
			}
			// Keeps candidate columns aligned; three tags leave five empty pairs, or ten tabs.
			// With more than eight tags the count is negative and no padding is added.
			int sep = 8-tagList.size();
			for (int i=0;i<sep;i++) {
			    buf.append("\t");
			    buf.append("\t");
            }
		}

		if (adminCandidateList != null && !adminCandidateList.isEmpty()) {
			for (AdminCandidate adminCandidate : adminCandidateList) {
				buf.append(adminCandidate.getAdminName());
				buf.append("\t");
				buf.append(adminCandidate.getLikelihood());
				buf.append("\t");
			
			}
			
		}
		
		return buf.toString();

	}

}
