/*
 * Builds delta POI search indexes from command-line arguments. main turns --key=value options into
 * an instance, creates publish metadata outside DEV, gathers index areas per layer and then
 * builds. For the POI layer it builds the knowledge index, then handles one named country/state or
 * every state of each listed country. Each state's rows are exported from the database to CSV and
 * sorted along a Hilbert curve; the POI index is built only if the sorted file holds a data row,
 * and a publish metadata file is written. indexfolder is repointed per state and read by the build
 * steps and the publish helper, while modelYear and indexLayerAreaMap are static and shared by all
 * instances.
 */
package com.fenvovel.onboard.index.incremental;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.database.containers.publishmeta.IndexType;
import com.fenvovel.database.containers.publishmeta.ProductMeta;
import com.fenvovel.database.containers.publishmeta.PublishMeta;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexAreaFilter;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexAreaUtil;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexLayer;
import com.fenvovel.onboard.commons.utils.IndexPublishHelper;
import com.fenvovel.onboard.incremental.SpaceInfo;
import com.fenvovel.onboard.incremental.util.SpaceInfoUtil;
import com.fenvovel.onboard.index.address.utils.ProductUtils;
import com.fenvovel.onboard.index.copy.CopyPoiToFile;
import com.fenvovel.onboard.index.copy.SortPoiFile;
import com.fenvovel.onboard.index.places.poi.IncrementalPoiIndexBuilder;
import com.fenvovel.onboard.index.places.poi.KnowledgeIndexBuilder;
import com.fenvovel.onboard.index.places.poi.PoiIndexSchema;
import com.fenvovel.search.commons.types.IndexEnvironment;
import com.fenvovel.search.commons.types.ModelYear;
import com.fenvovel.search.commons.types.Product;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@SuppressWarnings("unused")
public class CreateIncrementalIndex {
    private static Logger logger = Logger.getLogger(CreateIncrementalIndex.class);

    private String environment;
    /**
     * Both constructors overwrite this default with the --indexFolder value; buildPoiIndex later
     * repoints it at each state's output folder.
     */
    private String indexfolder = "./dist/index";
    /**
     * Root under which the poi, poidata and knowledge subfolders are resolved; qualifyIndexFolder
     * resets it from indexfolder before any per-state repointing.
     */
    private String baseindexfolder;
    private List<ACCountry> accountries;
    /**
     * ISO2 names of the parsed countries, in the order they appeared in the country list.
     */
    private List<String> strCountries;
    private String commaSeparatedCountries;
    private ProductMeta productMeta;
    private PublishMeta publishMeta;

    /**
     * Set only by the single-state constructor; when both country and state are non-null,
     * buildPoiIndex builds just that one state.
     */
    private String country;
    private String state;
    /**
     * Static, so readCmdLineArgs can write it from --my or default it before any instance exists;
     * each constructor writes it again and every instance sees the same value.
     */
    private static String modelYear;
    //store the IndexArea list information , key : IndexLayer, value: IndexArea List
    @SuppressWarnings("unused")
    private static Map<IndexLayer, List<IndexArea>> indexLayerAreaMap = new HashMap<IndexLayer, List<IndexArea>>();
    /**
     * Comes from --trueDelta, whose value is ignored: the key alone turns it on.
     */
    private boolean trueDelta;
    /**
     * The map value for string name to Product
     */
    protected static final Map<String, Product> productMap = new HashMap<>();

    static {
        // Keys are lower-case product names, with both hyphen and underscore spellings; several of
        // them map to the same DENALI product.
        productMap.put("rhine", Product.RHINE);
        productMap.put("denali", Product.DENALI);
        productMap.put("denali-p1", Product.DENALI);
        productMap.put("denali_p1", Product.DENALI);
        productMap.put("denali-p2", Product.DENALI);
        productMap.put("denali_p2", Product.DENALI);
        productMap.put("ford", Product.FORD_GEN3);
        productMap.put("yangzi", Product.YANGZI);

        // Also accepts the upper-case enum constant names, so either spelling resolves.
        productMap.put(GlobalNaming.ProductKey.DENALI.name(), Product.DENALI);
        productMap.put(GlobalNaming.ProductKey.FORD_GEN3.name(), Product.FORD_GEN3);
        productMap.put(GlobalNaming.ProductKey.YANGZI.name(), Product.YANGZI);
    }

