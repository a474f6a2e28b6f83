/*
 * Searches the admin index for areas at the level that configuration places below the request's
 * current search type, filtered by whatever admin names the standardized address carries.
 * doExecute opens a debug entry and copies the searched languages into inherited state.
 * buildAdminQuery then assembles a conjunction of clauses, which doExecute stores on the context's
 * AddressSearchQuery and runs through AddressSearcherFactory. buildAdminQuery also rewrites the
 * request's search type to the level it searched, so the request leaves this command changed.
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
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class LowerAdminVDECommand extends AbstractVDEQueryCommand {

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

        // buildAdminQuery passes this inherited field to the city, county and locality builders,
        // so it has to be set before that call.
        searchedLanguage = context.getSearchedACLanguage();

        try {
            Query query = buildAdminQuery(request, context);
            AddressSearchQuery addressSearchQuery = context.getAddressSearchQuery();
            addressSearchQuery.setLuceneQuery(query);

            // Results come from the searcher factory, not from collecting every doc id as the
            // city-state command does.
            List<Document> docs = AddressSearcherFactory.search(addressSearchQuery);
            context.addDocuments(docs);

        } catch (QueryBuildFaildException e) {
            // Every builder and the type lookup run before the request type is rewritten, so a
            // build failure prints the trace and leaves both the request type and the context's
            // documents unchanged.
            e.printStackTrace();
        }
    }

    /**
     * Every clause is MUST, so a document has to match all admin parts that are present and
     * enabled. A part that is null, or disabled for the country in AdminConfigurationHelper, adds
     * no clause. Country and state are never gated by that configuration.
     */
    protected Query buildAdminQuery(GeoCodingRequest request, GeoCodingContext context) throws QueryBuildFaildException {
        StdAddress address = request.getStdAddress();

        Admin locality = address.getLocality();
        Admin city = address.getCity();
        NormalizeName state = address.getState();
        ACCountry country = address.getCountry();
        Admin county = address.getCounty();

        String schemaName = AddressSchema.getAdminSchemaName();

        BooleanQuery query = new BooleanQuery();

        // The null check only decides whether a clause is added; each builder receives the whole
        // address, not the extracted part.
        if (null != city) {
            if (AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_CITY.getField())) {
                query.add(CityQueryBuilder.buildTermQuery(address, searchedLanguage, schemaName), BooleanClause.Occur.MUST);
            }
        }
        if (null != country) {
            query.add(CountryQueryBuilder.buildTermQuery(address, schemaName), BooleanClause.Occur.MUST);
        }
        // A state whose body is blank adds nothing, so a body of only spaces leaves the query
        // without a state filter.
        if (null != state) {
            if (StringUtils.isNotBlank(state.getBody())) {
                query.add(StateQueryBuilder.buildExactQuery(address, schemaName), BooleanClause.Occur.MUST);
            }
        }
        if (null != county) {
            if (AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_COUNTY.getField())) {
                query.add(CountyQueryBuilder.buildTermQuery(address, searchedLanguage, schemaName), BooleanClause.Occur.MUST);
            }
        }
        if (null != locality) {
            if (AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_LOCALITY.getField())) {
                query.add(LocalityQueryBuilder.buildTermQuery(address, searchedLanguage, schemaName), BooleanClause.Occur.MUST);
            }
        }

        // The target level comes from the country and the request's current type name through
        // getLowerLevel. The admin schema instance for that result supplies the field used in the
        // MUST index-type clause.
        AddressSchema type = AddressSchema.getAdminInstance(
                AdminConfigurationHelper.getInstance().getLowerLevel(country, request.getType().name()));

        query.add(IndexTypeQueryBuilder.buildTermQuery(type, schemaName), BooleanClause.Occur.MUST);

        // The upper-cased field name must match a SearchType constant, or valueOf throws
        // IllegalArgumentException. Because the next call reads this new type, running
        // buildAdminQuery again on the same request targets whatever getLowerLevel returns for it.
        request.setType(
                GeoCodingRequest.SearchType.valueOf(
                        type.getField().toUpperCase()));

        return query;
    }

}
