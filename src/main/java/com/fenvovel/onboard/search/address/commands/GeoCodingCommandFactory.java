/*
 * Builds the fixed lists of geocoding flow commands once per process and hands them out per
 * request: a preprocess list, a search list and a postprocess list. The three getters look at the
 * request's intent first. Most intents, and ADDRESS only for Exact or Partial match types, select
 * dedicated search and postprocess lists. Other requests fall back to the search-type chains and
 * the general postprocess list. Every list is filled in the private constructor while the
 * singleton is created at class initialization, so the Region checks that shape the lists are read
 * only then. Each getter returns the same shared list objects to every request.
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
import com.fenvovel.onboard.search.address.commands.ranking.AppendXstreets;
import com.fenvovel.onboard.search.address.commands.ranking.DeDupeByDisplayString;
import com.fenvovel.onboard.search.address.commands.ranking.Deduplication;
import com.fenvovel.onboard.search.address.commands.ranking.FetchExactResult;
import com.fenvovel.onboard.search.address.commands.ranking.FetchExactResultForTW;
import com.fenvovel.onboard.search.address.commands.ranking.FillPrecisonForVDEResults;
import com.fenvovel.onboard.search.address.commands.ranking.FilterByCloseLocation;
import com.fenvovel.onboard.search.address.commands.ranking.FilterByDoorMatch;
import com.fenvovel.onboard.search.address.commands.ranking.FilterByDoorSpecialHandling;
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
import com.fenvovel.onboard.search.address.commands.search.AdminIdSearchCommand;
import com.fenvovel.onboard.search.address.commands.search.AdminPrefixSearchCommand;
import com.fenvovel.onboard.search.address.commands.search.DoorStreetBodyExactInNearbyAdminSearchCommand;
import com.fenvovel.onboard.search.address.commands.search.DoorStreetBodyExactSearchCommand;
import com.fenvovel.onboard.search.address.commands.search.DoorStreetExactInStateSearchCommand;
import com.fenvovel.onboard.search.address.commands.search.DoorStreetExactSearchCommand;
import com.fenvovel.onboard.search.address.commands.search.DoorStreetFuzzySearchCommand;
import com.fenvovel.onboard.search.address.commands.search.HigherAdminExactSearchCommand;
import com.fenvovel.onboard.search.address.commands.search.InterchangeStreetSearchCommand;
import com.fenvovel.onboard.search.address.commands.search.PartExactSearchCommand;
import com.fenvovel.onboard.search.address.commands.search.PostalcodeExactSearchCommand;
import com.fenvovel.onboard.search.address.commands.search.PrefixPostalCodeSearchCommand;
import com.fenvovel.onboard.search.address.commands.search.PrefixRichPostalCodeSearchCommand;
import com.fenvovel.onboard.search.address.commands.search.SpecialHandlingSearchCommand;
import com.fenvovel.onboard.search.address.commands.search.StreetBodyExactIgnoreDoorSearchCommand;
import com.fenvovel.onboard.search.address.commands.search.StreetBodyExactInCurrentCitySearchCommand;
import com.fenvovel.onboard.search.address.commands.search.StreetBodyExactInNearbyAdminSearchCommand;
import com.fenvovel.onboard.search.address.commands.search.StreetBodyExactSearchCommand;
import com.fenvovel.onboard.search.address.commands.search.StreetDetectBodyExactSearchCommand;
import com.fenvovel.onboard.search.address.commands.search.StreetExactIgnoreDoorSearchCommand;
import com.fenvovel.onboard.search.address.commands.search.StreetExactInStateSearchCommand;
import com.fenvovel.onboard.search.address.commands.search.StreetExactSearchCommand;
import com.fenvovel.onboard.search.address.commands.search.StreetExactSearchWithoutBuildCommand;
import com.fenvovel.onboard.search.address.commands.search.StreetFuzzySearchCommand;
import com.fenvovel.onboard.search.address.commands.search.StreetGramSearchCommand;
import com.fenvovel.onboard.search.address.commands.search.StreetOriginalGramSearchCommand;
import com.fenvovel.onboard.search.address.commands.search.XStreetBodyPrefixSearchCommand;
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
 * Singleton factory. The getters never build commands; they only choose among lists filled at
 * construction, so a command instance in a list is reused across all requests that select it.
 */
