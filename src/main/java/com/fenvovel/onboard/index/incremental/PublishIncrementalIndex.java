/*
 * Command-line driver that builds, and optionally publishes, incremental address or POI indexes
 * for one state or for every configured state of a list of countries. main parses --name=value
 * arguments into static fields and replaces ALL with the region's country list. It then
 * initializes StdCacheManager for those countries and qualifies the output folder before
 * dispatching on the index type. Build methods write per-state folders under that root, and the
 * upload methods list the files in the same folders and hand them to PublishData with the
 * --from/--to window. All state is static, so the steps depend on the order main runs them in.
 */
package com.fenvovel.onboard.index.incremental;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.DataSet;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.datapublisher.datatype.DataFile;
import com.fenvovel.datapublisher.datatype.DataLayer;
import com.fenvovel.onboard.index.address.datatype.StateConfig;
import com.fenvovel.onboard.index.address.db.TGData2CompressIndexCreator;
import com.fenvovel.onboard.index.address.helper.CreatorConfigHelper;
import com.fenvovel.onboard.index.copy.CopyPoiToFile;
import com.fenvovel.onboard.index.copy.SortPoiFile;
import com.fenvovel.onboard.index.places.categorylabel.CategoryLabelIndexer;
import com.fenvovel.onboard.index.places.chainlabel.ChainIndexer;
import com.fenvovel.onboard.index.knowledge.CategoryRepository;
import com.fenvovel.onboard.index.knowledge.statistics.LocationStatGenerator;
import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.onboard.index.places.poi.IncrementalPoiIndexBuilder;
import com.fenvovel.onboard.index.utils.PublishData;
import com.fenvovel.search.geocoding.db.exception.DBConnectionException;
import com.fenvovel.search.geocoding.db.exception.StumblingException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

@Deprecated
public class PublishIncrementalIndex {
    /**
     * Used as the product argument of the POI export and, upper-cased, as the
     * GlobalNaming.ProductKey constant name; valueOf throws if the upper-cased text matches no
     * constant.
     */
    private static String         DEFAULT_PRODUCT_ID = "denali";
    private static String         schema             = null;
    private static String         countryParam       = null;
    private static String         state              = null;
    private static String         region             = null;
    /**
     * Default root when --indexDir is absent; qualifyIndexFolder appends the schema, and /address
     * for address builds, and the POI build later overwrites it for each state.
     */
    private static String         indexfolder        = "/home/poiuser/onboard/denali/14q3/onboard";
    private static String         startTime          = null;
    private static String         endTime            = null;
    private static String         type               = null;
    /**
     * Root captured by qualifyIndexFolder before the schema is appended; the POI knowledge,
     * poidata and per-state folders and the address upload folders are all built from it.
     */
    private static String         baseindexfolder    = null;
    private static String         uploadServer       = null;
    private static String         naCountries        = null;
    private static String         euCountries        = null;

    private static boolean        upload             = false;
    private static boolean        uploadOnly         = false;
    /**
     * main recomputes this as the inverse of uploadOnly before any build, so the initializer value
     * never decides anything.
     */
    private static boolean        build              = true;
    /**
     * Stays null when --type is neither address nor poi in any case, and then main builds nothing.
     */
    private static Type           indexType;

    public static void main(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            int equalSign = args[i].indexOf('=');
            int tagStart = args[i].indexOf("--");

            // Each argument must have the form --name=value with a name of at least two
            // characters, because the '=' must be at index 4 or later: --to=x passes, while --x=1
            // has its '=' at index 3 and fails. printHelp exits the JVM, so one malformed argument
            // ends the run.
            if (equalSign < 0 || tagStart != 0 || equalSign < 4) {
                printHelp();
            } else {
                String tagName = args[i].substring(2, equalSign);
                String value = args[i].substring(equalSign + 1);

                if ("country".equals(tagName)) {
                    countryParam = value.toLowerCase();
                }
                else if ("state".equals(tagName)) {
                    state = value;
                }
                else if ("schema".equals(tagName)) {
                    schema = value;
                }
                else if ("region".equals(tagName)) {
                    region = value.toLowerCase();
                    // updateRegion receives the upper-cased text, while the field keeps the
                    // lower-case form that is later passed to Region.parse.
                    Region.updateRegion(value.toUpperCase());
                }
                else if ("upload".equals(tagName)) {
                    upload = Boolean.valueOf(value);
                }
                else if ("uploadOnly".equals(tagName)) {
                    uploadOnly = Boolean.valueOf(value);
                }
                else if ("from".equals(tagName)) {
                    startTime = value;
                }
                else if ("to".equals(tagName)) {
                    endTime = value;
                }
                else if ("indexDir".equals(tagName)) {
                    indexfolder = value;
                }
                else if ("type".equals(tagName)) {
                    type = value;
                }
                else if ("uploadServer".equals(tagName)) {
                    uploadServer = value;
                }
                else if ("euCountries".equals(tagName)) {
                    euCountries = value;
                }
                else if ("naCountries".equals(tagName)) {
                    naCountries = value;
                }
                else {
                    // An unknown option name also prints help and exits, rather than being
                    // ignored.
                    printHelp();
                }
            }
        }

