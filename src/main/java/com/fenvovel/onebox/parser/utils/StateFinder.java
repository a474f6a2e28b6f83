/*
 * Derives candidate states, each a country plus an optional state name, for a parsed address path.
 * Countries come from COUNTRY tokens, or else from the path's knowledge countries, or else from
 * the parser context. getStates then uses the first of these sources that gives an answer: an
 * explicit STATE token, a city or locality lookup through the admin searcher, a postal-code
 * lookup, and finally the request's location context or the states near its coordinates. Most
 * paths drop states without a country before returning them.
 */
package com.fenvovel.onebox.parser.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.State;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class StateFinder {

    /**
     * Throwing even from the private constructor also stops instantiation through reflection.
     */
    private StateFinder() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Collects every COUNTRY token that KnowledgeUtil can parse. A parse failure is printed and
     * skipped, so one bad token does not stop the loop. Only when no token parses does it fall
     * back to the path's knowledge countries, and only when those are null or empty to the parser
     * context's countries.
     */
    @Deprecated
    public static Set<ACCountry> getCountries(ParsedPath path, ParserContext parserContext) {
        Set<ACCountry> countries = new HashSet<ACCountry>();
        for (ParsedToken token : path.getParsedTokenList()) {
            if (Tag.COUNTRY.equals(token.getTag())) {
                String country = token.getNormalizedToken() == null ? token.getToken() : token.getNormalizedToken();
                if (country != null) {
                    try {
                        ACCountry acCountry = KnowledgeUtil.getInstance().parseACCountry(country);
                        if (acCountry != null) {
                            countries.add(acCountry);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (countries.isEmpty()) {
            if (path.getCountryFromKnowledge() == null || path.getCountryFromKnowledge().isEmpty()) {
                countries.addAll(parserContext.getCountries());
            } else {
                countries.addAll(path.getCountryFromKnowledge());
            }
        }
        return countries;
    }

   
    /**
     * For STATE, CITY, ZIP and LOCALITY only the last matching token counts, because each later
     * one overwrites the variable, while COUNTRY tokens accumulate in a set. Example: STATE "X"
     * with countries {A, B} yields State(A, X) and State(B, X) without any search. Location-based
     * states are used only when no city, locality or zip was tagged.
     */
    public static List<State> getStates(ParsedPath path, ParserRequest request, ParserContext parserContext,
                                        ACLanguage language) {
        String state = null;
        Set<ACCountry> countries = new HashSet<ACCountry>();
        String city = null;
        String locality = null;
        String zip = null;
        for (ParsedToken token : path.getParsedTokenList()) {
            if (Tag.STATE.equals(token.getTag())) {
                // The normalized value is preferred, and the raw token is used only when the
                // normalized value is null.
                state = token.getNormalizedToken() == null ? token.getToken() : token.getNormalizedToken();
            } else if (Tag.COUNTRY.equals(token.getTag())) {
                String country = token.getNormalizedToken() == null ? token.getToken() : token.getNormalizedToken();
                if (country != null) {
                    try {
                        ACCountry acCountry = KnowledgeUtil.getInstance().parseACCountry(country);
                        if (acCountry != null) {
                            countries.add(acCountry);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (Tag.CITY.equals(token.getTag())) {
                city = token.getNormalizedToken() == null ? token.getToken() : token.getNormalizedToken();
            } else if (Tag.ZIP.equals(token.getTag())) {
                zip = token.getNormalizedToken() == null ? token.getToken() : token.getNormalizedToken();
            } else if (Tag.LOCALITY.equals(token.getTag())) {
                locality = token.getNormalizedToken() == null ? token.getToken() : token.getNormalizedToken();
            }
        }

        // Uses the same fallback order as getCountries, and new HashSet copies the source
        // collection so the path's or context's collection is not changed here.
        if (countries == null || countries.isEmpty()) {
            countries = path.getCountryFromKnowledge() == null || path.getCountryFromKnowledge().isEmpty() ?
                        new HashSet(parserContext.getCountries()) :
                        new HashSet(path.getCountryFromKnowledge());
        }

        if (state != null) {
            List<State> result = new ArrayList<State>();
            for (ACCountry country : countries) {
                result.add(new State(country, state));
            }
            return result;
        } else if (city != null || locality != null) {

            // Looks up each country separately and passes the request's location context and a
            // GeoCode built from its lat/lon down to the locality searches.
            List<State> regions = removeInvalid(find(city, locality, countries, language, request.getLocationContext(),  new GeoCode(request.getLat(),request.getLon())));
            if (regions != null && !regions.isEmpty()) {
                return regions;
            }
        }

        // Reached when there is no STATE token and either no city or locality was tagged or their
        // lookup found nothing.
        if (zip != null) {
            return removeInvalid(findByZip(zip, countries, language));
        }

        // A city or locality was tagged, but neither its lookup nor a zip produced states, so an
        // empty list is returned rather than states from the request location.
        if (city != null || locality != null) {
            return new ArrayList<State>();
        }

        // fall back to the states around the request location
        return removeInvalid(getStatesByLoc(request, countries));
    }

    /**
     * A location context with a country wins: it gives one State with that country and the context
     * state's original name, which may be null. Otherwise the admin searcher's states near the
     * request lat/lon are used. Either way, states outside suggestedCountries are removed
     * afterwards.
     */
    public static List<State> getStatesByLoc(ParserRequest request, Set<ACCountry> suggestedCountries){
        

        LocationContext locationContext = request.getLocationContext();
        List<State> result = new ArrayList<State>();
        if (locationContext != null && locationContext.getAcCountry() != null) {
            String stateName=null;
            if(locationContext.getState()!=null){
                stateName=locationContext.getState().getOriginalName();
            }
            result.add(new State(locationContext.getAcCountry(), stateName));
         
        } else {
            GeoCode geoCode = new GeoCode(request.getLat(), request.getLon());
            Collection<State> states = SearcherFactory.getAdminSearcher().getNearByStates(geoCode);
            if (CollectionUtils.isNotEmpty(states)) {
                result.addAll(states);
            }
        }
        removeInvalidStates(result, suggestedCountries);
        return result;
    }

    /**
     * Filters in place only when both the list and the suggested countries are non-empty, so an
     * empty suggestion set removes nothing. Walking from the end keeps the indexes of unvisited
     * elements stable: removing index 2 of [a, b, c, d] leaves a and b at 0 and 1, still to be
     * visited.
     */
    private static void removeInvalidStates(List<State> dest, Set<ACCountry> suggestedCountries) {
        if (CollectionUtils.isNotEmpty(dest) && CollectionUtils.isNotEmpty(suggestedCountries)) {
            for (int i = dest.size()-1; i >= 0; i--) {
                State destState = dest.get(i);
                if ((destState.getCountry() == null) || !suggestedCountries.contains(destState.getCountry())) {
                    dest.remove(i);
                }
            }
        }
    }

    /**
     * Returns the input itself when it is null or empty, so a null stays null. Otherwise it builds
     * a new list holding only the states that have a country.
     */
    private static List<State> removeInvalid(List<State> states) {
        if (CollectionUtils.isEmpty(states)) {
            return states;
        }
        List<State> result = new ArrayList<State>();

        for (State state : states) {
            if (state.getCountry() != null) {
                result.add(state);
            }
        }
        return result;
    }

    /**
     * Handles one country given by name, which is parsed back into an ACCountry, and returns an
     * empty list when the country or language is null. City and locality are first replaced by
     * their standardized body from the region cache. A body that comes back null then counts as
     * absent when choosing between the both, city-only and locality-only searches.
     */
    private static List<State> find(String city, String locality, String country, ACLanguage language,
		LocationContext locationContext, GeoCode geoCode) {
        if (country == null || language == null) {
            return Collections.emptyList();
        }

        ACCountry acCountry = KnowledgeUtil.getInstance().parseACCountry(country);
        RegionStdCache cache = StdCacheManager.getRegionCache(acCountry, language);

        // standardize the admin names before searching

        if (city != null) {
            city = cache.getStdAdmin(city).getBody();
        }

        if (locality != null) {
            locality = cache.getStdAdmin(locality).getBody();
        }

        if ((city != null) && (locality != null)) {
            return getStates(SearcherFactory.getAdminSearcher().getStatesByLocalityAndCity(locality, city, acCountry, locationContext, geoCode),acCountry);
        } else if (city != null) {
            return getStates(SearcherFactory.getAdminSearcher().getStatesByCity(city, acCountry),acCountry);
        } else if (locality != null) {
            return getStates(SearcherFactory.getAdminSearcher().getStatesByLocality(locality, acCountry, locationContext, geoCode),acCountry);
        }
        return Collections.emptyList();
    }

    /**
     * Rebuilds each hit with the queried country and the hit's name, so every result carries the
     * country that was asked for. Null input gives an empty list.
     */
    private static List<State> getStates(Collection<State> states,ACCountry acCountry){
        if(states==null){
            return Collections.emptyList();
        }
        List<State> result=new ArrayList<State>();
        for(State state:states){
            result.add(new State(acCountry,state.getName()));
        }
        return result;
    }
    
    /**
     * Unions the per-country results in a HashSet, so States that are equal under State's equality
     * are kept once and the output order is not defined. A country with no hits contributes
     * State(country, null) only when its exact indexed-state field is not enabled; otherwise it
     * contributes nothing.
     */
    private static List<State> find(String city, String locality, Set<ACCountry> countries, ACLanguage language,
		LocationContext locationContext, GeoCode geoCode) {
        Set<State> states = new HashSet<State>();

        if (countries == null) {
            return new ArrayList<State>(states);
        }

        for (ACCountry country : countries) {
            List<State> st = find(city, locality, country.getIso3Name(), language, locationContext, geoCode);

            if (st != null && !st.isEmpty()) {
                states.addAll(st);
            } else if (!AdminConfigurationHelper.getInstance().isEnable(country,
                    AddressSchema.STR_INDEXED_STATE_EXACT.getField())) {
                List<State> list = new ArrayList<State>();
                list.add(new State(country, null));
                states.addAll(list);
            }
        }

        return new ArrayList<State>(states);
    }

    /**
     * Asks the admin searcher for the state name of the postal code in each country, keeping the
     * iteration order of the country set. A null or blank name counts as a miss and adds
     * State(country, null) only when the exact indexed-state field is not enabled for that
     * country.
     */
    private static List<State> findByZip(String postalCode, Set<ACCountry> countries, ACLanguage language) {
        List<State> result = new ArrayList<State>();
        for (ACCountry country : countries) {
            String state =
                SearcherFactory.getAdminSearcher().getStateNameByPostalCode(postalCode, country, language);
            if (state != null && StringUtils.isNotBlank(state)) {
                result.add(new State(country, state));
            } else if (!AdminConfigurationHelper.getInstance().isEnable(country,
                    AddressSchema.STR_INDEXED_STATE_EXACT.getField())) {
                result.add(new State(country, null));
            }
        }
        return result;
    }

}
