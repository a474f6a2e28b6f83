/*
 * Builds a geocoding address index from command-line settings. IndexParams turns "--key=value"
 * arguments into folders, flags and a region, and main records those arguments in a version file.
 * main then sets up the standardization cache for the requested countries, looks up product
 * metadata, and runs the build on a single worker thread. The build chooses a PIPELINE or UBER
 * data provider from the schema name, optionally runs a street-only pre-pass whose geo hashes are
 * cached for the admin layer, then builds the requested layers. The static indexAreas and
 * packerVersion are shared state: the build fills them, and main later writes the meta info from
 * indexAreas.
 */
package com.fenvovel.onboard.index.address.executor;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.database.containers.publishmeta.ProductMeta;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexAreaFilter;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexAreaUtil;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexLayer;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexType;
import com.fenvovel.onboard.index.address.db.admin.InformationCacher;
import com.fenvovel.onboard.index.address.utils.FileWriterUtils;
import com.fenvovel.onboard.index.address.utils.GeocodingMetaInfoUtils;
import com.fenvovel.onboard.index.address.utils.ProductUtils;
import com.fenvovel.onboard.index.address.v2.IndexingTarget;
import com.fenvovel.onboard.index.address.v2.builders.GeocodingIndexBuilder;
import com.fenvovel.onboard.index.address.v2.collector.StatisticsCollectorFactory;
import com.fenvovel.onboard.index.address.v2.dataprovider.DataProvideFactory;
import com.fenvovel.onboard.index.utils.Versions;
import com.fenvovel.search.commons.types.IndexEdition;
import com.fenvovel.search.commons.types.IndexEnvironment;
import com.fenvovel.search.commons.types.ModelYear;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Building geocoding index
 *
 */
public class GeocodingIndexExecutor {

    private static Logger logger = Logger.getLogger(GeocodingIndexExecutor.class);

    /**
     * Matched case-insensitively as a substring of the schema name to pick the PIPELINE provider.
     */
    private static final String PIPELINE = "PIPELINE";

    /**
     * Starts empty and is replaced by the area list of the main build target, so the meta info
     * written in main's finally block uses whatever list is there when the worker thread finishes
     * or the wait times out.
     */
    private static List<IndexArea> indexAreas = new ArrayList<>();
    /**
     * Overwritten by every getIndexAreas call, so after a build it holds the packer version of the
     * first area of the last target built, which is the main target.
     */
    public static String packerVersion;

    public static void main(String[] args) throws Throwable {
        // invoke may end the process with status 1 through printHelp, or throw
        // IllegalArgumentException for a bad region, before any work starts.
        final IndexParams indexParams = new IndexParams(args).invoke();


        // Gets the final index folder, which already ends in "/address", and writes every raw
        // argument into its version file.
        generateVersionRelated(args, new File(indexParams.getIndexfolder()));

        // One thread, so the single build task runs alone, and shutdown plus awaitTermination in
        // finally act as a join on it.
        ExecutorService executorService = Executors.newFixedThreadPool(1);

        long startTime = System.currentTimeMillis();

        ProductMeta productMeta = null;
        try {
            init(indexParams);

            // Gets the schema used by the index data provider
            productMeta = GeocodingMetaInfoUtils.getProductMeta(indexParams.getProduct(), indexParams.getRegion(), indexParams.getQuarter(), indexParams.getSchema());
            // Metadata may be missing only when an explicit schema was given; that schema is then
            // used in place of productMeta.getCurSchema(). This guarantees that productMeta is
            // non-null whenever the schema parameter is empty.
            if (null == productMeta && StringUtils.isEmpty(indexParams.getSchema())) {
                throw new SearchFlowException("Product meta is null...Index cannot be build!", "PRODUCT_INFO_ERROR");
            }

            // Builds the geocoding index asychronously
            final ProductMeta meta = productMeta;
            // The task catches every Throwable itself and ends the process with status -1, so
            // build failures never reach this method's catch block.
            executorService.execute(new Runnable() {
                public void run() {
                    try {
                        buildGeocodingIndex(indexParams, meta);
                    } catch (Throwable e) {
                        logger.error("Build index failed for country " + indexParams.getCountryParam(), e);
                        System.exit(-1);
                    }
                }
            });
        } catch (Throwable e) {
            // Catches setup failures such as an unknown country name in init or missing product
            // metadata; they are logged and rethrown after finally runs.
            logger.error(e.getMessage(), e);
            throw e;
        } finally {
            executorService.shutdown();
            // Blocks for up to 24 hours for the build task; awaitTermination's return value is
            // ignored, so the steps below run even if the build is still going.
            executorService.awaitTermination(24, TimeUnit.HOURS);

            GeocodingMetaInfoUtils.writeGeocodingMetaInfo(productMeta, indexAreas, indexParams.getIndexfolder(), indexParams.getEnvironment(), indexParams.isIncremental());

            long endTime = System.currentTimeMillis();
            // Integer division truncates, so 150000 ms gives 150 seconds and then 2 minutes.
            logger.info("Spend time " + (endTime - startTime) / 1000L / 60L + "minutes");
            logger.info("Done!");
        }
        // Runs only when main did not throw, after finally has written the meta info.
        StatisticsCollectorFactory.getInstance().getDoorStatisticsCollector().printStatistics(indexParams.getReportfolder());
        FileWriterUtils.closeAll();
    }

