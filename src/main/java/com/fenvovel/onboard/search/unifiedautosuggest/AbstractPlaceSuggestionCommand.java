/*
 * Produces place autosuggestions. A subclass-supplied Lucene query is narrowed by the request's
 * filters and by index areas around the user and admin area, then run on the POI searcher under a
 * time limit. The matched documents become suggestions grouped under the command's task type.
 * Other helpers let subclasses take different paths: unscored collection of documents or ids,
 * loading POIs with their distance from the user, and a distance-ordered adaptive selection. The
 * searchers, analyzer and policy are fetched from their factories once, when each instance is
 * constructed.
 */
package com.fenvovel.onboard.search.unifiedautosuggest;

import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.datatypes.GeoAdminArea;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.datatypes.UniqueDocId;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.GeoUtil;
import com.fenvovel.onboard.search.autosuggest.commands.search.AbstractSuggestionSearchCommand;
import com.fenvovel.onboard.search.autosuggest.datatypes.Component;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionGroup;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.places.commons.PlaceSearchQueryHelper;
import com.fenvovel.onboard.search.searchers.CategorySearcher;
import com.fenvovel.onboard.search.searchers.ChainSearcher;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.unifiedautosuggest.commons.AdaptivePlaceSugSelector;
import com.fenvovel.onboard.search.unifiedautosuggest.commons.SuggestionSorter;
import com.fenvovel.onboard.search.unifiedautosuggest.places.PlaceSuggestionQueryHelper;
import com.fenvovel.onboard.search.unifiedautosuggest.places.policy.PlaceSuggestionCommandPolicy;
import com.fenvovel.onboard.search.unifiedautosuggest.places.policy.PlaceSuggestionCommandPolicyFactory;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;
import com.fenvovel.search.cose.common.utils.lucene.DocIdsCollector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TimeLimitingCollector;

public abstract class AbstractPlaceSuggestionCommand extends AbstractSuggestionCommand {

    /**
     * Single-element fixed-size list (Arrays.asList), so adding to it throws. The same instance is
     * handed to every suggestion through getMatchedFieldList.
     */
    private static List<Tag> DEFAULT_TAGLIST = Arrays.asList(Tag.BRAND);

    /**
     * These fields are resolved at construction, so each command holds whatever the factories
     * returned at that moment.
     */
    protected POISearcher poiSearcher = SearcherFactory.getPoiSearcher();
    protected ChainSearcher chainSearcher = SearcherFactory.getChainSearcher();
    protected CategorySearcher categorySearcher = SearcherFactory.getCategorySearcher();
    protected Analyzer queryAnalyzer = SchemaPlaceQueryBuilder.getInstance().getQueryAnalyzer();
    /**
     * The policy is picked for the region that is current when the instance is built, not per
     * request.
     */
    protected PlaceSuggestionCommandPolicy placeCommandPolicy = PlaceSuggestionCommandPolicyFactory.getPolicy(Region.getCurrentRegion());