    /**
     * Validates the comma-separated country list: a null list becomes an empty string and yields
     * no countries. Each token must be purely alphabetic and parse to an ACCountry, or
     * IllegalArgumentException is thrown. For example, "US,CA" gives two countries, while "US1"
     * fails the alphabetic check.
     */
    public CreateIncrementalIndex(ProductMeta productMeta, String env, String index,
                                  String countryList, String my, boolean trueDelta) {
        this.productMeta = productMeta;
        environment = env;
        indexfolder = index;
        baseindexfolder = index;
        modelYear = my;
        String[] strings = StringUtils.split(StringUtils.defaultString(countryList), ',');
        accountries = new ArrayList<ACCountry>();
        for (String string : strings) {
            if (string == null || !StringUtils.isAlpha(string)) {
                throw new IllegalArgumentException("Wrong country list:" + countryList);
            }
            ACCountry c = KnowledgeUtil.getInstance().parseACCountry(string);
            if (c == null) {
                throw new IllegalArgumentException("Wrong country list:" + countryList);
            }
            accountries.add(c);
        }
        strCountries = new ArrayList<String>();
        for (ACCountry a : accountries) {
            strCountries.add(a.getIso2Name());
        }
        // Rebuilds the list from normalised ISO2 names, so the joined string reflects parsed
        // countries rather than the raw input.
        commaSeparatedCountries = StringUtils.join(strCountries, ',');

        this.trueDelta = trueDelta;
    }

    /**
     * Chains to the list constructor first, so the country list is validated before the single
     * country and state are stored.
     */
    public CreateIncrementalIndex(ProductMeta productMeta, String env, String index,
                                  String countryList, String country, String state, String my, boolean trueDelta)
            throws Exception {
        this(productMeta, env, index, countryList, my, trueDelta);
        this.country = country;
        this.state = state;
    }

    /**
     * The order matters: parse, then require product metadata, then create publish metadata, then
     * fill the area map, then build. The environment check ignores case; in DEV publishMeta stays
     * null and is passed on as null to the publish file step.
     */
    public static void main(String[] args) throws Exception {
        CreateIncrementalIndex builder = readCmdLineArgs(args);
        if (builder.productMeta == null) {
            throw new Exception("Product meta is null...Index cannot be build!");
        }
        if (!builder.environment.equalsIgnoreCase("DEV")) {
            builder.publishMeta = IndexPublishHelper.createPublishMetaObject(builder.productMeta, IndexType.delta);
        }
        builder.initIndexAreas(builder);
        builder.buildIndex();
    }

    /**
     * Fails unless product metadata, its region and a model year are present. For each index layer
     * it generates DELTA areas for the base folder, filters them by every listed country and by
     * the state when one is set, and collects the results in the static map.
     */
    private void initIndexAreas(CreateIncrementalIndex index) throws Exception {
        if (index.productMeta == null || index.productMeta.getRegion() == null || StringUtils.isBlank(modelYear)) {
            throw new Exception("Precondition is not enough for index area initialization! ");
        }
        for (IndexLayer indexLayer : IndexAreaUtil.indexLayers) {
            List<IndexArea> list =
                    IndexAreaUtil.getInstance()
                            .generateIndexAreasByIndexLayer(index.baseindexfolder,
                                    ProductUtils.getProduct(index.productMeta.getProduct().name()),
                                    Region.parse(index.productMeta.getRegion().name()),
                                    ModelYear.parse(modelYear),
                                    com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexType.DELTA, indexLayer);
            // A layer whose generated list is empty, or a run with no countries, gets no map
            // entry.
            if (CollectionUtils.isNotEmpty(list) && CollectionUtils.isNotEmpty(index.strCountries)) {
                for (String country : index.strCountries) {
                    List<IndexArea> countryAreas =
                            IndexAreaFilter.filterBySubDivisions(list, ACCountry.parseBasicCountry(country),
                                    StringUtils.isNotBlank(index.state) ? Arrays.asList(index.state) : null);
                    // Later countries are appended to the list already stored. That list is the
                    // first country's filter result, so it accumulates across countries and across
                    // repeated calls.
                    if (indexLayerAreaMap.containsKey(indexLayer)) {
                        List<IndexArea> areas = indexLayerAreaMap.get(indexLayer);
                        areas.addAll(countryAreas);
                        indexLayerAreaMap.put(indexLayer, areas);
                    } else {
                        indexLayerAreaMap.put(indexLayer, countryAreas);
                    }
                }
            }
        }
    }

