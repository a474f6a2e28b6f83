/*
 * Base class for multibox suggestion commands. A command runs only when the request's multibox
 * type is one of the types it was constructed with; otherwise the flow skips it. Subclasses supply
 * the query, the retrieval, the execution and the task type. The shared helpers here provide the
 * recall size, the timeout, suggestion generation, task-type stamping and a distance-to-boost
 * curve used to rank admin candidates.
 */
package com.fenvovel.onboard.search.autosuggest.commands.multibox;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionContext;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.rank.config.RankingConfig;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.DataFormatException;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TimeLimitingCollector;

public abstract class AbstractMultiboxSuggestionCommand extends SearchFlowCommand<MultiboxSuggestionRequest,MultiboxSuggestionContext,MultiboxSuggestionResponse> {

    /**
     * The default cap on retrieved documents that subclasses pass to runQuery through
     * getRecallSize.
     */
    protected static final int DEFAULT_RECALL_SIZE = 50;
    /**
     * Read once from the RankingConfig singleton when the class initialises, so later
     * configuration changes do not reach this constant.
     */
    protected static final long DEFAULT_TIMEOUT = RankingConfig.getInstance().getAutoSuggestQueryTimeOut();
    /**
     * Filled only in the constructor. Duplicate types collapse, and the set decides isSkipSearch.
     */
    private Set<MultiboxSuggestionRequest.MultiboxTypeEnum> typesHandled = new HashSet<>();

    public AbstractMultiboxSuggestionCommand(Collection<MultiboxSuggestionRequest.MultiboxTypeEnum> typeEnums) {
        typesHandled.addAll(typeEnums);
    }

    /**
     * Builds the schema name from the current region, for example "address." followed by the
     * region constant's name in lower case.
     */
    public static String getSchemaName() {
        return "address." + Region.getCurrentRegion().name().toLowerCase();
    }

    protected abstract Query getQuery(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
                                      ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                                      ResponseWrapper<MultiboxSuggestionResponse> responseWrapper) throws Exception;

    protected abstract List<Integer> runQuery(IndexSearcher addressSearcher, Query query,
                                              int recallSize, long timeOut) throws TimeLimitingCollector.TimeExceededException, IOException;

    @Override
    protected abstract void doExecute(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
                                      ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                                      ResponseWrapper<MultiboxSuggestionResponse> responseWrapper) throws SearchFlowException;

    protected abstract TaskType getTaskType();

    /**
     * Final, so the skip decision can only be changed by overriding isSkipSearch.
     */
    @Override
    protected final boolean isSkipped(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
                                      ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                                      ResponseWrapper<MultiboxSuggestionResponse> responseWrapper) {
        return isSkipSearch(requestWrapper, contextWrapper, responseWrapper);
    }

    /**
     * A type missing from typesHandled means skip; a null type is never contained, so it is
     * skipped too. The request must be non-null.
     */
    protected boolean isSkipSearch(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
                                   ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                                   ResponseWrapper<MultiboxSuggestionResponse> responseWrapper) {

        MultiboxSuggestionRequest request = requestWrapper.getRequest();
        return !typesHandled.contains(request.getMultiboxEnumType());
    }

    protected int getRecallSize() {
        return DEFAULT_RECALL_SIZE;
    }

    /**
     * Overwrites any task type already on each suggestion with this command's getTaskType().
     */
    protected void setTaskType(List<Suggestion> sst) {
        for ( Suggestion suggestion : sst ) {
            suggestion.setTaskType(getTaskType());
        }
    }

    protected long getAutoSuggestTimeOut(){
        return DEFAULT_TIMEOUT;
    }


    /**
     * Subclasses may override this; the default ignores the context and uses only the request and
     * the addresses.
     */
    protected List<Suggestion> generateSuggestion(MultiboxSuggestionRequest request,
                                                  MultiboxSuggestionContext context,
                                                  List<GeoCodedAddress> geocodedAddresses) throws IOException, DataFormatException {
        return SuggestionQueryHelper.generateSuggestion(request, geocodedAddresses);
    }
    /**
     * Piecewise boost: distances up to 40000 score between 9 and 10, and distances up to 80000
     * score between about 4.5 and 4. Anything farther scores 1. For example, 40000 gives 9.0,
     * 40001 gives about 4.5, and 100000 gives 1.0.
     */
    protected float convert2Boost(double actualDist){
        float boost = 1f;
        int level1 = 40000;
        int level2 = 80000;
        if( actualDist <= level1){
            boost = 10f - (float)actualDist/level1;
        }else if( actualDist <= level2){
            boost = 5f - (float)actualDist/level2;
        }
        return boost;
    }
}
