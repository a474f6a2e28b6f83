/*
 * Builds one fuzzy name query for Chinese-language place searches and limits it to the area around
 * the search point. The inherited flow asks isSkipped first. When the command runs, buildQuery
 * wraps a Lucene FuzzyQuery on the NAME_EXACT field in a location filter and returns it as a
 * one-element SearchQuery list. That filter uses the geohash cells near the request coordinates
 * and the request's admin value. generateWhatQuery returns null because buildQuery does not call
 * it.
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

public class ChineseFuzzySearchCommand extends FuzzySearchCommand
{
    /**
     * Geohash precision for the neighbouring cells. A 4-character cell is roughly 39 by 20 km, so
     * the filter spans that cell plus its neighbours.
     */
    private static final int GEOHASH_LEN = 4;

    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest request, PlaceSearchContext context) throws IOException
    {
        Analyzer analyzr = POISearcher.getSchemaPlaceQueryBuilder().getQueryAnalyzer();
        Query whatQuery = getChineseFuzzyMatchQuery(request.getQuery(), analyzr);

        Query what = POISearcher.getSchemaPlaceQueryBuilder()
                .getLocationFilteredQuery(whatQuery,
                        GeohashHelper.getAdjacentGeohashes(request.getSearchLat(), request.getSearchLon(), GEOHASH_LEN),
                        request.getAdmin());

        SearchQuery sQuery = new SearchQuery(what, 100, 2000L);

        return Arrays.asList(sQuery);
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
            ContextWrapper<PlaceSearchContext> contextWrapper,
            ResponseWrapper<PlaceSearchResponse> responseWrapper)
    {
        // Skips when the parent skips, when the query was identified as a brand tag, or when "CHI"
        // is not among the query languages. It also skips queries of three characters or fewer, so
        // a 3-character query is skipped and a 4-character one runs.
        return super.isSkipped(requestWrapper, contextWrapper, responseWrapper) || contextWrapper.getContext().getQueryIdentifier().matchBrandTag()
                || !contextWrapper.getContext().getQueryLangs().contains("CHI") || requestWrapper.getRequest().getQuery().length() <= 3;
    }

    private static Query getChineseFuzzyMatchQuery(String what, Analyzer analyzer) throws IOException
    {
        return getChineseEntireFuzzyMatchQuery(what, analyzer);
    }

    private static Query getChineseEntireFuzzyMatchQuery(String what, Analyzer analyzer) throws IOException
    {
        // The whole query string becomes one unanalysed term, so the entire name is compared
        // against NAME_EXACT. The match allows edit distance 1 and prefix length 0, so any
        // character may differ. It uses at most 100 term expansions and does not count
        // transpositions as single edits.
        return new FuzzyQuery(new Term("NAME_EXACT", what), 1, 0, 100, false);
    }

    @Override
    protected Query generateWhatQuery(PlaceSearchRequest request, PlaceSearchContext context) throws IOException
    {
        return null; // not used, buildQuery is overridden
    }
}
