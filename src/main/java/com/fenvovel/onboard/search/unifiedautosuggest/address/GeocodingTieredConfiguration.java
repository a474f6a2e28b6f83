/*
 * Assembles the lists of geocoder suggestion tiers that the autosuggest flow runs, each tier being
 * a TieredSuggestionCommand filled with address suggestion commands. A single default instance is
 * built once at class load and holds three tiers, appended TIER1, TIER2, TIER3. The static
 * getTiers picks which instance a request gets: tiersFromConfig when it is set, otherwise the
 * shared default. A separate private constructor builds a one-tier list whose content depends on
 * the request's first line and the runtime region.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.address;

import com.fenvovel.onboard.commons.SearchRuntime;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Component;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.Tier;
import com.fenvovel.onboard.search.unifiedautosuggest.TieredSuggestionCommand;
import com.fenvovel.search.commons.types.Region;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates a default configuration of geocoder suggestion tiers.
 */
public class GeocodingTieredConfiguration
{
    /**
     * The field initializer runs before any constructor body, so createTiers can append straight
     * to this list.
     */
    protected List<TieredSuggestionCommand> listOfTiers = new ArrayList<>();
    
    /**
     * Built once when the class loads. getTiers returns this same instance to every request, so
     * its tier list is shared and any change to it is seen by all later callers.
     */
    private static GeocodingTieredConfiguration defaultConfiguration = new GeocodingTieredConfiguration();
    
    /**
     * When non-null, getTiers returns it ahead of the default configuration.
     */
    private static GeocodingTieredConfiguration tiersFromConfig = null;
    
    private GeocodingTieredConfiguration()
    {
        // createTiers fills the list already held by this field and returns it, so this assignment
        // keeps the same list object.
        this.listOfTiers = createTiers();
    }
    
    private GeocodingTieredConfiguration(List<TieredSuggestionCommand> list)
    {
        // Stores the caller's list as given; later changes to that list show through getTiers.
        this.listOfTiers = list;
    }
    
    private GeocodingTieredConfiguration(RequestWrapper<SuggestionRequest> req, ContextWrapper<SuggestionContext> context,
            ResponseWrapper<SuggestionResponse> response)
    {
        // Replaces the list from the field initializer with the new one built by
        // createSpecificTiers.
        this.listOfTiers = createSpecificTiers(req, context, response);
    }
    
    public List<TieredSuggestionCommand> getTiers()
    {
        // Returns the live list, not a copy.
        return listOfTiers;
    }
    
    /**
     * Selects the tier configuration to be used for a request.
     *
     * @param req the request wrapper
     * @return the configured tiers if present, otherwise the default configuration
     */
    public static GeocodingTieredConfiguration getTiers(RequestWrapper<SuggestionRequest> req,
            ContextWrapper<SuggestionContext> context, ResponseWrapper<SuggestionResponse> response)
    {
        // The configured tiers take precedence. Otherwise the request query is read, and it must
        // be non-null because equalsIgnoreCase is called on it.
        if (tiersFromConfig != null)
        {
            return tiersFromConfig;
        }
        else if (req.getRequest().getQuery().equalsIgnoreCase("Dummy evaluation"))
        {
            return defaultConfiguration;
        }
        // Reached when the query does not match the literal; the result is the same shared default
        // as in the matching branch.
        return defaultConfiguration;
    }
    
