/*
 * Decides, for each kind of autosuggest command, whether that command should run for the current
 * request, based on the query text and on what the shared SuggestionContext already holds: result
 * counts against the request limit, search-type flags, admin area and earlier task results. Most
 * checks only read the context. The two cross-street checks also write to it: they split the query
 * into two parts on the first delimiter they find and store those parts. Those stored parts then
 * set both their own return value and what later calls find already filled in.
 */
package com.fenvovel.onboard.search.autosuggest.policies;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onboard.commons.utils.StringFuncs;
import com.fenvovel.onboard.search.autosuggest.commands.search.AbstractSuggestionSearchCommand;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.unifiedautosuggest.config.AutosuggestConfig;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * TW policy
 */
public class TWPolicy extends GenericPolicy
{

	/**
	 * Delimiters loaded from configuration, tried first. An entry equal to "\\s" is skipped for
	 * English so that a plain space does not split an English query.
	 */
	protected final static String[] CROSS_CHAR_TW = AutosuggestConfig.getXStreetMarkTW();

	/**
	 * Fallback road-type suffixes, tried only when no configured delimiter set a street. Order
	 * matters because the first entry that matches wins. Longer compounds such as "高速公路" and "公路"
	 * come before their one-character tails such as "路".
	 */
	protected final static String[] CROSS_CHAR_TW_EXTRA = new String[]
	{ "高速公路", "高速", "高架路", "高架橋", "高架", "馬路", "食街", "隧道", "隧洞", "連接線",
			"輔路", "輪渡", "跨線橋", "街子", "胡同", "聯絡道", "立交橋", "立交", "省道", "直街", "環路",
			"環線", "特大橋", "渡口", "浮橋", "步行街", "橫路", "橫街", "樞紐", "村道", "新街", "支路",
			"支線", "接線", "快速路", "快速乾線", "快速公路", "快速", "廣場", "幹道", "幹線", "巷子",
			"巷", "小道", "小路", "小街", "小巷", "夾道", "大道", "大路", "大街", "大橋", "大巷",
			"複線", "國道", "商貿街", "商業街", "匝道", "出口", "公路", "互通", "段", "線", "道", "路",
			"街", "環", "橋", "條", "排" }; // 用于cross street公路部分匹配

	/**
	 * Checked as a container, so a partial Chinese query that is a substring of this word
	 * qualifies.
	 */
	private static final String SPECIALTYPECHN = "交流道";

	/**
	 * Matched against the lowercased query, so "Inter" or "inter" qualifies as a prefix of this
	 * word.
	 */
	private static final String SPECIALTYPEENG = "interchange";

	@Override
	public boolean runLocalDoorSuggestionCommand(SuggestionContext context,
			SuggestionRequest request, boolean isStreetLocalSearch,
			double distance)
	{
		// The first distance range is skipped unless this is a street-local search.
		if (!isStreetLocalSearch
				&& distance == AbstractSuggestionSearchCommand.distanceRangeArray[0])
		{
			return false;
		}

		// run only if there are no results in prev task type
		List suggestionObjList = context
				.getSuggestionsForTaskType(TaskType.DOOR_LOCAL);
		String query = request.getQuery();

		// not run street num when english query only has one term or is numeric
		if (!StringFuncs.hasMultiTerms(query)
				&& !StringUtils.isNumeric(query.trim()))
		{
			if (context.getLanguages().contains(
					ACLanguage.ENGLISH.getLanguage()))
			{
				return false;
			} else if (context.getLanguages().contains("SZM"))
			{
				// not run street num when query is shorter than streetNumber.length() + 2
				String streetNumber = StringFuncs
						.getFirstQueryTermNumeric(query);
				// If the numeric part is "12", the trimmed query must be at least 4 characters
				// long, so a 3-character query returns false.
				if (streetNumber != null)
				{
					int queryLength = query.trim().length();
					if (queryLength < (streetNumber.length() + 2))
					{
						return false;
					}
				}
			}
		}

		// Room is needed under the request limit and under MAX_LIMIT, but the MAX_LIMIT cap is
		// waived while the active command is LOCAL. The query must also contain a numeric term.
		if (context.getSize() < request.getLimit()
				&& (context.getSize() < MAX_LIMIT || (context
						.getActiveCommandType() == AutoSuggestCmdType.LOCAL))
				&& CollectionUtils.isEmpty(suggestionObjList)
				&& context.isAddressSearch()
				&& StringFuncs.hasQueryTermNumeric(query))
		{
			return true;
		}

		return false;
	}

