/*
 * Template for street queries narrowed by the request's search scope. buildQuery needs a non-empty
 * street clause from the subclass and adds the cross-street clause when there is one.
 * buildAdminScopeQuery then narrows by scope. NEAR_BY stores a geohash query around the anchor
 * point on the context's AddressSearchQuery instead of the returned query. IN_ADMIN adds
 * admin-name clauses, with alternatives when the request has multi admins, plus optional
 * reference-city clauses. COUNTRY_WIDE requires the country term. Per-country
 * AdminConfigurationHelper switches decide which admin levels are used. Subclasses supply the
 * street, cross-street and postal-code queries and may override the city query.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.lucene.core.builder.query.CityQueryBuilder;
import com.fenvovel.lucene.core.builder.query.CountryQueryBuilder;
import com.fenvovel.lucene.core.builder.query.CountyQueryBuilder;
import com.fenvovel.lucene.core.builder.query.GeoHashQueryBuilder;
import com.fenvovel.lucene.core.builder.query.LocalityQueryBuilder;
import com.fenvovel.lucene.core.builder.query.NeighbourhoodQueryBuilder;
import com.fenvovel.lucene.core.builder.query.StateQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.helper.StreetRegionConfigHelper;
import com.fenvovel.onboard.search.address.lucene.AddressSearchQuery;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public abstract class AbstractStreetQueryBuilder extends QueryBuilder {

    /**
     * @inheritDoc
     */
    @Override
    public Query buildQuery(GeoCodingRequest request, GeoCodingContext context) throws QueryBuildFaildException {

        StdAddress address = request.getStdAddress();
        String streetSchemaName = AddressSchema.getStreetSchemaName();
        ACCountry country = address.getCountry();
        List<ACLanguage> searchedLangs = context.getSearchedACLanguage();

        org.apache.lucene.search.BooleanQuery retQuery = new org.apache.lucene.search.BooleanQuery();
        Query streetQuery = this.buildStreetQuery(address, streetSchemaName, searchedLangs);
        // A street query whose string form is empty counts as missing, so the whole build returns
        // null.
        if (streetQuery == null || StringUtils.isEmpty(streetQuery.toString())) {
            return null;
        }
        retQuery.add(streetQuery, Occur.MUST);

        if (null != address.getXstreet()) {
            Query xStreetQuery = this.buildXstreetQuery(address, streetSchemaName, searchedLangs);
            if (null != xStreetQuery) {
                // A null cross-street clause is skipped without failing the build.
                retQuery.add(xStreetQuery, Occur.MUST);
            }
        }

        // The scope is applied after the street clauses. For NEAR_BY it adds nothing to retQuery
        // itself.
        buildAdminScopeQuery(request, context, retQuery);

        // deduplication 
        return this.deduplicateClauses(retQuery);
    }

    public void buildAdminScopeQuery(GeoCodingRequest request, GeoCodingContext context, BooleanQuery retQuery)
            throws QueryBuildFaildException {
        GeoCodingRequest.SearchScope searchScope = request.getScope();

        StdAddress address = request.getStdAddress();
        String streetSchemaName = AddressSchema.getStreetSchemaName();
        ACCountry country = address.getCountry();
        List<ACLanguage> searchedLangs = context.getSearchedACLanguage();

        // The scope must be non-null, because a switch on a null enum throws NullPointerException.
        switch (searchScope) {
        case NEAR_BY:
            /* build geohash query */
            GeoCode anchorpoint = request.getAnchorpoint();
            float radiusInKM = request.getSearchRadius();
            Query geohashQuery = GeoHashQueryBuilder.buildPrefixTermQuery(this.geohashFieldName, anchorpoint,
                    STREET_GEOHASH_LEN, radiusInKM, streetSchemaName);

            AddressSearchQuery addressSearchQuery = context.getAddressSearchQuery();
            // The geohash restriction is kept on the context's search object rather than added as
            // a clause of retQuery.
            addressSearchQuery.setGeoHashQuery(geohashQuery);
            break;
        case IN_ADMIN:
            this.addAdminQuery(request, context, address, streetSchemaName, country, searchedLangs, retQuery);
            break;
        case COUNTRY_WIDE:
            Query countryQuery = CountryQueryBuilder.buildTermQuery(address, streetSchemaName);
            retQuery.add(countryQuery, Occur.MUST);
            break;
        // Any other scope value adds no restriction.
        default:
            break;
        }
    }

    /**
     * Adds the admin query of the address, or of any of the request's multi admins, followed by the optional
     * reference city center query.
     */
    protected void addAdminQuery(GeoCodingRequest request, GeoCodingContext context, StdAddress address,
            String streetSchemaName, ACCountry country, List<ACLanguage> searchedLangs, BooleanQuery retQuery)
            throws QueryBuildFaildException {
        // If the address's own admin query is empty, no admin clause is added at all and the multi
        // admins are ignored.
        BooleanQuery adminQuery = this.buildAdminQuery(address, streetSchemaName, country, searchedLangs);
        if (adminQuery.clauses().size() > 0) {
            // With multi admins, the address's admin query and each non-empty multi-admin query
            // become SHOULD alternatives inside one required group. Example: city A on the address
            // and city B in a multi admin require A or B.
            if (CollectionUtils.isNotEmpty(request.getStdMultiAdmins())) {
                BooleanQuery multiAdminQuery = new BooleanQuery();
                multiAdminQuery.add(adminQuery, Occur.SHOULD);
                for (StdAddress addr : request.getStdMultiAdmins()) {
                    adminQuery = this.buildAdminQuery(addr, streetSchemaName, country, searchedLangs);
                    if (adminQuery.clauses().size() > 0) {
                        multiAdminQuery.add(adminQuery, Occur.SHOULD);
                    }
                }
                retQuery.add(multiAdminQuery, Occur.MUST);
            } else {
                retQuery.add(adminQuery, Occur.MUST);
            }
        }

        // Reference city centers are considered whether or not any admin clause was added.
        addReferenceCenterQuery(context, streetSchemaName, retQuery);
    }

    protected BooleanQuery buildAdminQuery(StdAddress address, String streetSchemaName, ACCountry country,
            List<ACLanguage> searchedLangs) throws QueryBuildFaildException {
        BooleanQuery retQuery = new BooleanQuery();

        // city and localiy logical
        Admin localityAdmin = address.getLocality();
        Admin cityAdmin = address.getCity();
        // When the city and locality share the same non-blank original name, either one may match.
        // The per-country switches are not checked in this branch.
        if (cityAdmin != null && localityAdmin != null && StringUtils.isNotBlank(cityAdmin.getOriginalName())
                && cityAdmin.getOriginalName().equals(localityAdmin.getOriginalName())) {
            BooleanQuery localityCityQuery = new BooleanQuery();
            localityCityQuery.add(LocalityQueryBuilder.buildTermQuery(address, searchedLangs, streetSchemaName), Occur.SHOULD);
            localityCityQuery.add(this.buildCityQuery(address, searchedLangs, streetSchemaName), Occur.SHOULD);
            retQuery.add(localityCityQuery, Occur.MUST);
        } else {
            // Otherwise the locality and the city are each required only when present and enabled
            // for the country.
            if (null != localityAdmin && AdminConfigurationHelper.getInstance().isEnable(country,
                    AddressSchema.STR_INDEXED_LOCALITY.getField())) {
                retQuery.add(LocalityQueryBuilder.buildTermQuery(address, searchedLangs, streetSchemaName), Occur.MUST);
            }
            if (null != cityAdmin && AdminConfigurationHelper.getInstance().isEnable(country,
                    AddressSchema.STR_INDEXED_CITY.getField())) {
                retQuery.add(this.buildCityQuery(address, searchedLangs, streetSchemaName), Occur.MUST);
            }
        }

        // neighbourhood
        if (null != address.getNeighbourhood() && AdminConfigurationHelper.getInstance().isEnable(country,
                AddressSchema.STR_INDEXED_NEIGHBOURHOOD.getField())) {
            Query neighbourhoodQuery = NeighbourhoodQueryBuilder.buildTermQuery(address, searchedLangs,
                    streetSchemaName);
            retQuery.add(neighbourhoodQuery, Occur.MUST);
        }

        // postalcode
        if (null != address.getPostalcode() && AdminConfigurationHelper.getInstance().isEnable(country,
                AddressSchema.STR_INDEXED_POSTALCODE.getField())) {
            Query postalcodeQuery = this.buildPostalCodeQuery(address, streetSchemaName);
            retQuery.add(postalcodeQuery, Occur.MUST);
        }

        // add county query
        if (null != address.getCounty() && AdminConfigurationHelper.getInstance().isEnable(country,
                AddressSchema.STR_INDEXED_COUNTY.getField())) {
            Query countyQuery = CountyQueryBuilder.buildTermQuery(address, searchedLangs, streetSchemaName);
            retQuery.add(countyQuery, Occur.MUST);
        }

        // add state query
        NormalizeName normalizeName = address.getState();
        // The state is required only when its body is non-blank, state search is enabled for the
        // country, and the country is configured as a sub-region. Because the country's ISO2 name
        // is read last, it is reached only after the other checks pass.
        if ((null != normalizeName && StringUtils.isNotBlank(normalizeName.getBody()) && AdminConfigurationHelper
                .getInstance().isEnable(country, AddressSchema.STR_INDEXED_STATE.getField())
                && StreetRegionConfigHelper.isCountrySubRegion(country.getIso2Name()))) {
            Query stateQuery = StateQueryBuilder.buildExactQuery(address, streetSchemaName);
            retQuery.add(stateQuery, Occur.MUST);
        }

        // The result can have no clauses, which is why callers check the clause count before using
        // it.
        return retQuery;
    }

    /**
     * Adds an optional geohash clause for each reference city center of the context.
     */
    private void addReferenceCenterQuery(GeoCodingContext context, String streetSchemaName, BooleanQuery retQuery)
            throws QueryBuildFaildException {
        // Each reference center adds one SHOULD prefix clause with radius 0. The whole group is
        // added as SHOULD, so it can affect the score but does not filter.
        BooleanQuery refCityQuery = new BooleanQuery();
        List<GeoCode> refCityCenter = context.getRefCityCenter();
        if (CollectionUtils.isNotEmpty(refCityCenter) && refCityCenter.size() > 0) {
            for (GeoCode rfCode : refCityCenter) {
                Query geocodeQuery = GeoHashQueryBuilder.buildPrefixTermQuery(AddressSchema.STR_INDEXED_STREET_GEOHASH,
                        rfCode, STREET_GEOHASH_LEN, 0f, streetSchemaName);
                refCityQuery.add(geocodeQuery, Occur.SHOULD);
            }

        }

        // When there are no reference centers, the empty group is left out.
        if (refCityQuery.clauses().size() > 0) {
            retQuery.add(refCityQuery, Occur.SHOULD);
        }
    }

    /**
     * The default uses CityQueryBuilder. Overriding it also changes the shared locality-city
     * branch of buildAdminQuery.
     */
    protected Query buildCityQuery(StdAddress address, List<ACLanguage> searchedLangs, String streetSchemaName)
            throws QueryBuildFaildException {
        return CityQueryBuilder.buildTermQuery(address, searchedLangs, streetSchemaName);
    }

    /**
     * Must return the street clause. A null result, or one whose string form is empty, makes
     * buildQuery return null.
     */
    protected abstract Query buildStreetQuery(StdAddress address, String streetSchemaName,
            List<ACLanguage> searchedLangs) throws QueryBuildFaildException;

    /**
     * Called only when the address has a cross street. Returning null adds no clause.
     */
    protected abstract Query buildXstreetQuery(StdAddress address, String streetSchemaName,
            List<ACLanguage> searchedLangs) throws QueryBuildFaildException;

    /**
     * Called only when the address has a postal code and postal-code search is enabled for the
     * country. The result is added as required.
     */
    protected abstract Query buildPostalCodeQuery(StdAddress address, String streetSchemaName)
            throws QueryBuildFaildException;

}
