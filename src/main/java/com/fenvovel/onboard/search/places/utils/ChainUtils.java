/*
 * Checks whether a named chain has any entry within a distance of a point, using the chain
 * searcher. It turns the point and radius into geohash cells and requires both a geohash match and
 * a chain-name match. It returns false when no searcher is available or when building or running
 * the query throws IOException.
 */
package com.fenvovel.onboard.search.places.utils;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.search.places.commands.utils.PlaceGeoQueryHelper;
import com.fenvovel.onboard.search.searchers.ChainSearcher;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class ChainUtils {
    private ChainUtils() {

    }

    /**
     * Chain nearby or not
     */
    public static boolean hasChainNameNearby(String chain, GeoPoint location, double distance) {
        ChainSearcher chainSearcher = SearcherFactory.getChainSearcher();
        if (null == chainSearcher) {
            return false;
        }

        // The cells are computed before the try block, so the location must be non-null even when
        // the search itself would fail.
        List<String> hashList = PlaceGeoQueryHelper.getGeohashList(distance, location.getLat(), location.getLon());
        try {
            // Both sub-queries are MUST clauses, so a hit needs the chain name and one of the
            // nearby cells on the same document.
            BooleanQuery booleanQuery = new BooleanQuery();
            Query geohashQuery = chainSearcher.buildGeoQuery(hashList);
            booleanQuery.add(geohashQuery, BooleanClause.Occur.MUST);
            Query chainNameQuery = chainSearcher.buildChainNameQuery(chain);
            booleanQuery.add(chainNameQuery, BooleanClause.Occur.MUST);
            return chainSearcher.hasQuery(booleanQuery);
        } catch (IOException e) {

        }
        return false;
    }
}
