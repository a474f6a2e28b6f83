/*
 * Base for commands that produce autosuggest candidates. doExecute times the subclass's
 * generateSuggestions call, ranks whatever list comes back, records zero-result queries in a
 * per-instance skip cache, and stores the candidates in the shared context under the subclass's
 * component. isSkipped later reads that cache, the context's stop flag and a subclass hook, so one
 * command's time-out or empty result can keep later work from running. The remaining helpers turn
 * Lucene documents into suggestions through decorateSuggestion, whose hooks return null by
 * default, so subclasses must override getGeoCodedAddress for it to yield anything.
 */
package com.fenvovel.onboard.search.unifiedautosuggest;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.datatypes.UniqueDocId;
import com.fenvovel.onboard.commons.entityid.AddressEntityIdCoderFacade;
import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowTimeoutException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.Doc2RichAddressHelper;
import com.fenvovel.onboard.commons.utils.GeoUtil;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.unpacker.UnPackerFactory;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.onboard.search.autosuggest.commands.search.SkipCommandCache;
import com.fenvovel.onboard.search.autosuggest.datatypes.Component;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionScopeType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.autosuggest.rank.RankUtil;
import com.fenvovel.onboard.search.autosuggest.rank.config.RankingConfig;
import com.fenvovel.onboard.search.unifiedautosuggest.commons.SuggestionCommandPolicyHelper;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TimeLimitingCollector;

/**
 * Common interface/abstraction of generating suggestions.
 */
public abstract class AbstractSuggestionCommand extends SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse> implements SuggestionGenerator

{

    /**
     * Read once, when the class loads, from the RankingConfig singleton; getAutoSuggestTimeOut
     * returns it unless a subclass overrides that method.
     */
    protected static final long DEFAULT_TIMEOUT = RankingConfig.getInstance().getAutoSuggestQueryTimeOut();

    /**
     * Held per instance, not shared across subclasses: setSkipCache writes query/location pairs
     * that produced no suggestions, and isSkipped checks the same pairs before running.
     */
    private SkipCommandCache cache = new SkipCommandCache();

    /**
     * Subclass hook that builds the Lucene query from the three wrappers; it may fail with an I/O,
     * query-build or parse exception.
     */
    protected abstract Query getQuery(RequestWrapper<SuggestionRequest> requestWrapper,
                                      ContextWrapper<SuggestionContext> contextWrapper,
                                      ResponseWrapper<SuggestionResponse> responseWrapper) throws IOException, QueryBuildFaildException, ParseException;


    /**
     * Passed to SuggestionQueryHelper when decorateSuggestion builds a unified suggestion, so
     * every decorated suggestion carries this task type.
     */
    protected abstract TaskType getTaskType();

    /**
     * By default, every command should implement the interface.
     */
    protected abstract SuggestionScopeType getSuggestionScopeType();

    /**
     * Key under which doExecute stores this command's candidates in the context.
     */
    protected abstract Component getComponent();

    /**
     * When true, a run that ends with zero suggestions is written to the skip cache, so later runs
     * with the same query and location key are skipped.
     */
    protected abstract boolean shouldSkipCache();

    protected static final int DEFAULT_RECALL_SIZE = 10;

    /**
     * get Recall size of query.
     */
    protected int getRecallSize(SuggestionRequest request, SuggestionContext context)
    {
        // A fixed 10 for every request; subclasses override this to size recall by request or
        // context.
        return DEFAULT_RECALL_SIZE;
    }


    protected long getAutoSuggestTimeOut() {
        return DEFAULT_TIMEOUT;
    }

