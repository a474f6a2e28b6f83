package com.fenvovel.onboard.search.autosuggest.policies;

import com.fenvovel.onboard.commons.utils.StringFuncs;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.searchers.StreetSearcher;
import com.fenvovel.search.commons.types.SearchMode;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * @see AbstractPolicy
 */
public class EUPolicy extends GenericPolicy {

	/**
	 * Decides whether should skip the prefix to suggest door number in local EU.
	 * 
	 * <p>
	 * If the query splits into two street tokens and the length of the second token is
	 * less than or equal to 3, then the prefix is skipped.
	 * 
	 * 
	 * @param query The suggestion query.
	 * @param prefix The prefix.
	 * @return true if the prefix should be skipped, false if not
	 * @see AbstractPolicy#skipPrefixForLocalDoor(String, String)
	 */
	@Override
	public boolean skipPrefixForLocalDoor(String query, String prefix) {
		List<String> streetTokens = StreetSearcher.splitToStreetToken(query, prefix);
		// Only an exact split into two tokens, with a second token of at most 3 characters, skips
		// the prefix. One token or three tokens never do.
		if (streetTokens.size() == 2 && streetTokens.get(1).length() <= 3) {
			return true;
		}
		return false;
	}

	/**
	 * Decides whether should skip the prefix to suggest door number using all fields in
	 * local EU.
	 * 
	 * <p>
	 * 
	 * Use the same policy as skipPrefixForLocalDoor.
	 * 
	 * @param query The suggestion query.
	 * @param prefix The prefix.
	 * @return true if the prefix should be skipped, false if not
	 * @see AbstractPolicy#skipPrefixForLocalDoorAllfield(String, String)
	 */
	@Override
	public boolean skipPrefixForLocalDoorAllfield(String query, String prefix) {
		return skipPrefixForLocalDoor(query, prefix);
	}

	/**
	 * Decides whether should skip the prefix to suggest street in local EU.
	 * <p>
	 * If the prefix is a single token of at most 3 characters, then the prefix is
	 * skipped.
	 * 
	 * @param prefix The prefix.
	 * @return true if the prefix should be skipped, false if not
	 * @see AbstractPolicy#skipPrefixForLocalStreet(String)
	 */
	@Override
	public boolean skipPrefixForLocalStreet(String prefix) {
		// StringUtils.split drops empty tokens, so repeated spaces are ignored. A blank prefix
		// gives no tokens and is not skipped. "ab" is skipped; "abcd" and "a b" are not.
		String[] tokens = StringUtils.split(prefix.trim(), " ");
		return tokens.length == 1 && tokens[0].length() <= 3;
	}

	/**
	 * Decides whether should skip the prefix to suggest street using all fields in local
	 * EU.
	 * <p>
	 * Use the same policy as skipPrefixForLocalStreet.
	 * 
	 * @param prefix The prefix.
	 * @return true if the prefix should be skipped, false if not
	 * @see AbstractPolicy#skipPrefixForLocalStreetAllfield(String)
	 */
	@Override
	public boolean skipPrefixForLocalStreetAllfield(String prefix) {
		return skipPrefixForLocalStreet(prefix);
	}

	/**
	 * Get the limit of the last term that will be ignored when run query after removing
	 * the last term.
	 * 
	 * @param mode SearchMode Cloud or base index.
	 * @return the limit of last term that will be ignored.
	 */
	@Override
	public int getLastTokenSkipCharLimit(SearchMode mode) {
		// Cloud gets -1; every other mode, and null, gets 3.
		if (mode != null && mode == SearchMode.Cloud)
			return -1;
		else
			return 3;
	}

	/**
	 * Decides whether should run a command to suggest landmark at local in EU.
	 * <p>
	 * For a brand search, if the first term is not numeric and the length of query is
	 * larger than or equal to 4, should run the command.
	 * 
	 * 
	 * @param context The calling context which contains values will be choose branch
	 * @param request The request on current calling
	 * @return true if should run command, false if not
	 * @see AbstractPolicy#runLocalLandmarkSuggestionCommand(SuggestionContext,
	 *      SuggestionRequest)
	 */
	@Override
	public boolean runLocalLandmarkSuggestionCommand(SuggestionContext context, SuggestionRequest request) {

		String query = request.getQuery();

		// Length counts spaces and a null query has length 0, so "ab c" passes and "abc" does not.
		return context.isBrandSearch() && !StringFuncs.isFirstQueryTermNumeric(query) && StringUtils.length(query) >= 4;
	}

}
