/*
 * Builds a street-search query that confines a street (and optional cross-street) match by area.
 * When the request has no admin, the street must fall in a geohash area around the request's
 * anchor point. Otherwise the address's locality, city, postal code, county and state terms are
 * required, each gated by the country's indexing settings, and reference city centers from the
 * context add an optional geohash boost. Subclasses supply the street, cross-street and
 * postal-code terms through the three abstract methods.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.lucene.core.builder.query.CityQueryBuilder;
import com.fenvovel.lucene.core.builder.query.CountyQueryBuilder;
import com.fenvovel.lucene.core.builder.query.GeoHashQueryBuilder;
import com.fenvovel.lucene.core.builder.query.LocalityQueryBuilder;
import com.fenvovel.lucene.core.builder.query.StateQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.helper.StreetRegionConfigHelper;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public abstract class AbstractStreetQueryBuilder extends QueryBuilder {
    @Override
    public Query buildQuery(GeoCodingRequest request, GeoCodingContext context) throws QueryBuildFaildException {
        StdAddress stdAddr = request.getStdAddress();
        String schemaName = AddressSchema.getStreetSchemaName();
        ACCountry country = stdAddr.getCountry();
        List<ACLanguage> acLanguages = context.getSearchedACLanguage();
        BooleanQuery query = new BooleanQuery();

        // A null street query leaves nothing to search for, so the build returns null before any
        // admin work.
        Query streetQuery = buildStreetQuery(stdAddr, schemaName, acLanguages);
        if (streetQuery == null) {
            return null;
        }
        query.add(streetQuery, BooleanClause.Occur.MUST);

        if (null != stdAddr.getXstreet()) {
            Query xstreetQuery = buildXstreetQuery(stdAddr, schemaName, acLanguages);
            if (null != xstreetQuery) {
                query.add(xstreetQuery, BooleanClause.Occur.MUST);
            }
        }

        //without admin, limit the street to the area around the anchor point
        if (request.isNoAdmin()) {
            // This branch ignores every admin field of the address and uses only the anchor point
            // and the request's search radius.
            GeoCode geoCode = request.getAnchorpoint();
            float radius = request.getSearchRadius();
            Query geocodeQuery = GeoHashQueryBuilder.buildPrefixTermQuery(geohashFieldName, geoCode, STREET_GEOHASH_LEN,
                    radius, schemaName);

            query.add(geocodeQuery, BooleanClause.Occur.MUST);
        }
        else {
            BooleanQuery adminQuery = new BooleanQuery();
            Admin locality = stdAddr.getLocality();
            Admin city = stdAddr.getCity();
            // Same-name case: when city and locality share a non-blank original name, either term
            // is enough. For example, if both are "Springfield", a street indexed with that name
            // as its locality or as its city passes.
            if (city != null && locality != null && StringUtils.isNotBlank(city.getOriginalName())
                    && city.getOriginalName().equals(locality.getOriginalName())) {
                BooleanQuery localityOrCityQuery = new BooleanQuery();
                localityOrCityQuery.add(LocalityQueryBuilder.buildTermQuery(stdAddr, acLanguages, schemaName),
                        BooleanClause.Occur.SHOULD);
                localityOrCityQuery.add(CityQueryBuilder.buildTermQuery(stdAddr, acLanguages, schemaName),
                        BooleanClause.Occur.SHOULD);
                adminQuery.add(localityOrCityQuery, BooleanClause.Occur.MUST);

            }
            else {
                // When the names differ, locality and city are each required on their own, each
                // only if present and its indexing is enabled for the country.
                if (locality != null && AdminConfigurationHelper.isEnable(country,
                        AddressSchema.STR_INDEXED_LOCALITY.getField())) {
                    adminQuery.add(LocalityQueryBuilder.buildTermQuery(stdAddr, acLanguages, schemaName),
                            BooleanClause.Occur.MUST);
                }
                if (city != null && AdminConfigurationHelper.isEnable(country,
                        AddressSchema.STR_INDEXED_CITY.getField())) {
                    adminQuery.add(CityQueryBuilder.buildTermQuery(stdAddr, acLanguages, schemaName),
                            BooleanClause.Occur.MUST);
                }
            }

            if (stdAddr.getPostalcode() != null && AdminConfigurationHelper.isEnable(country,
                    AddressSchema.STR_INDEXED_POSTALCODE.getField())) {
                Query zipQuery = buildPostalCodeQuery(stdAddr, schemaName);
                adminQuery.add(zipQuery, BooleanClause.Occur.MUST);
            }
            if (null != stdAddr.getCounty() && AdminConfigurationHelper.isEnable(country,
                    AddressSchema.STR_INDEXED_COUNTY.getField())) {
                Query countyQuery = CountyQueryBuilder.buildTermQuery(stdAddr, acLanguages, schemaName);
                adminQuery.add(countyQuery, BooleanClause.Occur.MUST);
            }
            NormalizeName state = stdAddr.getState();
            // State restricts only when it is non-blank, state indexing is enabled, and
            // StreetRegionConfigHelper lists the country's ISO2 code as a sub-region country.
            if (null != state && StringUtils.isNotBlank(state.getBody()) && AdminConfigurationHelper.isEnable(country,
                    AddressSchema.STR_INDEXED_STATE.getField()) && StreetRegionConfigHelper.isCountrySubRegion(
                    country.getIso2Name())) {
                Query stateQuery = StateQueryBuilder.buildExactQuery(stdAddr, schemaName);
                adminQuery.add(stateQuery, BooleanClause.Occur.MUST);
            }

            BooleanQuery refCityQuery = new BooleanQuery();

            // Each reference city center becomes a SHOULD geohash prefix query on the street
            // geohash field. It is built with a radius of 0f, unlike the anchor branch, which
            // passes the request radius.
            List<GeoCode> refCityCenter = context.getRefCityCenter();
            if (CollectionUtils.isNotEmpty(refCityCenter) && refCityCenter.size() > 0) {
                for (GeoCode geoCode : refCityCenter) {
                    Query geocodeQuery = GeoHashQueryBuilder.buildPrefixTermQuery(
                            AddressSchema.STR_INDEXED_STREET_GEOHASH, geoCode, STREET_GEOHASH_LEN, 0f, schemaName);
                    refCityQuery.add(geocodeQuery, BooleanClause.Occur.SHOULD);
                }
            }

            // An empty BooleanQuery matches nothing, so adding it as MUST would drop every result.
            // It is added only when it has at least one clause.
            if (adminQuery.clauses().size() > 0) {
                query.add(adminQuery, BooleanClause.Occur.MUST);
            }
            // Because query already holds the required street clause, this SHOULD clause is
            // optional: streets near a reference city center rank higher, but others still match.
            if (refCityQuery.clauses().size() > 0) {
                query.add(refCityQuery, BooleanClause.Occur.SHOULD);
            }

        }

        return query;
    }

    /**
     * Returning null makes buildQuery return null.
     */
    protected abstract Query buildStreetQuery(StdAddress stdAddr, String schemaName, List<ACLanguage> acLanguages)
            throws QueryBuildFaildException;

    protected abstract Query buildXstreetQuery(StdAddress stdAddr, String schemaName, List<ACLanguage> acLanguages)
            throws QueryBuildFaildException;

    /**
     * Called only when a postal code is present and postal-code indexing is enabled for the
     * country. Its result is added as a required admin clause.
     */
    protected abstract Query buildPostalCodeQuery(StdAddress stdAddr, String schemaName)
            throws QueryBuildFaildException;
}
