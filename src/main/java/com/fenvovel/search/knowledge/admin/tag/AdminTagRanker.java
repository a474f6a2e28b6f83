/*
 * Turns position-ordered tags into ranked name candidates. It builds the whole reconstructed name
 * (HIGH), then progressively stripped forms, then the individual main words. Blank, null, numeric
 * and duplicate names are removed, and the list is sorted in AdminCandidate's natural order. The
 * result holds the candidate list object before it is filled, so it sees every later change.
 */
package com.fenvovel.search.knowledge.admin.tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang.StringUtils;

public class AdminTagRanker {

	public static AdminTagResult rank(List<AdminTag> tags, String originalString, String country) {
		List<AdminCandidate> preferenceList = new ArrayList<AdminCandidate>();
		AdminTagResult result = new AdminTagResult(originalString, null, tags, preferenceList);

		// trimConjArtPrepOthers edits copyList in place, so the two candidates built after it
		// start from the trimmed list.
		List<AdminTag> copyList = new ArrayList<AdminTag>(tags);
		preferenceList.add(new AdminCandidate(coustructOriginal(copyList), AdminLikelihood.HIGH));
		preferenceList.add(new AdminCandidate(trimConjArtPrepOthers(copyList), AdminLikelihood.MODERATE));
		preferenceList.add(new AdminCandidate(removePrefixSuffix(new ArrayList<>(copyList)), AdminLikelihood.MODERATE));
		preferenceList.add(new AdminCandidate(removePrefixSuffixDir(new ArrayList<>(copyList)), AdminLikelihood.LOW));
		addMainWords(preferenceList, tags, country);
		cleanAndDedup(preferenceList);
		Collections.sort(preferenceList);

		return result;
	}

	/**
	 * Orders candidates by name, then by likelihood ordinal. This puts equal names next to each
	 * other for dedup and puts the lowest-ordinal one first.
	 */
	private static class CandidateComparator implements Comparator<AdminCandidate> {
		@Override
		public int compare(AdminCandidate cand1, AdminCandidate cand2) {
			int tc = cand1.getAdminName().compareTo(cand2.getAdminName());
			if (tc != 0)
				return tc;
			else
				return cand1.getLikelihood().ordinal() - cand2.getLikelihood().ordinal();
		}
	}

	/**
	 * A main word is MODERATE if the tags contain any conjunction, if its separator is '/', or if
	 * its separator is '-' outside "CAN"; otherwise it is LOW. Once one main word is MODERATE,
	 * every later one stays MODERATE. Example: Aix '-' Provence with country FRA gives both
	 * MODERATE; with CAN both are LOW. Any main word ending in an apostrophe cancels all of them.
	 */
	private static void addMainWords(List<AdminCandidate> preferenceList, List<AdminTag> tags, String country) {
		boolean conj = false;
		boolean prep = false;
		AdminLikelihood likeliHood = AdminLikelihood.LOW;
		for (AdminTag adminTag : tags) {
			if (adminTag.getTagType() == AdminTagType.CONJUCTION && !conj)
				conj = true;
			if (adminTag.getTagType() == AdminTagType.PREPOSITION && !prep)
				prep = true;

		}
		boolean add = true;
		List<AdminCandidate> temp = new ArrayList<AdminCandidate>();
		for (AdminTag adminTag : tags) {
			if (adminTag.getTagType() == AdminTagType.MAIN_WORD) {
				if (likeliHood != AdminLikelihood.MODERATE) {
					likeliHood = AdminLikelihood.LOW;
					if (conj || adminTag.getAdminToken().getSeperator() == '/') {
						likeliHood = AdminLikelihood.MODERATE;
					} else if ((adminTag.getAdminToken().getSeperator() == '-' && !"CAN".equals(country))) {
						likeliHood = AdminLikelihood.MODERATE;
					}
				}
				if (adminTag.getAdminToken().getSeperator() == '\'') {
					add = false;
					break;
				}
				temp.add(new AdminCandidate(adminTag.getAdminToken().getToken(), likeliHood));
			}
		}
		if (add) {
			preferenceList.addAll(temp);
		}
	}

	/**
	 * Drops blank, null and all-digit names. After sorting, it removes every later candidate whose
	 * name exactly equals the previous one, keeping the first of each run.
	 */
	private static void cleanAndDedup(List<AdminCandidate> preferenceList) {
		for (Iterator<AdminCandidate> iterator = preferenceList.iterator(); iterator.hasNext();) {
			AdminCandidate candidate = iterator.next();
			if (StringUtils.trimToNull(candidate.getAdminName()) == null) {
				iterator.remove();
			} else if (StringUtils.isNumericSpace(candidate.getAdminName())) {
				iterator.remove();
			} 
		}
		if(preferenceList.isEmpty())
			return;
		Collections.sort(preferenceList, new CandidateComparator());
		Iterator<AdminCandidate> iterator = preferenceList.iterator();
		AdminCandidate nextCandidate = iterator.next();
		String pre = nextCandidate.getAdminName();

		while (iterator.hasNext()) {
			nextCandidate = iterator.next();
			String curr = nextCandidate.getAdminName();
			if (pre.equals(curr)) {
				iterator.remove();
			}
			pre = curr;

		}

	}

