package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.lucene.core.builder.query.GeoHashQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * This is an implement of {@link QueryBuilder} that matches interchange streets around the anchor point.
 */
public class InterchangeQueryBuild extends QueryBuilder {

    /**
     * This method should be invoked once a geocoding.
     *
     * @param request geocoding request.
     * @param context geocoding context.
     * @return query object build by geodecoding request.
     * @throws QueryBuildFaildException if build query failed.
     */
    @Override
    public Query buildQuery(GeoCodingRequest request, GeoCodingContext context) throws QueryBuildFaildException {

        // Both clauses are MUST, so only interchange streets inside the search radius match.
        BooleanQuery query = new BooleanQuery();
        // A TermQuery is not analyzed, so the indexed street type must be exactly "interchange".
        query.add(new TermQuery(new Term(AddressSchema.STR_INDEX_STREET_TYPE.getField(), "interchange")), BooleanClause.Occur.MUST);
        //geocode must match
        GeoCode anchorpointGeoCode = request.getAnchorpoint();

        float searchRadiusInMeter = request.getSearchRadius();
        String schemaName = AddressSchema.getStreetSchemaName();

        // The match is a geohash prefix match around the anchor point. The field name and
        // STREET_GEOHASH_LEN come from the superclass, and the radius is the request's value in
        // meters.
        Query geoQuery = GeoHashQueryBuilder.buildPrefixTermQuery(geohashFieldName, anchorpointGeoCode, STREET_GEOHASH_LEN, searchRadiusInMeter,
                schemaName);

        query.add(geoQuery, BooleanClause.Occur.MUST);
        return query;
    }
}
