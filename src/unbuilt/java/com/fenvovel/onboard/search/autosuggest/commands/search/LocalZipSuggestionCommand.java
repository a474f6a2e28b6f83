/*
 * Suggests postal codes near the user by asking the knowledge layer's AdminSuggestion for nearby
 * zips. It turns those results into autosuggest suggestions and fills in their tag query and
 * label. Results are stored under the nearby-zip task type, and the context is marked as using the
 * local knowledge command. The skip cache is updated from the result count unless the lookup ran
 * out of time. The inherited policy decides whether the command runs at all.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.autosuggest.KnowledgeSuggestionToAutoSuggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.query.knowledge.api.autosuggest.AdminSuggestion;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.search.TimeLimitingCollector;

public class LocalZipSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {
    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest req = requestWrapper.getRequest();
        SuggestionContext ctx = contextWrapper.getContext();
        String query = req.getQuery();
        double userLat = req.getUserLat();
        double userLon = req.getUserLon();
        // The adapter takes the raw query, the context's country list and the whole request.
        AdminSuggestion adminSuggestion = new AdminSuggestion(query, ctx.getCountries(), req);
        List<Suggestion> as = new ArrayList<>();
        // True means the lookup finished; only the time-limit catch clears it.
        boolean timeout = true;
        try {
            as.addAll(KnowledgeSuggestionToAutoSuggestion.toAutoSuggestion(adminSuggestion.suggestNearbyZip()));
        } catch (TimeLimitingCollector.TimeExceededException ex) {
            timeout = false;
            STimer.push("LocalZipSuggestion timed out!");
            STimer.pop();
        } catch (Exception e) {
            // Every other failure aborts the command and keeps the original message.
            throw new SearchFlowException(e, e.getMessage());
        }

        // Tag query and label are set after conversion, and the label is built from the request as
        // well as the suggestion.
        for (Suggestion suggestion : as) {
            suggestion.setTagQuery(SuggestionQueryHelper.getTagQuery(suggestion));
            suggestion.setLabel(SuggestionQueryHelper.getLabel(req, suggestion));
        }
        // only cache when the search did not time out
        if (timeout) {
            setSkipCache(CollectionUtils.size(as), query, req, ctx);
        }

        ctx.putSuggestionsForTaskType(getTaskType(), as);
        // Set even when the suggestion list is empty.
        ctx.setActiveCommandType(AutoSuggestCmdType.LOCAL_KNOWLEDGE);

    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // The command runs only when the inherited policy's runLocalZipSuggestion approves it.
        return !policy.runLocalZipSuggestion(context, request);

    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.KNOWLEDGE_SUGGESTION_NEARBY_ZIP;
    }

}
