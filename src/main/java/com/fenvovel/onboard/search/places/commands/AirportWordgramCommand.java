/*
 * Finds airport places by building airport-code and airport word-gram queries and running them
 * with a terminal filter. In TW, buildQuery may first add an airport-code query taken from an
 * airport already collected, then one word-gram query over the expanded queries plus any rewritten
 * airport keyword. executeSearchQuery runs the queries in order, narrows each hit list to the
 * terminal named in the query when any hit matches it, and records the documents in the context's
 * doc map and id list. isSkipped decides by region, query language, airport code, brand and
 * category signals.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.query.SearchQuery;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.commands.utils.DocIdMapUtils;
import com.fenvovel.onboard.search.places.queryunderstanding.AirportQueryUnderstander;
import com.fenvovel.onboard.search.places.queryunderstanding.QueryIdentifier;
import com.fenvovel.onboard.search.places.queryunderstanding.QueryRewriter;
import com.fenvovel.onboard.search.places.queryunderstanding.TerminalToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.Query;

/**
 * It build search query by airport word gram, airport query and airport code query.
 */
public class AirportWordgramCommand extends PlaceSearchCommand {

    /** Constructor method for AirportWordgramCommand. */
    public AirportWordgramCommand() {
        super(MatchType.AIRPORT_WORDGRAM);
    }

    /**
     * Queries run in list order, and the loop stops as soon as one query alone yields at least the
     * enough-result number after terminal filtering; documents from earlier queries stay recorded.
     */
    @Override
    protected void executeSearchQuery(List<SearchQuery> searchQueryList,
                    RequestWrapper<PlaceSearchRequest> requestWrapper,
                    ContextWrapper<PlaceSearchContext> contextWrapper,
                    ResponseWrapper<PlaceSearchResponse> responseWrapper) throws IOException {

        // execute search
        for (SearchQuery searchQuery : searchQueryList) {
            PlaceSearchContext context = contextWrapper.getContext();
            List<Document> documents = retrieveIndex(searchQuery, requestWrapper.getRequest(),
                            contextWrapper.getContext());
            // Filtering comes before recording, so when any document matches the named terminal,
            // only matching documents reach the doc map.
            documents = filterTerminal(context, documents);
            if (documents != null && !documents.isEmpty()) {
                // A query without its own match type is recorded under the command's match type.
                MatchType matchType =
                                searchQuery.getMatchType() == null ? this.matchType : searchQuery.getMatchType();
                DocIdMapUtils.putDocs(context.getDocMap(), context.getDocIds(), documents, matchType);

                if (requestWrapper.isDebug()) {
                    contextWrapper.appendDebugInfo("<" + getClass().getSimpleName() + " matchType=" + matchType.name()
                                    + " docNum=" + documents.size() + ">");
                }
                if (documents.size() >= getEnoughResultNumber()) {
                    break;
                }
            }
        }
    }

    /**
     * filter out the airport result which not in required terminal
     *
     * @param context
     * @param documents
     * @return
     */
    private List<Document> filterTerminal(PlaceSearchContext context, List<Document> documents)
                    throws IOException {
        TerminalToken inputTerminalToken = AirportQueryUnderstander
                        .getTerminalToken(context.getQueryIdentifier().getQueryTokenUnderstanding());

        // Filters only when the query names a terminal number; otherwise the list is returned
        // untouched.
        if (StringUtils.isNotEmpty(inputTerminalToken.getTerminalNo())) {
            List<Document> filteredDocuments = new ArrayList<Document>();
            for (Document document : documents) {
                // Each document is turned into a POI so that its terminal can be recognised from
                // its name.
                POI poi = getSearcher().retrievePoi(document, context.getDoc2PoiHelper());
                TerminalToken recognizedTerminalToken =
                                AirportQueryUnderstander.recognizeTerminal(poi.getName());
                if (isSameTerminal(inputTerminalToken, recognizedTerminalToken)) {
                    filteredDocuments.add(document);
                }
            }

            // If no document is in the named terminal, the whole unfiltered list is kept rather
            // than dropping every result.
            if (CollectionUtils.isNotEmpty(filteredDocuments)) {
                return filteredDocuments;
            }
        }

        return documents;
    }

