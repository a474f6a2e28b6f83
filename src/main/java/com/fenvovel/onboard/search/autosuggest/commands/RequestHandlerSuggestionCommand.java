/*
 * Checks a suggestion request before any search runs. It throws SearchFlowException when there is
 * neither a non-empty query nor both a first and a second line, or when the user latitude and
 * longitude are both exactly zero. It throws SearchFlowInterruptException when a non-empty query
 * holds nothing but the listed punctuation and symbol characters. Those characters are matched by
 * one pattern that is compiled once and shared by every call.
 */
package com.fenvovel.onboard.search.autosuggest.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowInterruptException;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class RequestHandlerSuggestionCommand extends
                                            SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>
{
    /**
     * This is a single character class, so each match removes one character; it covers ASCII
     * punctuation, currency signs and full-width punctuation, and the hyphen placed last is a
     * literal, not a range.
     */
    private static final String fitlerStrRegEx = "[`\"~!@#£€$¢¥§%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？_-]";

    private static final Pattern filterPattern = Pattern.compile(fitlerStrRegEx);

    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
            throws SearchFlowException
    {
        SuggestionRequest request = requestWrapper.getRequest();
        // Example: a null query with first line "A" and a null second line is rejected, while a
        // null query with both lines set passes.
        if ((request.getQuery() == null || request.getQuery().isEmpty()) && !(request.getFirstLine()
                        != null && request.getSecondLine() != null))
        {
            throw new SearchFlowException("Query is null", "INPUT_ERROR");
        }
        // Only the pair (0, 0) is rejected; latitude 0 with longitude 5 passes.
        if (request.getUserLat() == 0 && request.getUserLon() == 0)
        {
            throw new SearchFlowException("Invalid user lat&lon", "INPUT_ERROR");
        }
        // a request given only by first and second line may have no query to filter
        if (request.getQuery() != null && !request.getQuery().isEmpty()
                && StringFilter(request.getQuery()).length() == 0)
        {
            // Example: "?!  " loses "?" and "!", then trims to "", so it is interrupted; "a?"
            // filters to "a" and passes.
            throw new SearchFlowInterruptException("Invalid characters", "INVALID_CHARACTER_EXCEPTION");
        }
    }

    private static String StringFilter(String str) throws PatternSyntaxException
    {
        Matcher m = filterPattern.matcher(str);
        // Trimming after the removal makes a query of symbols plus spaces count as empty too.
        return m.replaceAll("").trim();
    }
}
