package com.fenvovel.onboard.search.autosuggest.policies;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.utils.StringFuncs;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * @see AbstractPolicy
 */
public class CNPolicy extends GenericPolicy {

	/**
	 * The cross street delimiters for CN.
	 */
	protected static final String[] CROSS_CHAR_CN = { "&", "@", "/", "-", "\\sat\\s", "\\sand\\s", "\\sat$", "\\sand$", "\\s" };

	/**
	 * The cross street extra delimiters for CN, kept as part of the first street when splitting.
	 */
	protected static final String[] CROSS_CHAR_CN_EXTRA = { "\u9ad8\u901f\u516c\u8def", "\u9ad8\u901f",
			"\u9ad8\u67b6\u8def", "\u9ad8\u67b6\u6865", "\u9ad8\u67b6", "\u9a6c\u8def", "\u98df\u8857", "\u96a7\u9053",
			"\u96a7\u6d1e", "\u8fde\u63a5\u7ebf", "\u8f85\u8def", "\u8f6e\u6e21", "\u8de8\u7ebf\u6865", "\u8857\u5b50",
			"\u80e1\u540c", "\u8054\u7edc\u9053", "\u7acb\u4ea4\u6865", "\u7acb\u4ea4", "\u7701\u9053", "\u76f4\u8857",
			"\u73af\u8def", "\u73af\u7ebf", "\u7279\u5927\u6865", "\u6e21\u53e3", "\u6d6e\u6865", "\u6b65\u884c\u8857",
			"\u6a2a\u8def", "\u6a2a\u8857", "\u67a2\u7ebd", "\u6751\u9053", "\u65b0\u8857", "\u652f\u8def",
			"\u652f\u7ebf", "\u63a5\u7ebf", "\u5feb\u901f\u8def", "\u5feb\u901f\u5e72\u7ebf",
			"\u5feb\u901f\u516c\u8def", "\u5feb\u901f", "\u5e7f\u573a", "\u5e72\u9053", "\u5e72\u7ebf", "\u5df7\u5b50",
			"\u5df7", "\u5c0f\u9053", "\u5c0f\u8def", "\u5c0f\u8857", "\u5c0f\u5df7", "\u5939\u9053", "\u5927\u9053",
			"\u5927\u8def", "\u5927\u8857", "\u5927\u6865", "\u5927\u5df7", "\u590d\u7ebf", "\u56fd\u9053",
			"\u5546\u8d38\u8857", "\u5546\u4e1a\u8857", "\u531d\u9053", "\u51fa\u53e3", "\u516c\u8def", "\u4e92\u901a",
			"\u7ebf", "\u9053", "\u8def", "\u8857", "\u73af", "\u6865", "\u6761", "\u6392" };

	/**
	 * Decides whether run a command to suggest airport at local in China.
	 * <p>
	 * Runs for a brand search when no space-separated token is a number, the suggestions
	 * are not full yet and the query is not a short non-Chinese query.
	 * 
	 * @param context The suggestion context.
	 * @param request The suggestion request.
	 * @return true if should run command, false if not
	 * @see AbstractPolicy#runLocalAirportSuggestionCommand(SuggestionContext,
	 *      SuggestionRequest)
	 */
	@Override
	public boolean runLocalAirportSuggestionCommand(SuggestionContext context, SuggestionRequest request) {
		// Splitting on a single space turns double spaces into empty tokens, which never count as
		// numbers.
		String[] queryToken = request.getQuery().split(" ");
		boolean hasNumberToken = hasNumberToken(queryToken);
		return context.isBrandSearch() == true && hasNumberToken == false
				&& context.getSize() < request.getLimit() && !isTwoLetterQuery(context, request);
	}

