/*
 * Builds ranked admin candidates from position-ordered tags. It makes a HIGH candidate from all
 * tags, MODERATE variants with some tag types removed, and each main word alone. It then drops
 * blank and repeated names and sorts by likelihood. The result holds the caller's tag list and
 * this candidate list by reference, so the later cleaning and sorting show in it. The normalized
 * query is left null.
 */
package com.fenvovel.search.knowledge.admin.tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * This class will generate the top admin phrase candidates from the list of tags.
 *
 */
public class AdminTagRanker {
	
	public static AdminTagResult rank(List<AdminTag> tagList, String originalString) {
		List<AdminCandidate> rankedAdminList = new ArrayList<AdminCandidate>();
		AdminTagResult adminTagResult = new AdminTagResult(originalString, null, tagList, rankedAdminList);
		// newList is a copy, but removeConjArtPrepOthers removes from it in place, so the
		// prefix/suffix variant starts from what that step left. The HIGH candidate is built
		// before either removal.
		List<AdminTag> newList = new ArrayList<AdminTag>(tagList);
		rankedAdminList.add(new AdminCandidate(coustructOriginal(newList),AdminLikelihood.HIGH));
		rankedAdminList.add(new AdminCandidate(removeConjArtPrepOthers(newList),AdminLikelihood.MODERATE));
		rankedAdminList.add(new AdminCandidate(removePrefixSuffix(new ArrayList<AdminTag>(newList)),AdminLikelihood.MODERATE));		
		addMainWords(rankedAdminList, tagList);
		cleanAndDedup(rankedAdminList);
		Collections.sort(rankedAdminList);
		return adminTagResult;
	}

	/**
	 * Adds each MAIN_WORD token as its own MODERATE candidate. If any main word has an apostrophe
	 * separator, none are added at all.
	 */
	private static void addMainWords(List<AdminCandidate> rankedAdminList, List<AdminTag> tagList) {
		boolean containsConj = false, containsPrep = false, isValid = true;

		for (AdminTag adminTag : tagList) {
			if (adminTag.getTagType() == AdminTagType.CONJUCTION && !containsConj) {
				containsConj = true;
			} 
			if (adminTag.getTagType() == AdminTagType.PREPOSITION && !containsPrep) {
				containsPrep = true;
			}
		}
		
		List<AdminCandidate> tempList = new ArrayList<AdminCandidate>();

		for (AdminTag adminTag : tagList) {
			if (adminTag.getTagType() != AdminTagType.MAIN_WORD) continue;
			if (adminTag.getAdminToken().getSeperator() == '\'') {
				isValid=false;
				break;
			}
			tempList.add(new AdminCandidate(adminTag.getAdminToken().getToken(), AdminLikelihood.MODERATE));
		}
		if (isValid) {
			rankedAdminList.addAll(tempList);
		}
	}

	/**
	 * Drops null or blank names, then sorts by name and likelihood so equal names sit together
	 * with the most likely first. Keeping the first of each run keeps that one: "laval" HIGH plus
	 * "laval" MODERATE leaves only HIGH. Names are compared case-sensitively here, unlike
	 * AdminCandidate.equals.
	 */
	private static void cleanAndDedup(List<AdminCandidate> rankedAdminList) {
		Iterator<AdminCandidate> itr = rankedAdminList.iterator();
		while (itr.hasNext()) {
			if (StringUtils.trimToNull(itr.next().getAdminName()) == null) {
				itr.remove();
			}
		}
		
		// itr.next() below would throw NoSuchElementException on an empty list.
		if (rankedAdminList.isEmpty()) return;
		
		Collections.sort(rankedAdminList,new CandidateComparator());
		
		itr = rankedAdminList.iterator();
		String prevAdminName = itr.next().getAdminName();
		while (itr.hasNext()) {
			String currAdminName = itr.next().getAdminName();
			if (prevAdminName.equals(currAdminName)) {
				itr.remove();
			} else {
				prevAdminName = currAdminName;
			}
		}
	}