    /**
     * Main method to build TN geocoding index
     *
     * @param indexParams IndexParams, index settings
     * @param productMeta <code>ProductMeta</code>,
     * @throws InterruptedException
     */
    public static void buildGeocodingIndex(IndexParams indexParams, ProductMeta productMeta) throws InterruptedException {

        DataProvideFactory.ProvideType type = DataProvideFactory.ProvideType.PIPELINE;
        // For example, schema "addr_pipeline_q1" contains "PIPELINE" ignoring case and keeps
        // PIPELINE; any schema without it switches to UBER.
        if (!StringUtils.containsIgnoreCase(StringUtils.isNotEmpty(indexParams.schema) ? indexParams.schema : productMeta.getCurSchema(), PIPELINE)) {
            // use uber as data provider when the schema is not a pipeline one
            type = DataProvideFactory.ProvideType.UBER;
        }

        // For uber, build the street index needed by the admin layer first
        if (DataProvideFactory.ProvideType.UBER.equals(type) && indexParams.createCenter) {
            // Both branches build only the STREET layer as a BASE index. The incremental branch
            // reads its areas from the origin folder plus "_Full_Street_Index"; the full branch
            // reads them from the origin folder itself.
            if (indexParams.isIncremental()) {
                buildBaseGeocodingStreetIndexForDeltaAdmin(indexParams, productMeta, type);
            } else {
                buildUberGeocodingStreetIndexForAdmin(indexParams, productMeta, type);
            }
        }

        // Must come after the pre-pass, because getIndexingTarget resets the IndexAreaUtil area
        // map in the incremental case and the geo hash cache must already be filled.
        IndexingTarget indexingTarget = getIndexingTarget(indexParams, productMeta, type);
        indexAreas = indexingTarget.getAreaList();
        GeocodingIndexBuilder.buildGeocodingIndex(indexingTarget, type);
    }


    /**
     * Build geocoding index for delta admin
     *
     * @param indexParams
     * @param productMeta
     * @param type
     * @throws InterruptedException
     */
    private static void buildBaseGeocodingStreetIndexForDeltaAdmin(IndexParams indexParams, ProductMeta productMeta, DataProvideFactory.ProvideType type) throws InterruptedException {
        IndexingTarget indexingTarget = getBaseIndexingTargetForDelta(indexParams, productMeta);
        GeocodingIndexBuilder.buildGeocodingIndex(indexingTarget, type);

        // Cache geo hashes of the built street areas
        InformationCacher.initializeGeoHashCache(indexingTarget.getAreaList());
    }

    /**
     * Build geocoding index for admin
     *
     * @param indexParams
     * @param productMeta
     * @param type
     * @throws InterruptedException
     */
    private static void buildUberGeocodingStreetIndexForAdmin(IndexParams indexParams, ProductMeta productMeta, DataProvideFactory.ProvideType type) throws InterruptedException {
        // In full UBER runs this pre-pass is the only place streets are built, because
        // getIndexLayer leaves STREET out of the main target for UBER unless the run is
        // incremental.
        IndexingTarget indexingTarget = getUberIndexingTargetForAdmin(indexParams, productMeta);
        GeocodingIndexBuilder.buildGeocodingIndex(indexingTarget, type);

        // Cache geo hashes of the built street areas
        InformationCacher.initializeGeoHashCache(indexingTarget.getAreaList());
    }

