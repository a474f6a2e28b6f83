/*
 * Collects which countries have admin boundaries at each AdminLevel, and writes that data into the
 * publish meta file for an address index. The data is stored as JSON with its commas escaped. It
 * also finishes built index areas by writing user data, moving base files and logging each index's
 * document count. addAdminBoundaryLevel fills the shared map. Calls to it must come before
 * createMetaFile, which reads the map through writeGeocodingMetaInfo, or their levels are missing
 * from the output.
 */
package com.fenvovel.onboard.index.address.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.database.containers.publishmeta.IndexType;
import com.fenvovel.database.containers.publishmeta.ProductMeta;
import com.fenvovel.database.containers.publishmeta.PublishMeta;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.utils.DoorRangeVersion;
import com.fenvovel.onboard.commons.utils.IndexPublishHelper;
import com.fenvovel.onboard.index.address.executor.GeocodingIndexExecutor;
import com.fenvovel.onboard.index.utils.LuceneIndexUtil;
import com.fenvovel.onboard.search.address.datatype.AdminLevel;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.IOUtils;

public class GeocodingMetaInfoUtils
{
	private static Logger logger = Logger.getLogger(GeocodingMetaInfoUtils.class);
	private static final String DEV = "TEST";
	/**
	 * Maps each admin level to the ISO2 codes of countries that have it. The map is filled only
	 * through addAdminBoundaryLevel, which holds the class lock, and is never cleared.
	 */
	private static Map<AdminLevel, Set<String>> adminLevelCountryMap =
			new ConcurrentHashMap<AdminLevel, Set<String>>();
	
	/**
	 * Each comma in the JSON is replaced by a backslash and a comma before being passed on. For
	 * example, {"CITY":["US","CN"]} becomes {"CITY":["US"\,"CN"]}. The publish meta may be null
	 * (see createPublishMeta) and is still passed on.
	 */
	public static void createMetaFile(ProductMeta productMeta, String assemblyFile, String env) throws IOException 
	{
		PublishMeta publishMeta = createPublishMeta(productMeta, env);
		String adminLevel = new Gson().toJson(adminLevelCountryMap).replace(",", "\\,");
		logger.info("create rgc Admin Level : " + adminLevel);
		IndexPublishHelper.createPublishMetaFile(productMeta, publishMeta, assemblyFile,
				DoorRangeVersion.valueOf(GeocodingIndexExecutor.packerVersion), adminLevel);
	}
	
	public static ProductMeta getProductMeta(String baseIndexPath, String assemblyVersion, String indexVersion,
			String incrementId) throws SearchFlowException 
	{
		// The product is looked up under the fixed type code "ADDR".
		return IndexPublishHelper.getProductMeta(baseIndexPath, assemblyVersion, "ADDR", indexVersion, incrementId);
	}
	
	/**
	 * Returns null when env equals DEV (ignoring case) or productMeta is null. Otherwise it builds
	 * a rollup publish meta. A null env throws NullPointerException.
	 */
	private static PublishMeta createPublishMeta(final ProductMeta productMeta, String env) throws IOException 
	{
		if (env.equalsIgnoreCase(DEV) || productMeta == null) 
		{
			return null;
		}
		else 
		{
			return IndexPublishHelper.createPublishMetaObject(productMeta, IndexType.rollup);
		}
	}
	
	/**
	 * Areas whose index path does not exist are skipped without a message. For the rest, the steps
	 * run in a fixed order on the absolute path: write user data, move base files, then open the
	 * index to log its size.
	 */
	public static void writeMetaInfo(List<IndexArea> areas) 
	{				
		if (CollectionUtils.isEmpty(areas)) 
		{
			return;
		}
		
		for (IndexArea area : areas) 
		{			
			File file = new File(area.getIndexPath());

			if (file.exists()) 
			{
				String path = file.getAbsolutePath();
				LuceneIndexUtil.writeUserData(path);
				LuceneIndexUtil.moveBaseFiles(path);
				readIndex(path);
			}
		}
	}
	
	/**
	 * Opens the index only to log maxDoc. Any failure is logged, not thrown.
	 * closeWhileHandlingException closes both the reader and the directory, skipping nulls and
	 * suppressing close errors.
	 */
	public static void readIndex(String outputPath) 
	{
		FSDirectory directory = null;
		IndexReader reader = null;
		try 
		{
			directory = FSDirectory.open(new File(outputPath));
			reader = DirectoryReader.open(directory);
			logger.info(outputPath + ": Max doc is " + reader.maxDoc());
		}
		catch (Exception e) 
		{
			logger.error("Read index error", e);
		}
		finally
		{
			IOUtils.closeWhileHandlingException(reader, directory);
		}
	}
	
	/**
	 * Being static and synchronized, it holds the class lock, so concurrent calls never both
	 * create a set for the same level. Adding the same country to a level again has no effect.
	 */
	public static synchronized void addAdminBoundaryLevel(ACCountry country, AdminLevel level)
	{
		Set<String> codes = adminLevelCountryMap.get(level);
		if (codes == null)
		{
			codes = new HashSet<String>();
			codes.add(country.getIso2Name());
			adminLevelCountryMap.put(level, codes);
		} 
		else
		{
			codes.add(country.getIso2Name());
		}
	}
	
	//add geocoding meta information 
	public static void writeGeocodingMetaInfo(ProductMeta productMeta, List<IndexArea> areas, String outputPath, String env, boolean isGeocodingSkip) 
	{
		try 
		{
			// The meta file is always written. Index meta info is written only when geocoding is
			// not skipped. An IOException is logged with its cause and not rethrown.
			createMetaFile(productMeta, outputPath, env);
			if (!isGeocodingSkip)
			{
				writeMetaInfo(areas);
			}
		} 
		catch (IOException e) {
			logger.error("Could not write Geocoding Meta Info!!!!!!!!!!!!!!", e);
		}
	}
	
	/**
	 * Prints escaped JSON for a sample map and parses a JSON string back into a map. Both levels
	 * share one set, so ANDORRA, added after the CITY put, also appears under CITY.
	 */
	public static void main(String[] args) {
		Map<AdminLevel, Set<String>> adminLevelCountryMap= new HashMap<AdminLevel, Set<String>>();
		Set<String> countries = new HashSet<String>();
		countries.add(ACCountry.CHINA.getIso2Name());
		countries.add(ACCountry.US.getIso2Name());
		adminLevelCountryMap.put(AdminLevel.CITY, countries);
		countries.add(ACCountry.ANDORRA.getIso2Name());
		adminLevelCountryMap.put(AdminLevel.LOCALITY, countries);
		Gson gson = new Gson();
		String adminLevel = gson.toJson(adminLevelCountryMap).replace(",", "\\,");
		System.out.println(adminLevel);
		Map<AdminLevel, Set<String>> adminLevelCountryMap1 = gson.fromJson("{\"LOCALITY\":[\"AD\",\"US\",\"CN\"],\"CITY\":[\"AD\",\"US\",\"CN\"]}", 
				new TypeToken<Map<AdminLevel, Set<String>>>(){}.getType());
		System.out.println(adminLevelCountryMap1);
	}
}
