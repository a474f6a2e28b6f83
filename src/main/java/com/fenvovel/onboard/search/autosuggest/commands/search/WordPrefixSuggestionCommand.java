/*
 * Finds POIs whose names match the query as a word prefix near the user, optionally within the
 * admin area named in the query. doSearch merges up to two document sets. The first comes from a
 * geohash-bounded query without admin terms. The second comes from an unbounded admin query
 * whenever the context carries an admin area. Both sets go to retrieveWordPrefixSuggestions, which
 * loads the POIs and keeps only names that contain the non-admin query tokens in query order. It
 * then converts the survivors to WORD_PREFIX suggestions, which are stored under that task type.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.commons.SearchRuntime;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.search.commons.types.Program;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class WordPrefixSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {
    private static final int MAX_SUGGESTION_NUM = 50;

    /**
     * Radius around the user position used to collect length-5 geohash blocks for the query
     * without admin terms.
     */
    private double distanceInKM = 0;

    public WordPrefixSuggestionCommand(POISearcher poiSearcher, double distance) {
        super(poiSearcher);
        this.distanceInKM = distance;
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
        ContextWrapper<SuggestionContext> contextWrapper,
        ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        String str_query = request.getQuery();
        Collection<String> queries = new ArrayList<>();
        Collection<String> languages = new ArrayList<>();
        queries.add(request.getQuery());
        context.setOriginalQuery(str_query);
        languages.addAll(context.getLanguages());
        double lat = request.getUserLat();
        double lon = request.getUserLon();
        List<Document> docs = new ArrayList<>();
        // Decided from the suggestions earlier commands already put on the context, so its value
        // depends on the order in which commands run.
        boolean needSpecialPOIOnlyCheck = needSpecialPOIOnlyCheck(request, context);
        try {
            List<String> geohashes = GeohashHelper.getGeohashBlocksByRadius(lat, lon, distanceInKM, GEOHASH_LEN_5);
            // If no geohash blocks are found, the command adds no suggestions, not even from the
            // admin query.
            if (geohashes.size() < 1) {
                return;
            }

            // The query without admin terms runs for every program except FORD. For FORD, it runs
            // only when no admin area, or an empty one, was parsed.
            if (!SearchRuntime.getProgram().equals(Program.FORD) || SearchRuntime.getProgram().equals(Program.FORD) && (null == context.getAdminArea() || context.getAdminArea().isEmpty())) {
                Query query = POISearcher.getSchemaPlaceQueryBuilder().getWordPrefixWithoutAdminQuery(str_query, geohashes, languages, needSpecialPOIOnlyCheck);
                STimer.push("WordPrefixSuggestionCommand: get DocIDs without admin and search with " + this.distanceInKM);
                List<Document> doc_without_admin = this.poiSearcher.retrieveDocs(query, MAX_SUGGESTION_NUM);
                STimer.pop();
                docs.addAll(doc_without_admin);
            }

            if (null != context.getAdminArea()) {
                String queryStr = "";
                // For FORD the admin query gets the raw query text; for other programs it gets the
                // text with the admin words already removed.
                if (SearchRuntime.getProgram().equals(Program.FORD)) {
                    queryStr = request.getQuery();
                } else {
                    queryStr = context.getQueryAfterRemoveAdmin();
                }
                BooleanQuery adminQuery = POISearcher.getSchemaPlaceQueryBuilder()
                    .getWordPrefixWithAdminQuery(queryStr, languages,
                        context.getAdminArea(), needSpecialPOIOnlyCheck);
                STimer.push("WordPrefixSuggestionCommand: search with admin");
                // Unlike the query without admin terms, this query has no 50-document cap. Its
                // documents are appended after the first set, so the same POI can appear in both.
                List<Document> doc_with_admin = poiSearcher.retrieveAllDocs(adminQuery);
                STimer.pop();
                docs.addAll(doc_with_admin);
            }

            STimer.push("WordPrefixSuggestionCommand: retrieve suggestion list");
            List<Suggestion> suggestions = retrieveWordPrefixSuggestions(request, context, docs);
            STimer.pop();
            context.putSuggestionsForTaskType(getTaskType(), suggestions);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    protected List<Suggestion> retrieveWordPrefixSuggestions(SuggestionRequest request, SuggestionContext context,
        Collection<Document> docs)
        throws IOException {
        List<POI> pois = new ArrayList<>();
        // Names are resolved using the language context when the request has one, and otherwise
        // using the request locale.
        if (request.getLanguageContext() != null) {
            pois = poiSearcher.retrievePois(docs, request.getLanguageContext());
        } else {
            pois = poiSearcher.retrievePois(docs, request.getLocale());
        }

        pois = poiNameOrderFilter(pois, context);
        List<Suggestion> suggestions = new ArrayList<>();
        if (pois != null) {
            for (POI poi : pois) {
                Suggestion suggestion = convertSuggestion(poi, request, TaskType.WORD_PREFIX);
                if (suggestion != null) {
                    suggestions.add(suggestion);
                }
            }
        }
        return suggestions;
    }

    /**
     * remove suggestion which POI name (admin excluded) token order not aligned to query
     */
    private List<POI> poiNameOrderFilter(List<POI> poiOriginal, SuggestionContext context) {
        List<POI> poiFiltered = new ArrayList<POI>();
        List<String> queryTokensWithoutAdmin = new ArrayList<>();

        if (poiOriginal == null || poiOriginal.isEmpty()) {
            return poiFiltered;
        }

        try {
            queryTokensWithoutAdmin = POISearcher.getSchemaPlaceQueryBuilder().getTokensWithoutAdmin(context);

            if (null == queryTokensWithoutAdmin || queryTokensWithoutAdmin.isEmpty()) {
                return poiFiltered;
            }

            for (POI poi : poiOriginal) {
                // this index stores last token index appears in POI name
                int indexLast = -1;
                // this index stores last token appears charAt() in POI name
                int indexTokenLast = 0;
                boolean isValid = true;
                String poiName = poi.getName().toLowerCase();
                int i = 0;
                // the same token is searched again from a later position until it is found after the previous one
                while (i < queryTokensWithoutAdmin.size() && isValid) {
                    // For tokens pizza and hut, the name pizza hut express passes: pizza is found
                    // at 0 and hut at 6. The name hut pizza fails: after pizza is found at 4, no
                    // hut appears from position 5 onward.
                    int indexCur = poiName.indexOf(queryTokensWithoutAdmin.get(i), indexTokenLast);
                    if (indexCur > indexLast) {
                        indexLast = poiName.indexOf(queryTokensWithoutAdmin.get(i));
                        i++;
                    }
                    if (indexCur > -1) {
                        indexTokenLast = indexCur + 1;
                    } else {
                        isValid = false;
                    }
                }
                if (isValid) {
                    poiFiltered.add(poi);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return poiFiltered;
    }

    // true when the suggestions collected so far exceed the word prefix suggestion limit
    private boolean needSpecialPOIOnlyCheck(SuggestionRequest request, SuggestionContext context) {
        int beforeSuggestionListSize = context.getSuggestions() == null ? 0 : context.getSuggestions().size();
        // For example, a limit of 10 with a coefficient of 0.5 gives a cap of 5, so six or more
        // earlier suggestions turn the check on. A cap of zero always turns it off.
        int suggestionLimit = (int) Math.ceil(request.getLimit() * WORD_PREFIX_AUTOSUGGEST_MAX_SUGGEST_COEFFICIENT);

        if (suggestionLimit != 0 && beforeSuggestionListSize > suggestionLimit) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.WORD_PREFIX;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionContext context = contextWrapper.getContext();
        SuggestionRequest request = requestWrapper.getRequest();
        // Whether this command runs is decided only by the policy's configuration check.
        if (!policy.runWordPrefixSuggestionCommandByConfig(context, request)) {
            return true;
        }
        return false;
    }

}
