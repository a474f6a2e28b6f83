/*
 * Decides, for one search request, whether each autosuggest command should run, by overriding the
 * GenericPolicy hooks. Each hook reads the query from SuggestionRequest and the state gathered so
 * far in SuggestionContext: the result count, active command, search type, admin area, languages
 * and earlier task results. Most hooks stop once the context holds as many results as the request
 * limit. The cross-street hooks also write the split street pair into the context, so later steps
 * can read it.
 */
package com.fenvovel.onboard.search.autosuggest.policies;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onboard.commons.utils.StringFuncs;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class TWPolicy extends GenericPolicy
{

    /**
     * Tried in array order, and the first delimiter that matches wins; for example "A & B" splits
     * on "&" before the plain whitespace entry at the end is reached, so whitespace acts only as a
     * last resort.
     */
    protected static final String[] CROSS_CHAR_TW = new String[] { "&", "@", "/", "-", "\\sat\\s", "\\sand\\s", "\\sat$",
            "\\sand$", "\\s" };

    /**
     * Extra delimiter words, tried only when no CROSS_CHAR_TW entry matched; longer entries come
     * before shorter entries they end with, so the longest suffix matches first.
     */
    protected static final String[] CROSS_CHAR_TW_EXTRA = new String[] { "高速公路", "高速", "高架路", "高架橋", "高架", "馬路", "食街", "隧道",
            "隧洞", "連接線", "輔路", "輪渡", "跨線橋", "街子", "胡同", "聯絡道", "立交橋", "立交", "省道", "直街", "環路", "環線", "特大橋", "渡口",
            "浮橋", "步行街", "橫路", "橫街", "樞紐", "村道", "新街", "支路", "支線", "接線", "快速路", "快速乾線", "快速公路", "快速", "廣場", "幹道",
            "幹線", "巷子", "巷", "小道", "小路", "小街", "小巷", "夾道", "大道", "大路", "大街", "大橋", "大巷", "複線", "國道", "商貿街", "商業街", "匝道",
            "出口", "公路", "互通", "段", "線", "道", "路", "街", "環", "橋", "條", "排" };

    @Override
    public boolean runLocalDoorSuggestionCommand(SuggestionContext context, SuggestionRequest request)
    {
        String query = request.getQuery();
        // The English and SZM checks apply only to single-term queries that are not all digits;
        // multi-term or numeric queries go straight to the general gate below.
        if (!StringFuncs.hasMultiTerms(query) && !StringUtils.isNumeric(query.trim()))
        {
            if (context.getLanguages().contains(ACLanguage.ENGLISH))
            {
                return false;
            }
            else if (context.getLanguages().contains("SZM"))
            {
                String firstQueryTermNumeric = StringFuncs.getFirstQueryTermNumeric(query);
                // For SZM, a query must be at least two characters longer than its first numeric
                // term; if that term is "12", a trimmed query of length 3 is rejected and length 4
                // passes.
                if (firstQueryTermNumeric != null && query.trim().length() < firstQueryTermNumeric.length() + 2)
                {
                    return false;
                }
            }
        }

        // Runs only while results are below the limit, and only if nothing has been found yet or
        // LOCAL is already the active command.
        return context.getSize() < request.getLimit() && (context.getSize() < 1 || context.getActiveCommandType() == AutoSuggestCmdType.LOCAL) && context.isAddressSearch() && StringFuncs
                .hasQueryTermNumeric(query);
    }

    @Override
    public boolean runLocalCrossStreetSuggestionCommand(SuggestionContext context, SuggestionRequest request)
    {
        boolean res = false;
        String query = request.getQuery();
        if (context.isAddressSearch() && query.trim().length() != 0 && context.getSize() < request.getLimit())
        {
            String[] crossStreets = null;
            for (int i = 0; i < CROSS_CHAR_TW.length; i++)
            {
                Pattern p = getDelimiterPatter(CROSS_CHAR_TW[i]);
                if (p.matcher(query).find())
                {
                    // A limit of 2 keeps any later delimiters inside the second part, so at most
                    // two streets are produced.
                    crossStreets = p.split(query, 2);
                    // A numeric part ends the whole command at once; nothing is stored and the
                    // extra word list is not tried.
                    if (hasNumberToken(crossStreets))
                    {
                        return false;
                    }

                    context.setCrossStreets(crossStreets);
                    break;
                }
            }
            // The extra word pass runs only when the context still holds no cross streets.
            if (null == context.getCrossStreets())
            {
                for (int i = 0; i < CROSS_CHAR_TW_EXTRA.length; i++)
                {
                    Pattern p = getDelimiterPatter(CROSS_CHAR_TW_EXTRA[i]);
                    if (p.matcher(query).find())
                    {
                        crossStreets = p.split(query, 2);
                        if (StringUtils.isNotBlank(crossStreets[0]) && StringUtils.isNotBlank(crossStreets[1]))
                        {
                            // The matched word was removed by the split, so it is appended back to
                            // keep the first street's suffix.
                            crossStreets[0] += CROSS_CHAR_TW_EXTRA[i];
                            context.setCrossStreets(crossStreets);
                        }
                        // The first matching word stops the search even if one side was blank and
                        // nothing was stored.
                        break;
                    }
                }
            }

            // True only when a pair was stored and its first part is not blank.
            res = context.getCrossStreets() == null ? false : StringUtils.isNotBlank(context.getCrossStreets()[0]);
        }
        return res;
    }

    @Override
    public boolean hasAdminCrossStreetTokens(SuggestionContext context, SuggestionRequest request)
    {
        boolean res = false;
        // Same split as runLocalCrossStreetSuggestionCommand, but on the query with tokens
        // removed, and the result is stored as admin cross streets.
        String query = context.getQueryAfterRemovingTokens();
        if (context.isAddressSearch() && query.trim().length() != 0 && context.getSize() < request.getLimit())
        {
            String[] crossStreets = null;
            for (int i = 0; i < CROSS_CHAR_TW.length; i++)
            {
                Pattern p = getDelimiterPatter(CROSS_CHAR_TW[i]);
                if (p.matcher(query).find())
                {
                    crossStreets = p.split(query, 2);
                    if (hasNumberToken(crossStreets))
                    {
                        return false;
                    }

                    context.setAdminCrossStreets(crossStreets);
                    break;
                }
            }
            if (null == context.getAdminCrossStreets())
            {
                for (int i = 0; i < CROSS_CHAR_TW_EXTRA.length; i++)
                {
                    Pattern p = getDelimiterPatter(CROSS_CHAR_TW_EXTRA[i]);
                    if (p.matcher(query).find())
                    {
                        crossStreets = p.split(query, 2);
                        if (StringUtils.isNotBlank(crossStreets[0]) && StringUtils.isNotBlank(crossStreets[1]))
                        {
                            crossStreets[0] += CROSS_CHAR_TW_EXTRA[i];
                            context.setAdminCrossStreets(crossStreets);
                        }
                        break;
                    }
                }
            }

            // Besides a non-blank first street, an admin area must be set for the admin
            // cross-street command to apply.
            res = context.getAdminCrossStreets() == null ? false : StringUtils.isNotBlank(context.getAdminCrossStreets()[0]) && context.getAdminArea() != null
                    && context.getQueryAfterRemovingTokens() != null;
        }
        return res;
    }

    /**
     * True if any token is a number by NumberUtils.isNumber, not only when all tokens are; a blank
     * token does not count as a number.
     */
    private boolean hasNumberToken(String[] crossStreets)
    {
        for (String s : crossStreets)
        {
            if (NumberUtils.isNumber(s))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean runGlobalLandmarkSuggestionCommand(SuggestionContext context, SuggestionRequest request)
    {
        String query = request.getQuery();
        List knowledgeList = context.getSuggestionsForTaskType(TaskType.KNOWLEDGE_SUGGESTION_NEARBY_NATIONAL_LANDMARK);
        // Runs only when no nearby national landmark knowledge suggestions exist, so it does not
        // repeat them, and only without an admin area and for a brand search.
        return context.getSize() < request.getLimit() && (knowledgeList == null || knowledgeList.size() == 0) && context.getAdminArea() == null && !isTwoLetterQuery(context, request)
                && context.isBrandSearch() && !StringFuncs.isFirstQueryTermNumeric(query);

    }

    @Override
    public boolean runLocalAirportSuggestionCommand(SuggestionContext context, SuggestionRequest request)
    {
        // The query is split on single spaces; one numeric token such as "7" in "7 Eleven" blocks
        // the command.
        boolean onlyNumber = hasNumberToken(request.getQuery().split(" "));
        return context.isBrandSearch() && !onlyNumber && context.getSize() < request.getLimit() && !isTwoLetterQuery(context, request);
    }

    @Override
    public boolean runLocalLandmarkSuggestionCommand(SuggestionContext context, SuggestionRequest request)
    {
        boolean onlyNumber = hasNumberToken(request.getQuery().split(" "));
        return context.isBrandSearch() && !isTwoLetterQuery(context, request) && !onlyNumber && context.getSize() < request.getLimit();
    }

    @Override
    public boolean runLocalBrandSuggestionCommand(SuggestionContext context, SuggestionRequest request)
    {
        List localBrandList = context.getSuggestionsForTaskType(TaskType.CHAIN_LOCAL);
        // Uses getRealSize rather than getSize, and for SZM the limit is ignored; it is skipped
        // once CHAIN_LOCAL results exist.
        return context.isBrandSearch() && CollectionUtils.isEmpty(localBrandList)
                && (context.getRealSize() < request.getLimit() || context.getLanguages().contains("SZM"));
    }

    @Override
    public boolean runChainSuggestionCommand(SuggestionContext context, SuggestionRequest request)
    {
        return context.isBrandSearch() && context.getSize() < request.getLimit();
    }

    @Override
    public boolean runLocalStreetCommand(SuggestionContext context, SuggestionRequest request)
    {
        // Cross-street queries are left to the cross-street commands.
        return context.isAddressSearch() && !context.getIsCrossStreetQuery() && context.getSize() < request.getLimit();
    }

    @Override
    public boolean runAdminStreetCommand(SuggestionContext context, SuggestionRequest request)
    {
        return context.getAdminArea() != null && context.getQueryAfterRemovingTokens() != null
                && !context.getIsCrossStreetQuery() && context.getSize() < request.getLimit();
    }

    @Override
    public boolean runCategorySuggestionCommand(SuggestionContext context, SuggestionRequest request)
    {
        return context.isBrandSearch();
    }

    /**
     * the command can not run when the query contains at most two letters.
     */
    private boolean isTwoLetterQuery(SuggestionContext context, SuggestionRequest request)
    {
        // The check is skipped when CHOLON is among the languages, and it measures the untrimmed
        // query, so "a " counts as two characters.
        return !context.getLanguages().contains(ACLanguage.CHOLON) &&
                request.getQuery().length() <= 2;
    }

    @Override
    public boolean runGlobalAirportSuggestionCommand(SuggestionContext context, SuggestionRequest request)
    {
        String query = request.getQuery();
        List knowledgeList = context.getSuggestionsForTaskType(TaskType.KNOWLEDGE_SUGGESTION_NEARBY_NATIONAL_AIRPORT);
        return (knowledgeList == null || knowledgeList.size() == 0) && context.getAdminArea() == null && !isTwoLetterQuery(context, request) && context.isBrandSearch() && !StringFuncs
                .isFirstQueryTermNumeric(query);
    }

    @Override
    public boolean runDoorAllFieldSuggestionCommand(SuggestionContext context, SuggestionRequest request)
    {
        String[] tmp = request.getQuery().split(" ");
        // Any numeric token counts here; for example "5 12" and "5 Main" are both rejected since
        // they have two tokens, while "5 Main St" can continue.
        boolean onlyTowNum = hasNumberToken(tmp);
        if (tmp.length == 2 && onlyTowNum)
        {
            return false;
        }
        // It needs at least two space-separated tokens and a numeric query term, and it runs only
        // when nothing has been found yet or LOCAL_ALLFIELD is the active command.
        return (context.getSize() < 1 || context.getActiveCommandType() == AutoSuggestCmdType.LOCAL_ALLFIELD) && context.isAddressSearch() && StringFuncs
                .hasQueryTermNumeric(request.getQuery()) && tmp.length >= 2;
    }

    @Override
    public boolean runStreetAllFieldSuggestionCommand(SuggestionContext context, SuggestionRequest request)
    {
        String[] tmp = request.getQuery().split(" ");
        // Any numeric token blocks the street all-field command, whatever the token count.
        boolean onlyNum = hasNumberToken(tmp);
        return (context.getSize() < 1 || context.getActiveCommandType() == AutoSuggestCmdType.LOCAL_ALLFIELD) && context.isAddressSearch() && tmp.length >= 2 && !onlyNum;
    }

    @Override
    public boolean runLocalBrandAllFieldSuggestionCommand(SuggestionContext context, SuggestionRequest request)
    {
        // The results of the street and door all-field tasks are read here, so those tasks have
        // effect only if they ran before this check.
        List streetList = context.getSuggestionsForTaskType(TaskType.STREET_LOCAL_ALLFIELD);
        List localDoorList = context.getSuggestionsForTaskType(TaskType.DOOR_LOCAL_ALLFIELD);
        String[] tmp = request.getQuery().split(" ");
        boolean onlyNum = hasNumberToken(tmp);
        if (tmp.length == 2 && onlyNum)
        {
            return false;
        }
        // Runs only when neither the street nor the door all-field task produced suggestions.
        return (context.getSize() < 1 || context.getActiveCommandType() == AutoSuggestCmdType.LOCAL_ALLFIELD) && context.isBrandSearch() && StringFuncs
                .hasMultiTerms(request.getQuery()) && CollectionUtils.isEmpty(streetList) && CollectionUtils.isEmpty(localDoorList);
    }
}
