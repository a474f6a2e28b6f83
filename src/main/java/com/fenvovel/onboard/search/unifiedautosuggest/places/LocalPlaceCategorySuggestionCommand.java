/*
 * Plugs into the abstract place-suggestion command, with its query, task type and scope hooks all
 * returning null. Only shouldSkipCache gives a concrete answer, false, unlike the true returned by
 * the local place command. It extends the abstract base directly, so it inherits none of the local
 * name, geo or boost queries built elsewhere in this package.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionScopeType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.unifiedautosuggest.AbstractPlaceSuggestionCommand;

import org.apache.lucene.search.Query;

public class LocalPlaceCategorySuggestionCommand extends AbstractPlaceSuggestionCommand
{

    @Override
    protected Query getQuery(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
    {


        return null;
    }


    @Override
    protected TaskType getTaskType()
    {

        return null;
    }

    @Override
    protected SuggestionScopeType getSuggestionScopeType()
    {

        return null;
    }

    @Override
    protected boolean shouldSkipCache()
    {
        return false;
    }

}
