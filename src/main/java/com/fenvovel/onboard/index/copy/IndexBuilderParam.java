/*
 * Reads "--key=value" arguments into an IndexBuilderParam, filling in defaults, pushing region,
 * environment and the volatile flag into process-wide state, and deriving per-country CSV and
 * "-hilbert" file paths. Its main runs a standalone pipeline of four stages. It exports each
 * country from the database with CopyPoiToFile, then sorts each export into its "-hilbert" file
 * with SortPoiFile. With more than one country it also combines the exports, and it builds POI
 * indexes with PoiIndexBuilder. Flags let any of the export, sort and index-build stages be
 * skipped.
 */
package com.fenvovel.onboard.index.copy;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.index.places.poi.PoiIndexBuilder;
import com.fenvovel.onboard.index.places.poi.PoiIndexSchema;
import com.fenvovel.search.commons.types.IndexEdition;
import com.fenvovel.search.commons.types.IndexEnvironment;
import com.fenvovel.search.commons.types.SearchMode;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.File;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class IndexBuilderParam
{
	/**
	 * Values come through valueOf, so the argument must match a constant name exactly, case
	 * included; any other name throws IllegalArgumentException.
	 */
	public enum TargetProduct
	{
		ford, denali, yangzi, newberry, rhine,factual
	}

	/**
	 * The SearchMode of each constant is what CopyPoiToFile.main passes to
	 * SearchRuntime.initialize.
	 */
	public enum TargetIndex
	{
		onboard
		{
			@Override
			public SearchMode getSearchMode()
			{
				return SearchMode.Onboard;
			}
		},
		cloud
		{
			@Override
			public SearchMode getSearchMode()
			{
				return SearchMode.Cloud;
			}
		};


		/**
		 * Both constants override this, so the null is only the base fallback.
		 */
		public SearchMode getSearchMode(){
			return null;
		}
	}

	private TargetProduct product;
	private String quarter;
	private Region region;
	private String schema;
	private String csvDir;
	private String filename;
	/**
	 * Either the split --countryList when --country=ALL, or a single element holding --country.
	 */
	private String[] countries;
	private String indexDir;
	private String countryList;
	private String naScoutCountries;
	private String environment;
	private TargetIndex target;
	private File hilbertCombinedCsv;
	/**
	 * Parallel to countries: entry i is csvDir/<country i>/<filename>.
	 */
	private File[] csvFiles;
	/**
	 * Parallel to countries, with the "-hilbert" file name.
	 */
	private File[] hilbertCsvFiles;
	private String poiid;
	private IndexEdition indexEdition;

	public String getPoiid() {
		return poiid;
	}

	public void setPoiid(String poiid) {
		this.poiid = poiid;
	}

	public TargetIndex getTarget() {
		return target;
	}

	public void setTarget(TargetIndex target) {
		this.target = target;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public String getCsvDir() {
		return csvDir;
	}

	public void setCsvDir(String csvDir) {
		this.csvDir = csvDir;
	}

	/**
	 * The sorted file's name, "-hilbert" before the last dot as parse builds it ("places.csv"
	 * becomes "places-hilbert.csv").
	 */
	public String getHilbertFilename() {
		// A name without a dot gets the suffix at the end ("places" becomes "places-hilbert"), and
		// only the last dot counts ("a.b.csv" becomes "a.b-hilbert.csv").
		int ext = filename.lastIndexOf('.');
		return ext < 0 ? filename + "-hilbert" : filename.substring(0, ext) + "-hilbert" + filename.substring(ext);
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getIndexDir() {
		return indexDir;
	}

	public void setIndexDir(String indexDir) {
		this.indexDir = indexDir;
	}

	public String[] getCountries() {
		return countries;
	}

	public void setCountries(String[] countries) {
		this.countries = countries;
	}

	public TargetProduct getProduct()
	{
		return product;
	}

	public void setProduct(TargetProduct product)
	{
		this.product = product;
	}

	public String getQuarter()
	{
		return quarter;
	}

	public void setQuarter(String quarter)
	{
		this.quarter = quarter;
	}

	public Region getRegion() {
		return region;
	}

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

	public String getCountryList() {
		return countryList;
	}

	public void setCountryList(String countryList) {
		this.countryList = countryList;
	}

	public String getNaScoutCountries() {
		return naScoutCountries;
	}

	public void setNaScoutCountries(String naScoutCountries) {
		this.naScoutCountries = naScoutCountries;
	}

	public String getEnvironment() {
		return environment;
	}

	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	public IndexEdition  getIndexEdition()
	{
		return indexEdition;
	}

	public void setIndexEdition( IndexEdition  indexEdition )
	{
		this.indexEdition =  indexEdition ;
	}


	/**
	 * The arguments are echoed first; defaults are set before the loop so that any later argument
	 * overrides them.
	 */
	public static IndexBuilderParam parse(String[] args) {
		for (String a : args) {
			System.out.print(a);
			System.out.print(' ');
		}
		System.out.println();
		IndexBuilderParam param = new IndexBuilderParam();
		param.setRegion(Region.parse("NA"));
		String country = null;
		param.setIndexDir("/home/poiuser/onboard");
		param.setCsvDir("/home/poiuser/onboard/poidata");
		param.setFilename("places.csv");
		for (int i = 0; i < args.length; i++) {
			String key, value;
			int op = args[i].indexOf('=');
			int iPrefix = args[i].indexOf("--");
			// An argument must start with "--" and have '=' at index 4 or later, so keys are at
			// least two characters; "--country=USA" gives op 9, key "country" and value "USA".
			// printHelp ends the process, and unknown keys are ignored.
			if (op < 4 || iPrefix != 0)
				printHelp();
			key = args[i].substring(2, op);
			// The value is everything after the first '=', so it may itself contain '='; a
			// repeated key keeps its last value.
			value = args[i].substring(op + 1);
			if ("schema".equals(key)) {
				param.setSchema(value);
			} else if ("csvDir".equals(key)) {
				param.setCsvDir(value);
			} else if ("filename".equals(key)) {
				param.setFilename(value);
			} else if ("country".equals(key)) {
				country = value;
			} else if ("indexDir".equals(key)) {
				param.setIndexDir(value);
			} else if ("region".equals(key)) {
				param.setRegion(Region.parse(value));
			} else if ("product".equals(key)) {
				param.setProduct(TargetProduct.valueOf(value));
			} else if ("quarter".equals(key)) {
				param.setQuarter(value);
			}else if ("countryList".equals(key)) {
				param.setCountryList(value);
			}else if ("naScoutCountries".equals(key)) {
				param.setNaScoutCountries(value);
			} else if ("target".equals(key)) {
				param.setTarget(TargetIndex.valueOf(value));
			} else if ("env".equals(key)) {
				param.setEnvironment(value);
				// The environment is also pushed globally, which selects the database
				// CopyPoiToFile connects to.
				IndexEnvironment.updateEnv(value);
			} else if ("volatile".equals(key)) {
				// Any value other than "true", in any case, turns volatile data off; leaving out
				// the key leaves the flag unchanged, and the flag decides which delta SQL is used.
				if (!value.equalsIgnoreCase("true")) {
					PoiIndexSchema.disableVolatile();
				}
			} else if ("poiid".equals(key)) {
				param.setPoiid(value);
			} else if ("indexEdition".equals(key)) {
				param.setIndexEdition(IndexEdition.parse(value));
			}
		}
		if (param.getRegion() != null)
			Region.updateRegion(param.getRegion().name());
		// ALL requires --countryList, and each entry must be three upper-case letters known to
		// KnowledgeUtil; "USA,CAN" gives two countries, and "usa" is rejected.
		if (country != null && country.equals("ALL")) {
			if (param.getCountryList() == null)
				throw new IllegalArgumentException("--countryList is required when --country=ALL");
			// StringUtils.split drops empty tokens, so "USA,,CAN" yields two countries and ","
			// yields none, which the length check below rejects.
			param.setCountries(StringUtils.split(param.getCountryList(), ','));
			for (String c : param.getCountries()) {
				if (c == null || c.length() != 3 || !StringUtils.isAllUpperCase(c) || !StringUtils.isAlpha(c)) {
					throw new IllegalArgumentException("Wrong country list:" + param.getCountryList());
				}
				if (KnowledgeUtil.getInstance().parseACCountry(c) == null)
					throw new IllegalArgumentException("Wrong country list:" + param.getCountryList());
			}
		} else
			param.setCountries(new String[] {country});
		param.setCsvFiles(new File[param.getCountries().length]);
		param.setHilbertCsvFiles(new File[param.getCountries().length]);
		File combinedHilbertFile = null;
		// Same derivation as getHilbertFilename.
		int ext = param.getFilename().lastIndexOf('.');
		String hilbertFileName;
		if (ext < 0) {
			hilbertFileName = param.getFilename() + "-hilbert";
		} else {
			hilbertFileName = param.getFilename().substring(0, ext) + "-hilbert" + param.getFilename().substring(ext);
		}
		for (int i = 0; i < param.getCountries().length; i++) {
			param.getCsvFiles()[i] = new File(param.getCsvDir() + "/" + param.getCountries()[i] + "/" + param.getFilename());
			param.getHilbertCsvFiles()[i] = new File(param.getCsvDir() + "/" + param.getCountries()[i] + "/" + hilbertFileName);
		}
		if (param.getCountries().length < 1)
			throw new RuntimeException("There is no country specified.");
		File allDir = new File(param.getCsvDir() + "/ALL");
		// mkdir creates one level only, so this takes effect only when csvDir already exists.
		if (!allDir.exists())
			allDir.mkdir();
		combinedHilbertFile = new File(param.getCsvDir() + "/ALL/" + hilbertFileName);
		param.setHilbertCombinedCsv(combinedHilbertFile);
		return param;
	}

	public static void main(String[] args) throws Exception {

		// Fewer than six arguments prints the usage and ends the process.
		if (args.length < 6)
			printHelp();

		// The product whose POI database the export reads, as copy.IndexBuilder passes it.
		String dbContext = "denali";
		Region region = Region.parse("NA");
		String schemaValue = null, exportDir = "/home/poiuser/onboard/poidata", outputFileName = "places.csv", state = null, country = null;
		String indexDir = "/home/poiuser/onboard";
		boolean skipExport = false;
		boolean skipSort = false;
		boolean skipIndexBuild = false;
		TargetIndex index = TargetIndex.onboard;

		for (int i = 0; i < args.length; i++) {
			String key, value;
			int op = args[i].indexOf('=');
			int iPrefix = args[i].indexOf("--");
			// Same format rule as parse.
			if (op < 0 || iPrefix != 0 || op < 4)
				printHelp();
			key = args[i].substring(2, op);
			value = args[i].substring(op + 1);
			if ("schema".equals(key)) {
				schemaValue = value;
			} else if ("dir".equals(key)) {
				exportDir = value;
			} else if ("filename".equals(key)) {
				outputFileName = value;
			} else if ("country".equals(key)) {
				country = value;
			} else if ("state".equals(key)) {
				state = value;
			} else if ("indexDir".equals(key)) {
				indexDir = value;
			} else if ("region".equals(key)) {
				region = Region.parse(value);
			} else if ("skipExport".equals(key)) {
				// Boolean.valueOf is true only for "true", in any case; every other value means
				// false.
				skipExport = Boolean.valueOf(value);
			} else if ("skipSort".equals(key)) {
				skipSort = Boolean.valueOf(value);
			} else if ("skipIndexBuild".equals(key)) {
				skipIndexBuild = Boolean.valueOf(value);
			} else if ("target".equals(key)) {
				index = TargetIndex.valueOf(value);
			}
		}
		if (region != null) {
			Region.updateRegion(region.name());
		}else{
			throw new IllegalArgumentException("Region argument is invalid"+region);
		}

		// Only --schema has no default, so in practice it is the required argument.
		if (schemaValue == null || exportDir == null || outputFileName == null)
			printHelp();

		System.out.println("Querying the database: " + new Date());

		// Export data from the database
		CopyPoiToFile exp;
		// Exactly one entry, taken from --country.
		String[] countries = new String[] {country};
		if (!skipExport) {
			exp = new CopyPoiToFile();
			for (String aCountry : countries) {
				String path = exportDir + "/" + aCountry;
				File exportDirFile = new File(path);
				if(!exportDirFile.exists()){
					exportDirFile.mkdirs();
				}
				// The export appends, so the file of an earlier run goes first.
				FileUtils.deleteQuietly(new File(exportDirFile, outputFileName));
				// --state is passed as the space code, and the export is never a delta.
				exp.exportDbToFile(index, dbContext, schemaValue, path, outputFileName, aCountry, state, false);
			}

		}

		System.out.println("Done reading from the database: " + new Date());

		// Sort the exported files, combine them together
		File[] sourceFiles = new File[countries.length];
		File[] sourceHilbertFiles = new File[countries.length];
		File combinedHilbertFile = null;
		int ext = outputFileName.lastIndexOf('.');
		String hilbertFileName;
		if (ext < 0) {
			hilbertFileName = outputFileName + "-hilbert";
		} else {
			hilbertFileName = outputFileName.substring(0, ext) + "-hilbert" + outputFileName.substring(ext);
		}
		// Export and "-hilbert" paths pair up index for index.
		for (int i = 0; i < countries.length; i++) {
			sourceFiles[i] = new File(exportDir + "/" + countries[i] + "/" + outputFileName);
			sourceHilbertFiles[i] = new File(exportDir + "/" + countries[i] + "/" + hilbertFileName);
		}
		if (countries.length < 1)
			throw new RuntimeException("There is no country specified.");
		// The combined file is set only for more than one country, and is read only under the same
		// condition.
		if (countries.length != 1) {
			File allDir = new File(exportDir + "/ALL");
			if (!allDir.exists())
				allDir.mkdir();
			combinedHilbertFile = new File(exportDir + "/ALL/" + hilbertFileName);
		}
		if (!skipSort) {
			for (int i = 0; i < countries.length; i++) {
				SortPoiFile sor = new SortPoiFile();
				// A new SortPoiFile is made for each country's pair of files.
				sor.buildFullIndex(sourceFiles[i], sourceHilbertFiles[i]);
			}
			if (countries.length < 1)
				throw new RuntimeException("There is no country specified.");
			if (countries.length != 1) {
				// The array overload takes every country's export together and writes the one
				// combined file.
				new SortPoiFile().buildFullIndex(sourceFiles, combinedHilbertFile);
			}

			System.out.println("Finished sorting the data - " + new Date());
		}

		if (!skipIndexBuild) {
			// Index output goes to the static POI index indexDir/poi/static. The chain and category
			// inputs are the knowledge indexes under indexDir/knowledge.
			String basePath = indexDir + "/knowledge";
			String indexPath = indexDir + "/poi";
			if (countries.length < 1)
				throw new RuntimeException("There is no country specified.");

			for (int i = 0; i < countries.length; i++) {
				// Each builder gets the chain and category knowledge directories, the product
				// string "denali" and the region name.
				PoiIndexBuilder builder = new PoiIndexBuilder(new File(basePath + "/chain"), new File(basePath + "/category"),
						"denali", region.name());
				// The index of an earlier run goes first; the searchers open before the build.
				FileUtils.deleteDirectory(new File(indexPath + "/static"));
				builder.initSearcher();
				builder.buildPoiIndex(sourceHilbertFiles[i], new File(indexPath + "/static"), null, null);
			}
			// With more than one country, the combined file also gets its own index under
			// indexPath/ALL.
			if (countries.length > 1) {
				PoiIndexBuilder builder = new PoiIndexBuilder(new File(basePath + "/chain"), new File(basePath + "/category"),
						"denali", region.name());
				builder.initSearcher();
				builder.buildPoiIndex(combinedHilbertFile, new File(indexPath + "/ALL"), null, null);
			}
		}
	}
	/**
	 * Prints the usage and exits with status 1, so no caller continues after this call.
	 */
	private static void printHelp()
	{
		System.out.println(" For full index ....");
		System.out.println("program --schema=denali_search_na_14q3_20141028 --dir=exportDir --filename=exportFile --country=country --region=region --indexDir=indexFolder");
		System.exit(1);
	}
}
