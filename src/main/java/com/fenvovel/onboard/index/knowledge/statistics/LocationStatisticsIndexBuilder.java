/*
 * Writes the gathered location statistics into a Lucene index with one document per geohash cell.
 * buildIndex targets the knowledge/chain subdirectory, and the file-level method opens the
 * directory and writer. The writer-level method fills the index from the generator's chain and
 * category maps, and then the writer and directory are closed in that order.
 */
package com.fenvovel.onboard.index.knowledge.statistics;

import com.fenvovel.unifiedsearch.index.UnifiedIndexWriter;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class LocationStatisticsIndexBuilder {

    LocationStatGenerator statGenerator;

    public LocationStatisticsIndexBuilder(LocationStatGenerator statGenerator) {
        this.statGenerator = statGenerator;
    }

    void buildLocationStatistics(File indexDir) throws ClassNotFoundException, SQLException, IOException {
        IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_45, new KeywordAnalyzer());
        FSDirectory directory = FSDirectory.open(indexDir);
        UnifiedIndexWriter chainLocationIndexWriter = null;
        try {
            chainLocationIndexWriter = new UnifiedIndexWriter(directory, iwc);
            buildLocationStatistics(chainLocationIndexWriter, statGenerator);
            chainLocationIndexWriter.forceMerge(1);
        } finally {
            // The nested finally closes the directory even when closing the writer throws.
            try {
                if (chainLocationIndexWriter != null) {
                    chainLocationIndexWriter.close();
                }
            } finally {
                directory.close();
            }
        }
    }

    /**
     * writes one document per geohash code, holding the category and chain frequencies of that cell.
     *
     * @param writer
     * @throws java.io.IOException
     */
    void buildLocationStatistics(UnifiedIndexWriter writer, LocationStatGenerator statGenerator) throws IOException {

        // A cell is written if either stat has it; a cell known to only one stat gets only that
        // stat's field.
        Set<String> geohashIds = new HashSet<>();
        geohashIds.addAll(statGenerator.getChainLocationStat().getGeohashEntityDist().keySet());
        geohashIds.addAll(statGenerator.getCategoryLocationStat().getGeohashEntityDist().keySet());
        StringBuffer sb = new StringBuffer();

        for(String id : geohashIds) {
            Document doc = new Document();
            //geohash code
            doc.add(new StringField("GEOHASH_ID", id, Field.Store.YES));

            // Clearing the shared buffer before each map keeps category text out of the chain
            // field.
            sb.setLength(0);
            // category ids, with frequency, delimited by ';'
            Map<String, Integer> categoryMap = statGenerator.getCategoryLocationStat().getGeohashEntityDist().get(id);

            if(categoryMap != null) {
                for(String key : categoryMap.keySet()) {
                    // For example, counts {12:3, 34:1} give "12:3;34:1;". The trailing ';' is
                    // kept, and the pair order follows the HashMap's iteration, which is not
                    // fixed.
                    sb.append(key).append(":").append(categoryMap.get(key)).append(";");
                }
                // StoredField is stored but not indexed, so the counts are read back from a found
                // document rather than searched.
                doc.add(new StoredField("CAT_DIST", sb.toString()));
            }
            sb.setLength(0);
            // chain ids, with frequency, delimited by ';'
            Map<String, Integer> chainMap = statGenerator.getChainLocationStat().getGeohashEntityDist().get(id);

            if(chainMap != null) {
                for(String key : chainMap.keySet()) {
                    sb.append(key).append(":").append(chainMap.get(key)).append(";");
                }
                doc.add(new StoredField("CHAIN_DIST", sb.toString()));
            }

            writer.addDocument(doc);
        }

    }

    public static void buildIndex(String indexOutputDir, LocationStatGenerator statGenerator) throws ClassNotFoundException, SQLException, IOException {
        File indexDir = new File(indexOutputDir, "knowledge/chain");
        new LocationStatisticsIndexBuilder(statGenerator).buildLocationStatistics(indexDir);
    }
}