    /**
     * Returns SuggestionCandidates.EMPTY when there is no query or no documents. Otherwise it
     * returns one group holding every converted suggestion. A timeout is rethrown unchanged, and
     * any other exception is wrapped in SearchFlowException. Because TimeExceededException is a
     * RuntimeException, it must be caught before the generic Exception clause or it would be
     * wrapped too.
     */
    @Override
    public SuggestionCandidates generateSuggestions(RequestWrapper<SuggestionRequest> requestWrapper,
                                                    ContextWrapper<SuggestionContext> contextWrapper,
                                                    ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        SuggestionCandidates suggestionCandidate = new SuggestionCandidates();

        try {
            //1. get query
            List<Suggestion> suggestions = new ArrayList<>();
            // Subclasses return null to mean there is nothing to search, which short-circuits to
            // EMPTY before any timing frame is opened.
            Query q = getQuery(requestWrapper, contextWrapper, responseWrapper);
            if (null == q) {
                return SuggestionCandidates.EMPTY;
            }
            STimer.push("Search command time ");
            //2. run query using search interface
            int recallSize = getRecallSize(request, context);
            List<Document> docs;
            try {
                docs = runQuery(q,
                    request,
                    context,
                    recallSize,
                    getAutoSuggestTimeOut());
            } finally {
                // Popping in finally closes the timing frame even when the search throws, for
                // example on timeout.
                STimer.pop();
            }
            //3. retrieve docs and convert to suggestions
            if (CollectionUtils.isEmpty(docs)) {
                return SuggestionCandidates.EMPTY;
            }
            STimer.push("Retrieval time");
            suggestions.addAll(convertToSuggestionsFromDocsIds(request, docs));
            for (Suggestion sug : suggestions) {
                // Every suggestion shares the same tag list object, currently just BRAND.
                sug.setMatchedFieldList(getMatchedFieldList());
            }
            STimer.pop();

            //4. put suggests to SuggestionCandidates
            SuggestionGroup suggestionGroup = new SuggestionGroup(suggestions, getTaskType());

            suggestionCandidate.addGroup(suggestionGroup);

        }
        catch (TimeLimitingCollector.TimeExceededException e) {
            // The push immediately followed by a pop records a zero-length trace entry that names
            // the task which timed out.
            STimer.push(getTaskType() + " query timed out!");
            STimer.pop();
            throw e;
        }
        catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }
        return suggestionCandidate;
    }

    @Override protected Component getComponent() {
        return Component.PLACES;
    }

    /**
     * Runs the same filtered, time-limited search as generateSuggestions, but returns a plain list
     * without matched-field tags or grouping. No hits yields an empty list rather than the EMPTY
     * constant.
     */
    protected List<Suggestion> collectPreferredSuggestionList(Query q,
                                                              SuggestionRequest request,
                                                              SuggestionContext context) throws Exception {
        List<Suggestion> suggestions = new ArrayList<>();
        STimer.push("Searching docs");
        int recallSize = getRecallSize(request, context);
        List<Document> docs = runQuery(q, request, context, recallSize, getAutoSuggestTimeOut());
        STimer.pop();
        STimer.push("Retrieval of docs");
        if (!CollectionUtils.isEmpty(docs)) {
            suggestions.addAll(convertToSuggestionsFromDocsIds(request, docs));
        }
        STimer.pop();
        return suggestions;
    }

    /**
     * Converts documents the caller already fetched. A null or empty collection yields an empty
     * list.
     */
    protected List<Suggestion> collectAllSuggestionList(List<Document> docs,
                                                        SuggestionRequest request,
                                                        SuggestionContext context) throws Exception {
        List<Suggestion> suggestions = new ArrayList<>();
        STimer.push("Retrieval of docs");
        if (!CollectionUtils.isEmpty(docs)) {
            suggestions.addAll(convertToSuggestionsFromDocsIds(request, docs));
        }
        STimer.pop();
        return suggestions;
    }

    /**
     * Fetches up to maxDocCount documents with no time limit and no index-area restriction. Unlike
     * runQuery, it relies only on the request filter.
     */
    protected List<Document> collectAllDocument(Query query,
                                                SuggestionRequest request,
                                                int maxDocCount) throws IOException {
        STimer.push("Searching docs");
        STimer.verbose("query", query.toString());
        DocIdsCollector collector = new DocIdsCollector(maxDocCount);
        // ConstantScoreQuery gives every hit the same score, so the collector's choice does not
        // depend on relevance. The request filter is then wrapped around it.
        ConstantScoreQuery constantQ = new ConstantScoreQuery(query);
        query = PlaceSearchQueryHelper.getFilterQuery(constantQ, request);
        List<Document> docs = this.poiSearcher.retrieveDocs(query, collector);
        STimer.pop();
        return docs;
    }

    /**
     * Id-only counterpart of collectAllDocument. The ids can be turned back into documents with
     * getDocListByUniqueId, as selectGoodSuggestionById does.
     */
    protected List<UniqueDocId> collectAllDocIds(Query query,
                                                 SuggestionRequest request,
                                                 int maxDocCount) throws IOException {
        STimer.push("searching " + query.toString());
        ConstantScoreQuery constantQ = new ConstantScoreQuery(query);

        query = PlaceSearchQueryHelper.getFilterQuery(constantQ, request);

        List<UniqueDocId> docIds = this.poiSearcher.search(query, maxDocCount);
        STimer.pop();

        return docIds;
    }

    protected Query getLocalGeoQuery(SuggestionRequest request,
                                     SuggestionContext context) throws IOException, ParseException {

        Query geoQuery = null;
        // An admin area in the context takes precedence. Only without one does the context's loose
        // place geo query get used.
        if (context.getAdminArea() != null) {
            geoQuery = PlaceSuggestionQueryHelper.getAdminAllFieldSuggestQuery(context.getAdminArea());
        } else {
            geoQuery = context.getPlaceSuggestionGeoQuery().getLoosePlaceGeoQuery();
        }
        return geoQuery;
    }

    protected List<Suggestion> convertToSuggestionsFromDocsIds(SuggestionRequest request, Collection<Document> docs)
        throws IOException {

        List<Suggestion> suggestions = new ArrayList<Suggestion>();
        // The list built on the line above is replaced by the shared conversion routine's result.
        suggestions = AbstractSuggestionSearchCommand.retrievePlacesSuggestions(request, docs, poiSearcher, getTaskType());
        return suggestions;
    }

    protected List<POI> retrievePlaces(SuggestionRequest request, Collection<Document> docs) throws IOException {

        List<POI> pois2 = new ArrayList<POI>();
        List<POI> pois;

        // A language context, when present, decides the POI language. Otherwise the request locale
        // does.
        if (request.getLanguageContext() != null) {
            pois = poiSearcher.retrievePois(docs, request.getLanguageContext());
        } else {
            pois = poiSearcher.retrievePois(docs, request.getLocale());
        }

        for (POI p : pois) {

            // The distance from the user's coordinates is stored twice, as the displayed distance
            // and as the ranking distance, so later sorting by either sees the same value.
            float dist = GeoUtil.getDistance(p.getLat(),
                p.getLon(),
                request.getUserLat(),
                request.getUserLon());
            p.setDistance(dist);
            p.setDistance4Ranking(dist);
        }

        return pois;
    }

    //TODO: Looks like now we are doing two interations from retrieving the docs to converting to Suggestions.
    // Refactor this method at some time
    protected List<Suggestion> selectGoodSuggestion(SuggestionRequest request,
                                                    SuggestionContext context,
                                                    List<Document> docs) throws IOException {

        // Loads POIs, wraps each in a distance-bearing suggestion, orders them by distance and
        // lets AdaptivePlaceSugSelector choose a subset. It then rebuilds each chosen one into a
        // full suggestion.
        List<Suggestion> finalList = new ArrayList<Suggestion>();
        STimer.push("Retrieval of docs");
        List<POI> places = retrievePlaces(request, docs);
        STimer.pop();
        List<Suggestion> srcSuggestions = new ArrayList<Suggestion>();

        for (POI place : places) {

            Suggestion s = new Suggestion(place);
            s.setDistance(place.getDistance());
            srcSuggestions.add(s);
        }
        // The selector receives candidates already ordered by
        // SuggestionSorter.DISTANCE_COMPARATOR.
        Collections.sort(srcSuggestions, SuggestionSorter.DISTANCE_COMPARATOR);

        List<Suggestion> selectedSuggestions = AdaptivePlaceSugSelector.selectSuggestionList(request,
            context,
            srcSuggestions);

        for (Suggestion s : selectedSuggestions) {
            // convertSuggestion rebuilds the suggestion from its place, and a null result drops
            // that place. So for example 5 selected places could yield 4 suggestions.
            s = AbstractSuggestionSearchCommand.convertSuggestion(s.getPlace(), request, s.getTaskType());
            if (s != null) {
                finalList.add(s);
            }
        }
        // Re-sorting keeps the output in distance order whatever order the selector returned.
        Collections.sort(finalList, SuggestionSorter.DISTANCE_COMPARATOR);


        return finalList;
    }

    /**
     * Same pipeline as selectGoodSuggestion, but it starts from unique ids and appends to the
     * caller's list instead of returning one. Entries already in suggestions stay in front of the
     * new ones.
     */
    protected void selectGoodSuggestionById(SuggestionRequest request,
                                            SuggestionContext context,
                                            List<UniqueDocId> docIds,
                                            List<Suggestion> suggestions) throws IOException {

        // Resolves the ids back to stored documents before the POIs can be built from them.
        List<Document> docs = getDocListByUniqueId(docIds);

        List<Suggestion> finalList = new ArrayList<Suggestion>();

        STimer.push("Retrieval of POI");
        List<POI> places = retrievePlaces(request, docs);
        STimer.pop();

        List<Suggestion> srcSuggestions = new ArrayList<Suggestion>();

        for (POI place : places) {

            Suggestion s = new Suggestion(place);
            s.setDistance(place.getDistance());
            srcSuggestions.add(s);
        }
        Collections.sort(srcSuggestions, SuggestionSorter.DISTANCE_COMPARATOR);
        List<Suggestion> selectedSuggestions = AdaptivePlaceSugSelector.selectSuggestionList(request,
            context,
            srcSuggestions);

        for (Suggestion s : selectedSuggestions) {
            s = AbstractSuggestionSearchCommand.convertSuggestion(s.getPlace(), request, s.getTaskType());
            if (s != null) {
                finalList.add(s);
            }
        }
        // Only the newly selected items are sorted; earlier contents of the caller's list keep
        // their place.
        Collections.sort(finalList, SuggestionSorter.DISTANCE_COMPARATOR);

        suggestions.addAll(finalList);
    }

    /**
     * Applies the request filter to the query, works out which place index areas to search from
     * the context admin area and the user's position, and searches only those areas. Results are
     * capped at maxDocCount, and the search is bounded by the given timeout.
     */
    protected List<Document> runQuery(Query query,
                                      SuggestionRequest request,
                                      SuggestionContext context,
                                      int maxDocCount,
                                      long timeoutInMilisecond) throws TimeLimitingCollector.TimeExceededException, IOException {

        List<Component> componentList = new ArrayList<>();

        query = PlaceSearchQueryHelper.getFilterQuery(query, request);
        GeoAdminArea adminArea = context.getAdminArea();
        // The fixed value 80.0 is passed straight to getPlaceIndexAreas along with the user's
        // latitude and longitude.
        List<IndexArea> indexAreas = SuggestionQueryHelper.getPlaceIndexAreas(adminArea,
            request.getUserLat(),
            request.getUserLon(),
            80.0);
        return this.poiSearcher.searchDocsWithTimeLimitThrowsException(indexAreas,
            query,
            maxDocCount,
            timeoutInMilisecond);
    }

    /**
     * Builds an OR over the COUNTRY field. The client's own country gets a boost of 5, and every
     * country in the context is added without a boost. A country that is both appears in two
     * clauses, so matching it adds both scores.
     */
    protected Query getCurrentCountryGeoQuery(SuggestionRequest request, SuggestionContext context) throws IOException, ParseException {

        BooleanQuery clientCountryQuery = new BooleanQuery();

        if (request.getLocationContext() != null) {
            ACCountry clientCountry = request.getLocationContext().getAcCountry();
            if (clientCountry != null) {
                Query q = new TermQuery(new Term("COUNTRY",
                    clientCountry.getIso3Name().toUpperCase(Locale.ROOT)));
                q.setBoost(5f);
                clientCountryQuery.add(q, BooleanClause.Occur.SHOULD);
            }
        }


        // With no client country and no context countries, the BooleanQuery has no clauses and so
        // matches no documents.
        Collection<ACCountry> validCountries = context.getCountries();
        for (ACCountry c : validCountries) {
            Query q = new TermQuery(new Term("COUNTRY",
                c.getIso3Name().toUpperCase(Locale.ROOT)));
            clientCountryQuery.add(q, BooleanClause.Occur.SHOULD);
        }

        return clientCountryQuery;
    }

    /**
     * Subclasses can override this to tag suggestions with other matched fields. The default is
     * the shared BRAND-only list.
     */
    @Override protected List<Tag> getMatchedFieldList() {
        return DEFAULT_TAGLIST;
    }
}
