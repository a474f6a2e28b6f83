package com.fenvovel.query.knowledge.querypredictor.geodict;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.search.searchers.AreaStreetSearcher;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.collections4.trie.PatriciaTrie;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.misc.HighFreqTerms;
import org.apache.lucene.misc.TermStats;
import org.apache.lucene.search.IndexSearcher;

/**
 * Caches the top document-frequency terms per index field as prefix tries, for prefix completion.
 */
public class HighFreqTermDict {

    /**
     * Read on every load, so a change affects only tries loaded after it.
     */
    public static int MAX_HIGH_FREQ_TERM = 5000;
    /**
     * Keeps tries for at most 5 fields. Beyond that the bounded map evicts entries, which are
     * reloaded on next use.
     */
    public static ConcurrentMap<String, PatriciaTrie<String>> topFreqTerm = new ConcurrentLinkedHashMap.Builder<String, PatriciaTrie<String>>()
                                                                    .maximumWeightedCapacity(5).build();

    /**
     * Per-area tries, for at most 4 areas.
     */
    public static ConcurrentMap<IndexArea, Map<String, PatriciaTrie<String>>> topStreetTerm = new ConcurrentLinkedHashMap.Builder<IndexArea, Map<String, PatriciaTrie<String>>>()
            .maximumWeightedCapacity(4).build();

    public static SortedMap<String, String> getPOIPreferredPrefixTerm(String prefix, String field){
        PatriciaTrie<String> highFreqTerms = topFreqTerm.get(field);
        if(highFreqTerms == null){
            try{
                // Terms from every POI index reader are merged into the first reader's trie.
                for(IndexReader reader : SearcherFactory.getPoiSearcher().getIndexReaders()){
                    if(highFreqTerms == null){
                        highFreqTerms = loadHighFreqTerm(reader, field);
                    }else{
                        for(Map.Entry<String, String> entry : loadHighFreqTerm(reader, field).entrySet()){
                            highFreqTerms.put(entry.getKey(), entry.getValue());
                        }
                    }

                }
                // Cached only after all readers load. On an exception nothing is cached and the
                // next call retries.
                topFreqTerm.put(field, highFreqTerms);
            }catch (Exception e){
                //ignore, return null.
            }
        }

        if(highFreqTerms != null){
            return highFreqTerms.prefixMap(prefix);
        }

        return null;
    }

    /**
     * Returns the match for the first area that yields a trie. An empty list returns null, and so
     * does the first area without a searcher.
     */
    public static SortedMap<String, String> getStreetPreferredPrefixTerm(List<IndexArea> areaList, String prefix, String field){
        for(IndexArea area : areaList){
            IndexSearcher indexSearcher = AreaStreetSearcher.getSearcher(area);
            if(indexSearcher == null){
                return null;
            }

            Map<String, PatriciaTrie<String>> indexTermMap = topStreetTerm.get(area);
            if(indexTermMap == null){
                indexTermMap = new HashMap<String, PatriciaTrie<String>>();
                topStreetTerm.put(area, indexTermMap);
            }

            PatriciaTrie<String> highFreqTerms = indexTermMap.get(field);
            if(highFreqTerms == null){
                try{
                    highFreqTerms = loadHighFreqTerm(indexSearcher.getIndexReader(), field);
                    // A failed load leaves the field uncached for this area, so it is retried on a
                    // later call.
                    indexTermMap.put(field, highFreqTerms);
                }catch (Exception e){
                    //ignore, return null
                }
            }

            if(highFreqTerms != null){
                return highFreqTerms.prefixMap(prefix);
            }
        }

        return null;
    }

    public static PatriciaTrie<String> loadHighFreqTerm(IndexReader reader, String field) throws Exception {
        // Keeps up to MAX_HIGH_FREQ_TERM terms by document frequency. Each term is both key and
        // value.
        TermStats[] termStats = HighFreqTerms.getHighFreqTerms(reader, MAX_HIGH_FREQ_TERM, field, new HighFreqTerms.DocFreqComparator());

        PatriciaTrie<String> highFreqTerms = new PatriciaTrie<String>();
        for(int i=0;i<termStats.length;i++){
            highFreqTerms.put(termStats[i].termtext.utf8ToString(), termStats[i].termtext.utf8ToString());
        }

        return highFreqTerms;
    }

    public static PatriciaTrie<String> loadHighFreqTerm(IndexReader reader, String field, String factor) throws Exception {
        Term term = new Term(field, factor);
        // Same as the overload above, but also passes a Term built from field and factor.
        TermStats[] termStats = HighFreqTerms.getHighFreqTerms(reader, MAX_HIGH_FREQ_TERM, field, term, new HighFreqTerms.DocFreqComparator());

        PatriciaTrie<String> highFreqTerms = new PatriciaTrie<String>();
        for(int i=0;i<termStats.length;i++){
            highFreqTerms.put(termStats[i].termtext.utf8ToString(), termStats[i].termtext.utf8ToString());
        }

        return highFreqTerms;
    }
}