    /**
     * qualifyIndexFolder must run first so baseindexfolder matches the configured folder before
     * buildPoiIndex repoints indexfolder; layers other than POI build nothing here.
     */
    private void buildIndex() throws Exception {
        qualifyIndexFolder();

        //Build POI index if type is POI
        if (productMeta.getLayer() == GlobalNaming.LayerKey.POI) {
            buildPoiIndex();
        }
    }

    private void qualifyIndexFolder() {
        //Always reset to base folder
        baseindexfolder = indexfolder;
        if (productMeta.getLayer() == GlobalNaming.LayerKey.ADDR) {
            //we don't have ADDR yet.
        }

    }

    ////////////////////// POI index ////////////////////////////////
    private void buildPoiIndex() throws Exception {
        // Runs while indexfolder still equals the base folder, so the knowledge index goes to the
        // root rather than into a state folder.
        buildKnowledgeIndex();

        // Single-state mode: the output goes to <base>/poi/<ISO2>/<STATE>, and the space code is
        // <ISO3>_<STATE>, with the state upper-cased in the root locale, so "ca" becomes "CA".
        if (country != null && state != null) {
            //single state
            indexfolder =
                    baseindexfolder
                            + "/poi/"
                            + KnowledgeUtil.getInstance().parseACCountry(country).getIso2Name()
                            + "/"
                            + state.toUpperCase(Locale.ROOT);

            poiIndexBuildingSteps(new SpaceInfo(KnowledgeUtil.getInstance().parseACCountry(country)
                    .getIso3Name()
                    + "_"
                    + state.toUpperCase(Locale.ROOT), null, KnowledgeUtil.getInstance().parseACCountry(country)
                    .getIso2Name(), state.toUpperCase(Locale.ROOT)));

            IndexPublishHelper.createPublishMetaFile(KnowledgeUtil.getInstance()
                            .parseACCountry(country), state,
                    productMeta,
                    publishMeta,
                    indexfolder, null);

        } else {
            //multiple countries
            SpaceInfoUtil inst = SpaceInfoUtil.getInstance();

            //Loop over countries and create delta index for each of the state or countries
            for (ACCountry country : accountries) {
                // Each listed country must have at least one SpaceInfo; a null or empty result
                // throws and stops the remaining countries. A state with a null state code uses
                // the country code as its folder name, for example poi/US/US.
                List<SpaceInfo> spaceInfoList = inst.getSpaceInfoWithCountry(country.getIso2Name());
                // The country folder is created before the state loop, even for a country that
                // then throws for lack of states.
                File file = new File(baseindexfolder + "/poi/" + country.getIso2Name());
                if (!file.exists()) {
                    file.mkdirs();
                }
                if (spaceInfoList != null && spaceInfoList.size() > 0) {
                    for (SpaceInfo spaceInfo : spaceInfoList) {
                        //if no state info, then use country level as state level.
                        indexfolder =
                                baseindexfolder
                                        + "/poi/"
                                        + spaceInfo.getCountryCode()
                                        + "/"
                                        + (spaceInfo.getStateCode() == null ? spaceInfo.getCountryCode() :
                                        spaceInfo.getStateCode());

                        // indexfolder must already point at this state's folder, because
                        // poiIndexBuildingSteps writes the index there and the publish file is
                        // written there next.
                        poiIndexBuildingSteps(spaceInfo);

                        IndexPublishHelper.createPublishMetaFile(country,
                                spaceInfo.getStateCode() == null ? spaceInfo.getCountryCode() : spaceInfo
                                        .getStateCode(), productMeta,
                                publishMeta,
                                indexfolder, null);
                    }
                } else {
                    throw new IllegalArgumentException("Could not find state list for country: " + country.getIso3Name());
                }
            }
        }
    }