        // printHelp never returns, so after this check type, country, schema and region are
        // non-null; state, the dates and the upload server stay optional.
        if (type == null
                || countryParam == null
                || schema == null
                || region == null)
            printHelp();

        if (type.equalsIgnoreCase("address")) {
            indexType = Type.ADDRESS;
        }
        if (type.equalsIgnoreCase("poi")) {
            indexType = Type.POI;
        }

        // ALL, in any case, is replaced by the comma list given as --naCountries or --euCountries
        // for the NA or EU region; for any other region the literal ALL is kept.
        if (countryParam != null && countryParam.equalsIgnoreCase("ALL")) {
            if (Region.parse(region) == Region.NA) {
                countryParam = naCountries;
            } else if (Region.parse(region) == Region.EU) {
                countryParam = euCountries;

            }
        }
        // Runs before any build, so the standardization cache is initialized with the parsed
        // country list.
        initializeStdCacheManager(countryParam);
        // Called after indexType is set, because the /address suffix depends on it.
        qualifyIndexFolder();

        // uploadOnly skips every build step; otherwise --upload decides whether freshly built
        // folders are also published.
        if (!uploadOnly) {
            build = true;
        } else {
            build = false;
        }

        if (indexType == Type.ADDRESS) {
            buildAddressIncrementalIndex();
        }
        if (indexType == Type.POI) {
            buildPoiIncrementalIndex();
        }
    }

    /**
     * Example: indexDir /data/onboard, schema s1 and type address give baseindexfolder
     * /data/onboard and indexfolder /data/onboard/s1/address; for POI, indexfolder becomes
     * /data/onboard/s1. An empty or unparsable region throws IllegalArgumentException.
     */
    private static void qualifyIndexFolder() {
        if (region == null || region.isEmpty() || Region.parse(region) == null) {
            throw new IllegalArgumentException("Region argument is invalid" + region);
        }
        baseindexfolder = indexfolder;
        indexfolder = indexfolder + "/" + schema;

        if (indexType == Type.ADDRESS) {
            indexfolder = indexfolder + "/address";
        }
    }

    private static void initializeStdCacheManager(String countries) {
        List<ACCountry> curCountries = new ArrayList<ACCountry>();

        // Each comma-separated code is upper-cased and must name an ACCountry constant, or valueOf
        // throws IllegalArgumentException; StringUtils.split drops empty tokens such as the one in
        // "us,,ca".
        String[] strs = StringUtils.split(countries, ",");
        for (String str : strs) {
            curCountries.add(ACCountry.valueOf(str.toUpperCase()));
        }

        StdCacheManager.initialize(curCountries);
    }

    /**
     * Publishes each entry of one state's POI index folder as a DataFile. The metadata string
     * holds the ISO3_state region, the schema as version and the current time in MM_dd_yyyy_HH_mm
     * form. File.list returns null for a missing path and an empty array for an empty folder, and
     * both raise FileNotFoundException before anything is published.
     */
    private static void uploadPOIIncrementalIndex(ACCountry country, String state, String indexFolder)
            throws FileNotFoundException, ParseException {
        List<DataFile> dataFiles = new ArrayList<DataFile>();
        File folder = new File(indexFolder);
        String[] files = folder.list();
        if (files == null || files.length == 0) {
            throw new FileNotFoundException("Index Directory " + indexFolder + " is empty or non existent!!");
        }
        SimpleDateFormat sdfDate = new SimpleDateFormat("MM_dd_yyyy_HH_mm");
        Date now = new Date(System.currentTimeMillis());
        String strDate = sdfDate.format(now);

        String metaData = "{region:" + country.getIso3Name() + "_" + state + ", version:" + schema + ", date:"
                + strDate + "}";
        // The state keeps its given case here, unlike the lower-cased address tag; ISO2 US and
        // state CA give poi.US.CA.
        String filesType = "poi." + country.getIso2Name() + "." + state;

        for (String file : files) {
            dataFiles.add(new DataFile(new File(indexFolder + "/" + file), filesType));
        }
        // An empty uploadServer is treated like an absent one, and the PublishData default is
        // used.
        // Published under the space code CreateIncrementalIndex writes, <ISO3>_<STATE> (USA_CA).
        if (uploadServer != null && !uploadServer.isEmpty()) {
            PublishData server = new PublishData(DataLayer.POI, uploadServer);
            server.publish(dataFiles, startTime, endTime, metaData, country.getIso3Name(), state);
        }
        else {
            PublishData server = new PublishData(DataLayer.POI);
            server.publish(dataFiles, startTime, endTime, metaData, country.getIso3Name(), state);
        }
    }

    /**
     * Address counterpart of the POI upload: it does the same metadata and empty-folder check, but
     * the file type is lower-cased, so US and CA give address.us.street.ca, and the data layer is
     * ADDRESS.
     */
    private static void uploadAddressIncrementalIndex(ACCountry country, String state, String indexFolder)
            throws ParseException, FileNotFoundException {
        List<DataFile> dataFiles = new ArrayList<DataFile>();
        SimpleDateFormat sdfDate = new SimpleDateFormat("MM_dd_yyyy_HH_mm");
        Date now = new Date(System.currentTimeMillis());
        String strDate = sdfDate.format(now);
        // The ISO3 part of the region key is reached by re-parsing the ISO2 name, giving for
        // example USA_CA.
        String metaData = "{region:" + ACCountry.parse(country.getIso2Name()).getIso3Name() + "_" + state
                + ", version:" + schema + ", date:" + strDate + "}";
        String filesType = "address." + country.getIso2Name().toLowerCase() + ".street." + state.toLowerCase();
        File folder = new File(indexFolder);
        String[] files = folder.list();
        if (files == null || files.length == 0) {
            throw new FileNotFoundException("Index Directory " + indexFolder + " is empty or non-existent!!");
        }
        for (String file : files) {
            dataFiles.add(new DataFile(new File(indexFolder + "/" + file), filesType));
        }
        if (uploadServer != null && !uploadServer.isEmpty()) {
            PublishData server = new PublishData(DataLayer.ADDRESS, uploadServer);
            server.publish(dataFiles, startTime, endTime, metaData, country.getIso3Name(), state);
        }
        else {
            PublishData server = new PublishData(DataLayer.ADDRESS);
            server.publish(dataFiles, startTime, endTime, metaData, country.getIso3Name(), state);
        }
    }

    /**
     * Builds the chain and category label indexes once, then the per-state POI delta indexes. It
     * builds only the given state when --state comes with a single country; otherwise it builds
     * each state that CreatorConfigHelper lists for each country, skipping countries with no
     * config.
     */
    private static void buildPoiIncrementalIndex() throws Exception {
        // Label indexes go into the root folder; the fixed product id and the schema argument are
        // passed to the chain and category indexers.
        GlobalNaming.ProductKey productKey = GlobalNaming.ProductKey.valueOf(DEFAULT_PRODUCT_ID.toUpperCase());
        // The repository and statistics generator are created once and shared by both label
        // indexers.
        CategoryRepository repository = new CategoryRepository(Region.parse(region), schema, productKey);
        LocationStatGenerator statGenerator = new LocationStatGenerator(Region.parse(region), schema, productKey, repository);
        ChainIndexer.buildIndex(baseindexfolder, productKey, schema, statGenerator);

        CategoryLabelIndexer.buildIndex(baseindexfolder, Region.parse(region), repository, statGenerator);

        String[] countries = StringUtils.split(countryParam, ",");

        // A state belongs to one country, so --state combined with two or more countries throws
        // StumblingException before any per-state work.
        if (state != null && countries.length > 1) {
            throw new StumblingException("If state is specified, there can only be one country specified");
        }

        if (state != null && countries.length == 1) {
            // Set before poiIndexBuildingSteps, which writes into indexfolder; upload then reads
            // the same folder, e.g. /r/poi/US/CA, where CreateIncrementalIndex writes it too.
            indexfolder = baseindexfolder + "/poi" + "/"
                    + ACCountry.parse(countries[0]).getIso2Name() + "/" + state.toUpperCase();
            // With uploadOnly, the folder an earlier run built is published without rebuilding,
            // whether or not --upload is set; otherwise an upload follows a fresh build only when
            // requested.
            if (build) {
                poiIndexBuildingSteps(ACCountry.parse(countries[0]), state);
                if (upload) {
                    uploadPOIIncrementalIndex(ACCountry.parse(countries[0]), state, indexfolder);
                }
            } else
                uploadPOIIncrementalIndex(ACCountry.parse(countries[0]), state, indexfolder);
        }
        else {
            for (String strCountry : countries) {
                ACCountry country = ACCountry.parse(strCountry);
                List<StateConfig> configs = CreatorConfigHelper.getConfig(DataSet.NT, country);

                if (configs == null) continue;
                for (StateConfig stateConfig : configs) {
                    // indexfolder is reassigned before poiIndexBuildingSteps reads it, so each
                    // state writes into its own <ISO2>/<STATE> folder, and the upload lists that
                    // same folder.
                    indexfolder = baseindexfolder + "/poi" + "/" + country.getIso2Name() + "/"
                            + stateConfig.getState().toUpperCase();
                    if (build) {
                        poiIndexBuildingSteps(country, stateConfig.getState());
                    }
                    if (upload) {
                        uploadPOIIncrementalIndex(country, stateConfig.getState(), indexfolder);
                    }
                }
            }
        }
    }

    /**
     * Runs one state's delta pipeline. It exports the database rows to
     * poidata/<ISO2>/<state>/place_delta.csv and writes a sorted copy beside it. It then builds
     * the POI index into the current indexfolder, using the chain and category knowledge folders
     * under baseindexfolder. The poidata folder keeps the state's given case, while indexfolder
     * uses the upper-cased state.
     */
    private static void poiIndexBuildingSteps(ACCountry country, String state) throws Exception {
        String poiDataFolder = baseindexfolder + "/poidata";
        String chainLook = baseindexfolder + "/knowledge/chain";
        String categorylook = baseindexfolder + "/knowledge/category";

        String deltafile = "place_delta.csv";

        String outputFolder = poiDataFolder + "/" + country.getIso2Name() + "/" + state;
        File outputFolderFile = new File(outputFolder);
        // mkdirs also creates missing parents, so the first state of a country creates its ISO2
        // folder too.
        if (!outputFolderFile.exists()) {
            outputFolderFile.mkdirs();
        }
        System.out.println("Querying the database: " + new Date());
        boolean removeHeader = true;

        CopyPoiToFile copyPoiToFile = new CopyPoiToFile();

        // The export gets the fixed product id, the ISO2 code and the upper-cased <ISO3>_<STATE>
        // code, with removeHeader set to true.
        copyPoiToFile.exportDbToFile(schema, DEFAULT_PRODUCT_ID, outputFolder, deltafile, country.getIso2Name(),
                country.getIso3Name() + "_" + state.toUpperCase(), removeHeader);
        System.out.println("Done reading from the database: " + new Date());

        File inputFile = new File(outputFolder + "/" + deltafile);

        String outfile_full_hilbert = null;

        String nameNoExt;
        // The sorted file name inserts -hilbert before the extension: the last dot of
        // place_delta.csv is at index 11, giving place_delta-hilbert.csv; a name without a dot
        // would just get the suffix appended.
        int extIndex_full = deltafile.lastIndexOf('.');
        if (extIndex_full < 0) {
            nameNoExt = deltafile;
            outfile_full_hilbert = nameNoExt + "-hilbert";
        }
        else {
            nameNoExt = deltafile.substring(0, extIndex_full);
            outfile_full_hilbert = nameNoExt + "-hilbert" + deltafile.substring(extIndex_full);
        }

        File outputFile = new File(outputFolder + "/" + outfile_full_hilbert);

        SortPoiFile hilbertsrot = new SortPoiFile();
        hilbertsrot.buildFullIndex(inputFile, outputFile);

        System.out.println("Finished sorting the data - " + new Date());

        IncrementalPoiIndexBuilder poiDeltaIndexBuilder = new IncrementalPoiIndexBuilder(new File(chainLook),
                new File(categorylook), DEFAULT_PRODUCT_ID, region);

        // The builder reads the sorted copy, not the raw export.
        poiDeltaIndexBuilder.buildPoiIndex(outputFile, new File(indexfolder),
                GlobalNaming.ProductKey.valueOf(DEFAULT_PRODUCT_ID.toUpperCase()));
        System.out.println("Finished building POI incremental index - " + new Date());
    }

    /**
     * Builds the street delta index with TGData2CompressIndexCreator under indexfolder, which is
     * <root>/<schema>/address. Uploads read <root>/<schema>/address/<iso2>/street/<state> in lower
     * case, the same tree rebuilt from baseindexfolder. Single-state and all-states selection
     * follow the same rules as the POI build.
     */
    private static void buildAddressIncrementalIndex() throws IOException, ClassNotFoundException, SQLException,
            DBConnectionException, StumblingException, ParseException {
        TGData2CompressIndexCreator creator = null;
        File folder = new File(indexfolder);
        String[] countries = StringUtils.split(countryParam, ",");
        String tgIndexFolder = null;

        if (state != null && countries.length > 1) {
            throw new StumblingException("If state is specified, there can only be one country specified");
        }

        if (state != null && countries.length == 1) {
            tgIndexFolder = baseindexfolder + "/" + schema + "/address" + "/"
                    + ACCountry.parse(countries[0]).getIso2Name().toLowerCase() + "/street/" + state.toLowerCase();
            // In this branch the creator is not closed here; the check at the end of the method
            // closes it.
            if (build) {
                creator = new TGData2CompressIndexCreator(folder, countries[0], state, true);
                creator.createStreet(schema);
                if (upload) {
                    uploadAddressIncrementalIndex(ACCountry.parse(countries[0]), state, tgIndexFolder);
                }
            } else {
                uploadAddressIncrementalIndex(ACCountry.parse(countries[0]), state, tgIndexFolder);
            }
        }
        else {
            for (String strCountry : countries) {
                ACCountry country = ACCountry.parse(strCountry);
                List<StateConfig> configs = CreatorConfigHelper.getConfig(DataSet.NT, country);

                if (configs == null) continue;

                for (StateConfig config : configs) {
                    tgIndexFolder = baseindexfolder + "/" + schema + "/address" + "/"
                            + country.getIso2Name().toLowerCase() + "/street/" + config.getState().toLowerCase();;
                    System.out.println("Building index with Country: " + country.getIso2Name() + " State:"
                            + config.getState());
                    if (build) {
                        creator = new TGData2CompressIndexCreator(folder, country.getIso2Name(), config.getState(),
                                true);
                        // finally closes each creator even when createStreet throws, and setting
                        // it to null keeps the final check from closing it a second time.
                        try {
                            creator.createStreet(schema);
                        } finally {
                            creator.close();
                            creator = null;
                        }
                    }
                    if (upload) {
                        uploadAddressIncrementalIndex(country, config.getState(), tgIndexFolder);
                    }
                }
            }
        }
        // Non-null only when the single-state branch built a creator.
        if (creator != null) {
            creator.close();
        }
    }

    /**
     * Prints usage and exits with status 1; every caller relies on it never returning.
     */
    private static void printHelp() {
        System.out.println(" For delta index ....");
        System.out
                .println("program --schema=schemaName --region=region --type=[address|poi] --indexDir=indexFolder --upload=[true|false] --uploadOnly=[true|false] --country=[one of more countries separated by comma] --state=state[if present, country has to be unique] --from=yyyy-MM-dd --to=yyyy-MM-dd --uploadServer=uploadServer");
        System.exit(1);
    }

    /**
     * Chooses which build method main dispatches to; set from --type.
     */
    private enum Type {
        ADDRESS, POI,
    }
}
