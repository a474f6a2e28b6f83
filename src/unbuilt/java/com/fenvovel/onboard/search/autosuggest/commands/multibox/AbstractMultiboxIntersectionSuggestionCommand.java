/*
 * Runs cross-street suggestion searches, for queries shaped like '[street1] and [street2]',
 * against per-region street indexes and turns the hits into suggestions. doExecute first resolves
 * the street regions and stores a trimmed admin string in the context. It then builds one query
 * through the subclass's getQuery and runs it on each region that has a searcher, under a time
 * limit. Each region's doc ids go through getXStreetMatches and generateSuggestion, and every
 * suggestion is stamped with the task type. The suggestions from all regions are concatenated into
 * the context, and any failure, a timeout included, is rethrown as a SearchFlowException.
 */
package com.fenvovel.onboard.search.autosuggest.commands.multibox;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.helper.StreetRegion;
import com.fenvovel.onboard.search.autosuggest.commands.multibox.util.StreetRegionUtil;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionContext;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionResponse;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;
import com.fenvovel.onboard.search.searchers.StreetSearcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TimeLimitingCollector;

/**
 * For multibox intersection query like '[street1] and [street2]'
 *
 */
public abstract class AbstractMultiboxIntersectionSuggestionCommand extends AbstractMultiboxSuggestionCommand {


    public static final int GEOHASH_LEN_5 = 5;


    public AbstractMultiboxIntersectionSuggestionCommand(Collection<MultiboxSuggestionRequest.MultiboxTypeEnum> typeEnums) {
        super(typeEnums);
    }

    /**
     * Final, so every intersection subclass resolves regions the same way, through
     * StreetRegionUtil.
     */
    protected final List<StreetRegion> getStreetRegion(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
                                                       ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                                                       ResponseWrapper<MultiboxSuggestionResponse> responseWrapper) throws Exception {
        return StreetRegionUtil.getStreetRegion(requestWrapper, contextWrapper, responseWrapper);
    }

    /**
     * Cross-street data lives in the street index, so this uses the shared street searcher's
     * time-limited retrieval on the given IndexSearcher. A TimeExceededException thrown here
     * reaches the dedicated catch in doExecute.
     */
    @Override
    protected List<Integer> runQuery(IndexSearcher streetSearcher, Query query, int recallSize, long timeOut) throws TimeLimitingCollector.TimeExceededException, IOException {
        //intersection data are in street index.
        return AddressSearcherFactory.getStreetSearcher().retrieveDocsWithTimeLimit(streetSearcher, query, recallSize, timeOut);
    }

    /**
     * Hands the region's doc ids, together with both street names from the request, to
     * getXStreetMatches, which does the actual pairing of streets into intersections. The same
     * recall size used for retrieval is passed on, and the context argument is not read.
     */
    protected List<GeoCodedAddress> getGeocodedAddresses(StreetRegion region, MultiboxSuggestionRequest request,
                                                         MultiboxSuggestionContext context,
                                                         List<Integer> docIds) throws Exception {
        List<GeoCodedAddress> allCoords = new ArrayList<>();

        boolean isStrictXStreet = false;
        // Strict cross-street matching applies only when the focused tag is XSTREET. For example,
        // ftag STREET leaves it false, so the second street is matched non-strictly.
        if ( request.getFtag() == Tag.XSTREET ) {
            isStrictXStreet = true;
        }

        allCoords = AddressSearcherFactory.getStreetSearcher().getXStreetMatches(
                        request.getLocale(),
                        request,
                        region,
                        docIds,
                        request.getStreet(),
                        request.getXStreet(),
                        getRecallSize(),
                        isStrictXStreet
                );

        return allCoords;
    }

    /**
     * Drops the last space-separated word of the admin string when the context says the admin
     * includes a country. For example, "springfield il usa" becomes "springfield il". When the
     * flag is set the admin must contain a space, otherwise substring(0, -1) throws; doExecute
     * then rethrows that as a SearchFlowException.
     */
    protected String createMultiboxAdminString(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
                                               ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                                               ResponseWrapper<MultiboxSuggestionResponse> responseWrapper){
        MultiboxSuggestionRequest request = requestWrapper.getRequest();
        MultiboxSuggestionContext context = contextWrapper.getContext();

        String modifiedAdminString = request.getAdmin();
        if ( context.doesAdminContainCountry() ){
            modifiedAdminString = modifiedAdminString.substring(0, modifiedAdminString.lastIndexOf(" "));
        }

        return modifiedAdminString;
    }

    @Override
    protected void doExecute(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
                             ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                             ResponseWrapper<MultiboxSuggestionResponse> responseWrapper) throws SearchFlowException {
        try {
            List<Suggestion> sstCombined = new ArrayList<>();
            // Regions are resolved before the query is built. An exception from either step skips
            // the loop entirely and leaves the context suggestions unchanged.
            List<StreetRegion> streetRegions = getStreetRegion(requestWrapper, contextWrapper,
                    responseWrapper);

            //create a modifiedAdminString field in multiboxSuggestionContext for later use.
            contextWrapper.getContext().setMultiboxModifiedAdminString(createMultiboxAdminString(requestWrapper, contextWrapper, responseWrapper));

            // One query is built and reused for every region, so region-specific filtering happens
            // only in the choice of IndexSearcher.
            Query query = getQuery(requestWrapper, contextWrapper, responseWrapper);
            // With no regions the loop is skipped, but an empty list is still stored as the
            // suggestions below.
            if ( CollectionUtils.isNotEmpty(streetRegions) ) {

                for ( StreetRegion streetRegion : streetRegions ) {

                    // Regions whose index has no searcher are skipped without error and contribute
                    // nothing.
                    IndexSearcher streetSearcher = StreetSearcher.getSearcher(streetRegion);
                    if ( streetSearcher == null )
                        continue;

                    // The timer is popped in a finally block, so the STimer stack stays balanced
                    // even when runQuery times out or fails.
                    STimer.push("Multibox search for streetRegion =" + streetRegion.getRegion());
                    List<Integer> data;
                    try {
                    data = runQuery(streetSearcher, query, getRecallSize(),
                            getAutoSuggestTimeOut());
                    } finally {
                    STimer.pop();
                    }

                    STimer.push("Multibox retrieval");
                    try {
                    // Regions with no hits skip geocoding and suggestion generation, so no empty
                    // lists are produced.
                    if ( !CollectionUtils.isEmpty(data) ) {

                        List<GeoCodedAddress> geocodedAddresses = getGeocodedAddresses(streetRegion, requestWrapper.getRequest(),
                                contextWrapper.getContext(), data);

                        List<Suggestion> sst = generateSuggestion(requestWrapper.getRequest(),
                                contextWrapper.getContext(),
                                geocodedAddresses);
                        setTaskType(sst);
                        sstCombined.addAll(sst);
                    }
                    } finally {
                    STimer.pop();
                    }
                }

            }
            // Replaces the context suggestions only after every region has finished. An exception
            // in any region discards the suggestions already gathered from earlier regions.
            contextWrapper.getContext().setSuggestions(sstCombined);
        } catch ( TimeLimitingCollector.TimeExceededException e ) {
            // The push and pop pair leaves a timeout marker naming the task type in the trace
            // before the exception is wrapped.
            STimer.push(getTaskType() + " query timed out!");
            STimer.pop();
            throw new SearchFlowException(e, e.getMessage());
        }catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }
    }
}
