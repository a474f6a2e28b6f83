/*
 * Base for autosuggest commands that suggest street addresses. generateSuggestions selects the
 * street regions allowed by the request's country filter, the context's admin area and the user's
 * position. It builds one query through the subclass's getQuery and runs that query once per
 * region on the region's street searcher, using the recall size and autosuggest timeout. Hits from
 * every region become geocoded addresses and suggestions, gathered in region order into a single
 * group tagged with the task type. The geo query narrows to the admin area when the context has
 * one and otherwise to a geohash prefix around the user.
 */
package com.fenvovel.onboard.search.unifiedautosuggest;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.lucene.core.builder.query.GeoHashQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.helper.StreetRegion;
import com.fenvovel.onboard.search.autosuggest.datatypes.Component;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionGroup;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.searchers.AddressAdminSearcher;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;
import com.fenvovel.onboard.search.searchers.StreetSearcher;
import com.fenvovel.onboard.search.unifiedautosuggest.address.GeocoderSuggestionQueryHelper;
import com.fenvovel.onboard.search.unifiedautosuggest.address.policy.GeocoderAddressSuggestionCommandPolicy;
import com.fenvovel.onboard.search.unifiedautosuggest.address.policy.GeocoderSuggestionCommandPolicyFactory;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TimeLimitingCollector;

/**
 * This is an abstract class of address suggestion subcommand.
 */
public abstract class AbstractAddressSuggestionCommand extends AbstractSuggestionCommand {
    /**
     * One list shared by all instances and handed to every suggestion by getMatchedFieldList;
     * Arrays.asList gives a fixed-size list, so adding or removing entries throws.
     */
    private static List<Tag> DEFAULT_TAGLIST = Arrays.asList(Tag.ADDRESS);
    /**
     * Policy for address suggestion.
     */
    protected GeocoderAddressSuggestionCommandPolicy addressPolicy = GeocoderSuggestionCommandPolicyFactory
            .getAddressPolicy(Region.getCurrentRegion());

