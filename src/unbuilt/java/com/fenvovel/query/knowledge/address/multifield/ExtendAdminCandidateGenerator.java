/*
 * Turns free-text admin address text into ranked tagging candidates by splitting it into admin
 * terms and an unknown remainder, checking each role combination against a Lucene admin index, and
 * scoring the results. generateAdminCandidate walks the tokens from the end or from the start and
 * looks up roles, producing search-term paths. genTagWithUnknown then shrinks the known part until
 * genTag, through expandCandidate and verifyTags, returns tags, and score ranks them.
 * genTaggingCandidateListByCountryList repeats this per country in a fixed order and stops once a
 * pass is good enough, while sniffCountryFromQuery runs the same pipeline only to add sniffed
 * countries. The QueryIdentifierContext is shared mutable state: passes record verified
 * candidates, admin candidate status and sniffed countries in it, so later passes skip
 * combinations already verified.
 */
package com.fenvovel.query.knowledge.address.multifield;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.Doc2GeocodedAddressHelper;
import com.fenvovel.onboard.commons.utils.UnPacker;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.Tag.TagType;
import com.fenvovel.query.knowledge.TaggingAmbiguity;
import com.fenvovel.query.knowledge.TaggingCandidate;
import com.fenvovel.query.knowledge.address.multifield.AdminConstrain.AdminOrder;
import com.fenvovel.query.knowledge.address.preposition.PrepositionIdentifier;
import com.fenvovel.query.knowledge.address.zipcode.ZipCode;
import com.fenvovel.query.knowledge.address.zipcode.ZipCodeIdentifier;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;
import com.fenvovel.search.cose.common.utils.lucene.DocIdsCollector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

public class ExtendAdminCandidateGenerator {
	// tag and tagging candidate score
	public static final Comparator<TaggingCandidate> TAGGING_CANDIDATES_RANKER = new Comparator<TaggingCandidate>() {
		public int compare(TaggingCandidate t1, TaggingCandidate t2) {
			return Double.compare(t2.getScore(), t1.getScore());
		}
	};

	/**
	 * Built from both searchers; does the per-phrase role lookup inside generateAdminCandidate.
	 */
	private SearchTermRoleIdentifier roleIdentifier;
	/**
	 * Admin index that verifyTags and getZipCode search and load documents from.
	 */
	private IndexSearcher adminSearcher;
	/**
	 * Used when checking path patterns and reading the region's admin order, which decides whether
	 * from-start passes are allowed.
	 */
	private Region region;

	public ExtendAdminCandidateGenerator(IndexSearcher adminIndexsearcher, IndexSearcher roleSearcher, Region region) {
		roleIdentifier = new SearchTermRoleIdentifier(adminIndexsearcher, roleSearcher);
		adminSearcher = adminIndexsearcher;
		this.region = region;
	}

	/**
	 * Builds a fresh context for one pass in the given direction. With no sniffed country, the
	 * nearby country list comes from the nearby geocode.
	 */
	protected List<List<SearchTerm>> generateAdminCandidate(String fullADString, GeoCode nearbyCountry,
			ACCountry sniffedAcCountry, boolean fromEnd, String language) throws IOException {
		List<Token> tokens = AdminCandidateGenerateHelper.getTokens(fullADString, sniffedAcCountry);
		QueryIdentifierContext queryIdentifierContext = new QueryIdentifierContext(nearbyCountry, sniffedAcCountry);
		if (sniffedAcCountry == null) {
			queryIdentifierContext.setNearbyCountryList(QueryIdentifierHelper.getNearbyCountry(nearbyCountry));
		}
		return generateAdminCandidate(fullADString, tokens, nearbyCountry, sniffedAcCountry, fromEnd,
				new IdentifyContext(queryIdentifierContext));
	}

	@SuppressWarnings("unchecked")
	public List<TaggingCandidate> genTaggingCandidateList(String text, GeoCode nearbyCountry,
			ACCountry sniffedACCountry, QueryIdentifierContext queryContext) throws IOException {
		// A fresh context is always built here. A sniffed country, when given, becomes the sole
		// nearby country, so the country-order search below tries only that country.
		QueryIdentifierContext queryIdentifierContext = new QueryIdentifierContext(nearbyCountry, sniffedACCountry);
		if (sniffedACCountry != null) {
			queryIdentifierContext.setNearbyCountryList(Arrays.asList(new ACCountry[] { sniffedACCountry }));
		}
		return genTaggingCandidateListByCountryList(text, nearbyCountry, queryIdentifierContext);
	}

	public List<TaggingCandidate> genTaggingCandidateList(String text, GeoCode nearbyCountry,
			ACCountry sniffedACCountry) throws IOException {
		// Convenience overload with no extra query context.
		return genTaggingCandidateList(text, nearbyCountry, sniffedACCountry, null);
	}

	public List<TaggingCandidate> genTaggingCandidateListByCountryList(String text, GeoCode nearbyCountry,
			List<ACCountry> countryList) throws IOException {
		// The sniffed country is left null in the context, and the given list, when present,
		// becomes the nearby countries.
		QueryIdentifierContext queryIdentifierContext = new QueryIdentifierContext(nearbyCountry, null);
		if (countryList != null) {
			queryIdentifierContext.setNearbyCountryList(countryList);
		}
		return genTaggingCandidateListByCountryList(text, nearbyCountry, queryIdentifierContext);
	}

	@SuppressWarnings("unchecked")
	public List<TaggingCandidate> genTaggingCandidateListByCountryList(String text, GeoCode nearbyCountry,
			QueryIdentifierContext queryIdentifierContext) throws IOException {

		// Every pass appends to this one list, and it is sorted by TAGGING_CANDIDATES_RANKER
		// before any return.
		List<TaggingCandidate> taggingCandidateList = new ArrayList<TaggingCandidate>();
		// With neither nearby nor sniffed countries there is nothing to iterate, so a single pass
		// runs without a country.
		if (CollectionUtils.isEmpty(queryIdentifierContext.getNearbyCountries()) && CollectionUtils
				.isEmpty(queryIdentifierContext.getSniffedACCountries())) {
			genTaggingCandidate(text, nearbyCountry, null, taggingCandidateList, queryIdentifierContext);
		} else {
			// Holds the countries already tried, so the later phases do not repeat their index
			// lookups.
			Set<ACCountry> nearbyVisitedCountrySet = new HashSet<ACCountry>();
			// Insertion order keeps the current country first, followed by sniffed countries in
			// their order; duplicates collapse.
			LinkedHashSet<ACCountry> verifyCountrySet = new LinkedHashSet<ACCountry>();
			if (queryIdentifierContext.getCurrentCountry() != null) {
				verifyCountrySet.add(queryIdentifierContext.getCurrentCountry());
			}
			for (SniffedCountry sniffedCountry : queryIdentifierContext.getSniffedACCountries()) {
				// Sniffed countries with score zero or less are left for the last phase.
				if (sniffedCountry.getScore() > 0) {
					verifyCountrySet.add(sniffedCountry.getCountry());
				}
			}
			boolean goodEnough = false;
			// Phase one tries every country in the set without breaking early, so candidates from
			// all of them compete in the final sort.
			for (ACCountry sniffedACCountry : verifyCountrySet) {
				if (genTaggingCandidate(text, nearbyCountry, sniffedACCountry, taggingCandidateList,
						queryIdentifierContext)) {
					goodEnough = true;
				}
				nearbyVisitedCountrySet.add(sniffedACCountry);
			}
			// Stops after phase one when a pass reported good enough or the helper judges the
			// collected list sufficient.
			if (goodEnough || AdminCandidateGenerateHelper.isTaggingNearByCountryGoodEnough(taggingCandidateList)) {
				Collections.sort(taggingCandidateList, TAGGING_CANDIDATES_RANKER);
				return taggingCandidateList;
			}

			// Phase two covers nearby countries that were also sniffed and not yet tried, and it
			// stops at the first good-enough pass.
			List<ACCountry> sortedNearbCountries = new ArrayList<>();
			for (ACCountry nearbyCountry1 : queryIdentifierContext.getNearbyCountries()) {
				if (!nearbyVisitedCountrySet.contains(nearbyCountry1) && queryIdentifierContext
						.isInSniffedCountry(nearbyCountry1)) {
					sortedNearbCountries.add(nearbyCountry1);
				}
			}
			for (ACCountry nearbyCountry1 : sortedNearbCountries) {
				goodEnough = genTaggingCandidate(text, nearbyCountry, nearbyCountry1, taggingCandidateList,
						queryIdentifierContext);
				nearbyVisitedCountrySet.add(nearbyCountry1);
				if (goodEnough) {
					break;
				}
			}

			if (goodEnough || AdminCandidateGenerateHelper.isTaggingNearByCountryGoodEnough(taggingCandidateList)) {
				Collections.sort(taggingCandidateList, TAGGING_CANDIDATES_RANKER);
				return taggingCandidateList;
			}

			// Phase three covers the remaining nearby countries. Countries tried here are not
			// added to the visited set.
			for (ACCountry nearbyCountry1 : queryIdentifierContext.getNearbyCountries()) {
				if (nearbyVisitedCountrySet.contains(nearbyCountry1)) {
					continue;
				}
				goodEnough = genTaggingCandidate(text, nearbyCountry, nearbyCountry1, taggingCandidateList,
						queryIdentifierContext);
				if (goodEnough) {
					break;
				}
			}

			if (goodEnough || AdminCandidateGenerateHelper.isTaggingNearByCountryGoodEnough(taggingCandidateList)) {
				Collections.sort(taggingCandidateList, TAGGING_CANDIDATES_RANKER);
				return taggingCandidateList;
			}

			// Phase four is the last resort: sniffed countries not tried yet, including those
			// skipped for a non-positive score.
			if (queryIdentifierContext.getSniffedACCountries() != null) {
				for (SniffedCountry sniffedCountry : queryIdentifierContext.getSniffedACCountries()) {
					if (nearbyVisitedCountrySet.contains(sniffedCountry.getCountry())) {
						continue;
					}
					if (genTaggingCandidate(text, nearbyCountry, sniffedCountry.getCountry(), taggingCandidateList,
							queryIdentifierContext)) {
						break;
					}
				}
			}
		}
		Collections.sort(taggingCandidateList, TAGGING_CANDIDATES_RANKER);
		return taggingCandidateList;
	}

