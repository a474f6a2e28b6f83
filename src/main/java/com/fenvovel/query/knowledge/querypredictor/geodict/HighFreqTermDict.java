/*
 * Serves prefix lookups over the most frequent terms of an index field, for POI indexes and for
 * per-area street indexes. Terms are loaded once per key from Lucene document frequency statistics
 * into PatriciaTrie objects, whose prefixMap gives the terms starting with a prefix. Loaded tries
 * live in two shared static bounded maps, so later calls for the same field or area reuse them
 * until they are evicted. A second loader uses getHighFreqTerms to count frequency only within
 * documents that hold a given filter term.
 */
package com.fenvovel.query.knowledge.querypredictor.geodict;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.search.searchers.AreaStreetSearcher;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.collections4.trie.PatriciaTrie;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.misc.HighFreqTerms;
import org.apache.lucene.misc.TermStats;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.FixedBitSet;

public class HighFreqTermDict {

    /**
     * Upper bound on the terms loaded for each field and reader; changing it changes trie size and
     * which terms are kept.
     */
    public static int MAX_HIGH_FREQ_TERM = 5000;
    /**
     * Per-field cache of merged POI tries holding at most five fields; when the map grows past
     * that, the library evicts the least recently used entry.
     */
    public static ConcurrentMap<String, PatriciaTrie<String>> topFreqTerm = new ConcurrentLinkedHashMap.Builder<String, PatriciaTrie<String>>()
                                                                    .maximumWeightedCapacity(5).build();

    /**
     * Per-area cache of at most four areas, each with its own map from field to trie.
     */
    public static ConcurrentMap<IndexArea, Map<String, PatriciaTrie<String>>> topStreetTerm = new ConcurrentLinkedHashMap.Builder<IndexArea, Map<String, PatriciaTrie<String>>>()
            .maximumWeightedCapacity(4).build();

    /**
     * On a cache miss, loads the top terms of every POI index reader, merges them into the first
     * reader's trie and caches the result under the field. Concurrent misses may each load, and
     * the last put wins. If loading throws, nothing is cached, and any trie built before the
     * failure still answers this call; if none was built, null is returned.
     */
    public static SortedMap<String, String> getPOIPreferredPrefixTerm(String prefix, String field){
        PatriciaTrie<String> highFreqTerms = topFreqTerm.get(field);
        if(highFreqTerms == null){
            try{
                for(IndexReader reader : SearcherFactory.getPoiSearcher().getIndexReaders()){
                    if(highFreqTerms == null){
                        highFreqTerms = loadHighFreqTerm(reader, field);
                    }else{
                        // Each reader contributes its own top terms, so the merged trie can hold
                        // up to MAX_HIGH_FREQ_TERM entries per reader.
                        for(Map.Entry<String, String> entry : loadHighFreqTerm(reader, field).entrySet()){
                            highFreqTerms.put(entry.getKey(), entry.getValue());
                        }
                    }

                }
                topFreqTerm.put(field, highFreqTerms);
            }catch (Exception e){
                //ignore, return null.
            }
        }

        if(highFreqTerms != null){
            // prefixMap is a live sorted view of the cached trie, not a copy.
            return highFreqTerms.prefixMap(prefix);
        }

        return null;
    }