    /**
     * Generate the <code>IndexingTarget</code>, which will be the input parameter of the index builders
     *
     * @param indexParams IndexParams, index settings
     * @param productMeta <code>ProductMeta</code>,
     * @return
     */
    private static IndexingTarget getIndexingTarget(IndexParams indexParams, ProductMeta productMeta, DataProvideFactory.ProvideType type) {
        String dbSchema = indexParams.getSchema();
        // An empty schema parameter falls back to the product's current schema; main has already
        // made sure productMeta is non-null in that case.
        if (StringUtils.isEmpty(dbSchema)) {
            dbSchema = productMeta.getCurSchema();
        }

        IndexingTarget indexingTarget = new IndexingTarget();
        indexingTarget.setRegion(Region.parse(indexParams.getRegion()));
        indexingTarget.setEnv(IndexEnvironment.get(indexParams.getEnvironment()));
        indexingTarget.setProduct(ProductUtils.getProduct(indexParams.getProduct()));
        indexingTarget.setQuater(indexParams.getQuarter());
        indexingTarget.setDbSchema(dbSchema);
        indexingTarget.setModelYear(indexParams.modelYear);
        indexingTarget.setIncremental(indexParams.isIncremental());

        // Reset the cached area map before generating the delta areas
        if (DataProvideFactory.ProvideType.UBER.equals(type) && indexParams.isIncremental() && indexParams.createCenter) {
            IndexAreaUtil.getInstance().setAreaMap(null);
        }


        List<IndexLayer> arrayList = getIndexLayer(indexParams, type);
        List<IndexArea> indexAreaList = getIndexAreas(indexParams, arrayList, indexParams.getOriginIndexFolder(), indexParams.isIncremental() ? IndexType.DELTA : IndexType.BASE, IndexEdition.parse(indexParams.indexEdition));
        indexingTarget.setAreaList(indexAreaList);

        return indexingTarget;
    }

    /**
     * Get IndexLayer
     *
     * @param indexParams
     * @param type
     * @return
     */
    private static List<IndexLayer> getIndexLayer(IndexParams indexParams, DataProvideFactory.ProvideType type) {
        List<IndexLayer> arrayList = new ArrayList<>();
        if (indexParams.isCreateAdminCenter()) {
            arrayList.add(IndexLayer.ADMIN);
        }
        if (indexParams.isCreateStreet()) {
            // PIPELINE runs always include STREET; UBER runs include it only when incremental.
            if (!DataProvideFactory.ProvideType.UBER.equals(type) || indexParams.isIncremental()) {
                arrayList.add(IndexLayer.STREET);
            }
        }

        if (indexParams.isCreatePoint()) {
            arrayList.add(IndexLayer.DOOR);
        }
        return arrayList;
    }

    /**
     * Generate the <code>IndexingTarget</code>, which will be the input parameter of the index builders
     *
     * @param indexParams IndexParams, index settings
     * @param productMeta <code>ProductMeta</code>,
     * @return
     */
    private static IndexingTarget getBaseIndexingTargetForDelta(IndexParams indexParams, ProductMeta productMeta) {
        String dbSchema = indexParams.getSchema();
        if (StringUtils.isEmpty(dbSchema)) {
            dbSchema = productMeta.getCurSchema();
        }
        IndexingTarget indexingTarget = new IndexingTarget();
        indexingTarget.setRegion(Region.parse(indexParams.getRegion()));
        indexingTarget.setEnv(IndexEnvironment.get(indexParams.getEnvironment()));
        indexingTarget.setProduct(ProductUtils.getProduct(indexParams.getProduct()));
        indexingTarget.setQuater(indexParams.getQuarter());
        indexingTarget.setDbSchema(dbSchema);
        indexingTarget.setModelYear(indexParams.modelYear);
        indexingTarget.setIncremental(false);
        List<IndexLayer> arrayList = Arrays.asList(new IndexLayer[]{IndexLayer.STREET});
        List<IndexArea> indexAreaList = getIndexAreas(indexParams, arrayList, getBaseIndexPath(indexParams.getOriginIndexFolder()), IndexType.BASE, IndexEdition.parse(indexParams.indexEdition));
        indexingTarget.setAreaList(indexAreaList);

        return indexingTarget;
    }

