/*
 * Searches a country's street index for the requested street, preferring an exact street match and
 * falling back to a body match. It first records, per searched language, a corrected copy of the
 * address built from fuzzy street and cross-street matches into the context's mapped addresses.
 * Both queries share the same state and city clauses and differ only in the street clause. The
 * exact query runs first; the body query runs only when it returns nothing. The results are
 * appended to the context, and a query build failure is printed and adds nothing.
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

public
class CityByStreetVDECommand extends AbstractVDEQueryCommand
{

    @Override
    protected
    void doExecute(RequestWrapper<GeoCodingRequest> request,
                   ContextWrapper<GeoCodingContext> context, ResponseWrapper<GeoCodingResponse> response) throws SearchFlowException
    {
        GeoCodingContext geocodingContext = context.getContext();
        GeoCodingRequest geocodingRequest = request.getRequest();
        GeoCodingDebugData debugData = (GeoCodingDebugData) response.getResponse().getDebugResponse();
        if (null != debugData)
        {
            debugData.createNewCommandObject(getClass().getSimpleName());
        }
        //构造VDE的纠错地址
        List<ACLanguage> searchedLang = geocodingContext.getSearchedACLanguage();
        if (CollectionUtils.isNotEmpty(searchedLang))
        {
            for (ACLanguage lang : searchedLang)
            {
                // Corrections are computed per language, so each language can map to a different
                // corrected address.
                Street correctStreet = VDEUtil.getFuzzyStreet(lang, geocodingRequest.getStdAddress().getStreet());
                Street correctXstreet = VDEUtil.getFuzzyStreet(lang, geocodingRequest.getStdAddress().getXstreet());
                //如果street和xstreet都是空，则不需要构建地址
                if (null == correctStreet && null == correctXstreet)
                {
                    continue;
                }
                // A new StdAddress is built from the request's address and only the corrected,
                // non-null parts are replaced; put overwrites any earlier entry for the same
                // language.
                StdAddress correctAddress = new StdAddress(geocodingRequest.getStdAddress());
                if (null != correctStreet)
                {
                    correctAddress.setStreet(correctStreet);
                }
                if (null != correctXstreet)
                {
                    correctAddress.setXstreet(correctXstreet);
                }
                geocodingContext.getMappedAddress().put(lang, correctAddress);
            }
        }
        // Sets the shared base-class fields before the street builders read searchedLanguage.
        this.geohashFieldName = AddressSchema.STR_INDEXED_STREET_GEOHASH;
        this.searchedLanguage = geocodingContext.getSearchedACLanguage();
        // The street index name depends on the request's country.
        String indexName = AddressSchema.getStreetSchemaName(request.getRequest().getStdAddress().getCountry());
        try
        {
            BooleanQuery queryWithCity = new BooleanQuery();
            BooleanQuery queryWithoutCity = new BooleanQuery();

            //state query
            Query stateQuery = this.buildStateQuery(request.getRequest(), indexName);
            if (null != stateQuery)
            {
                queryWithCity.add(stateQuery, BooleanClause.Occur.MUST);
                queryWithoutCity.add(stateQuery, BooleanClause.Occur.MUST);
            }
            //city query
            Query cityQuery = this.buildStreetCityQuery(geocodingContext, request.getRequest(), indexName);
            if (null != cityQuery)
            {
                queryWithCity.add(cityQuery, BooleanClause.Occur.MUST);
                queryWithoutCity.add(cityQuery, BooleanClause.Occur.MUST);
            }

            // Without a street there is nothing to match, so the command adds no documents.
            Query streetQuery = this.buildStreetExactQuery(geocodingContext, request.getRequest(), indexName);
            if (null == streetQuery)
            {
                return;
            }
            queryWithCity.add(streetQuery, BooleanClause.Occur.MUST);

            //body query
            Query bodyQuery = this.buildStreetBodyQuery(geocodingContext, request.getRequest(), indexName);
            if (null == bodyQuery)
            {
                return;
            }
            queryWithoutCity.add(bodyQuery, BooleanClause.Occur.MUST);

            AddressSearchQuery searchQuery = geocodingContext.getAddressSearchQuery();
            // Runs the exact-street query first; the context's shared search query keeps whichever
            // query ran last.
            searchQuery.setLuceneQuery(queryWithCity);
            List<Document> docs = AddressSearcherFactory.search(searchQuery);
            // Only an empty result triggers the broader body-based query; any exact hit is kept as
            // is.
            if (CollectionUtils.isEmpty(docs))
            {
                searchQuery.setLuceneQuery(queryWithoutCity);
                docs = AddressSearcherFactory.search(searchQuery);
            }
            geocodingContext.addDocuments(docs);

        } catch (QueryBuildFaildException e)
        {
            e.printStackTrace();
        }

    }
}