    /**
     * Walks the areas in order and answers from the first one whose trie is available, even if its
     * prefix map is empty. An area without a searcher returns null at once, and an empty area list
     * also gives null.
     */
    public static SortedMap<String, String> getStreetPreferredPrefixTerm(List<IndexArea> areaList, String prefix, String field){
        for(IndexArea area : areaList){
            IndexSearcher indexSearcher = AreaStreetSearcher.getSearcher(area);
            if(indexSearcher == null){
                return null;
            }

            Map<String, PatriciaTrie<String>> indexTermMap = topStreetTerm.get(area);
            if(indexTermMap == null){
                indexTermMap = new ConcurrentHashMap<String, PatriciaTrie<String>>();
                // putIfAbsent makes racing threads share one map per area instead of each caching
                // its own.
                Map<String, PatriciaTrie<String>> existing = topStreetTerm.putIfAbsent(area, indexTermMap);
                if(existing != null){
                    indexTermMap = existing;
                }
            }

            PatriciaTrie<String> highFreqTerms = indexTermMap.get(field);
            if(highFreqTerms == null){
                // A failed load is not cached, so the next call for this area and field tries
                // again; this call moves on to the next area.
                try{
                    highFreqTerms = loadHighFreqTerm(indexSearcher.getIndexReader(), field);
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

    /**
     * Keeps up to MAX_HIGH_FREQ_TERM terms of the field ranked by document frequency, storing each
     * term's text as both key and value.
     */
    public static PatriciaTrie<String> loadHighFreqTerm(IndexReader reader, String field) throws Exception {
        TermStats[] termStats = HighFreqTerms.getHighFreqTerms(reader, MAX_HIGH_FREQ_TERM, field, new HighFreqTerms.DocFreqComparator());

        PatriciaTrie<String> highFreqTerms = new PatriciaTrie<String>();
        for(int i=0;i<termStats.length;i++){
            highFreqTerms.put(termStats[i].termtext.utf8ToString(), termStats[i].termtext.utf8ToString());
        }

        return highFreqTerms;
    }

    /**
     * The filter term is on the same field, so factor itself is counted in every filtered document
     * and ranks at the top, tied at most with terms that occur in all of those documents.
     */
    public static PatriciaTrie<String> loadHighFreqTerm(IndexReader reader, String field, String factor) throws Exception {
        Term term = new Term(field, factor);
        // Same as the overload above, but only documents that hold the Term built from field and
        // factor are counted.
        BytesRef[] termStats = getHighFreqTerms(reader, MAX_HIGH_FREQ_TERM, field, term);

        PatriciaTrie<String> highFreqTerms = new PatriciaTrie<String>();
        for(int i=0;i<termStats.length;i++){
            highFreqTerms.put(termStats[i].utf8ToString(), termStats[i].utf8ToString());
        }

        return highFreqTerms;
    }

    /**
     * The terms of the field with the highest document frequency, counting only the live
     * documents that also hold the filter term; at most numTerms of them, highest first. Terms
     * that no such document holds are left out.
     */
    private static BytesRef[] getHighFreqTerms(IndexReader reader, int numTerms, String field, Term filter)
            throws IOException {
        // Null when the reader has no deletions, which the enums below read as every document
        // being live.
        Bits liveDocs = MultiFields.getLiveDocs(reader);
        // One bit per document id below maxDoc, marking the live documents that hold the filter
        // term.
        FixedBitSet filterDocs = new FixedBitSet(reader.maxDoc());
        DocsEnum filterEnum = MultiFields.getTermDocsEnum(reader, liveDocs, filter.field(), filter.bytes());
        // A missing filter term leaves the set empty, so every count is zero and the result is
        // empty.
        if (filterEnum != null) {
            for (int doc = filterEnum.nextDoc(); doc != DocIdSetIterator.NO_MORE_DOCS; doc = filterEnum.nextDoc()) {
                filterDocs.set(doc);
            }
        }
        Terms terms = MultiFields.getTerms(reader, field);
        // This check runs before the queue is built because PriorityQueue rejects an initial
        // capacity below one.
        if (terms == null || numTerms <= 0) {
            return new BytesRef[0];
        }
        // min-heap on the count, so the least frequent kept term is dropped first
        PriorityQueue<Object[]> queue = new PriorityQueue<Object[]>(numTerms, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] o1, Object[] o2) {
                return Integer.compare((Integer) o1[1], (Integer) o2[1]);
            }
        });
        TermsEnum termsEnum = terms.iterator(null);
        // Passed back into docs for each term so the enum can be reused across terms.
        DocsEnum docsEnum = null;
        BytesRef text;
        while ((text = termsEnum.next()) != null) {
            docsEnum = termsEnum.docs(liveDocs, docsEnum, DocsEnum.FLAG_NONE);
            int count = 0;
            for (int doc = docsEnum.nextDoc(); doc != DocIdSetIterator.NO_MORE_DOCS; doc = docsEnum.nextDoc()) {
                if (filterDocs.get(doc)) {
                    count++;
                }
            }
            if (count == 0) {
                continue;
            }
            if (queue.size() < numTerms) {
                // deepCopyOf is needed because the terms enum may reuse the BytesRef it returns
                // from next().
                queue.add(new Object[] {BytesRef.deepCopyOf(text), count});
            } else if ((Integer) queue.peek()[1] < count) {
                queue.poll();
                queue.add(new Object[] {BytesRef.deepCopyOf(text), count});
            }
        }
        BytesRef[] result = new BytesRef[queue.size()];
        // poll yields the smallest count first, so filling the array from the end leaves it
        // ordered highest first.
        for (int i = result.length - 1; i >= 0; i--) {
            result[i] = (BytesRef) queue.poll()[0];
        }
        return result;
    }
}
