/*
 * Answers whether a standardized street body exists in an index area for a given country and
 * language, through one shared instance. findStreetByBody memoizes each boolean answer in a small
 * bounded concurrent map keyed by all four inputs. On a miss it delegates to the region
 * standardization cache and then the street searcher.
 */
package com.fenvovel.onebox.parser.utils;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.commons.datatypes.State;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang.StringUtils;

@Deprecated
public class StreetFinder {
    private static StreetFinder instance = new StreetFinder();

    private ConcurrentMap<StreetKey, StreetValue> queryCache =
    	new ConcurrentLinkedHashMap.Builder<StreetKey, StreetValue>().maximumWeightedCapacity(10).build();
    
    /**
     * ConcurrentLinkedHashMap evicts the least recently used entries once the weighted capacity of
     * 10 is exceeded; each entry weighs 1 by default, so about ten answers are kept.
     */
    private ConcurrentMap<FindStreetByBodyKey, Boolean> findStreetByBodyCache =
            	new ConcurrentLinkedHashMap.Builder<FindStreetByBodyKey, Boolean>().maximumWeightedCapacity(10).build();
    
    
    public static StreetFinder getInstance() {
        return instance;
    }

    private StreetFinder() {

    }

    /**
     * A stored value is autoboxed from a primitive boolean and is never null, so null here means a
     * miss, and cached false answers are reused as well. The get and the put are separate steps,
     * so two threads that miss on the same key can both compute it, and the later put overwrites
     * the earlier one.
     */
    public boolean findStreetByBody(String body, IndexArea area, ACCountry country, ACLanguage language) {
    	FindStreetByBodyKey key = new FindStreetByBodyKey(body, area, country, language);
    	Boolean result = findStreetByBodyCache.get(key);
    	if (result != null) {
    		return result;
    	}
    	result = findStreetByBodyWithoutCache(body,area,country,language);
    	findStreetByBodyCache.put(key, result);
    	return result;
    }
    
    
    /**
     * Returns false without searching when there is no region cache for the country and language,
     * when the body does not standardize to a street, or when the standardized street's body is
     * empty. Only when all three checks pass is the street searcher asked.
     */
    private boolean findStreetByBodyWithoutCache(String body, IndexArea area, ACCountry country, ACLanguage language) {
        RegionStdCache cache = StdCacheManager.getRegionCache(country, language);

        if (cache == null) {
            return false;
        }

        Street street = cache.getStdStreet(body);
        if (street == null) {
            return false;
        }

        if (StringUtils.isEmpty(street.getBody())) {
            return false;
        }

        return SearcherFactory.getStreetSearcher().containsStreetBody(area, country, language, street);
    }

    /**
     * The key is equal to another only when all four fields are equal, with null matching only
     * null.
     */
    private static class FindStreetByBodyKey {
        String query;
        IndexArea area;
        ACCountry country;
        ACLanguage language;

        private FindStreetByBodyKey(String query, IndexArea area, ACCountry country, ACLanguage language) {
            this.query = query;
            this.area = area;
            this.country = country;
            this.language = language;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof FindStreetByBodyKey)) return false;

            FindStreetByBodyKey that = (FindStreetByBodyKey) o;

            if (country != null ? !country.equals(that.country) : that.country != null) return false;
            if (language != null ? !language.equals(that.language) : that.language != null) return false;
            if (query != null ? !query.equals(that.query) : that.query != null) return false;
            if (area != null ? !area.equals(that.area) : that.area != null) return false;

            return true;
        }

        /**
         * Combines the four fields in a fixed order with multiplier 31, using 0 for null, so keys
         * that are equal under equals hash the same; an all-null key hashes to 0.
         */
        @Override
        public int hashCode() {
            int result = query != null ? query.hashCode() : 0;
            result = 31 * result + (area != null ? area.hashCode() : 0);
            result = 31 * result + (country != null ? country.hashCode() : 0);
            result = 31 * result + (language != null ? language.hashCode() : 0);
            return result;
        }
    }


    private static class StreetKey {
        String query;
        State state;
        ACLanguage langauge;

        public StreetKey(String query, State state, ACLanguage language) {
            this.query = query;
            this.state = state;
            this.langauge = language;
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
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			StreetKey other = (StreetKey) obj;
			if (langauge == null) {
				if (other.langauge != null)
					return false;
			} else if (!langauge.equals(other.langauge))
				return false;
			if (query == null) {
				if (other.query != null)
					return false;
			} else if (!query.equals(other.query))
				return false;
			if (state == null) {
				if (other.state != null)
					return false;
			} else if (!state.equals(other.state))
				return false;
			return true;
		}
    }
      
    
    private static class StreetValue {
    	boolean[] foundStreet;

        public StreetValue(boolean[] foundStreet) {
            this.foundStreet = foundStreet;
        }
    }
}
