package com.fenvovel.onboard.index.places.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenvovel.onboard.index.LocalPostgres;

/**
 * The knowledge index job: KnowledgeIndexBuilder's main reads the categories, chains, places and
 * frequent POI names of a tiny NA schema from a throwaway PostgreSQL and writes the chain and
 * category indexes that the POI index build opens. It runs in its own JVM, as from the command
 * line, with the database settings it reads from the classpath pointed at that server.
 */
public class KnowledgeIndexBuilderTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static LocalPostgres pg;

    @BeforeClass
    public static void startDatabase() throws Exception {
        pg = LocalPostgres.start();
        pg.createDatabase("poi", new File(KnowledgeIndexBuilderTest.class.getResource("/index/knowledge/poi-knowledge.sql").toURI()));
    }

    @AfterClass
    public static void stopDatabase() throws Exception {
        if (pg != null) {
            pg.stop();
        }
    }

    @Test
    public void buildsChainAndCategoryIndexesFromThePoiSchema() throws Exception {
        File settings = tmp.newFolder("settings");
        FileUtils.writeStringToFile(new File(settings, "search/NA/index.db.properties"), "url = " + pg.jdbcUrl("poi")
                + "\ndriver = org.postgresql.Driver\nuser = postgres\npassword =\n", StandardCharsets.UTF_8);
        File indexDir = tmp.newFolder("index");
        File log = new File(tmp.getRoot(), "build.log");
        Process build = new ProcessBuilder(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dpoi.db.url=" + pg.jdbcUrl("poi"),
                "-cp", settings + File.pathSeparator + System.getProperty("java.class.path"),
                "com.fenvovel.onboard.index.places.poi.KnowledgeIndexBuilder",
                "--region=NA", "--product=denali", "--quarter=24q1", "--schema=na_poi_test", "--indexDir=" + indexDir))
                .redirectErrorStream(true).redirectOutput(log).start();
        int exit = build.waitFor();
        assertEquals(FileUtils.readFileToString(log, StandardCharsets.UTF_8), 0, exit);

        try (DirectoryReader chains = DirectoryReader.open(FSDirectory.open(new File(indexDir, "knowledge/chain")))) {
            IndexSearcher searcher = new IndexSearcher(chains);
            Document chain = only(searcher, new TermQuery(new Term("CHAIN_ID", "7")));
            assertEquals("Bean Bros", chain.get("BRAND_CODE"));
            // two of the three places belong to the chain
            assertEquals(2.0, chain.getField("TOTALNUM").numericValue().doubleValue(), 0);
            Document frequent = only(searcher, new TermQuery(new Term("TAGS", "city hall")));
            assertEquals("frequentPOI", frequent.get("type"));
        }
        try (DirectoryReader categories = DirectoryReader.open(FSDirectory.open(new File(indexDir, "knowledge/category")))) {
            Document coffee = only(new IndexSearcher(categories), new TermQuery(new Term("CATEGORY_ID", "101")));
            assertEquals("Coffee Shop", coffee.get("CATEGORY_LABEL_ENG"));
            assertTrue(Arrays.asList(coffee.getValues("ALIAS")).contains("Cafe"));
            assertEquals("100", coffee.get("PARENT_ID"));
            assertEquals("7", coffee.get("CHAIN_ID"));
        }
        assertTrue(FileUtils.readFileToString(new File(indexDir, "knowledge/publishMetaInfo.txt"), StandardCharsets.UTF_8)
                .contains("CURRENT_DB_SCHEMA=na_poi_test"));
    }

    private static Document only(IndexSearcher searcher, TermQuery query) throws Exception {
        TopDocs hits = searcher.search(query, 10);
        assertEquals(query.toString(), 1, hits.totalHits);
        return searcher.doc(hits.scoreDocs[0].doc);
    }
}