public class GeoCodingCommandFactory implements
        SearchFlowCommandFactory<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

    /**
     * Created eagerly during class initialization, which means Region must already be settled when
     * this class is first loaded. It is declared before postprocessCommandsForMerge, so that
     * static field is still null while the constructor runs, and the constructor must not touch
     * it.
     */
    private static GeoCodingCommandFactory instance = new GeoCodingCommandFactory();

    /**
     * Default preprocessing: validation, then context initialization. Used when the intent is null
     * or not one of the special cases in getPreprocessCommands.
     */
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> preprocessCommands = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
    /**
     * Preprocessing for the CITY, DOORRANGE, ADDRESS and LOWERLEVEL intents. It is the default
     * pair with a VDERequestChanger step in front.
     */
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> preprocessVDECommands = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
    /**
     * Search-type chains keyed by the value getChainName returns. No list is ever put under
     * UNKNOWN, so a lookup with that key yields null.
     */
    private Map<SearchCommanChain, ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>> searchCommandChians =
        new HashMap<SearchCommanChain, ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>>();

    /**
     * General postprocess list, whose contents depend on the region. It is returned whenever no
     * intent-specific postprocess list applies, including ADDRESS intents whose match type is
     * neither Exact nor Partial.
     */
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postprocessCommands =
            new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();

    /**
     * Intent-specific search lists. Each one is paired with a matching post list below, and the
     * search and postprocess getters must pick the same pair for a given request.
     */
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> adjacentCityCommands =
            new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> cityStateCommands =
            new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> cityCandidatesByStreetCommands =
            new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> doorRangeCommands =
            new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> intersectionCommands =
            new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> streetCommands =
            new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> lowerLevelCommands =
            new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();

    /**
     * Post lists paired one-to-one with the search lists above. The branch conditions in
     * getPostprocessCommands repeat those in getSearchCommands so that each pair stays together.
     */
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postAdjacentCityCommands =
            new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postCityStateCommands =
            new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postCityCandidatesByStreetCommands =
            new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postIntersectionCommands =
            new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postStreetCommands =
            new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postDoorRangeCommands =
            new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postLowerLevelCommands =
            new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();

    /**
     * STREET_DETECT uses its own validator and context initializer instead of the default
     * preprocessing pair.
     */
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> preStreetDetectCommands =
            new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> streetDetectCommands =
            new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postStreetDetectCommands =
            new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();

    /**
     * Single-command search for the STREET_INTERCHANGE intent. Its results are ranked by
     * postInterchangeCommands.
     */
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> interchangeStreetCommands =
            new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postInterchangeCommands =
            new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
    /**
     * Static ranking list used when geocoding results are merged; it sorts, filters, paginates and
     * sets status. Arrays.asList makes a fixed-size list, so adding or removing entries at run
     * time throws, while replacing an element is still allowed.
     */
    private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postprocessCommandsForMerge =
            Arrays.asList(new Sort(), new FilterByPolicy(), new FilterByScore(), new FilterByCloseLocation(), new Paginator(),
                new ResponseStatus());

    /**
     * Names of the search-type chains stored in searchCommandChians. UNKNOWN is only a return
     * value of getChainName and has no list behind it.
     */
    enum SearchCommanChain {
        KOR_OLD_ADDRESS, ADMIN, INDEXED_DOOR_NEARBY, INDEXED_DOOR_IN_ADMIN, ADDRESS_NEARBY, ADDRESS_IN_ADMIN, UNKNOWN
    }

    /**
     * Returns the single eagerly built factory.
     */
    public static GeoCodingCommandFactory getInstance() {
        return instance;
    }

    /**
     * Fills every list in a fixed order. Within each list, insertion order is the order the
     * commands are handed to the flow, so moving an add call changes when that step runs relative
     * to the others.
     */
    private GeoCodingCommandFactory() {
        // Start of a wall-clock timer. Its result is printed at the end of construction.
        long startTime = System.nanoTime();
        // The validator comes before context initialization, so the context is set up only after
        // the request has passed validation.
        preprocessCommands.add(new RequestValidator());
        preprocessCommands.add(new ContextInitializeCommand());

        // Street-detect counterparts of the default validator and context initializer.
        preStreetDetectCommands.add(new StreetDetectRequestValidator());
        preStreetDetectCommands.add(new StreetDetectContextInitializeCommand());

        // VDERequestChanger is placed ahead of validation, so the validator and the context
        // initializer see the request as changed by it.
        preprocessVDECommands.add(new VDERequestChanger());
        preprocessVDECommands.add(new RequestValidator());
        preprocessVDECommands.add(new ContextInitializeCommand());

        // add address search commands
        createSearchCommandsChains();

        // Street detection first tries an exact street search, then a body-exact one. Its post
        // list only sets the response status, with no scoring, sorting or paging.
        streetDetectCommands.add(new StreetExactSearchWithoutBuildCommand());
        streetDetectCommands.add(new StreetDetectBodyExactSearchCommand());

        // Street-detect results get only a status; they are not ranked or formatted.
        postStreetDetectCommands.add(new ResponseStatus());

        interchangeStreetCommands.add(new InterchangeStreetSearchCommand());

        // Interchange ranking: distances are computed before scoring and sorting, deduplication
        // follows the sort, and formatting and ID encoding come last before the status.
        postInterchangeCommands.add(new DistanceCalculateCommand());
        postInterchangeCommands.add(new Scorer());
        postInterchangeCommands.add(new Sort());
        postInterchangeCommands.add(new Deduplication());
        postInterchangeCommands.add(new SetDisplayFormat());
        postInterchangeCommands.add(new EntityIdEncoder());
        postInterchangeCommands.add(new ResponseStatus());

        // Adjacent-city search builds its results with VDEAddressBuildCommand inside the search
        // list, unlike the other VDE lists that use AddressBuildCommand.
        adjacentCityCommands.add(new AdjacentCityVDECommand());
        // The build command takes the label "ADDRESS_EXACT", and every build command in this
        // factory is given the same label.
        adjacentCityCommands.add(new VDEAddressBuildCommand("ADDRESS_EXACT"));
        postAdjacentCityCommands.add(new FillPrecisonForVDEResults());
        postAdjacentCityCommands.add(new SortByDistance());
        postAdjacentCityCommands.add(new Paginator());
        postAdjacentCityCommands.add(new ResponseStatus());

        // City-state search also builds addresses inside the search list. Its post list fills
        // precision before the dedicated SortVDECityState ordering and pagination.
        cityStateCommands.add(new CityStateVDECommand());
        cityStateCommands.add(new AddressBuildCommand("ADDRESS_EXACT"));
        postCityStateCommands.add(new FillPrecisonForVDEResults());
        postCityStateCommands.add(new SortVDECityState());
        postCityStateCommands.add(new Paginator());
        postCityStateCommands.add(new SetDisplayFormat());
        postCityStateCommands.add(new EntityIdEncoder());
        postCityStateCommands.add(new ResponseStatus());

        // Intersection, street and door-range search lists each hold only StreetQueryVDECommand.
        // The address build step sits at the head of their post lists instead, so it runs before
        // Scorer.
        intersectionCommands.add(new StreetQueryVDECommand());
        postIntersectionCommands.add(new AddressBuildCommand("ADDRESS_EXACT"));
        postIntersectionCommands.add(new Scorer());
        postIntersectionCommands.add(new Sort());
        postIntersectionCommands.add(new VoiceAddressDirectionMatchFilter());
        postIntersectionCommands.add(new Deduplication());
        // For intersections, results are reordered by distance after deduplication and just before
        // pagination, so the page is cut from the distance order.
        postIntersectionCommands.add(new SortByDistance());
        postIntersectionCommands.add(new Paginator());
        postIntersectionCommands.add(new SetDisplayFormat());
        postIntersectionCommands.add(new EntityIdEncoder());
        postIntersectionCommands.add(new ResponseStatus());

        // The street post list adds the door-match and partial-street voice filters around the
        // direction filter. It has no distance sort, so the page follows the score sort.
        streetCommands.add(new StreetQueryVDECommand());
        postStreetCommands.add(new AddressBuildCommand("ADDRESS_EXACT"));
        postStreetCommands.add(new Scorer());
        postStreetCommands.add(new Sort());
        postStreetCommands.add(new VoiceDoorMatchFilter());
        postStreetCommands.add(new VoiceAddressDirectionMatchFilter());
        postStreetCommands.add(new VoicePartialStreetFilter());
        postStreetCommands.add(new Deduplication());
        postStreetCommands.add(new Paginator());
        postStreetCommands.add(new SetDisplayFormat());
        postStreetCommands.add(new EntityIdEncoder());
        postStreetCommands.add(new ResponseStatus());

        // Door range uses the same VDE query command as street and intersection. Its post list
        // differs from the intersection one only by having no SortByDistance.
        doorRangeCommands.add(new StreetQueryVDECommand());
        postDoorRangeCommands.add(new AddressBuildCommand("ADDRESS_EXACT"));
        postDoorRangeCommands.add(new Scorer());
        postDoorRangeCommands.add(new Sort());
        postDoorRangeCommands.add(new VoiceAddressDirectionMatchFilter());
        postDoorRangeCommands.add(new Deduplication());
        postDoorRangeCommands.add(new Paginator());
        postDoorRangeCommands.add(new SetDisplayFormat());
        postDoorRangeCommands.add(new EntityIdEncoder());
        postDoorRangeCommands.add(new ResponseStatus());

        // City candidates found from a street. Post steps convert address types before both the
        // general and the VDE-specific deduplication, then sort by distance before paging.
        cityCandidatesByStreetCommands.add(new CityByStreetVDECommand());
        postCityCandidatesByStreetCommands.add(new AddressBuildCommand("ADDRESS_EXACT"));
        postCityCandidatesByStreetCommands.add(new Scorer());
        postCityCandidatesByStreetCommands.add(new Sort());
        postCityCandidatesByStreetCommands.add(new VoiceAddressDirectionMatchFilter());
        postCityCandidatesByStreetCommands.add(new AddressTypeConverter());
        postCityCandidatesByStreetCommands.add(new Deduplication());
        postCityCandidatesByStreetCommands.add(new VDEDeduplication());
        postCityCandidatesByStreetCommands.add(new SortByDistance());
        postCityCandidatesByStreetCommands.add(new Paginator());
        postCityCandidatesByStreetCommands.add(new SetDisplayFormat());
        postCityCandidatesByStreetCommands.add(new EntityIdEncoder());
        postCityCandidatesByStreetCommands.add(new ResponseStatus());

        // Lower-level admin search builds addresses in the search list. Its post list fills
        // precision and paginates with no scoring or sorting.
        lowerLevelCommands.add(new LowerAdminVDECommand());
        lowerLevelCommands.add(new AddressBuildCommand("ADDRESS_EXACT"));
        postLowerLevelCommands.add(new FillPrecisonForVDEResults());
        postLowerLevelCommands.add(new Paginator());
        postLowerLevelCommands.add(new SetDisplayFormat());
        postLowerLevelCommands.add(new EntityIdEncoder());
        postLowerLevelCommands.add(new ResponseStatus());

        // add post process commands
        postprocessCommands.add(new DistanceCalculateCommand());
        // The general postprocess list scores and sorts before any filter, so the FetchExactResult
        // variants and the later filters work on an ordered list.
        postprocessCommands.add(new Scorer());
        postprocessCommands.add(new Sort());
        // TW gets its own exact-result step, and all other regions use the generic one.
        if (Region.is(Region.TW)) {
            postprocessCommands.add(new FetchExactResultForTW());
        } else {
            postprocessCommands.add(new FetchExactResult());
        }
        postprocessCommands.add(new FilterByDoorMatch());
        // Only CN adds the extra door special-handling filter, placed directly after the
        // door-match filter.
        if (Region.is(Region.CN)) {
            postprocessCommands.add(new FilterByDoorSpecialHandling());
        }
        postprocessCommands.add(new FilterBySalvage());
        postprocessCommands.add(new FilterByType());
        postprocessCommands.add(new UpdateAddressWithDisplayRule());
        postprocessCommands.add(new Deduplication());
        // TW skips score filtering. A TW result list passes from deduplication straight to the
        // precision filter.
        if (!Region.is(Region.TW)) {
            postprocessCommands.add(new FilterByScore());
        }
        postprocessCommands.add(new FilterByPrecision());
        // CN skips the close-location filter, so CN results go from the precision filter to
        // special handling.
        if (!Region.is(Region.CN)) {
            postprocessCommands.add(new FilterByCloseLocation());
        }
        postprocessCommands.add(new FilterBySpecialHandling());
        postprocessCommands.add(new AppendXstreets());
        postprocessCommands.add(new Paginator());
        postprocessCommands.add(new SetDisplayFormat());
        // KR only: display-string deduplication is placed after SetDisplayFormat and before entity
        // IDs are encoded.
        if (Region.is(Region.KR)) {
            postprocessCommands.add(new DeDupeByDisplayString());
        }
        postprocessCommands.add(new EntityIdEncoder());
        // Every list that ends a flow in this constructor, other than search lists, ends with
        // ResponseStatus, so the status is set after all filtering and paging.
        postprocessCommands.add(new ResponseStatus());

        long endTime = System.nanoTime();
        // Converts nanoseconds to milliseconds as a double, for example 2,500,000 ns prints 2.5.
        System.out.println("Initialize geocoding command factory costs " + (endTime - startTime) / 1000000D);
    }

    @Override
    public List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> getPreprocessCommands(
            RequestWrapper<GeoCodingRequest> requestWrapper) {
        // A null intent skips the switch and uses the default preprocessing.
        if (requestWrapper.getRequest().getIntent() != null) {
            // VOICE_CITY_STATE and STREET_INTERCHANGE land in default here, so they use the
            // default preprocessing even though they have their own search and post lists.
            switch (requestWrapper.getRequest().getIntent()) {
                case STREET_DETECT:
                    return preStreetDetectCommands;
                case CITY:
                case DOORRANGE:
                case ADDRESS:
                case LOWERLEVEL:
                    return preprocessVDECommands;
                default:
                    return preprocessCommands;
            }
        } else {
            return preprocessCommands;
        }
    }

    @Override
    public List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> getSearchCommands(
            RequestWrapper<GeoCodingRequest> requestWrapper) {
        // The intent is tried first. Only when the switch returns nothing does the search-type
        // chain lookup below run.
        if (requestWrapper.getRequest().getIntent() != null) {
            switch (requestWrapper.getRequest().getIntent()) {
                case VOICE_CITY_STATE:
                    return cityStateCommands;
                case CITY:
                    // For CITY, a non-blank street selects city-by-street search. A street that is
                    // null, empty or whitespace selects adjacent-city search.
                    // getPostprocessCommands applies the same test so the pair matches.
                    if (StringUtils.isNotBlank(requestWrapper.getRequest().getAddress().getStreet())) {
                        return cityCandidatesByStreetCommands;
                    } else {
                        return adjacentCityCommands;
                    }
                case DOORRANGE:
                    return doorRangeCommands;
                case ADDRESS:
                    // ADDRESS is handled only for Exact or Partial matches, where a non-blank
                    // cross street selects the intersection list and otherwise the street list.
                    // Any other match type, including null, breaks out to the search-type lookup.
                    if (requestWrapper.getRequest().getMatchType() == OneboxRequest.MatchType.Exact ||
                            requestWrapper.getRequest().getMatchType() == OneboxRequest.MatchType.Partial) {
                        if (StringUtils.isNotBlank(requestWrapper.getRequest().getAddress().getXstreet())) {
                            return intersectionCommands;
                        } else {
                            return streetCommands;
                        }
                    }
                    break;
                case LOWERLEVEL:
                    return lowerLevelCommands;
                case STREET_DETECT:
                    return streetDetectCommands;
                case STREET_INTERCHANGE:
                    return interchangeStreetCommands;
                default:
                    ;
            }
        }

        // Fallback by search type. A type with no case in getChainName maps to UNKNOWN, which has
        // no map entry, so this also returns null.
        if (requestWrapper.getRequest().getType() != GeoCodingRequest.SearchType.UNKNOWN) {
            return searchCommandChians.get(getChainName(requestWrapper.getRequest()));
        }

        // Reached when no intent case returned and the search type is UNKNOWN. The caller receives
        // null, not an empty list.
        return null;
    }

    @Override
    public List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> getPostprocessCommands(
            RequestWrapper<GeoCodingRequest> requestWrapper) {
        // The branches mirror getSearchCommands so each selected search list is followed by its
        // own post list.
        if (requestWrapper.getRequest().getIntent() != null) {
            switch (requestWrapper.getRequest().getIntent()) {
                case VOICE_CITY_STATE:
                    return postCityStateCommands;
                case CITY:
                    if (StringUtils.isNotBlank(requestWrapper.getRequest().getAddress().getStreet())) {
                        return postCityCandidatesByStreetCommands;
                    } else {
                        return postAdjacentCityCommands;
                    }
                case DOORRANGE:
                    return postDoorRangeCommands;
                case ADDRESS:
                    // The same Exact/Partial and cross-street test as in getSearchCommands. Other
                    // match types fall through to the general postprocess list, matching their
                    // search-type chain.
                    if (requestWrapper.getRequest().getMatchType() == OneboxRequest.MatchType.Exact ||
                            requestWrapper.getRequest().getMatchType() == OneboxRequest.MatchType.Partial) {
                        if (StringUtils.isNotBlank(requestWrapper.getRequest().getAddress().getXstreet())) {
                            return postIntersectionCommands;
                        } else {
                            return postStreetCommands;
                        }
                    }
                    break;
                case LOWERLEVEL:
                    return postLowerLevelCommands;
                case STREET_DETECT:
                    return postStreetDetectCommands;
                case STREET_INTERCHANGE:
                    return postInterchangeCommands;
                default:
                    ;
            }
        }

        // Unlike getSearchCommands, this never returns null; every unmatched request gets the
        // general list.
        return postprocessCommands;
    }

    // Post process commands used when merging geocoding results.
    public static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> getPostprocessCommandsForMerge() {
        return postprocessCommandsForMerge;
    }

    /**
     * Maps a search type to a chain name. Admin-level types share the ADMIN chain, and street-like
     * types are split by door and by whether the request carries an admin.
     */
    private SearchCommanChain getChainName(GeoCodingRequest request) {
        GeoCodingRequest.SearchType searchType = request.getType();
        switch (searchType) {
            case KOR_OLD_ADDRESS:
                return SearchCommanChain.KOR_OLD_ADDRESS;
            case CITY:
            case LOCALITY:
            case COUNTY:
            case STATE:
            case ZIP:
            case COUNTRY:
            case NEIGHBOURHOOD:
                return SearchCommanChain.ADMIN;
            case STREET:
                // For example, door "12" with isNoAdmin true gives INDEXED_DOOR_NEARBY, door "12A"
                // with isNoAdmin false gives ADDRESS_IN_ADMIN, and a blank door with isNoAdmin
                // true gives ADDRESS_NEARBY.
                String door = request.getAddress().getDoor();
                // isNotBlank rejects null and whitespace first. isNumeric then accepts only digit
                // characters, so signs, decimal points and letters send the request to an address
                // chain.
                if (StringUtils.isNotBlank(door) && StringUtils.isNumeric(door)) {
                    if (request.isNoAdmin()) {
                        return SearchCommanChain.INDEXED_DOOR_NEARBY;
                    } else {
                        return SearchCommanChain.INDEXED_DOOR_IN_ADMIN;
                    }
                } else {
                    if (request.isNoAdmin()) {
                        return SearchCommanChain.ADDRESS_NEARBY;
                    } else {
                        return SearchCommanChain.ADDRESS_IN_ADMIN;
                    }
                }
            // Cross-street requests never use the indexed-door chains, whatever the door value;
            // only the admin flag chooses between nearby and in-admin.
            case XSTREET:
                if (request.isNoAdmin()) {
                    return SearchCommanChain.ADDRESS_NEARBY;
                } else {
                    return SearchCommanChain.ADDRESS_IN_ADMIN;
                }
            // Any other type, including UNKNOWN, maps to a name with no chain list.
            default:
                return SearchCommanChain.UNKNOWN;
        }
    }

    /**
     * Fills searchCommandChians with one list per chain name except UNKNOWN. KR keeps only the
     * first one or two commands of each street and door chain, because every later step sits
     * inside a not-KR block.
     */
    private void createSearchCommandsChains() {
        ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> adminSearchCommands =
                new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
        // chain: Administrative search
        adminSearchCommands.add(new AdminIdSearchCommand());
        // The admin chain runs in this order: ID lookup, exact postal code, then exact, prefix and
        // fuzzy admin matches, then higher-level admin and the two postal-code prefix searches.
        // The list is the same for every region.
        adminSearchCommands.add(new PostalcodeExactSearchCommand());
        adminSearchCommands.add(new AdminExactSearchCommand());
        adminSearchCommands.add(new AdminPrefixSearchCommand());
        adminSearchCommands.add(new AdminFuzzySearchCommand());
        adminSearchCommands.add(new HigherAdminExactSearchCommand());
        adminSearchCommands.add(new PrefixPostalCodeSearchCommand());
        adminSearchCommands.add(new PrefixRichPostalCodeSearchCommand());
        searchCommandChians.put(SearchCommanChain.ADMIN, adminSearchCommands);

        // chain: Intersection, street search
        ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> addressNearbySearchCommands =
                new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
        // Nearby address chain. Every region starts with exact street search, and the not-KR block
        // adds the broader searches after it.
        addressNearbySearchCommands.add(new StreetExactSearchCommand());
        // In KR the nearby address chain is only the exact street search.
        if (!Region.is(Region.KR)) {

            addressNearbySearchCommands.add(new StreetExactInStateSearchCommand());

            addressNearbySearchCommands.add(new StreetBodyExactSearchCommand());

            // CN replaces fuzzy street search with body-exact search in the current city, so CN
            // never gets StreetFuzzySearchCommand in this chain.
            if (Region.is(Region.CN)) {
                addressNearbySearchCommands.add(new StreetBodyExactInCurrentCitySearchCommand());
            } else {
                addressNearbySearchCommands.add(new StreetFuzzySearchCommand());
            }
            if (Region.is(Region.TW)) {
                addressNearbySearchCommands.add(new XStreetBodyPrefixSearchCommand());
            }
            // CN, EU and TR get gram search, while only EU and TR also get the original-gram and
            // special-handling searches.
            if (Region.is(Region.EU) || Region.is(Region.CN) || Region.is(Region.TR)) {
                addressNearbySearchCommands.add(new StreetGramSearchCommand());
            }
            if (Region.is(Region.EU) || Region.is(Region.TR)) {
                addressNearbySearchCommands.add(new StreetOriginalGramSearchCommand());
                addressNearbySearchCommands.add(new SpecialHandlingSearchCommand());
            }
        }
        searchCommandChians.put(SearchCommanChain.ADDRESS_NEARBY, addressNearbySearchCommands);

        // chain: Intersection, street with admin search
        ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> addressInAdminSearchCommands =
                new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
        // The in-admin chains start with RefAdminSearchCommand before any street search, and this
        // is true for KR as well.
        addressInAdminSearchCommands.add(new RefAdminSearchCommand());
        addressInAdminSearchCommands.add(new StreetExactSearchCommand());
        if (!Region.is(Region.KR)) {

            addressInAdminSearchCommands.add(new StreetBodyExactSearchCommand());
            addressInAdminSearchCommands.add(new PartExactSearchCommand());
            addressInAdminSearchCommands.add(new StreetFuzzySearchCommand());
            if (Region.is(Region.TW)) {
                addressInAdminSearchCommands.add(new XStreetBodyPrefixSearchCommand());
            }
            // Non-CN regions widen to nearby admins after the fuzzy and TW prefix searches.
            if (!Region.is(Region.CN)) {
                addressInAdminSearchCommands.add(new StreetBodyExactInNearbyAdminSearchCommand());
            }
            if (Region.is(Region.EU) || Region.is(Region.TR)) {
                addressInAdminSearchCommands.add(new StreetGramSearchCommand());
                addressInAdminSearchCommands.add(new StreetOriginalGramSearchCommand());
                addressInAdminSearchCommands.add(new SpecialHandlingSearchCommand());
            }
        }
        searchCommandChians.put(SearchCommanChain.ADDRESS_IN_ADMIN, addressInAdminSearchCommands);

        // chain: Indexed door search
        ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> indexedDoorNearbySearchCommands =
                new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
        // The first step of the nearby door chain depends on region: CN and TW start with a street
        // search that ignores the door, and others start with exact door-and-street search.
        if (Region.is(Region.CN) || Region.is(Region.TW)) {
            indexedDoorNearbySearchCommands.add(new StreetExactIgnoreDoorSearchCommand());
        } else {
            indexedDoorNearbySearchCommands.add(new DoorStreetExactSearchCommand());
        }
        if (!Region.is(Region.KR)) {
            indexedDoorNearbySearchCommands.add(new DoorStreetExactInStateSearchCommand());
            indexedDoorNearbySearchCommands.add(new DoorStreetBodyExactSearchCommand());
            indexedDoorNearbySearchCommands.add(new DoorStreetFuzzySearchCommand());
            // The condition holds for every region except CN. TW therefore gets the ignore-door
            // street search twice, first and again here, while CN gets it only as the first step.
            if (!Region.is(Region.CN) || Region.is(Region.TW)) {
                indexedDoorNearbySearchCommands.add(new StreetExactIgnoreDoorSearchCommand());
            }
            // Door-ignoring body-exact search follows the door searches in every non-KR region.
            indexedDoorNearbySearchCommands.add(new StreetBodyExactIgnoreDoorSearchCommand());
            if (Region.is(Region.EU) || Region.is(Region.TR)) {
                indexedDoorNearbySearchCommands.add(new StreetGramSearchCommand());
                indexedDoorNearbySearchCommands.add(new StreetOriginalGramSearchCommand());
                indexedDoorNearbySearchCommands.add(new SpecialHandlingSearchCommand());
            }
        }
        searchCommandChians.put(SearchCommanChain.INDEXED_DOOR_NEARBY, indexedDoorNearbySearchCommands);

        // chain: Indexed door with admin search
        ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> indexedDoorInAdminSearchCommands =
                new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
        // The in-admin door chain runs exact door-and-street search after the admin reference step
        // even in CN and TW, unlike the nearby door chain.
        indexedDoorInAdminSearchCommands.add(new RefAdminSearchCommand());
        indexedDoorInAdminSearchCommands.add(new DoorStreetExactSearchCommand());
        if (!Region.is(Region.KR)) {
            indexedDoorInAdminSearchCommands.add(new DoorStreetBodyExactSearchCommand());
            indexedDoorInAdminSearchCommands.add(new PartExactSearchCommand());
            indexedDoorInAdminSearchCommands.add(new DoorStreetFuzzySearchCommand());

            // Door-ignoring street searches come after all door-aware searches in this chain for
            // every non-KR region.
            indexedDoorInAdminSearchCommands.add(new StreetExactIgnoreDoorSearchCommand());
            indexedDoorInAdminSearchCommands.add(new StreetBodyExactIgnoreDoorSearchCommand());
            // Non-CN regions also search door and street body in nearby admins.
            if (!Region.is(Region.CN)) {
                indexedDoorInAdminSearchCommands.add(new DoorStreetBodyExactInNearbyAdminSearchCommand());
            }
            if (Region.is(Region.EU) || Region.is(Region.TR)) {
                indexedDoorInAdminSearchCommands.add(new StreetGramSearchCommand());
                indexedDoorInAdminSearchCommands.add(new StreetOriginalGramSearchCommand());
                indexedDoorInAdminSearchCommands.add(new SpecialHandlingSearchCommand());
            }
        }
        searchCommandChians.put(SearchCommanChain.INDEXED_DOOR_IN_ADMIN, indexedDoorInAdminSearchCommands);

        // chain: KOR OLD ADDRESS
        ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> korOldAddressSearchCommands =
                new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
        // The old-address chain reuses the admin exact, prefix and fuzzy searches in that order,
        // without the ID, postal-code or higher-admin steps.
        korOldAddressSearchCommands.add(new AdminExactSearchCommand());
        korOldAddressSearchCommands.add(new AdminPrefixSearchCommand());
        korOldAddressSearchCommands.add(new AdminFuzzySearchCommand());
        searchCommandChians.put(SearchCommanChain.KOR_OLD_ADDRESS, korOldAddressSearchCommands);
    }

}