    /**
     * With no regions, null or empty, the result stays empty and one group with no suggestions is
     * returned. getQuery still runs in that case, so query-building errors surface either way. A
     * timeout leaves a trace frame named after the task before being rethrown as
     * SearchFlowException; any other exception is rethrown the same way without that frame.
     */
    @Override
    public SuggestionCandidates generateSuggestions(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextContextWrapper,
            ResponseWrapper<SuggestionResponse> responseResponseWrapper) throws SearchFlowException {
        SuggestionCandidates candidates = new SuggestionCandidates();
        try {
            List<Suggestion> result = new ArrayList<Suggestion>();
            List<StreetRegion> regionIds = getStreetRegion(requestWrapper, contextContextWrapper, responseResponseWrapper);
            Query query = getQuery(requestWrapper, contextContextWrapper, responseResponseWrapper);
            if (regionIds != null && !regionIds.isEmpty()) {
                // match against regions
                for (StreetRegion region : regionIds) {
                    // Each region has its own street searcher, so the same query is run separately
                    // against each region's index.
                    IndexSearcher serachIndexSearcher = StreetSearcher.getSearcher(region);
                    STimer.push("Searching docs for region: " + region.getRegion());
                    List<Integer> topDocs;
                    // The search frame is popped in finally so that a timeout still leaves the
                    // STimer stack balanced before the catch adds its own frame.
                    try {
                        topDocs = this.runQuery(serachIndexSearcher, query,
                                this.getRecallSize(requestWrapper.getRequest(), contextContextWrapper.getContext()),
                                getAutoSuggestTimeOut());
                    } finally {
                        STimer.pop();
                    }
                    STimer.push("Retrieval of docs: ");
                    // CollectionUtils.isEmpty treats null as empty, so a region returning null ids
                    // contributes nothing.
                    if (!CollectionUtils.isEmpty(topDocs)) {
                        List<Suggestion> streetNameCandidates = convertToSuggestionsFromDocsIds(region,
                                requestWrapper.getRequest(), topDocs);
                        // Suggestions from each region are appended after those of earlier
                        // regions; no deduplication or reordering happens across regions.
                        result.addAll(streetNameCandidates);
                    }
                    STimer.pop();
                }

            }
            candidates.addGroup(new SuggestionGroup(result, getTaskType()));
        } catch (TimeLimitingCollector.TimeExceededException tee) {
            // Pushing and popping at once records only a marker frame for the timed-out task in
            // the trace.
            STimer.push(getTaskType() + " query timed out!");
            STimer.pop();
            throw new SearchFlowException(tee, tee.getMessage());
        } catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }
        return candidates;
    }

    /**
     * Street regions to search, filtered by the request's country filter and the context's admin area.
     */
    protected final List<StreetRegion> getStreetRegion(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextContextWrapper,
            ResponseWrapper<SuggestionResponse> responseResponseWrapper) throws Exception {
        SuggestionContext suggestionContext = contextContextWrapper.getContext();
        SuggestionRequest suggestionRequest = requestWrapper.getRequest();
        // The country filter, the context's admin area, the user's coordinates and the literal 5
        // go to the helper unchanged; the method is final, so subclasses cannot change how regions
        // are chosen.
        return SuggestionQueryHelper.getStreetRegionsFitler(requestWrapper.getRequest().getCountryFilter(),
                suggestionContext.getAdminArea(), suggestionRequest.getUserLat(), suggestionRequest.getUserLon(),
                5);
    }

    /**
     * Execute query and collect result.
     *
     * @param timeout timeout value in mill second.
     * @return top X results.
     * @throws TimeLimitingCollector.TimeExceededException Time exceed exception.
     * @throws IOException           IO exception.
     */

    public List<Integer> runQuery(IndexSearcher indexSearcher, Query query, int limit, long timeout)
            throws TimeLimitingCollector.TimeExceededException, IOException {
        // Delegates to StreetSearcher.retrieveDocsWithTimeLimit, passing limit and timeout
        // through; generateSuggestions calls it with the recall size and autosuggest timeout.
        return StreetSearcher.retrieveDocsWithTimeLimit(indexSearcher, query, limit, timeout);
    }

    protected AddressAdminSearcher getAddressAdminSearcher() {
        // Gives subclasses the admin searcher from AddressSearcherFactory rather than a region's
        // street searcher.
        return AddressSearcherFactory.getAddressAdminSearcher();
    }

    /**
     * Convert doc ids of a street region to suggestions.
     */
    protected List<Suggestion> convertToSuggestionsFromDocsIds(StreetRegion region, SuggestionRequest request,
            List<Integer> docIds) throws Exception {
        // Builds geocoded addresses for this region's ids, lets SuggestionQueryHelper turn them
        // into suggestions for the task type, then sets the matched field list on each.
        List<Suggestion> streetNameCandidates = SuggestionQueryHelper
                .generateSuggestion(request, getGeocodedAddresses(region, request, docIds), getTaskType());
        for (Suggestion suggestion : streetNameCandidates) {
            suggestion.setMatchedFieldList(getMatchedFieldList());
        }
        return streetNameCandidates;
    }

    protected List<GeoCodedAddress> getGeocodedAddresses(StreetRegion region, SuggestionRequest request,
            List<Integer> docIds) throws Exception {
        // The retrieval helper takes a map from region to ids, so a one-entry map is built for
        // just this region; null is passed as its fourth argument and the request's query as the
        // last.
        Map<StreetRegion, List<Integer>> regionDocs = new HashMap<StreetRegion, List<Integer>>();
        regionDocs.put(region, docIds);
        return StreetSearcher
                .retrieveRichGeocodedAddress(request.getLocale(), request, regionDocs, null, request.getQuery());
    }

    protected Query getGeoQuery(SuggestionRequest request, SuggestionContext context)
            throws QueryBuildFaildException, ParseException, IOException {
        // A known admin area gives a query over all admin fields of that area; without one, a
        // prefix-term query on the street geohash field is built from the user's location, with
        // the literals 5 and 50 passed through unchanged.
        if (context.getAdminArea() != null) {
            return GeocoderSuggestionQueryHelper
                    .getAdminAllFieldsSuggestionQuery(context.getAdminArea(), AddressSchema.getStreetSchemaName());
        } else {
            return GeoHashQueryBuilder
                    .buildPrefixTermQuery(AddressSchema.STR_INDEXED_STREET_GEOHASH, request.getUserLocation(),
                            5, 50, AddressSchema.getStreetSchemaName());
        }
    }

    /**
     * Unlike getStreetRegion, this variant takes no country filter and works from the request and
     * context directly instead of their wrappers; the literal 5 is passed the same way.
     */
    protected List<StreetRegion> getStreetRegions(SuggestionRequest request, SuggestionContext context)
            throws ParseException, IOException {
        return SuggestionQueryHelper
                .getStreetRegions(context.getAdminArea(), request.getUserLat(), request.getUserLon(),
                        5);
    }

    /**
     * Sets tag query and label on each suggestion in place, then puts the whole list, unfiltered
     * and in order, into a single group named by the task type.
     */
    protected SuggestionCandidates generateCandidates(SuggestionRequest request, List<Suggestion> suggestions) {
        SuggestionCandidates candidates = new SuggestionCandidates();
        for (Suggestion suggestion : suggestions) {
            suggestion.setTagQuery(SuggestionQueryHelper.getTagQuery(suggestion));
            suggestion.setLabel(SuggestionQueryHelper.getLabel(request, suggestion));
        }
        candidates.addGroup(new SuggestionGroup(suggestions, getTaskType()));
        return candidates;
    }

    @Override
    protected Component getComponent() {
        return Component.GEOCODER;
    }

    /**
     * Hook used by convertToSuggestionsFromDocsIds; by default every street suggestion gets the
     * shared ADDRESS-only list.
     */
    protected List<Tag> getMatchedFieldList() {
        return DEFAULT_TAGLIST;
    }

}
