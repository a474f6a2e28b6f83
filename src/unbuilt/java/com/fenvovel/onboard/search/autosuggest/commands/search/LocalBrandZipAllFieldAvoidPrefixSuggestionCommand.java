/*
 * Handles queries whose last token is numeric and within the policy's skip length. It searches the
 * brand index by prefix with the specially modified query inside the context's admin area. It then
 * keeps at most MAX_RECALL suggestions that checkMatchFound accepts against the earlier tokens and
 * the last token, and stores them in the context. isSkipSearch must run before doSearch, because
 * it sets the lastTokenProcessedSpeciallyObj field that doSearch reads. Each isSkipSearch call
 * overwrites that field on the instance.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.search.commons.types.SearchMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.TimeLimitingCollector;

public class LocalBrandZipAllFieldAvoidPrefixSuggestionCommand extends AbstractSuggestionSearchCommand {

    /**
     * Static and not final; doSearch sets it to 25 on every call, so all instances share that
     * value afterwards.
     */
    private static int RECALL_SIZE = 5;
    /**
     * Upper bound on how many accepted suggestions are kept.
     */
    private static final int MAX_RECALL = 5;

    private static final int MAX = 1;

    private double distanceInKM;

    /**
     * Written by isSkipSearch and read by doSearch, so doSearch fails with a NullPointerException
     * if isSkipSearch has not run first.
     */
    private LastTokenSpecialProcessing lastTokenProcessedSpeciallyObj;

    public LocalBrandZipAllFieldAvoidPrefixSuggestionCommand(POISearcher poiSearcher, double distanceInKM) {
        super(poiSearcher);
        this.distanceInKM = distanceInKM;
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper)
        throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        String query = request.getQuery();

        List<Suggestion> places = new ArrayList<>();
        List poiInfos = new ArrayList<>();
        String queryCopy = query;
        Collection<String> searchSetForAllField = new HashSet<>();

        // search with the specially processed query
            searchSetForAllField.add(lastTokenProcessedSpeciallyObj.modifiedQuery.trim());

        // Writes the static field shared by all instances of this class.
        RECALL_SIZE =25; // recall for the allfield search
        try {
            double lat = request.getUserLat();
            double lon = request.getUserLon();

                // No geohashes are passed, so the admin area from the context is the only location
                // bound on this search.
                poiInfos = poiSearcher.suggestBrandByPrefix(searchSetForAllField, null, context.getAdminArea(), context.getLanguages(), RECALL_SIZE);
                if(poiInfos.size() > 0){
                    List<Suggestion> suggestions = retrievePlacesSuggestions(request, poiInfos);
                    int countNotMatchFound = 0;
                    // we only allow  atmost 5 matches present in the result otherwise, it is too much generic case.
                    for(Suggestion s:suggestions){
                        if(checkMatchFound(s, lastTokenProcessedSpeciallyObj.tokenSetWithoutLastCharacter,
                                                lastTokenProcessedSpeciallyObj.lastToken)){
                            // Counts accepted matches despite its name; the post-increment lets
                            // counts 0 to 4 through, so with 8 matches the first 5 are kept and
                            // the rest dropped.
                            if( countNotMatchFound++ < MAX_RECALL) {
                                places.add(s);
                            }
                        }
                    }
             }

            // Only adds a trace marker; it does not change the results.
            if(places.size() != 0 && lastTokenProcessedSpeciallyObj.isLastTokenSpecialProcessingNeeded) {
                STimer.push("SpecialLogic-LocalBrandZIPAllfield -Search successful using a single term last token!");
                STimer.pop();
            }

            context.putSuggestionsForTaskType(getTaskType(), places);
            context.setActiveCommandType(AutoSuggestCmdType.LOCAL_ALLFIELD);
        } catch (TimeLimitingCollector.TimeExceededException te) {
            STimer.push("LocalBrandAllFieldAvoidPrefixSuggestionCommand timed out!");
            STimer.pop();
        } catch (Exception ex) {
            throw new SearchFlowException(ex, ex.getMessage());
        }

    }

    @Override
    public TaskType getTaskType() {
        return TaskType.BRAND_ZIP_LOCAL_ALLFIELD_SPL_AVOID_PREFIX;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        lastTokenProcessedSpeciallyObj = getlastTokenSpecialProcessingObject(request.getQuery(), request.getSearchMode());

        // Skips when policy disallows the all-field command, when the last token needs no special
        // processing, or when running in the CN region.
        return !policy.runLocalBrandAllFieldSuggestionCommand(context, request) || !lastTokenProcessedSpeciallyObj.isLastTokenSpecialProcessingNeeded
        || com.fenvovel.address.common.datatype.Region.is(com.fenvovel.address.common.datatype.Region.CN);
    }

    @Override
    protected LastTokenSpecialProcessing getlastTokenSpecialProcessingObject(String query, SearchMode searchMode) {
        LastTokenSpecialProcessing lastTokenSpecialProcessing = super.getlastTokenSpecialProcessingObject(query, searchMode);

        int limit = policy.getLastTokenSkipCharLimit(searchMode);
        // With a limit of 3, "123" and "12a" are both flagged here by length alone.
        if(lastTokenSpecialProcessing.lastToken.length() <= limit) {
            lastTokenSpecialProcessing.isLastTokenSpecialProcessingNeeded = true;
        }

        // The numeric check only clears the flag and never sets it, so "12a" is cleared, while a
        // long numeric token keeps whatever flag the superclass gave it.
        if(!StringUtils.isNumeric(lastTokenSpecialProcessing.lastToken)) {  // only numeric last tokens get the special processing
            lastTokenSpecialProcessing.isLastTokenSpecialProcessingNeeded = false;
        }
        return lastTokenSpecialProcessing;
    }
}