	/**
	 * Inserts at index 0 without re-sorting, so the added candidate leads the list whatever its
	 * score. At most one of the branches below adds a candidate, and all of them judge only the
	 * first candidate.
	 */
	public static void addUnknown(List<TaggingCandidate> tagCandidates, String text,
			QueryIdentifierContext queryIdentifierContext) {
		// add a candidate with only an UNKNOWN tag when the first candidate
		// looks unreliable
		if (tagCandidates.size() > 0) {
			TaggingCandidate first = tagCandidates.get(0);
			// The number of admin roles in the first candidate. A value of 1 marks the
			// single-admin cases below.
			int adminRoleCount = AdminCandidateGenerateHelper.adminRoleCount(first.getTagList());
			boolean hasState = false;
			boolean hasZip = false;
			String zipName = "";
			boolean hasUnknown = false;
			// Ends as the index of the last UNKNOWN tag; it stays 0 when there is none or when the
			// only unknown is the first tag.
			int unknownIndex = 0;
			for (int i = 0; i < first.getTagList().size(); i++) {
				Tag tag = first.getTagList().get(i);
				if (tag.getType().equals(TagType.STATE)) {
					hasState = true;
				} else if (tag.getType().equals(TagType.POSTALCODE)) {
					hasZip = true;
					zipName = tag.getName();
				} else if (tag.getType().equals(TagType.UNKNOWN)) {
					hasUnknown = true;
					unknownIndex = i;
				}
			}
			boolean containUniqueChar = false;
			if (StringHelper.containCharactor(zipName)) {
				containUniqueChar = true;
			}

			boolean unknownAdded = false;
			// When the first candidate's unknown term contains an x-mark, the whole text becomes
			// an UNKNOWN-only candidate. If the first candidate has only far-away tags, its score
			// drops by 0.1 (floored at 0) and the unknown gets 0.1; for example 0.15 becomes 0.05.
			if (!unknownAdded && TaggingContextualHelper.isUnknownTermContainsXmark(first)) {
				List<Tag> unknownOnlyTag = Arrays
						.asList(new Tag[] { new Tag(TagType.UNKNOWN, text, 0) });
				TaggingCandidate tagCandidate = new TaggingCandidate(unknownOnlyTag);
				if (AdminCandidateGenerateHelper.isOnlyFaraway(first.getTagList())) {
					first.setScore(Math.max(0, first.getScore() - 0.1));
					// should below the first one
					tagCandidate.setScore(0.1);
				}
				tagCandidates.add(0, tagCandidate);
				unknownAdded = true;
			}

			// A first candidate with a non-negligible score whose tags are only far away gets a
			// near-zero UNKNOWN alternative ahead of it.
			if (!unknownAdded && first.getScore() >= 0.00001 && AdminCandidateGenerateHelper
					.isOnlyFaraway(first.getTagList())) {
				List<Tag> unknownOnlyTag = Arrays
						.asList(new Tag[] { new Tag(TagType.UNKNOWN, text, 0) });
				TaggingCandidate tagCandidate = new TaggingCandidate(unknownOnlyTag);
				tagCandidate.setScore(0.0001);
				tagCandidates.add(0, tagCandidate);
				unknownAdded = true;
			}

			// A single admin role that is a state, next to an unknown part, counts as weak
			// evidence.
			boolean isStateAndUnknown = hasState && adminRoleCount == 1 && hasUnknown;
			// Adds the near-zero UNKNOWN alternative when the first score is essentially zero,
			// when a lone admin role sits before an unknown part, in the state-plus-unknown case,
			// or when a zip tag for which StringHelper.containCharactor is false comes with an
			// unknown part and fewer than four tags.
			if (!unknownAdded && (first.getScore() < 0.000001 || (unknownIndex > 0 && adminRoleCount == 1)
					|| isStateAndUnknown || (hasZip && !containUniqueChar && hasUnknown && first.getTagList()
					.size() < 4))) {
				List<Tag> unknownOnlyTag = Arrays
						.asList(new Tag[] { new Tag(TagType.UNKNOWN, text, 0) });
				TaggingCandidate tagCandidate = new TaggingCandidate(unknownOnlyTag);
				tagCandidate.setScore(0.0001);
				tagCandidates.add(0, tagCandidate);
				unknownAdded = true;
			}

			// Otherwise, an ambiguous first candidate gets a merged alternative in which the
			// unknown part absorbs its neighbouring admin tag.
			if (!unknownAdded && first.getTaggingAmbiguity().getAmbiguityScore() > 0) {
				TaggingCandidate goodUnknownCandidate = getUnknownTaggingCandidate(first, queryIdentifierContext);
				if (goodUnknownCandidate != null) {
					tagCandidates.add(0, goodUnknownCandidate);
				}
			}
		}
	}

	/**
	 * merge the unknown tag with its nearest admin tag into one unknown tag,
	 * for example UNKNOWN(Torrance) + STATE(CA) becomes UNKNOWN(Torrance CA)
	 */
	private static TaggingCandidate getUnknownTaggingCandidate(TaggingCandidate tagCandidate,
			QueryIdentifierContext queryIdentifierContext) {
		List<Tag> tagList = new ArrayList<>();
		StringBuffer unknownNameBuffer = new StringBuffer();

		// Takes the first unknown tag; later unknown tags are kept unchanged.
		int unknownIndex = -1;
		for (int i = 0; i < tagCandidate.getTagList().size(); i++) {
			if (tagCandidate.getTagList().get(i).isUnknown()) {
				unknownIndex = i;
				break;
			}
		}

		int roleIndex = -1;
		// search next role
		for (int i = unknownIndex + 1; i < tagCandidate.getTagList().size(); i++) {
			if (tagCandidate.getTagList().get(i).getType() != TagType.IMPLICIT_COUNTRY) {
				roleIndex = i;
				break;
			}
		}

		// search all the way to the begin
		if (roleIndex == -1) {
			// With nothing suitable after the unknown tag, the nearest non-implicit-country tag
			// before it is used.
			for (int i = unknownIndex - 1; i >= 0; i--) {
				if (tagCandidate.getTagList().get(i).getType() != TagType.IMPLICIT_COUNTRY) {
					roleIndex = i;
					break;
				}
			}
		}

		// Gives up when there is no unknown tag or no partner tag, and the caller then adds
		// nothing.
		if (unknownIndex == -1 || roleIndex == -1) {
			return null;
		}

		// The merged tag takes the lower of the two positions, so the order of the remaining tags
		// is kept. For [UNKNOWN Torrance, STATE CA, IMPLICIT_COUNTRY], both indexes 0 and 1 merge
		// into UNKNOWN "Torrance CA" at 0, followed by IMPLICIT_COUNTRY.
		int index = Math.min(unknownIndex, roleIndex);
		String appender = getAppender(tagCandidate.getCountry(), queryIdentifierContext);

		for (int i = 0; i < tagCandidate.getTagList().size(); i++) {
			Tag tag = tagCandidate.getTagList().get(i);
			// Names are joined in list order, so a partner tag before the unknown tag comes first
			// in the merged name. The trailing separator is trimmed below.
			if (i == unknownIndex || i == roleIndex) {
				unknownNameBuffer.append(tag.getName()).append(appender);
			} else {
				tagList.add(tag);
			}
		}

		Tag unknownTag = new Tag(TagType.UNKNOWN,
				StringUtils.trim(unknownNameBuffer.toString()), 0);
		tagList.add(index, unknownTag);

		// The initial 0.0001 is replaced by score(), which also computes the ambiguity and pattern
		// cost of the merged candidate.
		TaggingCandidate candidate = new TaggingCandidate(tagList, 0.0001);
		candidate.setCountry(tagCandidate.getCountry());
		score(candidate, candidate.getCountry());
		return candidate;
	}

