/*
 * Answers whether a query, with any zip already removed, names a known street in a state and
 * language. findStreet memoizes answers under the lowercased query, state and language, and
 * computes misses with findNewStreet, which standardizes the text through the country's region
 * cache and asks the street searcher for the name. findStreetByBody does an uncached lookup on the
 * street body instead. Answers are two-slot arrays whose first slot is the match flag.
 */
package com.fenvovel.onebox.parser.utils;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.commons.datatypes.State;
import com.fenvovel.onboard.search.address.helper.StreetRegion;
import com.fenvovel.onboard.search.address.helper.StreetRegionConfigHelper;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.util.List;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang.StringUtils;

public class StreetFinder {

    /**
     * One shared instance; with the constructor private, every caller shares one cache.
     */
    private static StreetFinder instance = new StreetFinder();
    /**
     * Holds at most ten entries and evicts the least recently used once full. Two threads missing
     * the same key may both compute it, and the later put wins.
     */
    private ConcurrentMap<StreetKey, StreetValue> queryCache = new ConcurrentLinkedHashMap.Builder<StreetKey, StreetValue>().maximumWeightedCapacity(10).build();

    public static StreetFinder getInstance() {
        return instance;
    }

    /**
     * Returns the first result, in list order, whose first flag is true, skipping null or short
     * results; an empty list or no match in any state gives {false, false}.
     */
    public boolean[] findStreet(String rawQueryWithoutZip, List<State> states, ACLanguage language) {
        for (State state : states) {
            boolean[] flag = findStreet(rawQueryWithoutZip, state, language);
            if (flag != null && flag.length == 2 && flag[0]) return flag;
        }
        return new boolean[]{false, false};
    }

    /**
     * Lowercasing makes "Main St" and "MAIN ST" share an entry. The cached array itself is
     * returned, so writing into it changes later hits. A null answer is cached too, since the
     * wrapper, not the array, is what gets null-tested.
     */
    public boolean[] findStreet(String rawQueryWithoutZip, State state, ACLanguage language) {
        String lowerCase = StringUtils.lowerCase(rawQueryWithoutZip);
        StreetKey key = new StreetKey(lowerCase, state, language);

        StreetValue value = queryCache.get(key);
        if (value != null) return value.foundStreet;

        boolean[] newValue = findNewStreet(lowerCase, state, language);
        StreetValue v = new StreetValue(newValue);

        queryCache.put(key, v);
        return newValue;
    }

    /**
     * Gives {true, false} when the searcher holds the standardized name for the state's street
     * region, null when the state has no country, and {false, false} for empty input, no region
     * cache or text that does not standardize.
     */
    public boolean[] findNewStreet(String rawQueryWithoutZip, State state, ACLanguage language) {
        if (StringUtils.isEmpty(rawQueryWithoutZip)) return new boolean[] { false, false };
        StreetRegion streetRegion = StreetRegionConfigHelper.convertStateToStreetRegion(state);

        RegionStdCache regionCache = StdCacheManager.getRegionCache(state.getCountry(), language);
        if(state.getCountry() == null) return null;
        if (regionCache == null) return new boolean[] { false, false };
        Street stdStreet = regionCache.getStdStreet(rawQueryWithoutZip);
        if (stdStreet == null) return new boolean[] { false, false };
        String nameToSearch = stdStreet.toString();
        // For ANZ the street's original name is searched instead of its standardized string form.
        if (Region.getCurrentRegion() == Region.ANZ) {
            nameToSearch = stdStreet.getOriginalName();
        }
        if (SearcherFactory.getStreetSearcher().containsStreetName(streetRegion, language, nameToSearch))
            return new boolean[] { true, false };
        else
            return new boolean[] { false, false };
    }

    /**
     * Same standardization, but matches the street body within the given street region and
     * country; each failed step, including an empty body, gives false.
     */
    public boolean findStreetByBody(String rawQueryWithoutZip, StreetRegion streetRegion, ACCountry country, ACLanguage language) {
        RegionStdCache regionCache = StdCacheManager.getRegionCache(country, language);
        if (regionCache == null) return false;
        Street stdStreet = regionCache.getStdStreet(rawQueryWithoutZip);
        if (stdStreet == null) return false;
        String streetBody = stdStreet.getBody();
        if (StringUtils.isEmpty(streetBody)) return false;
        return SearcherFactory.getStreetSearcher().containsStreetBody(streetRegion, language, streetBody);
    }

    private StreetFinder() {

    }

    private static class StreetValue {
        boolean[] foundStreet;

        public StreetValue(boolean[] foundStreet) {
            this.foundStreet = foundStreet;
        }
    }

    /**
     * equals and hashCode use all three fields and accept nulls, so null input, which lowercases
     * to null, still forms a usable key.
     */
    private static class StreetKey {
        String query;
        State state;
        ACLanguage langauge;

        public StreetKey(String query, State state, ACLanguage langauge) {
            this.query = query;
            this.state = state;
            this.langauge = langauge;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((langauge == null) ? 0 : langauge.hashCode());
            result = prime * result + ((query == null) ? 0 : query.hashCode());
            result = prime * result + ((state == null) ? 0 : state.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            StreetKey other = (StreetKey) obj;
            if (langauge == null) {
                if (other.langauge != null) return false;
            } else if (!langauge.equals(other.langauge)) return false;
            if (query == null) {
                if (other.query != null) return false;
            } else if (!query.equals(other.query)) return false;
            if (state == null) {
                if (other.state != null) return false;
            } else if (!state.equals(other.state)) return false;
            return true;
        }

    }

}
