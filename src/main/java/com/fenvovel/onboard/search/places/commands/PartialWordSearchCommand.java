/*
 * Runs a fuzzy partial-word place search around the search point and is skipped for several kinds
 * of query. buildQuery wraps the raw request text in a wordgram partial query for the detected
 * query languages. It then restricts that query to nearby geohash cells and the request's admin
 * area, and returns it as one SearchQuery. isSkipped checks the inherited rules first and then
 * this command's own exclusions, and the first match decides.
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

import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Query;

public class PartialWordSearchCommand extends PlaceSearchCommand {
	/**
	 * Geohash precision passed to GeohashHelper.getAdjacentGeohashes; it sets how large the nearby
	 * cells around the search point are.
	 */
	private static final int GEOHASH_LEN = 4;

	public PartialWordSearchCommand() {
		super(MatchType.PARTIAL, true);
	}

	@Override
	protected List<SearchQuery> buildQuery(PlaceSearchRequest request, PlaceSearchContext context) throws IOException {

        // The builder takes a list of strings, so the single raw query is wrapped as a one-element
        // list and no expanded queries are used here.
        Query partialQuery = getSchemaPlaceQueryBuilder().getWordgramPartialQuery(Arrays.asList(request.getQuery()), context.getQueryLangs());

        FilteredQuery filteredQuery = getSchemaPlaceQueryBuilder().getLocationFilteredQuery(partialQuery,
                    GeohashHelper.getAdjacentGeohashes(request.getSearchLat(), request.getSearchLon(), GEOHASH_LEN),
                    request.getAdmin());

        // The recall cap is not fixed here; it comes from the context's smart recall number.
        return Arrays.asList(new SearchQuery(filteredQuery, context.getSmartRecallNumber()));
    }

	@Override
	protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
			ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper) {

		if (super.isSkipped(requestWrapper, contextWrapper, responseWrapper)) {
			return true;
		}

		// Disabling fuzzy matching or a good admin query is enough to stop this fuzzy pass, before
		// any query-identifier checks run.
		if (requestWrapper.getRequest().isDisableFuzzy() || requestWrapper.getRequest().isGoodAdminQuery()) {
			return true;
		}

		if (contextWrapper.getContext().getQueryIdentifier().matchBrandTag()) {
			return true;
		}

		if (contextWrapper.getContext().getQueryIdentifier().mightBeCategorySearch()) {
			return true;
		}

		// Outside CN this is false, so the command runs; inside CN it runs only when "ENG" is
		// among the query languages.
		return Region.is(Region.CN) && !contextWrapper.getContext().getQueryLangs().contains("ENG");
	}
}
