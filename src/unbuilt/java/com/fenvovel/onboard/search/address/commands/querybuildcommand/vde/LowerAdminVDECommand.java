/*
 * Searches the admin center index for administrative entries one level below the request's search
 * type, constrained by whichever admin names the request carries. buildAdminQuery assembles the
 * clauses; doExecute runs the query through the context's shared AddressSearchQuery and adds the
 * results to the context. Building the query also rewrites the request's search type to the lower
 * level, so later steps see the new type.
 */
package com.fenvovel.onboard.search.address.commands.querybuildcommand.vde;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.lucene.core.builder.query.CityQueryBuilder;
import com.fenvovel.lucene.core.builder.query.CountryQueryBuilder;
import com.fenvovel.lucene.core.builder.query.CountyQueryBuilder;
import com.fenvovel.lucene.core.builder.query.IndexTypeQueryBuilder;
import com.fenvovel.lucene.core.builder.query.LocalityQueryBuilder;
import com.fenvovel.lucene.core.builder.query.StateQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingDebugData;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.lucene.AddressSearchQuery;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class LowerAdminVDECommand extends AbstractVDEQueryCommand
{
    /**
     * A QueryBuildFaildException is printed and no documents are added.
     */
    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper, ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper )
            throws SearchFlowException
    {
        GeoCodingContext context = contextWrapper.getContext();
        GeoCodingRequest request = requestWrapper.getRequest();
        GeoCodingDebugData debugData = (GeoCodingDebugData) responseWrapper.getResponse().getDebugResponse();
        if (debugData != null)
        {
            debugData.createNewCommandObject(getClass().getSimpleName());
        }
        
        // Set before buildAdminQuery, whose city, county and locality builders take it as an
        // argument.
        searchedLanguage = context.getSearchedACLanguage();
        
        try
        {
            Query queryAdmin = buildAdminQuery(request, context);
            
            // perform query
            AddressSearchQuery searchQuery = context.getAddressSearchQuery();
            searchQuery.setLuceneQuery(queryAdmin);
            List<Document> docList = AreaAddressSearcherFactory.search(searchQuery);
            context.addDocuments(docList);
            
        } catch (QueryBuildFaildException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Each admin name present in the request adds a required clause: city, county and locality
     * only when the admin configuration enables that level for the country, state only when its
     * body is not blank, and country whenever it is set. A request with none of them yields a
     * query holding just the type clause.
     */
    protected Query buildAdminQuery( GeoCodingRequest request, GeoCodingContext context ) throws QueryBuildFaildException
    {
        StdAddress reqAddress = request.getStdAddress();
        Admin locality = reqAddress.getLocality();
        Admin city = reqAddress.getCity();
        NormalizeName state = reqAddress.getState();
        ACCountry country = reqAddress.getCountry();
        Admin county = reqAddress.getCounty();
        String indexName = AddressSchema.getAdminCenterSchemaName();
        
        BooleanQuery query = new BooleanQuery();
        
        // build city Term Query
        if (null != city)
        {
            
            // Whether the administrative is valid
            if (AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_CITY.getField()))
            {
                query.add(CityQueryBuilder.buildTermQuery(reqAddress, searchedLanguage, indexName),
                        BooleanClause.Occur.MUST);
            }
        }
        
        if (country != null)
        {
            query.add(CountryQueryBuilder.buildTermQuery(reqAddress, indexName), BooleanClause.Occur.MUST);
        }
        
        // A state with a blank body adds no clause, whereas city, county and locality are checked
        // only for null and configuration.
        if (null != state && StringUtils.isNotBlank(state.getBody())) {
            query.add(StateQueryBuilder.buildExactQuery(reqAddress, indexName),
                    BooleanClause.Occur.MUST);
        }
        
        if (null != county && 
                AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_COUNTY.getField())) {
            query.add(CountyQueryBuilder.buildTermQuery(reqAddress, searchedLanguage, indexName),
                    BooleanClause.Occur.MUST);
        }
        
        if (locality != null)
        {
            // Whether the administrative is valid
            if (AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_LOCALITY.getField()))
            {
                query.add(LocalityQueryBuilder.buildTermQuery(reqAddress, searchedLanguage, indexName),
                        BooleanClause.Occur.MUST);
            }
        }
        
        // build Type query
        AddressSchema indexType = AddressSchema.getAdminInstance(
                AdminConfigurationHelper.getInstance().getLowerLevel(country, request.getType().name()));
        
        // The lower level is looked up from the request's current type before that type is
        // overwritten, so calling this method again on the same request would step down one more
        // level. The new type is the SearchType constant named by the index type field in upper
        // case; Locale.ROOT keeps that mapping independent of the default locale, and valueOf
        // throws IllegalArgumentException when no constant has that name.
        query.add(IndexTypeQueryBuilder.buildTermQuery(indexType, indexName), BooleanClause.Occur.MUST);
        
        // set search type
        request.setType(GeoCodingRequest.SearchType.valueOf(indexType.getField().toUpperCase(Locale.ROOT)));
        
        return query;
    }
}
