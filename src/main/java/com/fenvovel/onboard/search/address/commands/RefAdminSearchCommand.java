/*
 * Looks up reference admin centers for a Chinese street search whose stated city and state do not
 * agree with the caller's location context. isSkipped lets the search run only when all of these
 * hold: the region is CN, the street is not blank, the request is not flagged no-admin, and the
 * admin names are not consistent with the location context. doExecute builds a Lucene boolean
 * query over the admin-center index from the standardized address's state, city and locality. It
 * limits that query to the most specific admin type it used and stores the centers found in the
 * context as the reference city centers.
 */
package com.fenvovel.onboard.search.address.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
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
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;

public class RefAdminSearchCommand extends AbstractQueryBuildCommand {

    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
            ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper) {
        
        GeoCodingRequest request = requestWrapper.getRequest();
        // Consistent admins in China need no reference lookup. The region test comes first, so
        // isAdminConsistent only runs for CN. It reads request.getAddress() without a null check,
        // so the request must already be validated.
        if (Region.is(Region.CN) && isAdminConsistent(request, request.getLocationContext())) {
            return true;
        }
        
        // Outside CN, or with no street to place, there is nothing to anchor to an admin area.
        if (!Region.is(Region.CN) || StringUtils.isBlank(request.getAddress().getStreet())) {
            return true;
        }
        
        if (requestWrapper.getRequest().isNoAdmin()) {
            return true;
        }

        return false;
    }

    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper,
            ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper)
            throws SearchFlowException {
        GeoCodingContext context = contextWrapper.getContext();
        this.searchedLanguage = context.getSearchedLanguage();

        // Debug data may be absent. When present, a new debug section is opened under this
        // command's class name.
        GeoCodingDebugData geoCodingDebugData = (GeoCodingDebugData) responseWrapper
                .getResponse().getDebugResponse();
        if (geoCodingDebugData != null) {
            geoCodingDebugData
                    .createNewCommandObject(this.getClass().getSimpleName());
        }

        StdAddress sa = requestWrapper.getRequest().getStdAddress();
        String adminIndexDir = AddressSchema.getAdminCenterSchemaName();
        try {
            ACCountry country = sa.getCountry();
            Admin locality = sa.getLocality();
            Admin city = sa.getCity();
            NormalizeName state = sa.getState();
            List<ACLanguage> acLanguages = super.generateAcLanguages();
            BooleanQuery refAdminQuery = new BooleanQuery();
            BooleanQuery typeQuery;
            // Each block below overwrites type, so type ends as the most specific admin level that
            // added a clause: locality over city over state.
            AddressSchema type = null;
            // The state clause needs a non-blank state body, the state field enabled for the
            // country, and the country listed as having sub-regions. Country is dereferenced here,
            // so it must be non-null whenever a state body is present.
            if (null != state && StringUtils.isNotBlank(state.getBody())
                    && AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_STATE.getField())
                    && StreetRegionConfigHelper.isCountrySubRegion(country.getIso2Name())) {
                refAdminQuery.add(StateQueryBuilder.buildExactQuery(sa, adminIndexDir), BooleanClause.Occur.MUST);
                type = AddressSchema.STR_TYPE_STATE;
            }
            // City and locality clauses only need the value present and their field enabled for
            // the country. Every clause is MUST, so a center has to match each admin level given.
            if (city != null
                    && AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_CITY.getField())) {
                refAdminQuery.add(CityQueryBuilder.buildTermQuery(sa, acLanguages, adminIndexDir), BooleanClause.Occur.MUST);
                type = AddressSchema.STR_TYPE_CITY;
            }
            if (locality != null
                    && AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_LOCALITY.getField())) {
                refAdminQuery.add(LocalityQueryBuilder.buildTermQuery(sa, acLanguages, adminIndexDir), BooleanClause.Occur.MUST);
                type = AddressSchema.STR_TYPE_LOCALITY;
            }
            // With no usable admin level there is nothing to constrain, and the context's
            // reference centers are left untouched. This return also guarantees that type is
            // non-null below.
            if (refAdminQuery.clauses().isEmpty()) {
                return;
            }

            // The type restriction is a nested query of SHOULD clauses, added as one MUST clause,
            // so any listed type satisfies it. Example: state and city set with locality null
            // gives type STR_TYPE_CITY, so a center of type city or salvage city matches.
            typeQuery = new BooleanQuery();
            typeQuery.add(IndexTypeQueryBuilder.buildTermQuery(type, adminIndexDir), BooleanClause.Occur.SHOULD);
            if (type.equals(AddressSchema.STR_TYPE_CITY)) {
                typeQuery.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_SALVAGE_CITY, adminIndexDir),
                        BooleanClause.Occur.SHOULD);
            }
            refAdminQuery.add(typeQuery, BooleanClause.Occur.MUST);

            // The centers returned by the admin searcher become the context's reference city
            // centers.
            context.setRefCityCenter(AreaAddressSearcherFactory
                    .getAddressAdminSearcher().getCenters(refAdminQuery));
        } catch (QueryBuildFaildException e) {
            e.printStackTrace();
        }
    }

    /**
     * The admins count as consistent only when a location context exists, the request city is
     * non-blank, and both city and state agree with the context. A blank request city therefore
     * never counts as consistent.
     */
    private boolean isAdminConsistent(GeoCodingRequest request, LocationContext locCtx) {
        String reqCity = request.getAddress().getCity();
        String reqState = request.getAddress().getState();
        return locCtx != null 
                && StringUtils.isNotBlank(reqCity) 
                && isConsistent(reqState, locCtx.getState())
                && isConsistent(reqCity, locCtx.getCity());
    }
    
    /**
     * Compares case-insensitively by prefix in either direction, so one name may be a shortened
     * form of the other. Example: input "Springfield City" and context name "Springfield"
     * lower-case to "springfield city" and "springfield"; the first starts with the second, so
     * they are consistent. A missing side counts as consistent.
     */
    private boolean isConsistent(String str, NormalizeName na) {
        // no input, skip it
        if (na == null || StringUtils.isBlank(str)) {
            return true;
        }
        String adminName = na.getOriginalName();
        // no admin name in the context, treat as consistent
        if (adminName == null || adminName.isEmpty() || str.isEmpty()) {
            return true;
        }
        str = str.toLowerCase(Locale.ROOT);
        adminName = adminName.toLowerCase(Locale.ROOT);
        return str.startsWith(adminName) || adminName.startsWith(str);
    }
}
