/*
 * Builds the Lucene query for the address search with an injected QueryBuilder and stores it,
 * together with the builder's timeout, in the shared GeoCodingContext for later steps. Before
 * building, it opens a debug entry named after this class when the response carries debug data.
 */
package com.fenvovel.onboard.search.address.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.commands.querybuilder.QueryBuilder;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingDebugData;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

import org.apache.lucene.search.Query;

public class QueryBuildCommand extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {
    /**
     * Set once in the constructor; it decides both the query and the timeout written to the
     * context.
     */
    private QueryBuilder queryBuilder;

    public QueryBuildCommand(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper,
                             ContextWrapper<GeoCodingContext> contextWrapper,
                             ResponseWrapper<GeoCodingResponse> responseWrapper) throws SearchFlowException {
        GeoCodingContext geoCodingContext = contextWrapper.getContext();

        // The response must already be set, because it is dereferenced here to reach its debug
        // data.
        GeoCodingDebugData geoCodingDebugData = (GeoCodingDebugData)responseWrapper.getResponse().getDebugResponse();
        // Debug output from the following work is grouped under this class's simple name.
        if(geoCodingDebugData!=null)geoCodingDebugData.createNewCommandObject(this.getClass().getSimpleName());

        Query query = null;
        try {
            query = queryBuilder.buildQuery(requestWrapper.getRequest(),geoCodingContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The context's address search query object must exist, since only its Lucene query is
        // replaced here.
        geoCodingContext.getAddressSearchQuery().setLuceneQuery(query);
        geoCodingContext.setTimeOut(queryBuilder.getTimeOut());
    }
}
