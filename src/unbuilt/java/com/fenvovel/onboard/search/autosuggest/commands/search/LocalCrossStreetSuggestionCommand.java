/*
 * Builds local cross-street suggestions. It takes the source street from the context's
 * cross-street array, which is normalised first for English queries in CN. It finds streets whose
 * names start with that source street and hands those candidates, plus the first cross-street
 * entry, to SuggestionQueryHelper.retrieveXstreetSuggestions. With an admin area in the context it
 * runs one search scoped to that area. Without one it widens through distance rings, searches only
 * geohash blocks not covered by a smaller ring, and stops at the first ring that yields
 * suggestions. The result is stored in the context under CROSS_STREET_LOCAL, the cache decision is
 * recorded, and LOCAL becomes the active command type.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.Timer;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.autosuggest.QueryUtil;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Returns the cross streets for a given location
 *
 */
public class LocalCrossStreetSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {

    /**
     * Recall passed to every retrieveXstreetSuggestions call, and the default recall for the
     * prefix searches; doSearch may raise only the latter.
     */
    private final static int RECALL_SIZE = 5;

    /**
     * Geohash precision used both for the street regions and for the blocks of each distance ring.
     */
    private final static int GEOHASH_LEN_5 = 5;

    /**
     * Ring radii in kilometres, chosen once at class load from the region: six rings in CN, three
     * elsewhere. doSearch uses this array for both CN and TW, and all other regions use the
     * inherited distanceRangeArray.
     */
    private static final double[] distanceRangeArrayCN = Region.is(Region.CN) ?
            new double[] { 1.2, 2.4, 5, 10, 20, 50 }
            :
            new double[] { 8, 32, 50 };

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                            ContextWrapper<SuggestionContext> contextWrapper,
                            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {

        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        // Trimmed, lowercased query, used only for the cache decision at the end.
        String query = request.getQuery().trim().toLowerCase();

        Set<String> processedGeohashes;
        List<Suggestion> streetSuggestions;
        // Stays false, so the admin-area search passes false here, while the ring searches pass
        // true instead.
        boolean isSkipSuggestionPrefix = false;

        // Any exception from the steps below is rethrown as SearchFlowException, so nothing is
        // stored in the context on failure.
        try {
            //srcStreetAndXStreets = 0 index is the primary/source street and 1,2,3..n index are the cross streets
            String[] srcStreetAndXStreets = context.getCrossStreets();

            // get language
            String lang = request.getLocale().getLanguage() != null ?
                    request.getLocale().getLanguage() :
                    request.getLanguageContext().getPrimaryLanguages().get(0);

            //normalize the query when doing an English search in CN
            if (Region.is(Region.CN) && ACLanguage.parse(lang).equals(ACLanguage.ENGLISH)) {
                // For English in CN, the normalised query replaces the context array entirely, so
                // indexes 0 and 1 then come from QueryUtil; the code needs the result to hold at
                // least one element.
                srcStreetAndXStreets = QueryUtil.getNormalizedQuery(request, context);
            }

            // Index 0 is the prefix sent to every street search and to retrieval, so it is trimmed
            // once here before any use.
            srcStreetAndXStreets[0] = StringUtils.trim(srcStreetAndXStreets[0]);

            Timer timer = new Timer();
            timer.start();

            double currentLatitude = request.getUserLat();
            double currentLongitude = request.getUserLon();

            STimer.push("LocalCrossStreetSuggestionCommand: get street regions");
            // Street regions are derived from the admin area and the user position at geohash
            // length 5; both branches below pass them to the street searcher.
            List<String> streetRegions = SuggestionQueryHelper.getStreetRegions(context.getAdminArea(), currentLatitude, currentLongitude, GEOHASH_LEN_5);
            STimer.pop();

            streetSuggestions = new ArrayList<>();

            // Example: a CN request whose source street is "main st" (letters and spaces only),
            // with a zh locale, gets recall 100. Any TW request gets 10, and everything else keeps
            // 5. Only the prefix searches use this value.
            int recallSize = RECALL_SIZE;
            if (Region.is(Region.CN) && srcStreetAndXStreets[0].matches("^[A-Za-z\\s]+$")
                    && request.getLocale() != null
                    && Locale.CHINESE.getLanguage().equals(request.getLocale().getLanguage()))
            {
                recallSize = 100;
            } else if (Region.is(Region.TW)) {
                recallSize = 10;
            }

            // Raw map from the prefix search; the ring loop below treats its values as lists of
            // candidate documents.
            Map streetsByPrefix = null;
            if (context.getAdminArea() != null) {

                STimer.push("LocalCrossStreetSuggestionCommand: search with admin");
                // TW uses the plain prefix search, which takes no search mode; other regions use
                // the all-field search, which does.
                if (Region.is(Region.TW)) {
                    streetsByPrefix = AddressSearcherFactory.getStreetSearcher()
                            .getStreetsByPrefix(streetRegions,
                                    srcStreetAndXStreets[0],
                                    null,
                                    context.getAdminArea(),
                                    context.getLanguages(),
                                    recallSize,
                                    isSkipSuggestionPrefix);
                } else {
                    streetsByPrefix = AddressSearcherFactory.getStreetSearcher()
                            .getStreetsAllFieldByPrefix(streetRegions,
                                    srcStreetAndXStreets[0],
                                    request.getSearchMode(),
                                    null,
                                    context.getAdminArea(),
                                    context.getLanguages(),
                                    recallSize,
                                    isSkipSuggestionPrefix);
                }
                STimer.pop();
                STimer.push("LocalCrossStreetSuggestionCommand: retrieve with admin");
                // With an admin area there is a single search and retrieval. The second array
                // entry, trimmed, is the cross-street text, or an empty string when the array
                // holds only the source street.
                List<Suggestion> xStreetSuggestionsWithRegion = SuggestionQueryHelper.retrieveXstreetSuggestions(AddressSearcherFactory.getStreetSearcher(), request, context,
                        streetsByPrefix, AddressType.STREET,
                        srcStreetAndXStreets[0],
                        srcStreetAndXStreets.length > 1 ? StringUtils.trim(srcStreetAndXStreets[1]) : "",
                        RECALL_SIZE);
                STimer.pop();

                //assert cache flag & merge with local search..
                if (CollectionUtils.isNotEmpty(xStreetSuggestionsWithRegion)) {
                    streetSuggestions.addAll(xStreetSuggestionsWithRegion);
                }
            } else {
                // Document ids returned by earlier rings; they are removed from later candidate
                // lists so a street found in an inner ring is not retrieved again.
                Set<String> seenDocIds = new HashSet<>();

                // Blocks already searched by a smaller ring.
                processedGeohashes = new HashSet<>();
                double[] distanceRangeArrayLocal;
                if (Region.is(Region.CN) || Region.is(Region.TW)) {
                    distanceRangeArrayLocal = distanceRangeArrayCN;
                } else {
                    distanceRangeArrayLocal = distanceRangeArray;
                }
                // Example for CN: the 1.2 km ring searches its blocks, then the 2.4 km ring
                // searches only blocks not in the 1.2 km set, and so on up to 50 km. A ring that
                // adds no new block is skipped by the continue below.
                for (double distanceInKM : distanceRangeArrayLocal) {
                    List<String> geoHashesPerDistance = POISearcher.getSchemaPlaceQueryBuilder().getGeohashBlocksByRadius(currentLatitude,
                            currentLongitude,
                            distanceInKM,
                            GEOHASH_LEN_5);

                    geoHashesPerDistance.removeAll(processedGeohashes);

                    if (geoHashesPerDistance.size() < 1) {
                        continue;
                    }

                    STimer.push("LocalCrossStreetSuggestionCommand: search without admin");
                    if (Region.is(Region.TW)) {
                        // Ring searches pass the ring's new geohash blocks, no admin area, and
                        // true for the prefix-skip flag.
                        streetsByPrefix = AddressSearcherFactory.getStreetSearcher()
                                .getStreetsByPrefix(streetRegions,
                                        srcStreetAndXStreets[0],
                                        geoHashesPerDistance,
                                        null,
                                        context.getLanguages(),
                                        recallSize,
                                        true);
                    } else {
                        streetsByPrefix = AddressSearcherFactory.getStreetSearcher()
                                .getStreetsAllFieldByPrefix(streetRegions,
                                        srcStreetAndXStreets[0],
                                        request.getSearchMode(),
                                        geoHashesPerDistance,
                                        null,
                                        context.getLanguages(),
                                        recallSize,
                                        true);
                    }
                    STimer.pop();

                    if (streetsByPrefix != null) {
                        // Mutates the lists inside the returned map, so the doc count check and
                        // retrieval below see only documents new to this ring.
                        for (Map.Entry entry : (Set<Map.Entry>) streetsByPrefix.entrySet()) {
                            List candidates = (List) entry.getValue();
                            candidates.removeAll(seenDocIds);
                        }
                    }
                    // A ring whose candidates were all seen before skips retrieval but still
                    // records its blocks and ids.
                    if (getStreetDocCount(streetsByPrefix) > 0) {
                        STimer.push("LocalCrossStreetSuggestionCommand: retrieve without admin");
                        List<Suggestion> xStreetSuggestions = SuggestionQueryHelper.retrieveXstreetSuggestions(AddressSearcherFactory.getStreetSearcher(), request, context,
                                streetsByPrefix, AddressType.STREET, srcStreetAndXStreets[0],
                                srcStreetAndXStreets.length > 1 ? StringUtils.trim(srcStreetAndXStreets[1]) : "",
                                RECALL_SIZE);
                        STimer.pop();

                        //assert cache flag & merge with local search..
                        if (CollectionUtils.isNotEmpty(xStreetSuggestions)) {
                            streetSuggestions.addAll(xStreetSuggestions);
                            // Stop at the first ring that yields suggestions; outer rings are
                            // never searched once one succeeds.
                            break;
                        }
                    }

                    // Reached only when the ring produced no suggestions, since a success leaves
                    // the loop through the break first.
                    seenDocIds.addAll(getStreetDocIds(streetsByPrefix));
                    processedGeohashes.addAll(geoHashesPerDistance);
                }
            }

            // setSkipCache receives the suggestion count and the trimmed query; an empty result is
            // still stored below as an empty list.
            setSkipCache(CollectionUtils.size(streetSuggestions), query, request, context);
            setTaskType(streetSuggestions);
            context.putSuggestionsForTaskType(getTaskType(), streetSuggestions);
            context.setActiveCommandType(AutoSuggestCmdType.LOCAL);

        } catch (Exception e) {
            // Wraps every exception and keeps its message, so callers see one failure type.
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.CROSS_STREET_LOCAL;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                   ContextWrapper<SuggestionContext> contextWrapper,
                                   ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        // Skip whenever the policy declines to run the local cross-street command for this request
        // and context.
        return !policy.runLocalCrossStreetSuggestionCommand(context, request);
    }
}
