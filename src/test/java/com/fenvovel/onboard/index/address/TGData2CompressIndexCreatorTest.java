/*
 * Runs the legacy compact-table job once and checks its outputs. It writes address.db.properties
 * pointing at the shared database, runs main into a new temp folder, then checks that the admin
 * index holds one city, one state and one county document, that the street index holds two streets
 * with their door ranges and cross street, and that the publish meta names the schema. only()
 * asserts exactly one hit per query.
 */
package com.fenvovel.onboard.index.address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.junit.Test;

import com.fenvovel.onboard.commons.utils.UnPacker;
import com.fenvovel.onboard.index.IndexRoot;
import com.fenvovel.onboard.index.address.street.door.DoorRange;

/**
 * The legacy address index job: TGData2CompressIndexCreator's main reads the compact tables of
 * schema addr_compact (address.sql) through the geocoding DB reader stand-in, with the database
 * from search/NA/address.db.properties, and writes address/admin and address/us/street/us.
 */
public class TGData2CompressIndexCreatorTest {

    @Test
    public void buildsAdminAndStreetIndexesFromTheCompactTables() throws Exception {
        // key = value lines; the empty password works because the server uses trust
        // authentication.
        IndexRoot.writeSetting("search/NA/address.db.properties", "url = "
                + IndexRoot.postgres().jdbcUrl(IndexRoot.DATABASE) + "\ndriver = org.postgresql.Driver\nuser = postgres\npassword =\n");
        // A plain temp folder, removed only by the last line, so a failed assertion leaves the
        // output behind.
        File out = Files.createTempDirectory("tgdata2").toFile();
        // --schema without a release in the publish-meta service: the meta of that schema
        IndexRoot.runMain(new ArrayList<String>(), "com.fenvovel.onboard.index.address.db.TGData2CompressIndexCreator",
                "--country=USA", "--schema=addr_compact", "--region=NA", "--product=denali", "--quarter=26q1",
                "--out=" + out);
        // The job nests everything under index-na/address of --out.
        File address = new File(out, "index-na/address");
        try (DirectoryReader admin = DirectoryReader.open(FSDirectory.open(new File(address, "admin")))) {
            IndexSearcher searcher = new IndexSearcher(admin);
            Document city = only(searcher, new TermQuery(new Term("type", "city")));
            assertTrue(Arrays.asList(city.getValues("city_exact")).contains("Mountain View"));
            assertTrue(Arrays.asList(city.getValues("state_exact")).contains("California"));
            assertEquals("94041", city.get("postalcode"));
            only(searcher, new TermQuery(new Term("type", "state")));
            only(searcher, new TermQuery(new Term("type", "county")));
        }
        try (DirectoryReader streets = DirectoryReader.open(FSDirectory.open(new File(address, "us/street/us")))) {
            IndexSearcher searcher = new IndexSearcher(streets);
            // Two streets, 101 and 102.
            assertEquals(2, streets.numDocs());
            Document castro = only(searcher, new TermQuery(new Term("id", "101")));
            assertTrue(Arrays.asList(castro.getValues("street_exact")).contains("Castro St"));
            // the door ranges (even 100-198 holding the address point 100, odd 101-199) and the
            // crossing with Villa St
            assertEquals("100-198 101-199", castro.get("doornum"));
            // Street 102 has only the even range 200-298, with no odd range after it.
            assertEquals("200-298", only(searcher, new TermQuery(new Term("id", "102"))).get("doornum"));
            // the lettered door range 12A-20A of Castro St's second link is stored with its doors
            List<String> stored = new ArrayList<String>();
            // The stored door ranges are unpacked from the document and written as start-end, e.g.
            // 12A-20A.
            for (DoorRange range : UnPacker.unpack_doornum(castro).getAllDoorRanges()) {
                stored.add(range.getStart() + "-" + range.getEnd());
            }
            // The lettered range is absent from the doornum text checked above and shows only in
            // the unpacked ranges.
            assertTrue(stored.toString(), stored.contains("12A-20A"));
            assertTrue(castro.getBinaryValue("xstreet") != null);
            // city_store_eng holds the stored English city name as a single value.
            assertEquals("Mountain View", castro.get("city_store_eng"));
        }
        String meta = FileUtils.readFileToString(new File(address, "publishMetaInfo.txt"), StandardCharsets.UTF_8);
        assertTrue(meta, meta.contains("CURRENT_DB_SCHEMA=addr_compact"));
        // Reached only when all assertions pass.
        FileUtils.deleteQuietly(out);
    }

    /**
     * Up to 10 hits so totalHits shows duplicates; the message names the query.
     */
    private static Document only(IndexSearcher searcher, TermQuery query) throws Exception {
        TopDocs hits = searcher.search(query, 10);
        assertEquals(query.toString(), 1, hits.totalHits);
        return searcher.doc(hits.scoreDocs[0].doc);
    }
}