    /**
     * check whether terminal no is same, ignoring case
     * 
     * @param token1
     * @param token2
     * @return
     */
    public static boolean isSameTerminal(TerminalToken token1, TerminalToken token2) {
        // Compares terminal numbers ignoring case; token1 must hold a non-null number, which
        // filterTerminal ensures by checking it is non-empty first.
        return token1.getTerminalNo().equalsIgnoreCase(token2.getTerminalNo());
    }

    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest request, PlaceSearchContext context) throws IOException {

        List<SearchQuery> expandedQueryList = new ArrayList<>();

        // in TW, search by the airport code of the first airport already found
        if (Region.is(Region.TW)) {
            // Takes the first AIRPORT-typed entry in the doc map's iteration order and adds one
            // airport-code query for it; being first in the list, it runs before the word-gram
            // query.
            for (Map.Entry<Document, MatchType> entry : context.getDocMap().entrySet()) {
                if (entry.getValue() == MatchType.AIRPORT) {
                    POI poi = getSearcher().retrievePoi(entry.getKey(), context.getDoc2PoiHelper());
                    Query airportCodeQuery = getSchemaPlaceQueryBuilder()
                                    .getAirportCodeQuery(Arrays.asList(poi.getAirportCode()));
                    expandedQueryList.add(new SearchQuery(airportCodeQuery));
                    break;
                }
            }
        }

        // A set, so expanded queries added under both conditions below, and duplicate rewrites,
        // are kept once.
        Set<String> expriQueries = new HashSet<>();
        // Without a rewritten keyword, the expanded queries are used only when the admin is judged
        // good or the query holds an airport code.
        if (context.getQueryIdentifier().isGoodAdmin() || context.getQueryIdentifier().containsAirportCode()) {
            expriQueries.addAll(context.getExpendedQueries());
        }

        // A non-empty rewritten airport keyword adds the expanded queries, the keyword itself and
        // its common rewrites.
        String airportKeyword = AirportQueryUnderstander.queryRewrite(request, context);
        if (airportKeyword != null && !airportKeyword.isEmpty()) {
            expriQueries.addAll(context.getExpendedQueries());
            expriQueries.add(airportKeyword);
            expriQueries.addAll(QueryRewriter.commonRewrite(Arrays.asList(airportKeyword)));
        }

        if (CollectionUtils.isNotEmpty(expriQueries)) {
            if (context.getQueryIdentifier().isAddressTagNotEmpty()) {
                // With an address tag the word-gram query is also restricted by the loose geo
                // query, or by the smart geo query when the loose one is null.
                Query locQuery = context.getLooseGeoQuery() != null ? context.getLooseGeoQuery() : context.getSmartGeoQuery();
                expandedQueryList.add(new SearchQuery(getSchemaPlaceQueryBuilder().getAirportWordgramQuery(expriQueries,
                                context.getQueryLangs(), request.getAdmin(), locQuery)));
            } else {
                expandedQueryList.add(new SearchQuery(getSchemaPlaceQueryBuilder().getAirportWordgramQuery(expriQueries,
                                context.getQueryLangs(), request.getAdmin())));
            }
        }

        // Returns null, not an empty list, when no query was built.
        return expandedQueryList.isEmpty() ? null : expandedQueryList;
    }

    /**
     * control which query will be skipped
     * 
     * @param requestWrapper request wrapper
     * @param contextWrapper context wrapper
     * @param responseWrapper response wrapper
     */
    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
                    ContextWrapper<PlaceSearchContext> contextWrapper,
                    ResponseWrapper<PlaceSearchResponse> responseWrapper) {
        if (super.isSkipped(requestWrapper, contextWrapper, responseWrapper)) {
            return true;
        }

        // In CN the command runs only for queries whose languages include English.
        if (Region.is(Region.CN) && !contextWrapper.getContext().getQueryLangs().contains("ENG")) {
            return true;
        }

        QueryIdentifier queryIdentifier = contextWrapper.getContext().getQueryIdentifier();
        // An airport code keeps the command running even when brand or category signals are
        // present, because it is checked before them.
        if (queryIdentifier.containsAirportCode()) {
            return false;
        }
        // Brand-tag and possible category queries skip the command; all other queries run it.
        if (queryIdentifier.matchBrandTag() || queryIdentifier.mightBeCategorySearch()) {
            return true;
        }

        return false;
    }
}
