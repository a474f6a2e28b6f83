/*
 * Searches for places whose exact name, or whose brand chain id, matches the query, limited to the
 * states around the search point. Nearby states come from the admin searcher. When the query is a
 * brand, or the name has at least 10 exact hits, the state restriction goes into the Lucene query
 * and runs through the inherited executeSearchQuery; otherwise docs are retrieved by name alone
 * and filtered in memory by state and country. buildQuery is unused because doExecute assembles
 * its queries itself.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.datatypes.State;
import com.fenvovel.onboard.commons.query.SearchQuery;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.commands.utils.DocIdMapUtils;
import com.fenvovel.onboard.search.places.queryunderstanding.QueryIdentifier;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.query.knowledge.address.multifield.SearchTermRoleIdentifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class ExactNameInStateCommand extends PlaceSearchCommand {

    protected ExactNameInStateCommand() {
        super(MatchType.EXACT, true);
    }

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper,
            ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper)
            throws SearchFlowException {

        PlaceSearchContext placeSearchContext = contextWrapper.getContext();
        PlaceSearchRequest placeSearchRequest = requestWrapper.getRequest();
        // With no nearby states there is nothing to restrict by, so the command adds no results.
        Collection<State> states = getStates(new GeoCode(requestWrapper.getRequest().getSearchLat(),
                requestWrapper.getRequest().getSearchLon()));
        if (CollectionUtils.isEmpty(states)) {
            return;
        }
        BooleanQuery searchQuery = new BooleanQuery();
        List<String> stateNames = new ArrayList<String>();
        // The in-memory filter compares every POI against the countries of all nearby states.
        List<String> countries = new ArrayList<String>();
        // Names and countries are kept in two separate lower-cased lists, so the in-memory check
        // below accepts a POI whose state matches one nearby state and whose country matches
        // another.
        for (State state : states) {
            stateNames.add(state.getName().toLowerCase(Locale.ROOT));
            countries.add(state.getCountry().getIso3Name().toLowerCase(Locale.ROOT));
        }

        try {
            Query nameQuery = null;
            // A brand tag switches matching from the raw query text to the configured chain ids on
            // CHAIN_ID.
            if (placeSearchContext.getQueryIdentifier().matchBrandTag()) {
                Set<String> chaindIds = placeSearchContext.getQueryIdentifier().getChainIdConf().keySet();
                nameQuery = getSchemaPlaceQueryBuilder().getExactMatchQuery(chaindIds, "CHAIN_ID");
            } else {
                nameQuery = getSchemaPlaceQueryBuilder().getExactMatchQuery(Arrays.asList(placeSearchRequest.getQuery()),
                        placeSearchContext.getQueryLangs());
            }
            searchQuery.add(nameQuery, BooleanClause.Occur.MUST);

            // A brand query, or a name with at least 10 exact hits, is narrowed in the index by
            // STATE and capped at 50 results. Because of the short-circuit OR, the
            // document-frequency lookup is skipped for brands.
            if (placeSearchContext.getQueryIdentifier().matchBrandTag() || getDocFreq(placeSearchRequest,
                    placeSearchContext) >= 10) {
                searchQuery.add(POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(
                        stateNames, "STATE"), BooleanClause.Occur.MUST);
                executeSearchQuery(Arrays.asList(new SearchQuery(searchQuery, MatchType.EXACT, 50)), requestWrapper, contextWrapper, responseWrapper);
            } else {
                // few hits by exact name: filter the retrieved docs by the nearby states
                List<Document> docs = new ArrayList<Document>();
                List<Document> tmp = retrieveIndex(new SearchQuery(nameQuery), requestWrapper.getRequest(),
                        contextWrapper.getContext());
                // Each hit is turned into a POI so its state and country can be compared. For
                // example, with 3 exact-name hits the name query runs without a state clause, and
                // only hits lying in a nearby state and country are kept.
                for (Document doc : tmp) {
                    POI poi = getSearcher().retrievePoi(doc, placeSearchContext.getDoc2PoiHelper());
                    if (stateNames.contains(poi.getState().toLowerCase(Locale.ROOT))
                            && countries.contains(poi.getCountry().toLowerCase(Locale.ROOT))) {
                        docs.add(doc);
                    }
                }
                DocIdMapUtils.putDocs(placeSearchContext.getDocMap(), placeSearchContext.getDocIds(),
                        docs, MatchType.EXACT);
                // The debug count reports the docs retrieved before the state filter, not the
                // number kept.
                if (requestWrapper.isDebug()) {
                    contextWrapper.appendDebugInfo("<" + getClass().getSimpleName() + " matchType=" +
                            MatchType.EXACT.name() + " docNum=" + tmp.size() + ">");
                }

            }

        } catch (Exception e) {
            // Errors are printed and swallowed, so doExecute returns normally and the context
            // keeps whatever was added before the failure.
            e.printStackTrace();
        }
    }

    /**
     * Skips the command in the CN region, for good admin queries, and when the query may be a
     * category search or contains a street or admin part, which leaves it for plain name queries.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
            ContextWrapper<PlaceSearchContext> contextWrapper,
            ResponseWrapper<PlaceSearchResponse> responseWrapper) {

        if (super.isSkipped(requestWrapper, contextWrapper, responseWrapper)) {
            return true;
        }

        if (Region.is(Region.CN)) {
            return true;
        }

        if (requestWrapper.getRequest().isGoodAdminQuery()) {
            return true;
        }
        QueryIdentifier queryIdentifier = contextWrapper.getContext().getQueryIdentifier();
        if (queryIdentifier.mightBeCategorySearch() || queryIdentifier.containsStreetOrAdmin()) {
            return true;
        }

        return false;
    }

    /**
     * Returns null because doExecute builds its queries directly and never calls this.
     */
    @Override protected List<SearchQuery> buildQuery(PlaceSearchRequest searchRequest, PlaceSearchContext searchContext)
            throws IOException {
        return null;
    }

    public Collection<State> getStates(GeoCode geoCode) {
        return SearcherFactory.getAdminSearcher().getNearByStates(geoCode);
    }

    /**
     * Counts index hits for the whole query text as a NAME_EXACT term. Any failure gives -1, which
     * is below the threshold of 10 and so sends doExecute down the in-memory filtering path.
     */
    private int getDocFreq(PlaceSearchRequest request, PlaceSearchContext context) {
        int freq = -1;

        try {
            Term nameTerm = SearchTermRoleIdentifier.getPlaceTerm("NAME_EXACT", request.getQuery());
            freq = SearcherFactory.getPoiSearcher().hitNum(nameTerm);
        } catch (Exception e) {

        }
        return freq;
    }

}