	/**
	 * Checks whether the query has at most 2 characters when the languages do not
	 * include Chinese.
	 * 
	 * @param context the context
	 * @param request the request
	 * @return true or false
	 */
	private boolean isTwoLetterQuery(SuggestionContext context, SuggestionRequest request) {

		// Length matters only when CHI is absent. It is taken before trimming, so spaces count.
		if (!context.getLanguages().contains("CHI")) {
			if (request.getQuery().length() <= 2) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Decides whether run a command to suggest landmark at local in China.
	 * <p>
	 * Runs for a brand search when the query is not a short non-Chinese query, no
	 * space-separated token is a number and the suggestions are not full yet.
	 * 
	 * @param context The suggestion context.
	 * @param request The suggestion request.
	 * @return true if should run command, false if not
	 * @see AbstractPolicy#runLocalLandmarkSuggestionCommand(SuggestionContext,
	 *      SuggestionRequest)
	 */
	@Override
	public boolean runLocalLandmarkSuggestionCommand(SuggestionContext context, SuggestionRequest request) {
		String[] queryToken = request.getQuery().split(" ");
		boolean hasNumberToken = hasNumberToken(queryToken);
		return context.isBrandSearch() && !isTwoLetterQuery(context, request) && hasNumberToken == false
				&& context.getSize() < request.getLimit();
	}

	/**
	 * Decides whether should run a command to suggest brand at local in China.
	 * <p>
	 * Runs for a brand search when there are no local chain results yet and either the
	 * real size of the suggestions is below the limit or the languages include SZM.
	 * 
	 * @param context The calling context which contains values will be choose branch
	 * @param request The request on current calling
	 * @return true if should run command, false if not
	 * @see AbstractPolicy#runLocalBrandSuggestionCommand(SuggestionContext,
	 *      SuggestionRequest)
	 */
	@Override
	public boolean runLocalBrandSuggestionCommand(SuggestionContext context, SuggestionRequest request) {
		List localBrandResults = context.getSuggestionsForTaskType(TaskType.CHAIN_LOCAL);
		if (context.isBrandSearch()) {
			// With SZM the command runs even after the real size reaches the limit, as long as
			// there are no CHAIN_LOCAL results. An empty list and a null list both count as none.
			if (CollectionUtils.isEmpty(localBrandResults)
					&& (context.getRealSize() < request.getLimit()
					|| (context.getLanguages().contains("SZM")))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Decides whether run a command to suggest brand at chain in China.
	 * <p>
	 * Runs for a brand search when the suggestions are not full yet.
	 * 
	 * @param context The suggestion context.
	 * @param request The suggestion request.
	 * @return true if should run command, false if not
	 * @see AbstractPolicy#runChainSuggestionCommand(SuggestionContext, SuggestionRequest)
	 */
	@Override
	public boolean runChainSuggestionCommand(SuggestionContext context, SuggestionRequest request) {
		if (context.isBrandSearch() && context.getSize() < request.getLimit()) {
			return true;
		}

		return false;
	}

	/**
	 * Decides whether run a command to suggest street at local in China.
	 * <p>
	 * Runs for an address search when no space-separated token is a number and the
	 * suggestions are not full yet.
	 * 
	 * @param context The suggestion context.
	 * @param request The suggestion request.
	 * @return true if should run command, false if not
	 * @see AbstractPolicy#runLocalStreetCommand(SuggestionContext, SuggestionRequest)
	 */
	@Override
	public boolean runLocalStreetCommand(SuggestionContext context, SuggestionRequest request) {
		String[] queryToken = request.getQuery().split(" ");
		boolean hasNumberToken = hasNumberToken(queryToken);
		return context.isAddressSearch() && !hasNumberToken && context.getSize() < request.getLimit();
	}

	/**
	 * Decides whether run a command to suggest door number at local in China.
	 * <p>
	 * In the CN region, a single-term query that is not purely numeric is rejected when
	 * the languages include ENG, or when they include SZM and the query is shorter than
	 * its first numeric term plus 2 characters. <br />
	 * Otherwise runs for an address search with a numeric term when the suggestions are
	 * not full yet and either there are none or the active command is LOCAL.
	 * 
	 * @param context The suggestion context.
	 * @param request The suggestion request.
	 * @return true if should run command, false if not
	 * @see AbstractPolicy#runLocalDoorSuggestionCommand(SuggestionContext,
	 *      SuggestionRequest)
	 */
	@Override
	public boolean runLocalDoorSuggestionCommand(SuggestionContext context, SuggestionRequest request) {
		String query = request.getQuery();

		// The single-term filter depends on Region.is reporting CN, not on this policy having been
		// chosen.
		if (Region.is(Region.CN) && !StringFuncs.hasMultiTerms(query)) // one term

		{
			// isNumeric accepts only digits, so "12a" or "-5" go through the language checks. A
			// query that is all digits after trimming skips them.
			if (!StringUtils.isNumeric(query.trim())) {
				if (context.getLanguages().contains("ENG")) {
					return false;
				} else if (context.getLanguages().contains("SZM")) {
					String numberTerm = StringFuncs.getFirstQueryTermNumeric(query);
					// With SZM, a numeric term of length 2 needs a trimmed query of at least 4
					// characters to go on. A null term skips this check.
					if (numberTerm != null && query.trim().length() < numberTerm.length() + 2) {
						return false;
					}
				}
			}
		}

		// Runs only below the limit, and only while nothing is suggested yet or while LOCAL is the
		// active command.
		if (context.getSize() < request.getLimit()
				&& (context.getSize() < 1 || (context.getActiveCommandType() == AutoSuggestCmdType.LOCAL))
				&& context.isAddressSearch() && StringFuncs.hasQueryTermNumeric(query))
			return true;
		return false;
	}

	/**
	 * Decides whether should run a command to suggest category at local in China.
	 * <p>
	 * Runs for any brand search.
	 * 
	 * @param context The calling context which contains values will be choose branch
	 * @param request The request on current calling
	 * @return true if should run command, false if not
	 * @see AbstractPolicy#runCategorySuggestionCommand(SuggestionContext,
	 *      SuggestionRequest)
	 */
	@Override
	public boolean runCategorySuggestionCommand(SuggestionContext context, SuggestionRequest request) {

		return context.isBrandSearch();

	}

	/**
	 * Decides whether run a command to suggest cross street at local in China.
	 * <p>
	 * For a non-empty address search query with suggestions not full yet, the query is
	 * split in two at the first delimiter of {@link #CROSS_CHAR_CN} that matches; if a
	 * part is a number, the command does not run. If no such delimiter matches, the
	 * first matching word of {@link #CROSS_CHAR_CN_EXTRA} splits the query and is kept
	 * at the end of the first part, when both parts are not blank. The parts are stored
	 * as the cross streets of the context.
	 * 
	 * @param context The suggestion context.
	 * @param request The suggestion request.
	 * @return true if should run command, false if not
	 * @see AbstractPolicy#runLocalCrossStreetSuggestionCommand(SuggestionContext,
	 *      SuggestionRequest)
	 */
	@Override
	public boolean runLocalCrossStreetSuggestionCommand(SuggestionContext context, SuggestionRequest request) {

		boolean result = false;
		String query = request.getQuery();

		// A blank query or a full suggestion list skips splitting and leaves the context
		// unchanged.
		if (context.isAddressSearch() && query.trim().length() != 0 && context.getSize() < request.getLimit()) {

			String[] crossStreets = null;
			// Delimiters are tried in array order and the first that matches decides, so "-" wins
			// over the plain space and "\\sand\\s" over "\\sand$". Keep the space last, or any
			// query with a space splits at its first space.
			for (int i = 0; i < CROSS_CHAR_CN.length; i++) {
				Pattern pattern = getDelimiterPatter(CROSS_CHAR_CN[i]);
				Matcher m = pattern.matcher(query);
				if (m.find()) {
					// A limit of 2 splits only at the first match and keeps the rest whole, so "A
					// & B & C" gives "A " and " B & C". A delimiter at the end, as with "\\sand$",
					// leaves an empty second part.
					crossStreets = pattern.split(query, 2);
					// A number on either side, such as "12" or "3.5", stops the command without
					// storing anything in the context.
					if (hasNumberToken(crossStreets)) {
						return false;
					}
					context.setCrossStreets(crossStreets);
					break;
				}
			}
			// The fallback runs only while the context holds no cross streets, which includes the
			// case where no delimiter above matched.
			if (context.getCrossStreets() == null) {
				// Entries are tried in array order and the first match ends the loop. Compound
				// words are listed before the shorter entries they contain, so the whole compound
				// is the split point.
				for (int i = 0; i < CROSS_CHAR_CN_EXTRA.length; i++) {
					Pattern pattern = getDelimiterPatter(CROSS_CHAR_CN_EXTRA[i]);
					Matcher m = pattern.matcher(query);
					if (m.find()) {
						crossStreets = pattern.split(query, 2);
						// The split drops the matched word, so it is appended back to the first
						// part: "XroadY" split at "road" becomes "Xroad" and "Y". If the word
						// starts or ends the query, one part is blank, nothing is stored and no
						// later entry is tried.
						if (StringUtils.isNotBlank(crossStreets[0]) && StringUtils.isNotBlank(crossStreets[1])) {
							crossStreets[0] = crossStreets[0] + CROSS_CHAR_CN_EXTRA[i];
							context.setCrossStreets(crossStreets);
						}
						break;
					}
				}
			}
			// A blank first part, as when the query starts with "&", stays stored in the context
			// but does not run the command.
			if (context.getCrossStreets() != null && StringUtils.isNotBlank(context.getCrossStreets()[0])) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Decides whether run a command to suggest cross street at local with Administrative
	 * area in China.
	 * <p>
	 * Works like {@link #runLocalCrossStreetSuggestionCommand(SuggestionContext, SuggestionRequest)}
	 * on the query after removing tokens, storing the parts as the admin cross streets of
	 * the context, and additionally requires an administrative area.
	 * 
	 * @param context The suggestion context.
	 * @param request The suggestion request.
	 * @return true if should run command, false if not
	 * @see AbstractPolicy#hasAdminCrossStreetTokens(SuggestionContext, SuggestionRequest)
	 */
	@Override
	public boolean hasAdminCrossStreetTokens(SuggestionContext context, SuggestionRequest request) {

		boolean result = false;
		String query = context.getQueryAfterRemovingTokens();

		if (context.isAddressSearch() && query.trim().length() != 0 && context.getSize() < request.getLimit()) {

			String[] crossStreets = null;
			for (int i = 0; i < CROSS_CHAR_CN.length; i++) {
				Pattern pattern = getDelimiterPatter(CROSS_CHAR_CN[i]);
				Matcher m = pattern.matcher(query);
				if (m.find()) {
					crossStreets = pattern.split(query, 2);
					if (hasNumberToken(crossStreets)) {
						return false;
					}
					context.setAdminCrossStreets(crossStreets);
					break;
				}
			}
			// This is the same fallback as in runLocalCrossStreetSuggestionCommand, applied only
			// while no admin cross streets are stored.
			if (context.getAdminCrossStreets() == null) {
				for (int i = 0; i < CROSS_CHAR_CN_EXTRA.length; i++) {
					Pattern pattern = getDelimiterPatter(CROSS_CHAR_CN_EXTRA[i]);
					Matcher m = pattern.matcher(query);
					if (m.find()) {
						crossStreets = pattern.split(query, 2);
						if (StringUtils.isNotBlank(crossStreets[0]) && StringUtils.isNotBlank(crossStreets[1])) {
							crossStreets[0] = crossStreets[0] + CROSS_CHAR_CN_EXTRA[i];
							context.setAdminCrossStreets(crossStreets);
						}
						break;
					}
				}
			}
			if (context.getAdminCrossStreets() != null && StringUtils.isNotBlank(context.getAdminCrossStreets()[0])) {
				// Besides a non-blank first part, an administrative area must be set.
				if (context.getAdminArea() != null && context.getQueryAfterRemovingTokens() != null)
					result = true;
			}
		}

		return result;
	}

	/**
	 * Decides whether run a command to suggest landmark at global in China.
	 * <p>
	 * Runs for a brand search when the suggestions are not full yet, there are no nearby
	 * national landmark results, no administrative area, the query is not a short
	 * non-Chinese query and its first term is not numeric.
	 * 
	 * @param context The suggestion context.
	 * @param request The suggestion request.
	 * @return true if should run command, false if not
	 * @see AbstractPolicy#runGlobalLandmarkSuggestionCommand(SuggestionContext,
	 *      SuggestionRequest)
	 */
	@Override
	public boolean runGlobalLandmarkSuggestionCommand(SuggestionContext context, SuggestionRequest request) {

		String query = request.getQuery();
		List landmarkResultsNation = context
				.getSuggestionsForTaskType(TaskType.KNOWLEDGE_SUGGESTION_NEARBY_NATIONAL_LANDMARK);

		// The global landmark search is skipped once an administrative area is set or national
		// landmark results exist.
		if (context.getSize() < request.getLimit()
				&& (landmarkResultsNation == null || landmarkResultsNation.size() == 0) && context.getAdminArea() == null
				&& !isTwoLetterQuery(context, request) && context.isBrandSearch() && !StringFuncs.isFirstQueryTermNumeric(query)) {
			return true;
		}

		return false;
	}

	/**
	 * Decides whether run a command to suggest airport at global in China.
	 * <p>
	 * Runs for a brand search when there are no nearby national airport results, no
	 * administrative area, the query is not a short non-Chinese query and its first term
	 * is not numeric.
	 * 
	 * @param context The suggestion context.
	 * @param request The suggestion request.
	 * @return true if should run command, false if not
	 * @see AbstractPolicy#runGlobalAirportSuggestionCommand(SuggestionContext,
	 *      SuggestionRequest)
	 */
	@Override
	public boolean runGlobalAirportSuggestionCommand(SuggestionContext context, SuggestionRequest request) {

		String query = request.getQuery();
		List airportResultsNation = context
				.getSuggestionsForTaskType(TaskType.KNOWLEDGE_SUGGESTION_NEARBY_NATIONAL_AIRPORT);

		if ((airportResultsNation == null || airportResultsNation.size() == 0) && context.getAdminArea() == null
				&& !isTwoLetterQuery(context, request) && context.isBrandSearch() && !StringFuncs.isFirstQueryTermNumeric(query)) {
			return true;
		}

		return false;
	}

	/**
	 * Decides whether should run a command to suggest door number using all fields in
	 * China.
	 * <p>
	 * Does not run for two space-separated tokens where one is a number. Otherwise runs
	 * for an address search with a numeric term and at least two tokens, when there are
	 * no suggestions yet or the active command is LOCAL_ALLFIELD.
	 * 
	 * @param context The calling context which contains values will be choose branch
	 * @param request The request on current calling
	 * @return true if should run command, false if not
	 * @see AbstractPolicy#runDoorAllFieldSuggestionCommand(SuggestionContext,
	 *      SuggestionRequest)
	 */
	@Override
	public boolean runDoorAllFieldSuggestionCommand(SuggestionContext context, SuggestionRequest request) {

		String[] queryToken = request.getQuery().split(" ");
		boolean hasNumberToken = hasNumberToken(queryToken);

		// Two tokens with one of them a number stop here, even though the final check accepts two
		// tokens.
		if (queryToken.length == 2 && hasNumberToken == true) {
			return false;
		}

		// No limit is checked here. It runs when nothing is suggested yet or when LOCAL_ALLFIELD
		// is active.
		return (context.getSize() < 1 || (context.getActiveCommandType() == AutoSuggestCmdType.LOCAL_ALLFIELD))
				&& context.isAddressSearch() && StringFuncs.hasQueryTermNumeric(request.getQuery()) && queryToken.length >= 2;

	}

	/**
	 * Decides whether should run a command to suggest street using all fields in China.
	 * <p>
	 * Runs for an address search with at least two space-separated tokens, none of them
	 * a number, when there are no suggestions yet or the active command is
	 * LOCAL_ALLFIELD.
	 * 
	 * @param context The suggestion context.
	 * @param request The suggestion request.
	 * @return true if should run command, false if not
	 * @see AbstractPolicy#runStreetAllFieldSuggestionCommand(SuggestionContext,
	 *      SuggestionRequest)
	 */
	@Override
	public boolean runStreetAllFieldSuggestionCommand(SuggestionContext context, SuggestionRequest request) {

		String[] queryToken = request.getQuery().split(" ");
		boolean hasNumberToken = hasNumberToken(queryToken);

		// A single token never qualifies, and any token that parses as a number blocks the
		// command.
		return (context.getSize() < 1 || (context.getActiveCommandType() == AutoSuggestCmdType.LOCAL_ALLFIELD))
				&& context.isAddressSearch() && queryToken.length >= 2 && !hasNumberToken;

	}

	/**
	 * Decides whether run a command to suggest brand using all fields at local in China.
	 * <p>
	 * Does not run for two space-separated tokens where one is a number. Otherwise runs
	 * for a brand search with multiple terms and no street or door all-field results,
	 * when there are no suggestions yet or the active command is LOCAL_ALLFIELD.
	 * 
	 * @param context The calling context which contains values will be choose branch
	 * @param request The request on current calling
	 * @return true if should run command, false if not
	 * @see AbstractPolicy#runLocalBrandAllFieldSuggestionCommand(SuggestionContext,
	 *      SuggestionRequest)
	 */
	@Override
	public boolean runLocalBrandAllFieldSuggestionCommand(SuggestionContext context, SuggestionRequest request) {

		List streetResults = context.getSuggestionsForTaskType(TaskType.STREET_LOCAL_ALLFIELD);
		List doorResults = context.getSuggestionsForTaskType(TaskType.DOOR_LOCAL_ALLFIELD);
		String[] queryToken = request.getQuery().split(" ");
		boolean hasNumberToken = hasNumberToken(queryToken);
		// This is the same two-token rule as in runDoorAllFieldSuggestionCommand.
		if (queryToken.length == 2 && hasNumberToken == true) {
			return false;
		}

		// STREET_LOCAL_ALLFIELD and DOOR_LOCAL_ALLFIELD results hold this back only if they are
		// already in the context when it is checked.
		return (context.getSize() < 1 || (context.getActiveCommandType() == AutoSuggestCmdType.LOCAL_ALLFIELD))
				&& context.isBrandSearch()
				&& StringFuncs.hasMultiTerms(request.getQuery())
				&& CollectionUtils.isEmpty(streetResults)
				&& CollectionUtils.isEmpty(doorResults);

	}

	/**
	 * Checks whether any of the tokens is a number.
	 */
	private boolean hasNumberToken(String[] queryToken) {
		boolean hasNumberToken = false;

		for (String token : queryToken) {
			// isNumber accepts signs, decimals, exponents and hex, so "-3", "1.5" and "1e3" count.
			// Empty tokens do not.
			if (NumberUtils.isNumber(token)) {
				hasNumberToken = true;
				break;
			}
		}
		return hasNumberToken;
	}

}
