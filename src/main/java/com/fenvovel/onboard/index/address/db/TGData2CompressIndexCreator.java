/*
 * Builds the street and admin search indexes for one or more countries from the command line. main
 * parses --name=value arguments and writes a version file listing them. It then constructs the
 * creator, loads product meta, writes a publish-meta file and resolves the schema before running
 * the street build and then the admin build. The constructor splits the comma-separated country
 * list and initializes the standardization caches for those countries. It then builds the street
 * creators plus one admin creator and initializes the DB connection pool for the current region.
 * Street creators run on a small fixed thread pool, and the admin build runs afterwards on the
 * calling thread.
 */
package com.fenvovel.onboard.index.address.db;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.DataSet;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.database.containers.publishmeta.IndexType;
import com.fenvovel.database.containers.publishmeta.ProductMeta;
import com.fenvovel.database.containers.publishmeta.PublishMeta;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.DbConnectionPool;
import com.fenvovel.onboard.commons.utils.IndexPublishHelper;
import com.fenvovel.onboard.index.address.datatype.StateConfig;
import com.fenvovel.onboard.index.address.db.admin.AdminIndexCreator;
import com.fenvovel.onboard.index.address.db.street.CountryWiseStreetIndexCreator;
import com.fenvovel.onboard.index.address.db.street.StreetDeltaIndexCreator;
import com.fenvovel.onboard.index.address.db.street.StreetIndexCreator;
import com.fenvovel.onboard.index.address.helper.CreatorConfigHelper;
import com.fenvovel.onboard.index.utils.Versions;
import com.fenvovel.onboard.search.address.helper.StreetRegionConfigHelper;
import com.fenvovel.search.geocoding.db.exception.DBConnectionException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

public class TGData2CompressIndexCreator {
	private File indexFolder;
	/**
	 * Filled by initialCreator with one entry per country, or one per configured state, depending
	 * on that country's configuration.
	 */
	private List<AbstractIndexCreator> streetCreatorList = new ArrayList<AbstractIndexCreator>();
	/**
	 * Created at the end of initialCreator with the full country list, so one admin index covers
	 * every country.
	 */
	private AbstractIndexCreator adminIndexCreator;

	public TGData2CompressIndexCreator(File indexFolder, String country)
			throws ClassNotFoundException, SQLException, DBConnectionException {
		// No state and ugc=false, so each non-sub-region country gets one country-wide creator
		// when it has no state config, or one creator per configured state.
		this(indexFolder, country, null, false);

	}
	
	public TGData2CompressIndexCreator(File indexFolder, String country, String state, boolean ugc)
			throws ClassNotFoundException, SQLException, DBConnectionException {
		this.indexFolder = indexFolder;
		// The country argument must not be null, because split returns null for null input and the
		// loop would then throw. Empty tokens are dropped, so "a,,b" gives two entries.
		String[] countryArray = StringUtils.split(country, ",");
		List<ACCountry> countries = new ArrayList<ACCountry>();
		for (String c : countryArray) {
			// main lower-cases the argument, so each token is upper-cased again before the enum
			// lookup. valueOf throws IllegalArgumentException for an unknown name.
			countries.add(ACCountry.valueOf(c.toUpperCase()));
		}
		// The standardization caches must be ready before any doc creator calls
		// StdCacheManager.getRegionCache, as CityDocCreator does for each name.
		StdCacheManager.initialize(countries);
		initialCreator(countries, state, ugc);
        // The properties path uses the current region, so Region.updateRegion in main has to run
        // before this constructor. Creators take connections from this pool only inside create.
        DbConnectionPool.Init("search/"+Region.getCurrentRegion()+"/address.db.properties");
	}

