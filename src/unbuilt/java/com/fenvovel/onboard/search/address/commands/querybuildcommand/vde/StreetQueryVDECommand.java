/*
 * Searches the street index in up to three passes of decreasing strictness and adds the results to
 * the geocoding context. doExecute first stores, for each searched language, an address carrying
 * fuzzy street and cross-street names from VDEUtil in the context's mapped-address map. It then
 * builds state and city filters that are shared by an exact, a body and a partial street query,
 * all from inherited builders. The exact query runs first, and each looser one runs only when the
 * previous pass found nothing.
 */
package com.fenvovel.onboard.search.address.commands.querybuildcommand.vde;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.VDEUtil;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingDebugData;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.lucene.AddressSearchQuery;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class StreetQueryVDECommand extends AbstractVDEQueryCommand {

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

        // A null or empty language list skips the mapping loop, but the search below still runs.
        List<ACLanguage> languages = context.getSearchedACLanguage();
        if (CollectionUtils.isNotEmpty(languages)) {
            for (ACLanguage acLanguage : languages) {
                Street fuzzyStreet = VDEUtil.getFuzzyStreet(acLanguage, request.getStdAddress().getStreet());
                Street fuzzyXstreet = VDEUtil.getFuzzyStreet(acLanguage, request.getStdAddress().getXstreet());

                // A language gets an entry only when at least one fuzzy name exists. For whichever
                // lookup returned null, the new address keeps the street from the request. The
                // setters are called on the new StdAddress, not on the request's address.
                if (fuzzyStreet != null || fuzzyXstreet != null) {
                    StdAddress stdAddress = new StdAddress(request.getStdAddress());
                    if (fuzzyStreet != null) {
                        stdAddress.setStreet(fuzzyStreet);
                    }
                    if (fuzzyXstreet != null) {
                        stdAddress.setXstreet(fuzzyXstreet);
                    }
                    // put replaces any entry already stored for the same language. This step runs
                    // before any builder that takes the context is called.
                    context.getMappedAddress().put(acLanguage,  stdAddress);
                }
            }
        }

        this.geohashFieldName = AddressSchema.STR_INDEXED_STREET_GEOHASH;
        searchedLanguage = context.getSearchedACLanguage();
        // The street schema is chosen by the request's country, and this one name is passed to
        // every builder, so all three passes query the same schema.
        String schemaName = AddressSchema.getStreetSchemaName(request.getStdAddress().getCountry());
        try {
            BooleanQuery exactBooleanQuery = new BooleanQuery();
            BooleanQuery bodyBooleanQuery = new BooleanQuery();
            BooleanQuery partialBooleanQuery = new BooleanQuery();

            Query stateQuery = buildStateQuery(request, schemaName);

            // The same state and city Query objects go into all three boolean queries, so every
            // pass keeps identical admin filters and only the street clause differs.
            if (null != stateQuery) {
                exactBooleanQuery.add(stateQuery , BooleanClause.Occur.MUST);

                bodyBooleanQuery.add(stateQuery , BooleanClause.Occur.MUST);

                partialBooleanQuery.add(stateQuery , BooleanClause.Occur.MUST);
            }

            Query cityQuery = buildStreetCityQuery(context, request, schemaName);
            if (null != cityQuery) {
                exactBooleanQuery.add(cityQuery, BooleanClause.Occur.MUST);

                bodyBooleanQuery.add(cityQuery, BooleanClause.Occur.MUST);

                partialBooleanQuery.add(cityQuery, BooleanClause.Occur.MUST);
            }

            Query exactQuery = buildStreetExactQuery(context, request, schemaName);
            // If any of the three street clauses cannot be built, the method returns before
            // searching and this command adds no documents. For example, a null partial query
            // stops the search even when the exact and body queries were built.
            if (null == exactQuery) {
                return;
            }
            exactBooleanQuery.add(exactQuery, BooleanClause.Occur.MUST);

            Query bodyQuery = buildStreetBodyQuery(context, request, schemaName);
            if (null == bodyQuery) {
                return;
            }
            bodyBooleanQuery.add(bodyQuery, BooleanClause.Occur.MUST);

            Query partialQuery = buildStreetPartialQuery(request, schemaName);
            if (null == partialQuery) {
                return;
            }
            partialBooleanQuery.add(partialQuery, BooleanClause.Occur.MUST);

            AddressSearchQuery addressSearchQuery = context.getAddressSearchQuery();
            addressSearchQuery.setLuceneQuery(exactBooleanQuery);

            List<Document> docs = AddressSearcherFactory.search(addressSearchQuery);

            // fall back from exact to body to partial street matching
            if (CollectionUtils.isEmpty(docs)) {
                addressSearchQuery.setLuceneQuery(bodyBooleanQuery);
                docs = AddressSearcherFactory.search(addressSearchQuery);

                if (CollectionUtils.isEmpty(docs)) {
                    addressSearchQuery.setLuceneQuery(partialBooleanQuery);
                    docs = AddressSearcherFactory.search(addressSearchQuery);
                }
            }

            // docs holds the result of the last pass that ran, which can still be empty after all
            // three.
            context.addDocuments(docs);

        } catch (QueryBuildFaildException e) {
            // A build failure prints the stack trace and returns without searching; the mapped
            // addresses stored above stay in the context.
            e.printStackTrace();
        }
    }
}
