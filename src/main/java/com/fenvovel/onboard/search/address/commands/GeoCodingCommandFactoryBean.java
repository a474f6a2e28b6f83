/*
 * Selects the ordered list of search-flow commands to run for a geocoding request in each phase:
 * preprocess, search and postprocess. The choice is made first by the request's intent, and the
 * search and postprocess choices also look at the match type and the street or cross-street fields
 * of the address. When no intent branch returns, the search phase falls back to a chain keyed by
 * the request's search type through getChainName and the searchCommandChians map, and the
 * postprocess phase falls back to postprocessCommands. All lists are supplied through the setters
 * and returned as the same instances, not copies. The merge postprocess list is static and shared
 * by every instance.
 */
package com.fenvovel.onboard.search.address.commands;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.search.address.commands.ranking.FilterByCloseLocation;
import com.fenvovel.onboard.search.address.commands.ranking.FilterByPolicy;
import com.fenvovel.onboard.search.address.commands.ranking.FilterByScore;
import com.fenvovel.onboard.search.address.commands.ranking.Paginator;
import com.fenvovel.onboard.search.address.commands.ranking.Sort;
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
 * Each intent-specific search list is paired with a post list of the same name, and the routing
 * conditions in getSearchCommands and getPostprocessCommands match branch for branch. A new intent
 * therefore needs a case in both methods, and a case in getPreprocessCommands if it should use the
 * VDE list.
 */
