/*
 * Builds a single landmark wordgram query for place searches, capped by a recall count, and
 * decides when to skip it. The extended-radius wordgram query only decides whether anything is
 * built. The query actually returned comes from getLandmarkWordgramQuery: with a geo clause when
 * the query carries an address tag, and with admin areas alone otherwise. isSkipped adds language,
 * brand, category and street-or-admin rules on top of the parent's.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.query.SearchQuery;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.queryunderstanding.ExtendRadiusPopularPoiUnderstander;
import com.fenvovel.onboard.search.places.queryunderstanding.QueryIdentifier;
import com.fenvovel.onboard.search.searchers.POISearcher;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.search.Query;

/**
 * This command is to search landmark wordgram matches.
 */
public class LandmarkWordgramCommand extends PlaceSearchCommand {
    /**
     * Recall cap used when the request has no good admin.
     */
    private static int MAX_RECALL = 20;

    //when good admin exists, lower the recall
    private static int MAX_RECALL_GOODADMIN = 10;
    /**
     * Results are tagged LANDMARK_WORDGRAM.
     */
    public LandmarkWordgramCommand() {
        super(MatchType.LANDMARK_WORDGRAM);
    }
    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest request,
                                           PlaceSearchContext context) throws IOException {
        // A null here returns null with no queries. A non-null value is not used further; it only
        // lets the build go ahead.
        Query wordGamQuery = ExtendRadiusPopularPoiUnderstander.getExtendRadiusWordGramQuery(context.getExpendedQueries(), context.getQueryLangs());
        if (wordGamQuery == null) {
            return null;
        }
        Query withAdminFilterQuery = null;
        // The recall starts at 20 and drops to 10 for a good-admin request.
        int smartRecall = MAX_RECALL;
        if (request.isGoodAdminQuery()) {
            smartRecall = MAX_RECALL_GOODADMIN;
        }

        // With an address tag, the geo clause is passed along with the admin areas, using the
        // loose geo query if present and the smart one otherwise. Without an address tag, only the
        // admin areas constrain the query.
        if(context.getQueryIdentifier().isAddressTagNotEmpty()){
            Query geoQueryClause = null;
            if(context.getLooseGeoQuery()!=null){
                geoQueryClause = context.getLooseGeoQuery();
            }else{
                geoQueryClause = context.getSmartGeoQuery();
            }
            withAdminFilterQuery = POISearcher.getSchemaPlaceQueryBuilder().getLandmarkWordgramQuery(context.getExpendedQueries(),
                    context.getQueryLangs(), request.getAdmin(), geoQueryClause);
        }else{
            withAdminFilterQuery = POISearcher.getSchemaPlaceQueryBuilder().getLandmarkWordgramQuery(
                    context.getExpendedQueries(),context.getQueryLangs(), request.getAdmin());
        }

        // Returns a one-element fixed-size list.
        return Arrays.asList(new SearchQuery(withAdminFilterQuery, smartRecall));
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
                                ContextWrapper<PlaceSearchContext> contextWrapper,
                                ResponseWrapper<PlaceSearchResponse> responseWrapper) {
        if (super.isSkipped(requestWrapper, contextWrapper, responseWrapper)) {
            return true;
        }

        // In CN only queries with English among their languages reach this step.
        if(Region.is(Region.CN)){
            if (!contextWrapper.getContext().getQueryLangs().contains("ENG")) {
                return true;
            }
        }

        // skip brand or category queries, and queries with street or admin outside TW
        QueryIdentifier queryIdentifier = contextWrapper.getContext().getQueryIdentifier();
        if(queryIdentifier.matchBrandTag() || queryIdentifier.mightBeCategorySearch() ||
                (queryIdentifier.containsStreetOrAdmin() && !Region.is(Region.TW))){
            return true;
        }
        return false;
    }
}
