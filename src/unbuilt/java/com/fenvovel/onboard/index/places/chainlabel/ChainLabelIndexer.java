/*
 * Builds a Lucene index of chain labels, where each document has a stored BRAND_CODE, zero or more
 * CHAIN_ID values and its searchable TAGS. buildFullIndex loads brand tag sets from a region
 * resource file and chain names from the database, then links each chain to at most one brand
 * through a shared tag. writeToIndex writes one document per brand and one per chain that no brand
 * claimed. The four map fields carry state between these steps, so writeToIndex depends on
 * buildFullIndex having filled them first. main then adds a version file and a spell-check index
 * built from the result.
 */
package com.fenvovel.onboard.index.places.chainlabel;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.analyzers.ExactAnalyzer;
import com.fenvovel.onboard.index.utils.Versions;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class ChainLabelIndexer {
    /**
     * TAGS field type: stored and indexed, with norms off and DOCS_ONLY postings, so no
     * frequencies or positions are kept; phrase queries cannot run on it and field length does not
     * affect scoring. freeze locks these settings.
     */
    private static final FieldType INDEX_WITHOUT_POSITION_STORE;
    /**
     * Brand code to tag set; the sets are enlarged in place with chain tags by
     * mapBrandCodeToChainId and writeToIndex.
     */
    private Map<String, Set<String>> brandTags;
    private Map<String, Set<Integer>> brandCodeToChainIds;
    /**
     * Tag to brand code, built from brandTags before chain tags are merged in.
     */
    private Map<String, String> individualTags;
    private Map<Integer, LinkedHashSet<String>> chainIdsFromDB;

    static {
        INDEX_WITHOUT_POSITION_STORE = new FieldType(TextField.TYPE_STORED);
        INDEX_WITHOUT_POSITION_STORE.setOmitNorms(true);
        INDEX_WITHOUT_POSITION_STORE.setIndexed(true);
        INDEX_WITHOUT_POSITION_STORE.setIndexOptions(FieldInfo.IndexOptions.DOCS_ONLY);
        INDEX_WITHOUT_POSITION_STORE.setStored(true);
        INDEX_WITHOUT_POSITION_STORE.freeze();
    }


    /**
     * The inverted map is taken before mapBrandCodeToChainId adds chain tags to brandTags, so
     * chain lookups only match tags read from the file.
     */
    public void buildFullIndex(File indexDir, String keySearchPrefix) throws IOException {
        brandTags = CoSEBrandTag.readBrandTagsFromCoSEFile();
        individualTags = CoSEBrandTag.createBrandTagsInvertedMap(brandTags);

        chainIdsFromDB = ChainTagsFromDB.readChainDB(keySearchPrefix);
        brandCodeToChainIds = mapBrandCodeToChainId(chainIdsFromDB, individualTags);

        writeToIndex(indexDir);
    }

    /**
     * Scans each chain's tags in insertion order and stops at the first tag owned by a brand, so a
     * chain joins one brand at most. All of that chain's tags are then merged into the brand's
     * set. Example: chain 7 has tags [mcdo, burger] and individualTags holds only burger->BK; mcdo
     * misses, burger hits, so BK gains chain 7 plus both tags. Chains with no match are left out
     * of the result.
     */
    private Map<String, Set<Integer>> mapBrandCodeToChainId(Map<Integer, LinkedHashSet<String>> chainIdsFromDB,
                                                            Map<String, String> individualTags) {
        Map<String, Set<Integer>> mapBrandCodeChainId = new HashMap<>();
        for (Map.Entry<Integer, LinkedHashSet<String>> chainIt : chainIdsFromDB.entrySet()) {
            Integer chainId = chainIt.getKey();
            Set<String> tags = chainIt.getValue();
            for (String tag : tags) {
                String brandCode = individualTags.get(tag);
                if (brandCode != null) {
                    if (mapBrandCodeChainId.get(individualTags.get(tag)) != null) {
                        mapBrandCodeChainId.get(individualTags.get(tag)).add(chainId);
                    } else {
                        Set<Integer> value = new HashSet<>();
                        value.add(chainId);
                        mapBrandCodeChainId.put(brandCode, value);
                    }
                    // This changes the brandTags field itself, so the brand's document later
                    // carries the chain's names as TAGS.
                    brandTags.get(individualTags.get(tag)).addAll(tags);
                    break;
                }
            }
        }
        System.out.println("Match between brandcodes and chainids = " + mapBrandCodeChainId.size());

        return mapBrandCodeChainId;
    }


    /**
     * Deletes and recreates the index directory. TAGS goes through ExactAnalyzer and every other
     * analyzed field through KeywordAnalyzer, which keeps the whole value as one token. Compound
     * files are enabled.
     */
    void writeToIndex(final File indexDir) throws IOException {


        FileUtils.deleteDirectory(indexDir);

        FSDirectory dir = FSDirectory.open(indexDir);
        Map<String, Analyzer> analyzerMap = new HashMap<>();
        analyzerMap.put("TAGS", new ExactAnalyzer());
        PerFieldAnalyzerWrapper analyzer = new PerFieldAnalyzerWrapper(new KeywordAnalyzer(), analyzerMap);
        IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_45, analyzer);
        config.setUseCompoundFile(true);
        IndexWriter indexWriter = new IndexWriter(dir, config);
        Set<Integer> chainIdsMatch = new HashSet<>();
        long t = System.currentTimeMillis();
        for (Map.Entry<String, Set<String>> entry : brandTags.entrySet()) {
            Document doc = new Document();
            String brandCode = entry.getKey();
            Set<String> tags = entry.getValue();
            // Underscores in the brand code become spaces in the stored value; the field is stored
            // only and cannot be searched.
            doc.add(new StoredField("BRAND_CODE", brandCode.replace('_', ' ')));

            // add chain ids for the same brand
            if (brandCodeToChainIds.get(brandCode) != null) {
                Set<Integer> memberChainIds = brandCodeToChainIds.get(brandCode);
                chainIdsMatch.addAll(memberChainIds);
                for (int chainId : memberChainIds) {
                    tags.addAll(chainIdsFromDB.get(chainId));
                    // CHAIN_ID is indexed as one untokenized term and is also stored, so a
                    // document can be found by exact chain id.
                    doc.add(new StringField("CHAIN_ID", String.valueOf(chainId), Field.Store.YES));
                }
            }

            for (String tag : tags) {
                // In the CN region a tag like "a|b" is indexed as the two values "a" and "b"; a
                // tag whose first character is '|' has index 0 and is kept whole.
                if (Region.is(Region.CN) && tag.indexOf('|') > 0) {
                    String[] aliases = tag.split("\\|");
                    for (String alias : aliases) {
                        doc.add(new Field("TAGS", alias, INDEX_WITHOUT_POSITION_STORE));
                    }
                } else {
                    doc.add(new Field("TAGS", tag, INDEX_WITHOUT_POSITION_STORE));
                }
            }
            indexWriter.addDocument(doc);
        }

        // Chains that matched no brand get their own document. Its BRAND_CODE is the chain's first
        // tag, which is the lowercased first database name because the set keeps insertion order.
        // These tags are neither split on '|' nor changed for underscores.
        for (Map.Entry<Integer, LinkedHashSet<String>> chainIdIt : chainIdsFromDB.entrySet()) {
            if (!chainIdsMatch.contains(chainIdIt.getKey())) {
                Document doc = new Document();
                String[] tags = chainIdIt.getValue()
                    .toArray(new String[chainIdIt.getValue().size()]);
                String brandCode = tags[0];
                doc.add(new StoredField("BRAND_CODE", brandCode));
                for (String tag : tags) {
                    doc.add(new Field("TAGS", tag, INDEX_WITHOUT_POSITION_STORE));
                }
                doc.add(new StringField("CHAIN_ID", String.valueOf(chainIdIt.getKey()),
                    Field.Store.YES));
                indexWriter.addDocument(doc);
            }
        }

        // Merges to a single segment before the document count is logged and the writer is closed.
        indexWriter.forceMerge(1);
        long t2 = System.currentTimeMillis();
        System.out.println("Num docs written to the index - " + indexWriter.numDocs());
        System.out.println("Build index finished, cost " + (t2 - t) + "ms");
        indexWriter.close();
    }


    /**
     * args[0] is the base directory, under which the chain index goes to knowledge/chain and the
     * spell check to knowledge/spellcheck; the optional args[1] is passed to the chain query and
     * is null when absent.
     */
    public static void main(String[] args) throws IOException {
        assert args.length >= 1;

        File indexDir = new File(args[0] + "/knowledge/chain");
        String keySearchPrefix = args.length > 1 ? args[1] : null;

        new ChainLabelIndexer().buildFullIndex(indexDir, keySearchPrefix);
        // The spell-check build runs after the chain writer has closed, so it reads the finished
        // index.
        Versions.createVersionFile(indexDir);

        //create spellcheck Index
        SpellCheckIndexer.buildIndex(indexDir.getAbsolutePath(),
            args[0] + "/knowledge/spellcheck");
    }
}
