/*
 * Looks up reference admin centers for CN-region street searches and stores them in the context as
 * the reference city center. It turns the request's standardized state, city and locality into
 * MUST clauses on the admin index and adds a type restriction for the most specific level present.
 * It then hands the query to the admin searcher. The step is skipped outside CN, without a street,
 * with noAdmin set, or when the typed city and state agree with the request's location context.
 */
package com.fenvovel.onboard.search.address.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.lucene.core.builder.query.CityQueryBuilder;
import com.fenvovel.lucene.core.builder.query.IndexTypeQueryBuilder;
import com.fenvovel.lucene.core.builder.query.LocalityQueryBuilder;
import com.fenvovel.lucene.core.builder.query.StateQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.search.address.commands.querybuildcommand.AbstractQueryBuildCommand;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingDebugData;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.helper.StreetRegionConfigHelper;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;

public class RefAdminSearchCommand extends AbstractQueryBuildCommand {


    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
                                ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper) {

        GeoCodingRequest request = requestWrapper.getRequest();


        // When the typed city and state already agree with the location context, no reference
        // lookup is made.
        if (Region.is(Region.CN) && isAdminConsistent(request, request.getLocationContext())) {
            return true;
        }
        // A blank street or a noAdmin request also skips the step, as does any region other than
        // CN.
        if (!Region.is(Region.CN) || StringUtils.isBlank(request.getAddress().getStreet()) || requestWrapper.getRequest().isNoAdmin()) {
            return true;
        }
        return false;
    }

    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper,
                             ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper)
            throws SearchFlowException {

        GeoCodingContext context = contextWrapper.getContext();
        // Stored on the field inherited from AbstractQueryBuildCommand before the languages are
        // generated further down.
        this.searchedLanguage = context.getSearchedLanguage();

        GeoCodingDebugData geoCodingDebugData = (GeoCodingDebugData) responseWrapper.getResponse().getDebugResponse();
        if (geoCodingDebugData != null) {
            geoCodingDebugData.createNewCommandObject(this.getClass().getSimpleName());
        }

        StdAddress stdAddress = requestWrapper.getRequest().getStdAddress();
        // Every clause and type term below uses the admin schema name as its domain value.
        String luceneDomainValue = AddressSchema.getAdminSchemaName();
        try {

           // match street region
            ACCountry acCountry = stdAddress.getCountry();
            Admin locality = stdAddress.getLocality();
            // The standardized city, under the name salvageAdmin; together with locality and state
            // it decides which clauses are added.
            Admin salvageAdmin = stdAddress.getCity();
            NormalizeName normalizeName = stdAddress.getState();

            List languages = super.generateAcLanguages();

            BooleanQuery bq = new BooleanQuery();
            AddressSchema addressSchema = null;

            // A state clause needs all three: a non-blank state body, state indexing enabled for
            // the country, and the country configured as a sub-region.
            if (null != normalizeName && StringUtils.isNotBlank(normalizeName.getBody())
                    && AdminConfigurationHelper.isEnable(acCountry, AddressSchema.STR_INDEXED_STATE.getField())
                    && StreetRegionConfigHelper.isCountrySubRegion(acCountry.getIso2Name())) {
                bq.add(StateQueryBuilder.buildExactQuery(stdAddress, luceneDomainValue), BooleanClause.Occur.MUST);
                addressSchema = AddressSchema.STR_TYPE_STATE;
            }
            // Each enabled level adds a MUST clause and overwrites addressSchema, so the last
            // level added wins, with locality over city over state. For example, state and city
            // present and locality null ends with STR_TYPE_CITY.
            if (null != salvageAdmin && AdminConfigurationHelper.isEnable(acCountry, AddressSchema.STR_INDEXED_CITY.getField())) {
                bq.add(CityQueryBuilder.buildTermQuery(stdAddress, languages, luceneDomainValue), BooleanClause.Occur.MUST);
                addressSchema = AddressSchema.STR_TYPE_CITY;
            }
            if (null != locality && AdminConfigurationHelper.isEnable(acCountry,AddressSchema.STR_INDEXED_LOCALITY.getField())) {
                bq.add(LocalityQueryBuilder.buildTermQuery(stdAddress, languages, luceneDomainValue), BooleanClause.Occur.MUST);
                addressSchema = AddressSchema.STR_TYPE_LOCALITY;
            }
            // With no clauses the step returns without touching the context; this also keeps
            // addressSchema from being null below.
            if (bq.clauses().isEmpty()) {
                return;
            }
            // A BooleanQuery holding only SHOULD clauses matches when at least one of them does,
            // so nesting it as MUST requires one of the allowed index types.
            BooleanQuery typeQuery = new BooleanQuery();
            typeQuery.add(IndexTypeQueryBuilder.buildTermQuery(addressSchema, luceneDomainValue), BooleanClause.Occur.SHOULD);

            // At city level, documents of the salvage city type are accepted alongside normal city
            // documents.
            if (addressSchema.equals(AddressSchema.STR_TYPE_CITY)) {
                typeQuery.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_SALVAGE_CITY, luceneDomainValue), BooleanClause.Occur.SHOULD);
            }
            bq.add(typeQuery, BooleanClause.Occur.MUST);

            // The centers found by the admin searcher become the context's reference city center,
            // for later steps to read.
            context.setRefCityCenter(AddressSearcherFactory.getAddressAdminSearcher().getCenters(bq));
        }catch (QueryBuildFaildException e){
            e.printStackTrace();
        }

    }

    /**
     * Returns true only when a location context exists, the typed city is non-blank, and both
     * state and city pass isConsistent; a blank typed state therefore counts as agreeing.
     */
    private boolean isAdminConsistent(GeoCodingRequest request, LocationContext locationContext) {
        String cityName = request.getAddress().getCity();
        String stateName = request.getAddress().getState();
        if (locationContext != null && StringUtils.isNotBlank(cityName)) {
            return isConsistent(stateName, locationContext.getState())
                    && isConsistent(cityName, locationContext.getCity());
        }
        return false;
    }

    /**
     * Missing or empty values on either side count as consistent; otherwise the values must be
     * case-insensitive prefixes of one another. For example, "Springfield City" against
     * "springfield" gives true, "Spring" against "Springfield" gives true, and "Salem" against
     * "Springfield" gives false.
     */
    private boolean isConsistent(String text, NormalizeName normalizeName) {
        if (normalizeName == null || StringUtils.isBlank(text)) {
            return true;
        }
        String oName = normalizeName.getOriginalName();
        if (oName == null || oName.isEmpty() || text.isEmpty()) {
            return true;
        }
        text = text.toLowerCase();
        oName = oName.toLowerCase();
        return text.startsWith(oName) || oName.startsWith(text);
    }
}