	public void createStreet(String schema) throws IOException, SQLException {
		// The thread count is min(processors, creators, 2). For example, 8 cores and 5 creators
		// give 2 threads, while 1 creator gives 1 thread. An empty creator list gives 0, and
		// newFixedThreadPool rejects that with IllegalArgumentException.
		int numCores = Math.min(
				Math.min(Runtime.getRuntime().availableProcessors(), streetCreatorList.size()), 2);
		ExecutorService pool = Executors.newFixedThreadPool(numCores);
		for (AbstractIndexCreator streetCreator : streetCreatorList) {
			// This label is handed to the build thread. It stays "null" for creator types not
			// matched below.
			String country = "null";
			if (streetCreator instanceof StreetIndexCreator) {
				country = ((StreetIndexCreator)streetCreator).getCountry().getIso3Name();
				// A state suffix is added only when exactly one state is set, e.g. "XXX_st". A
				// multi-state creator is labelled with the country alone.
				if (((StreetIndexCreator)streetCreator).getStates().size() == 1) {
					country += "_" + ((StreetIndexCreator)streetCreator).getStates().get(0);
				}
			} else if (streetCreator instanceof CountryWiseStreetIndexCreator) {
				country = ((CountryWiseStreetIndexCreator)streetCreator).getCountry().getIso3Name();
			} else if (streetCreator instanceof StreetDeltaIndexCreator) {
				// Delta builds are labelled "delta_XXX", with "_st" appended when a current state
				// is set.
				country = "delta_" + ((StreetDeltaIndexCreator)streetCreator).getCountry().getIso3Name();
				String state = ((StreetDeltaIndexCreator)streetCreator).getCurrentState();
				if (state != null && !state.isEmpty()) {
					country += "_" + state;
				}
			}
			
			pool.execute(new StreetBuildThread(streetCreator, indexFolder, schema, country));
		}
		// shutdown stops new submissions, and awaitTermination blocks for up to two days. A
		// timeout returns silently and an interrupt is only printed, so this method can return
		// while builds are still running.
		pool.shutdown();
		try {
			pool.awaitTermination(2, TimeUnit.DAYS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void createAdmin(String schema) throws Exception {
		// If the admin creator was never built, the admin build is a no-op.
		if (adminIndexCreator != null) {
			adminIndexCreator.create(indexFolder, schema);
		}
	}

	/**
	 * Countries configured as sub-regions get one CountryWiseStreetIndexCreator. Otherwise ugc
	 * gives one StreetDeltaIndexCreator for the given state. Failing both, a StreetIndexCreator is
	 * made for the explicit state, or one per NT-configured state.
	 */
	private void initialCreator(List<ACCountry> countries, String state, boolean ugc) {
		for (ACCountry country : countries) {
			List<StateConfig> states = null;
			if (StreetRegionConfigHelper.isCountrySubRegion(country.getIso2Name())) {
				CountryWiseStreetIndexCreator creator = new CountryWiseStreetIndexCreator(country);
				streetCreatorList.add(creator);
			} else {
				if (ugc) {
					StreetDeltaIndexCreator creator = new StreetDeltaIndexCreator(country, state);
					streetCreatorList.add(creator);
				} else {
					states = CreatorConfigHelper.getConfig(DataSet.NT, country);
					// An explicit state wins over the configuration. If the config lists three
					// states and state is set, only one creator is made. A blank state with no
					// config gives one creator with that blank state.
					if(StringUtils.isNotBlank(state) || states ==null ){
						StreetIndexCreator creator = new StreetIndexCreator(country, state);
						streetCreatorList.add(creator);
					} else {
						for (StateConfig stateForProduce : states) {
							StreetIndexCreator creator = new StreetIndexCreator(country, stateForProduce.getState());
							streetCreatorList.add(creator);
						}							
					}					
				}
			}
		}
		adminIndexCreator = new AdminIndexCreator(countries);
	}

	public void close() {
	}

	public static void main(String[] args) throws IOException {
		String schema = null;
		String country = null;
		String state = null;
		String region = null;
		// These defaults apply when the matching argument is absent. The schema is left null so it
		// can be resolved from the product meta later.
		String outputFolder = "/home/builder/onboard/";
		String product = "denali";
		String quarter = null;
		String env = "DEV";


		// Both index types are built unless --type narrows the choice.
		boolean isCreateStreet = true;
		boolean isCreateAdmin = true;
		
		for (int i = 0; i < args.length; i++) {
			int sep = args[i].indexOf('=');
			int sep2 = args[i].indexOf("--");
			// Each argument must start with "--" and contain '=' at index 4 or later, so the name
			// is at least two characters long. printHelp exits the process, so a malformed
			// argument never reaches the substring calls.
			if (sep < 0 || sep2 != 0 || sep < 4) {
				printHelp();
			}
			String argName = args[i].substring(2, sep);
			String argValue = args[i].substring(sep + 1);
			if ("country".equals(argName)) {
				country = argValue.toLowerCase();
			} else if ("state".equals(argName)) {
				state = argValue;
			}else if ("schema".equals(argName)) {
				schema = argValue;
			} else if ("region".equals(argName)) {
				// The lower-cased region is used for folder paths and meta lookup, while the
				// global Region is set from the upper-cased value.
				region = argValue.toLowerCase();
				Region.updateRegion(argValue.toUpperCase());
			} else if ("product".equals(argName)) {
				product = argValue;
			} else if ("quarter".equals(argName)) {
				quarter =  argValue;
			} else if ("out".equals(argName)) {
				outputFolder = argValue;
			} else if ("env".equals(argName)) {
				env = argValue;
			} else if ("type".equals(argName)) {
				// This is a substring test, so "--type=street" turns admin off and
				// "--type=admin,street" keeps both.
				if (!argValue.contains("street")) {
					isCreateStreet = false;
				}
				if (!argValue.contains("admin")) {
					isCreateAdmin = false;
				}
			} else {
				printHelp();
			}
		}

		// A region is required and must be recognized by Region.parse. Without it the index path
		// and the connection pool properties cannot be resolved.
		if (region == null || region.isEmpty() || Region.parse(region) == null) {
			throw new IllegalArgumentException("Region argument is invalid"
					+ region);
		}
		
		// For example, out "/o" and region "xx" give "/o/index-xx/address". The same folder is
		// passed to the creators as the index root.
		String addressFolderPath = outputFolder + "/index-" + region;
		String addressIndexFolderPath = addressFolderPath + "/address";

		/** create version file **/
		File addressIndexFolder = new File(addressIndexFolderPath);
		try {
			// The version file records each raw argument on its own line. An IO failure here is
			// printed, and the build goes on.
			Versions.createVersionFile(addressIndexFolder);
			PrintWriter pw = Versions.getVersionFile(addressIndexFolder);
			for (int i = 0; i < args.length; i++) {
				pw.write(args[i] + "\n");
			}
			pw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		long time = System.currentTimeMillis();
		TGData2CompressIndexCreator creator = null;
		try {
			// Full builds always pass ugc=false, so no delta creators are made from the command
			// line.
			creator = new TGData2CompressIndexCreator(addressIndexFolder, country, state, false);
			
			/** Load product meta object; an explicit --schema gives the meta of that schema **/
			ProductMeta meta = IndexPublishHelper.getProductMeta(product, region, "ADDR", quarter, schema);
			// publishMeta stays null in DEV and whenever meta is null, and both values are still
			// passed to createPublishMetaFile.
			PublishMeta publishMeta = null;
			// Without --schema the meta must come from the publish-meta service. Outside DEV, a
			// rollup publish meta is created only when meta exists.
			if(meta==null && StringUtils.isEmpty(schema)){
				throw new SearchFlowException("Product meta is null...Index cannot be build!", "PRODUCT_INFO_ERROR");
			}if(!env.equalsIgnoreCase("DEV")){
				if(meta != null){
					publishMeta = IndexPublishHelper.createPublishMetaObject(meta, IndexType.rollup);
				}
			}
			
			IndexPublishHelper.createPublishMetaFile(meta, publishMeta, addressIndexFolder.getAbsolutePath());
			
			// meta is non-null at this point, because a null meta with an empty schema has already
			// thrown.
			if(schema == null || StringUtils.isEmpty(schema)){
				schema = meta.getCurSchema();
			}
			
			// Street runs before admin because CityDocCreator reads the street indexes under the
			// same folder to find city geohashes.
			if (isCreateStreet) {
				creator.createStreet(schema);
			}
			if (isCreateAdmin) {
				creator.createAdmin(schema);
			}
			creator.close();

			// Integer division truncates the elapsed time to whole minutes. For example, 150000 ms
			// becomes 150 s and then 2 minutes.
			System.out.println("Spend time " + (System.currentTimeMillis() - time) / 1000/60 + "minutes");
			System.out.println("Done!");
			
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	
	/**
	 * Exits with status 1 after printing usage, so argument parsing never continues past a bad
	 * argument.
	 */
	private static void printHelp() {
		System.out.println(" For full index ....");
		System.out.println("program  --country=country --state=state --schema=schemaName --region=region --out=outfolder --type=admin,street");
		System.exit(1);
	}
}