    //always full index
    private void buildKnowledgeIndex() throws Exception {
        KnowledgeIndexBuilder.buildIndex(productMeta, indexfolder);
    }

    /**
     * Exports the space's rows into poidata/<country>/<state or country>/place_delta.csv and sorts
     * them into place_delta-hilbert.csv. The index is built only if that sorted file has at least
     * one record after its header, using knowledge chain and category folders under the base
     * folder and writing to the current indexfolder.
     */
    private void poiIndexBuildingSteps(SpaceInfo spaceInfo) throws Exception {
        String poiDataFolder = baseindexfolder + "/poidata";
        String dataFolder = poiDataFolder + "/" + spaceInfo.getCountryCode() + "/" +
                (spaceInfo.getStateCode() == null ? spaceInfo.getCountryCode() : spaceInfo.getStateCode());
        String knowledgeFolderChain = baseindexfolder + "/knowledge/chain";
        String knowledgeFolderCategory = baseindexfolder + "/knowledge/category";

        String poiDataFileName = "place_delta.csv";

        File folder = new File(dataFolder);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        System.out.println("Querying the database: " + new Date());
        new CopyPoiToFile().exportDbToFile(productMeta.getCurSchema(), productMeta.getProduct().name(),
                dataFolder, poiDataFileName, spaceInfo.getCountryCode(), spaceInfo.getSpaceCode(), true);

        System.out.println("Done reading from the database: " + new Date());

        File rawInput = new File(dataFolder + "/" + poiDataFileName);
        File hilbertInput = rawInput;
        File hillbertOutput = null;

        //build the latest poi files using hilbert curve
        int idx = poiDataFileName.lastIndexOf('.');
        String hillbertOutputName;
        if (idx < 0) {
            hillbertOutputName = poiDataFileName + "-hilbert";
        } else {
            hillbertOutputName = poiDataFileName.substring(0, idx) + "-hilbert" + poiDataFileName.substring(idx);
        }
        hillbertOutput = new File(dataFolder + "/" + hillbertOutputName);
        new SortPoiFile().buildFullIndex(rawInput, hillbertOutput);

        System.out.println("Finished sorting the data - " + new Date());

        boolean isNotEmpty = false;
        Reader reader = null;
        CSVParser parser = null;
        reader =
                new InputStreamReader(new BufferedInputStream(new FileInputStream(hillbertOutput)), "UTF-8");
        // The first CSV row is taken as the header, so a file with only a header row counts as
        // empty and skips the index build.
        CSVFormat ioFormat = CSVFormat.DEFAULT.withHeader();
        parser = ioFormat.parse(reader);
        try {
            if (parser != null) {
                Iterator<CSVRecord> itr = parser.iterator();
                if (itr != null && itr.hasNext()) {
                    isNotEmpty = true;
                }
            }
        } finally {
            // Errors from closing are printed and swallowed, so they do not abort the build.
            try {
                parser.close();
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (isNotEmpty) {
            // Build Poi Index
            IncrementalPoiIndexBuilder builder =
                    new IncrementalPoiIndexBuilder(new File(knowledgeFolderChain), new File(
                            knowledgeFolderCategory), productMeta.getProduct(), productMeta.getRegion());

            builder.buildPoiIndex(hillbertOutput, new File(indexfolder), productMeta.getProduct());
        }

        System.out.println("Finished building POI incremental index - " + new Date());
    }

    //parses --key=value command line arguments into an index builder.
    private static CreateIncrementalIndex readCmdLineArgs(String[] args) throws Exception {
        String product = null;
        String region = null;
        String quarter = null;
        String type = null;
        String country = null;
        String state = null;

        // Default to DEV
        String env = "dev";
        String indexFolder = "/home/poiuser/onboard/denali/14q3/onboard";
        String countryList = null;
        boolean trueDelta = false;
        String schema = null;

        for (int i = 0; i < args.length; i++) {
            int equalIndex = args[i].indexOf('=');
            int crossIndex = args[i].indexOf("--");
            if (!(equalIndex < 0 || crossIndex != 0 || equalIndex < 4)) {
                String key = args[i].substring(2, equalIndex);
                String value = args[i].substring(equalIndex + 1);
                System.err.println("key:" + key + ",value:" + value);
                if ("product".equals(key)) {
                    // Lower-casing the product lets mixed-case input still match keys such as
                    // "denali-p1".
                    product = value.toLowerCase(Locale.ROOT);
                } else if ("region".equals(key)) {
                    region = value;
                    if (region != null) {
                        // Changes the process-wide region setting as a side effect of parsing,
                        // just as --env updates the global environment.
                        Region.updateRegion(region.toUpperCase(Locale.ROOT));
                    }
                } else if ("type".equals(key)) {
                    type = value;
                } else if ("env".equals(key)) {
                    env = value;
                    IndexEnvironment.updateEnv(value);
                } else if ("indexFolder".equals(key)) {
                    indexFolder = value;
                } else if ("country".equals(key)) {
                    country = value;
                } else if ("state".equals(key)) {
                    state = value;
                } else if ("quarter".equals(key)) {
                    quarter = value;
                } else if ("countryList".equals(key)) {
                    countryList = value;
                } else if ("trueDelta".equalsIgnoreCase(key)) {
                    trueDelta = true;
                } else if ("volatile".equals(key)) {
                    // Any value other than "true", ignoring case, turns off volatile fields in the
                    // POI schema.
                    if (!value.equalsIgnoreCase("true")) {
                        PoiIndexSchema.disableVolatile();
                    }
                } else if ("schema".equalsIgnoreCase(key)) {
                    schema = value;
                } else if ("my".equalsIgnoreCase(key)) {
                    modelYear = value;
                }
            } else {
                printHelp();
            }
        }

        // Type, quarter, product and region are required; if any is missing, parsing fails with an
        // INVALID_INPUT error.
        if (type == null || quarter == null || product == null || region == null) {
            throw new SearchFlowException("Required Input parameters are missing !", "INVALID_INPUT");
        }
        ProductMeta productMeta = IndexPublishHelper.getProductMeta(product, region, type, quarter, schema);
        // A non-blank --schema overrides whatever current schema the looked-up product metadata
        // carries.
        if (StringUtils.isNotBlank(schema)) {
            productMeta.setCurSchema(schema);
        }
        if (StringUtils.isBlank(modelYear)) {
            // With no --my, the model year falls back to MY20.
            modelYear = ModelYear.MY20.getName();
        }
        // Single-state mode needs both --country and --state; given only one of them, the run
        // falls back to country-list mode.
        if (country == null || state == null) {
            return new CreateIncrementalIndex(productMeta, env, indexFolder, countryList, modelYear, trueDelta);
        } else {
            // A single state needs no --countryList: its country is the list.
            return new CreateIncrementalIndex(productMeta, env, indexFolder, StringUtils.defaultIfBlank(countryList, country),
                    country,
                    state,
                    modelYear,
                    trueDelta);
        }
    }

    /**
     * Tell users about the requirements for application arguments.
     */
    public static void printHelp() {
        // Prints usage and then exits the JVM with status 1, so no caller code runs after it.
        System.out.println(" For delta index ....");
        System.out
                .println("program --product=product --region=region --type=[ADDRESS|POI|ENTITY_INSIGHTS] --env=[DEV|RC] --indexFolder=[pathToIndexDir]");

        System.exit(1);
    }
}
