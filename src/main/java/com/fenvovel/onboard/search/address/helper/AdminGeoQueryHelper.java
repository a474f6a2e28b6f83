/*
 * Builds Lucene boolean queries that match documents lying near a location by geohash cell.
 * getNearbyGeoQuery ORs the nearest-cell query from getNearestGeohashQuery with one admin-geohash
 * clause per requested distance. Every clause is SHOULD, so a document that hits any one cell
 * matches the whole query.
 */
package com.fenvovel.onboard.search.address.helper;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.lucene.core.builder.term.GeoHashTermBuilder;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.search.commons.geohash.CommonGeoHashUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class AdminGeoQueryHelper
{

    /**
     * An empty distances array leaves only the nearest-cell clause. Each distance is cast to float
     * before its cell list is built, and the list is copied into a new ArrayList for
     * createGeohashQuery.
     */
    public static Query getNearbyGeoQuery(GeoCode location, double[] distances)
    {
        BooleanQuery geoOrQuery = new BooleanQuery();
        geoOrQuery.add(getNearestGeohashQuery(location.getLatitude(), location.getLongitude()),
                BooleanClause.Occur.SHOULD);
        for (int i = 0; i < distances.length; i++)
        {
            Collection<String> geoHashList = GeoHashTermBuilder.getGeoHasheList(location, (float) distances[i], 5);
            geoOrQuery.add(
                    LuceneQueryHelper.createGeohashQuery(new ArrayList<>(geoHashList),
                            AddressSchema.STR_INDEXED_ADMIN_GEOHASH.getField()), BooleanClause.Occur.SHOULD);
        }

        return geoOrQuery;
    }

    /**
     * ORs a query on the point's own geohash with one on the cells from
     * getAdjacentGeoHashInclusive. Both use createPoiGeohashQuery, whereas the distance clauses in
     * getNearbyGeoQuery target the admin geohash field.
     */
    public static Query getNearestGeohashQuery(final double lat, final double lon)
    {
        BooleanQuery geoQuery = new BooleanQuery();

        String geoHash = CommonGeoHashUtils.getGeoHash(lat, lon, 5);
        geoQuery.add(LuceneQueryHelper.createPoiGeohashQuery(Arrays.asList(geoHash)), BooleanClause.Occur.SHOULD);

        geoQuery.add(LuceneQueryHelper.createPoiGeohashQuery(CommonGeoHashUtils.getAdjacentGeoHashInclusive(lat, lon,
                5)), BooleanClause.Occur.SHOULD);

        return geoQuery;
    }
}
