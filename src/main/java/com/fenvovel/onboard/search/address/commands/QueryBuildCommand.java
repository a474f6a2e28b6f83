/*
 * Builds a Lucene query from the geocoding request and the shared context with the configured
 * QueryBuilder. It stores the query, the builder's class name and the builder's timeout in the
 * context, where later commands in the flow read them. When the response carries debug data, a
 * record named after this command is opened first.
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

    private QueryBuilder queryBuilder;


    /**
     * With this constructor queryBuilder stays null, so it must be set before doExecute runs.
     */
    public QueryBuildCommand() {
    }

    public QueryBuildCommand(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> request, ContextWrapper<GeoCodingContext> context, ResponseWrapper<GeoCodingResponse> response) throws SearchFlowException {
        GeoCodingContext queryContext = context.getContext();

        GeoCodingDebugData debdugInfo = (GeoCodingDebugData)response.getResponse().getDebugResponse();
        if (debdugInfo !=null){
            debdugInfo.createNewCommandObject(this.getClass().getSimpleName());
        }
        Query query = null;
        try{
            // Any exception from the builder is printed and swallowed. The query then stays null,
            // and a null Lucene query is still stored along with the builder name and timeout.
            query = queryBuilder.buildQuery(request.getRequest(), queryContext);
        }catch (Exception e) {
            e.printStackTrace();
        }

        // Uses the builder's class, not this command's class, so the context shows which builder
        // made the current query.
        queryContext.setCurrentQueryBuildCommandName(queryBuilder.getClass().getSimpleName());
        queryContext.getAddressSearchQuery().setLuceneQuery(query);
        queryContext.setTimeOut(queryBuilder.getTimeOut());
    }


}
