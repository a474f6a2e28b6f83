/*
 * Finds documents for the request's city-center area and adds them to the geocoding context.
 * doExecute opens a debug entry when debug output exists, sets the inherited geohash field and
 * searched languages, and builds the query through the inherited buildCityCenterQuery. It then
 * stores the query on the context's AddressSearchQuery and loads every matching document by id,
 * without going through the searcher factory.
 */
package com.fenvovel.onboard.search.address.commands.querybuildcommand.vde;

import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingDebugData;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.lucene.AddressSearchQuery;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.Query;

public class CityStateVDECommand extends AbstractVDEQueryCommand {
    /**
     * Static and not final, so a change made through any reference applies to every instance of
     * the class.
     */
    protected static int RANGE_TIME = 3;

    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper,
                             ContextWrapper<GeoCodingContext> contextWrapper,
                             ResponseWrapper<GeoCodingResponse> responseWrapper) throws SearchFlowException {
        GeoCodingContext context = contextWrapper.getContext();
        GeoCodingRequest request = requestWrapper.getRequest();

        GeoCodingDebugData debugData = (GeoCodingDebugData) responseWrapper.getResponse().getDebugResponse();
        if (debugData != null) {
            debugData.createNewCommandObject(getClass().getSimpleName());
        }

        // Both fields are inherited instance state. They are assigned on every call before the
        // query is built, so each execution overwrites whatever a previous one left.
        this.geohashFieldName = AddressSchema.STR_INDEXED_ADMIN_GEOHASH;
        searchedLanguage = context.getSearchedACLanguage();
        try {
            Query query = buildCityCenterQuery(request);

            AddressSearchQuery addressSearchQuery = context.getAddressSearchQuery();
            addressSearchQuery.setLuceneQuery(query);

            List<Document> docs = new ArrayList<>();
            // All matching ids are collected, not a ranked top slice. Each id is then loaded one
            // at a time, and an id whose document comes back null is skipped, so docs can be
            // shorter than docIds.
            List<Integer> docIds = addressSearchQuery.getIndexSearcher()
                    .collectAllDocIds(addressSearchQuery);
            if (CollectionUtils.isNotEmpty(docIds)) {
                for (Integer docId : docIds) {
                    Document doc = addressSearchQuery.getIndexSearcher().docId(docId);
                    if (doc != null) {
                        docs.add(doc);
                    }
                }
            }
            // Runs even when no id matched, so in that case the context receives an empty list.
            context.addDocuments(docs);
        } catch (QueryBuildFaildException e) {
            // On a query-build failure the stack trace is printed and the method returns normally,
            // leaving the context's documents unchanged.
            e.printStackTrace();
        }
    }
}