    /**
     * Turns checkTimeout's SearchFlowTimeoutException into true. When no such exception is thrown
     * it returns false.
     */
    protected boolean isTimeOut(RequestWrapper<SuggestionRequest> request,
                                ContextWrapper<SuggestionContext> context,
                                ResponseWrapper<SuggestionResponse> response) {
        try {
            checkTimeout(request, context, response);
        } catch (SearchFlowTimeoutException e) {
            return true;

        }
        return false;
    }

    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> request,
                             ContextWrapper<SuggestionContext> context,
                             ResponseWrapper<SuggestionResponse> response) throws SearchFlowException {
        SuggestionCandidates suggestionCandidates = null;
        boolean timedOut = false;
        try {
            // The timer label carries the concrete class name so traces tell subclasses apart; the
            // pop in finally keeps push and pop paired even when generation throws.
            STimer.push("generateSuggestions-" + this.getClass().getSimpleName());
            suggestionCandidates = generateSuggestions(request, context, response);
        } catch (TimeLimitingCollector.TimeExceededException e) {
            // Setting the stop flag makes isSkipped return true for later suggestion commands that
            // share this context. Any other exception still propagates after the timer pop.
            context.getContext().setStopExecution(true);
            timedOut = true;
        } finally {
            STimer.pop();
        }

        // With no candidates (for example after a time-out), ranking still runs on an empty list.
        // After a time-out, skip-cache bookkeeping is not done.
        List<Suggestion> suggestions = Collections.emptyList();
        if(suggestionCandidates!=null){
            suggestions = suggestionCandidates.getAllSuggestions();
        }
        STimer.push("rankSuggestionsWithoutWeight-" + this.getClass().getSimpleName());
        RankUtil.rankSuggestionsWithoutWeight(request.getRequest(), context.getContext(), suggestions);
        STimer.pop();
        if (!timedOut) {
            setSkipCache(CollectionUtils.size(suggestions), request.getRequest().getQuery(), request.getRequest(), context.getContext());
        }
        // Candidates are stored as they are, so after a time-out a null value is passed for this
        // component.
        addSuggestionCandidateToContext(suggestionCandidates, request, context, response);
    }

    private void addSuggestionCandidateToContext(SuggestionCandidates suggestionCandidates,
                                                 RequestWrapper<SuggestionRequest> request,
                                                 ContextWrapper<SuggestionContext> context,
                                                 ResponseWrapper<SuggestionResponse> response) {
        context.getContext().addSuggestionCandidates(getComponent(), suggestionCandidates);
    }


    protected void setSkipCache(int size, String query, SuggestionRequest request, SuggestionContext context) {
        // Only an empty result is cached. For example, a LOCAL-scope command that finds nothing
        // for "xyz" stores "xyz" with the user's 4-character geohash; a run returning one
        // suggestion stores nothing.
        if (shouldSkipCache() && size == 0) {
            String locationString = getLocationCacheString(request, context);
            cache.setCache(query, locationString);
        }
    }

    /**
     * Keeps, in their original order, the suggestions whose stored distance is at most
     * radius*1000, inclusive. With radius 2.5, a distance of 2500 is kept and 2500.1 is dropped.
     */
    protected List<Suggestion> getLocalSuggestionList(List<Suggestion> suggestions, double radius) {
        List<Suggestion> localSuggestions = new ArrayList<>(suggestions.size());
        for (Suggestion suggestion : suggestions) {
            if (suggestion.getDistance() <= radius * 1000) {
                localSuggestions.add(suggestion);
            }
        }

        return localSuggestions;
    }

    protected List<POI> getLocalPOIList(List<POI> pois, GeoCode center,
                                        double radius) {
        List<POI> localPoiList = new ArrayList<>(pois.size());
        for (POI poi : pois) {
            // Unlike getLocalSuggestionList, the distance is computed here from each POI's
            // coordinates to the given center, using the same radius*1000 inclusive bound.
            if (GeoUtil.getDistance(poi.getLat(), poi.getLon(), center.getLatitude(), center.getLongitude()) <= radius * 1000) {
                localPoiList.add(poi);
            }
        }
        return localPoiList;
    }

    protected String getLocationCacheString(SuggestionRequest request, SuggestionContext context) {
        // Non-LOCAL scopes use the empty string, so their cache entries depend on the query text
        // alone.
        String locationString = "";
        if (getSuggestionScopeType() == SuggestionScopeType.LOCAL) {
            // A precision-4 geohash of the user's position, so a cached skip applies to every user
            // in the same coarse cell.
            locationString = GeohashHelper.getGeohash(request.getUserLat(), request.getUserLon(), 4);
        }
        return locationString;
    }

    @Override
    protected final boolean isSkipped(RequestWrapper<SuggestionRequest> request, ContextWrapper<SuggestionContext> context,
                                      ResponseWrapper<SuggestionResponse> response) {
        SuggestionRequest req = request.getRequest();
        SuggestionContext ctx = context.getContext();
        String query = req.getQuery();

        // The cheap checks come first: a query below the context's minimum length, or a stop flag
        // set after an earlier time-out, skips without consulting the cache or the hook.
        if (ctx.lessThanMinQueryLength(query)) {
            return true;
        }

        if (ctx.isStopExecution()) {
            return true;
        }

        // Both the cache lookup and isSkipSearch are evaluated before combining, so the hook runs
        // even when the cache already decided to skip.
        boolean skipByCache = cache.skip(query, getLocationCacheString(req, ctx));
        boolean skipSearch = isSkipSearch(request, context, response);

        return (skipByCache || skipSearch);
    }

    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> request,
                                   ContextWrapper<SuggestionContext> context,
                                   ResponseWrapper<SuggestionResponse> response) {
        // Default hook: never skips; subclasses add their own conditions.
        return false;
    }

    public int runSuggestionCommand(AbstractSuggestionCommand command, RequestWrapper<SuggestionRequest> request,
                                    ContextWrapper<SuggestionContext> context,
                                    ResponseWrapper<SuggestionResponse> response,
                                    Component component) throws SearchFlowTimeoutException, SearchFlowException {

        // Runs the given command, which may differ from this one, and returns the net change in
        // the component's result count. For example, 3 results before and 7 after returns 4.
        int originalCount = SuggestionCommandPolicyHelper.getResultCount(context.getContext(),
                component);
        command.execute(request, context, response);
        int finalCount = SuggestionCommandPolicyHelper.getResultCount(context.getContext(),
                component);
        return finalCount - originalCount;
    }

    protected String getNormalizedQuery(SuggestionRequest request) {
        // Locale.ROOT keeps lowercasing independent of the server's default locale, for example
        // the Turkish dotless i.
        return request.getQuery().toLowerCase(Locale.ROOT);
    }

    protected String getDisplayLanguage(SuggestionRequest request, SuggestionContext context,
                                        Set<String> defaultLanguages) {
        // Priority is the request's first display language, then the first context language, then
        // the first default. When a language context is present but its display list is empty, the
        // result is "" and neither fallback is tried. With sets, "first" is whatever their
        // iterator yields first.
        if (null != request.getLanguageContext()) {
            if (CollectionUtils.isNotEmpty(request.getLanguageContext().getDisplayLanguages()))
                return request.getLanguageContext().getDisplayLanguages().get(0);
        } else {
            if (CollectionUtils.isNotEmpty(context.getLanguages())) {
                return context.getLanguages().iterator().next();
            }

            if (CollectionUtils.isNotEmpty(defaultLanguages)) {
                return defaultLanguages.iterator().next();
            }
        }

        return "";
    }

    protected List<Suggestion> convertToSuggestionsFromDocList(SuggestionRequest request,
                                                               SuggestionContext context,
                                                               List<Document> docs) throws IOException {
        List<Suggestion> suggestions = new ArrayList<>();
        // Null or empty input gives an empty list; documents that decorateSuggestion rejects are
        // dropped, and the rest keep their input order.
        if (CollectionUtils.isNotEmpty(docs)) {


            for (Document doc : docs) {
                Suggestion decoratedSuggestion = decorateSuggestion(request, context, doc);

                if (decoratedSuggestion != null) {
                    suggestions.add(decoratedSuggestion);
                }
            }
        }


        return suggestions;
    }


    protected List<Suggestion> decorateSuggestions(SuggestionRequest request,
                                                   SuggestionContext context,
                                                   List<Suggestion> list) throws IOException {
        List<Suggestion> suggestions = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(list)) {


            for (Suggestion suggestion : list) {
                Document doc = suggestion.getDocument();

                // Suggestions without a stored document are dropped. Each survivor is rebuilt from
                // its document and then given the original's task type, replacing the one
                // decorateSuggestion assigned.
                if (doc != null) {
                    Suggestion decoratedSuggestion = decorateSuggestion(request, context, doc);

                    if (decoratedSuggestion != null) {
                        decoratedSuggestion.setTaskType(suggestion.getTaskType());

                        suggestions.add(decoratedSuggestion);
                    }
                }
            }
        }


        return suggestions;
    }


    protected Suggestion decorateSuggestion(SuggestionRequest request,
                                            SuggestionContext context, Document doc) throws IOException {
        STimer.push("getting rich address");
        RichAddress richAddress = Doc2RichAddressHelper.getRichAddress(doc, request.getLocale());
        STimer.pop();

        STimer.push("converting field tagged query to address");
        // The region standardization cache is chosen by the document's country and a display
        // language. The set KnowledgeUtil returns for the country's ISO3 name serves as the
        // default languages.
        RegionStdCache regionStdCache = StdCacheManager.getRegionCache(richAddress.getCountry(),
                ACLanguage.parse(getDisplayLanguage(request, context,
                        KnowledgeUtil.getInstance().getCountryByLanguage(richAddress.getCountry().getIso3Name()))));

        // Default hook returns null; subclasses supply the address parsed from the tagged query,
        // which is then standardized against the region cache.
        Address fieldTaggedAddress = convertFieldTaggedQueryToAddress();

        StdAddress matchedStringStd = new StdAddress(fieldTaggedAddress, regionStdCache);

        STimer.pop();

        STimer.push("getting geocoded address");
        // With the base getGeoCodedAddress, which returns null, this method always returns null.
        GeoCodedAddress geoCodedAddress = getGeoCodedAddress(doc, richAddress, request.getQuery(),
                matchedStringStd, regionStdCache, request.getLocale(), request);

        STimer.pop();

        if (null != geoCodedAddress) {
            // The entity id is encoded from the geocoded address before the suggestion is built,
            // so the suggestion sees the id.
            geoCodedAddress.setEntityId(AddressEntityIdCoderFacade.getInstance().encode(geoCodedAddress));


            // The door check applies only when the standardized query has a door and
            // StringHelper.containCharactor is true for its original name.
            boolean forCheckInputDoor = matchedStringStd.getDoor() != null ? StringHelper.containCharactor(matchedStringStd.getDoor().getOriginalName()) : false;

            // Drops the candidate when its door does not start with the typed door.
            if (forCheckInputDoor && !matchesInputDoor(geoCodedAddress, matchedStringStd))
                return null;

            STimer.push("generating unified suggestion");
            Suggestion suggestion =
                    SuggestionQueryHelper.generateUnifiedAddressSuggestion(request, matchedStringStd,
                            geoCodedAddress, getTaskType());
            STimer.pop();

            // The base getMatchedFieldList returns null, so the list stays null unless a subclass
            // overrides it.
            suggestion.setMatchedFieldList(getMatchedFieldList());
            return suggestion;
        }
        return null;
    }

    /**
     * Case-insensitive prefix test: an address door "12B" matches a typed "12" but not "2". The
     * caller ensures the query door is non-null; an address without a door never matches.
     */
    boolean matchesInputDoor(GeoCodedAddress geoCodedAddress, StdAddress standardizeQuery) {
        if (geoCodedAddress.getRichAddress().getDoor() != null &&
                geoCodedAddress.getRichAddress().getDoor().toLowerCase().startsWith(standardizeQuery.getDoor().getOriginalName().toLowerCase()))
            return true;
        else
            return false;
    }


    protected List<Suggestion> convertToLightSuggestionsFromDocList(SuggestionRequest request,
                                                                    SuggestionContext context,
                                                                    List<Document> docs) throws IOException {
        List<Suggestion> suggestions = new ArrayList<>();
        // A cheap path with no standardization or geocoding hook: every document yields exactly
        // one suggestion, built from its rich address and default coordinates.
        if (CollectionUtils.isNotEmpty(docs)) {


            for (Document doc : docs) {
                RichAddress richAddress = Doc2RichAddressHelper.getRichAddress(doc, request.getLocale());


                // no std address here
                GeoCodedAddress geoCodedAddress = new GeoCodedAddress();
                geoCodedAddress.setRichAddress(richAddress);
                RegionStdCache regionStdCache = null;
                geoCodedAddress.setLocation(UnPackerFactory.getUnPacker().unpackDefaultLatLon(doc));

                Suggestion suggestion = new Suggestion(geoCodedAddress);

                suggestion.setDocument(doc);
                suggestion.setId(richAddress.getId());
                // Distance runs from the document's unpacked location to the request's user
                // coordinates, which is what getLocalSuggestionList later filters on.
                suggestion.setDistance(GeoUtil.getDistance(suggestion.getAddress().getLocation().getLatitude(), suggestion.getAddress().getLocation().getLongitude(), request.getUserLat(), request.getUserLon()));

                suggestions.add(suggestion);
            }
        }


        return suggestions;
    }

    protected GeoCodedAddress getGeoCodedAddress(Document doc,
                                                 RichAddress richAddress, String query, StdAddress stdAddress,
                                                 RegionStdCache regionStdCache, Locale locale,ServiceRequest request) {
        // Default hook returns null, which makes decorateSuggestion reject every document.
        return null;
    }


    protected List<Tag> getMatchedFieldList() {
        // Default hook: no matched fields.
        return null;
    }

    protected Address convertFieldTaggedQueryToAddress() {
        // Default hook: no field-tagged address.
        return null;
    }


    protected List<Document> getDocListByUniqueId(List<UniqueDocId> docIdList) {
        List<Document> docList = new ArrayList<>();
        // Null or empty input returns a new empty list without starting a timer.
        if (CollectionUtils.isEmpty(docIdList)) {
            return docList;
        }

        STimer.push("get documents: " + docIdList.size() + " docs");
        for (UniqueDocId docId : docIdList) {
            // Ids whose document resolves to null are dropped; the others keep their input order.
            Document doc = docId.doc();

            if (null != doc) {
                docList.add(doc);
            }
        }
        STimer.pop();
        return docList;
    }
}
