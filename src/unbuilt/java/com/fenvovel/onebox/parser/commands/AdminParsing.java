/*
 * Rewrites the parser's candidate paths using address knowledge. For each path, one token is sent
 * to the address identifier: an ADMIN or ADDRESS token, a lone UNKNOWN token, or the first exact
 * administrative token. The tags of each returned candidate are then spliced back into new paths.
 * doExecute classifies every path with getAdminSource, builds an AddressIdentifyRequest, may
 * rescore or filter the identifier results, and dispatches to a createPaths method. That method
 * turns each AddressQueryResult into a ParsedPath through createSubPath or attachCountry, where
 * the result score becomes an admin score. The combined list is then pruned in a fixed order, and
 * the result replaces the context's path list.
 */
package com.fenvovel.onebox.parser.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.onebox.config.OneboxConfig;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.commands.ranker.OneboxRankerConstant;
import com.fenvovel.onebox.parser.datatypes.MultiboxAdminType;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.utils.OneboxTagHelper;
import com.fenvovel.onebox.parser.utils.PathUtils;
import com.fenvovel.query.knowledge.KnowledgeConfigHelper;
import com.fenvovel.query.knowledge.QueryKnowledgeFactory;
import com.fenvovel.query.knowledge.TaggingStatus;
import com.fenvovel.query.knowledge.address.AddressIdentifyRequest;
import com.fenvovel.query.knowledge.address.AddressIdentifyResponse;
import com.fenvovel.query.knowledge.address.AddressQueryResult;
import com.fenvovel.query.knowledge.address.AddressTag;
import com.fenvovel.query.knowledge.address.AddressTagHelper;
import com.fenvovel.query.knowledge.address.AddressType;
import com.fenvovel.search.commons.parser.TokenType;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Parser command with no state beyond the identifier factory given at construction. Each call
 * reads and replaces the path list held by the ParserContext.
 */
public class AdminParsing extends AbstractParserCommand
{

	/**
	 * Classification of a path produced by getAdminSource. It decides both which token is sent to
	 * the identifier and which createPaths method builds the replacement paths.
	 */
	private enum AdminSource
	{
		/**
		 * EXACT_WITH_COUNTRY and INVALID paths get no identifier call and are kept unchanged.
		 */
		ONEBOX, ADMIN, ADDRESS, EXACT_WITH_COUNTRY, EXACT_WITHOUT_COUNTY, INVALID
	};

	/**
	 * Sentinel returned by the index lookups when no token qualifies. doExecute treats it as "keep
	 * the path as it is".
	 */
	private static final int INVALID_INDEX = -1;
	/**
	 * Tags after which createPathsAdmin inserts a COUNTRY token. Kept as a raw EnumSet, so
	 * contains accepts any object.
	 */
	private static EnumSet ADMIN_TAGS = EnumSet.of(Tag.STATE, Tag.CITY, Tag.LOCALITY);
	/**
	 * Supplies the address identifier used once per processed path.
	 */
	private QueryKnowledgeFactory queryKnowledgeFactory;

	public AdminParsing(QueryKnowledgeFactory queryKnowledgeFactory)
	{
		super();
		this.queryKnowledgeFactory = queryKnowledgeFactory;
	}