    /**
     * <p>
     * The different tiers are created and added to the tiered Suggestion commands list. The order
     * of this configuration determines the ranking of the results.
     * </p>
     *
     * @return the list of tiers
     */
    private List<TieredSuggestionCommand> createTiers()
    {
        // Each command is added to tier 1 right after it is built. Tier 1 ends with seven
        // commands; the two LocalAdminSuggestionCommand instances differ only in CITY versus ZIP.
        TieredSuggestionCommand tier1 = new TieredSuggestionCommand(Component.GEOCODER, Tier.TIER1);
        TopAdminSuggestionCommand tac = new TopAdminSuggestionCommand();
        LocalAdminSuggestionCommand lac1 = new LocalAdminSuggestionCommand(AddressType.CITY);
        LocalAdminSuggestionCommand lac2 = new LocalAdminSuggestionCommand(AddressType.ZIP);
        LocalStreetSuggestionCommand t = new LocalStreetSuggestionCommand();
        LocalDoorSuggestionCommand t2 = new LocalDoorSuggestionCommand();
        LocalAdminMultifieldSuggestionCommand multiname = new LocalAdminMultifieldSuggestionCommand(GeocoderMultifieldSearchPattern.CITY_STATE_PATTERN);
        LocalAdminMultifieldSuggestionCommand multizip = new LocalAdminMultifieldSuggestionCommand(GeocoderMultifieldSearchPattern.CITY_ZIP_PATTERN);
        tier1.add(tac);
        tier1.add(lac1);
        tier1.add(lac2);
        tier1.add(t);
        tier1.add(t2);
        tier1.add(multiname);
        tier1.add(multizip);
        
        // Tier 2 gets four commands: two local door multifield commands (street-city and
        // door-street-city patterns), then global admin multifield commands with the same
        // city-state and city-zip patterns that tier 1 uses for local scope.
        TieredSuggestionCommand tier2 = new TieredSuggestionCommand(Component.GEOCODER, Tier.TIER2);
        LocalDoorMultifieldSuggestionCommand localdoor = new LocalDoorMultifieldSuggestionCommand(GeocoderMultifieldSearchPattern.STREET_CITY_PATTERN);
        LocalDoorMultifieldSuggestionCommand localname = new LocalDoorMultifieldSuggestionCommand(GeocoderMultifieldSearchPattern.DOOR_STREET_CITY_PATTERN);
        tier2.add(localdoor);
        tier2.add(localname);
        GlobalAdminMultifieldSuggestionCommand globaladminmulti = new GlobalAdminMultifieldSuggestionCommand(
                GeocoderMultifieldSearchPattern.CITY_STATE_PATTERN);
        tier2.add(globaladminmulti);
        GlobalAdminMultifieldSuggestionCommand globalzip = new GlobalAdminMultifieldSuggestionCommand(GeocoderMultifieldSearchPattern.CITY_ZIP_PATTERN);
        tier2.add(globalzip);
        
        // Tier 3 gets four commands: global admin, local street multifield, local door multifield
        // and local cross street.
        TieredSuggestionCommand tier3 = new TieredSuggestionCommand(Component.GEOCODER, Tier.TIER3);
        GlobalAdminSuggestionCommand gac = new GlobalAdminSuggestionCommand();
        tier3.add(gac);
        LocalStreetMultifieldSuggestionCommand local_street_multi = new LocalStreetMultifieldSuggestionCommand(GeocoderMultifieldSearchPattern.STREET_MULTIFIELD_PATTERN);
        tier3.add(local_street_multi);
        LocalDoorMultifieldSuggestionCommand local_door_multi = new LocalDoorMultifieldSuggestionCommand(GeocoderMultifieldSearchPattern.DOOR_MULTIFIELD_PATTERN);
        tier3.add(local_door_multi);
        LocalCrossStreetSuggestionCommand crossStrteetCommand = new LocalCrossStreetSuggestionCommand();
        tier3.add(crossStrteetCommand);
        // The tiers are appended in TIER1, TIER2, TIER3 order. A second call on the same instance
        // would append another three tiers; the constructor calls this method only once.
        listOfTiers.add(tier1);
        listOfTiers.add(tier2);
        listOfTiers.add(tier3);
        return listOfTiers;
    }
    
    /**
     * <p>
     * This method creates specific tiers for a given RequestWrapper, ResponseWrapper and Context
     * Wrapper
     * </p>
     *
     * @param req the request wrapper
     * @param context the context wrapper
     * @param response the response wrapper
     * @return the list of tiers
     */
    private List<TieredSuggestionCommand> createSpecificTiers(RequestWrapper<SuggestionRequest> req,
            ContextWrapper<SuggestionContext> context, ResponseWrapper<SuggestionResponse> response)
    {
        // Uses a fresh list, unlike createTiers, which appends to the field's list.
        List<TieredSuggestionCommand> tiers = new ArrayList<>();
        TopAdminSuggestionCommand tac = null; 
        TieredSuggestionCommand tier1 = new TieredSuggestionCommand(Component.GEOCODER, Tier.TIER1);
        // Needs an exact, case-sensitive match of the first line and a CN runtime region.
        // getFirstLine must return non-null because equals is called on it.
        if (req.getRequest().getFirstLine().equals("Dummy check") && SearchRuntime.getRegion() == Region.CN)
        {
            tac = new TopAdminSuggestionCommand();
        }
        // This add runs in both cases, so when the condition is false the argument is null.
        tier1.add(tac);
        
        tiers.add(tier1);
        // The returned list always holds exactly one tier, TIER1.
        return tiers;
    }
    
    /**
     * Placeholder for creating tiers from a configuration; currently returns null.
     *
     * @return null
     */
    private static List<TieredSuggestionCommand> createTiersFromConfig()
    {
        
        return null;
    }
    
}
