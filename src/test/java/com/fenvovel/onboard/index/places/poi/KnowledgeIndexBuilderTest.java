/*
 * Checks the knowledge index job in two ways. The first test builds nothing: it opens the chain
 * and category Lucene indexes already under IndexRoot.get()/knowledge, fetches one document from
 * each by an exact term through the helper only, and checks stored fields plus the schema line of
 * publishMetaInfo.txt. The second inserts a publish.product_meta row into the Postgres database of
 * IndexRoot and runs KnowledgeIndexBuilder's main through IndexRoot.runMain, with -D properties
 * pointing both the POI and publish-meta JDBC URLs at that database. It then reads the base
 * schema, current schema and product id back from the fresh index directory.
 */
package com.fenvovel.onboard.index.places.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.junit.Test;

import com.fenvovel.onboard.index.IndexRoot;

/**
 * The knowledge index job: KnowledgeIndexBuilder's main (IndexRoot.buildKnowledge) reads the
 * categories, chains, places and frequent POI names of schema mv_poi and writes the chain and
 * category indexes that the POI index build and the category searches open.
 */
public class KnowledgeIndexBuilderTest {

    @Test
    public void buildsChainAndCategoryIndexesFromThePoiSchema() throws Exception {
        File knowledge = new File(IndexRoot.get(), "knowledge");
        // TermQuery matches the stored term exactly, so CHAIN_ID must be indexed untokenized as
        // the text "7".
        try (DirectoryReader chains = DirectoryReader.open(FSDirectory.open(new File(knowledge, "chain")))) {
            IndexSearcher searcher = new IndexSearcher(chains);
            Document chain = only(searcher, new TermQuery(new Term("CHAIN_ID", "7")));
            assertEquals("Starbucks", chain.get("BRAND_CODE"));
            // two of the three places belong to the chain
            assertEquals(2.0, chain.getField("TOTALNUM").numericValue().doubleValue(), 0);
            // Frequent POI names are documents of their own in the chain index, found by the whole
            // lower-case name as one TAGS term.
            Document frequent = only(searcher, new TermQuery(new Term("TAGS", "blue bottle coffee")));
            assertEquals("frequentPOI", frequent.get("type"));
        }
        try (DirectoryReader categories = DirectoryReader.open(FSDirectory.open(new File(knowledge, "category")))) {
            Document coffee = only(new IndexSearcher(categories), new TermQuery(new Term("CATEGORY_ID", "101")));
            assertEquals("Coffee Shop", coffee.get("CATEGORY_LABEL_ENG"));
            // ALIAS can hold several values; getValues returns all of them, so the check passes
            // wherever "Cafe" sits among them.
            assertTrue(Arrays.asList(coffee.getValues("ALIAS")).contains("Cafe"));
            assertEquals("100", coffee.get("PARENT_ID"));
            assertEquals("7", coffee.get("CHAIN_ID"));
        }
        assertTrue(FileUtils.readFileToString(new File(knowledge, "publishMetaInfo.txt"), StandardCharsets.UTF_8)
                .contains("CURRENT_DB_SCHEMA=mv_poi"));
    }

    /** The release's base schema and id come from the publish-meta stand-in, also with --schema given. */
    @Test
    public void writesTheReleaseOfThePublishMetaIntoThePublishMetaInfo() throws Exception {
        // The same URL serves this insert and the job's two JDBC settings, so the job sees the row
        // inserted here.
        String url = IndexRoot.postgres().jdbcUrl(IndexRoot.DATABASE);
        String id;
        // "returning id" makes the insert yield a one-row result set; row.next() must be called
        // before the id can be read.
        try (Connection conn = DriverManager.getConnection(url, "postgres", "");
             ResultSet row = conn.createStatement().executeQuery("insert into publish.product_meta (product, region,"
                     + " layer, quarter, cur_schema, pre_schema) values ('DENALI', 'NA', 'POI', '26Q1', 'mv_poi',"
                     + " 'mv_poi_25q4') returning id")) {
            row.next();
            id = row.getString(1);
        }
        File dir = Files.createTempDirectory("knowledge").toFile();
        // The product and quarter are passed in lower case while the row holds 'DENALI' and
        // '26Q1', so the job has to match them across case for the assertion to pass.
        IndexRoot.runMain(Arrays.asList("-Dpoi.db.url=" + url, "-Dpublishmeta.jdbc.url=" + url,
                "-Dpublishmeta.jdbc.user=postgres"), KnowledgeIndexBuilder.class.getName(), "--region=NA",
                "--product=denali", "--quarter=26q1", "--schema=mv_poi", "--indexDir=" + dir);
        String meta = FileUtils.readFileToString(new File(dir, "knowledge/publishMetaInfo.txt"), StandardCharsets.UTF_8);
        // The directory is removed before the assertion so that a failing check leaves nothing
        // behind.
        FileUtils.deleteQuietly(dir);
        // Each key is checked with its trailing newline, so "CURRENT_DB_SCHEMA=mv_poi" cannot be
        // satisfied by a longer value such as mv_poi_25q4.
        assertTrue(meta, meta.contains("BASE_DB_SCHEMA=mv_poi_25q4\n") && meta.contains("CURRENT_DB_SCHEMA=mv_poi\n")
                && meta.contains("PRODUCT_ID=" + id + "\n"));
    }

    /**
     * Fetches up to ten hits and asserts exactly one, with the query text as the failure message,
     * then loads the stored document of that hit.
     */
    private static Document only(IndexSearcher searcher, TermQuery query) throws Exception {
        TopDocs hits = searcher.search(query, 10);
        assertEquals(query.toString(), 1, hits.totalHits);
        return searcher.doc(hits.scoreDocs[0].doc);
    }
}
