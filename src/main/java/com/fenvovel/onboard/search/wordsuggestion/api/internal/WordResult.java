/*
 * Plain carrier that bundles the request, context and response of one word suggestion run. All
 * three fields start null and are set independently, so a reader must null-check any part that the
 * producer may not have filled.
 */
package com.fenvovel.onboard.search.wordsuggestion.api.internal;

import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;

public class WordResult
{
    /**
     * Each of these fields is only written by its own setter; nothing here ties them together.
     */
    private WordSuggestionRequest wsRequest;
    private WordSuggestionContext wsContext;
    private WordSuggestionResponse wsResponse;

    public WordSuggestionRequest getWsRequest()
    {
        return wsRequest;
    }

    public void setWsRequest(WordSuggestionRequest wsRequest)
    {
        this.wsRequest = wsRequest;
    }

    public WordSuggestionContext getWsContext()
    {
        return wsContext;
    }

    public void setWsContext(WordSuggestionContext wsContext)
    {
        this.wsContext = wsContext;
    }

    public WordSuggestionResponse getWsResponse()
    {
        return wsResponse;
    }

    public void setWsResponse(WordSuggestionResponse wsResponse)
    {
        this.wsResponse = wsResponse;
    }
}
