/*
 * Runs POI queries against the POI searcher and turns the hit documents into POI objects for a
 * locale. buildQuery combines the non-empty poi name, city and postal code of a tagged query into
 * one all-must query. getPoiList chains build, search and retrieval, and hasPoi only tests for a
 * hit within a radius. Each search step is timed with a push and pop on STimer. A missing searcher
 * or an IOException yields an empty list or false instead of an error.
 */
package com.fenvovel.onboard.search.places.utils;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.search.autosuggest.commands.multibox.util.GeohashUtil;
import com.fenvovel.onboard.search.places.commands.utils.PlaceGeoQueryHelper;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedQuery;
import com.fenvovel.search.cose.common.utils.lucene.DocIdsCollector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class PoiUtils {
    public static List<Document> search(Query query, int hits) {
        // The push here and the pop below stay paired on every path, because the IOException is
        // caught inside and never leaves the method.
        STimer.push("PoiUtils search: " + query.toString());
        List<Document> ret = new ArrayList<>();
        POISearcher poiSearcher = SearcherFactory.getPoiSearcher();
        // The collector is sized by hits, which caps how many documents come back; a missing
        // searcher or a failed retrieval returns the empty list.
        DocIdsCollector docIdsCollector = new DocIdsCollector(hits);
        if (null != poiSearcher) {
            try {
                ret = poiSearcher.retrieveDocs(query, docIdsCollector);
            } catch (IOException e) {

            }
        }
        STimer.pop();
        return ret;
    }

    public static List<POI> retrievePOIs(Collection<Document> docs, Locale locale) {
        // docs must be non-null because its size goes into the timer label before any null check.
        STimer.push("PoiUtils doc retrieveal: " + docs.size() + " documents");
        POISearcher poiSearcher = SearcherFactory.getPoiSearcher();
        List<POI> ret = new ArrayList<>();
        if (null != poiSearcher) {
            try {
                ret = poiSearcher.retrievePois(docs, locale);
            } catch (IOException e) {

            }
        }
        STimer.pop();
        return ret;
    }

    public static boolean hasPoi(TaggedQuery poiQuery, GeoPoint location, double distance) {
        BooleanQuery booleanQuery = new BooleanQuery();
        // The POI part and the geohash part are both MUST clauses, so a hit needs the tagged
        // fields and one of the cells around the point.
        Query poiQurey = buildQuery(poiQuery);
        booleanQuery.add(poiQurey, BooleanClause.Occur.MUST);

        // Cells come from the same radius helper the other place utilities use, and they are
        // matched on the GEOHASH field.
        Query geoQuery = GeohashUtil.convert2Query(PlaceGeoQueryHelper
                .getGeohashList(distance, location.getLat(), location.getLon()), "GEOHASH");
        booleanQuery.add(geoQuery, BooleanClause.Occur.MUST);

        POISearcher poiSearcher = SearcherFactory.getPoiSearcher();
        // The query is built before this check, so a missing searcher still costs the analysis
        // work, then returns false.
        if (null == poiSearcher) {
            return false;
        }
        try {
            return poiSearcher.hasHit(booleanQuery);
        } catch (IOException e) {
        }
        return false;

    }

    public static Query buildQuery(TaggedQuery taggedQuery) {
        BooleanQuery query = new BooleanQuery();
        String poi_name = taggedQuery.getPoiName();
        // Each present field adds a MUST clause; a tagged query with only a city, for example,
        // gives a one-clause query. With all three fields empty the BooleanQuery has no clauses,
        // and in Lucene it then matches nothing.
        if (StringUtils.isNotEmpty(poi_name)) {
            query.add(buildPoiNameExactQuery(poi_name), BooleanClause.Occur.MUST);
        }
        String city = taggedQuery.getCity();
        if (StringUtils.isNotEmpty(city)) {
            query.add(buildCityNameExactQuery(city), BooleanClause.Occur.MUST);
        }
        String postcode = taggedQuery.getPostalCode();
        if (StringUtils.isNotEmpty(postcode)) {
            query.add(buildPostalCodeExactQuery(postcode), BooleanClause.Occur.MUST);
        }
        return query;
    }

    public static List<POI> getPoiList(TaggedQuery taggedQuery, Locale locale, int hits) {
        Query query = buildQuery(taggedQuery);
        // search and retrievePOIs each swallow their failures, so an empty list here can mean no
        // match, no searcher or an IOException.
        List<Document> documents = search(query, hits);
        return PoiUtils.retrievePOIs(documents, locale);
    }

    public static Query buildPoiNameExactQuery(String poiName) {
        // Stays an empty BooleanQuery when the analyzer-based term query throws IOException.
        Query query = new BooleanQuery();
        try {
            query = LuceneQueryHelper.createExactTermQuery(
                    poiName, "NAME_EXACT",
                    SchemaPlaceQueryBuilder.getInstance().getQueryAnalyzer());
        } catch (IOException e) {

        }
        return query;
    }

    public static Query buildCityNameExactQuery(String cean_name) {
        // Each analysed term of the city must match; if analysis yields no terms or throws, the
        // empty query is returned. Added as a MUST clause in buildQuery, that empty query makes
        // the whole tagged query match nothing.
        BooleanQuery query = new BooleanQuery();
        try {
            List<Term> termList = SchemaPlaceQueryBuilder.getInstance().getTermList("CITY", cean_name);
            if (CollectionUtils.isNotEmpty(termList)) {
                for (Term term : termList) {
                    query.add(new TermQuery(term), BooleanClause.Occur.MUST);
                }
            }
        } catch (IOException e) {

        }
        return query;
    }

    public static Query buildPostalCodeExactQuery(String postcode) {
        // The empty BooleanQuery is the fallback when building the exact postal-code match throws
        // IOException.
        Query query = new BooleanQuery();
        try {
            query = SchemaPlaceQueryBuilder.getInstance().getExactMatchQuery(postcode, "POSTALCODE");
        } catch (IOException e) {

        }
        return query;
    }
}