public class GeoCodingCommandFactoryBean implements
        SearchFlowCommandFactory<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

    /**
     * Default preprocessing list, used when the intent is null or is not one of the four intents
     * routed to preprocessVDECommands.
     */
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> preprocessCommands = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
    /**
     * Preprocessing list for the CITY, DOORRANGE, ADDRESS and LOWERLEVEL intents.
     */
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> preprocessVDECommands = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
    /**
     * Search chains keyed by the result of getChainName. The map starts empty, so any chain
     * without an entry, UNKNOWN included, looks up to null.
     */
    private Map<SearchCommanChain, ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>> searchCommandChians = new HashMap<SearchCommanChain, ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>>();
    /**
     * Fallback postprocess list returned whenever no intent branch returns, whatever the search
     * type.
     */
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postprocessCommands = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
    /**
     * Search list for the CITY intent when the address street is blank.
     */
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> adjacentCityCommands = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();

    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> cityStateCommands = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
    /**
     * Search list for the CITY intent when the address street has non-blank text.
     */
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> cityCandidatesByStreetCommands = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> doorRangeCommands = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();

    /**
     * Search list for the ADDRESS intent with Exact or Partial match and a non-blank cross street.
     * streetCommands is used when the cross street is blank.
     */
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> intersectionCommands = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> streetCommands = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> lowerLevelCommands = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
    /**
     * The post lists from here down mirror the search lists above and are picked under the same
     * conditions in getPostprocessCommands.
     */
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postAdjacentCityCommands = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postCityStateCommands = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postCityCandidatesByStreetCommands = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postIntersectionCommands = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postStreetCommands = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postDoorRangeCommands = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postLowerLevelCommands = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> streetDetectCommands = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postStreetDetectCommands = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> interchangeStreetCommands = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
    private List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postInterchangeCommands = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
    /**
     * Built once when the class loads and shared by all instances. Its order is sort, then the
     * policy, score and close-location filters, then the paginator, then ResponseStatus.
     * Arrays.asList gives a fixed-size list, so add or remove on it throws
     * UnsupportedOperationException.
     */
    private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postprocessCommandsForMerge = Arrays.asList(new Sort(),new FilterByPolicy(),new FilterByScore(),new FilterByCloseLocation(),new Paginator(),new ResponseStatus());

    /**
     * Returns the VDE preprocess list only for the four intents below. STREET_DETECT,
     * VOICE_CITY_STATE, STREET_INTERCHANGE and a null intent all get preprocessCommands.
     */
    @Override
    public List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> getPreprocessCommands(RequestWrapper<GeoCodingRequest> request) {
        // A switch on a null enum throws NullPointerException, so a null intent must skip the
        // switch and go straight to the default.
        if (request.getRequest().getIntent() != null) {
            switch (request.getRequest().getIntent()){
                case CITY:
                case DOORRANGE:
                case ADDRESS:
                case LOWERLEVEL:
                    return preprocessVDECommands;

            }
        }
        return preprocessCommands;
    }

    /**
     * Intent routing comes first. For example, intent ADDRESS with match type Partial and cross
     * street "Main St" returns intersectionCommands, and the same request with a blank cross
     * street returns streetCommands. A null intent, or ADDRESS with any other match type, drops to
     * the type-based lookup. The result can be null.
     */
    @Override
    public List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> getSearchCommands(RequestWrapper<GeoCodingRequest> request) {
        if (request.getRequest().getIntent() != null) {
            switch (request.getRequest().getIntent()) {
                case CITY:
                    // isNotBlank is false for null, empty and whitespace-only strings, so all
                    // three choose adjacentCityCommands.
                    if (StringUtils.isNotBlank(request.getRequest().getAddress().getStreet())) {
                        return cityCandidatesByStreetCommands;
                    } else {
                        return adjacentCityCommands;
                    }
                case DOORRANGE:
                    return doorRangeCommands;
                case ADDRESS:
                    // Any other match type, null included, skips both branches and reaches the
                    // break.
                    if (request.getRequest().getMatchType() == OneboxRequest.MatchType.Exact || request.getRequest().getMatchType() == OneboxRequest.MatchType.Partial) {
                        if (StringUtils.isNotBlank(request.getRequest().getAddress().getXstreet())) {
                            return intersectionCommands;
                        } else {
                            return streetCommands;
                        }
                    }
                    // Leaving the switch here sends the request to the type-based chain lookup
                    // below instead of returning an intent list.
                    break;
                case LOWERLEVEL:
                    return lowerLevelCommands;
                case STREET_DETECT:
                    return streetDetectCommands;
                case VOICE_CITY_STATE:
                    return cityStateCommands;
                case STREET_INTERCHANGE:
                    return interchangeStreetCommands;
            }
        }

        // Only a type other than UNKNOWN is mapped to a chain. For UNKNOWN no chain is looked up
        // and null is returned.
        if (request.getRequest().getType() != GeoCodingRequest.SearchType.UNKNOWN) {
            // Gives null when the map has no entry for the chosen chain. getChainName returns
            // UNKNOWN for unlisted types, and that chain is found only if the map holds an UNKNOWN
            // key.
            return searchCommandChians.get(getChainName(request.getRequest()));
        } else {
            return null;
        }
    }

    /**
     * Takes the same branches as getSearchCommands, but picks from the post lists. Unlike the
     * search phase, the fallback never looks at the search type and never returns null unless
     * postprocessCommands was set to null.
     */
    @Override
    public List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> getPostprocessCommands(RequestWrapper<GeoCodingRequest> request) {
        if (request.getRequest().getIntent() != null) {
            switch (request.getRequest().getIntent()){
                case CITY:
                    if (StringUtils.isNotBlank(request.getRequest().getAddress().getStreet())) {
                        return postCityCandidatesByStreetCommands;
                    } else {
                        return postAdjacentCityCommands;
                    }
                case DOORRANGE:
                    return postDoorRangeCommands;
                case ADDRESS:
                    if (request.getRequest().getMatchType() == OneboxRequest.MatchType.Exact || request.getRequest().getMatchType() == OneboxRequest.MatchType.Partial) {
                        if (StringUtils.isNotBlank(request.getRequest().getAddress().getXstreet())) {
                            return postIntersectionCommands;
                        } else {
                            return postStreetCommands;
                        }
                    }
                    // ADDRESS with a match type other than Exact or Partial ends up with the
                    // default postprocessCommands.
                    break;
                case LOWERLEVEL:
                    return postLowerLevelCommands;
                case STREET_DETECT:
                    return postStreetDetectCommands;
                case VOICE_CITY_STATE:
                    return postCityStateCommands;
                case STREET_INTERCHANGE:
                    return postInterchangeCommands;
            }
        }

        return postprocessCommands;
    }

    /**
     * Returns the shared static list itself. Any change to the command objects in it reaches every
     * caller.
     */
    public static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> getPostprocessCommandsForMerge() {
        return postprocessCommandsForMerge;
    }

    /**
     * Maps a search type to a chain key. Administrative types map to ADMIN. For STREET, a door of
     * "123" with noAdmin false gives INDEXED_DOOR_IN_ADMIN, and with noAdmin true gives
     * INDEXED_DOOR_NEARBY. A door of "12A", "-1" or "1.5" fails isNumeric and gives
     * ADDRESS_IN_ADMIN or ADDRESS_NEARBY.
     */
    private SearchCommanChain getChainName(GeoCodingRequest request) {
        GeoCodingRequest.SearchType type = request.getType();
        switch (type) {
            case LOCALITY:
            case CITY:
            case COUNTY:
            case STATE:
            case ZIP:
            case COUNTRY:
                return SearchCommanChain.ADMIN;
            case STREET:
                String door = request.getAddress().getDoor();
                // The isNotBlank check comes first because commons-lang isNumeric returns true for
                // an empty string. Without it an empty door would choose an indexed-door chain.
                if (StringUtils.isNotBlank(door) && StringUtils.isNumeric(door)) {
                    return request.isNoAdmin() ? SearchCommanChain.INDEXED_DOOR_NEARBY : SearchCommanChain.INDEXED_DOOR_IN_ADMIN;
                } else {
                    return request.isNoAdmin() ? SearchCommanChain.ADDRESS_NEARBY : SearchCommanChain.ADDRESS_IN_ADMIN;
                }
            // A cross-street search ignores the door and chooses only between the two address
            // chains, by noAdmin.
            case XSTREET:
                return request.isNoAdmin() ? SearchCommanChain.ADDRESS_NEARBY : SearchCommanChain.ADDRESS_IN_ADMIN;
            case KOR_OLD_ADDRESS:
                return SearchCommanChain.KOR_OLD_ADDRESS;
            // Includes any type not listed above. The caller only reaches here with a type other
            // than UNKNOWN.
            default:
                return SearchCommanChain.UNKNOWN;
        }
    }

    /**
     * This overload takes no request and returns the default list directly, with no intent
     * routing. It does not return preprocessVDECommands.
     */
    public List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> getPreprocessCommands() {
        return preprocessCommands;
    }

    /**
     * The setters store the given reference without copying it. Later changes the caller makes to
     * that list show up in the flow, and a null argument replaces the empty default.
     */
    public void setPreprocessCommands(List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> preprocessCommands) {
        this.preprocessCommands = preprocessCommands;
    }

    public List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> getPreprocessVDECommands() {
        return preprocessVDECommands;
    }

    public void setPreprocessVDECommands(List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> preprocessVDECommands) {
        this.preprocessVDECommands = preprocessVDECommands;
    }

    /**
     * Returns the live map, so entries put through this getter change chain lookups at once.
     */
    public Map<SearchCommanChain, ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>> getSearchCommandChians() {
        return searchCommandChians;
    }

    public void setSearchCommandChians(Map<SearchCommanChain, ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>> searchCommandChians) {
        this.searchCommandChians = searchCommandChians;
    }

    public List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> getPostprocessCommands() {
        return postprocessCommands;
    }

    public void setPostprocessCommands(List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postprocessCommands) {
        this.postprocessCommands = postprocessCommands;
    }

    public List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> getAdjacentCityCommands() {
        return adjacentCityCommands;
    }

    public void setAdjacentCityCommands(List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> adjacentCityCommands) {
        this.adjacentCityCommands = adjacentCityCommands;
    }

    public List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> getCityStateCommands() {
        return cityStateCommands;
    }

    public void setCityStateCommands(List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> cityStateCommands) {
        this.cityStateCommands = cityStateCommands;
    }

    public List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> getCityCandidatesByStreetCommands() {
        return cityCandidatesByStreetCommands;
    }

    public void setCityCandidatesByStreetCommands(List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> cityCandidatesByStreetCommands) {
        this.cityCandidatesByStreetCommands = cityCandidatesByStreetCommands;
    }

    public List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> getDoorRangeCommands() {
        return doorRangeCommands;
    }

    public void setDoorRangeCommands(List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> doorRangeCommands) {
        this.doorRangeCommands = doorRangeCommands;
    }

    public List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> getIntersectionCommands() {
        return intersectionCommands;
    }

    public void setIntersectionCommands(List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> intersectionCommands) {
        this.intersectionCommands = intersectionCommands;
    }

    public List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> getStreetCommands() {
        return streetCommands;
    }

    public void setStreetCommands(List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> streetCommands) {
        this.streetCommands = streetCommands;
    }

    public List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> getLowerLevelCommands() {
        return lowerLevelCommands;
    }

    public void setLowerLevelCommands(List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> lowerLevelCommands) {
        this.lowerLevelCommands = lowerLevelCommands;
    }

    public List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> getPostAdjacentCityCommands() {
        return postAdjacentCityCommands;
    }

    public void setPostAdjacentCityCommands(List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postAdjacentCityCommands) {
        this.postAdjacentCityCommands = postAdjacentCityCommands;
    }

    public List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> getPostCityStateCommands() {
        return postCityStateCommands;
    }

    public void setPostCityStateCommands(List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postCityStateCommands) {
        this.postCityStateCommands = postCityStateCommands;
    }

    public List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> getPostCityCandidatesByStreetCommands() {
        return postCityCandidatesByStreetCommands;
    }

    public void setPostCityCandidatesByStreetCommands(List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postCityCandidatesByStreetCommands) {
        this.postCityCandidatesByStreetCommands = postCityCandidatesByStreetCommands;
    }

    public List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> getPostIntersectionCommands() {
        return postIntersectionCommands;
    }

    public void setPostIntersectionCommands(List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postIntersectionCommands) {
        this.postIntersectionCommands = postIntersectionCommands;
    }

    public List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> getPostStreetCommands() {
        return postStreetCommands;
    }

    public void setPostStreetCommands(List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postStreetCommands) {
        this.postStreetCommands = postStreetCommands;
    }

    public List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> getPostDoorRangeCommands() {
        return postDoorRangeCommands;
    }

    public void setPostDoorRangeCommands(List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postDoorRangeCommands) {
        this.postDoorRangeCommands = postDoorRangeCommands;
    }

    public List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> getPostLowerLevelCommands() {
        return postLowerLevelCommands;
    }

    public void setPostLowerLevelCommands(List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postLowerLevelCommands) {
        this.postLowerLevelCommands = postLowerLevelCommands;
    }

    public List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> getStreetDetectCommands() {
        return streetDetectCommands;
    }

    public void setStreetDetectCommands(List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> streetDetectCommands) {
        this.streetDetectCommands = streetDetectCommands;
    }

    public List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> getPostStreetDetectCommands() {
        return postStreetDetectCommands;
    }

    public void setPostStreetDetectCommands(List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postStreetDetectCommands) {
        this.postStreetDetectCommands = postStreetDetectCommands;
    }

    public List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> getInterchangeStreetCommands() {
        return interchangeStreetCommands;
    }

    public void setInterchangeStreetCommands(List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> interchangeStreetCommands) {
        this.interchangeStreetCommands = interchangeStreetCommands;
    }

    public List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> getPostInterchangeCommands() {
        return postInterchangeCommands;
    }

    public void setPostInterchangeCommands(List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postInterchangeCommands) {
        this.postInterchangeCommands = postInterchangeCommands;
    }

    /**
     * Keys of searchCommandChians, produced only by getChainName.
     */
    static enum SearchCommanChain {

        KOR_OLD_ADDRESS,

        ADMIN,

        INDEXED_DOOR_NEARBY,

        INDEXED_DOOR_IN_ADMIN,

        ADDRESS_NEARBY,

        ADDRESS_IN_ADMIN,

        UNKNOWN;

    }
}
