/*
 * Answers two street questions from prebuilt data. Whether a term is the exact name of an indexed
 * street is found by a Lucene search on the chain searcher's index. Which street names extend a
 * prefix is found from a country's mined prefix statistics. The singleton is built when the class
 * loads, so the searcher is fetched once and shared by all calls; the prefix expansion is static
 * and needs no instance.
 */
package com.fenvovel.query.knowledge.address.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.search.cose.common.utils.lucene.ExistsCollector;
import com.fenvovel.search.knowledge.mining.reader.MinedDataReader;
import com.fenvovel.search.knowledge.mining.reader.MinedDataReaderFactory;
import com.fenvovel.search.knowledge.mining.type.PrefixMiningResult;
import com.fenvovel.search.knowledge.mining.type.PrefixRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class PopularStreetIdentifier {
    /**
     * Upper bound on how many names expandStreetPrefix returns.
     */
    private static final int MAX_RECORD_NUM = 10;
    private static PopularStreetIdentifier instance = new PopularStreetIdentifier();

    private IndexSearcher indexSearcher = null;

    public static PopularStreetIdentifier getInstance() {
        return instance;
    }

    private PopularStreetIdentifier() {
        indexSearcher = SearcherFactory.getChainSearcher().getIndexSearcher();
    }

    /**
     * Returns true when any document matches; the collector records only existence, with no scores
     * or hits kept. The term must be non-null.
     */
    public boolean identifyPopularStreet(String term) throws IOException {
        ExistsCollector collector = new ExistsCollector();
        Query query = buildQuery(term);
        indexSearcher.search(query, collector);
        return collector.exists();
    }

    private Query buildQuery(String term) {
        // Both clauses are MUST: the name field must hold exactly the lowercased term as a single
        // indexed token, and the type field must be 'street'.
        BooleanQuery bq = new BooleanQuery();
        bq.add(
                new TermQuery(new Term("name",
                        term.toLowerCase(Locale.ROOT))), BooleanClause.Occur.MUST);
        bq.add(
                new TermQuery(new Term("type",
                        "street")), BooleanClause.Occur.MUST);
        return bq;
    }

    public static List<String> expandStreetPrefix(ACCountry country,
            String prefix) {
        // Null inputs give null. A country with no reader, or a prefix with no mining result,
        // gives an empty list instead, so callers must handle both cases.
        if (country == null || prefix == null) {
            return null;
        }

        MinedDataReader minedDataReader = MinedDataReaderFactory
                .getMinedDataReader(country);
        PrefixMiningResult prefixMiningResult = minedDataReader == null ? null : minedDataReader
                .getPrefixMiningResult(prefix);

        List<PrefixRecord> prefixRecords = new ArrayList<PrefixRecord>();
        List<String> streetNames = new ArrayList<String>();
        if (prefixMiningResult != null) {
            for (PrefixRecord record : prefixMiningResult.getPrefixRecordList()) {
                if (record.getType().equals("street")) {
                    prefixRecords.add(record);
                }
            }

            if (prefixRecords.size() > 0) {
                // most frequent records first
                Collections.sort(prefixRecords, new Comparator<PrefixRecord>() {

                    @Override
                    public int compare(PrefixRecord first, PrefixRecord second) {
                        return second.getCount() - first.getCount();
                    }

                });

                // Keeps only the most frequent records: for example, 15 street records shrink to
                // the first 10 after sorting, while 10 or fewer are kept whole.
                if (prefixRecords.size() > MAX_RECORD_NUM) {
                    prefixRecords = prefixRecords.subList(0, MAX_RECORD_NUM);
                }
            }

            for (PrefixRecord record : prefixRecords) {
                streetNames.add(record.getName());
            }
        }

        return streetNames;
    }

}