    /**
     * Generate the <code>IndexingTarget</code>, which will be the input parameter of the index builders
     *
     * @param indexParams IndexParams, index settings
     * @param productMeta <code>ProductMeta</code>,
     * @return
     */
    private static IndexingTarget getUberIndexingTargetForAdmin(IndexParams indexParams, ProductMeta productMeta) {
        String dbSchema = indexParams.getSchema();
        if (StringUtils.isEmpty(dbSchema)) {
            dbSchema = productMeta.getCurSchema();
        }
        IndexingTarget indexingTarget = new IndexingTarget();
        indexingTarget.setRegion(Region.parse(indexParams.getRegion()));
        indexingTarget.setEnv(IndexEnvironment.get(indexParams.getEnvironment()));
        indexingTarget.setProduct(ProductUtils.getProduct(indexParams.getProduct()));
        indexingTarget.setQuater(indexParams.getQuarter());
        indexingTarget.setDbSchema(dbSchema);
        indexingTarget.setModelYear(indexParams.modelYear);
        indexingTarget.setIncremental(false);
        List<IndexLayer> arrayList = Arrays.asList(new IndexLayer[]{IndexLayer.STREET});
        List<IndexArea> indexAreaList = getIndexAreas(indexParams, arrayList, indexParams.getOriginIndexFolder(), IndexType.BASE, IndexEdition.parse(indexParams.indexEdition));
        indexingTarget.setAreaList(indexAreaList);

        return indexingTarget;
    }

    private static String getBaseIndexPath(String originindexfolder) {
        return originindexfolder + "_Full_Street_Index";
    }

    /**
     * Collects the areas of each layer in order, narrowed by the country and state arguments when
     * a country was given. The combined list must not be empty, because packerVersion is read from
     * its first element and get(0) throws IndexOutOfBoundsException otherwise.
     */
    private static List<IndexArea> getIndexAreas(IndexParams indexParams, List<IndexLayer> indexLayers, String indexfolder, IndexType indexType, IndexEdition indexEdition) {

        List<IndexArea> indexAreas = new ArrayList<>();
        for (IndexLayer indexLayer : indexLayers) {
            List<IndexArea> areaList = IndexAreaUtil.getInstance().generateIndexAreasByIndexLayer(indexfolder, ProductUtils.getProduct(indexParams.getProduct()), Region.parse(indexParams.getRegion()), ModelYear.parse(indexParams.modelYear), indexType, indexLayer, indexEdition);
            if (CollectionUtils.isNotEmpty(areaList) && StringUtils.isNotBlank(indexParams.countryParam)) {
                List<ACCountry> countries = getCountryList(indexParams.countryParam);
                // Admin areas are filtered only by country. The other layers are filtered per
                // country by the state list, so with "--country=us,ca" the matches of each country
                // are added one after the other.
                if (IndexLayer.ADMIN.equals(indexLayer)) {
                    List<IndexArea> filteredAreaList = IndexAreaFilter.filterByCountries(areaList, countries);
                    if (CollectionUtils.isNotEmpty(filteredAreaList)) {
                        indexAreas.addAll(filteredAreaList);
                    }
                } else {
                    for (ACCountry country : countries) {
                        List<IndexArea> filteredAreaList = IndexAreaFilter.filterBySubDivisions(areaList, country, getAdminList(indexParams.state));
                        if (CollectionUtils.isNotEmpty(filteredAreaList)) {
                            indexAreas.addAll(filteredAreaList);
                        }
                    }
                }
            } else if (CollectionUtils.isNotEmpty(areaList)) {
                // Without a country argument every generated area of the layer is kept.
                indexAreas.addAll(areaList);
            }
        }
        packerVersion = indexAreas.get(0).getPackerVersion();
        return indexAreas;
    }

    /**
     * Splits on commas and uppercases each part, so "us,ca" becomes "US" and "CA" before parsing.
     * The parts are not trimmed.
     */
    private static List<ACCountry> getCountryList(String country) {
        List<ACCountry> countryList = new ArrayList<>();
        if (StringUtils.isNotEmpty(country)) {
            String[] countries = country.split(",");
            for (String ctry : countries) {
                countryList.add(ACCountry.parseBasicCountry(ctry.toUpperCase(Locale.ROOT)));
            }
        }
        return countryList;
    }

