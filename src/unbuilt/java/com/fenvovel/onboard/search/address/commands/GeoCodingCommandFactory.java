/*
 * Builds, once per factory instance, the ordered command lists that take a geocoding request
 * through its preprocess, search and postprocess stages, and returns one list per stage for each
 * request. A request with an intent is routed to intent-specific lists; for CITY the choice also
 * depends on whether a street is present, and for ADDRESS on the match type and whether a cross
 * street is present. Other requests fall back to the generic preprocess and postprocess lists and
 * to a search chain chosen from the request's SearchType. Region checks run in the constructor, so
 * the region must be settled before the factory is built. Every list returned is the factory's own
 * field and is shared by all requests it serves.
 */
package com.fenvovel.onboard.search.address.commands;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.search.address.commands.querybuildcommand.vde.AdjacentCityVDECommand;
import com.fenvovel.onboard.search.address.commands.querybuildcommand.vde.CityByStreetVDECommand;
import com.fenvovel.onboard.search.address.commands.querybuildcommand.vde.CityStateVDECommand;
import com.fenvovel.onboard.search.address.commands.querybuildcommand.vde.LowerAdminVDECommand;
import com.fenvovel.onboard.search.address.commands.querybuildcommand.vde.StreetQueryVDECommand;
import com.fenvovel.onboard.search.address.commands.querybuildcommand.vde.VDERequestChanger;
import com.fenvovel.onboard.search.address.commands.ranking.AddressTypeConverter;
import com.fenvovel.onboard.search.address.commands.ranking.Deduplication;
import com.fenvovel.onboard.search.address.commands.ranking.FetchExactResult;
import com.fenvovel.onboard.search.address.commands.ranking.FillPrecisonForVDEResults;
import com.fenvovel.onboard.search.address.commands.ranking.FilterByCloseLocation;
import com.fenvovel.onboard.search.address.commands.ranking.FilterByDoorMatch;
import com.fenvovel.onboard.search.address.commands.ranking.FilterByPolicy;
import com.fenvovel.onboard.search.address.commands.ranking.FilterByPrecision;
import com.fenvovel.onboard.search.address.commands.ranking.FilterBySalvage;
import com.fenvovel.onboard.search.address.commands.ranking.FilterByScore;
import com.fenvovel.onboard.search.address.commands.ranking.FilterBySpecialHandling;
import com.fenvovel.onboard.search.address.commands.ranking.FilterByType;
import com.fenvovel.onboard.search.address.commands.ranking.Paginator;
import com.fenvovel.onboard.search.address.commands.ranking.Scorer;
import com.fenvovel.onboard.search.address.commands.ranking.Sort;
import com.fenvovel.onboard.search.address.commands.ranking.SortByDistance;
import com.fenvovel.onboard.search.address.commands.ranking.SortVDECityState;
import com.fenvovel.onboard.search.address.commands.ranking.VDEDeduplication;
import com.fenvovel.onboard.search.address.commands.ranking.VoiceAddressDirectionMatchFilter;
import com.fenvovel.onboard.search.address.commands.ranking.VoiceDoorMatchFilter;
import com.fenvovel.onboard.search.address.commands.ranking.VoicePartialStreetFilter;
import com.fenvovel.onboard.search.address.commands.search.AdminExactSearchCommand;
import com.fenvovel.onboard.search.address.commands.search.AdminFuzzySearchCommand;
import com.fenvovel.onboard.search.address.commands.search.AdminPrefixSearchCommand;
import com.fenvovel.onboard.search.address.commands.search.DoorStreetBodyExactInNearbyAdminSearchCommand;
import com.fenvovel.onboard.search.address.commands.search.DoorStreetBodyExactSearchCommand;
import com.fenvovel.onboard.search.address.commands.search.DoorStreetExactInStateSearchCommand;
import com.fenvovel.onboard.search.address.commands.search.DoorStreetExactSearchCommand;
import com.fenvovel.onboard.search.address.commands.search.DoorStreetFuzzySearchCommand;
import com.fenvovel.onboard.search.address.commands.search.HigherAdminExactSearchCommand;
import com.fenvovel.onboard.search.address.commands.search.PartExactSearchCommand;
import com.fenvovel.onboard.search.address.commands.search.PostalcodeExactSearchCommand;
import com.fenvovel.onboard.search.address.commands.search.PrefixPostalCodeSearchCommand;
import com.fenvovel.onboard.search.address.commands.search.SpecialHandlingSearchCommand;
import com.fenvovel.onboard.search.address.commands.search.StreetBodyExactIgnoreDoorSearchCommand;
import com.fenvovel.onboard.search.address.commands.search.StreetBodyExactInCurrentCitySearchCommand;
import com.fenvovel.onboard.search.address.commands.search.StreetBodyExactInNearbyAdminSearchCommand;
import com.fenvovel.onboard.search.address.commands.search.StreetBodyExactSearchCommand;
import com.fenvovel.onboard.search.address.commands.search.StreetBodyExactSearchWithoutBuildCommand;
import com.fenvovel.onboard.search.address.commands.search.StreetExactIgnoreDoorSearchCommand;
import com.fenvovel.onboard.search.address.commands.search.StreetExactInStateSearchCommand;
import com.fenvovel.onboard.search.address.commands.search.StreetExactSearchCommand;
import com.fenvovel.onboard.search.address.commands.search.StreetExactSearchWithoutBuildCommand;
import com.fenvovel.onboard.search.address.commands.search.StreetFuzzySearchCommand;
import com.fenvovel.onboard.search.address.commands.search.StreetGramSearchCommand;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.OneboxRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Create search commands stack.
 */
