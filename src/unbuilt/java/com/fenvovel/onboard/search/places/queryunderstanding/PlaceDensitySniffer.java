/*
 * Classifies a location as URBAN or RURAL by counting indexed POIs in its length-5 geohash cell,
 * using the document frequency of the GEOHASH_5 term. More than 500 is URBAN; 500 or fewer, or an
 * IOException, is RURAL.
 */
package com.fenvovel.onboard.search.places.queryunderstanding;

import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.io.IOException;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;

public class PlaceDensitySniffer {
    static final int GEOHASH_LENGTH = 5;
    static final int DENSE_URBAN_COUNT_G5 = 500;

    public static enum PLACE_DENSITY {
        URBAN, RURAL;
    }

    public static PLACE_DENSITY sniffer(Double loc1, Double loc2) {
        IndexSearcher searcher = SearcherFactory.getPoiSearcher()
                .getIndexSearcher();
        // The geohash length must match the GEOHASH_5 field queried below, or the term would not
        // find the cell.
        String geohash = GeohashHelper.getGeohash(loc1, loc2, GEOHASH_LENGTH);

        try {
            if (searcher.getIndexReader().docFreq(
                    new Term("GEOHASH_5", geohash)) > DENSE_URBAN_COUNT_G5) {
                return PLACE_DENSITY.URBAN;
            } else {
                return PLACE_DENSITY.RURAL;
            }
        } catch (IOException e) {
            return PLACE_DENSITY.RURAL;
        }
    }

}