	private boolean genTaggingCandidate(String text, GeoCode nearbyCountry, ACCountry sniffedACCountry,
			List<TaggingCandidate> taggingCandidateList, QueryIdentifierContext queryIdentifierContext)
			throws IOException {
		// adminOrder
		AdminOrder adminTagOrder = AdminOrder.END_FRIST;
		if (sniffedACCountry != null) {
			adminTagOrder = AdminConstrain.getAdminOrder(sniffedACCountry);
			if ((sniffedACCountry == ACCountry.CHINA || sniffedACCountry == ACCountry.TAIWAN) &&
					Locale.ENGLISH.getLanguage().equalsIgnoreCase(queryIdentifierContext.getRequestLanguage())) {
				adminTagOrder = AdminOrder.ONLYEND;
			}
		}
		boolean hasNoUnknown = false;
		boolean goodEnough = false;

		// The from-end pass adds its candidates to the shared list, stamped with the country being
		// tried.
		if (AdminOrder.tryFromEnd(adminTagOrder)) {
			List<TaggingCandidate> adminTagList = genTaggingCandidate(text, nearbyCountry, sniffedACCountry, true,
					queryIdentifierContext);
			if (CollectionUtils.isNotEmpty(adminTagList)) {
				for (TaggingCandidate taggingCandidate : adminTagList) {
					taggingCandidate.setCountry(sniffedACCountry);
					if (AdminCandidateGenerateHelper.noUnknown(taggingCandidate.getTagList())) {
						// A candidate without unknown parts is dropped when its tags are only
						// salvage; otherwise it blocks the from-start pass below.
						if (AdminCandidateGenerateHelper.isOnlySalvage(taggingCandidate.getTagList())) {
							continue;
						} else {
							hasNoUnknown = true;
						}
					}
					if (taggingCandidate.isGoodEnough()) {
						goodEnough = true;
					}
					taggingCandidateList.add(taggingCandidate);
				}
				if (goodEnough) {
					// True tells the country-order search to stop early.
					return true;
				}
			}
		}

		// a candidate without unknown was found from the end, so don't try from the start
		if (hasNoUnknown) {
			// A full from-end tagging without unknown parts is taken as enough, so the from-start
			// pass is skipped.
			return false;
		}

		if (AdminOrder.tryFromStart(adminTagOrder)) {
			List<Token> term = AdminCandidateGenerateHelper.getTokens(text, sniffedACCountry);
			// One token or none cannot be split from the start differently than from the end.
			if (term.size() <= 1) {
				return false;
			}
			List<TaggingCandidate> adminTagList = genTaggingCandidate(text, nearbyCountry, sniffedACCountry, false,
					queryIdentifierContext);
			if (CollectionUtils.isNotEmpty(adminTagList)) {
				for (TaggingCandidate taggingCandidate : adminTagList) {
					taggingCandidate.setCountry(sniffedACCountry);
					taggingCandidateList.add(taggingCandidate);
					// In this pass good enough means a score of at least 1, not the candidate's
					// good-enough flag.
					if (taggingCandidate.getScore() >= 1) {
						goodEnough = true;
					}
				}
				if (goodEnough) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Fills the context's sniffed countries and returns nothing. The from-start pass runs only
	 * when the from-end pass sniffed nothing and the region's admin order allows starting from the
	 * front.
	 */
	public void sniffCountryFromQuery(String text, GeoCode nearbyCountry, ACCountry sniffedACCountry,
			QueryIdentifierContext queryIdentifierContext) throws IOException {
		List<TaggingCandidate> adminTagList = new ArrayList<>();
		sniffCountryFromQuery(text, nearbyCountry, sniffedACCountry, true, adminTagList, queryIdentifierContext);

		if (CollectionUtils.isEmpty(queryIdentifierContext.getSniffedACCountries()) && AdminConstrain.AdminOrder
				.tryFromStart(AdminConstrain.getAdminOrderByRegion(region))) {
			sniffCountryFromQuery(text, nearbyCountry, sniffedACCountry, false, adminTagList, queryIdentifierContext);
		}

	}

	private void sniffCountryFromQuery(String text, GeoCode nearbyCountry, ACCountry sniffedACCountry, boolean fromEnd,
			List<TaggingCandidate> adminTagList, QueryIdentifierContext queryIdentifierContext) throws IOException {

		// Only the first path is used; generateAdminCandidate puts the main path first unless its
		// leading unknown part is ambiguous.
		List<Token> term = AdminCandidateGenerateHelper.getTokens(text, sniffedACCountry);
		List<List<SearchTerm>> candidatePath = generateAdminCandidate(text, term, nearbyCountry, sniffedACCountry,
				fromEnd, new IdentifyContext(queryIdentifierContext));
		Collection<SniffedCountry> acCountries = new LinkedHashSet<>();

		if (!CollectionUtils.isEmpty(candidatePath)) {
			List<SearchTerm> searchTerms = candidatePath.get(0);
			// A path with no unknown term is tagged with every role combination. Each candidate
			// that yields a country adds it with the summed tag score, and the method returns
			// before the unknown-based sniffing.
			if (AdminCandidateGenerateHelper.noUnknownSearchTerm(searchTerms)) {
				List<TaggingCandidate> taggingCandidateList = genTag(text, searchTerms, nearbyCountry,
						sniffedACCountry, queryIdentifierContext);
				if (!CollectionUtils.isEmpty(taggingCandidateList)) {
					for (TaggingCandidate taggingCandidate : taggingCandidateList) {
						ACCountry acCountry = getGoodCountry(taggingCandidate.getTagList());
						if (acCountry != null) {
							double score = score(taggingCandidate.getTagList(), sniffedACCountry);
							acCountries.add(new SniffedCountry(acCountry, score));
						}
					}
					queryIdentifierContext.addSniffedACCountries(acCountries);
					List<TaggingCandidate> newAdminCandidateList = new ArrayList<>();
					for (TaggingCandidate taggingCandidate : taggingCandidateList) {
						// Rescoring also sets good-enough flags and pattern costs on the shared
						// candidate objects.
						score(taggingCandidate, sniffedACCountry);
						newAdminCandidateList.add(taggingCandidate);
					}
					adminTagList.addAll(newAdminCandidateList);
					return;
				}
			}
			List<SniffedCountry> sniffHightQualityCountryList = new ArrayList<>();
			List<ACCountry> acCountryList = new ArrayList<>();

			// sniff countries from the candidates that keep an unknown part
			if (fromEnd || AdminConstrain.AdminOrder.tryFromStart(AdminConstrain.getAdminOrderByRegion(region))) {
				List<TaggingCandidate> taggingCandidateList = genTagWithUnknown(text, searchTerms, nearbyCountry,
						sniffedACCountry, fromEnd, queryIdentifierContext);

				int tryCount = 0;
				if (!CollectionUtils.isEmpty(taggingCandidateList)) {
					for (TaggingCandidate taggingCandidate : taggingCandidateList) {
						ACCountry acCountry = getGoodCountry(taggingCandidate.getTagList());
						if (acCountry != null && !acCountryList.contains(acCountry)) {
							double score = score(taggingCandidate.getTagList(), acCountry);
							SniffedCountry sniffedCountry = new SniffedCountry(acCountry, score);
							sniffedCountry.setTagList(taggingCandidate.getTagList());
							sniffHightQualityCountryList.add(sniffedCountry);
							acCountryList.add(acCountry);
							// The count covers only countries outside the nearby list, and it
							// controls the filtering below.
							if (!queryIdentifierContext.getNearbyCountries().contains(acCountry)) {
								// count countries outside the nearby ones
								tryCount++;
							}
						}
					}
				}
				// When two or more non-nearby countries compete, only those scoring above 0.0001
				// or nearby are kept; otherwise all sniffed entries are kept.
				if (tryCount > 1) {
					for (SniffedCountry sniffedCountry : sniffHightQualityCountryList) {
						if (sniffedCountry.getScore() > 0.0001
								|| queryIdentifierContext.getNearbyCountries().contains(sniffedCountry.getCountry())) {
							// keep relatively high scores and nearby countries
							acCountries.add(sniffedCountry);
						}
					}
				} else {
					for (SniffedCountry sniffedCountry : sniffHightQualityCountryList) {
						acCountries.add(sniffedCountry);
					}
				}
			}
			// Country-role terms still add their normalized country, even on a path that has
			// unknown parts.
			for (SearchTerm searchTerm : searchTerms) {
				// unknown search term could have country and we should try to recall.
				if (searchTerm.isCountry() && searchTerm.getNormalizedCountry() != null) {
					acCountries.add(new SniffedCountry(searchTerm.getNormalizedCountry()));
				}
			}
		}
		// Also reached with an empty set when no path was produced.
		queryIdentifierContext.addSniffedACCountries(acCountries);

		return;
	}

	/**
	 * Returns the country of the tag list only when the other tags give enough support. An
	 * explicit COUNTRY tag returns at once; other country tags only remember their parsed country,
	 * the last one winning.
	 */
	private static ACCountry getGoodCountry(List<Tag> tagList) {
		boolean hasTopNearbyCountry = false;
		boolean hasTopNearbyPostal = false;
		ACCountry country = null;
		for (Tag tag : tagList) {
			if (tag.isCountryTag()) {
				country = ACCountry.parse(tag.getName());
				if (tag.getType() == TagType.COUNTRY) {
					return country;
				}
				continue;
			}

			// A top tag or any city, top city, state or county tag counts as strong support.
			if (tag.isTop() || tag.isInTypeList(
					new TagType[] { TagType.TOPCITY, TagType.CITY, TagType.STATE, TagType.COUNTY })) {
				hasTopNearbyCountry = true;
			} else if (tag.getType().equals(TagType.POSTALCODE)) {
				hasTopNearbyPostal = true;
			}
		}
		// With strong support or more than one admin role the remembered country is returned,
		// which is null if the list had no country tag.
		if (hasTopNearbyCountry || AdminCandidateGenerateHelper.adminRoleCount(tagList) > 1) {
			return country;
		}
		// A postal code alone counts only for countries ZipCodeIdentifier treats as special, or
		// when no part is unknown.
		if (hasTopNearbyPostal && (ZipCodeIdentifier.isSpecialZipCountry(country) || AdminCandidateGenerateHelper
				.noUnknown(tagList))) {
			return country;
		}
		return null;
	}

	/**
	 * get the tagging candidate for current query.For example,if current query is "Sergeant
	 * Beach,OR", then the tag candidate list will be consisted of the
	 * following two tag candidates: {STATE,OR}{LOCLITY,SERGEANT
	 * BEACH}{UNKNOWN_}{}
	 * <p/>
	 * {LOCLITY,SERGEANT}{STATE,OR}{UNKNOWN_}{BEACH}
	 */
	private List<TaggingCandidate> genTaggingCandidate(String text, GeoCode nearbyCountry, ACCountry sniffedACCountry,
			boolean fromEnd, QueryIdentifierContext queryIdentifierContext) throws IOException {
		/**
		 * 1.Get the possible SearchTerm candidates through query tokenization
		 * and identification. for example,if the current query is "Carson City
		 * North Carolina",then the possible SearchTerm candidates list will be:
		 * {null, {[CARSON CITY]:<city>:0} {NC, NORTH CAROLINA :<state>:0}: }
		 */
		IdentifyContext identifyContext = new IdentifyContext(queryIdentifierContext);
		// Every path generateAdminCandidate returns is expanded, not only the first.
		List<Token> term = AdminCandidateGenerateHelper.getTokens(text, sniffedACCountry);
		List<List<SearchTerm>> candidatePath = generateAdminCandidate(text, term, nearbyCountry, sniffedACCountry,
				fromEnd, identifyContext);

		/**
		 * 2.Generate the tagging candidate with Unknown ,such as {[UNKNOWN], [CARSON
		 * CITY]:<city>:0, [NORTH CAROLINA]:<state>:0} {[CARSON
		 * CITY]:<city>:0, [UNKNOWN], [NORTH CAROLINA]:<state>:0}
		 */
		List<TaggingCandidate> taggingCandidateList = new LinkedList<TaggingCandidate>();
		for (List<SearchTerm> searchTerms : candidatePath) {
			List<TaggingCandidate> taggingCandidates = genTagWithUnknown(text, searchTerms, nearbyCountry,
					sniffedACCountry, fromEnd, queryIdentifierContext);
			if (CollectionUtils.isNotEmpty(taggingCandidates)) {
				for (TaggingCandidate tagCandidate : taggingCandidates) {
					List<TaggingCandidate> newCandinates = new ArrayList<TaggingCandidate>();
					List<Tag> tagList = tagCandidate.getTagList();
					// A leading unknown part may end in a preposition; the helper splits it into
					// UNKNOWN plus PREPOSITION tags, and later checks use the split list.
					if (tagList.get(0).isUnknown()) {
						List<Tag> list = generatePrepositionCandidate(tagList.get(0).getName(), sniffedACCountry);
						if (list != null) {
							List<Tag> result = new ArrayList<Tag>();
							result.addAll(list);
							result.addAll(tagList.subList(1, tagList.size()));
							newCandinates.add(new TaggingCandidate(result, tagCandidate.getSearchTermList()));
							tagList = result;
						} else {
							newCandinates.add(tagCandidate);
						}

						// From the end with a known country, the leading unknown part is also
						// re-parsed from the start for the country's bi-directional admin types.
						if (fromEnd && sniffedACCountry != null) {
							List<TagType> biDirectionalAdminTypeList = AdminConstrain.biDirectionalAdminTypeList
									(sniffedACCountry);
							if (CollectionUtils.isNotEmpty(biDirectionalAdminTypeList)) {
								// 与终点组匹配
								newCandinates.addAll(
										generateBiDirectionalAdminCandidate(text, tagCandidate, nearbyCountry,
												sniffedACCountry, biDirectionalAdminTypeList, queryIdentifierContext));
							}
						}
					} else if (!fromEnd && sniffedACCountry != null) {
						// 与起点组匹配
						for (int i = 1; i < tagList.size(); i++) {
							if (tagList.get(i).isUnknown()) {
								String detectKeyword = tagList.get(i).getName();
								List<Tag> list = generateCountryCandidate(detectKeyword, sniffedACCountry);
								if (list != null) {
									List<Tag> result = new ArrayList<Tag>();
									result.add(tagList.get(0));
									result.addAll(list);
									tagList = result;
									newCandinates.add(
											new TaggingCandidate(result, tagCandidate.getSearchTermList()));
								} else {
									newCandinates.add(tagCandidate);
								}
								break;
							}
						}
					}
					// With no rewrite the candidate is kept as it is.
					if (newCandinates.isEmpty()) {
						newCandinates.add(tagCandidate);
					}

					for (TaggingCandidate newCandidate : newCandinates) {
						// When the new candidate is the original object, this score call also sets
						// the good-enough flag checked below.
						score(newCandidate, sniffedACCountry);
						taggingCandidateList.add(newCandidate);
						// Returns at once with a single candidate when the tagging is good enough
						// and the possibly rewritten tag list has no unknown part, discarding
						// those collected so far.
						if (tagCandidate.isGoodEnough() && AdminCandidateGenerateHelper.noUnknown(tagList)) {
							return Arrays.asList(new TaggingCandidate[] { newCandidate });
						}
					}
				}
			}
		}
		return taggingCandidateList;
	}

	/**
	 * Re-parses the leading unknown part from the start and tags it with one
	 * of the given admin types, keeping the known tags of the candidate. <br>
	 * e.g.: "vic australia" --> {LOCALITY,vic}{COUNTRY,australia} "vic" --> {STATE,VICTORIA}
	 */
	public List<TaggingCandidate> generateBiDirectionalAdminCandidate(String text, TaggingCandidate tagCandidate,
			GeoCode nearbyCountry, ACCountry sniffedACCountry, List<TagType> adminTypeList,
			QueryIdentifierContext queryIdentifierContext) throws IOException {
		// Offsets of the re-parsed terms are relative to this first tag name, so the substring
		// below indexes it directly.
		String firstTerm = tagCandidate.getTagList().get(0).getName();
		List<Token> tokens = AdminCandidateGenerateHelper.getTokens(firstTerm, sniffedACCountry);

		// The from-start walk can keep only one admin term at the front when the country does not
		// prefer the start, leaving the rest as an unknown term.
		List<List<SearchTerm>> adminCandidate = generateAdminCandidate(firstTerm, tokens, nearbyCountry,
				sniffedACCountry, false, new IdentifyContext(queryIdentifierContext));

		List<TaggingCandidate> ret = new ArrayList<TaggingCandidate>();
		for (List<SearchTerm> searchTerms : adminCandidate) {
			for (TagType type : adminTypeList) {
				// Only paths whose first term can take the requested admin type are used.
				if (!AdminCandidateGenerateHelper.hasType(searchTerms.get(0), type)) {
					continue;
				}
				SearchTerm unknownSearchTerm = null;
				// Everything from the second term's start to the end of the first tag name becomes
				// the new unknown term.
				if (searchTerms.size() > 1) {
					unknownSearchTerm = new SearchTerm(
							firstTerm.substring(searchTerms.get(1).start), searchTerms.get(1).start,
							firstTerm.length());
				}
				List<SearchTerm> remainSearchTerm = new ArrayList<SearchTerm>();
				remainSearchTerm.add(searchTerms.get(0));
				// Index 0 of the original search terms is taken to be the unknown part being
				// replaced, so it is skipped here.
				remainSearchTerm.addAll(tagCandidate.getSearchTermList()
						.subList(1, tagCandidate.getSearchTermList().size()));

				if (!AdminConstrain.isValidCandidate(remainSearchTerm, sniffedACCountry)) {
					continue;
				}

				List<TaggingCandidate> taggingCandidates = verifyTags(text, remainSearchTerm, nearbyCountry,
						sniffedACCountry, queryIdentifierContext);
				// verifyTags can return null when the index has no match; isNotEmpty handles that.
				if (CollectionUtils.isNotEmpty(taggingCandidates)) {
					for (TaggingCandidate candidate : taggingCandidates) {
						List<Tag> tagList = new ArrayList<Tag>();
						// Only the newly verified first tag is taken from the verified candidate;
						// the original known tags follow it.
						tagList.add(candidate.getTagList().get(0));
						if (unknownSearchTerm != null) {
							tagList.add(AdminCandidateGenerateHelper.generateUnknownTag(firstTerm,
									unknownSearchTerm));
						}
						for (Tag tag : tagCandidate.getTagList()) {
							if (tag.isUnknown()) {
								continue;
							}
							tagList.add(tag);
						}
						ret.add(new TaggingCandidate(tagList));
					}
				}
			}
		}

		return ret;
	}

	/**
	 * give score by tags and remove ambiguity
	 *
	 * @param candidate
	 * @param sniffedACCountry
	 */
	public static void score(TaggingCandidate candidate, ACCountry sniffedACCountry) {
		// Base score from the tags; calculateTaggingAmbiguity then fills the candidate's ambiguity
		// used below.
		double score = score(candidate.getTagList(), sniffedACCountry);
		TaggingContextualHelper.calculateTaggingAmbiguity(candidate);

		if (candidate.getTaggingAmbiguity().getAmbiguityScore() <= 0) {
			/*
			 * if phrase is ambiguity with QueryIdentifier's category, then
			 * don't consider it as good-enough, or else some queries would have
			 * ambiguity between category and place, for example, "Largo
			 * California"
			 */
			candidate.setGoodEnough(AdminCandidateGenerateHelper.isTaggingGoodEnough(candidate));
			// Tagging two or more admin roles gets a 0.2 bonus, but only for unambiguous
			// candidates.
			if (AdminCandidateGenerateHelper.adminRoleCount(candidate.getTagList()) > 1) {
				score = score + 0.2;
			}
		}

		// Final score is base plus bonus minus a tenth of the pattern cost minus the ambiguity.
		// For base 1.0, two roles, no ambiguity and pattern cost 1: 1.0 + 0.2 - 0.1 = 1.1.
		candidate.setPatternCost(AdminConstrain.getTagTypeOrderCost(candidate.getTagList(), sniffedACCountry));
		candidate.setScore(score - candidate.getPatternCost() * 0.1 - candidate.getTaggingAmbiguity()
				.getAmbiguityScore());
	}

	/**
	 * Sums the tag scores. A list with no admin role scores 0 whatever its tags.
	 */
	public static double score(List<Tag> tagList, ACCountry country) {
		double score = 0;
		for (Tag tag : tagList) {
			score = score + tag.getScore();
		}
		int adminRoleCount = AdminCandidateGenerateHelper.adminRoleCount(tagList);
		if (adminRoleCount == 0) {
			return 0;
		}
		// With no unknown part a positive sum is multiplied by 1.2, so 0.5 becomes 0.6. A sum at
		// or below 0 is raised to at least 0.1 when the first tag is a state or country.
		if (AdminCandidateGenerateHelper.noUnknown(tagList)) {
			if (score > 0) {
				score = score * 1.2;
			} else {
				if (adminRoleCount >= 1 && tagList.get(0)
						.isInTypeList(new TagType[] { TagType.STATE, TagType.COUNTRY })) {
					score = Math.max(0.1, score);
				}
			}

		}

		return score;
	}

	public static List<Tag> generatePrepositionCandidate(String queryPrefix, ACCountry country) throws IOException {
		List<Token> tokens = AdminCandidateGenerateHelper
				.getTokens("fake", AdminCandidateGenerateHelper.handlePunc(queryPrefix),
						AdminCandidateGenerateHelper.simpleTokenizer);

		StringBuffer text = new StringBuffer();
		SearchTerm prepositionSearchTerm = null;
		// Grows a suffix token by token from the right and stops before token 0, so some text
		// always remains before a preposition. Each suffix that PrepositionIdentifier accepts
		// replaces the previous one, so the longest matching suffix wins.
		for (int i = tokens.size() - 1; i > 0; i--) {
			text.insert(0, " ");
			text.insert(0, tokens.get(i));

			if (PrepositionIdentifier.isPreposition(country, text.toString().trim())) {
				prepositionSearchTerm = new SearchTerm(text.toString(), i, 1, tokens.get(i).start,
						tokens.get(tokens.size() - 1).end);
			}
		}

		// A preposition starting at character 5 yields an UNKNOWN tag over characters 0 to 3,
		// skipping the separating character, and a PREPOSITION tag over the suffix. Nothing is
		// returned when no suffix matched or the start offset is 1 or less.
		if (prepositionSearchTerm != null && prepositionSearchTerm.getStart() > 1) {
			List<Tag> prepositionCandidate = new ArrayList<Tag>();
			prepositionCandidate.add(new Tag(TagType.UNKNOWN,
					queryPrefix.substring(0, prepositionSearchTerm.getStart() - 1), 0));
			prepositionCandidate.add(new Tag(TagType.PREPOSITION,
					queryPrefix.substring(prepositionSearchTerm.getStart(), prepositionSearchTerm.getEnd()), 0));
			return prepositionCandidate;
		}
		return null;
	}

	public static List<Tag> generateCountryCandidate(String queryPrefix, ACCountry country) throws IOException {
		List<Token> tokens = AdminCandidateGenerateHelper
				.getTokens("fake", AdminCandidateGenerateHelper.handlePunc(queryPrefix),
						AdminCandidateGenerateHelper.simpleTokenizer);

		StringBuffer text = new StringBuffer();
		SearchTerm countrySearchTerm = null;
		// Same suffix walk as generatePrepositionCandidate, but it includes token 0, so the whole
		// prefix may be a country name equal to the given country.
		for (int i = tokens.size() - 1; i >= 0; i--) {
			text.insert(0, " ");
			text.insert(0, tokens.get(i));

			if (ACCountry.parse(text.toString().trim()) == country) {
				countrySearchTerm = new SearchTerm(text.toString(), i, 1, tokens.get(i).start,
						tokens.get(tokens.size() - 1).end);
			}
		}

		if (countrySearchTerm != null) {
			List<Tag> countryCandidate = new ArrayList<Tag>();
			// The unknown tag is added only when text precedes the country name; for a prefix that
			// is all country, only the COUNTRY tag is returned.
			if (countrySearchTerm.getStart() > 1) {
				countryCandidate.add(new Tag(TagType.UNKNOWN,
						queryPrefix.substring(0, countrySearchTerm.getStart() - 1), 0));
			}
			countryCandidate.add(new Tag(TagType.COUNTRY,
					queryPrefix.substring(countrySearchTerm.getStart(), countrySearchTerm.getEnd()), 0));
			return countryCandidate;
		}
		return null;
	}

	/**
	 * Gives the role lookup the tokens in walking order (reversed when going from the end) and the
	 * direction of the walk.
	 */
	public static class TermContext {
		public List<Token> tokens;
		public boolean fromEnd = false;
	}

	public static class IdentifyContext {
		public QueryIdentifierContext queryTaggingContext;

		/**
		 * Set to false for the second lookup pass in generateAdminCandidate; that setting also
		 * stops the pass from starting another one.
		 */
		public boolean isNormalized = true;

		public IdentifyContext(QueryIdentifierContext queryTaggingContext) {
			this.queryTaggingContext = queryTaggingContext;
		}

		public IdentifyContext() {

		}
	}

	/**
	 * Splits the tokens into admin search terms, walking from the end or from
	 * the start, and marks the rest of the query as unknown.
	 */
	private List<List<SearchTerm>> generateAdminCandidate(String queryRawText, List<Token> tokens,
			GeoCode nearbyCountry, ACCountry sniffedACCountry, boolean fromEnd, IdentifyContext identifyContext)
			throws IOException {

		// Empty or null tokens give an empty list, so callers loop over nothing.
		if (CollectionUtils.isEmpty(tokens)) {
			return Collections.emptyList();
		}

		// Copies the list before reversing because the original tokens are reused for the
		// un-normalized pass below.
		List<Token> term = new ArrayList<Token>(tokens);

		if (fromEnd) {
			Collections.reverse(term);
		}

		List<List<SearchTerm>> roleResult = new ArrayList<List<SearchTerm>>();
		List<SearchTerm> searchTermList = new ArrayList<SearchTerm>();
		TermContext termContext = new TermContext();
		termContext.fromEnd = fromEnd;
		termContext.tokens = term;
		// Separator for joining tokens: empty for China or Taiwan with Chinese as request language
		// ("zh"), a space otherwise.
		String blank = getAppender(sniffedACCountry, identifyContext.queryTaggingContext);
		if (term != null && !term.isEmpty()) {
			int index = 0;
			// Each iteration matches the longest phrase with a role starting at index. The loop
			// goes on only through the continue below; every other path adds the unknown part and
			// breaks.
			while (index <= term.size() - 1) {
				SearchTerm match = null;
				SearchTerm longestMatch = null;
				int i = 0;
				int longestMatchLength = -1;
				StringBuffer tokenString = new StringBuffer();
				int start = term.get(index).start;
				int end = term.get(index).end;
				for (i = 0; i < term.size() - index; i++) {
					// X-mark tokens are left out of the phrase text but still count toward its
					// length.
					if (PrepositionIdentifier.isXmarks(null, term.get(index + i).term)) {
						continue;
					}

					if (i == 0) {
						tokenString.append(term.get(index + i).term);
					} else if (fromEnd) {
						tokenString.insert(0, blank);
						tokenString.insert(0, term.get(index + i).term);
						start = term.get(index + i).start;
					} else {
						tokenString.append(blank).append(term.get(index + i).term);
						end = term.get(index + i).end;
					}
					// generate the searchterms and identify the roletype of search term

					match = new SearchTerm(tokenString.toString(), index, i + 1, start, end);
					// Keeps the raw query slice for the span, as opposed to the joined token text.
					match.setOriginalTerm(StringUtils.substring(queryRawText, start, end));
					roleIdentifier.identifyRoleByLookup(match, termContext, nearbyCountry, sniffedACCountry,
							identifyContext);

					// When a role match is judged an ambiguous admin token, an extra path is
					// recorded that stops at the last accepted match and treats everything from
					// there on as unknown.
					if (match.hasRole() && TaggingContextualHelper
							.isAmbiguousAdminToken(match, term, index + i, sniffedACCountry)) {
						List<SearchTerm> newSearchList = copySearchTermList(searchTermList);
						int beginIndex = -1;
						if (longestMatchLength == -1) {
							beginIndex = index;
						} else {
							// The extra path keeps the longest match found so far and starts the
							// unknown part at the token just after it.
							beginIndex = index + longestMatchLength + 1;
							newSearchList.add(longestMatch);
						}

						SearchTerm unknown = null;
						if (fromEnd) {
							// From the end, tokens at or beyond beginIndex lie earlier in the
							// text, so the unknown part runs from offset 0 to the end of that
							// token.
							if (beginIndex > 0) {
								unknown = new SearchTerm(queryRawText.substring(0, term.get(beginIndex).end), 0,
										1, 0, term.get(beginIndex).end);
							} else {
								unknown = new SearchTerm(queryRawText, 0, 1, 0, queryRawText.length());
							}
						} else {
							unknown = new SearchTerm(queryRawText.substring(term.get(beginIndex).start), beginIndex,
									1, term.get(beginIndex).start, queryRawText.length());
						}

						unknown.setUnknown(true);
						newSearchList.add(unknown);
						if (fromEnd) {
							Collections.reverse(newSearchList);
						}

						// Only paths that pass the country and region pattern rules are kept.
						if (AdminConstrain.isPatternValid(newSearchList, sniffedACCountry, region, fromEnd)) {
							roleResult.add(newSearchList);
						}

						// From the end, with a multi-token phrase and tokens before it, the
						// unknown prefix is parsed again recursively; the known terms of this path
						// follow each result.
						if (i > 0 && fromEnd && beginIndex > 0) {
							List<List<SearchTerm>> partialResult = generatePartialCandidate(newSearchList,
									unknown.getTerm(), nearbyCountry, sniffedACCountry, identifyContext);
							if (CollectionUtils.isNotEmpty(partialResult)) {
								roleResult.addAll(partialResult);
							}
						}

					}
					// Later, longer phrases with a role replace earlier ones, so the longest
					// phrase with a role is kept even when some shorter lengths had none.
					if (match.hasRole()) {
						longestMatchLength = i;
						longestMatch = match;
					}
				}

				// keep the longest match and go on after it
				if (longestMatchLength != -1) {
					boolean isValid = true;
					// A first term from the start, for a country that does not prefer the start,
					// must keep a valid start admin type. validStartAdminType may clear its roles,
					// and the match is then rejected.
					if (index == 0 && !fromEnd && !AdminConstrain.AdminOrder.preferStart(AdminConstrain
							.getAdminOrder(sniffedACCountry))) {
						AdminConstrain.validStartAdminType(longestMatch);
						isValid = longestMatch.hasRole();
					}
					if (isValid) {
						searchTermList.add(longestMatch);
						index += longestMatchLength + 1;
						// From the end, or when the country allows several admin terms at the
						// start, the walk continues after the match. Otherwise only one leading
						// admin term is taken and the rest becomes unknown.
						if (fromEnd || AdminConstrain.AdminOrder.preferStart(AdminConstrain.getAdminOrder
								(sniffedACCountry)) || AdminConstrain.startsWithMultiAdminCountry(sniffedACCountry)) {
							continue;
						}
					}
				}

				// add unknown term
				SearchTerm unknownMatch = null;
				if (fromEnd) {
					// From the end, the unknown part runs from offset 0 to the end of the current
					// token, or covers the whole text when no admin term was found.
					if (index > 0) {
						unknownMatch = new SearchTerm(queryRawText.substring(0, term.get(index).end), 0, 1, 0,
								term.get(index).end);
					} else {
						unknownMatch = new SearchTerm(queryRawText, 0, 1, 0, queryRawText.length());
					}
				} else {
					// From the start, a match that used the last token leaves no remainder, so no
					// unknown term is added.
					if (index < term.size()) {
						unknownMatch = new SearchTerm(queryRawText.substring(term.get(index).start), index, 1,
								term.get(index).start, queryRawText.length());
					}
				}

				if (unknownMatch != null) {
					unknownMatch.setUnknown(true);
					searchTermList.add(unknownMatch);
				}

				break;
			}
		}
		// Puts the path back into reading order before the pattern check.
		if (fromEnd) {
			Collections.reverse(searchTermList);
		}

		// An invalid pattern is replaced by one search term covering the whole text.
		if (!AdminConstrain.isPatternValid(searchTermList, sniffedACCountry, region, fromEnd)) {
			searchTermList = Arrays.asList(new SearchTerm[] { new SearchTerm(queryRawText, 0, 1, 0, queryRawText
					.length()) });
		}

		TaggingAmbiguity taggingAmbiguity = new TaggingAmbiguity();
		if (searchTermList.get(0).isUnknown()) {
			taggingAmbiguity = TaggingContextualHelper.getUnknownAmbiguity(sniffedACCountry,
					searchTermList.get(0).getTerm());
		}

		// A path whose leading unknown part is ambiguous goes last; otherwise the main path goes
		// first, where sniffCountryFromQuery reads it.
		if (taggingAmbiguity.getAmbiguityScore() > 0) {
			roleResult.add(searchTermList);
		} else {
			roleResult.add(0, searchTermList);
		}

		// repeat the lookup without normalization and add the candidates not found yet
		if (sniffedACCountry != null && identifyContext.isNormalized) {
			IdentifyContext noNormalizedIdentifyContext = new IdentifyContext(
					identifyContext.queryTaggingContext);
			noNormalizedIdentifyContext.isNormalized = false;
			List<List<SearchTerm>> noNormalizedCandidate = generateAdminCandidate(queryRawText,
					tokens, nearbyCountry, sniffedACCountry, fromEnd, noNormalizedIdentifyContext);
			if (CollectionUtils.isNotEmpty(noNormalizedCandidate)) {
				List<List<SearchTerm>> dedup = new ArrayList<List<SearchTerm>>();
				for (List<SearchTerm> norList : noNormalizedCandidate) {
					boolean same = false;
					for (List<SearchTerm> nor : roleResult) {
						if (norList.size() != nor.size()) {
							continue;
						}
						boolean match = true;
						for (int i = 0; i < norList.size(); i++) {
							if (!norList.get(i).term.equals(nor.get(i).term)) {
								match = false;
								break;
							}
						}
						if (match) {
							same = true;
						}
					}
					if (!same) {
						dedup.add(norList);
					}
				}
				roleResult.addAll(dedup);
			}
		}

		return roleResult;
	}

	/**
	 * The separator getAppender returns joins the token text of phrases and merged unknown names.
	 */
	protected static String getAppender(ACCountry acCountry, QueryIdentifierContext queryIdentifierContext) {
		String blank = " ";
		if (acCountry == ACCountry.CHINA && Locale.CHINESE.getLanguage()
				.equalsIgnoreCase(queryIdentifierContext.getRequestLanguage())) {
			blank = "";
		}
		if (acCountry == ACCountry.TAIWAN && Locale.CHINESE.getLanguage()
				.equalsIgnoreCase(queryIdentifierContext.getRequestLanguage())) {
			blank = "";
		}
		return blank;
	}

	private List<List<SearchTerm>> generatePartialCandidate(List<SearchTerm> newSearchList, String partialString,
			GeoCode nearbyCountry, ACCountry sniffedACCountry, IdentifyContext identifyContext) throws IOException {
		// Returns null without a sniffed country or when the path is just one unknown term.
		if (sniffedACCountry != null && !(newSearchList.size() == 1 && newSearchList.get(0).isUnknown())) {
			List<List<SearchTerm>> roleResult = new ArrayList<List<SearchTerm>>();

			List<Token> term = AdminCandidateGenerateHelper.getTokens(partialString, sniffedACCountry);
			// The only caller passes a from-end unknown part that starts at offset 0, so offsets
			// in the re-parsed terms also index the full query.
			List<List<SearchTerm>> matchResult = generateAdminCandidate(partialString, term, nearbyCountry,
					sniffedACCountry, true, identifyContext);

			if (CollectionUtils.isNotEmpty(matchResult)) {
				for (List<SearchTerm> match : matchResult) {
					// Results that are only one unknown term add nothing and are skipped.
					if (match.size() == 1 && match.iterator().next().isUnknown) {
						continue;
					}
					List<SearchTerm> newSearchTermList = new ArrayList<SearchTerm>();
					newSearchTermList.addAll(match);
					for (SearchTerm searchTerm : newSearchList) {
						if (searchTerm.isUnknown()) {
							continue;
						}
						newSearchTermList.add(searchTerm);
					}
					roleResult.add(newSearchTermList);
				}
			}

			return roleResult;
		}
		return null;
	}

	/**
	 * Builds new SearchTerm objects so that an alternative path does not share its list with the
	 * path still being built.
	 */
	List<SearchTerm> copySearchTermList(List<SearchTerm> searchTermList) {
		List<SearchTerm> list = new ArrayList<SearchTerm>();
		for (SearchTerm match : searchTermList) {
			list.add(new SearchTerm(match));
		}
		return list;
	}

	/**
	 * Generate all possible Admin Candidate
	 */
	private void expandCandidate(List<SearchTerm> target, List<SearchTerm> result,
			List<SearchTermCandidate> roleCandidates, int index, ACCountry country) {
		// Backtracking: every term gets exactly one role. Full assignments that pass
		// isValidCandidate are copied, because tmpT objects are reset as the recursion unwinds.
		if (index == target.size()) {
			if (AdminConstrain.isValidCandidate(result, country)) {
				List<SearchTerm> candidate = new ArrayList<SearchTerm>(result.size());
				for (int i = 0; i < result.size(); i++) {
					candidate.add(new SearchTerm(result.get(i)));
				}

				roleCandidates.add(new SearchTermCandidate(candidate));
			}
			return;
		}
		SearchTerm curT = target.get(index);
		SearchTerm tmpT = new SearchTerm(curT);
		tmpT.clearRole();
		result.add(tmpT);
		// Tries each role the country supports that the original term also has. For a term that is
		// both city and state next to a state term, both (city, state) and (state, state) are
		// tried. A term with none of these roles ends this branch with no candidate.
		for (TagType type : AdminConstrain.supportedRole(country)) {
			// locality
			if (TagType.LOCALITY.equals(type) && target.get(index).isLocality()) {
				tmpT.setLocality(true);
				expandCandidate(target, result, roleCandidates, index + 1, country);
				tmpT.setLocality(false);
			}

			// city
			if (TagType.CITY.equals(type) && target.get(index).isCity()) {
				tmpT.setCity(true);
				expandCandidate(target, result, roleCandidates, index + 1, country);
				tmpT.setCity(false);
			}
			// county
			if (TagType.COUNTY.equals(type) && target.get(index).isCounty()) {
				tmpT.setCounty(true);
				expandCandidate(target, result, roleCandidates, index + 1, country);
				tmpT.setCounty(false);
			}
			// state
			if (TagType.STATE.equals(type) && target.get(index).isState()) {
				tmpT.setState(true);
				expandCandidate(target, result, roleCandidates, index + 1, country);
				tmpT.setState(false);
			}
			// zip
			if (TagType.POSTALCODE.equals(type) && target.get(index).isZip()) {
				tmpT.setZip(true);
				expandCandidate(target, result, roleCandidates, index + 1, country);
				tmpT.setZip(false);
			}

			// country
			if (TagType.COUNTRY.equals(type) && target.get(index).isCountry()) {
				tmpT.setCountry(true);
				expandCandidate(target, result, roleCandidates, index + 1, country);
				tmpT.setCountry(false);
			}
		}
		// Removes this level's entry so the caller's partial result is restored.
		result.remove(result.size() - 1);
	}

	/**
	 * expands all role combinations of the terms and verifies them into
	 * tagging candidates
	 */
	protected List<TaggingCandidate> genTag(String text, List<SearchTerm> term,
			GeoCode nearbyCountry, ACCountry sniffedACCountry, QueryIdentifierContext queryIdentifierContext)
			throws IOException {
		ArrayList<SearchTerm> result = new ArrayList<SearchTerm>();
		List<SearchTermCandidate> roleCandidates = new ArrayList<SearchTermCandidate>();
		SearchTermCandidateHelper.cleanSearchTermCandidate(term, sniffedACCountry);
		expandCandidate(term, result, roleCandidates, 0, sniffedACCountry);
		if (sniffedACCountry != null) {
			// With a country, combinations are ordered by pattern, so the preferred patterns are
			// verified first.
			AdminConstrain.sortCandidatesByPattern(roleCandidates, sniffedACCountry);
		}
		AdminCandidateGenerateHelper.isOnlyCityOrLocality(roleCandidates);
		List<TaggingCandidate> taggingCandidateList = new LinkedList<TaggingCandidate>();
		boolean allFarAway = true;
		boolean hasZipCode = false;
		for (SearchTermCandidate candidate : roleCandidates) {
			// Once a verified tag is neither far away nor a country tag, only combinations with
			// zero or lower tag-type cost are verified.
			boolean isValidCandidate = (candidate.tagTypeCost <= 0);

			if (!allFarAway && !isValidCandidate) {
				continue;
			}

			if (queryIdentifierContext != null) {
				if (sniffedACCountry != null) {
					// Skips combinations already verified in this context, per country or without
					// a country, and records new ones so repeated passes do not search again.
					if (queryIdentifierContext.hasBeenVerified(sniffedACCountry, candidate)) {
						continue;
					} else {
						queryIdentifierContext.addVerified(sniffedACCountry, candidate);
					}
				} else {
					if (queryIdentifierContext.hasBeenVerifiedWithoutCountry(candidate)) {
						continue;
					} else {
						queryIdentifierContext.addVerifiedWithoutCountry(candidate);
					}
				}
			}

			List<SearchTerm> currentCandidate = candidate.searchTermList;
			// The verify call is timed under a label built from the candidate and country; the pop
			// must follow the push.
			STimer.push("admintag verify:" + candidate.toString() + "@" + sniffedACCountry);
			List<TaggingCandidate> cans = verifyTags(text, currentCandidate, nearbyCountry, sniffedACCountry,
					queryIdentifierContext);
			STimer.pop();
			if (CollectionUtils.isEmpty(cans)) {
				continue;
			}
			for (TaggingCandidate tagC : cans) {
				for (Tag tag : tagC.getTagList()) {
					if (!tag.isFarAway() && !tag.isCountryTag()) {
						allFarAway = false;
					}
					if (tag.isInZip()) {
						hasZipCode = true;
					}
				}
				taggingCandidateList.add(tagC);
			}

			// Stops after the first combination whose tags fall inside a zip code.
			if (hasZipCode) {
				break;
			}

		}

		return taggingCandidateList;
	}

	/**
	 * merges the unknown terms into one unknown term and tags the rest, moving
	 * known terms into the unknown term until some tagging is found
	 */
	public List<TaggingCandidate> genTagWithUnknown(String text, List<SearchTerm> searchTermList,
			GeoCode nearbyCountry, ACCountry sniffedACCountry, boolean fromEnd, QueryIdentifierContext queryIdentifierContext)
			throws IOException {

		// Collects all unknown pieces into one span: start and position from the first piece, end
		// from the last.
		SearchTerm unknownTerm = new SearchTerm("", -1, 1);
		List<SearchTerm> termListWithoutUnknown = new ArrayList<SearchTerm>();

		for (SearchTerm searchTerm : searchTermList) {
			if (searchTerm.isUnknown()) {
				if (unknownTerm.getStart() == -1) {
					unknownTerm.setStart(searchTerm.getStart());
					unknownTerm.setPosition(searchTerm.getPosition());
				}
				unknownTerm.setEnd(searchTerm.getEnd());
			} else {
				termListWithoutUnknown.add(searchTerm);
			}
		}

		// A path with no known term cannot be tagged here, so it gives an empty list.
		if (termListWithoutUnknown.size() == 0) {
			return Collections.emptyList();
		}

		LinkedList<SearchTerm> terms = new LinkedList<SearchTerm>(termListWithoutUnknown);
		if (fromEnd) {
			terms.addFirst(unknownTerm);
		} else {
			terms.addLast(unknownTerm);
		}

		// The first step removes the unknown placeholder itself, so all known terms are tried
		// first. Each later step moves the known term next to the unknown span into it; the first
		// step that gives tags wins.
		while (getNextCandidate(text, terms, unknownTerm, sniffedACCountry, fromEnd)) {
			List<TaggingCandidate> taggingCandidates = genTag(text, terms, nearbyCountry, sniffedACCountry, queryIdentifierContext);
			if (CollectionUtils.isNotEmpty(taggingCandidates)) {
				List<TaggingCandidate> resultCandidates = new LinkedList<TaggingCandidate>();
				for (TaggingCandidate candidate : taggingCandidates) {
					// add unknown
					LinkedList<Tag> candidateTagTermList = new LinkedList<Tag>(candidate.getTagList());
					LinkedList<SearchTerm> tagTermList = new LinkedList<SearchTerm>(candidate
							.getSearchTermList());

					// The merged unknown tag is put back on the side it came from. The method
					// returns right away, so the shared unknownTerm object is not changed after it
					// is attached.
					if (unknownTerm.getStart() != -1) {
						Tag unknownTag = AdminCandidateGenerateHelper.generateUnknownTag(text,
								unknownTerm);
						if (fromEnd) {
							candidateTagTermList.addFirst(unknownTag);
							tagTermList.addFirst(unknownTerm);
						} else {
							candidateTagTermList.addLast(unknownTag);
							tagTermList.addLast(unknownTerm);
						}
					}
					resultCandidates.add(
							new TaggingCandidate(candidateTagTermList, tagTermList, candidate.getTaggingStatus()));
				}
				return resultCandidates;
			}
		}
		return Collections.emptyList();
	}

	/**
	 * 从LIST中依次移走TERM，从队列首端移走的TERM添加至UNKNOWN的结尾，从队列尾端移走的TERM添加至UNKNOWN开始处
	 */
	protected boolean getNextCandidate(String text, LinkedList<SearchTerm> unknowandNormalList,
			SearchTerm unknownTerm, ACCountry sniffedACCountry, boolean fromEnd) throws IOException {
		// Keeps absorbing terms while TaggingContextualHelper reports the grown unknown span
		// ending (from the end) or starting (from the start) within a preposition. Returns false
		// once the list is empty.
		while (unknowandNormalList.size() > 0) {
			if (fromEnd) {
				SearchTerm term = unknowandNormalList.removeFirst();
				if (unknownTerm.getStart() == -1) {
					unknownTerm.setStart(term.getStart());
				}
				unknownTerm.setEnd(term.getEnd());
				if (!TaggingContextualHelper.endsWithWithinPreposition(text, unknownTerm, sniffedACCountry)) {
					return true;
				}
			} else {
				SearchTerm term = unknowandNormalList.removeLast();
				if (unknownTerm.getEnd() == -1) {
					unknownTerm.setEnd(term.getEnd());
				}
				unknownTerm.setStart(term.getStart());
				if (!TaggingContextualHelper.startsWithWithinPreposition(text, unknownTerm, sniffedACCountry)) {
					return true;
				}
			}
		}
		return false;
	}

	private List<TaggingCandidate> verifyTags(String text, List<SearchTerm> rawStatusList,
			GeoCode nearbyCountry, ACCountry sniffedACCountry, QueryIdentifierContext queryIdentifierContext)
			throws IOException {

		// Collects the role clauses; the zip query is kept apart so the zip can be checked first.
		BooleanQuery filterQuery = new BooleanQuery();

		Query zipQuery = null;
		SearchTerm zipTerm = null;

		SearchTerm localityTerm = null;
		SearchTerm cityTerm = null;
		SearchTerm countyTerm = null;
		SearchTerm stateTerm = null;

		// Iterator the members in rawStatusList.
		for (SearchTerm searchTerm : rawStatusList) {
			if (searchTerm.isLocality()) {
				localityTerm = searchTerm;
				// A knowledge-ensured locality only adds a SHOULD clause; every other role clause
				// is required.
				if (searchTerm.isKnowledgeEnsured()) {
					filterQuery.add(MultifieldQueryHelper.genLocalityQuery(searchTerm), BooleanClause.Occur.SHOULD);
				} else {
					filterQuery.add(MultifieldQueryHelper.genLocalityQuery(searchTerm), BooleanClause.Occur.MUST);
				}
			} else if (searchTerm.isCity()) {
				cityTerm = searchTerm;
				filterQuery.add(MultifieldQueryHelper.genCityQuery(searchTerm), BooleanClause.Occur.MUST);
			} else if (searchTerm.isCounty()) {
				countyTerm = searchTerm;
				filterQuery.add(MultifieldQueryHelper.genCountyQuery(searchTerm), BooleanClause.Occur.MUST);
			} else if (searchTerm.isState()) {
				stateTerm = searchTerm;
				filterQuery.add(MultifieldQueryHelper.genStateQuery(searchTerm), BooleanClause.Occur.MUST);
			} else if (searchTerm.isZip()) {
				zipTerm = searchTerm;
				zipQuery = MultifieldQueryHelper.genZipQuery(searchTerm);
			} else if (searchTerm.getNormalizedCountry() != null) {
				filterQuery.add(MultifieldQueryHelper.genCountryQuery(searchTerm.getNormalizedCountry()),
						BooleanClause.Occur.MUST);
			}
		}

		if (sniffedACCountry != null) {
			filterQuery.add(MultifieldQueryHelper.genCountryQuery(sniffedACCountry), BooleanClause.Occur.MUST);
		}

		// The zip is looked up before filtering, so the non-zip path below can drop places that
		// are not near it.
		ZipCode zipResult = getZipCode(zipQuery, zipTerm, sniffedACCountry);
		List<TaggingCandidate> result = new ArrayList<TaggingCandidate>();
		if (zipQuery != null) {
			BooleanQuery docIdsQuery = new BooleanQuery();
			if (filterQuery != null && filterQuery.getClauses().length > 0) {
				docIdsQuery.add(filterQuery, BooleanClause.Occur.MUST);
			}
			docIdsQuery.add(zipQuery, BooleanClause.Occur.MUST);
			List<Integer> docIds = null;
			DocIdsCollector collector = new DocIdsCollector();
			// Collects all documents that match both the role filters and the zip query.
			adminSearcher.search(docIdsQuery, collector);
			docIds = collector.getIds();

			if (docIds != null && docIds.size() > 0) {
				// return directly if the zip code is found...
				AdminCandidateGenerateHelper.CityStatus status = new AdminCandidateGenerateHelper.CityStatus();
				status.isInZipCode = true;
				if (stateTerm != null) {
					AdminCandidateGenerateHelper.setNormalizedState(status, stateTerm.getTerm(),
							docIds, sniffedACCountry,
							queryIdentifierContext.getRequestLanguage());
				}

				// without a sniffed country, tag once for each country found
				// for the zip code
				if (sniffedACCountry == null) {
					Set<String> verifiedCountrySet = new HashSet<String>();
					for (Integer docId : docIds) {
						Document doc = adminSearcher.getIndexReader().document(docId);
						String acCountry = Doc2GeocodedAddressHelper.getCountry(doc);
						if (acCountry != null && !verifiedCountrySet.contains(acCountry)) {
							populateAdminCenterCityStatus(status, doc);
							queryIdentifierContext.getAdminCandidateStatus().addAll(
									AdminCandidateGenerateHelper.getCityStatus(adminSearcher,
											Arrays.asList(new Integer[] { docId }), nearbyCountry, zipResult));
							result.add(AdminCandidateGenerateHelper.generateTags(text, rawStatusList, status, true,
									ACCountry.parse(acCountry), queryIdentifierContext));
							verifiedCountrySet.add(acCountry);
						}
					}
				} else {
					// With a sniffed country, only the first hit sets the admin center.
					populateAdminCenterCityStatus(status, adminSearcher.getIndexReader().document(docIds.get(0)));
					result.add(AdminCandidateGenerateHelper.generateTags(text, rawStatusList, status, true,
							sniffedACCountry, queryIdentifierContext));
				}

				return result;
			} else if (cityTerm == null && stateTerm == null && localityTerm == null && countyTerm == null
					&& zipTerm.isZipPatternMatch()) {
				result.add(AdminCandidateGenerateHelper.generateTags(text, rawStatusList,
						new AdminCandidateGenerateHelper.CityStatus(), false, sniffedACCountry,
						queryIdentifierContext));
				return result;
			} else {
				// no zip result: give up without a country or when the zip
				// doesn't match the pattern
				if (sniffedACCountry == null || (zipTerm != null && !zipTerm.isZipPatternMatch())) {
					return Collections.emptyList();
				}
			}
		}

		// Nothing to verify without a locality, city, county or state term.
		if (localityTerm == null && cityTerm == null && countyTerm == null && stateTerm == null) {
			return Collections.emptyList();
		}

		BooleanQuery docIdsQuery = filterQuery;
		int limit = 20; //MAXINUM LEVEL2(Locality) record would be returned.
		// Up to 20 results by default, but only 5 when state or county are the only admin roles.
		if ((stateTerm != null || countyTerm != null) && cityTerm == null && localityTerm == null) {
			limit = 5;
		}
		List<Integer> docIds = null;
		if (localityTerm != null) {
			docIds = TaggingVerifyHelper.getLocalityDocIds(adminSearcher, docIdsQuery);

			// A locality alone with too many hits is narrowed to those nearest the nearby geocode.
			if (docIds.size() > limit && cityTerm == null && stateTerm == null && countyTerm == null && nearbyCountry != null) {
				docIds = TaggingVerifyHelper.getNearestLocalityDocIds(adminSearcher, docIdsQuery, nearbyCountry);
			}

		} else if (cityTerm != null) {
			docIds = TaggingVerifyHelper.getCityDocIds(adminSearcher, docIdsQuery, limit);

			// A city with no state or county gets its limit raised to the hit count when a nearby
			// geocode is given, so no hit is cut below.
			if (docIds.size() > limit && stateTerm == null && countyTerm == null && nearbyCountry != null) {
				limit = docIds.size();
			}

		} else if (countyTerm != null) {
			docIds = TaggingVerifyHelper.getAdminDocIds(adminSearcher, docIdsQuery, AddressSchema
					.STR_TYPE_COUNTY.getField());
		} else if (stateTerm != null) {
			docIds = TaggingVerifyHelper.getAdminDocIds(adminSearcher, docIdsQuery, AddressSchema
					.STR_TYPE_STATE.getField());
		} else {
			DocIdsCollector collector = new DocIdsCollector(5);
			adminSearcher.search(docIdsQuery, collector);
			docIds = collector.getIds();
		}

		if (docIds == null || docIds.size() <= 0) {
			// Returns null, not an empty list, when nothing matched; callers check with
			// CollectionUtils.
			return null;
		}

		if (docIds.size() > limit) {
			docIds = docIds.subList(0, limit);
		}
		List<AdminCandidateGenerateHelper.CityStatus> cityStatus = AdminCandidateGenerateHelper.getCityStatus(
				adminSearcher, docIds, nearbyCountry, zipResult);
		// Replaces the context's admin candidate status, while the zip path above appends to it.
		queryIdentifierContext.setAdminCandidateStatus(cityStatus);
		List<AdminCandidateGenerateHelper.CityStatus> filterdStatusList = new ArrayList<AdminCandidateGenerateHelper
				.CityStatus>();
		for (AdminCandidateGenerateHelper.CityStatus status : cityStatus) {
			// When a zip code was found, places not near it are dropped.
			if ((zipResult != null && !status.isNearZipCode())) {
				continue;
			}
			filterdStatusList.add(status);
			if (stateTerm != null) {
				AdminCandidateGenerateHelper.setNormalizedState(status, stateTerm.getTerm(), docIds,
						sniffedACCountry, queryIdentifierContext.getRequestLanguage());
			}
		}

		// Each remaining place gives one tagging candidate.
		for (AdminCandidateGenerateHelper.CityStatus status : filterdStatusList) {
			result.add(AdminCandidateGenerateHelper.generateTags(text, rawStatusList, status, false, sniffedACCountry,
					queryIdentifierContext));
		}

		return result;
	}

	public ZipCode getZipCode(Query zipQuery, SearchTerm zipSearchTerm, ACCountry sniffedACCountry)
			throws IOException {
		ZipCode zipCode = null;
		if (zipQuery != null) {
			// Returns the index lookup result, or null when there is no zip query.
			zipCode = TaggingVerifyHelper.getZipCode(adminSearcher, zipSearchTerm.term, zipQuery,
					sniffedACCountry);

			if (zipCode == null && !zipSearchTerm.isZipPatternMatch()) {
				return null;
			}
		}
		return zipCode;
	}

	private void populateAdminCenterCityStatus(AdminCandidateGenerateHelper.CityStatus status, Document doc) {
		// The admin center geocode goes into the top list for top cities and into the nearby list
		// for all others.
		boolean isTop = AdminCandidateGenerateHelper.isTopCity(doc);
		GeoCode adminCenter = UnPacker.unpack_geocode(doc);
		if (isTop) {
			status.getTopAdminCenterList().add(adminCenter);
		} else {
			status.getNearyByAdminCenterList().add(adminCenter);
		}

	}

}
