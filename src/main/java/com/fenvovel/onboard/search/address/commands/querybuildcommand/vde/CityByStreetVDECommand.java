/*
 * Searches the street index for streets matching the request, after recording per-language fuzzy
 * variants of the street and cross street in the context's mapped address map. Two boolean queries
 * share the optional state, county and street-city clauses: one adds an exact street clause, the
 * other a street body clause. The exact query runs first and the body query runs only when it
 * finds nothing, and whichever result comes back is added to the context.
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
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

/**
 * Search by Street
 */
public class CityByStreetVDECommand extends AbstractVDEQueryCommand
{
    
    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper, ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper )
            throws SearchFlowException
    {
        GeoCodingContext context = contextWrapper.getContext();
        GeoCodingRequest request = requestWrapper.getRequest();
        // Debug
        GeoCodingDebugData debugData = (GeoCodingDebugData) responseWrapper.getResponse().getDebugResponse();
        if (debugData != null)
        {
            debugData.createNewCommandObject(getClass().getSimpleName());
        }
        
        // extract and fuzzy the address mapped by language
        List<ACLanguage> allLanguages = context.getSearchedACLanguage();
        if (CollectionUtils.isNotEmpty(allLanguages))
        {
            for (ACLanguage language : allLanguages)
            {
                // A language is skipped only when neither street yields a fuzzy form; otherwise
                // the address is copied and only the fields with a fuzzy form are replaced, so the
                // setters act on the copy rather than on request.getStdAddress().
                Street fuzzyStreet = VDEUtil.getFuzzyStreet(language, request.getStdAddress().getStreet());
                Street fuzzyXStreet = VDEUtil.getFuzzyStreet(language, request.getStdAddress().getXstreet());
                if (fuzzyStreet == null && fuzzyXStreet == null)
                {
                    continue;
                }
                StdAddress requestByLanugage = new StdAddress(request.getStdAddress());
                if (fuzzyStreet != null)
                {
                    requestByLanugage.setStreet(fuzzyStreet);
                }
                if (fuzzyXStreet != null)
                {
                    requestByLanugage.setXstreet(fuzzyXStreet);
                }
                // Entries are written before any query is built; the build calls below all receive
                // this context.
                context.getMappedAddress().put(language, requestByLanugage);
            }
        }
        
        geohashFieldName = AddressSchema.STR_INDEXED_STREET_GEOHASH;
        searchedLanguage = context.getSearchedACLanguage();
        
        // The street index is chosen per request country.
        String indexName = AddressSchema.getStreetSchemaName(request.getStdAddress().getCountry());
        List<Document> docList = null;
        try
        {
            // Each optional clause that is built goes into both queries, so they differ only in
            // their final street clause.
            BooleanQuery fullQuery = new BooleanQuery();
            BooleanQuery tagQuery = new BooleanQuery();
            
            Query query = buildStateQuery(request, indexName);
            if (null != query)
            {
                fullQuery.add(query, BooleanClause.Occur.MUST);
                tagQuery.add(query, BooleanClause.Occur.MUST);
            }
            
            query = buildCountyQuery(request, indexName);
            if (null != query)
            {
                fullQuery.add(query, BooleanClause.Occur.MUST);
                tagQuery.add(query, BooleanClause.Occur.MUST);
            }
            
            query = buildStreetCityQuery(context, request, indexName);
            if (null != query)
            {
                fullQuery.add(query, BooleanClause.Occur.MUST);
                tagQuery.add(query, BooleanClause.Occur.MUST);
            }
            
            query = buildStreetExactQuery(context, request, indexName);
            // A null exact or body clause ends the command before any search runs, adding no
            // documents.
            if (null == query)
            {
                return;
            }
            fullQuery.add(query, BooleanClause.Occur.MUST);
            
            query = buildStreetBodyQuery(context, request, indexName);
            if (null == query)
            {
                return;
            }
            tagQuery.add(query, BooleanClause.Occur.MUST);
            
            // perform street search
            AddressSearchQuery searchQuery = context.getAddressSearchQuery();
            searchQuery.setLuceneQuery(fullQuery);
            docList = AreaAddressSearcherFactory.search(searchQuery);
            // The body query runs only when the exact query returns null or an empty list; its
            // result, possibly empty, is what reaches the context.
            if (CollectionUtils.isEmpty(docList))
            {
                searchQuery.setLuceneQuery(tagQuery);
                docList = AreaAddressSearcherFactory.search(searchQuery);
            }
            context.addDocuments(docList);
            
        } catch (QueryBuildFaildException e)
        {
            // The exception is only printed; no documents are added for this request.
            e.printStackTrace();
        }
    }
}