	private static class CandidateComparator implements Comparator<AdminCandidate> {

		@Override
		public int compare(AdminCandidate o1, AdminCandidate o2) {
			int stringResults = o1.getAdminName().compareTo(o2.getAdminName());
			if (stringResults != 0) {
				return stringResults;
			} else {
				return o1.getLikelihood().ordinal()-o2.getLikelihood().ordinal();
			}
		}
		
	}

	/**
	 * Joins the trimmed tokens using each token's own separator. No separator follows the last
	 * token or an apostrophe. Example: "st"('-'), "jean"(' ') gives "st-jean"; an empty list gives
	 * "".
	 */
	private static String coustructOriginal(List<AdminTag> tagList) {
		StringBuilder builder = new StringBuilder();
		int last = tagList.size()-1,i=0;
		for (AdminTag adminTag : tagList) {
			builder.append(adminTag.getAdminToken().getToken().trim());
			if (i++!=last && adminTag.getAdminToken().getSeperator() != '\'') {
				builder.append(adminTag.getAdminToken().getSeperator());
			}
		}
		return builder.toString().trim();
	}

	private static String removePrefixSuffixDir(List<AdminTag> tagList) {
		if (tagList.isEmpty()) return null;
		if(tagList.get(0).getTagType()==AdminTagType.DIRECTION) {
			tagList.remove(0);
		}
		if (tagList.get(tagList.size()-1).getTagType()==AdminTagType.DIRECTION) {
			tagList.remove(tagList.size()-1);
		}
		boolean containsMainWord = false;
		for (AdminTag adminTag : tagList) {
			if (adminTag.getTagType() == AdminTagType.MAIN_WORD) {
				containsMainWord = true;
			}			
		}
		if (!containsMainWord) return null;
		return coustructOriginal(tagList);
	}

	/**
	 * Works on the list passed in. It removes tags other than main word, prefix, suffix and
	 * direction, but only those whose separator is a comma. It returns null when there is no main
	 * word, and cleanAndDedup later drops that candidate.
	 */
	private static String removeConjArtPrepOthers(List<AdminTag> tagList) {
		Iterator<AdminTag> itr = tagList.iterator();
		boolean containsMainWord = false;
		while (itr.hasNext()) {
			AdminTag adminTag = itr.next();
			if (adminTag.getTagType() == AdminTagType.MAIN_WORD && !containsMainWord) {
				containsMainWord = true;
			}
			if (adminTag.getTagType() != AdminTagType.MAIN_WORD &&
					adminTag.getTagType() != AdminTagType.PREFIX &&
					adminTag.getTagType() != AdminTagType.SUFFIX &&
					adminTag.getTagType() != AdminTagType.DIRECTION && 
					adminTag.getAdminToken().getSeperator() == ',') {
				itr.remove();
			}
		}
		if (!containsMainWord) return null;
		return coustructOriginal(tagList);
	}

	/**
	 * Keeps only MAIN_WORD and DIRECTION tags in its own copy. It returns null when there is no
	 * main word.
	 */
	private static String removePrefixSuffix(List<AdminTag> tagList) {
		Iterator<AdminTag> itr = tagList.iterator();
		boolean containsMainWord = false;
		while (itr.hasNext()) {
			AdminTag adminTag = itr.next();
			if (adminTag.getTagType() == AdminTagType.MAIN_WORD && !containsMainWord) {
				containsMainWord = true;
			} 			
			if (adminTag.getTagType() == AdminTagType.PREFIX ||
					adminTag.getTagType() == AdminTagType.SUFFIX) {
				itr.remove();
			} else if (adminTag.getTagType() != AdminTagType.MAIN_WORD &&
					adminTag.getTagType() != AdminTagType.DIRECTION) {
				itr.remove();
			}
		}
		if (!containsMainWord) return null;
		return coustructOriginal(tagList);
	}
}