	@Override
	protected void doExecute(RequestWrapper<ParserRequest> requestWrapper, ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper) throws SearchFlowException
	{
		ParserRequest request = requestWrapper.getRequest();
		ParserContext context = contextWrapper.getContext();
		// Paths are read here, each one is replaced by zero or more new paths, and the result is
		// written back at the end.
		List<ParsedPath> parsedPathList = context.getPathList();

		List<ParsedPath> newParsedPaths = new ArrayList<>();

		// Computed once over the whole input list and passed to every identify request. It is true
		// when at least one path has only exact-tagged, exact-matched tokens.
		boolean hasExactResult = hasExactResult(parsedPathList);

		// Set only when the request gives no multibox type and some path is made only of admin
		// tokens. When true, it turns off the EU/TR/IL country pruning below.
		boolean admin = false;
		for (ParsedPath org : parsedPathList)
		{
			ParsedPath parsed = org;

			AdminSource adminSource = getAdminSource(parsed);
			// In CN/TW/KR, a path with exact admin tokens but no country gets its region's country
			// appended directly, with no identifier call. getUniqCountryOfRegion is non-null in
			// these regions.
			if (adminSource == AdminSource.EXACT_WITHOUT_COUNTY && isSingleCountryRegion())
			{
				/**
				 * for CN/TW/KR, if we could find exact administrative tag,
				 * attach country at the end
				 */
				ParsedPath attachedCountry = attachCountry(parsed, getUniqCountryOfRegion(), null);
				if (attachedCountry != null)
				{
					newParsedPaths.add(attachedCountry);
				}

				continue;
			}

			// Index of the token to send to the identifier, chosen by the path's AdminSource.
			// EXACT_WITH_COUNTRY and INVALID paths give INVALID_INDEX.
			int tagIndex = getTokenIndexForAdminParsing(parsed);
			if (tagIndex == INVALID_INDEX)
			{
				/**
				 * we can't run admin knowledge upon this parsed path, just keep
				 * it as it is
				 */
				newParsedPaths.add(parsed);
				continue;
			}

			// This token's text is the whole query the identifier sees; the other tokens of the
			// path are not sent.
			ParsedToken parsedToken = parsed.getParsedTokenList().get(tagIndex);
			String rawQuery = parsedToken.getToken();

			// Location and language context come from the request, so every path is identified
			// against the same user context.
			AddressIdentifyRequest addrRequest = new AddressIdentifyRequest(rawQuery, null, request.getLat(), request.getLon(), request.getLocationContext());
			addrRequest.setLanguageContext(request.getLanguageContext());
			addrRequest.getTagContext().setCandidatesFromSuggestion(request.getCandidatesFromSuggestion());
			// An explicit multibox type on the request wins; otherwise the type is derived from
			// the path's token mix.
			if (request.getMultiboxAdminType() != null && request.getMultiboxAdminType() != MultiboxAdminType.Unknown)
			{
				addrRequest.setMultiboxAdminType(request.getMultiboxAdminType());
			}
			else
			{
				// Admin-only is checked first, so a path made only of ADMIN and exact admin tokens
				// never gets AdminWithWhatWhere.
				if (isQueryContainsAdminOnly(parsed))
				{
					admin = true;
					addrRequest.setMultiboxAdminType(MultiboxAdminType.AdminOnly);
				}
				else if (isQueryContainsAdminAndWhatWhere(parsed))
				{
					addrRequest.setMultiboxAdminType(MultiboxAdminType.AdminWithWhatWhere);
				}
				else
				{
					addrRequest.setMultiboxAdminType(MultiboxAdminType.Unknown);
				}
			}
			Locale locale = request.getLocale();
			if (locale != null)
			{
				addrRequest.setLanguage(locale.getLanguage());
			}
			addrRequest.setHasGoodWholeQuery(hasExactResult);

			// The identifier returns ranked candidate taggings; each later becomes one new path.
			AddressIdentifyResponse addrResponse = queryKnowledgeFactory.getAddresQueryIdentifer().identify(addrRequest);

			// Overwritten on every iteration, so the context ends up holding only the response for
			// the last path processed.
			contextWrapper.getContext().setAddressIdentifyResponse(addrResponse);

			log(context, addrResponse);

			// Must run before createNewPaths, because createSubPath turns each result score into
			// the path's admin score.
			if (OneboxConfig.needUncertainAdminHandling())
			{
				adjustScoreBetweenMultipleAdmin(addrResponse);
			}

			// Drops identifier candidates that tag the path's first admin text with a different
			// tag than the parser gave it.
			if (needVerifyAdminCandidate(parsed))
			{
				verifyAdminTaggingCandidates(parsed, addrResponse);
			}

			// A null or empty result adds nothing, so the input path disappears unless the create
			// method fell back to returning it.
			List<ParsedPath> parsedPaths = createNewPaths(parsed, context, adminSource, addrResponse);
			if (parsedPaths != null && !parsedPaths.isEmpty())
			{
				newParsedPaths.addAll(parsedPaths);
			}

			// Runs on the accumulated list after each path, so only the first path consisting of a
			// single UNKNOWN token survives across all iterations.
			newParsedPaths = removeDupUnkown(newParsedPaths);
		}

		// These filters need the complete list, so they run only after every path has been
		// converted.
		newParsedPaths = removeFuzzyCategoryOverlapWithAdmin(newParsedPaths);

		if (OneboxConfig.needUncertainAdminHandling())
		{
			// if we have several admin candidates, and one of them has high
			// confidence, then we should remove low confidence admin candidate
			removeUnknownIfHighConfidenceAdmin(newParsedPaths, request.getLocale());
		}

		// Country-level pruning runs first and zip-level pruning second. The zip step sorts the
		// survivors by ascending admin score.
		if ((Region.getCurrentRegion() == Region.EU || Region.getCurrentRegion() == Region.TR || Region.getCurrentRegion() == Region.IL) && !admin)
		{
			newParsedPaths = pickBestCandidateByCountry(newParsedPaths);
			newParsedPaths = pickBestCandidateByCountryZip(newParsedPaths);
		}
		context.setPathList(newParsedPaths);
	}

	/**
	 * True only when the path has at least one ADMIN token and at least one token that is neither
	 * ADMIN nor an exact admin tag. For example, [ADMIN, BRAND] gives true and [ADMIN, CITY] gives
	 * false.
	 */
	private boolean isQueryContainsAdminAndWhatWhere(ParsedPath parsed)
	{
		boolean adminExist = false;
		boolean whatWhereExist = false;
		if (parsed == null || CollectionUtils.isEmpty(parsed.getParsedTokenList()))
		{
			return false;
		}
		for (ParsedToken token : parsed.getParsedTokenList())
		{
			if (token.getTag() == Tag.ADMIN)
			{
				adminExist = true;
				continue;
			}

			if (!OneboxTagHelper.isExactAdminTag(token.getTag()))
			{
				whatWhereExist = true;
			}
		}

		return adminExist && whatWhereExist;
	}

	/**
	 * Paths without a knowledge country or without a zip pass through. The rest are grouped by the
	 * country list's string form plus getAdminKey, and only the lowest admin score of each group
	 * is kept. Group order follows HashMap iteration, but the final sort orders the whole result
	 * by admin score.
	 */
	private List<ParsedPath> pickBestCandidateByCountryZip(List<ParsedPath> pathList)
	{
		List<ParsedPath> selectedPath = new ArrayList<>();
		Map<String, List<ParsedPath>> zipCountryMap = new HashMap<>();
		for (ParsedPath p : pathList)
		{
			String country = null;
			if (p.getCountryFromKnowledge() != null)
			{
				country = p.getCountryFromKnowledge().toString();
			}
			if (country == null || !PathUtils.hasZip(p))
			{
				selectedPath.add(p);
				continue;
			}

			String key = country + getAdminKey(p);
			List<ParsedPath> list = zipCountryMap.get(key);
			if (list == null)
			{
				list = new ArrayList<>();
				list.add(p);
				zipCountryMap.put(key, list);
			}
			else
			{
				list.add(p);
			}
		}

		for (List<ParsedPath> list : zipCountryMap.values())
		{
			sortByAdminScore(list);
			selectedPath.add(list.get(0));
		}

		sortByAdminScore(selectedPath);
		return selectedPath;
	}

	/**
	 * Ascending order, so the path with the smallest admin score (the most confident one, since
	 * the score is a negative log) comes first.
	 */
	private void sortByAdminScore(List<ParsedPath> list)
	{
		Collections.sort(list, new Comparator<ParsedPath>()
		{
			@Override
			public int compare(ParsedPath o1, ParsedPath o2)
			{
				return Double.compare(o1.getAdminScore(), o2.getAdminScore());
			}
		});
	}

	/**
	 * Builds a key from exact admin and UNKNOWN tokens in path order. For example, CITY "paris"
	 * followed by UNKNOWN "cafe" gives "_paris_UNKNOWN-cafe". Other tags are ignored, so paths
	 * differing only in those tags share a key.
	 */
	private String getAdminKey(ParsedPath path)
	{
		StringBuilder sb = new StringBuilder();
		for (ParsedToken token : path.getParsedTokenList())
		{
			if (OneboxTagHelper.isExactAdminTag(token.getTag()))
			{
				sb.append("_").append(token.getToken());
			}
			else if (Tag.UNKNOWN == token.getTag())
			{
				sb.append("_").append("UNKNOWN-").append(token.getToken());
			}
		}
		return sb.toString();
	}

