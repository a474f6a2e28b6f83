/*
 * Checks the address index job end to end, on the shared built root and on a second database. The
 * first test opens the root's admin and street/us indexes, looks up single documents by exact
 * terms and reads the publish meta file. The second copies the address views into database
 * no_point, nulls Mountain View's centre coordinates there, runs the executor main into its own
 * folder and checks the city document. only() asserts exactly one hit for each query.
 */
package com.fenvovel.onboard.index.address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenvovel.onboard.index.IndexRoot;

/**
 * The address index job: GeocodingIndexExecutor's main (IndexRoot.buildAddress) reads the address
 * views of schema addr_pipeline, behind a data-source policy that grants no source, and writes the
 * admin index (country, state, county, city) and the street index street/us of the root.
 */
public class GeocodingIndexExecutorTest {
    /**
     * A new folder per test, removed after it; the second test writes its SQL file and output
     * here.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void buildsAdminAndStreetIndexesFromTheAddressViews() throws Exception {
        File root = IndexRoot.get();
        try (DirectoryReader admin = DirectoryReader.open(FSDirectory.open(new File(root, "admin")))) {
            IndexSearcher searcher = new IndexSearcher(admin);
            // only() fails unless exactly one country document exists.
            Document country = only(searcher, new TermQuery(new Term("type", "country")));
            assertEquals("US", country.get("country"));
            // the 4-character cells of the country centre's geohash5 list, Mountain View among them
            assertTrue(country.get("admin_geohash"), country.get("admin_geohash").contains("9q9h"));
            Document state = only(searcher, new TermQuery(new Term("type", "state")));
            assertTrue(Arrays.asList(state.getValues("state_exact")).contains("California"));
            Document city = only(searcher, new TermQuery(new Term("type", "city")));
            assertTrue(Arrays.asList(city.getValues("city_exact")).contains("Mountain View"));
            assertTrue(Arrays.asList(city.getValues("county_exact")).contains("Santa Clara"));
            assertEquals("94041", city.get("postalcode"));
            // The centre of the city is stored as a binary point.
            assertTrue(city.getBinaryValue("latlon") != null);
        }
        try (DirectoryReader streets = DirectoryReader.open(FSDirectory.open(new File(root, "street/us")))) {
            IndexSearcher searcher = new IndexSearcher(streets);
            // Three street documents; 101 is Castro St and another one carries the door range
            // 200-298.
            assertEquals(3, streets.numDocs());
            Document castro = only(searcher, new TermQuery(new Term("id", "101")));
            assertTrue(Arrays.asList(castro.getValues("street_exact")).contains("Castro St"));
            // The doornum text holds the even and the odd range, separated by a space.
            assertEquals("100-198 101-199", castro.get("doornum"));
            assertTrue(castro.getBinaryValue("doornum_store") != null);
            // the cross street Villa St
            assertTrue(castro.getBinaryValue("xstreet") != null);
            assertTrue(Arrays.asList(castro.getValues("city_exact")).contains("Mountain View"));
            // 200-298 is an indexed doornum term that exactly one street document carries.
            assertEquals(1, searcher.search(new TermQuery(new Term("doornum", "200-298")), 1).totalHits);
        }
        // The job writes its publish meta under address/ of the root.
        String meta = FileUtils.readFileToString(new File(root, "address/publishMetaInfo.txt"), StandardCharsets.UTF_8);
        assertTrue(meta, meta.contains("CURRENT_DB_SCHEMA=addr_pipeline"));
        assertTrue(meta, meta.contains("DOOR_RANGE_DATA_VERSION=V1_1"));
    }

    @Test
    public void anAdminCentreWithoutCoordinatesGetsNoPoint() throws Exception {
        // Its return value is unused; it is called before IndexRoot.postgres() and the resource
        // below are used.
        IndexRoot.get();
        // the same views in a second database, the city centre of Mountain View without lat and lon
        File noPoint = tmp.newFile("no-point.sql");
        FileUtils.writeStringToFile(noPoint, "UPDATE addr_pipeline.usa_final_admin_center_view SET lat = NULL, lon = NULL"
                + " WHERE admin_center_id = 1004;", StandardCharsets.UTF_8);
        // address.sql runs before the update file, since the update changes rows the views file
        // creates.
        IndexRoot.postgres().createDatabase("no_point", IndexRoot.resource("/index/root/address.sql"), noPoint);
        File out = tmp.newFolder("out");
        // -Daddr.db.url points the job at no_point; --type=admin writes the admin index, which
        // lands under index-na/admin of --out.
        IndexRoot.runMain(Arrays.asList("-Daddr.db.url=" + IndexRoot.postgres().jdbcUrl("no_point")),
                "com.fenvovel.onboard.index.address.executor.GeocodingIndexExecutor", "--region=NA", "--product=denali",
                "--quarter=26q1", "--schema=addr_pipeline", "--country=USA", "--type=admin", "--env=TEST",
                "--out=" + out);
        try (DirectoryReader admin = DirectoryReader.open(FSDirectory.open(new File(out, "index-na/admin")))) {
            Document city = only(new IndexSearcher(admin), new TermQuery(new Term("type", "city")));
            // no centre at 0,0: no stored point, and only the cells of the view's geohash list
            assertNull(city.getBinaryValue("latlon"));
            // A single cell 9q9ht, against the many cells of the country document in the first
            // test, shows no cells were added around a 0,0 point.
            assertEquals(Arrays.asList("9q9ht"), Arrays.asList(city.getValues("admin_geohash")));
        }
    }

    /**
     * Asking for up to 10 hits lets totalHits reveal duplicates; the failure message names the
     * query.
     */
    private static Document only(IndexSearcher searcher, TermQuery query) throws Exception {
        TopDocs hits = searcher.search(query, 10);
        assertEquals(query.toString(), 1, hits.totalHits);
        return searcher.doc(hits.scoreDocs[0].doc);
    }
}
