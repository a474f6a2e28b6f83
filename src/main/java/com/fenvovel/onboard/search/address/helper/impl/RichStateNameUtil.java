/*
 * Maps any known name of a state, including names it carried before, to a configured pair of its
 * current and former states, so a query or an address can be matched whatever name it uses. On the
 * first getInstance call the singleton reads StatePair.json, builds a per-language name map for
 * each state that lacks one, and fills the static cache keyed by country and by the set of every
 * normalized name in the pair. Lookups normalize the incoming name the same way and scan those
 * sets for a match. enrich, getQueryNames and getCurrentState all go through that lookup and
 * differ only in what they build from the matched pair.
 */
package com.fenvovel.onboard.search.address.helper.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.onboard.search.address.datatype.rich.RichState;
import com.fenvovel.onboard.search.address.helper.RichStateNameHelper;
import com.fenvovel.onboard.search.address.helper.model.RichStatePair;
import com.fenvovel.search.commons.util.SearchResourceLoader;
import com.fenvovel.search.knowledge.util.KnowledgeNormalizer;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class RichStateNameUtil implements RichStateNameHelper {

    private static final String STATE_NAME_PAIR_CONFIG = "StatePair.json";
    private static final String HYPHEN = "-";
    private static final String BLANK = "";


    // country -> (normalized names of a state and its previous states -> pair)
    private static Map<ACCountry, Map<Set<String>, RichStatePair>> namePairCache = new HashMap<>();

    /**
     * Lazy holder idiom: the instance, and so the whole config load, is created once, on the first
     * call, through the JVM's class initialization.
     */
    public static RichStateNameUtil getInstance() {
        return InstanceHelper.instance;
    }

    private RichStateNameUtil() {
        initialize();
    }

    private void initialize() {
        List<RichStatePair> pairs = loadStateNamePair();
        for (RichStatePair pair : pairs) {
            cacheStatePair(pair);
        }
    }

    /**
     * Keys the pair by the union of the normalized names of every previous state and of the
     * current state; a second pair for the same country with an identical name set replaces the
     * first.
     */
    private void cacheStatePair(RichStatePair pair) {
        Set<String> names = new HashSet<>();
        if (CollectionUtils.isNotEmpty(pair.getPreviousStates())) {
            for (RichState state : pair.getPreviousStates()) {
                names.addAll(getNames(state));
            }
        }

        names.addAll(getNames(pair.getCurrentState()));


        ACCountry country = ACCountry.parseBasicCountry(pair.getCountry());
        Map<Set<String>, RichStatePair> pairMap = namePairCache.get(country);
        if (pairMap == null) {
            pairMap = new HashMap<>();
        }
        // names is not touched after this put, which keeps its hash stable while it serves as a
        // map key.
        pairMap.put(names, pair);
        namePairCache.put(country, pairMap);
    }

    /**
     * Collects all six kinds of name, including alias and abbreviation, which the per-language map
     * built by enhanceRichState leaves out; names that become equal after normalization collapse
     * into one entry.
     */
    private Set<String> getNames(RichState state) {
        Set<String> names = new HashSet<>();
        for (RichName name : state.getOfficialNames()) {
            names.add(getNormalizedName(name.getName()));
        }

        for (RichName name : state.getAlternativeNames()) {
            names.add(getNormalizedName(name.getName()));
        }

        for (RichName name : state.getTnNames()) {
            names.add(getNormalizedName(name.getName()));
        }

        for (RichName name : state.getAliasNames()) {
            names.add(getNormalizedName(name.getName()));
        }

        for (RichName name : state.getAbbr()) {
            names.add(getNormalizedName(name.getName()));
        }

        for (RichName name : state.getSyno()) {
            names.add(getNormalizedName(name.getName()));
        }

        return names;
    }


    /**
     * Hyphens are dropped before lowercasing and ICU folding, so "Baden-Württemberg" is
     * "badenwürttemberg" before folding; cache keys and lookup names must both pass through here
     * or they will not match.
     */
    private String getNormalizedName(String name) {
        return KnowledgeNormalizer.getICUFoldedString(name.replaceAll(HYPHEN, BLANK).toLowerCase(Locale.ROOT));
    }

    /**
     * Returns an empty list when the resource is missing or reading or parsing throws, because
     * pairs is only reassigned after fromJson succeeds; the error is printed, not rethrown, so the
     * singleton still builds, with an empty cache.
     */
    private List<RichStatePair> loadStateNamePair() {
        List<RichStatePair> pairs = new ArrayList<>();
        InputStream in = SearchResourceLoader.getKnowledgeCommonResourceAsStream(STATE_NAME_PAIR_CONFIG);
        if (in != null) {
            try {
                String json = IOUtils.toString(in, StandardCharsets.UTF_8);
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic element type, so Gson creates
                // RichStatePair objects for the list elements.
                Type listType = new TypeToken<List<RichStatePair>>() {
                }.getType();
                pairs = gson.fromJson(json, listType);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(in);
            }
        }
        //fullfill  names
        fullfillNames(pairs);
        return pairs;
    }

    //fullfill  names
    private void fullfillNames(List<RichStatePair> pairs) {

        // A null or empty list leaves nothing to fill.
        if (CollectionUtils.isEmpty(pairs)) {
            return;
        }
        for (RichStatePair pair : pairs) {
            if (CollectionUtils.isNotEmpty(pair.getPreviousStates())) {
                for (RichState state : pair.getPreviousStates()) {
                    enhanceRichState(state);
                }
            }
            enhanceRichState(pair.getCurrentState());

        }


    }

    /**
     * Builds the per-language map only when a state has none, so a map already given in the config
     * is kept; it draws on official, alternative, tn and synonym names only.
     */
    private void enhanceRichState(RichState state) {
        if (state.getNames() == null || state.getNames().size() < 1) {
            Map<String, List<RichName>> namesByLang = new HashMap<>();
            enhanceLanguageMap(state.getOfficialNames(), namesByLang);
            enhanceLanguageMap(state.getAlternativeNames(), namesByLang);
            enhanceLanguageMap(state.getTnNames(), namesByLang);
            enhanceLanguageMap(state.getSyno(), namesByLang);
            state.setNames(namesByLang);
        }
    }

    private void enhanceLanguageMap(List<RichName> names, Map<String, List<RichName>> namesByLang) {
        for (RichName name : names) {
            // Language codes are lowercased, so "EN" and "en" share one list; a name already in
            // that list by equals is not added again.
            List<RichName> nameList = namesByLang.get(name.getLanguage().toLowerCase(Locale.ROOT));
            if (nameList == null) {
                nameList = new ArrayList<>();
            }
            if (!nameList.contains(name)) {
                nameList.add(name);
            }
            namesByLang.put(name.getLanguage().toLowerCase(Locale.ROOT), nameList);

        }
    }


    private void enrich(RichState state, RichState sourceState) {
        state.addOfficalNames(sourceState.getOfficialNames());
        state.addAlternativeNames(sourceState.getAlternativeNames());
        state.addTnNames(sourceState.getTnNames());
        state.addAliasNames(sourceState.getAliasNames());
        state.addAbbrNames(sourceState.getAbbr());
        state.addSynoNames(sourceState.getSyno());

    }

    /**
     * Every kind of name of a former state goes into the alias list, so the enriched state still
     * answers to old names while its official names stay those of the current state.
     */
    private void enrichPrevious(RichState state, RichState sourceState) {
        state.addAliasNames(sourceState.getOfficialNames());
        state.addAliasNames(sourceState.getAlternativeNames());
        state.addAliasNames(sourceState.getTnNames());
        state.addAliasNames(sourceState.getAliasNames());
        state.addAliasNames(sourceState.getAbbr());
        state.addAliasNames(sourceState.getSyno());
    }


    /**
     * Tries the state's names in the order getAllNames returns them and returns the first pair
     * found; null when the state has no names or none of them matches.
     */
    private RichStatePair getPair(ACCountry country, RichState richState) {
        if (CollectionUtils.isNotEmpty(richState.getAllNames())) {
            for (String name : richState.getAllNames()) {
                RichStatePair pair = getRichStatePair(country, name);
                if (pair != null) {
                    return pair;
                }
            }
        }
        return null;
    }

    /**
     * On a match, returns a new RichState holding the current state's names by kind plus every
     * previous state's names as aliases, then its per-language map. Without a match the caller's
     * own object is returned unchanged, and a null state gives null.
     */
    @Override
    public RichState enrich(ACCountry country, RichState state) {
        if (state == null) {
            return null;
        }
        RichState richState = new RichState();

        RichStatePair pair = getPair(country, state);
        if (pair != null) {
            enrich(richState, pair.getCurrentState());

            if (CollectionUtils.isNotEmpty(pair.getPreviousStates())) {
                for (RichState previous : pair.getPreviousStates()) {
                    enrichPrevious(richState, previous);
                }
            }

            // Aliases taken from previous states do not appear in the per-language map, since
            // enhanceLanguageMap is not called on alias names.
            enhanceRichState(richState);

            return richState;
        }
        return state;
    }

    /**
     * Searches every country and takes the first match in the cache's hash order, so a name shared
     * by pairs in two countries may resolve to either. An unmatched name comes back alone and as
     * given. A match lists previous-state names first, then the current one: a pair with previous
     * "X" and current "Y" yields [X, Y]. States with no usable name are skipped, so the list can
     * be empty.
     */
    @Override
    public List<String> getQueryNames(String name) {
        List<String> results = new ArrayList<>();
        RichStatePair pair = getRichStatePair(name);
        if (pair == null) {
            results.add(name);
            return results;
        }

        if (CollectionUtils.isNotEmpty(pair.getPreviousStates())) {
            for (RichState previous : pair.getPreviousStates()) {
                String previousStateName = getQueryName(previous);
                if (StringUtils.isNotEmpty(previousStateName)) {
                    results.add(previousStateName);
                }
            }
        }

        String currentStateName = getQueryName(pair.getCurrentState());

        if (StringUtils.isNotEmpty(currentStateName)) {
            results.add(currentStateName);
        }

        return results;

    }

    /**
     * Same result shape as the other overload, but only the given country's pairs are searched.
     */
    @Override
    public List<String> getQueryNames(ACCountry country, String name) {
        List<String> results = new ArrayList<>();
        RichStatePair pair = getRichStatePair(country, name);
        if (pair == null) {
            results.add(name);
            return results;
        }

        if (CollectionUtils.isNotEmpty(pair.getPreviousStates())) {
            for (RichState previous : pair.getPreviousStates()) {
                String previousStateName = getQueryName(previous);
                if (StringUtils.isNotEmpty(previousStateName)) {
                    results.add(previousStateName);
                }
            }
        }

        String currentStateName = getQueryName(pair.getCurrentState());

        if (StringUtils.isNotEmpty(currentStateName)) {
            results.add(currentStateName);
        }

        return results;
    }


    /**
     * Linear scan over every pair of every country; the first set holding the normalized name
     * wins, and null means no country knows the name.
     */
    private RichStatePair getRichStatePair(String name) {
        RichStatePair pair = null;
        for (Map<Set<String>, RichStatePair> pairMap : namePairCache.values()) {
            for (Set<String> nameset : pairMap.keySet()) {
                if (nameset.contains(getNormalizedName(name))) {
                    pair = pairMap.get(nameset);
                    return pair;
                }
            }
        }
        return pair;
    }

    /**
     * An unknown country, or one with no pairs, gives null without scanning.
     */
    private RichStatePair getRichStatePair(ACCountry country, String name) {
        RichStatePair pair = null;
        Map<Set<String>, RichStatePair> pairMap = namePairCache.get(country);
        if (pairMap != null && !pairMap.isEmpty()) {
            for (Set<String> nameset : pairMap.keySet()) {
                if (nameset.contains(getNormalizedName(name))) {
                    pair = pairMap.get(nameset);
                    break;
                }
            }
        }
        return pair;
    }

    /**
     * Returns the cached current state itself, so any change a caller makes to it stays in the
     * cache for later lookups.
     */
    @Override
    public RichState getCurrentState(ACCountry country, String name) {
        RichStatePair pair = getRichStatePair(country,name);
        if(pair==null){
            return null;
        }
        return pair.getCurrentState();
    }


    /**
     * Order of preference: official, abbreviation, alternative, alias, Fenvovel, synonym. Only the
     * first element of each list counts, so a null first element moves on to the next kind.
     * Returns null when no kind gives a name.
     */
    private String getQueryName(RichState richState) {

        // The chosen name is returned as stored in the config, without the normalization used for
        // matching.
        if (CollectionUtils.isNotEmpty(richState.getOfficialNames()) && richState.getOfficialNames().get(0) != null) {
            return richState.getOfficialNames().get(0).getName();
        }

        if (CollectionUtils.isNotEmpty(richState.getAbbr()) && richState.getAbbr().get(0) != null) {
            return richState.getAbbr().get(0).getName();
        }

        if (CollectionUtils.isNotEmpty(richState.getAlternativeNames()) && richState.getAlternativeNames().get(0) != null) {
            return richState.getAlternativeNames().get(0).getName();
        }

        if (CollectionUtils.isNotEmpty(richState.getAliasNames()) && richState.getAliasNames().get(0) != null) {
            return richState.getAliasNames().get(0).getName();
        }

        if (CollectionUtils.isNotEmpty(richState.getTnNames()) && richState.getTnNames().get(0) != null) {
            return richState.getTnNames().get(0).getName();
        }

        if (CollectionUtils.isNotEmpty(richState.getSyno()) && richState.getSyno().get(0) != null) {
            return richState.getSyno().get(0).getName();
        }

        return null;


    }


    /**
     * Initialized only when getInstance first reads this field, after the outer class's static
     * cache exists, so the constructor has a map to fill.
     */
    private static class InstanceHelper {
        static RichStateNameUtil instance = new RichStateNameUtil();
    }

}