    /**
     * Uppercases each comma-separated state without trimming, so "ca, ny" gives "CA" and " NY".
     */
    private static List<String> getAdminList(String adminInfo) {
        List<String> adminList = new ArrayList<>();
        if (StringUtils.isNotEmpty(adminInfo)) {
            String[] adminInfos = adminInfo.split(",");
            for (String info : adminInfos) {
                adminList.add(info.toUpperCase(Locale.ROOT));
            }
        }
        return adminList;
    }

    /**
     * Initializes StdCacheManager once for the requested countries and does nothing when no
     * country was passed. countryParam was stored in lowercase, so uppercasing is needed for
     * ACCountry.valueOf, which throws for any name that is not a constant. StringUtils.split drops
     * empty tokens. The set copy removes duplicates, so "us,us" passes a list of two and a set of
     * one.
     */
    private static void init(IndexParams indexParams) throws ClassNotFoundException, SQLException {
        if (StringUtils.isBlank(indexParams.countryParam)) {
            return;
        }
        String[] countryArr = StringUtils.split(indexParams.getCountryParam(), ",");
        List<ACCountry> countries = new ArrayList<ACCountry>();
        for (String country : countryArr) {
            countries.add(ACCountry.valueOf(country.toUpperCase(Locale.ROOT)));
        }
        logger.info("Initilize countries: " + countries.toString());
        Set<ACCountry> countries2 = new HashSet<ACCountry>();
        countries2.addAll(countries);
        StdCacheManager.initialize(countries, countries2);
    }