	@Override
	public boolean runLocalCrossStreetSuggestionCommand(
			SuggestionContext context, SuggestionRequest request)
	{
		String query = request.getQuery();
		// constraints

		if (context.isAddressSearch() && query.trim().length() != 0
				&& context.getSize() < request.getLimit())
		{
			// The first matching delimiter in array order decides the split.
			for (int i = 0; i < CROSS_CHAR_TW.length; i++)
			{
				// if language is english, do not treat space as CROSSSTREET
				if (context.getLanguages().contains(
						ACLanguage.ENGLISH.getLanguage())
						&& CROSS_CHAR_TW[i].equals("\\s"))
				{
					continue;
				}
				Pattern pattern = getDelimiterPatter(CROSS_CHAR_TW[i]);
				Matcher matcher = pattern.matcher(query);
				if (matcher.find())
				{
					// With a limit of 2, everything after the first delimiter stays in the second
					// part, even if it holds more delimiters.
					String[] tokens = pattern.split(query, 2);
					// do not run if any token is numeric
					if (hasNumberToken(tokens))
					{
						return false;
					}
					// Stored in the shared context, so the caller and later checks read this
					// street/xstreet pair.
					context.getCrossStreetQueryData().setStreet(tokens[0]);
					context.getCrossStreetQueryData().setXstreet(tokens[1]);
					break;
				}
			}

			// This also stays skipped if a street was stored earlier in the context.
			if (context.getCrossStreetQueryData().getStreet() == null)
			{
				for (int i = 0; i < CROSS_CHAR_TW_EXTRA.length; i++)
				{
					Pattern pattern = getDelimiterPatter(CROSS_CHAR_TW_EXTRA[i]);
					Matcher matcher = pattern.matcher(query);
					if (matcher.find())
					{
						String[] tokens = pattern.split(query, 2);
						// do not run if any token is numeric
						if (hasNumberToken(tokens))
						{

							return false;
						}
						// The suffix belongs to the street name, so it is appended back to the
						// first part. If either part is blank, nothing is stored, but the loop
						// still stops at this suffix.
						if (StringUtils.isNotBlank(tokens[0])
								&& StringUtils.isNotBlank(tokens[1]))
						{
							tokens[0] += CROSS_CHAR_TW_EXTRA[i];
							context.getCrossStreetQueryData().setStreet(
									tokens[0]);
							context.getCrossStreetQueryData().setXstreet(
									tokens[1]);
						}

						break;
					}
				}
			}
		} else
		{

			return false;
		}

		// True only when a non-blank street is present in the context, whether this call or an
		// earlier one stored it.
		return context.getCrossStreetQueryData() != null
				&& StringUtils.isNotBlank(context.getCrossStreetQueryData()
						.getStreet());
	}

	@Override
	public boolean hasAdminCrossStreetTokens(SuggestionContext context,
			SuggestionRequest request)
	{
		// Uses the query with the admin area already removed. Apart from that, it splits the same
		// way as the cross-street check above.
		String query = context.getQueryAfterRemoveAdmin();
		// constraints
		if (context.isAddressSearch() && query.trim().length() != 0
				&& context.getSize() < request.getLimit())
		{
			for (int i = 0; i < CROSS_CHAR_TW.length; i++)
			{
				// if language is english, do not treat space as CROSSSTREET
				if (context.getLanguages().contains(
						ACLanguage.ENGLISH.getLanguage())
						&& CROSS_CHAR_TW[i].equals("\\s"))
				{
					continue;
				}
				Pattern pattern = getDelimiterPatter(CROSS_CHAR_TW[i]);
				Matcher matcher = pattern.matcher(query);
				if (matcher.find())
				{
					String[] tokens = pattern.split(query, 2);
					// do not run if any token is numeric
					if (hasNumberToken(tokens))
					{
						return false;
					}
					// The whole two-part array is stored, not separate street fields.
					context.setAdminCrossStreets(tokens);
					break;
				}
			}

			// The fallback suffixes are tried only when no admin cross-street array was stored by
			// the first loop or earlier.
			if (context.getAdminCrossStreets() == null)
			{
				for (int i = 0; i < CROSS_CHAR_TW_EXTRA.length; i++)
				{
					Pattern pattern = getDelimiterPatter(CROSS_CHAR_TW_EXTRA[i]);
					Matcher matcher = pattern.matcher(query);
					if (matcher.find())
					{
						String[] tokens = pattern.split(query, 2);
						// do not run if any token is numeric
						if (hasNumberToken(tokens))
						{

							return false;
						}
						if (StringUtils.isNotBlank(tokens[0])
								&& StringUtils.isNotBlank(tokens[1]))
						{
							tokens[0] += CROSS_CHAR_TW_EXTRA[i];
							context.setAdminCrossStreets(tokens);
						}

						break;
					}
				}
			}

		} else
		{

			return false;
		}

		// Beyond a non-blank first part, an admin area and a remaining query must both be set in
		// the context.
		return context.getAdminCrossStreets() != null
				&& StringUtils.isNotBlank(context.getAdminCrossStreets()[0])
				&& context.getAdminArea() != null
				&& context.getQueryAfterRemoveAdmin() != null;
	}

