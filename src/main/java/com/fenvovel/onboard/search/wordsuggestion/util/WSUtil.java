/*
 * Provides two helpers: the distance from an anchor to the center of a geohash cell, and query
 * normalization through a Lucene analyzer. normalizeQuery pairs the raw query with its normalized
 * form in a WSEntityQuery.
 */
package com.fenvovel.onboard.search.wordsuggestion.util;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.wordsuggestion.analyzer.WSNameNormalizeAnalyzer;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSEntityQuery;

import java.io.IOException;
import java.io.StringReader;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.util.IOUtils;

public class WSUtil {

    public static double getDistance(String geoHash, GeoPoint anchor) {
        // Measures to the cell's center, not its nearest edge.
        GeoPoint center = GeohashHelper.getCenter(geoHash);
        return GeohashHelper.calDistance(GeohashHelper.geoPoint2Spatial4jPoint(anchor),
                GeohashHelper.geoPoint2Spatial4jPoint(center));
    }

    public static WSEntityQuery normalizeQuery(String oldQuery) {
        String normalizedQuery = normalize(oldQuery);
        return new WSEntityQuery(oldQuery, normalizedQuery);
    }

    public static String normalize(String oldQuery) {
        String normalizeQuery;
        StringReader sr = new StringReader(oldQuery);
        TokenStream ts = null;
        normalizeQuery = null;
        WSNameNormalizeAnalyzer analyzer = null;
        try {
            analyzer = new WSNameNormalizeAnalyzer();
            ts = analyzer.tokenStream("", sr);
            CharTermAttribute attr = ts.addAttribute(CharTermAttribute.class);
            // reset, the token loop, end and close follow the TokenStream call order Lucene
            // requires.
            ts.reset();

            while (ts.incrementToken()) {
                // Each token overwrites the previous one, so only the final token's text is kept.
                normalizeQuery = attr.toString();
            }
            ts.end();
        } catch (IOException e) {

        } finally {
            // Closes both the stream and the analyzer, suppressing any errors from closing.
            IOUtils.closeWhileHandlingException(ts, analyzer);
        }
        // This is null when the analyzer emits no tokens; after an IOException, it holds the last
        // token read before the failure, or null.
        return normalizeQuery;
    }
}
