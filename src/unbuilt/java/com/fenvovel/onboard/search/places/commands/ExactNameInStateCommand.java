/*
 * Finds POIs whose name exactly matches the raw query, or whose chain id matches a brand tag,
 * inside the state that contains the search centre. getStates finds that state in the admin index
 * using geohash prefixes of the centre. doExecute then takes one of two paths. When no brand
 * matched and the name is rare, every exact hit is loaded and filtered by state and country in
 * memory. Otherwise a STATE clause is added and the query runs through executeSearchQuery.
 * buildQuery returns null because doExecute builds the query itself.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.datatypes.State;
import com.fenvovel.onboard.commons.query.SearchQuery;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.Doc2GeocodedAddressHelper;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.commands.utils.DocIdMapUtils;
import com.fenvovel.onboard.search.places.queryunderstanding.QueryIdentifier;
import com.fenvovel.onboard.search.searchers.AddressAdminSearcher;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.query.knowledge.address.multifield.SearchTermRoleIdentifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

public class ExactNameInStateCommand extends PlaceSearchCommand
{
    /**
     * Geohash precisions tried by getStates, from length 5 down to length 3.
     */
    private static int STATE_GEOHASH_MAX = 5;
    private static int STATE_GEOHASH_MIN = 3;

    protected ExactNameInStateCommand()
    {
        super(MatchType.EXACT, true);
    }

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper,
            ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper)
    throws SearchFlowException
    {
        PlaceSearchContext context = contextWrapper.getContext();
        PlaceSearchRequest request = requestWrapper.getRequest();
        GeoCode center = new GeoCode(requestWrapper.getRequest().getSearchLat(), requestWrapper.getRequest().getSearchLon());
        // A null or empty state list means no state was found near the centre, and the command
        // adds nothing.
        List<State> states = getStates(center);
        if (CollectionUtils.isEmpty(states)) {
            return;
        }
        BooleanQuery query = new BooleanQuery();
        List<String> stateNames = new ArrayList<String>();
        String iso3Name = null;
        // Names are lowercased so they can be compared with lowercased POI states. getStates keeps
        // at most one hit, so this loop sees at most one state and iso3Name is that state's
        // country.
        for (State state : states) {
            stateNames.add(state.getName().toLowerCase());
            iso3Name = state.getCountry().getIso3Name();
        }
        try {
            Query exactQuery = null;
            // A brand tag switches matching to chain ids; otherwise the raw request query is
            // matched in the query languages, not the expanded queries.
            if (context.getQueryIdentifier().matchBrandTag()) {
                Set<String> chainIds = context.getQueryIdentifier().getChainIdConf().keySet();
                exactQuery = getSchemaPlaceQueryBuilder().getExactMatchQuery(chainIds, "CHAIN_ID");
            }
            else {
                exactQuery =
                        getSchemaPlaceQueryBuilder().getExactMatchQuery(Arrays.asList(request.getQuery()),
                                context.getQueryLangs());
            }
            query.add(exactQuery, BooleanClause.Occur.MUST);
            // The in-memory path is used when the NAME_EXACT document frequency is below 10,
            // including the -1 that getDocFreq returns on failure.
            if (!context.getQueryIdentifier().matchBrandTag() && getDocFreq(request, context) < 10) {
                List<Integer> docIds = new ArrayList<>();
                // All exact hits are loaded as POIs, and a hit is kept only if its lowercased
                // state is among the state names and its country equals iso3Name ignoring case.
                // For example, a POI state "OHIO" matches the stored name "ohio".
                List<Integer> results = getSearcher().retrieveAllDocs(exactQuery);
                for (Integer docId : results) {
                    POI poi = getSearcher().retrievePoi(docId, context.getDoc2PoiHelper());
                    if (stateNames.contains(poi.getState().toLowerCase()) && poi.getCountry().equalsIgnoreCase(iso3Name)) {
                        docIds.add(docId);
                    }
                }
                DocIdMapUtils.putDocIds(contextWrapper.getContext().getDocIdMap(), docIds, MatchType.EXACT);
                if (requestWrapper.isDebug()) {
                    contextWrapper.appendDebugInfo("<" + this.getClass().getSimpleName() + " matchType="
                            + MatchType.EXACT.name() + " docNum=" + results.size() + ">");
                }
                // This path returns without a STATE clause and without calling executeSearchQuery.
                return;
            }

            // For common names the state filter goes into the index query instead. The third
            // SearchQuery argument, 50, fills the slot that ExtendRadiusExactMatchCommand fills
            // with its RECALL_SIZE.
            Query stateQuery = POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(stateNames, "STATE");
            query.add(stateQuery, BooleanClause.Occur.MUST);
            SearchQuery searchQuery = new SearchQuery(query, MatchType.EXACT, 50);
            executeSearchQuery(Arrays.asList(searchQuery), requestWrapper, contextWrapper, responseWrapper);
        }
        catch (Exception e) {
            // Exceptions are printed and not rethrown, so a failure leaves the doc-id map
            // unchanged for this command.
            e.printStackTrace();
        }
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
            ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper)
    {
        if (super.isSkipped(requestWrapper, contextWrapper, responseWrapper)) {
            return true;
        }
        if (Region.is(Region.CN)) {
            return true;
        }
        // only enabled for a single program
        if (!ServiceFactory.getIndexMetaInfoService().getProgram().equalsIgnoreCase("ford")) {
            return true;
        }

        // Good admin queries are skipped, as are queries that might be a category search or
        // contain a street or admin area.
        if (requestWrapper.getRequest().isGoodAdminQuery()) {
            return true;
        }
        QueryIdentifier queryIdentifier = contextWrapper.getContext().getQueryIdentifier();
        if (queryIdentifier.mightBeCategorySearch() || queryIdentifier.containsStreetOrAdmin()) {
            return true;
        }
        return false;
    }

    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest request, PlaceSearchContext context)
    throws IOException
    {
        return null;
    }

    public List<State> getStates(GeoCode center)
    {
        // For example, a precision-5 hash "abcde" produces SHOULD clauses for "abcde", "abcd" and
        // "abc", so a state indexed at any of those precisions can match.
        String hash = GeohashHelper.getGeohash(center.getLatitude(), center.getLongitude(), STATE_GEOHASH_MAX);
        BooleanQuery geohashQuery = new BooleanQuery();
        for (int i = STATE_GEOHASH_MAX; i >= STATE_GEOHASH_MIN; i--) {
            TermQuery query =
                    new TermQuery(new Term(AddressSchema.STR_INDEXED_ADMIN_GEOHASH.getField(), hash.substring(0, i)));
            geohashQuery.add(query, BooleanClause.Occur.SHOULD);
        }
        // Only documents of the state type can match.
        Query filteredQuery =
                AddressAdminSearcher.getTypeFilteredQuery(geohashQuery, AddressSchema.STR_TYPE_STATE.getField());
        TopDocs topDocs = null;
        try {
            // Only the top hit is requested, so the returned list holds at most one state.
            topDocs = SearcherFactory.getAdminSearcher().getIndexSearcher().search(filteredQuery, 1);
            // No hit gives null rather than an empty list, and doExecute treats both the same.
            if (topDocs == null || topDocs.totalHits <= 0) {
                return null;
            }
            Set<State> admins = new HashSet<>();
            for (ScoreDoc score : topDocs.scoreDocs) {
                Document matchedDoc =
                        SearcherFactory.getAdminSearcher().getIndexSearcher().getIndexReader().document(score.doc);
                String country = matchedDoc.get(AddressSchema.STR_INDEXED_COUNTRY.getField());
                // A document without a country is dropped, which can leave an empty list.
                if (country != null && !country.isEmpty()) {
                    State state =
                            new State(country, Doc2GeocodedAddressHelper.getShortStateName(matchedDoc, null));
                    admins.add(state);
                }
            }
            return new ArrayList<State>(admins);

        }
        catch (IOException e) {
            // An index read error is reported as null, the same as no hit.
            return null;
        }
    }

    private int getDocFreq(PlaceSearchRequest request, PlaceSearchContext context)
    {
        // Stays -1 if building the term or reading the index throws.
        int docFreq = -1;
        try {
            Term exactTerm = SearchTermRoleIdentifier.getPlaceTerm("NAME_EXACT", request.getQuery());
            docFreq = SearcherFactory.getPoiSearcher().getIndexSearcher().getIndexReader().docFreq(exactTerm);
        }
        catch (Exception e) {

        }
        return docFreq;
    }
}