    /**
     * A failure to create or write the version file is only logged, so the index build still goes
     * ahead.
     */
    private static void generateVersionRelated(String[] args, File outFolder) {
        try {
            Versions.createVersionFile(outFolder);
            PrintWriter versionFile = Versions.getVersionFile(outFolder);
            for (String str : args) {
                versionFile.write(str + "\n");
            }
            versionFile.close();
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Holds the settings parsed by invoke. Fields start with defaults that arguments may override.
     */
    private static class IndexParams {
        private String[] args;
        private String schema;
        private String countryParam;
        private String state;

        private String region;
        private String indexfolder;
        private String originIndexFolder;
        private String reportfolder;
        private String product;
        private String quarter;
        private String environment;
        private String modelYear;

        private TnGeoAddressTableMode tableMode;

        /**
         * Set only by a "--model" value starting with "incre", together with tableMode
         * INCREMENTAL.
         */
        private boolean incremental;

        private boolean createStreet;
        private boolean createAdmin;
        /**
         * Controls the ADMIN layer and the UBER street pre-pass, and is read by
         * isCreateAdminCenter. The "type" value "admin" maps to this flag.
         */
        private boolean createCenter;
        private boolean createPoint;
        private String indexEdition;

        public IndexParams(String... args) {
            this.args = args;
        }

        public String getSchema() {
            return schema;
        }

        public String getCountryParam() {
            return countryParam;
        }

        public String getState() {
            return state;
        }

        public String getRegion() {
            return region;
        }

        public String getIndexfolder() {
            return indexfolder;
        }

        public String getReportfolder() {
            return reportfolder;
        }

        public String getProduct() {
            return product;
        }

        public String getQuarter() {
            return quarter;
        }

        public String getEnvironment() {
            return environment;
        }

        public boolean isCreateStreet() {
            return createStreet;
        }

        public boolean isCreateAdmin() {
            return createAdmin;
        }

        public boolean isCreateAdminCenter() {
            return createCenter;
        }

        public boolean isCreatePoint() {
            return createPoint;
        }

        public boolean isIncremental() {
            return incremental;
        }

        public TnGeoAddressTableMode getTableMode() {
            return tableMode;
        }

        public String getOriginIndexFolder() {
            return originIndexFolder;
        }

        public void setOriginIndexFolder(String originIndexFolder) {
            this.originIndexFolder = originIndexFolder;
        }

        /**
         * Sets defaults, applies each argument in order, validates the region and then derives the
         * folders. A later duplicate key overwrites an earlier one, except that type and model
         * only ever clear or set their flags.
         */
        public IndexParams invoke() {
            indexfolder = "/home/poiuser/onboard/";
            reportfolder = indexfolder;
            this.product = "denali";
            environment = "PROD";

            createStreet = true;
            createCenter = true;
            createAdmin = false;
            createPoint = true;
            incremental = false;
            tableMode = TnGeoAddressTableMode.COMPACT;
            // Empty arguments are skipped; every other argument must have the form "--key=value".
            for (String arg : this.args) {
                if (StringUtils.isEmpty(arg)) {
                    continue;
                }
                int index = arg.indexOf('=');
                int index0 = arg.indexOf("--");
                // index < 4 demands a key of at least two characters, so "--my=20" passes and
                // "--a=b" fails. printHelp exits, so the substrings below never run on a malformed
                // argument.
                if (index < 0 || index0 != 0 || index < 4) {
                    printHelp();
                }

                String key = arg.substring(2, index);
                String value = arg.substring(index + 1);
                if ("country".equals(key)) {
                    // A blank country value keeps the previous value, which is null by default, so
                    // init and the area filters then treat the run as all countries.
                    if (StringUtils.isNotBlank(value)) {

                        countryParam = value.toLowerCase(Locale.ROOT);
                    }
                } else if ("state".equals(key)) {
                    state = value;
                } else if ("schema".equals(key)) {
                    schema = value;
                } else if ("region".equals(key)) {
                    region = value.toLowerCase(Locale.ROOT);
                    // Region receives the uppercased value before the Region.parse validity check
                    // after the loop runs.
                    Region.updateRegion(value.toUpperCase(Locale.ROOT));
                } else if ("product".equals(key)) {
                    product = value;
                } else if ("quarter".equals(key)) {
                    quarter = value;
                } else if ("out".equals(key)) {
                    indexfolder = value;
                    reportfolder = value + "/report";
                } else if ("env".equals(key)) {
                    // "DEV" in any case is ignored and keeps the current environment, which is
                    // PROD unless an earlier env argument changed it.
                    if (!"DEV".equalsIgnoreCase(value)) {
                        environment = value;
                    }
                } else if ("model".equalsIgnoreCase(key)) {
                    if (value.toLowerCase(Locale.ROOT).startsWith("incre")) {
                        tableMode = TnGeoAddressTableMode.INCREMENTAL;
                        incremental = true;
                    }
                } else if ("type".equals(key)) {
                    // Each flag is cleared when its word is missing; the check is a case-sensitive
                    // substring test. "--type=admin,point" keeps createCenter and createPoint but
                    // clears createStreet. createAdmin is false by default and this code never
                    // sets it to true.
                    if (!value.contains("street")) {
                        createStreet = false;
                    }
                    if (!value.contains("admin")) {
                        createCenter = false;
                    }
                    if (!value.contains("hierarchy")) {
                        createAdmin = false;
                    }
                    if (!value.contains("point")) {
                        createPoint = false;
                    }
                } else if ("my".equalsIgnoreCase(key)) {
                    modelYear = value;
                } else if ("indexEdition".equalsIgnoreCase(key)) {
                    indexEdition = value;
                } else {
                    // Any unknown key prints the usage text and ends the process.
                    printHelp();
                }
            }
            if (region == null || region.isEmpty() || Region.parse(region) == null) {
                throw new IllegalArgumentException("Region argument is invalid" + region);
            }

            // Only compact builds get a region subfolder. With "--out=/data" and region "abc",
            // originIndexFolder becomes "/data/index-abc", indexfolder becomes
            // "/data/index-abc/address" and the report folder stays "/data/report".
            if (this.tableMode.equals(TnGeoAddressTableMode.COMPACT)) {
                indexfolder = indexfolder + "/index-" + region;
            }


            originIndexFolder = indexfolder;
            indexfolder += "/address";


            // Falls back to "my20" when no "--my" value or only a blank one was given, before
            // ModelYear.parse reads it in getIndexAreas.
            if (StringUtils.isBlank(modelYear)){
                modelYear="my20";
            }
            return this;
        }

        /**
         * Called for any malformed or unknown argument; it prints usage and exits the JVM with
         * status 1.
         */
        private static void printHelp() {
            System.out.println(
                    "For full index ....");
            System.out.println(
                    "program  " + "--country=country --state=state --schema=schemaName " + "--region=region " + "--out=outfolder --type=admin,street,point");
            System.exit(1);
        }
    }
}
