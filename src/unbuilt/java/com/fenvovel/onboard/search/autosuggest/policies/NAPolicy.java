package com.fenvovel.onboard.search.autosuggest.policies;

import com.fenvovel.onboard.commons.utils.StringFuncs;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.query.knowledge.address.DisplayFormatterTemplate;

import org.apache.commons.lang.StringUtils;

/**
 * @see AbstractPolicy
 */
public class NAPolicy extends GenericPolicy {

	/**
	 * Decides whether should run a command to suggest door number using all field in
	 * NA.
	 * <p>
	 * Step 1: if the query does not have multiple terms, do not search. <br />
	 * Step 2: get the street display template for the request locale. <br />
	 * Step 3: if the template starts with the door segment and the first token is not
	 * numeric, do not search. Otherwise, use the original policy.
	 * 
	 * @param context The suggestion context.
	 * @param request The suggestion request.
	 * @return true if should run command, false if not
	 * @see AbstractPolicy#runDoorAllFieldSuggestionCommand(SuggestionContext,
	 *      SuggestionRequest)
	 */
	@Override
	public boolean runDoorAllFieldSuggestionCommand(SuggestionContext context, SuggestionRequest request) {
		String query = request.getQuery();
		if (!StringFuncs.hasMultiTerms(query)) {

			return false;
		} else {

			// The query is trimmed first, so leading spaces do not affect the first token.
			boolean beginWithNumber = StringUtils.isNumeric(query.trim().split("\\s")[0]);
			String pattern = DisplayFormatterTemplate.getTemplate(request.getLocale(),
					DisplayFormatterTemplate.TemplateType.STREET, request.getLocale().getISO3Country());
			// the template can be null or empty
			if (pattern != null && !StringUtils.isEmpty(pattern)) {
				// For templates that start with the door segment, only a query whose first token
				// is all digits reaches the inherited check: "12 Main" goes on, "Main 12" stops.
				if (pattern.startsWith("[door]") && !beginWithNumber)
					return false;
				else
					return super.runDoorAllFieldSuggestionCommand(context, request);
			} else {
				return super.runDoorAllFieldSuggestionCommand(context, request);
			}

		}
	}

	/**
	 * Decides whether should run a command to suggest door number at local in NA.
	 * <p>
	 * Step 1: if the query has a single term that is not numeric, do not search. <br />
	 * Step 2: get the street display template for the request locale. <br />
	 * Step 3: if the template starts with the door segment and the first token is not
	 * numeric, do not search. Otherwise, use the original policy.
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
		// A single term passes only if it is all digits after trimming, as with "123". Multi-term
		// queries always go on.
		if (!StringFuncs.hasMultiTerms(query) && !StringUtils.isNumeric(query.trim()))
			return false;
		// The query is trimmed first, so leading spaces do not affect the first token.
		boolean beginWithNumber = StringUtils.isNumeric(query.trim().split("\\s")[0]);
		String pattern = DisplayFormatterTemplate.getTemplate(request.getLocale(),
				DisplayFormatterTemplate.TemplateType.STREET, request.getLocale().getISO3Country());
		if (pattern != null && !StringUtils.isEmpty(pattern)) {
			if (pattern.startsWith("[door]") && !beginWithNumber)
				return false;
			else
				return super.runLocalDoorSuggestionCommand(context, request);
		}
		return super.runLocalDoorSuggestionCommand(context, request);
	}

	/**
	 * Decides whether should run a command to suggest landmark at local in NA.
	 * <p>
	 * Does not run when the chain and category suggestions already reach the limit.
	 * Otherwise runs for a brand search whose first term is not numeric and whose length
	 * is at least 4.
	 * 
	 * @param context The calling context which contains values will be choose branch
	 * @param request The request on current calling
	 * @return true if should run command, false if not
	 * @see AbstractPolicy#runLocalLandmarkSuggestionCommand(SuggestionContext,
	 *      SuggestionRequest)
	 */
	@Override
	public boolean runLocalLandmarkSuggestionCommand(SuggestionContext context,
			SuggestionRequest request) {
		String query = request.getQuery();
		// Once chain and category suggestions reach the limit, no landmark search runs, whatever
		// the query.
		if (this.chainCategorySuggestionCnt(context, request) >= request.getLimit())
			return false;
		return context.isBrandSearch() && !StringFuncs.isFirstQueryTermNumeric(query)
				&& StringUtils.length(query) >= 4;
	}
}