	/**
	 * True if any token parses as a number under NumberUtils.isNumber, such as "12" or "3.5". A
	 * term that mixes digits with other characters does not count.
	 */
	private boolean hasNumberToken(String[] tokens)
	{
		String[] tokenArray = tokens;
		int length = tokenArray.length;
		for (int i = 0; i < length; ++i)
		{
			String token = tokenArray[i];
			if (NumberUtils.isNumber(token))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean runGlobalLandmarkSuggestionCommand(
			SuggestionContext context, SuggestionRequest request)
	{
		String query = request.getQuery();

		List suggestions = context
				.getSuggestionsForTaskType(TaskType.KNOWLEDGE_SUGGESTION_NEARBY_NATIONAL_LANDMARK);

		// Needs room under the limit, no earlier nearby-national-landmark results, no admin area,
		// a brand search, a query longer than two characters and a first term that is not numeric.
		return (context.getSize() < request.getLimit())
				&& (suggestions == null || suggestions.size() == 0)
				&& context.getAdminArea() == null
				&& !(isTwoLetterQuery(context, request))
				&& context.isBrandSearch()
				&& !StringFuncs.isFirstQueryTermNumeric(query);
	}

	@Override
	public boolean runLocalAirportSuggestionCommand(SuggestionContext context,
			SuggestionRequest request)
	{
		String query = request.getQuery();
		// Terms are split on single spaces only, so a query without spaces is one term.
		String[] terms = query.split(" ");
		boolean containsNumber = hasNumberToken(terms);
		return context.isBrandSearch()
				&& !containsNumber
				&& (context.getSize() < request.getLimit())
				&& !(isTwoLetterQuery(context, request));
	}

	@Override
	public boolean runLocalLandmarkSuggestionCommand(SuggestionContext context,
			SuggestionRequest request)
	{
		String query = request.getQuery();
		String[] terms = query.split(" ");
		boolean containsNumber = hasNumberToken(terms);
		// Any purely numeric term blocks the local landmark command.
		return context.isBrandSearch() && !(isTwoLetterQuery(context, request))
				&& !containsNumber && context.getSize() < request.getLimit();
	}

	@Override
	public boolean runLocalBrandSuggestionCommand(SuggestionContext context,
			SuggestionRequest request, boolean isStreetLocalSearch,
			double distance)
	{
		// skip when not a street local search and distance is the first range
		if (!isStreetLocalSearch
				&& distance == AbstractSuggestionSearchCommand.distanceRangeArray[0])
		{
			return false;
		}
		// Waits until the CHAIN_LOCAL task found nothing. When the languages include "SZM", the
		// real-size limit check is bypassed.
		List chainLocalSuggList = context
				.getSuggestionsForTaskType(TaskType.CHAIN_LOCAL);
		// run only if there are no results in prev task type
		return context.isBrandSearch()
				&& CollectionUtils.isEmpty(chainLocalSuggList)
				&& (context.getRealSize() < request.getLimit() || context
						.getLanguages().contains("SZM"));
	}

	@Override
	public boolean runChainSuggestionCommand(SuggestionContext context,
			SuggestionRequest request)
	{
		// Needs a brand search and room under the request limit.
		return context.isBrandSearch()
				&& context.getSize() < request.getLimit();
	}

	@Override
	public boolean runLocalStreetCommand(SuggestionContext context,
			SuggestionRequest request, boolean isStreetLocalSearch,
			double distance)
	{
		if (!isStreetLocalSearch
				&& distance == AbstractSuggestionSearchCommand.distanceRangeArray[0])
		{
			return false;
		}

		// run only if there are no results in prev task type
		List localDoorSuggList = context
				.getSuggestionsForTaskType(TaskType.STREET_LOCAL);

		// Requires empty STREET_LOCAL results, an address search, room under the limit and that
		// the query is not flagged as a cross street.
		return CollectionUtils.isEmpty(localDoorSuggList)
				&& context.isAddressSearch()
				&& !context.getIsCrossStreetQuery()
				&& context.getSize() < request.getLimit();
	}

	@Override
	public boolean runAdminStreetCommand(SuggestionContext context,
			SuggestionRequest request)
	{
		// Runs when an admin area was found and text remains after removing it, unless the query
		// is a cross street.
		return context.getAdminArea() != null
				&& context.getQueryAfterRemoveAdmin() != null
				&& !context.getIsCrossStreetQuery()
				&& context.getSize() < request.getLimit();
	}

	@Override
	public boolean runCategorySuggestionCommand(SuggestionContext context,
			SuggestionRequest request)
	{
		// Brand search is the only condition here.
		return context.isBrandSearch();
	}

	private boolean isTwoLetterQuery(SuggestionContext context,
			SuggestionRequest request)
	{
		// Compares the raw, untrimmed query length. For example, "ab" or a two-character Chinese
		// name counts as too short unless the languages include CHOLON.
		if (!context.getLanguages().contains(ACLanguage.CHOLON.getLanguage())
				&& request.getQuery().length() <= 2)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean runGlobalAirportSuggestionCommand(SuggestionContext context,
			SuggestionRequest request)
	{
		String query = request.getQuery();

		List suggestions = context
				.getSuggestionsForTaskType(TaskType.KNOWLEDGE_SUGGESTION_NEARBY_NATIONAL_AIRPORT);

		// Same as the global landmark check but for airport results, and without the request-limit
		// check.
		return (suggestions == null || suggestions.size() == 0)
				&& context.getAdminArea() == null
				&& !(isTwoLetterQuery(context, request))
				&& context.isBrandSearch()
				&& !StringFuncs.isFirstQueryTermNumeric(query);
	}

    @Override
    public boolean runDoorAllFieldSuggestionCommand( SuggestionContext context, SuggestionRequest request )
    {
        String[] terms = request.getQuery().split(" ");
        boolean containsNumber = hasNumberToken(terms);
        // Exactly two space-separated terms with one of them numeric, such as "中山路 12", is
        // rejected. A three-term query with a number can still pass.
        if((terms.length == 2) && (containsNumber))
        {
            return false;
        }
        // The MAX_LIMIT cap is waived while LOCAL_ALLFIELD is active. The query must also hold a
        // numeric term and at least two terms.
        return ( ( context.getSize() < MAX_LIMIT || ( context
                .getActiveCommandType() == AutoSuggestCmdType.LOCAL_ALLFIELD ) ) )
                && context.isAddressSearch()
                && StringFuncs.hasQueryTermNumeric(request.getQuery())
                && terms.length >= 2;
    }

    @Override
    public boolean runStreetAllFieldSuggestionCommand( SuggestionContext context, SuggestionRequest request )
    {
        String[] terms = request.getQuery().split(" ");
        boolean containsNumber = hasNumberToken(terms);
        // This is the counterpart of the door all-field check: at least two terms, none of them
        // purely numeric.
        return ( ( context.getSize() < MAX_LIMIT || ( context
                .getActiveCommandType() == AutoSuggestCmdType.LOCAL_ALLFIELD ) ) )
                && context.isAddressSearch()
                && terms.length >= 2
                && !containsNumber;
    }

    @Override
    public boolean runLocalBrandAllFieldSuggestionCommand( SuggestionContext context, SuggestionRequest request )
    {

        // The brand all-field command runs only after both street and door all-field tasks
        // produced nothing.
        List suggestionsLS = context
                .getSuggestionsForTaskType( TaskType.STREET_LOCAL_ALLFIELD );
        List suggestionsDL = context
                .getSuggestionsForTaskType( TaskType.DOOR_LOCAL_ALLFIELD );
        String[] terms = request.getQuery().split(" ");
        boolean containsNumber = hasNumberToken(terms);
        if ( ( terms.length == 2 ) && ( containsNumber ) )
        {
            return false;
        }
        return ( ( context.getSize() < MAX_LIMIT || ( context
                .getActiveCommandType() == AutoSuggestCmdType.LOCAL_ALLFIELD ) ) )
                && context.isBrandSearch()
                && StringFuncs.hasMultiTerms( request.getQuery() ) && CollectionUtils
                .isEmpty( suggestionsLS ) && CollectionUtils.isEmpty( suggestionsDL );

    }

	@Override
	public boolean runLocalTWSpecialStreetSuggestionCommand(
			SuggestionContext context, SuggestionRequest request)
	{
		// Uses the request locale's language, falling back to the first primary language when that
		// is empty.
		String language=StringUtils.isEmpty(request.getLocale().getLanguage()) ? request.getLanguageContext().getPrimaryLanguages().get(0): request.getLocale().getLanguage();
		String specialStreet = request.getQuery().toLowerCase(Locale.ROOT);

		
		// Because && binds tighter than ||, this reads as: Chinese with the Chinese word, or
		// English with the English word.
		return (ACLanguage.parse(language).equals(ACLanguage.CHINESE))
				&& SPECIALTYPECHN.contains(specialStreet)||(ACLanguage.parse(language).equals(ACLanguage.ENGLISH))
				&& SPECIALTYPEENG.contains(specialStreet);
	}

	@Override
	public boolean runAdminBrandSuggestionCommand(SuggestionContext context,
			SuggestionRequest request)
	{
		// The remaining query must exceed one character (untrimmed) and must not be all digits
		// once trimmed.
		return (context.getAdminArea() != null) &&
				context.getQueryAfterRemoveAdmin() != null&&
				StringUtils.isNotBlank(context.getQueryAfterRemoveAdmin())&&
				context.getQueryAfterRemoveAdmin().length() > 1 && 
				!StringUtils.isNumeric(context.getQueryAfterRemoveAdmin().trim()) && 
				!context.getIsCrossStreetQuery();
	}	
	
	@Override
	public boolean runAdminChainSuggestionCommand(SuggestionContext context,
			SuggestionRequest request)
	{	
        String adminQueryNoAdmin = context.getQueryAfterRemoveAdmin();
        String queryAfterTokens = context.getOriginalQueryAfterRemovingTokens();		
        // The final condition passes if either the admin-stripped query or the token-stripped
        // original query starts with a non-numeric term.
        return (context.getAdminArea() != null) && 
				(adminQueryNoAdmin != null) &&
				(StringUtils.isNotEmpty(adminQueryNoAdmin))&&
				(adminQueryNoAdmin.length() > 1) &&
				(context.isBrandSearch()) &&
				(!StringFuncs.isFirstQueryTermNumeric(adminQueryNoAdmin)||
				!StringFuncs.isFirstQueryTermNumeric(queryAfterTokens)
				) ;
	}

	@Override
	public boolean runAdminStreetDoorSuggestionCommand(SuggestionContext context,
			SuggestionRequest request)
	{
		// Admin street/door results wait until the admin category and admin chain tasks both came
		// back empty.
		List localAdminCategoryList = context
				.getSuggestionsForTaskType(TaskType.ADMIN_CATEGORY);
		List localAdminChainList = context
				.getSuggestionsForTaskType(TaskType.ADMIN_CHAIN);	
		// The remaining query must include a numeric term, must not consist only of numeric terms
		// and must fail StringFuncs.hasAlphaFirstNumericTerm.
		return (context.getAdminArea() != null) && 
				(context.getQueryAfterRemoveAdmin() != null) &&
				(StringUtils.isNotBlank(context.getQueryAfterRemoveAdmin())) &&
				CollectionUtils.isEmpty(localAdminCategoryList) &&
				CollectionUtils.isEmpty(localAdminChainList)&&
				(context.getQueryAfterRemoveAdmin().length() > 1) &&
				(StringFuncs.hasQueryTermNumeric(context.getQueryAfterRemoveAdmin().trim())) &&
				(!StringFuncs.hasAlphaFirstNumericTerm(context.getQueryAfterRemoveAdmin().trim())) &&
				(!StringFuncs.hasOnlyQueryTermNumeric(context.getQueryAfterRemoveAdmin().trim()));
	}
	
	@Override
	public boolean runAdminRecentSearchesSuggestionCommand(SuggestionContext context,
			SuggestionRequest request)
	{
		// Needs only an admin area and a non-blank remaining query.
		return (context.getAdminArea() != null) && 
				(context.getQueryAfterRemoveAdmin() != null) &&
				(StringUtils.isNotBlank(context.getQueryAfterRemoveAdmin()));
						
	}

	/* (non-Javadoc)
	 * @see com.fenvovel.onboard.search.autosuggest.policies.GenericPolicy#runGlobalCitySuggestionCommand(com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext, com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest)
	 */
	@Override
	public boolean runGlobalCitySuggestionCommand( SuggestionContext context,SuggestionRequest request )
	{
		String query = request.getQuery();
		// Unlike most checks here, this compares getRealSize rather than getSize against the
		// limit. It also requires an admin search, a non-numeric first term and a query not
		// flagged as a cross street.
		if ( context.getRealSize() < request.getLimit()
				&& context.isAdminSearch()
				&& !StringFuncs.isFirstQueryTermNumeric( query )
				&& !context.getIsCrossStreetQuery() )
		{
			return true;
		}
		return false;
	}

}
