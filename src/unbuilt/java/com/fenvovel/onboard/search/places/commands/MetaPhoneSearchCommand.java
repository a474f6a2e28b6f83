/*
 * Runs a phonetic (metaphone) place search near the search point with a fixed recall of 20. The
 * builder receives the raw query, the nearby geohash cells and the admin area together, so
 * location limits are part of the metaphone query itself rather than applied by a separate filter.
 * isSkipped applies the inherited rules and then excludes non-fuzzy, good-admin, category, brand
 * and non-English CN queries.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.query.SearchQuery;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.search.Query;

public class MetaPhoneSearchCommand extends PlaceSearchCommand {
    /**
     * Geohash precision handed to GeohashHelper.getAdjacentGeohashes to choose the cells around
     * the search point.
     */
    private static final int GEOHASH_LEN = 4;

    public MetaPhoneSearchCommand() {
        super(MatchType.METAPHONE, true);
    }

    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest request, PlaceSearchContext context) throws IOException {
        Query metaPhoneQuery;
        metaPhoneQuery = getSchemaPlaceQueryBuilder().getMetaphoneMatchQuery(Arrays.asList(request.getQuery()),
                GeohashHelper.getAdjacentGeohashes(request.getSearchLat(), request.getSearchLon(), GEOHASH_LEN),
                request.getAdmin());

        // Unlike the partial-word search, the recall here is fixed at 20 instead of coming from
        // the context.
        return Arrays.asList(new SearchQuery(metaPhoneQuery, 20));
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
                                ContextWrapper<PlaceSearchContext> contextWrapper,
                                ResponseWrapper<PlaceSearchResponse> responseWrapper) {
        if (super.isSkipped(requestWrapper, contextWrapper, responseWrapper))
            return true;

        // Any one of disabled fuzzy matching, a good admin query or a possible category search
        // skips the command.
        if (requestWrapper.getRequest().isDisableFuzzy()
                || requestWrapper.getRequest().isGoodAdminQuery()
                || contextWrapper.getContext().getQueryIdentifier().mightBeCategorySearch()) {
            return true;
        }

        PlaceSearchContext context = contextWrapper.getContext();
        // Brand-tag queries are skipped in every region; in CN the command also needs "ENG" among
        // the query languages.
        return context.getQueryIdentifier().matchBrandTag()
                || (Region.is(Region.CN) && !context.getQueryLangs().contains("ENG"));
    }
}
