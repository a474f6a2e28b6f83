/*
 * Decides whether a query names a place of interest within given states, and caches the answer.
 * findPOI lowercases the query and checks a small LRU cache keyed by query and state list. On a
 * miss, findNewPOI tries a POI search over rewritten query forms, then an exact category-label
 * match, then a brand lookup. The last two run only when the states' countries have languages. A
 * thread-local flag set by the category and brand helpers tells findPOI not to cache an answer
 * produced after a lookup error.
 */
package com.fenvovel.onebox.parser.utils;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.datatypes.State;
import com.fenvovel.onboard.commons.utils.PoiMultilangHelper;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryLabelUnderstander;
import com.fenvovel.onboard.search.places.queryunderstanding.QueryRewriter;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class PoiFinder {
    private static PoiFinder instance = new PoiFinder();
	/**
	 * With weighted capacity 10 and default weights, this ConcurrentLinkedHashMap holds at most
	 * ten entries and evicts the least recently used.
	 */
	private ConcurrentMap<POIKey, Boolean> queryCache = new ConcurrentLinkedHashMap.Builder<POIKey, Boolean>()
			.maximumWeightedCapacity(10).build();

	/**
	 * Set when a category or brand lookup fails on the current thread, so the answer is not cached.
	 */
	private final ThreadLocal<Boolean> lookupFailed = new ThreadLocal<>();

    public static PoiFinder getInstance() {
        return instance;
    }
    
    private PoiFinder() {}

    public boolean findPOI(String query, List<State> states) {
        query = StringUtils.lowerCase(query);
        // The key keeps a reference to the caller's list, so changing that list afterwards changes
        // the key's hash.
        POIKey key = new POIKey(query, states);

        Boolean b = queryCache.get(key);
        if (b != null)
            return b;
        else {
            // The flag is cleared before the lookup so a value left on this thread cannot block
            // caching. It is cleared again afterwards because pooled threads keep their
            // thread-locals.
            lookupFailed.remove();
            b = findNewPOI(query, states);

            if (!Boolean.TRUE.equals(lookupFailed.get()))
                queryCache.put(key, b);
            lookupFailed.remove();
            return b;
        }
    }

    public boolean findNewPOI(String query, List<State> states) {
        Set<String> terms = new HashSet<>();
        terms.add(query);
        terms = QueryRewriter.commonRewrite(terms);

        // The rewritten set also gains each term with its spaces removed, so "pizza hut" also
        // yields "pizzahut".
        Set<String> termsCan = new HashSet<>(terms);
        for (String term : terms) {
            termsCan.add(term.replaceAll(" ", ""));
        }
        
        if (SearcherFactory.getPoiSearcher().containsPOI(termsCan, states)) {
            return true;
        }
        
        // With no states, or with countries that have no known languages, the category and brand
        // checks are skipped and the answer is false.
        List<String> langs = getLangs(states);
        if (CollectionUtils.isEmpty(langs))
            return false;
        
        // Category matching uses only the query as given, while brand matching uses the expanded
        // term set.
        if (matchCategory(query, langs))
            return true;
        
        return matchBrand(termsCan, langs);
    }
    
    private boolean matchBrand(final Set<String> terms, final List<String> langs) {
        try {
            final Set<String> codes = SearcherFactory.getChainSearcher().getBrandCodeByTagTerm(terms, langs);
            return !CollectionUtils.isEmpty(codes);
        } catch (Exception e) {
            lookupFailed.set(Boolean.TRUE);
            e.printStackTrace();
            return false;
        }
    }

    private List<String> getLangs(List<State> states) {
        if (CollectionUtils.isEmpty(states))
            return Collections.emptyList();
        
        Set<ACCountry> countries = new HashSet<>();
        for (State s : states) {
            // States without a country are ignored; countries are gathered in a set before their
            // languages are requested.
            if (s.getCountry() != null)
               countries.add(s.getCountry());
        }
        
        final Collection<String> langs = PoiMultilangHelper.getLanguages(countries);
        if (CollectionUtils.isEmpty(langs))
            return Collections.emptyList();
        else
            return new ArrayList<>(langs);
    }
    
    private boolean matchCategory(String query, List<String> langs) {
        final CategoryLabelUnderstander categoryLabelUnderstander = new CategoryLabelUnderstander();
        try {
            final Set<String> ids = categoryLabelUnderstander.matchExactCategoryLabel(query, langs);
            return !CollectionUtils.isEmpty(ids);
        } catch (IOException e) {
            lookupFailed.set(Boolean.TRUE);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Equality covers query and state list. List.equals is order-sensitive, so the same states in
     * another order form a separate cache entry.
     */
    private static class POIKey {
        List<State> states;
        String query;

        public POIKey(String query, List<State> states) {
            this.query = query;
            this.states = states;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((query == null) ? 0 : query.hashCode());
            result = prime * result + ((states == null) ? 0 : states.hashCode());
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
            POIKey other = (POIKey) obj;
            if (query == null) {
                if (other.query != null)
                    return false;
            } else if (!query.equals(other.query))
                return false;
            if (states == null) {
                if (other.states != null)
                    return false;
            } else if (!states.equals(other.states))
                return false;
            return true;
        }
    }
}
