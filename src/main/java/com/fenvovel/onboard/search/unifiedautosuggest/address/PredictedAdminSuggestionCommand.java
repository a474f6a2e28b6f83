/*
 * Builds geocoder admin suggestions from the query prediction held in the suggestion context,
 * trying CITY, COUNTY and LOCALITY in that order. For each type, getPredictFieldTaggedQuery keeps
 * only admin-typed predictions and groups them with a limit. It then rewrites, in place, the first
 * field tag of every grouped query to carry that type and the raw request text.
 * runAdminWithPredictCommand wraps only the first grouped query in a TaggedAdminSuggestionCommand
 * and runs it against the GEOCODER component. Subclasses reuse doExecute and change how each
 * per-type run is built by overriding runAdminWithPredictCommand.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.address;

import com.fenvovel.onboard.search.unifiedautosuggest.querypredict.FieldTaggedPredictResult;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowTimeoutException;
import com.fenvovel.onboard.search.autosuggest.datatypes.Component;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionScopeType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.unifiedautosuggest.AbstractSuggestionCommand;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.onboard.search.unifiedautosuggest.querypredict.FieldTaggedPredictHelper;
import com.fenvovel.query.knowledge.Tag;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;

public class PredictedAdminSuggestionCommand extends AbstractSuggestionCommand {

    /**
     * Tag types a prediction must have to be kept. TOPCITY is accepted here even though doExecute
     * never requests it, so a TOPCITY prediction can still be retagged as CITY, COUNTY or
     * LOCALITY.
     */
    private static List<Tag.TagType> ADMIN_TAGTYPE_LIST =
            Arrays.asList(Tag.TagType.TOPCITY, Tag.TagType.CITY, Tag.TagType.COUNTY, Tag.TagType.LOCALITY);

    /**
     * Passed as the limit to the grouping helper; the runs still search only the first grouped
     * query.
     */
    private static final int PREDICT_LIMIT = 5;

    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper,
                             ContextWrapper<SuggestionContext> contextWrapper,
                             ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {

        // The three runs are independent: each returned count is discarded, so a CITY result does
        // not stop the COUNTY or LOCALITY runs.
        runAdminWithPredictCommand(requestWrapper, contextWrapper, responseWrapper, Tag.TagType.CITY);
        runAdminWithPredictCommand(requestWrapper, contextWrapper, responseWrapper, Tag.TagType.COUNTY);
        runAdminWithPredictCommand(requestWrapper, contextWrapper, responseWrapper, Tag.TagType.LOCALITY);
    }

    /**
     * Returns the count reported by runSuggestionCommand for the first predicted query. Returns 0
     * without running anything when no prediction survives filtering and grouping.
     */
    protected int runAdminWithPredictCommand(RequestWrapper<SuggestionRequest> requestWrapper,
                                           ContextWrapper<SuggestionContext> contextWrapper,
                                           ResponseWrapper<SuggestionResponse> responseWrapper,
                                           Tag.TagType tagType) throws SearchFlowTimeoutException, SearchFlowException {
        List<FieldTaggedQuery> fieldTaggedQueries =
                getPredictFieldTaggedQuery(requestWrapper.getRequest(), contextWrapper.getContext(), tagType);
        if (CollectionUtils.isNotEmpty(fieldTaggedQueries)) {
            // Only the head of the grouped list is searched; the later groups were also retagged
            // but are not used here.
            FieldTaggedQuery fieldTaggedQuery = fieldTaggedQueries.get(0);
            TaggedAdminSuggestionCommand command = new TaggedAdminSuggestionCommand(fieldTaggedQuery);
            return runSuggestionCommand(command, requestWrapper, contextWrapper,
                    responseWrapper, Component.GEOCODER);
        } else {
            return 0;
        }
    }

    /**
     * The tags of the queries the helper returns are changed in place. Afterwards the first tag of
     * each carries tagType and the raw query text instead of the predicted values. Each grouped
     * query must hold at least one field tag, otherwise get(0) throws. Example: a TOPCITY
     * prediction with input "san" leaves the COUNTY pass with a first tag of type COUNTY and name
     * "san".
     */
    protected List<FieldTaggedQuery> getPredictFieldTaggedQuery(SuggestionRequest request, SuggestionContext context,
                                                                Tag.TagType tagType) {
        FieldTaggedPredictResult fieldPredictResult = context.getFieldTaggedPredictResult();
        List<FieldTaggedQuery> simpleFieldTaggedQueries =
                FieldTaggedPredictHelper.getSimpleFieldTaggedPredictQuery(fieldPredictResult, ADMIN_TAGTYPE_LIST);
        List<FieldTaggedQuery> fieldTaggedQueries =
                FieldTaggedPredictHelper.getGroupedSimpleFieldTaggedPredictQuery(simpleFieldTaggedQueries, PREDICT_LIMIT);
        if (CollectionUtils.isNotEmpty(fieldTaggedQueries)) {
            for (FieldTaggedQuery fieldTaggedQuery : fieldTaggedQueries) {
                (fieldTaggedQuery.getFieldTagList().get(0)).getTag().setType(tagType);
                (fieldTaggedQuery.getFieldTagList().get(0)).getTag().setName(request.getQuery());
            }
        }
        return fieldTaggedQueries;
    }

    @Override
    public SuggestionCandidates generateSuggestions(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        return null;
    }

    @Override
    protected SuggestionScopeType getSuggestionScopeType() {
        return null;
    }

    @Override
    protected Component getComponent() {
        return null;
    }

    @Override
    protected boolean shouldSkipCache() {
        return false;
    }

    @Override
    protected int getRecallSize(SuggestionRequest request, SuggestionContext context) {
        return 0;
    }

    @Override
    protected Query getQuery(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) throws IOException, QueryBuildFaildException, ParseException {
        return null;
    }

    @Override
    protected TaskType getTaskType() {
        return null;
    }
}
