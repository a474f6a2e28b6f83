/*
 * Classifies a point as URBAN or RURAL by counting POIs whose GEOHASH_5 term equals the point's
 * length-5 geohash.
 */
package com.fenvovel.onboard.search.places.queryunderstanding;

import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.io.IOException;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class PlaceDensitySniffer {

    static final int GEOHASH_LENGTH = 5;
    static final int DENSE_URBAN_COUNT_G5 = 500;

    public static PlaceDensitySniffer.PLACE_DENSITY sniffer(Double centerLat, Double centerLon) {
        String geoHash = GeohashHelper.getGeohash(centerLat, centerLon, GEOHASH_LENGTH);
        Query query = new TermQuery(new Term("GEOHASH_5", geoHash));
        try {
            // Strictly greater: exactly 500 hits, or an IOException, gives RURAL.
            return SearcherFactory.getPoiSearcher().hitNum(query) > DENSE_URBAN_COUNT_G5 ? PlaceDensitySniffer.PLACE_DENSITY.URBAN : PlaceDensitySniffer.PLACE_DENSITY.RURAL;
        } catch (IOException e) {
            return PlaceDensitySniffer.PLACE_DENSITY.RURAL;
        }
    }

    public static enum PLACE_DENSITY {
        URBAN,
        RURAL;

        private PLACE_DENSITY() {
        }
    }
}
