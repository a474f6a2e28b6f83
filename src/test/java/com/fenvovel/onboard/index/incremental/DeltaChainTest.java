package com.fenvovel.onboard.index.incremental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvovel.entity.bindings.android.EntityServiceConfig;
import com.fenvovel.entity.bindings.android.EntityServiceContext;
import com.fenvovel.entity.bindings.android.IncrementalConfig;
import com.fenvovel.entity.bindings.android.embedded.EmbeddedEntityService;
import com.fenvovel.entity.service.model.common.BoundingBox;
import com.fenvovel.entity.service.model.common.GeoPoint;
import com.fenvovel.entity.service.model.v4.Entity;
import com.fenvovel.entity.service.model.v4.EntitySearchRequest;
import com.fenvovel.entity.service.model.v4.EntitySearchResponse;
import com.fenvovel.onboard.incremental.ChangeSetInfo;
import com.fenvovel.onboard.incremental.IncrementalService;
import com.fenvovel.onboard.incremental.SearchIncrementalUpdate;
import com.fenvovel.onboard.index.IndexRoot;
import com.fenvovel.onboard.index.LocalPostgres;
import com.fenvovel.onboard.index.ToolProcess;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A delta index from the build to the device, each tool run as from the command line in its own
 * JVM: a throwaway PostgreSQL holds the change table of space USA_CA (1001 renamed, 1002 deleted,
 * 1003 added); CreateIncrementalIndex writes the delta, PublishIncrementalIndex and
 * PublishIncrementalIndexTempo publish it through the data publisher stand-in,
 * CompressIncrementalIndex packs it, IncrementalEmulator applies the packed delta to a base root
 * built by the project's builders' mains (the static POI index refined into poi/static/base), and
 * the embedded service handed the new context through an IncrementalConfig answers from the
 * updated places, also when the host applies the published delta with the engine's own API.
 */
public class DeltaChainTest {
    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();

    private static LocalPostgres pg;
    private static File settings;
    /** The base root, from the previous release. */
    private static File root;
    /** CreateIncrementalIndex's delta of space USA_CA, and a copy of it that no test packs. */
    private static File delta;
    private static File analysed;

    @BeforeClass
    public static void createTheDelta() throws Exception {
        pg = LocalPostgres.start();
        pg.createDatabase("poi", IndexRoot.resource("/index/delta/delta.sql"));
        settings = TMP.newFolder("settings");
        FileUtils.writeStringToFile(new File(settings, "search/NA/index.db.properties"), "url = " + pg.jdbcUrl("poi")
                + "\ndriver = org.postgresql.Driver\nuser = postgres\npassword =\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(settings, "address_db.properties"), "url = " + pg.jdbcUrl("poi")
                + "\ndriver = org.postgresql.Driver\nuser = postgres\npassword =\n", StandardCharsets.UTF_8);
        root = baseRoot();
        delta = TMP.newFolder("delta");
        // a single state needs no --countryList
        run("CreateIncrementalIndex", "--product=denali", "--region=NA", "--type=poi", "--quarter=24q1",
                "--schema=na_poi_test", "--env=dev", "--indexFolder=" + delta, "--country=US", "--state=CA");
        analysed = TMP.newFolder("analysed");
        FileUtils.copyDirectory(delta, analysed);
    }

    @AfterClass
    public static void stopDatabase() throws Exception {
        if (pg != null) {
            pg.stop();
        }
    }