public class GeoCodingCommandFactory
        implements SearchFlowCommandFactory<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

    /**
     * Generic preprocess list, used for a null intent and for any intent outside CITY, DOORRANGE,
     * ADDRESS and LOWERLEVEL.
     */
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> preprocessCommands = new ArrayList<>();

    /**
     * Preprocess list for the CITY, DOORRANGE, ADDRESS and LOWERLEVEL intents. It matches the
     * generic list except that VDERequestChanger is placed ahead of validation and context setup.
     */
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> preprocessVDECommands = new ArrayList<>();

    /**
     * Search chains keyed by the result of getChainName and filled by createSearchCommandsChains
     * with five keys. UNKNOWN is never stored, so looking it up returns null.
     */
    private Map<SearchCommanChain, ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>> searchCommandChians = new HashMap<>();

    /**
     * Fallback postprocess list, used for a null or unmatched intent and for ADDRESS intents whose
     * match type is neither Exact nor Partial.
     */
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postprocessCommands = new ArrayList<>();
    // VDE search commands list
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> adjacentCityCommands =
            new ArrayList<>();

    /**
     * Search list for VOICE_CITY_STATE. Like the adjacent-city and lower-level lists, it runs the
     * address build during search rather than in postprocess.
     */
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> cityStateCommands =
            new ArrayList<>();

    /**
     * Search list for the CITY intent when the request address has a non-blank street; otherwise
     * adjacentCityCommands is used.
     */
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> cityCandidatesByStreetCommands =
            new ArrayList<>();

    /**
     * Search list for the DOORRANGE intent, holding only the street query command.
     */
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> doorRangeCommands =
            new ArrayList<>();

    /**
     * Search list for the ADDRESS intent with Exact or Partial matching and a non-blank cross
     * street.
     */
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> intersectionCommands =
            new ArrayList<>();

    /**
     * Search list for the ADDRESS intent with Exact or Partial matching and a blank cross street.
     */
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> streetCommands =
            new ArrayList<>();

    /**
     * Search list for the LOWERLEVEL intent.
     */
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> lowerLevelCommands =
            new ArrayList<>();

    // The list of post process commands
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postAdjacentCityCommands =
            new ArrayList<>();

    /**
     * Postprocess list paired with cityStateCommands; it orders results with SortVDECityState
     * instead of a distance sort.
     */
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postCityStateCommands =
            new ArrayList<>();

    /**
     * Postprocess list paired with cityCandidatesByStreetCommands. Both getters apply the same
     * street test, so the search and postprocess choices stay matched.
     */
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postCityCandidatesByStreetCommands =
            new ArrayList<>();

    /**
     * Postprocess list paired with intersectionCommands. It opens with the address build because
     * that search list holds only the query command.
     */
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postIntersectionCommands =
            new ArrayList<>();

    /**
     * Postprocess list paired with streetCommands.
     */
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postStreetCommands =
            new ArrayList<>();

    /**
     * Postprocess list paired with doorRangeCommands.
     */
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postDoorRangeCommands =
            new ArrayList<>();

    /**
     * Postprocess list paired with lowerLevelCommands.
     */
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postLowerLevelCommands =
            new ArrayList<>();

    /**
     * Search list for the STREET_DETECT intent. That intent is absent from the preprocess switch,
     * so it gets the generic preprocess list.
     */
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> streetDetectCommands =
            new ArrayList<>();

    /**
     * Postprocess list for STREET_DETECT. It holds only ResponseStatus, so detected streets are
     * not scored, sorted or paged.
     */
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postStreetDetectCommands =
            new ArrayList<>();

    /**
     * A static list built at class load and shared by every factory instance, unaffected by
     * Region. Arrays.asList gives a fixed-size list, so calling add or remove on it throws
     * UnsupportedOperationException.
     */
    private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postprocessCommandsForMerge =
            Arrays.asList(new Sort(), new FilterByPolicy(), new FilterByScore(),
                    new FilterByCloseLocation(), new Paginator(), new ResponseStatus());

    /**
     * GeoCodingCommandFactory constructor.
     */
    public GeoCodingCommandFactory() {
        // In both preprocess lists the request validator is placed before context initialization.
        preprocessCommands.add(new RequestValidator());
        preprocessCommands.add(new ContextInitializeCommand());

        preprocessVDECommands.add(new VDERequestChanger());
        preprocessVDECommands.add(new RequestValidator());
        preprocessVDECommands.add(new ContextInitializeCommand());

        // Region is read while the chains are built here, so a later region change does not alter
        // this factory's chains.
        createSearchCommandsChains();

        // Both street detect searches are variants without build, and nothing later in this flow
        // builds addresses.
        streetDetectCommands.add(new StreetExactSearchWithoutBuildCommand());
        streetDetectCommands.add(new StreetBodyExactSearchWithoutBuildCommand());
        postStreetDetectCommands.add(new ResponseStatus());

        adjacentCityCommands.add(new AdjacentCityVDECommand());
        // The adjacent-city, city-state and lower-level flows place the address build last in the
        // search list. The street-based VDE flows start their postprocess with it instead.
        adjacentCityCommands.add(new AddressBuildCommand("ADDRESS_EXACT"));
        // Precision is filled before sorting and paging so that those later steps see results that
        // carry it.
        postAdjacentCityCommands.add(new FillPrecisonForVDEResults());
        postAdjacentCityCommands.add(new SortByDistance());
        postAdjacentCityCommands.add(new Paginator());
        postAdjacentCityCommands.add(new SetDisplayFormat());
        postAdjacentCityCommands.add(new EntityIdEncoder());
        postAdjacentCityCommands.add(new ResponseStatus());

        // Same layout as the adjacent-city flow, but postprocess swaps SortByDistance for
        // SortVDECityState.
        cityStateCommands.add(new CityStateVDECommand());
        cityStateCommands.add(new AddressBuildCommand("ADDRESS_EXACT"));
        postCityStateCommands.add(new FillPrecisonForVDEResults());
        postCityStateCommands.add(new SortVDECityState());
        postCityStateCommands.add(new Paginator());
        postCityStateCommands.add(new SetDisplayFormat());
        postCityStateCommands.add(new EntityIdEncoder());
        postCityStateCommands.add(new ResponseStatus());

        // intersections
        intersectionCommands.add(new StreetQueryVDECommand());
        // Scorer is placed ahead of Sort, so the sort orders results by the scores just computed.
        postIntersectionCommands.add(new AddressBuildCommand("ADDRESS_EXACT"));
        postIntersectionCommands.add(new Scorer());
        postIntersectionCommands.add(new Sort());
        postIntersectionCommands.add(new VoiceAddressDirectionMatchFilter());
        postIntersectionCommands.add(new Deduplication());
        // The distance sort comes after deduplication and before paging, so the returned page is
        // ordered by distance.
        postIntersectionCommands.add(new SortByDistance());
        postIntersectionCommands.add(new Paginator());
        postIntersectionCommands.add(new SetDisplayFormat());
        postIntersectionCommands.add(new EntityIdEncoder());
        postIntersectionCommands.add(new ResponseStatus());

        // street
        streetCommands.add(new StreetQueryVDECommand());
        postStreetCommands.add(new AddressBuildCommand("ADDRESS_EXACT"));
        postStreetCommands.add(new Scorer());
        postStreetCommands.add(new Sort());
        // Unlike the intersection and door-range lists, the street list adds door-match and
        // partial-street filters and has no distance sort.
        postStreetCommands.add(new VoiceDoorMatchFilter());
        postStreetCommands.add(new VoiceAddressDirectionMatchFilter());
        postStreetCommands.add(new VoicePartialStreetFilter());
        postStreetCommands.add(new Deduplication());
        postStreetCommands.add(new Paginator());
        postStreetCommands.add(new SetDisplayFormat());
        postStreetCommands.add(new EntityIdEncoder());
        postStreetCommands.add(new ResponseStatus());

        // door range
        doorRangeCommands.add(new StreetQueryVDECommand());
        // Same order as the intersection postprocess, minus SortByDistance.
        postDoorRangeCommands.add(new AddressBuildCommand("ADDRESS_EXACT"));
        postDoorRangeCommands.add(new Scorer());
        postDoorRangeCommands.add(new Sort());
        postDoorRangeCommands.add(new VoiceAddressDirectionMatchFilter());
        postDoorRangeCommands.add(new Deduplication());
        postDoorRangeCommands.add(new Paginator());
        postDoorRangeCommands.add(new SetDisplayFormat());
        postDoorRangeCommands.add(new EntityIdEncoder());
        postDoorRangeCommands.add(new ResponseStatus());

        // If it contains street, only query city candidates by street.
        cityCandidatesByStreetCommands.add(new CityByStreetVDECommand());
        postCityCandidatesByStreetCommands.add(new AddressBuildCommand("ADDRESS_EXACT"));
        postCityCandidatesByStreetCommands.add(new Scorer());
        postCityCandidatesByStreetCommands.add(new Sort());
        postCityCandidatesByStreetCommands.add(new VoiceAddressDirectionMatchFilter());
        // Type conversion is placed before both deduplication steps, so duplicates are judged on
        // the converted types.
        postCityCandidatesByStreetCommands.add(new AddressTypeConverter());
        postCityCandidatesByStreetCommands.add(new Deduplication());
        postCityCandidatesByStreetCommands.add(new VDEDeduplication());
        postCityCandidatesByStreetCommands.add(new SortByDistance());
        postCityCandidatesByStreetCommands.add(new Paginator());
        postCityCandidatesByStreetCommands.add(new SetDisplayFormat());
        postCityCandidatesByStreetCommands.add(new EntityIdEncoder());
        postCityCandidatesByStreetCommands.add(new ResponseStatus());

        lowerLevelCommands.add(new LowerAdminVDECommand());
        lowerLevelCommands.add(new AddressBuildCommand("ADDRESS_EXACT"));
        // Lower-level results get precision and paging but no sort, so they keep the order that
        // the search produced.
        postLowerLevelCommands.add(new FillPrecisonForVDEResults());
        postLowerLevelCommands.add(new Paginator());
        postLowerLevelCommands.add(new SetDisplayFormat());
        postLowerLevelCommands.add(new EntityIdEncoder());
        postLowerLevelCommands.add(new ResponseStatus());

        // The generic chain computes distances first, then scores and sorts before any filtering.
        postprocessCommands.add(new DistanceCalculateCommand());
        postprocessCommands.add(new Scorer());
        postprocessCommands.add(new Sort());
        postprocessCommands.add(new FetchExactResult());
        postprocessCommands.add(new FilterByDoorMatch());

        postprocessCommands.add(new FilterBySalvage());
        postprocessCommands.add(new FilterByType());
        postprocessCommands.add(new Deduplication());

        postprocessCommands.add(new FilterByScore());
        postprocessCommands.add(new FilterByPrecision());

        // FilterByCloseLocation joins the generic list only when the region is not CN. The static
        // merge list includes it regardless of region.
        if (!Region.is(Region.CN)) {
            postprocessCommands.add(new FilterByCloseLocation());
        }
        postprocessCommands.add(new FilterBySpecialHandling());
        // Paging, display formatting, ID encoding and status come after every filter in this list.
        postprocessCommands.add(new Paginator());
        postprocessCommands.add(new SetDisplayFormat());

        postprocessCommands.add(new EntityIdEncoder());
        postprocessCommands.add(new ResponseStatus());
    }

    /**
     * Any of the four VDE intents returns preprocessVDECommands; a null or other intent returns
     * preprocessCommands. An ADDRESS intent always gets the VDE preprocess, even when a non-Exact,
     * non-Partial match type later sends its search to the type-based chains.
     */
    @Override
    public List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> getPreprocessCommands(
            RequestWrapper<GeoCodingRequest> requestWrapper) {
        // A null intent skips the switch, which avoids a NullPointerException from switching on a
        // null enum.
        if (requestWrapper.getRequest().getIntent() != null) {
            switch (requestWrapper.getRequest().getIntent()) {
                case CITY:
                case DOORRANGE:
                case ADDRESS:
                case LOWERLEVEL:
                    return preprocessVDECommands;
                default:
            }
        }
        return preprocessCommands;
    }

    /**
     * The intent is checked first. Requests it does not settle fall back to a chain chosen by
     * SearchType, and null is returned when the type is UNKNOWN or maps to no chain. For example,
     * a null intent with type STREET, door "42" and isNoAdmin false yields the
     * INDEXED_DOOR_IN_ADMIN chain.
     */
    @Override
    public List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> getSearchCommands(
            RequestWrapper<GeoCodingRequest> requestWrapper) {
        if (requestWrapper.getRequest().getIntent() != null) {
            switch (requestWrapper.getRequest().getIntent()) {
                case CITY:
                    // isNotBlank treats null, empty and whitespace-only streets alike, so "  "
                    // selects adjacentCityCommands.
                    if (StringUtils.isNotBlank(requestWrapper.getRequest().getAddress().getStreet())) {
                        // If it contains street, only query city candidates by street.
                        return cityCandidatesByStreetCommands;
                    }
                    return adjacentCityCommands;
                case DOORRANGE:
                    return doorRangeCommands;
                case ADDRESS:
                    // Only Exact and Partial matching stays on the intent lists. Any other match
                    // type breaks out of the switch and falls through to the SearchType lookup
                    // below.
                    if (requestWrapper.getRequest().getMatchType() == OneboxRequest.MatchType.Exact
                            || requestWrapper.getRequest().getMatchType() == OneboxRequest.MatchType.Partial) {
                        // A non-blank cross street selects the intersection list over the street
                        // list.
                        if (StringUtils.isNotBlank(requestWrapper.getRequest().getAddress().getXstreet())) {
                            return intersectionCommands;
                        }
                        return streetCommands;
                    }
                    // street fuzzy doesnt go through VDE for now
                    break;
                case LOWERLEVEL:
                    return lowerLevelCommands;
                case STREET_DETECT:
                    return streetDetectCommands;
                case VOICE_CITY_STATE:
                    return cityStateCommands;
                default:
            }
        }

        // The type chains serve requests that have no intent or whose intent matched no case.
        if (requestWrapper.getRequest().getType() != GeoCodingRequest.SearchType.UNKNOWN) {
            // When getChainName returns UNKNOWN, for any type not named in its switch, this lookup
            // returns null because that key is never stored.
            return searchCommandChians.get(getChainName(requestWrapper.getRequest()));
        }

        // Reached only for SearchType.UNKNOWN when the intent gave no list, so callers must handle
        // null.
        return null;
    }

    /**
     * Uses the same intent, street, match-type and cross-street tests as getSearchCommands, so
     * each intent search list is paired with its postprocess list. Unlike search, there is no
     * type-based branch, and every fallback returns postprocessCommands.
     */
    @Override
    public List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> getPostprocessCommands(
            RequestWrapper<GeoCodingRequest> requestWrapper) {
        if (requestWrapper.getRequest().getIntent() != null) {
            switch (requestWrapper.getRequest().getIntent()) {
                case CITY:
                    if (StringUtils.isNotBlank(requestWrapper.getRequest().getAddress().getStreet())) {
                        // If it contains street, only query city candidates by street.
                        return postCityCandidatesByStreetCommands;
                    }
                    return postAdjacentCityCommands;
                case DOORRANGE:
                    return postDoorRangeCommands;
                case ADDRESS:
                    if (requestWrapper.getRequest().getMatchType() == OneboxRequest.MatchType.Exact
                            || requestWrapper.getRequest().getMatchType() == OneboxRequest.MatchType.Partial) {
                        if (StringUtils.isNotBlank(requestWrapper.getRequest().getAddress().getXstreet())) {
                            return postIntersectionCommands;
                        }
                        return postStreetCommands;
                    }
                    // A non-Exact, non-Partial ADDRESS intent leaves the switch and gets the
                    // generic postprocess list, matching its type-chain search.
                    break;
                case LOWERLEVEL:
                    return postLowerLevelCommands;
                case STREET_DETECT:
                    return postStreetDetectCommands;
                case VOICE_CITY_STATE:
                    return postCityStateCommands;
                default:
            }
        }
        return postprocessCommands;
    }

    /**
     * Get the list of postprocess commands for merging result.
     * @return The list of postprocess commands.
     */
    public static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> getPostprocessCommandsForMerge() {
        // Returns the same shared fixed-size list on every call.
        return postprocessCommandsForMerge;
    }

    /**
     * Maps the request's SearchType to a chain key. All admin-level types map to ADMIN. STREET and
     * XSTREET choose between the nearby and in-admin chains using isNoAdmin, and any other type
     * maps to UNKNOWN. Throws NullPointerException if the type is null, since it switches on it.
     */
    private SearchCommanChain getChainName(final GeoCodingRequest request) {
        GeoCodingRequest.SearchType type = request.getType();
        switch (type) {
        case LOCALITY:
        case CITY:
        case COUNTY:
        case STATE:
        case ZIP:
        case COUNTRY:
            return SearchCommanChain.ADMIN;
        // isNoAdmin true gives the nearby chain; false gives the in-admin chain.
        case XSTREET:
            // intersection doesnt use indexedDoor commands so this works fine
            return request.isNoAdmin() ? SearchCommanChain.ADDRESS_NEARBY : SearchCommanChain.ADDRESS_IN_ADMIN;
        case STREET:
            String door = request.getAddress().getDoor();
            // In commons-lang StringUtils.isNumeric returns true for an empty string, so the blank
            // check keeps empty doors out of the indexed-door chains. A door of "12B" or "-3"
            // fails isNumeric and uses the plain address chains.
            if (StringUtils.isNotBlank(door) && StringUtils.isNumeric(door)) {
                return request.isNoAdmin() ? SearchCommanChain.INDEXED_DOOR_NEARBY
                        : SearchCommanChain.INDEXED_DOOR_IN_ADMIN;
            }
            return request.isNoAdmin() ? SearchCommanChain.ADDRESS_NEARBY : SearchCommanChain.ADDRESS_IN_ADMIN;
        default:
            // Types not listed above land here and later produce a null search list.
            return SearchCommanChain.UNKNOWN;
        }
    }

    /**
     * Fills searchCommandChians with five lists. Their contents depend on Region at call time: CN
     * and EU each add or swap specific commands.
     */
    private void createSearchCommandsChains() {
        //admin chain
        ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> list =
                new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
        // The admin chain brackets the admin searches with postal code commands: exact postal code
        // first and prefix postal code last.
        list.add(new PostalcodeExactSearchCommand());
        list.add(new AdminExactSearchCommand());
        list.add(new AdminPrefixSearchCommand());
        list.add(new AdminFuzzySearchCommand());
        list.add(new HigherAdminExactSearchCommand());
        list.add(new PrefixPostalCodeSearchCommand());
        searchCommandChians.put(SearchCommanChain.ADMIN, list);

        //nearby address chain
        list = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
        list.add(new StreetExactSearchCommand());
        list.add(new StreetExactInStateSearchCommand());
        list.add(new StreetBodyExactSearchCommand());
        // In CN the current-city street body search takes the place of the fuzzy street search
        // that other regions get.
        if (Region.is(Region.CN)) {
            list.add(new StreetBodyExactInCurrentCitySearchCommand());
        } else {
            list.add(new StreetFuzzySearchCommand());
        }

        // EU adds the gram search and special handling at the end of the nearby chain; the three
        // other address and door chains get the same tail.
        if (Region.is(Region.EU)) {
            // EU FUZZY
            list.add(new StreetGramSearchCommand());
            // EU spl h
            list.add(new SpecialHandlingSearchCommand());
        }

        searchCommandChians.put(SearchCommanChain.ADDRESS_NEARBY, list);

        //address in admin chain
        list = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();

        // The in-admin chains start with RefAdminSearchCommand, which the nearby chains do not
        // include.
        list.add(new RefAdminSearchCommand());

        list.add(new StreetExactSearchCommand());
        list.add(new StreetBodyExactSearchCommand());
        list.add(new PartExactSearchCommand());
        list.add(new StreetFuzzySearchCommand());

        // Outside CN, a nearby-admin street body search follows the fuzzy search.
        if (!Region.is(Region.CN)) {
            list.add(new StreetBodyExactInNearbyAdminSearchCommand());
        }

        if (Region.is(Region.EU)) {
            // EU FUZZY
            list.add(new StreetGramSearchCommand());
            // EU spl h
            list.add(new SpecialHandlingSearchCommand());
        }

        searchCommandChians.put(SearchCommanChain.ADDRESS_IN_ADMIN, list);

        // indexedDoor nearby chain
        list = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
        // The door chains try door-aware searches first, then fall back to searches that ignore
        // the door.
        list.add(new DoorStreetExactSearchCommand());
        list.add(new DoorStreetExactInStateSearchCommand());
        list.add(new DoorStreetBodyExactSearchCommand());
        list.add(new DoorStreetFuzzySearchCommand());
        list.add(new StreetExactIgnoreDoorSearchCommand());
        list.add(new StreetBodyExactIgnoreDoorSearchCommand());

        if (Region.is(Region.EU)) {
            // EU FUZZY
            list.add(new StreetGramSearchCommand());
            // EU spl h
            list.add(new SpecialHandlingSearchCommand());
        }

        searchCommandChians.put(SearchCommanChain.INDEXED_DOOR_NEARBY, list);

        // indexed door in admin chain
        list = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
        list.add(new RefAdminSearchCommand());
        list.add(new DoorStreetExactSearchCommand());
        list.add(new DoorStreetBodyExactSearchCommand());
        list.add(new PartExactSearchCommand());
        list.add(new DoorStreetFuzzySearchCommand());
        list.add(new StreetExactIgnoreDoorSearchCommand());
        list.add(new StreetBodyExactIgnoreDoorSearchCommand());

        // Outside CN, the door-aware nearby-admin search follows the ignore-door fallbacks.
        if (!Region.is(Region.CN)) {
            list.add(new DoorStreetBodyExactInNearbyAdminSearchCommand());
        }
        if (Region.is(Region.EU)) {
            // EU FUZZY
            list.add(new StreetGramSearchCommand());
            // EU spl h
            list.add(new SpecialHandlingSearchCommand());
        }

        searchCommandChians.put(SearchCommanChain.INDEXED_DOOR_IN_ADMIN, list);
    }

    /**
     * Keys for searchCommandChians. UNKNOWN is returned by getChainName but never stored as a key.
     */
    enum SearchCommanChain {
        ADMIN, INDEXED_DOOR_NEARBY, INDEXED_DOOR_IN_ADMIN, ADDRESS_NEARBY, ADDRESS_IN_ADMIN, UNKNOWN
    }

}