	/**
	 * Null or empty paths return false. Otherwise every token must be an exact admin tag or ADMIN;
	 * a single other tag makes it false.
	 */
	private boolean isQueryContainsAdminOnly(ParsedPath parsed)
	{
		if (parsed == null || CollectionUtils.isEmpty(parsed.getParsedTokenList()))
		{
			return false;
		}
		for (ParsedToken token : parsed.getParsedTokenList())
		{
			if (!OneboxTagHelper.isExactAdminTag(token.getTag()) && token.getTag() != Tag.ADMIN)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * The string built here goes both to the verbose trace and to the context log map under this
	 * class name, replacing any earlier entry for this class.
	 */
	private void log(ParserContext context, AddressIdentifyResponse addrResponse)
	{

		StringBuilder sb = new StringBuilder();
		sb.append(addrResponse != null && addrResponse.getResults() != null ? addrResponse.getResults().toString() : "");
		addExceptionCheck(addrResponse, sb);

		STimer.verbose(getClass().getName(), sb);
		context.getLogMap().put(getClass().getName(), sb.toString());
	}

	/**
	 * Appends an error line for each result that has an admin tag but no country tag.
	 */
	private void addExceptionCheck(AddressIdentifyResponse addrResponse, StringBuilder sb)
	{
		if (addrResponse != null && addrResponse.getResults() != null)
		{
			List<AddressQueryResult> results = addrResponse.getResults();
			for (AddressQueryResult result : results)
			{
				List<AddressTag> addressTag = result.getResult();
				if (AddressTagHelper.hasAdmin(addressTag))
				{
					if (AddressTagHelper.hasNoCountryType(addressTag))
					{
						sb.append("\n error:" + result + " has no coutry");
					}
				}
			}
		}
	}

	/**
	 * Returns true if any single path has every token both exact-tagged and exact-matched. A path
	 * with no tokens also counts, since its loop never clears allExact.
	 */
	private boolean hasExactResult(List<ParsedPath> parsedPathList)
	{
		for (ParsedPath parsedPath : parsedPathList)
		{
			boolean allExact = true;
			List<ParsedToken> tokens = parsedPath.getParsedTokenList();
			for (ParsedToken t : tokens)
			{
				if (!OneboxTagHelper.isExactTag(t.getTag()) || !t.isExactMatch())
				{
					allExact = false;
					break;
				}
			}
			if (allExact)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * remove brand/category part from one box results if the results contain
	 * only exact admin part
	 *
	 * @param newParsedPaths
	 *            original path
	 * @return path
	 */
	private List<ParsedPath> removeFuzzyCategoryOverlapWithAdmin(List<ParsedPath> newParsedPaths)
	{

		// The filter applies only if at least one path is made purely of exact admin tags. An
		// empty path also qualifies, because isOnlyAdmin returns true for it.
		boolean containOnlyAdmin = false;

		for (ParsedPath p : newParsedPaths)
		{
			if (isOnlyAdmin(p))
			{
				containOnlyAdmin = true;
				break;
			}
		}
		if (!containOnlyAdmin)
		{
			return newParsedPaths;
		}

		List<ParsedPath> finalParsedPaths = new ArrayList<>();
		for (ParsedPath p : newParsedPaths)
		{
			if (isFuzzyCategoryOrBrand(p))
			{
				continue;
			}

			finalParsedPaths.add(p);
		}

		return finalParsedPaths;
	}

	/**
	 * Counts paths, not tokens: each admin-module path with a non-country exact admin token adds
	 * one, because the inner loop breaks at that token. Both removals need at least two such
	 * paths. The first removal runs before the second, so both see the list after unknown-only
	 * paths are gone.
	 */
	private void removeUnknownIfHighConfidenceAdmin(List<ParsedPath> newParsedPaths, Locale locale)
	{
		int totalAdmin = 0;
		boolean containLowConfidenceAdmin = false;
		boolean containHighConfidenceAdmin = false;
		for (int i = 0; i < newParsedPaths.size(); i++)
		{
			if (newParsedPaths.get(i).getModule() == null || !newParsedPaths.get(i).getModule().contains("admin"))
			{
				continue;
			}

			for (ParsedToken token : newParsedPaths.get(i).getParsedTokenList())
			{
				if (token.getTag() == Tag.COUNTRY)
				{
					continue;
				}

				if (OneboxTagHelper.isExactAdminTag(token.getTag()))
				{
					totalAdmin++;

					// For example, a raw identifier score of about 0.75 gives an admin score of
					// -0.4 × ln(0.75) ≈ 0.115, which is at most 0.12. attachCountry's fixed 0.1
					// also qualifies.
					if (newParsedPaths.get(i).getAdminScore() <= 0.12)
					{
						containLowConfidenceAdmin = true;
					}

					// High confidence also needs the path's UNKNOWN part not to be a weak category
					// for its language and country.
					if (newParsedPaths.get(i).getAdminScore() <= OneboxRankerConstant.SOCRE_ABSOLUTE_CONFIDENCE_ADMIN && !unKnownIsWeakCategory(newParsedPaths.get(i), locale))
					{
						containHighConfidenceAdmin = true;
					}

					break;
				}
			}
		}

		if (totalAdmin >= 2 && containLowConfidenceAdmin)
		{
			removeUnknownPath(newParsedPaths);
		}

		if (totalAdmin >= 2 && containHighConfidenceAdmin)
		{
			keepAbsoluteAdminCandidates(newParsedPaths);
		}
	}

	/**
	 * Removes paths whose tokens are all COUNTRY or UNKNOWN, including paths with no tokens. It
	 * walks backwards so removals do not shift indices still to be visited.
	 */
	private void removeUnknownPath(List<ParsedPath> newParsedPaths)
	{
		if (newParsedPaths == null)
		{
			return;
		}

		for (int i = newParsedPaths.size() - 1; i >= 0; i--)
		{
			boolean isUnknown = true;
			for (ParsedToken token : newParsedPaths.get(i).getParsedTokenList())
			{
				if (token.getTag() == Tag.COUNTRY || token.getTag() == Tag.UNKNOWN)
				{
					continue;
				}

				isUnknown = false;
				break;
			}

			if (isUnknown)
			{
				newParsedPaths.remove(i);
			}
		}
	}

	/**
	 * Removes only paths that both score above the absolute-confidence threshold and mix a
	 * non-country admin token with an UNKNOWN token. Pure admin paths stay whatever their score.
	 */
	private void keepAbsoluteAdminCandidates(List<ParsedPath> newParsedPaths)
	{
		if (newParsedPaths == null)
		{
			return;
		}

		for (int i = newParsedPaths.size() - 1; i >= 0; i--)
		{
			if (newParsedPaths.get(i).getAdminScore() > OneboxRankerConstant.SOCRE_ABSOLUTE_CONFIDENCE_ADMIN && isAdminUnknown(newParsedPaths.get(i)))
			{
				newParsedPaths.remove(i);
			}
		}
	}

	/**
	 * Uses Tag.isExactAdmin here, while other methods use OneboxTagHelper.isExactAdminTag.
	 */
	private boolean isAdminUnknown(ParsedPath path)
	{
		boolean isAdmin = false;
		boolean isUnknown = false;
		for (ParsedToken token : path.getParsedTokenList())
		{
			if (Tag.isExactAdmin(token.getTag()) && token.getTag() != Tag.COUNTRY)
			{
				isAdmin = true;
			}

			if (token.getTag() == Tag.UNKNOWN)
			{
				isUnknown = true;
			}
		}

		return isAdmin && isUnknown;
	}

	/**
	 * Keeps at most two admin candidates per knowledge-country string. Paths with no country, a
	 * county-first country, a non-empty module without "admin", or only admin tokens always pass
	 * and do not count. A second candidate for a country is skipped when its single admin value
	 * (country plus city, locality, county or state text) was already recorded by the first.
	 */
	private List<ParsedPath> pickBestCandidateByCountry(List<ParsedPath> newParsedPaths)
	{
		List<ParsedPath> finalParsedPaths = new ArrayList<>();
		Map<String, Integer> countryCntMap = new HashMap<>();
		Map<String, Tag> cityAdminMap = new HashMap<>();
		for (int i = 0; i < newParsedPaths.size(); i++)
		{
			List<ACCountry> countries = newParsedPaths.get(i).getCountryFromKnowledge();
			// An empty module string is not treated as non-admin, so such paths fall through to
			// the per-country counting.
			if (CollectionUtils.isEmpty(countries) || CountryUtils.hasCountyFirstCountry(countries))
			{
				finalParsedPaths.add(newParsedPaths.get(i));
				continue;
			}

			String module = newParsedPaths.get(i).getModule();
			if (StringUtils.isNotEmpty(module) && !module.contains("admin"))
			{
				finalParsedPaths.add(newParsedPaths.get(i));
				continue;
			}

			if (isOnlyAdmin(newParsedPaths.get(i)))
			{
				finalParsedPaths.add(newParsedPaths.get(i));
				continue;
			}

			String country = countries.toString();
			String cityAdminValue = null;
			Tag cityTag = Tag.UNKNOWN;
			if (isSingleAdmin(newParsedPaths.get(i)))
			{
				for (ParsedToken token : newParsedPaths.get(i).getParsedTokenList())
				{
					if (token.getTag() == Tag.CITY || token.getTag() == Tag.LOCALITY || token.getTag() == Tag.COUNTY || token.getTag() == Tag.STATE)
					{
						cityAdminValue = country + "_" + token.getToken();
						cityTag = token.getTag();
						break;
					}
				}
			}
			if (!countryCntMap.containsKey(country))
			{
				finalParsedPaths.add(newParsedPaths.get(i));
				countryCntMap.put(countries.toString(), 1);

				if (StringUtils.isNotEmpty(cityAdminValue) && cityTag != Tag.UNKNOWN)
				{
					cityAdminMap.put(cityAdminValue, cityTag);
				}
				continue;
			}

			// After the second candidate the count is 2, so every further candidate for that
			// country is dropped.
			if (countryCntMap.get(country) < 2)
			{
				// we select 2 candidates for city
				if (StringUtils.isNotEmpty(cityAdminValue) && cityTag != Tag.UNKNOWN && cityAdminMap.containsKey(cityAdminValue))
				{
					continue;
				}

				finalParsedPaths.add(newParsedPaths.get(i));
				countryCntMap.put(countries.toString(), 2);
			}

		}

		return finalParsedPaths;
	}

	/**
	 * True only for a single BRAND token that is not an exact match and has subtype CATEGORY or
	 * TOP_BRAND.
	 */
	private boolean isFuzzyCategoryOrBrand(ParsedPath p)
	{
		List<ParsedToken> token = p.getParsedTokenList();
		if (token.size() == 1 && token.get(0).getTag().equals(Tag.BRAND))
		{
			ParsedToken pToken = token.get(0);
			if (!pToken.isExactMatch() && (TokenType.CATEGORY.equals(pToken.getSubTagType()) || TokenType.TOP_BRAND.equals(pToken.getSubTagType())))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * True when exactly one non-country exact admin token exists, in any path length. The first
	 * check is a shortcut for the one-token case.
	 */
	private boolean isSingleAdmin(ParsedPath p)
	{
		List<ParsedToken> token = p.getParsedTokenList();
		if (token.size() == 1 && OneboxTagHelper.isExactAdminTag(token.get(0).getTag()) && token.get(0).getTag() != Tag.COUNTRY)
		{

			return true;
		}

		int adminCount = 0;
		for (ParsedToken pToken : token)
		{
			if (OneboxTagHelper.isExactAdminTag(pToken.getTag()) && pToken.getTag() != Tag.COUNTRY)
			{
				adminCount++;
			}
		}

		if (adminCount == 1)
		{
			return true;
		}
		return false;
	}

	/**
	 * Empty paths return true.
	 */
	private boolean isOnlyAdmin(ParsedPath p)
	{
		for (ParsedToken pToken : p.getParsedTokenList())
		{
			if (!OneboxTagHelper.isExactAdminTag(pToken.getTag()))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns false without a locale, because its language and country are read directly. The first
	 * country from knowledge, when present, replaces the locale country.
	 */
	private boolean unKnownIsWeakCategory(ParsedPath p, Locale locale)
	{
		// Read before the locale check; an empty result makes the method false at the end.
		// Locale.getISO3Country throws MissingResourceException when the locale has no
		// three-letter country code.
		String unknownPart = p.getToken(Tag.UNKNOWN);
		if (locale == null)
		{
			return false;
		}

		ACLanguage language = ACLanguage.parse(locale.getLanguage());
		ACCountry acCountry = KnowledgeUtil.getInstance().parseACCountry(locale.getISO3Country());
		if (CollectionUtils.isNotEmpty(p.getCountryFromKnowledge()))
		{
			// just select the first
			acCountry = p.getCountryFromKnowledge().get(0);
		}

		return StringUtils.isNotEmpty(unknownPart) && OneboxRankerConstant.isWeekCategoryFromKnowledge(unknownPart, language, acCountry);
	}

	/**
	 * Keeps the first path consisting of a single UNKNOWN token and drops later ones. All other
	 * paths keep their order.
	 */
	private List<ParsedPath> removeDupUnkown(List<ParsedPath> newParsedPaths)
	{
		boolean hasUnkownOnly = false;
		List<ParsedPath> finalPaths = new ArrayList<>();
		for (ParsedPath p : newParsedPaths)
		{
			if (p.getParsedTokenList() != null && p.getParsedTokenList().size() == 1 && Tag.UNKNOWN.equals(p.getParsedTokenList().get(0).getTag()))
			{

				if (hasUnkownOnly)
				{
					continue;
				}

				hasUnkownOnly = true;
			}

			finalPaths.add(p);
		}

		return finalPaths;
	}

	/**
	 * Only the first COUNTRY tag is examined. If neither its value nor its normalized value
	 * parses, the result is null even when later COUNTRY tags exist.
	 */
	private ACCountry getCountry(List<AddressTag> addressTagList)
	{
		if (addressTagList == null)
		{
			return null;
		}

		for (AddressTag addressTag : addressTagList)
		{
			if (addressTag.getType().equals(AddressType.COUNTRY))
			{
				ACCountry country = KnowledgeUtil.getInstance().parseACCountry(addressTag.getValue());
				if (country == null && addressTag.getNormalizedValue() != null)
				{
					country = KnowledgeUtil.getInstance().parseACCountry(addressTag.getNormalizedValue());
				}

				return country;
			}
		}

		return null;
	}

	/**
	 * EXACT_WITH_COUNTRY and INVALID produce an empty list.
	 */
	private List<ParsedPath> createNewPaths(ParsedPath parsed, ParserContext context, AdminSource adminSourceType, AddressIdentifyResponse response)
	{
		if (adminSourceType == AdminSource.ONEBOX)
		{
			return createPathsOnebox(parsed, context, response);
		}
		else if (adminSourceType == AdminSource.ADDRESS)
		{
			return createPathsAddress(parsed, context, response);
		}
		else if (adminSourceType == AdminSource.ADMIN)
		{
			return createPathsAdmin(parsed, context, response);
		}
		else if (adminSourceType == AdminSource.EXACT_WITHOUT_COUNTY)
		{
			return createPathExactAdmin(parsed, response);
		}

		return Collections.emptyList();
	}

	/**
	 * for one box, if it could resolve by admin, create new path, or else
	 * create one same as parsed
	 * 
	 * @param parsed
	 * @param context
	 * @return
	 */
	private List<ParsedPath> createPathsOnebox(ParsedPath parsed, ParserContext context, AddressIdentifyResponse response)
	{
		// One path per identifier result. If there are no results, the same parsed object is
		// returned unchanged.
		List<ParsedPath> paths = new ArrayList<>();
		for (int n = 0; response != null && response.getResults() != null && n < response.getResults().size(); n++)
		{
			paths.add(createSubPath(parsed, response.getResults().get(n)));
		}

		if (paths.isEmpty())
		{
			paths.add(parsed);
		}

		return paths;
	}

	/**
	 * for admin, replace the admin token with the tokens of each address
	 * identifier candidate; candidates which still contain unknown tokens are
	 * recorded as failed paths
	 * 
	 * @param parsed
	 * @param context
	 * @return
	 */
	private List<ParsedPath> createPathsAdmin(ParsedPath parsed, ParserContext context, AddressIdentifyResponse response)
	{
		// With no candidates the path is only recorded as failed, so it is dropped from the
		// output.
		if (response == null || response.getResults() == null || response.getResults().isEmpty())
		{
			context.addFailedPath(parsed);
			return Collections.emptyList();
		}

		List<ParsedPath> paths = new ArrayList<>();
		for (int n = 0; n < response.getResults().size(); n++)
		{
			ParsedPath subPath = createSubPath(parsed, response.getResults().get(n));
			List<ParsedToken> parsedTokenList = subPath.getParsedTokenList();

			boolean hasUnkown = false;

			String country = null;
			// The scan stops at the first UNKNOWN token, so a COUNTRY token after it is not
			// captured.
			for (ParsedToken token : parsedTokenList)
			{
				if (token.getTag() == Tag.UNKNOWN)
				{
					hasUnkown = true;
					break;
				}
				if (token.getTag() == Tag.COUNTRY)
				{
					country = token.getToken();
				}
			}

			// just keep same order as parsed (what where)
			List<ParsedToken> newTokens = new ArrayList<>();
			int index = 0;
			int cityTagIndex = 0;
			for (ParsedToken token : parsed.getParsedTokenList())
			{
				// Incremented before the tag test, so cityTagIndex points just after the matching
				// token. For example, parsed [CITY, WHAT] gives cityTagIndex 1.
				index++;
				// The candidate tokens already include its COUNTRY token, so the separate insert
				// below is cancelled once they are spliced in.
				if (token.getTag() == Tag.ADMIN)
				{
					newTokens.addAll(parsedTokenList);
					country = null;
				}
				else
				{
					newTokens.add(token);
					if (ADMIN_TAGS.contains(token.getTag()))
					{
						// remember the position right after the last state/city/locality token
						cityTagIndex = index;
					}
				}
			}

			// insert country right after the last state/city/locality token
			if (country != null)
			{
				newTokens.add(cityTagIndex, new ParsedToken(Tag.COUNTRY, country));
			}

			subPath.setParsedTokenList(newTokens);

			// A candidate that left part of the text unresolved is recorded as failed instead of
			// being returned.
			if (hasUnkown)
			{
				context.addFailedPath(subPath);
			}
			else
			{
				paths.add(subPath);
			}
		}

		return paths;
	}

	/**
	 * for what where, use address identifier's result if exists, or else create
	 * one same as parsed
	 * 
	 * @param parsed
	 * @param context
	 * @param response
	 * @return
	 */
	private List<ParsedPath> createPathsAddress(ParsedPath parsed, ParserContext context, AddressIdentifyResponse response)
	{
		List<ParsedPath> paths = new ArrayList<>();
		for (int n = 0; response != null && response.getResults() != null && n < response.getResults().size(); n++)
		{
			ParsedPath subPath = createSubPath(parsed, response.getResults().get(n));
			List<ParsedToken> parsedTokenList = subPath.getParsedTokenList();

			// unknown parts of the address are tagged as door/street/cross street
			for (ParsedToken token : parsedTokenList)
			{
				// This changes the tokens of the sub path in place, before they are spliced into
				// the new list.
				if (token.getTag() == Tag.UNKNOWN)
				{
					token.setTag(Tag.DOORSTREETXSTREET);
				}
			}

			// replace address with address tokens
			List<ParsedToken> newTokens = new ArrayList<>();
			// Every ADDRESS token in the parsed path is replaced by the full candidate token list;
			// other tokens keep their position.
			for (ParsedToken token : parsed.getParsedTokenList())
			{
				if (token.getTag() == Tag.ADDRESS)
				{
					newTokens.addAll(parsedTokenList);
				}
				else
				{
					newTokens.add(token);
				}
			}
			subPath.setParsedTokenList(newTokens);

			paths.add(subPath);
		}

		// Falls back to the unchanged parsed object when the identifier returned nothing.
		if (paths.isEmpty())
		{
			paths.add(parsed);
		}

		return paths;
	}

	/**
	 * create one path according to one candidate from address identifier
	 * 
	 * @param parsed
	 * @param result
	 * @return
	 */
	private ParsedPath createSubPath(ParsedPath parsed, AddressQueryResult result)
	{
		List<ParsedToken> newParsedTokens = new ArrayList<ParsedToken>();
		List<AddressTag> addressTags = result.getResult();

		boolean hasAdminTag = false;
		// Keeps the first token of each tag from the candidate. A non-UNKNOWN tag is also dropped
		// when the parsed path already has that tag, so a country already in the query is not
		// added twice. UNKNOWN tokens are kept regardless of the parsed path, but only one per
		// candidate.
		for (AddressTag tag : addressTags)
		{
			// Any type other than COUNTRY and UNKNOWN counts, including postal code and
			// preposition.
			if (tag.getType() != AddressType.COUNTRY && tag.getType() != AddressType.UNKNOWN)
			{
				hasAdminTag = true;
			}

			ParsedToken addedToken = createToken(tag);

			if (!sameTagExist(newParsedTokens, addedToken))
			{
				if (tag.getType() != AddressType.UNKNOWN)
				{
					if (!sameTagExist(parsed.getParsedTokenList(), addedToken))
					{
						newParsedTokens.add(addedToken);
					}
				}
				else
				{
					newParsedTokens.add(addedToken);
				}
			}
		}

		ParsedPath newPath = new ParsedPath("");
		newPath.setParsedTokenList(newParsedTokens);
		if (hasAdminTag)
		{
			// mark the path as coming from the admin module
			newPath.addModule("admin");
		}

		// scale for uncertain admin
		double certainFactor = 1.0;
		// Candidates scoring at least 0.39 get a 0.4 factor, so their penalty is smaller than that
		// of weaker candidates.
		if (result.getScore() >= 0.39)
		{
			certainFactor = 0.4;
		}

		// uncertain admin should have lower score(higher penalty), so it would be ranked after certain admin
		double adminScore;
		// For example, a score of 0.5 gives -0.4 × ln(0.5) ≈ 0.277, and a score of 0.2 gives
		// -ln(0.2) ≈ 1.609. A score of zero or less would make the log undefined, so it gets the
		// fixed penalty 5.0.
		if (result.getScore() <= 0)
		{
			adminScore = 5.0;
		}
		else
		{
			adminScore = -1.0 * certainFactor * Math.log(result.getScore());
		}
		// The penalty is added to the path score only when the candidate has an admin tag. The
		// admin score itself is stored regardless.
		newPath.setScore(parsed.getScore() + (hasAdminTag ? adminScore : 0));
		newPath.getScoreLog().assign(this.getClass().getSimpleName(), parsed.getScore() + (hasAdminTag ? adminScore : 0));

		newPath.setAdminScore(adminScore);

		// set the admin confidence status
		newPath.getKnowledgeContext().setHasHighConfidenceAdmin(result.getScore() >= 0.39);
		newPath.getKnowledgeContext().setWeekAdminCandidate(result.getTaggingStatus() != null && result.getTaggingStatus().isWeakCandidate());

		TaggingStatus taggingStatus = result.getTaggingStatus();
		if (taggingStatus != null)
		{
			if (CollectionUtils.isNotEmpty(taggingStatus.getAdminCenters()))
			{
				newPath.getKnowledgeContext().setAdminCenter(taggingStatus.getAdminCenters().get(0));
			}
			newPath.getKnowledgeContext().setTopAdminFlag(taggingStatus.isTop());
		}

		// A candidate that resolved to nothing but one UNKNOWN token gets admin score 0 and,
		// below, no knowledge country.
		if (newParsedTokens.size() == 1 && Tag.UNKNOWN.equals(newParsedTokens.get(0).getTag()))
		{
			newPath.setAdminScore(0);
		}

		ACCountry country = getCountry(addressTags);
		if (country != null && !(newParsedTokens.size() == 1 && Tag.UNKNOWN.equals(newParsedTokens.get(0).getTag())))
		{
			newPath.setCountryFromKnowledge(Arrays.asList(new ACCountry[] { country }));
		}
		if(null != result && null != result.getTaggingStatus())
		{
		    newPath.setTaggingStatus(result.getTaggingStatus());
		}
        return newPath;
    }

    /**
     * Compares tags only, not token text. A null addedToken always gives false.
     */
    private boolean sameTagExist(List<ParsedToken> tokenList, ParsedToken addedToken)
    {
        for (ParsedToken token : tokenList)
        {
            if (addedToken != null && token.getTag() == addedToken.getTag())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * A COUNTRY tag with an empty value uses its normalized value. If both are empty, the token
     * text stays null.
     */
    private ParsedToken createToken(AddressTag addressTag)
    {
        String value = null;
        if (addressTag.getType().equals(AddressType.COUNTRY) && StringUtils.isEmpty(addressTag.getValue()))
        {
            if (StringUtils.isNotEmpty(addressTag.getNormalizedValue()))
            {
                value = addressTag.getNormalizedValue();
            }
        }
        else
        {
            value = addressTag.getValue();
        }
        ParsedToken token = new ParsedToken(convertTag(addressTag.getType()), value);
        token.setNormalizedToken(addressTag.getNormalizedValue());

        return token;
    }

    /**
     * Public and static; verifyAdminTaggingCandidates calls it through the class name. Any address
     * type not listed maps to UNKNOWN.
     */
    public static Tag convertTag(AddressType addrType)
    {
        if (AddressType.CITY.equals(addrType))
        {
            return Tag.CITY;
        }
        else if (AddressType.STATE.equals(addrType))
        {
            return Tag.STATE;
        }
        else if (AddressType.POSTALCODE.equals(addrType))
        {
            return Tag.ZIP;
        }
        else if (AddressType.COUNTRY.equals(addrType))
        {
            return Tag.COUNTRY;
        }
        else if (AddressType.COUNTY.equals(addrType))
        {
            return Tag.COUNTY;
        }
        else if (AddressType.PREPOSITION.equals(addrType))
        {
            return Tag.CONJ;
        }
        else if (AddressType.LOCALITY.equals(addrType))
        {
            return Tag.LOCALITY;
        }
        else if (AddressType.LOCALITY_CITY.equals(addrType))
        {
            return Tag.LOCALITY_CITY;
        }
        else if (AddressType.NEIGHBOURHOOD.equals(addrType))
        {
            return Tag.NEIGHBOURHOOD;
        }
        else if (AddressType.UNKNOWN.equals(addrType))
        {
            return Tag.UNKNOWN;
        }
        else
        {
            return Tag.UNKNOWN;
        }
    }

    private AdminSource getAdminSource(ParsedPath parsed)
    {
        boolean hasExactAdmin = false;
        boolean hasCountry = false;
        List<ParsedToken> parsedTokenList = parsed.getParsedTokenList();
        // The first ADMIN or ADDRESS token in path order decides the result at once, before any
        // exact-admin or country checks.
        for (ParsedToken token : parsedTokenList)
        {
            if (token.getTag() == Tag.ADMIN)
            {
                return AdminSource.ADMIN;
            }
            else if (token.getTag() == Tag.ADDRESS)
            {
                return AdminSource.ADDRESS;
            }

            if (Tag.isExactAdmin(token.getTag()) && token.getTag() != Tag.COUNTRY)
            {
                hasExactAdmin = true;
            }

            if (token.getTag() == Tag.COUNTRY)
            {
                hasCountry = true;
            }
        }

        // ONEBOX is checked after the scan, so a lone UNKNOWN token is the only way to get it.
        if (parsedTokenList.size() == 1 && parsedTokenList.get(0).getTag() == Tag.UNKNOWN)
        {
            return AdminSource.ONEBOX;
        }

        if (hasExactAdmin)
        {
            if (hasCountry)
            {
                return AdminSource.EXACT_WITH_COUNTRY;
            }
            else
            {
                return AdminSource.EXACT_WITHOUT_COUNTY;
            }
        }

        return AdminSource.INVALID;
    }

    private int getTokenIndexForAdminParsing(ParsedPath parsed)
    {
        AdminSource adminSourceType = getAdminSource(parsed);
        switch (adminSourceType)
        {
        case ADMIN:
            return getIndex(parsed, Tag.ADMIN);
        case ADDRESS:
            return getIndex(parsed, Tag.ADDRESS);
        // An ONEBOX path has exactly one token, so its index is 0.
        case ONEBOX:
            // only handle the first one
            return 0;
        case EXACT_WITH_COUNTRY:
            return INVALID_INDEX;
        case EXACT_WITHOUT_COUNTY:
            // In CN/TW/KR these paths get a country appended directly in doExecute instead.
            if (isSingleCountryRegion())
            {
                return INVALID_INDEX;
            }

            return getFirstAdminIndex(parsed);
        case INVALID:
        default:
            return INVALID_INDEX;
        }
	}

	private int getIndex(ParsedPath parsed, Tag tagType)
	{
		List<ParsedToken> parsedTokenList = parsed.getParsedTokenList();
		for (int i = 0; i < parsedTokenList.size(); i++)
		{
			if (parsedTokenList.get(i).getTag() == tagType)
			{
				return i;
			}
		}

		return INVALID_INDEX;
	}

	private int getFirstAdminIndex(ParsedPath parsed)
	{
		List<ParsedToken> parsedTokenList = parsed.getParsedTokenList();
		for (int i = 0; i < parsedTokenList.size(); i++)
		{
			Tag tag = parsedTokenList.get(i).getTag();
			if (Tag.isExactAdmin(tag) && tag != Tag.COUNTRY)
			{
				return i;
			}
		}

		return INVALID_INDEX;
	}

	private boolean isSingleCountryRegion()
	{
		return Region.is(Region.CN) || Region.is(Region.TW) || Region.is(Region.KR);
	}

	/**
	 * Returns null outside CN, TW and KR. doExecute calls it only after isSingleCountryRegion is
	 * true.
	 */
	private ACCountry getUniqCountryOfRegion()
	{
		if (Region.is(Region.CN))
		{
			return ACCountry.CHINA;
		}
		else if (Region.is(Region.TW))
		{
			return ACCountry.TAIWAN;
		}
		else if (Region.is(Region.KR))
		{
			return ACCountry.SOUTH_KOREA;
		}

		return null;
	}

	/**
	 * If any result is a good city-plus-locality match, every result with a city but no locality
	 * is forced to score 0.1. createSubPath then gives it factor 1.0 and an admin score of
	 * -ln(0.1) ≈ 2.303, ranking it below the confident candidates. The results are changed in
	 * place.
	 */
	private void adjustScoreBetweenMultipleAdmin(AddressIdentifyResponse addrResponse)
	{
		List<AddressQueryResult> results = addrResponse.getResults();

		if (containsGoodCityLocality(results))
		{
			for (AddressQueryResult r : results)
			{
				if (isCityWithoutLocality(r))
				{
					r.setScore(0.1);
				}
			}
		}
	}

	private boolean containsGoodCityLocality(List<AddressQueryResult> results)
	{
		for (AddressQueryResult r : results)
		{
			// Only results scoring at least 0.59 qualify. If a result has several CITY or LOCALITY
			// tags, the last of each wins.
			if (r.getScore() < 0.59)
			{
				continue;
			}

			String city = null;
			String locality = null;
			for (AddressTag tag : r.getResult())
			{
				if (AddressType.CITY.equals(tag.getType()))
				{
					city = tag.getValue();
				}
				else if (AddressType.LOCALITY.equals(tag.getType()))
				{
					locality = tag.getValue();
				}
			}

			if (StringUtils.isEmpty(city) || StringUtils.isEmpty(locality))
			{
				continue;
			}

			// Takes the locality's last character; the empty check above ensures there is one. The
			// suffix lookup uses CHINA or TAIWAN by region and null elsewhere.
			String suffix = locality.substring(locality.length() - 1);
			if (KnowledgeConfigHelper.isLocalitySuffix(Region.is(Region.CN) ? ACCountry.CHINA : Region.is(Region.TW) ? ACCountry.TAIWAN : null, suffix))
			{
				return true;
			}
		}

		return false;
	}

	private boolean isCityWithoutLocality(AddressQueryResult r)
	{
		List<AddressTag> tags = r.getResult();
		boolean hasCity = false;
		boolean hasLocality = false;
		for (AddressTag tag : tags)
		{
			if (AddressType.CITY.equals(tag.getType()))
			{
				hasCity = true;
			}
			else if (AddressType.LOCALITY.equals(tag.getType()))
			{
				hasLocality = true;
			}
		}
		return hasCity && !hasLocality;
	}

	/**
	 * One path per result whose first country tag parses, each with that country appended. If none
	 * qualify, the unchanged parsed object is returned.
	 */
	private List<ParsedPath> createPathExactAdmin(ParsedPath parsed, AddressIdentifyResponse addrResponse)
	{
		List<ParsedPath> newPaths = new ArrayList<>();
		List<AddressQueryResult> results = addrResponse.getResults();
		/**
		 * we should attach country to the end of the queries, for both good
		 * address result and incomplete address result
		 */
		if (CollectionUtils.isNotEmpty(results))
		{
			for (AddressQueryResult r : results)
			{
				ACCountry country = getCountry(r.getResult());

				if (country != null)
				{
					newPaths.add(attachCountry(parsed, country, r));
				}
			}
		}

		if (CollectionUtils.isEmpty(newPaths))
		{
			newPaths.add(parsed);
		}

		return newPaths;
	}

	/**
	 * Copies only tag and text of each token into new ParsedToken objects, then appends the
	 * country's ISO3 name as a COUNTRY token.
	 */
	private ParsedPath attachCountry(ParsedPath parsed, ACCountry country, AddressQueryResult addressResponse)
	{
		List<ParsedToken> newTokens = new ArrayList<>();
		for (ParsedToken t : parsed.getParsedTokenList())
		{
			newTokens.add(new ParsedToken(t.getTag(), t.getToken()));
		}
		newTokens.add(new ParsedToken(Tag.COUNTRY, country.getIso3Name()));

		ParsedPath parsedPath = new ParsedPath(parsed.getModule(), Arrays.asList(new ACCountry[] { country }));
		parsedPath.addModule("admin");
		parsedPath.setParsedTokenList(newTokens);
		// A fixed admin score of 0.1, which is at most the 0.12 low-confidence cut used in
		// removeUnknownIfHighConfidenceAdmin.
		parsedPath.setAdminScore(0.1);
		parsedPath.setScore(parsed.getScore() + parsedPath.getAdminScore());
		if(null != addressResponse && null != addressResponse.getTaggingStatus())
		{
		    parsedPath.setTaggingStatus(addressResponse.getTaggingStatus());
		}
		return parsedPath;
	}

	/**
	 * Same condition as the early attach-country branch in doExecute.
	 */
	private boolean needVerifyAdminCandidate(ParsedPath parsed)
	{
		return getAdminSource(parsed) == AdminSource.EXACT_WITHOUT_COUNTY && isSingleCountryRegion();
	}

	/**
	 * Removes identifier results in place when a tag's value equals the first admin token's text
	 * (ignoring case) but maps to a different tag. For example, parsed CITY "x" against a result
	 * tagging "x" as STATE drops that result. The loop runs backwards so removals do not skip
	 * results.
	 */
	private void verifyAdminTaggingCandidates(ParsedPath parsed, AddressIdentifyResponse addrResponse)
	{
		int firstAdminIndex = getFirstAdminIndex(parsed);
		if (firstAdminIndex == INVALID_INDEX)
		{
			return;
		}

		String firstAdminValue = parsed.getParsedTokenList().get(firstAdminIndex).getToken();
		Tag firstAdminTag = parsed.getParsedTokenList().get(firstAdminIndex).getTag();

		List<AddressQueryResult> results = addrResponse.getResults();
		for (int i = results.size() - 1; i >= 0; i--)
		{
			for (AddressTag addrTag : results.get(i).getResult())
			{
				if (firstAdminValue.equalsIgnoreCase(addrTag.getValue()) && firstAdminTag != AdminParsing.convertTag(addrTag.getType()))
				{
					results.remove(i);
					break;
				}
			}
		}
	}
}