    @Test
    public void aDeltaGoesFromTheChangeTableToTheDevice() throws Exception {
        File published = TMP.newFolder("published");
        File state = new File(delta, "poi/US/CA");
        assertEquals(Arrays.asList("1001|U", "1002|D"),
                FileUtils.readLines(new File(state, "IncrementalDeleteList"), StandardCharsets.UTF_8));
        assertTrue(FileUtils.readFileToString(new File(state, "publishMetaInfo.txt"), StandardCharsets.UTF_8)
                .contains("SPACE_ID=USA_CA"));

        run("PublishIncrementalIndex", "--schema=na_poi_test", "--region=NA", "--type=poi", "--indexDir=" + delta,
                "--uploadOnly=true", "--country=US", "--state=CA", "--from=2026-01-01", "--to=2026-12-31",
                "-Ddatapublisher.dir=" + published);
        assertSameFiles(state, new File(published, "denali/poi/US/CA"));

        // every state of the country list (CA and NV), as the build hands it to the tempo path:
        // poi/<country>/<state>/<files>
        File states = TMP.newFolder("states");
        run("CreateIncrementalIndex", "--product=denali", "--region=NA", "--type=poi", "--quarter=24q1",
                "--schema=na_poi_test", "--env=dev", "--indexFolder=" + states, "--countryList=US");
        assertTrue(FileUtils.readFileToString(new File(states, "poi/US/NV/publishMetaInfo.txt"), StandardCharsets.UTF_8)
                .contains("SPACE_ID=USA_NV"));
        // with no state, the states search/NA/Creator.xml names for the country
        run("PublishIncrementalIndex", "--schema=na_poi_test", "--region=NA", "--type=poi", "--indexDir=" + states,
                "--uploadOnly=true", "--upload=true", "--country=US", "--from=2026-01-01", "--to=2026-12-31",
                "--uploadServer=all", "-Ddatapublisher.dir=" + published);
        assertSameFiles(new File(states, "poi/US/CA"), new File(published, "all/poi/US/CA"));
        assertSameFiles(new File(states, "poi/US/NV"), new File(published, "all/poi/US/NV"));
        File tarball = new File(TMP.getRoot(), "delta.tar.gz");
        tar(new File(states, "poi"), tarball);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/delta.tar.gz", exchange -> {
            exchange.sendResponseHeaders(200, tarball.length());
            try (OutputStream out = exchange.getResponseBody(); FileInputStream in = new FileInputStream(tarball)) {
                IOUtils.copy(in, out);
            }
        });
        server.start();
        try {
            run("PublishIncrementalIndexTempo", "--tempoPath=http://127.0.0.1:" + server.getAddress().getPort()
                    + "/delta.tar.gz", "--env=DEV", "--indexFolder=" + TMP.newFolder("tempo"), "--uploadServer=tempo",
                    "-Ddatapublisher.dir=" + published);
        } finally {
            server.stop(0);
        }
        assertSameFiles(new File(states, "poi/US/CA"), new File(published, "tempo/poi/US/CA"));
        assertSameFiles(new File(states, "poi/US/NV"), new File(published, "tempo/poi/US/NV"));

        run("CompressIncrementalIndex", "--indexPath=" + delta, "--layer=POI", "--region=NA");
        assertFalse(state.exists());
        assertTrue(new File(delta, "poi/US/CA.zip").isFile());

        run("com.fenvovel.onboard.search.incrementalupdate.v2.util.IncrementalEmulator", root.getPath(),
                delta.getPath(), "POI", "USA_CA");
        Properties contexts = new Properties();
        contexts.load(new StringReader(FileUtils.readFileToString(new File(root, "context.properties"),
                StandardCharsets.UTF_8)));
        String poiContext = contexts.getProperty("POI");

        // the base place the delta leaves alone, the added place and the new name of the updated one;
        // the deleted place and the old name are gone
        List<String> updated = Arrays.asList("[castro coffee] Castro Coffee", "[verve coffee] Verve Coffee",
                "[philz coffee] Philz Coffee", "[red rock coffee]", "[blue bottle coffee]");
        assertEquals(updated, answers(root, poiContext));
        // the host's own update through the engine's incremental API, from the files published for USA_CA
        assertEquals(updated, answers(root, "", new File(published, "denali/poi/US/CA").getPath(), "USA_CA"));
        // and named as the static layer's change set
        assertEquals(updated, answers(root, "", new File(published, "denali/poi/US/CA").getPath(), "static.USA_CA"));
        // a context naming a delta space that is not there leaves the base index in place
        assertEquals(Arrays.asList("[castro coffee] Castro Coffee", "[verve coffee]", "[philz coffee]",
                "[red rock coffee] Red Rock Coffee", "[blue bottle coffee] Blue Bottle Coffee"), answers(root,
                "{\"space\":[{\"space_name\":\"NA\",\"path\":\"work_path_0/poi\",\"version\":\"\"}]}"));
    }

    /** The result lines of the host run on the root with the POI context [and a delta to apply first]. */
    private static List<String> answers(File root, String... host) throws Exception {
        List<String> answers = new ArrayList<>();
        List<String> args = new ArrayList<>(Arrays.asList(root.getPath()));
        args.addAll(Arrays.asList(host));
        for (String line : run(Host.class.getName(), args.toArray(new String[0])).split("\\R")) {
            if (line.matches("\\[[a-z ]+\\].*")) {
                answers.add(line.trim());
            }
        }
        return answers;
    }

    @Test
    public void indexAnalyserReportsTheDeltaSizeAgainstTheBase() throws Exception {
        run("com.fenvovel.onboard.search.incrementalupdate.v2.util.IndexAnalyser", "POI", root.getPath(),
                analysed.getPath());
        // the state's index with its total size and the size it keeps with one field alone
        List<String> sizes = FileUtils.readLines(new File(analysed, "poi_index_size.csv"), StandardCharsets.UTF_8);
        List<String> fields = Arrays.asList(sizes.get(0).split(","));
        String[] state = sizes.get(1).split(",");
        assertEquals(new File(analysed, "poi/US/CA").getCanonicalPath(), state[0]);
        assertTrue(sizes.get(1), Double.parseDouble(state[fields.indexOf("ID")]) < Double.parseDouble(state[1]));
        // and one row per space, with the base's size
        List<String> stat = FileUtils.readLines(new File(TMP.getRoot(), "NA_analysed_poi_index_size_stat.csv"),
                StandardCharsets.UTF_8);
        assertEquals("Space Code,Base Size,Delta Size,Ratio", stat.get(0));
        assertTrue(stat.get(1), stat.get(1).matches("USA_CA,[0-9]+,[0-9]+,[0-9.]+%"));
        // the knowledge indexes are spaces of their own, each against the base's index of that name
        run("com.fenvovel.onboard.search.incrementalupdate.v2.util.IndexAnalyser", "KNOWLEDGE", root.getPath(),
                analysed.getPath(), "true");
        stat = FileUtils.readLines(new File(TMP.getRoot(), "NA_entity_insights_index_size_stat.csv"), StandardCharsets.UTF_8);
        assertEquals(4, stat.size());
        assertTrue(stat.get(2), stat.get(2).matches("NA_CHAIN,[0-9.]+[BK],[0-9.]+[BK],"));
    }

    @Test
    public void caseGeneratorWritesTheChangesOfEveryLayer() throws Exception {
        run("com.fenvovel.onboard.search.incrementalupdate.v2.util.CaseGenerator", "NA", "na_poi_base", "na_poi_test",
                "na_addr_base", "na_addr_test", "10", "ALL", "-Ddb.denali_poi_na.url=" + pg.jdbcUrl("poi"),
                "-Ddb.denali_poi_na.user=postgres");
        // one line per layer: POI, knowledge, address (no compact address tables here)
        List<String> lines = FileUtils.readLines(new File(TMP.getRoot(), "truedelta_testcase.json"),
                StandardCharsets.UTF_8);
        assertEquals(3, lines.size());
        JSONArray poi = (JSONArray) ((JSONObject) JSONValue.parse(lines.get(0))).get("test_case");
        assertEquals(4, poi.size());
        JSONObject renamed = (JSONObject) poi.get(0);
        assertEquals("1001", renamed.get("id"));
        assertEquals("update", renamed.get("flag"));
        assertEquals("USA_CA", renamed.get("space_id"));
        assertTrue(((String) renamed.get("old_value")).startsWith("Blue Bottle Coffee@"));
        assertTrue(((String) renamed.get("new_value")).startsWith("Verve Coffee@"));
        JSONArray knowledge = (JSONArray) ((JSONObject) JSONValue.parse(lines.get(1))).get("test_case");
        assertEquals(1, knowledge.size());
        assertEquals("Coffee House", ((JSONObject) knowledge.get(0)).get("new_value"));
        assertEquals("[]", ((JSONObject) JSONValue.parse(lines.get(2))).get("test_case").toString());
    }

    /**
     * The base root as the builders' mains write it from the previous release (schema na_poi_base):
     * the knowledge indexes, the static POI index with 1001, 1002 and 1005, the index tree of region
     * NA and its meta info.
     */
    private static File baseRoot() throws Exception {
        File root = TMP.newFolder("root");
        FileUtils.writeStringToFile(new File(root, "metainfo.properties"),
                "REGION=NA\nPROGRAM=DENALI\nVERSION=1.0\nPHASE=DEV\nBUILD_TIME=20260101\nQUARTER=26Q1\n",
                StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(root, "address/publishMetaInfo.txt"), "", StandardCharsets.UTF_8);
        run("com.fenvovel.onboard.index.places.poi.KnowledgeIndexBuilder", "--region=NA", "--product=denali",
                "--quarter=24q1", "--schema=na_poi_base", "--indexDir=" + root);
        File csv = TMP.newFolder("csv");
        String[] poi = {"--schema=na_poi_base", "--csvDir=" + csv, "--country=USA", "--indexDir=" + root,
                "--region=NA", "--product=denali", "--quarter=24q1", "--target=onboard"};
        run("com.fenvovel.onboard.index.copy.CopyPoiToFile", poi);
        run("com.fenvovel.onboard.index.copy.SortPoiFile", poi);
        run("com.fenvovel.onboard.index.places.poi.PoiIndexBuilder", poi);
        // refined: the segment files in poi/static/base, which the commit names
        assertTrue(new File(root, "poi/static/base").isDirectory());
        // the address areas of the index tree, with no streets or admins in this test
        for (String area : new String[] {"admin", "street/us"}) {
            new IndexWriter(FSDirectory.open(new File(root, area)),
                    new IndexWriterConfig(Version.LUCENE_45, new KeywordAnalyzer())).close();
        }
        run("com.fenvovel.onboard.commons.spaceinfo.IndexPathUtil", root.getPath(), "NA", "DENALI");
        return root;
    }

    /**
     * The host's part: starts the embedded service on the root with the POI context of the applied
     * delta and prints the names found for each query in a box around Mountain View.
     */
    public static class Host {
        public static void main(String[] args) throws Exception {
            IncrementalConfig incremental = new IncrementalConfig();
            incremental.setPoiContext(args[1]);
            if (args.length > 2) {
                // the files of space args[3] in folder args[2], applied by the engine to the base
                SearchIncrementalUpdate poi = IncrementalService.getPoiLayer();
                poi.initialise(args[0], args[0], null, null);
                ChangeSetInfo change = new ChangeSetInfo();
                change.setSpaceName(args[3]);
                change.setVersion("1");
                List<String> files = new ArrayList<>();
                for (File file : new File(args[2]).listFiles()) {
                    files.add(file.getPath());
                }
                change.setDataFilePaths(files.toArray(new String[0]));
                incremental.setPoiContext(poi.prepare(new ChangeSetInfo[] {change}, null).getDataContext());
            }
            EntityServiceConfig config = new EntityServiceConfig();
            config.setEmbeddedIndexPath(args[0]);
            config.setEmbeddedActionLogDBPath(new File(args[0], "action.db").getAbsolutePath());
            config.setInitLocation(new GeoPoint(37.3861, -122.0839));
            config.setAsyncInitialization(true);
            config.setIncrementalConfig(incremental);
            EmbeddedEntityService service = new EmbeddedEntityService(config);
            for (int i = 0; i < 600 && !ServiceFactory.isInitializeComplete(); i++) {
                Thread.sleep(100);
            }
            for (String query : new String[] {"castro coffee", "verve coffee", "philz coffee", "red rock coffee",
                    "blue bottle coffee"}) {
                EntitySearchRequest request = new EntitySearchRequest();
                request.setQuery(query);
                request.setLocation(new GeoPoint(37.3861, -122.0839));
                BoundingBox box = new BoundingBox();
                box.setBottomLeft(new GeoPoint(37.30, -122.20));
                box.setTopRight(new GeoPoint(37.50, -122.00));
                request.setBbox(box);
                EntitySearchResponse response = service.search(request, new EntityServiceContext());
                List<String> names = new ArrayList<>();
                if (response.getResults() != null) {
                    for (Entity result : response.getResults()) {
                        names.add(result.getPlace().getName());
                    }
                }
                System.out.println("[" + query + "] " + String.join("|", names));
            }
            System.exit(0);
        }
    }

    private static void assertSameFiles(File expected, File published) {
        for (String name : expected.list()) {
            assertTrue(published + " lacks " + name, new File(published, name).isFile());
        }
    }

    private static void tar(File dir, File tarball) throws Exception {
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(
                new GzipCompressorOutputStream(new FileOutputStream(tarball)))) {
            List<File> files = new ArrayList<>(FileUtils.listFilesAndDirs(dir,
                    org.apache.commons.io.filefilter.TrueFileFilter.INSTANCE,
                    org.apache.commons.io.filefilter.TrueFileFilter.INSTANCE));
            for (File f : files) {
                String name = dir.getParentFile().toPath().relativize(f.toPath()).toString();
                out.putArchiveEntry(new TarArchiveEntry(f, f.isDirectory() ? name + "/" : name));
                if (f.isFile()) {
                    Files.copy(f.toPath(), out);
                }
                out.closeArchiveEntry();
            }
        }
    }

    /**
     * Runs a main in its own JVM with the database settings first on the class path; "-D..."
     * arguments go to the JVM. Fails with the output unless it exits 0, else returns the output.
     */
    private static String run(String mainClass, String... args) throws Exception {
        List<String> jvmArgs = new ArrayList<>(Arrays.asList("-Dpoi.db.url=" + pg.jdbcUrl("poi"), "-Ddb.user=postgres"));
        List<String> mainArgs = new ArrayList<>();
        for (String arg : args) {
            (arg.startsWith("-D") ? jvmArgs : mainArgs).add(arg);
        }
        return ToolProcess.run(TMP.getRoot(), Arrays.asList(settings), jvmArgs,
                mainClass.contains(".") ? mainClass : DeltaChainTest.class.getPackage().getName() + "." + mainClass,
                mainArgs.toArray(new String[0]));
    }
}
