/*
 * Runs the address search query stored in the geocoding context and saves the Lucene documents it
 * finds back into that context. The command runs only when the context holds a query with a Lucene
 * query. It sets how many documents to retrieve, chooses a timed or untimed search through
 * AreaAddressSearcherFactory, and sorts the results by indexed id. It then clears the door and
 * geohash sub-queries on the shared query before adding the documents. One shared instance is
 * handed out by getInstance.
 */
package com.fenvovel.onboard.search.address.commands;

import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.address.commands.querybuilder.StreetExactQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingDebugData;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.lucene.AddressSearchQuery;
import com.fenvovel.onboard.search.onebox.SearchContext;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.lucene.document.Document;

/**
 * 
 * DocumentSearchCommand runs the address search query and adds the found documents to the context.
 */
public class DocumentSearchCommand extends
        SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{

    /**
     * Created eagerly and shared by every caller. The class declares no other fields, so all
     * per-request state travels in the wrappers.
     */
    static private DocumentSearchCommand instance = new DocumentSearchCommand();

    public static DocumentSearchCommand getInstance() {
        return instance;
    }

    @Override
    protected boolean isSkipped(
            RequestWrapper<GeoCodingRequest> request,
            ContextWrapper<GeoCodingContext> context,
            ResponseWrapper<GeoCodingResponse> response)
    {
        // Skips when there is no query or no Lucene query, so doExecute can dereference both
        // without checking again.
        return context.getContext().getAddressSearchQuery() == null
                || context.getContext().getAddressSearchQuery()
                        .getLuceneQuery() == null;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void doExecute(
            RequestWrapper<GeoCodingRequest> request,
            ContextWrapper<GeoCodingContext> context,
            ResponseWrapper<GeoCodingResponse> response)
            throws SearchFlowException
    {
        AddressSearchQuery query = context.getContext()
                .getAddressSearchQuery();
        // The debug response may be null, in which case no debug details are recorded. When it is
        // present, the cast assumes it is a GeoCodingDebugData.
        GeoCodingDebugData debugData = (GeoCodingDebugData) response
                .getResponse().getDebugResponse();

        System.out.println(query.getLuceneQuery().toString());

        if (debugData != null) {
            debugData.setIndex(query.getIndexSearcher().getClass()
                    .getSimpleName());
            debugData.setQuery(query.getLuceneQuery());
        }

        //Add for street recall cnt restricted
        SearchContext searchContext = request.getRequest().getSearchContext();
        
       
        
        // A street-count restriction on the search context takes precedence, even when the current
        // query builder is the exact-street builder.
        if(null != searchContext && searchContext.isStreetCntRestricted())
        {
		    query.setRecallCntRestricted(true);
		    query.setNumber(request.getRequest().getRetrieveNumber());
        
        }else if(StreetExactQueryBuilder.class.getSimpleName().equals(
				context.getContext().getCurrentQueryBuildCommandName())){
			// Exact-street queries ask for at least 100 documents: a retrieve number of 20 becomes
			// 100, while 250 stays 250.
			query.setNumber(Math.max(100, request.getRequest().getRetrieveNumber()));
		}else{
			query.setNumber(request.getRequest().getRetrieveNumber());
		}

        List<Document> docList = null;

        long timeOut = context.getContext().getTimeOut();
        // Any negative timeout uses the untimed search. Zero and positive values go to the timed
        // overload.
        if (timeOut < 0) {
            docList = AreaAddressSearcherFactory.search(context.getContext()
                    .getAddressSearchQuery());
        } else {
            docList = AreaAddressSearcherFactory.search(context.getContext()
                    .getAddressSearchQuery(), timeOut);
        }
        // sort documents by their indexed id string.
        Collections.sort(docList, new Comparator<Document>()
        {
            @Override
            public int compare(
                    Document d1,
                    Document d2)
            {
                return d1.get(AddressSchema.STR_INDEXED_ID.getField())
                        .compareTo(
                                d2.get(AddressSchema.STR_INDEXED_ID.getField()));
            }
        });

        // These sub-queries are cleared on the query object that stays in the context. Any later
        // step that reads it sees them as null.
        context.getContext().getAddressSearchQuery().setDoorQuery(null);
        context.getContext().getAddressSearchQuery().setGeoHashQuery(null);

        // prepare document set and add all.
        context.getContext().prepareSearchDocsSet();
        context.getContext().addDocuments(docList);

        // Records the executed query and the number of documents it returned.
        STimer.verbose("query", query.getLuceneQuery().toString());
        STimer.verbose("result", docList.size());
    }
}