	/**
	 * Joins trimmed tokens, putting each token's separator after it except for the last token and
	 * for apostrophe separators. Example: l' then Isle gives "l'Isle", and Rio ' ' Grande gives
	 * "Rio Grande".
	 */
	private static String coustructOriginal(List<AdminTag> adminTags) {
		StringBuilder orgStr = new StringBuilder();
		int size = adminTags.size() - 1;
		int i = 0;
		for (AdminTag adminTag : adminTags) {
			orgStr.append(adminTag.getAdminToken().getToken().trim());
			if (i++ != size && adminTag.getAdminToken().getSeperator() != '\'') {
				orgStr.append(adminTag.getAdminToken().getSeperator());
			}
		}
		return orgStr.toString().trim();
	}

	/**
	 * Removes one leading DIRECTION tag, then one trailing DIRECTION tag if more than one tag
	 * remains. Returns null for an empty list or when no main word is left.
	 */
	private static String removePrefixSuffixDir(List<AdminTag> adminTags) {
		if (adminTags.isEmpty())
			return null;
		if (adminTags.get(0).getTagType() == AdminTagType.DIRECTION) {
			adminTags.remove(0);
		}
		if (adminTags.size() > 1) {
			if (adminTags.get(adminTags.size() - 1).getTagType() == AdminTagType.DIRECTION) {
				adminTags.remove(adminTags.size() - 1);
			}
		}
		boolean hasMainWord = false;
		for (AdminTag adminTag : adminTags) {
			if (adminTag.getTagType() == AdminTagType.MAIN_WORD) {
				hasMainWord = true;
			}
		}
		if (hasMainWord == false)
			return null;
		return coustructOriginal(adminTags);
	}

	/**
	 * Returns null without a main word. Otherwise it strips tags from both ends until it reaches a
	 * MAIN_WORD, PREFIX, SUFFIX or DIRECTION; inner tags are kept.
	 */
	private static String trimConjArtPrepOthers(List<AdminTag> adminTags) {
		Iterator<AdminTag> iterator = adminTags.iterator();
		boolean hasMainWord = false;
		while (iterator.hasNext()) {
			AdminTag nextTag = iterator.next();
			if (nextTag.getTagType() == AdminTagType.MAIN_WORD) {
				if (!hasMainWord)
					hasMainWord = true;
			}
		}
		if (!hasMainWord)
			return null;
		iterator = adminTags.iterator();
		while (iterator.hasNext()) {
			AdminTag nextTag = iterator.next();
			if (nextTag.getTagType() == AdminTagType.MAIN_WORD || nextTag.getTagType() == AdminTagType.PREFIX || nextTag.getTagType() == AdminTagType.SUFFIX
					|| nextTag.getTagType() == AdminTagType.DIRECTION) {
				break;
			}
			iterator.remove();
		}
		ListIterator<AdminTag> iterator2 = adminTags.listIterator(adminTags.size());
		while (iterator2.hasPrevious()) {
			AdminTag nextTag = iterator2.previous();
			if (nextTag.getTagType() == AdminTagType.MAIN_WORD || nextTag.getTagType() == AdminTagType.PREFIX || nextTag.getTagType() == AdminTagType.SUFFIX
					|| nextTag.getTagType() == AdminTagType.DIRECTION) {
				break;
			}
			iterator2.remove();
		}

		return coustructOriginal(adminTags);
	}

	/**
	 * Keeps only MAIN_WORD and DIRECTION tags, returning null when no main word was seen.
	 */
	private static String removePrefixSuffix(List<AdminTag> adminTags) {
		Iterator<AdminTag> iterator = adminTags.iterator();
		boolean hasMainWord = false;
		while (iterator.hasNext()) {
			AdminTag nextTag = iterator.next();
			if (nextTag.getTagType() == AdminTagType.MAIN_WORD) {
				if (!hasMainWord)
					hasMainWord = true;
			}
			if (nextTag.getTagType() == AdminTagType.PREFIX || nextTag.getTagType() == AdminTagType.SUFFIX) {
				iterator.remove();
			} else if (nextTag.getTagType() == AdminTagType.MAIN_WORD || nextTag.getTagType() == AdminTagType.DIRECTION) {
				// main words and directions are kept
			} else {
				iterator.remove();

			}
		}
		if (hasMainWord == false)
			return null;
		return coustructOriginal(adminTags);
	}

}
