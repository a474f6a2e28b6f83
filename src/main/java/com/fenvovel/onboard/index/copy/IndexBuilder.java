/*
 * Holds the settings for a POI index run and drives that run from the command line. parse turns
 * --name=value arguments into an IndexBuilder. It expands --country=ALL into the current region's
 * comma-separated country list and derives the per-country CSV paths plus a combined path under
 * csvDir/ALL. main parses its own argument set and runs up to three steps in order: export from
 * the database into csvDir/<country>/<filename>, Hilbert sort of that file into its -hilbert
 * sibling, and a POI index build from the sorted file into indexDir/poi/static. Each step can be
 * skipped by a flag, and a later step reads the file written by the earlier one, while bad or
 * incomplete arguments end the process through printHelp.
 */
package com.fenvovel.onboard.index.copy;

import com.fenvovel.onboard.index.copy.IndexBuilderParam.TargetIndex;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.index.places.poi.PoiIndexBuilder;

import java.io.File;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class IndexBuilder {

    private String product;

    private String quarter;

    private Region region;

    private String schema;

    private String csvDir;

    private String filename;

    /**
     * Country codes for the run, one per export folder; parse fills it from --country or, for ALL,
     * from the list of the chosen region, and it never returns with a zero-length array.
     */
    private String[] countries;

    private String indexDir;

    /**
     * Comma-separated country codes for the EU region, read only when --country=ALL and the region
     * is EU; the NA, CN, ANZ and SA lists below work the same way for their regions.
     */
    private String euCountries;

    private String naCountries;

    private String cnCountries;

    private String anzCountries;

    private String saCountries;

    private String environment;

    private TargetIndex target;

    /**
     * Sorted file that merges every country, set by parse to csvDir/ALL/<hilbert file name>.
     */
    private File hilbertCombinedCsv;

    /**
     * Parallel to countries: entry i is csvDir/<countries[i]>/<filename>, the raw export for that
     * country.
     */
    private File[] csvFiles;

    /**
     * Parallel to countries and csvFiles: entry i is the Hilbert-sorted copy kept in the same
     * country folder.
     */
    private File[] hilbertCsvFiles;

    /**
     * @return the target
     */
    public TargetIndex getTarget() {
        return target;
    }

    /**
     * @param target
     *            the target to set
     */
    public void setTarget(TargetIndex target) {
        this.target = target;
    }

    /**
     * @return the schema
     */
    public String getSchema() {
        return schema;
    }

    /**
     * @param schema
     *            the schema to set
     */
    public void setSchema(String schema) {
        this.schema = schema;
    }

    /**
     * @return the csvDir
     */
    public String getCsvDir() {
        return csvDir;
    }

    /**
     * @param csvDir
     *            the csvDir to set
     */
    public void setCsvDir(String csvDir) {
        this.csvDir = csvDir;
    }

    /**
     * @return the filename
     */
    public String getFilename() {
        return filename;
    }

    /**
     * @param filename
     *            the filename to set
     */
    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * @return the indexDir
     */
    public String getIndexDir() {
        return indexDir;
    }

    /**
     * @param indexDir
     *            the indexDir to set
     */
    public void setIndexDir(String indexDir) {
        this.indexDir = indexDir;
    }

    /**
     * @return the countries
     */
    public String[] getCountries() {
        return countries;
    }

    /**
     * @param countries
     *            the countries to set
     */
    public void setCountries(String[] countries) {
        this.countries = countries;
    }

    /**
     * @return the product
     */
    public String getProduct() {
        return product;
    }

    /**
     * @param product
     *            the product to set
     */
    public void setProduct(String product) {
        this.product = product;
    }

    /**
     * @return the quarter
     */
    public String getQuarter() {
        return quarter;
    }

    /**
     * @param quarter
     *            the quarter to set
     */
    public void setQuarter(String quarter) {
        this.quarter = quarter;
    }

    /**
     * @return the region
     */
    public Region getRegion() {
        return region;
    }

    /**
     * @param region
     *            the region to set
     */
    public void setRegion(Region region) {
        this.region = region;
    }

    public File getHilbertCombinedCsv() {
        return hilbertCombinedCsv;
    }

    public void setHilbertCombinedCsv(File hilbertCombinedCsv) {
        this.hilbertCombinedCsv = hilbertCombinedCsv;
    }

    public File[] getCsvFiles() {
        return csvFiles;
    }

    public void setCsvFiles(File[] csvFiles) {
        this.csvFiles = csvFiles;
    }

    public File[] getHilbertCsvFiles() {
        return hilbertCsvFiles;
    }

    public void setHilbertCsvFiles(File[] hilbertCsvFiles) {
        this.hilbertCsvFiles = hilbertCsvFiles;
    }

    public String getEuCountries() {
        return euCountries;
    }

    public void setEuCountries(String euCountries) {
        this.euCountries = euCountries;
    }

    public String getNaCountries() {
        return naCountries;
    }

    public void setNaCountries(String naCountries) {
        this.naCountries = naCountries;
    }

    public String getCnCountries() {
        return cnCountries;
    }

    public void setCnCountries(String cnCountries) {
        this.cnCountries = cnCountries;
    }

    public String getAnzCountries() {
        return anzCountries;
    }

    public void setAnzCountries(String anzCountries) {
        this.anzCountries = anzCountries;
    }

    public String getSaCountries() {
        return saCountries;
    }

    public void setSaCountries(String saCountries) {
        this.saCountries = saCountries;
    }

    /**
     * @return the environment
     */
    public String getEnvironment() {
        return environment;
    }

    /**
     * @param environment
     *            the environment to set
     */
    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    /**
     * Builds a settings object from --name=value arguments; the defaults are set first so that any
     * given argument overrides them, and names it does not know are silently ignored. Besides the
     * plain fields it fills countries, the two per-country file arrays and hilbertCombinedCsv, and
     * creates the csvDir/ALL folder, so callers get ready-to-use paths.
     */
    public static IndexBuilder parse(String[] args) {

        // Echoes the raw command line to standard output, space-separated, before anything is
        // parsed.
        for (String arg : args) {
            System.out.print(arg);
            System.out.print(' ');
        }

        System.out.println();

        IndexBuilder config = new IndexBuilder();

        // default..
        config.setRegion(Region.parse("NA"));

        String country = null;

        config.setIndexDir("/home/poiuser/onboard");
        config.setCsvDir("/home/poiuser/onboard/poidata");
        config.setFilename("places.csv");

        for (int i = 0; i < args.length; i++) {

            int idx = args[i].indexOf('=');

            int idx2 = args[i].indexOf("--");

            // An argument must start with -- and have its first = at index 4 or later, so the name
            // has at least two characters: --ab=1 passes, while --a=1 or --ab with no = go to
            // printHelp, which exits the process before the substring calls below could fail.
            if (idx < 4 || idx2 != 0) {
                printHelp();
            }

            // The name is the text between -- and the first =, and the value is everything after
            // it, so --csvDir=/d=x gives the name csvDir and the value /d=x.
            final String argName = args[i].substring(2, idx);

            final String value = args[i].substring(idx + 1);

            if ("schema".equals(argName)) {
                config.setSchema(value);
            } else if ("csvDir".equals(argName)) {
                config.setCsvDir(value);
            } else if ("filename".equals(argName)) {
                config.setFilename(value);
            } else if ("country".equals(argName)) {
                country = value;
            } else if ("indexDir".equals(argName)) {
                config.setIndexDir(value);
            } else if ("region".equals(argName)) {
                config.setRegion(Region.parse(value));
            } else if ("product".equals(argName)) {
                config.setProduct(value);
            } else if ("quarter".equals(argName)) {
                config.setQuarter(value);
            } else if ("euCountries".equals(argName)) {
                config.setEuCountries(value);
            } else if ("naCountries".equals(argName)) {
                config.setNaCountries(value);
            } else if ("cnCountries".equals(argName)) {
                config.setCnCountries(value);
            } else if ("anzCountries".equals(argName)) {
                config.setAnzCountries(value);
            } else if ("saCountries".equals(argName)) {
                config.setSaCountries(value);
            } else if ("target".equals(argName)) {
                // TargetIndex.valueOf needs the exact constant name and throws
                // IllegalArgumentException for any other text.
                config.setTarget(TargetIndex.valueOf(value));
            } else if ("env".equals(argName)) {
                config.setEnvironment(value);
            }

        }

        if (config.getRegion() != null) {
            Region.updateRegion(config.getRegion().name());
        }

        // With ALL the list of the region is split on commas; a region outside the five handled
        // here, or a list not given on the command line, leaves countries null and throws below.
        // Any other value, including a missing --country, becomes a one-element array, which then
        // holds null.
        if (country != null && country.equals("ALL")) {

            if (config.getRegion() == Region.NA) {
                // StringUtils.split treats adjacent commas as one and drops empty tokens, so
                // "US,,CA" gives US and CA, and an empty string gives a zero-length array.
                config.setCountries(StringUtils.split(config.getNaCountries(), ','));
            } else if (config.getRegion() == Region.EU) {
                config.setCountries(StringUtils.split(config.getEuCountries(), ','));
            } else if (config.getRegion() == Region.CN) {
                config.setCountries(StringUtils.split(config.getCnCountries(), ','));
            } else if (config.getRegion() == Region.SA) {
                config.setCountries(StringUtils.split(config.getSaCountries(), ','));
            } else if (config.getRegion() == Region.ANZ) {
                config.setCountries(StringUtils.split(config.getAnzCountries(), ','));
            }

            if (config.getCountries() == null) {
                throw new RuntimeException("There is no country specified.");
            }

        } else {
            config.setCountries(new String[] { country });
        }

        config.setCsvFiles(new File[config.getCountries().length]);
        config.setHilbertCsvFiles(new File[config.getCountries().length]);

        String hilbertCombinedCsvFilename = null;

        // The Hilbert file name inserts -hilbert before the last dot: places.csv becomes
        // places-hilbert.csv, and a name without a dot, such as places, becomes places-hilbert.
        int idx = config.getFilename().lastIndexOf('.');

        if (idx < 0) {
            hilbertCombinedCsvFilename = config.getFilename() + "-hilbert";
        } else {
            hilbertCombinedCsvFilename = config.getFilename().substring(0, idx) + "-hilbert" + config.getFilename().substring(idx);
        }

        for (int i = 0; i < config.getCountries().length; i++) {

            config.getCsvFiles()[i] = new File(config.getCsvDir() + "/" + config.getCountries()[i] + "/" + config.getFilename());

            config.getHilbertCsvFiles()[i] = new File(config.getCsvDir() + "/" + config.getCountries()[i] + "/" + hilbertCombinedCsvFilename);

        }

        // Catches a list that split to nothing, e.g. ALL combined with --naCountries= in region
        // NA.
        if (config.getCountries().length < 1) {
            throw new RuntimeException("There is no country specified.");
        }

        // mkdir creates only the last folder level, so csvDir must already exist for ALL to be
        // created.
        File all = new File(config.getCsvDir() + "/ALL");

        if (!all.exists()) {
            all.mkdir();
        }

        config.setHilbertCombinedCsv(new File(config.getCsvDir() + "/ALL/" + hilbertCombinedCsvFilename));

        return config;

    }

    /**
     * Runs the export, sort and index steps without using parse and with its own argument names:
     * dir instead of csvDir, plus state and the three skip flags. The defaults match parse; schema
     * is the one value that has to be given.
     */
    public static void main(String[] args) throws Exception {

        // Fewer than six arguments prints the usage and exits.
        if (args.length < 6) {
            printHelp();
        }

        Region region = Region.parse("NA");

        String schema = null;

        String csvDir = null;

        String country = null;

        String state = null;

        String indexDir = "/home/poiuser/onboard";

        boolean skipExport = false;

        boolean skipSort = false;

        boolean skipIndexBuild = false;

        TargetIndex cloud = TargetIndex.onboard;

        // filename
        String filename = "places.csv";

        csvDir = "/home/poiuser/onboard/poidata";

        for (int i = 0; i < args.length; i++) {

            int idx = args[i].indexOf('=');

            int idx2 = args[i].indexOf("--");

            // Same format rule as parse; the idx < 0 case is already covered by idx < 4.
            if (idx < 0 || idx2 != 0 || idx < 4) {
                printHelp();
            }

            final String argName = args[i].substring(2, idx);

            final String value = args[i].substring(idx + 1);

            if ("schema".equals(argName)) {
                schema = value;
            } else if ("dir".equals(argName)) {
                csvDir = value;
            } else if ("filename".equals(argName)) {
                filename = value;
            } else if ("country".equals(argName)) {
                country = value;
            } else if ("state".equals(argName)) {
                state = value;
            } else if ("indexDir".equals(argName)) {
                indexDir = value;
            } else if ("region".equals(argName)) {
                region = Region.parse(value);
            } else if ("skipExport".equals(argName)) {
                // Boolean.valueOf yields true only for the text true in any letter case; any other
                // text, such as yes or 1, means false.
                skipExport = Boolean.valueOf(value);
            } else if ("skipSort".equals(argName)) {
                skipSort = Boolean.valueOf(value);
            } else if ("skipIndexBuild".equals(argName)) {
                skipIndexBuild = Boolean.valueOf(value);
            } else if ("target".equals(argName)) {
                cloud = TargetIndex.valueOf(value);
            }

        }

        // A null region stops the run before any step starts.
        if (region != null)
            Region.updateRegion(region.name());
        else
            throw new IllegalArgumentException("Region argument is invalid" + region);

        // The index layout is the service's index root: the chain and category indexes that
        // KnowledgeIndexBuilder writes under indexDir/knowledge, and the static POI index in
        // indexDir/poi/static.
        String indexRootDir = indexDir;

        String chainDir = indexRootDir + "/knowledge/chain";

        String tmpDir = indexRootDir + "/knowledge/category";

        // Only schema can still be null here, since csvDir and filename have defaults and a value
        // cut from an argument is never null; a missing schema ends the process through printHelp.
        if (schema == null || csvDir == null || filename == null) {

            printHelp();

        }

        // This message prints even when skipExport is set and nothing is queried.
        System.out.println("Querying the database: " + new Date());

        // countries always holds exactly one entry here, so every countries.length != 1 and
        // countries.length > 1 branch below is skipped and hilbertCombinedCsv stays null.
        String[] countries = new String[] { country };

        if (!skipExport) {

            CopyPoiToFile copyPoiToFile = new CopyPoiToFile();

            for (int i = 0; i < countries.length; i++) {

                String curCsvDir = csvDir + "/" + countries[i];

                File dir = new File(curCsvDir);

                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // The export appends, so the file of an earlier run goes first.
                FileUtils.deleteQuietly(new File(dir, filename));

                // Runs the database export for this country into curCsvDir/filename, passing the
                // chosen target, the schema, the optional state and false for the delta flag.
                copyPoiToFile.exportDbToFile(cloud, "denali", schema, curCsvDir, filename, countries[i], state, false);

            }

        }

        System.out.println("Done reading from the database: " + new Date());

        File hilbertCombinedCsv = null;

        File[] csvFiles = new File[countries.length];
        File[] hilbertCsvFiles = new File[countries.length];

        // Same naming rule as in parse: places.csv gives places-hilbert.csv.
        String hilbertCsvFilename = null;
        int idx = filename.lastIndexOf('.');

        if (idx < 0) {
            hilbertCsvFilename = filename + "-hilbert";
        } else {
            hilbertCsvFilename = filename.substring(0, idx) + "-hilbert" + filename.substring(idx);
        }

        for (int i = 0; i < countries.length; i++) {

            csvFiles[i] = new File(csvDir + "/" + countries[i] + "/" + filename);

            hilbertCsvFiles[i] = new File(csvDir + "/" + countries[i] + "/" + hilbertCsvFilename);

        }

        if (countries.length < 1) {
            throw new RuntimeException("There is no country specified.");
        }

        if (countries.length != 1) {
            File all = new File(csvDir + "/ALL");

            if (!all.exists()) {
                all.mkdir();
            }

            hilbertCombinedCsv = new File(csvDir + "/ALL/" + hilbertCsvFilename);
        }

        // Each country's raw export is sorted into its -hilbert file in the same folder, so with
        // skipExport the raw file must already be there from an earlier run with the same dir and
        // filename.
        if (!skipSort) {
            for (int i = 0; i < countries.length; i++) {
                new SortPoiFile().buildFullIndex(csvFiles[i], hilbertCsvFiles[i]);
            }

            if (countries.length < 1) {
                throw new RuntimeException("There is no country specified.");
            }

            if (countries.length != 1) {
                new SortPoiFile().buildFullIndex(csvFiles, hilbertCombinedCsv);
            }

            System.out.println("Finished sorting the data - " + new Date());
        }

        if (!skipIndexBuild) {

            File[] baseDirs;

            String schemaRootDir = indexRootDir + "/poi";

            if (countries.length < 1) {
                throw new RuntimeException("There is no country specified.");
            }

            // Every entry points at the same indexDir/poi/static folder, so a later country's
            // build would replace an earlier one's output; with the single country here there is
            // one build.
            baseDirs = new File[countries.length];

            for (int i = 0; i < baseDirs.length; i++) {
                baseDirs[i] = new File(schemaRootDir + "/static");
            }

            for (int i = 0; i < countries.length; i++) {
                PoiIndexBuilder indexBuilder = new PoiIndexBuilder(new File(chainDir), new File(tmpDir), "denali", region.name());
                // As PoiIndexBuilder.main does: the index of an earlier run goes first, and the
                // chain and category searchers are opened before the build.
                FileUtils.deleteDirectory(baseDirs[i]);
                indexBuilder.initSearcher();
                // The index is built from the Hilbert-sorted file, not the raw export, so with
                // skipSort that sorted file must already exist.
                indexBuilder.buildPoiIndex(hilbertCsvFiles[i], baseDirs[i], null, null);
            }

            if (countries.length > 1) {
                String combinedBaseDir = schemaRootDir + "/ALL";
                PoiIndexBuilder indexBuilder = new PoiIndexBuilder(new File(chainDir), new File(tmpDir), "denali", region.name());
                indexBuilder.initSearcher();
                indexBuilder.buildPoiIndex(hilbertCombinedCsv, new File(combinedBaseDir), null, null);
            }

        }

    }

    /**
     * Prints the usage and exits with status 1, so no caller ever continues past it. The example
     * lists the six arguments that main's length check counts.
     */
    private static void printHelp() {

        System.out.println(" For full index ....");

        System.out.println("program "
                + "--schema=denali_search_na_14q3_20141028 --dir=exportDir --filename=exportFile --country=country --region=region --indexDir=indexFolder");

        System.exit(1);
    }

}
