/*
 * Runs a one-edit fuzzy match of the whole query against the exact-name field, limited to a
 * geohash area around the search point. It applies to Chinese queries longer than three characters
 * that do not match a brand tag. buildQuery builds the fuzzy query, then wraps it in a location
 * filter over the length-4 geohash cells from GeohashHelper and the request's admin value.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.query.SearchQuery;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.searchers.POISearcher;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.Query;

public class ChineseFuzzySearchCommand extends FuzzySearchCommand {
    /*
     * Geohash prefix length of the searched area
     * 6: 0.61km*1.22km, 5: 4.9km*4.9km, 4: 39*19km, 3: 156*156km
     */
    private static final int GEOHASH_LEN = 4;

    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest input, PlaceSearchContext context) throws IOException {
        Analyzer queryAnalyzer = POISearcher.getSchemaPlaceQueryBuilder().getQueryAnalyzer();
        String originalQuery = input.getQuery();
        Query firstFuzzyQuery = getChineseFuzzyMatchQuery(originalQuery, queryAnalyzer);
        double searchLat = input.getSearchLat();
        double searchLon = input.getSearchLon();
        List<String> searchArea = GeohashHelper.getAdjacentGeohashes(searchLat, searchLon, GEOHASH_LEN);
        Query queryWithGeoHash = POISearcher.getSchemaPlaceQueryBuilder().getLocationFilteredQuery(firstFuzzyQuery, searchArea,
                input.getAdmin());

        return Arrays.asList(
                new SearchQuery(queryWithGeoHash, 100, 600L));
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> request,
            ContextWrapper<PlaceSearchContext> context,
            ResponseWrapper<PlaceSearchResponse> response) {
        if (super.isSkipped(request, context, response)) return true;
        if (context.getContext().getQueryIdentifier().matchBrandTag()) return true;
        if (!context.getContext().getQueryLangs().contains("CHI"))
            return true;
        // Length is counted in Java chars, so a three-character Chinese query is skipped and a
        // four-character one runs.
        if (request.getRequest().getQuery().length() <= 3)
            return true;
        return false;
    }

    private static Query getChineseFuzzyMatchQuery(String fuzzySearchKeyword, Analyzer analyzer) throws IOException {
        return getChineseEntireFuzzyMatchQuery(fuzzySearchKeyword, analyzer);
    }

    private static Query getChineseEntireFuzzyMatchQuery(String keyword, Analyzer analyzer) throws IOException {
        // The keyword goes in as a single unanalyzed Term, so it must lie within one edit of a
        // NAME_EXACT term. Prefix length 0 lets the edit fall anywhere, at most 100 terms are
        // expanded, and with transpositions off a swapped pair counts as two edits.
        return new FuzzyQuery(new Term("NAME_EXACT", keyword), 1, 0, 100, false);
    }
}
