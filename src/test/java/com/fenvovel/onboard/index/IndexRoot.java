package com.fenvovel.onboard.index;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * The index root of the job tests, built once per JVM as a user builds it: a throwaway PostgreSQL
 * holds a few made-up places and streets in Mountain View, CA (test resources under
 * {@code index/root/}), and the project's own command-line builders, each run in its own JVM,
 * write the address, knowledge, POI and word-suggestion indexes, the index tree and the parser model.
 */
public final class IndexRoot {
    /** The database that holds every made-up schema. */
    public static final String DATABASE = "map";

    private static LocalPostgres pg;
    private static File root;
    private static File settings;

    private IndexRoot() {
    }

    /** The built root; the first call builds it. */
    public static synchronized File get() throws Exception {
        if (root == null) {
            pg = LocalPostgres.start();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    pg.stop();
                } catch (Exception e) {
                    // the temp folder goes with the JVM's end anyway
                }
            }));
            File work = Files.createTempDirectory("index-root").toFile();
            settings = new File(work, "settings");
            File dir = new File(work, "root");
            dir.mkdirs();
            settings.mkdirs();
            // address.sql: the address views GeocodingIndexExecutor reads; poi.sql: the POI schema;
            // publish.sql: the publish-meta table.
            pg.createDatabase(DATABASE, resource("/index/root/address.sql"), resource("/index/root/poi.sql"),
                    resource("/index/root/publish.sql"));
            FileUtils.writeStringToFile(new File(dir, "metainfo.properties"),
                    "REGION=NA\nPROGRAM=DENALI\nVERSION=1.0\nPHASE=DEV\nBUILD_TIME=20260101\nQUARTER=26Q1\n",
                    StandardCharsets.UTF_8);
            buildAddress(dir);
            buildKnowledge(dir);
            buildStateKnowledge(dir);
            buildPoi(dir);
            buildWordSuggestion(dir);
            buildIndexTree(dir);
            buildParserModel(dir);
            root = dir;
        }
        return root;
    }

    /** The server the root was built from (started by {@link #get()}). */
    public static LocalPostgres postgres() throws Exception {
        get();
        return pg;
    }

    /** Writes a settings file into the folder that comes first on the class path of each builder run. */
    public static void writeSetting(String path, String content) throws Exception {
        FileUtils.writeStringToFile(new File(settings, path), content, StandardCharsets.UTF_8);
    }

    /**
     * GeocodingIndexExecutor: admin/, street/us/, address/publishMetaInfo.txt from the address.sql
     * views (schema addr_pipeline). The data-source policy on the class path names the product and
     * grants no source. The tool writes into <out>/index-na, whose three parts move into the root.
     */
    private static void buildAddress(File root) throws Exception {
        writeSetting("search_resources/polices.json",
                "{\"policies\": [{\"policyId\": \"denali\", \"product\": \"denali\", \"addressDataSources\": []}]}");
        File out = new File(root.getParentFile(), "address-out");
        runMain(Arrays.asList("-Daddr.db.url=" + pg.jdbcUrl(DATABASE)),
                "com.fenvovel.onboard.index.address.executor.GeocodingIndexExecutor", "--region=NA", "--product=denali",
                "--quarter=26q1", "--schema=addr_pipeline", "--country=USA", "--type=street,admin,point", "--env=TEST",
                "--out=" + out);
        for (String part : new String[] {"admin", "street", "address"}) {
            FileUtils.moveDirectoryToDirectory(new File(out, "index-na/" + part), root, true);
        }
    }

    /** KnowledgeIndexBuilder: knowledge/{chain,category,spellcheck} from the poi.sql schema mv_poi. */
    private static void buildKnowledge(File root) throws Exception {
        // The frequent POI names (schema knowledge_mining) are read through this file.
        writeSetting("search/NA/index.db.properties", "url = " + pg.jdbcUrl(DATABASE)
                + "\ndriver = org.postgresql.Driver\nuser = postgres\npassword =\n");
        runMain(Arrays.asList("-Dpoi.db.url=" + pg.jdbcUrl(DATABASE)),
                "com.fenvovel.onboard.index.places.poi.KnowledgeIndexBuilder", "--region=NA", "--product=denali",
                "--quarter=26q1", "--schema=mv_poi", "--indexDir=" + root);
    }

    /**
     * ImportStateKnowledge: misc/knowledge-core/others/stateNames.ser (the root is the search
     * resource folder), from the shipped stateData.txt; the tool writes below its working folder.
     */
    private static void buildStateKnowledge(File root) throws Exception {
        File work = new File(root.getParentFile(), "knowledge-work");
        File others = new File(work, "core/resource/misc/knowledge-core/others");
        others.mkdirs();
        ToolProcess.run(work, Arrays.asList(settings), new ArrayList<String>(),
                "com.fenvovel.search.knowledge.state.ImportStateKnowledge");
        FileUtils.moveFileToDirectory(new File(others, "stateNames.ser"),
                new File(root, "misc/knowledge-core/others"), true);
    }

    /**
     * CopyPoiToFile, SortPoiFile, PoiIndexBuilder: the static POI index poi/static (the CSV export
     * and its sorted copy go to csv/poi/static beside the root).
     */
    private static void buildPoi(File root) throws Exception {
        String[] args = {"--schema=mv_poi", "--csvDir=" + new File(root.getParentFile(), "csv"), "--country=USA",
                "--indexDir=" + root, "--region=NA", "--product=denali", "--quarter=26q1", "--target=onboard"};
        List<String> db = Arrays.asList("-Dpoi.db.url=" + pg.jdbcUrl(DATABASE));
        runMain(db, "com.fenvovel.onboard.index.copy.CopyPoiToFile", args);
        runMain(db, "com.fenvovel.onboard.index.copy.SortPoiFile", args);
        runMain(db, "com.fenvovel.onboard.index.places.poi.PoiIndexBuilder", args);
    }

    /**
     * DictionaryBuilder: geodic/ (metainfo.properties and the dictionaries poi/poi, street/street,
     * admin/admin and their preferred/ parts), which word suggestion reads.
     */
    private static void buildWordSuggestion(File root) throws Exception {
        runMain(new ArrayList<String>(), "com.fenvovel.onboard.index.knowledge.geodic.DictionaryBuilder", "-program",
                "denali", "-region", "na", "-quarter", "26q1", "-indexdir", root.getPath(), "-searchmode", "onboard");
    }

    /** IndexPathUtil: index_tree.json (model year MY20 by default). */
    private static void buildIndexTree(File root) throws Exception {
        runMain(new ArrayList<String>(), "com.fenvovel.onboard.commons.spaceinfo.IndexPathUtil", root.getPath(), "NA",
                "DENALI");
    }

    /**
     * MaxEntIndexWriter: the query parser's "usa" model, models/usa.bin and its parameter index
     * models/usa/, trained on the word_TAG lines of index/root/usa_model.txt.
     */
    private static void buildParserModel(File root) throws Exception {
        runMain(new ArrayList<String>(), "opennlp.maxent.MaxEntIndexWriter",
                resource("/index/root/usa_model.txt").getPath(), "usa", new File(root, "models").getPath());
    }

    /**
     * Runs a tool's main in its own JVM, as from the command line, with the settings folder first on
     * the class path; fails with the tool's output unless it exits 0. Returns that output.
     */
    public static String runMain(List<String> jvmArgs, String mainClass, String... args) throws Exception {
        return ToolProcess.run(new File("."), Arrays.asList(settings), jvmArgs, mainClass, args);
    }

    public static File resource(String path) throws Exception {
        return new File(IndexRoot.class.getResource(path).toURI());
    }
}
