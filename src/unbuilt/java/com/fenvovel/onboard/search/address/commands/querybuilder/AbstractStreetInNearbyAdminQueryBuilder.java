/*
 * Builds a street-search query whose hits must lie near the centers of the address's city or
 * postal code, rather than inside those admin areas by name. buildQuery requires the street term
 * supplied by the subclass and adds the cross-street term when one is present and built. It then
 * asks the admin searcher for city and zip centers and turns them into geohash prefix queries. If
 * neither lookup yields a center, the method returns null, so no query is built without a
 * geographic anchor.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.lucene.core.builder.query.GeoHashQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.utils.QueryUtil;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public abstract class AbstractStreetInNearbyAdminQueryBuilder extends QueryBuilder {
    @Override
    public org.apache.lucene.search.Query buildQuery(GeoCodingRequest request, GeoCodingContext searchContext)
            throws QueryBuildFaildException {
        StdAddress stdAddr = request.getStdAddress();
        String schemaName = AddressSchema.getStreetSchemaName();
        List<ACLanguage> acLangs = searchContext.getSearchedACLanguage();
        BooleanQuery query = new BooleanQuery();

        Query streetQuery = buildStreetQuery(stdAddr, schemaName, acLangs);
        query.add(streetQuery, BooleanClause.Occur.MUST);
        if (null != stdAddr.getXstreet()) {
            Query xstreetQuery = buildXstreetQuery(stdAddr, schemaName, acLangs);
            if (null != xstreetQuery) {
                query.add(xstreetQuery, BooleanClause.Occur.MUST);
            }
        }

        Admin city = stdAddr.getCity();
        PostalCode postalCode = stdAddr.getPostalcode();
        List<Query> geoHashQueries = new ArrayList<Query>();

        //geohash queries around the city centers and the zip center
        if (city != null) {
            // City centers are looked up using the request and the country parsed from the
            // request's raw address, not from the standardized address. All returned centers go
            // into a single geohash query.
            List<GeoCode> cityCenter = AddressSearcherFactory.getAddressAdminSearcher().getCityCenters(request,
                    ACCountry.parse(request.getAddress().getCountry()));
            if (CollectionUtils.isNotEmpty(cityCenter)) {
                Query geocodeQuery = GeoHashQueryBuilder.buildPrefixTermQuery(geohashFieldName, cityCenter,
                        STREET_GEOHASH_LEN, request.getSearchRadius(), AddressSchema.getStreetSchemaName());
                geoHashQueries.add(geocodeQuery);
            }
        }
        if (postalCode != null) {
            List<GeoCode> zipCenter = AddressSearcherFactory.getAddressAdminSearcher().getZipCenters(
                    postalCode.getOriginalName(),request.getAddress().getState(),
                    ACCountry.parse(request.getAddress().getCountry()));
            if (CollectionUtils.isNotEmpty(zipCenter)) {
                // Only the first zip center is used, with the request's search radius.
                Query geocodeQuery = GeoHashQueryBuilder.buildPrefixTermQuery(geohashFieldName, zipCenter.get(0),
                        STREET_GEOHASH_LEN, request.getSearchRadius(), AddressSchema.getStreetSchemaName());
                geoHashQueries.add(geocodeQuery);
            }
        }
        if (CollectionUtils.isEmpty(geoHashQueries)) {
            return null;
        }

        // The geohash queries are joined by QueryUtil with SHOULD occurrence, and that combined
        // query is added as one required clause.
        query.add(QueryUtil.combineQueryTogether((BooleanClause.Occur.SHOULD), geoHashQueries), BooleanClause.Occur.MUST);
        return query;
    }

    /**
     * Subclasses supply the street term. Its result is added as a required clause.
     */
    protected abstract Query buildStreetQuery(StdAddress stdAddr, String schemaName, List<ACLanguage> acLangs)
            throws QueryBuildFaildException;

    /**
     * Returning null leaves the cross-street out of the query.
     */
    protected abstract Query buildXstreetQuery(StdAddress stdAddr, String schemaName, List<ACLanguage> acLangs)
            throws QueryBuildFaildException;
}
