/*
 * Builds incremental address or POI indexes for a product described by ProductMeta and writes a
 * publish-metadata file beside each state's output instead of uploading it. The static main turns
 * --name=value arguments into a ProductMeta, creates a delta PublishMeta unless the environment is
 * DEV, and calls buildIndex. buildIndex qualifies the folder and dispatches on the product layer.
 * Per-state work covers one country/state pair when both are given, otherwise every state
 * CreatorConfigHelper lists for each country of the product's region. indexfolder is instance
 * state that the POI build rewrites for each state and poiIndexBuildingSteps reads.
 */
package com.fenvovel.onboard.index.incremental;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.DataSet;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.database.containers.publishmeta.IndexType;
import com.fenvovel.database.containers.publishmeta.ProductMeta;
import com.fenvovel.database.containers.publishmeta.PublishMeta;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.IndexPublishHelper;
import com.fenvovel.onboard.index.address.datatype.StateConfig;
import com.fenvovel.onboard.index.address.db.TGData2CompressIndexCreator;
import com.fenvovel.onboard.index.address.helper.CreatorConfigHelper;
import com.fenvovel.onboard.index.copy.CopyPoiToFile;
import com.fenvovel.onboard.index.copy.SortPoiFile;
import com.fenvovel.onboard.index.places.categorylabel.CategoryLabelIndexer;
import com.fenvovel.onboard.index.places.chainlabel.ChainLabelIndexer;
import com.fenvovel.onboard.index.places.poi.IncrementalPoiIndexBuilder;
import com.fenvovel.search.geocoding.db.exception.DBConnectionException;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CreateIncrementalIndex {

    /**
     * Compared case-insensitively with DEV; any other value causes a PublishMeta to be created.
     */
    private String               environment;
    private String               indexfolder     = "/home/poiuser/onboard/denali/14q3/onboard";
    private String               baseindexfolder;

    /**
     * The countries of the product's region, derived in the constructor; strCountries holds their
     * ISO2 names for the address loop.
     */
    private List<ACCountry>      accountries;
    private List<String>         strCountries;
    private String               commaSeparatedCountries;

    private ProductMeta          productMeta;
    /**
     * Left null in the DEV environment and passed as-is to createPublishMetaFile.
     */
    private PublishMeta          publishMeta;

    /**
     * Single-state mode is used only when both country and state are non-null.
     */
    private String               country;
    private String               state;

    public CreateIncrementalIndex(ProductMeta productMeta, String environment, String indexfolder) {
        super();
        this.productMeta = productMeta;
        this.environment = environment;
        this.indexfolder = indexfolder;
        this.baseindexfolder = indexfolder;

        // The region enum name is parsed into a Region to get its country list.
        this.accountries = Region.parse(productMeta.getRegion().name()).getCountryList();
        this.strCountries = new ArrayList<String>();

        for (ACCountry country : accountries) {
            strCountries.add(country.getIso2Name());
        }
        this.commaSeparatedCountries = StringUtils.join(strCountries, ',');
    }

    public CreateIncrementalIndex(ProductMeta productMeta, String environment, String indexfolder, String country, String state)
            throws Exception {
        this(productMeta, environment, indexfolder);
        this.country = country;
        this.state = state;
    }

    public static void main(String[] args) throws Exception {
        CreateIncrementalIndex createIndex = readCmdLineArgs(args);

        if (createIndex.productMeta == null) {
            throw new Exception("Product meta is null...Index cannot be build!");
        }
        // env defaults to dev, so without --env no PublishMeta is created.
        if (!createIndex.environment.equalsIgnoreCase("DEV")) {
            createIndex.publishMeta = IndexPublishHelper.createPublishMetaObject(createIndex.productMeta, IndexType.delta);
        }

        createIndex.buildIndex();
    }

    /**
     * qualifyIndexFolder runs first, because the builders read the baseindexfolder and the address
     * suffix it sets.
     */
    private void buildIndex() throws Exception {
        qualifyIndexFolder();
        if (productMeta.getLayer() == GlobalNaming.LayerKey.POI) {
            buildPoiIndex();
        }
        if (productMeta.getLayer() == GlobalNaming.LayerKey.ADDR) {
            buildAddressIndex();
        }
    }

    /**
     * Example: folder /data/idx with an ADDR product keeps baseindexfolder /data/idx and sets
     * indexfolder to /data/idx/address; for POI both stay equal until buildPoiIndex rewrites
     * indexfolder for each state.
     */
    private void qualifyIndexFolder() {
        this.baseindexfolder = this.indexfolder;
        if (productMeta.getLayer() == GlobalNaming.LayerKey.ADDR) {
            this.indexfolder = this.indexfolder + "/address";
        }
    }

    /**
     * Builds street delta indexes into indexfolder and writes publish metadata for each lower-case
     * <iso2>/street/<state> folder under it, such as /data/idx/address/us/street/ca.
     */
    private void buildAddressIndex() throws ClassNotFoundException, SQLException, DBConnectionException,
            IOException {
        TGData2CompressIndexCreator creator = null;
        File folder = new File(indexfolder);

        if (country != null && state != null) {
            String tgIndexFolder = indexfolder + "/" + ACCountry.parse(country).getIso2Name().toLowerCase() + "/street/"
                    + state.toLowerCase();

            // The raw country argument goes to the creator, while the folder path uses its parsed,
            // lower-cased ISO2 name.
            creator = new TGData2CompressIndexCreator(folder, country, state, true);
            creator.createStreet(productMeta.getCurSchema());
            IndexPublishHelper.createPublishMetaFile(ACCountry.parse(country), state, productMeta, publishMeta,
                    tgIndexFolder);
        }
        else {
            for (String strCountry : strCountries) {
                ACCountry country = ACCountry.parse(strCountry);
                List<StateConfig> configs = CreatorConfigHelper.getConfig(DataSet.NT, country);

                if (configs == null) continue;

                for (StateConfig config : configs) {
                    String tgIndexFolder = indexfolder + "/" + country.getIso2Name().toLowerCase() + "/street/"
                            + config.getState().toLowerCase();
                    System.out.println("Building index with Country: " + country.getIso2Name() + " State:" + config.getState());
                    creator = new TGData2CompressIndexCreator(folder, country.getIso2Name(), config.getState(), true);
                    // Closing in finally releases the creator even when createStreet throws.
                    try {
                        creator.createStreet(productMeta.getCurSchema());
                    } finally {
                        creator.close();
                        creator = null;
                    }
                    // Metadata is written only after a successful build, because an exception
                    // leaves the loop before this call.
                    IndexPublishHelper.createPublishMetaFile(ACCountry.parse(strCountry), config.getState(), productMeta,
                            publishMeta, tgIndexFolder);
                }
            }
        }
        // creator is still null when no state was built or the loop above already closed each one.
        if (creator != null) {
            creator.close();
        }
    }

    private void buildPoiIndex() throws Exception {
        // The chain and category label indexes are built once into the unqualified folder, before
        // indexfolder is rewritten for each state.
        ChainLabelIndexer.main(new String[] { indexfolder });

        CategoryLabelIndexer.buildIndex(indexfolder, Region.parse(productMeta.getRegion().name()),
                productMeta.getProduct().name(), productMeta.getCurSchema());

        if (country != null && state != null) {
            // The rewrite comes before poiIndexBuildingSteps, which builds into indexfolder, and
            // the metadata call then reads the same folder.
            this.indexfolder = this.baseindexfolder + "/poi" + "/" + ACCountry.parse(country).getIso2Name() + "/"
                    + state.toUpperCase();
            poiIndexBuildingSteps(ACCountry.parse(country), state);
            IndexPublishHelper.createPublishMetaFile(ACCountry.parse(country), state, productMeta, publishMeta,
                    indexfolder);
        }
        else {
            for (ACCountry country : accountries) {
                List<StateConfig> configs = CreatorConfigHelper.getConfig(DataSet.NT, country);

                if (configs == null) continue;
                for (StateConfig stateConfig : configs) {
                    this.indexfolder = this.baseindexfolder + "/poi" + "/" + country.getIso2Name() + "/"
                            + stateConfig.getState().toUpperCase();
                    poiIndexBuildingSteps(country, stateConfig.getState());
                    IndexPublishHelper.createPublishMetaFile(country, stateConfig.getState(), productMeta, publishMeta,
                            indexfolder);
                }
            }
        }
    }

    /**
     * Exports one state's rows to poidata/<ISO2>/<state>/place_delta.csv and sorts them into a
     * -hilbert copy. It then builds the POI index into indexfolder from the chain and category
     * knowledge folders under baseindexfolder.
     */
    private void poiIndexBuildingSteps(ACCountry country, String state) throws Exception {
        String poiDataFolder = this.baseindexfolder + "/poidata";
        String outputFolder = poiDataFolder + "/" + country.getIso2Name() + "/" + state;
        String chainLook = this.baseindexfolder + "/knowledge/chain";
        String categorylook = this.baseindexfolder + "/knowledge/category";

        String deltafile = "place_delta.csv";
        File outputFolderFile = new File(outputFolder);
        if (!outputFolderFile.exists()) {
            outputFolderFile.mkdirs();
        }
        System.out.println("Querying the database: " + new Date());
        boolean removeHeader = true;

        CopyPoiToFile copyPoiToFile = new CopyPoiToFile();

        // The export gets the current schema from ProductMeta and only the upper-cased state, with
        // removeHeader set to true.
        copyPoiToFile.exportDbToFile(productMeta.getCurSchema(), outputFolder, deltafile, country.getIso2Name(),
                state.toUpperCase(), removeHeader);
        System.out.println("Done reading from the database: " + new Date());

        File inputFile = new File(outputFolder + "/" + deltafile);

        String outfile_full_hilbert = null;

        String nameNoExt;
        // The last dot of place_delta.csv is at index 11, so the sorted file is
        // place_delta-hilbert.csv.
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

        IncrementalPoiIndexBuilder poiDeltaIndexBuilder = new IncrementalPoiIndexBuilder(new File(chainLook), new File(
                categorylook), productMeta.getProduct(), productMeta.getRegion());

        poiDeltaIndexBuilder.buildPoiIndex(outputFile, new File(indexfolder), productMeta.getProduct());
        System.out.println("Finished building POI incremental index - " + new Date());
    }

    /**
     * Unknown option names are silently ignored; only a malformed token prints help and exits. A
     * missing type, quarter, product or region raises SearchFlowException with code INVALID_INPUT.
     */
    private static CreateIncrementalIndex readCmdLineArgs(String[] args) throws Exception {
        String product = null;
        String region = null;
        String quarter = null;
        String type = null;
        String country = null;
        String state = null;
        String env = "dev";
        String indexFolder = "/home/poiuser/onboard/denali/14q3/onboard";

        for (int i = 0; i < args.length; i++) {
            int equalSign = args[i].indexOf('=');
            int tagStart = args[i].indexOf("--");

            if (equalSign < 0 || tagStart != 0 || equalSign < 4) {
                printHelp();
            } else {
                String tagName = args[i].substring(2, equalSign);
                String value = args[i].substring(equalSign + 1);

                if ("product".equals(tagName)) {
                    product = value.toLowerCase();
                }
                else if ("region".equals(tagName)) {
                    region = value;
                    if (region != null) {
                        // The region is registered upper-cased before the ProductMeta lookup uses
                        // it.
                        Region.updateRegion(region.toUpperCase());
                    }
                }
                else if ("type".equals(tagName)) {
                    type = value;
                }
                else if ("env".equals(tagName)) {
                    env = value;
                }
                else if ("indexFolder".equals(tagName)) {
                    indexFolder = value;
                }
                else if ("country".equals(tagName)) {
                    country = value;
                }
                else if ("state".equals(tagName)) {
                    state = value;
                }
                else if ("quarter".equals(tagName)) {
                    quarter = value;
                }
            }
        }
        if (type == null || quarter == null || product == null || region == null) {
            throw new SearchFlowException("Required Input parameters are missing !", "INVALID_INPUT");
        }

        ProductMeta productMeta = IndexPublishHelper.getProductMeta(product, region, type, quarter);
        // When only one of country or state is given, the all-states constructor is used and the
        // single value is dropped.
        if (country != null && state != null) {
            return new CreateIncrementalIndex(productMeta, env, indexFolder, country, state);
        }
        return new CreateIncrementalIndex(productMeta, env, indexFolder);
    }

    /**
     * Exits the JVM with status 1 after printing usage, so it never returns to the parser.
     */
    public static void printHelp() {
        System.out.println(" For delta index ....");
        System.out
                .println("program --product=product --region=region --type=[ADDR|POI] --env=[DEV|RC] --indexFolder=[pathToIndexDir]");
        System.exit(1);
    }
}
