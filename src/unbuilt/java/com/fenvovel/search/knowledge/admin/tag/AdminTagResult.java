/*
 * Carries one tagging outcome: the query as given, a normalized form, the tags in position order
 * and the ranked candidates. toString writes them as one tab-separated row. The row holds the
 * query, then a token and type pair for each tag, padded with empty pairs up to eight tags, then a
 * name and likelihood pair for each candidate. The padding lines up candidate columns only for up
 * to eight tags.
 */
package com.fenvovel.search.knowledge.admin.tag;

import java.util.List;

/**
 * This class is a result of AdminTagger.
 *
 */
public class AdminTagResult {
	private String originalQuery;
	private String normalizedQuery;
	private List<AdminTag> tagList;
	private List<AdminCandidate> adminCandidateList;
	
	public AdminTagResult(String originalQuery, String normalizedQuery,
			List<AdminTag> tagList, List<AdminCandidate> adminCandidateList) {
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
		// StringBuilder throws NullPointerException on a null String, so toString needs a non-null
		// original query and tag list.
		StringBuilder builder = new StringBuilder(originalQuery);
		builder.append("\t");
		for (AdminTag tag : tagList) {
			builder.append(tag.getAdminToken().getToken());
			builder.append("\t");
			builder.append(tag.getTagType());
			builder.append("\t");
		}
		for (int i = 0; i < 8-tagList.size(); i++) {
			builder.append("\t");
			builder.append("\t");
		}
		for (AdminCandidate adminCandidate : adminCandidateList) {
			builder.append(adminCandidate.getAdminName());
			builder.append("\t");
			builder.append(adminCandidate.getLikelihood());
			builder.append("\t");
		}
		return builder.toString();
	}
}
