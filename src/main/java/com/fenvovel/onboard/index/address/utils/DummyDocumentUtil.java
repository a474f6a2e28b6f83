/*
 * Builds a placeholder input document whose fields come from a per-region properties resource, and
 * its main method generates that resource from built indexes. On the read path,
 * createDummyDocument asks getMap for a field list. getMap loads the region's configuration once
 * into CONFIGURATION_MAP, tries a chain of keys, and turns the "name/number" entries into a map
 * sorted by number. On the write path, main passes the admin and POI index maps to
 * processIndexMap. For each distinct index path, that method reads field number to name pairs from
 * the segment metadata (loadNumber2FieldMap, getFieldInfos). It writes them back as "name/number"
 * strings under a lowercased key built by getPropertyKey. The file is saved at the same relative
 * path, built by getFilePath, that the read path loads.
 */
package com.fenvovel.onboard.index.address.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexLayer;
import com.fenvovel.onboard.incremental.IncrementalService;
import com.fenvovel.onboard.incremental.SearchIncrementalUpdate;
import com.fenvovel.onboard.incremental.util.SpaceInfoUtil;
import com.fenvovel.onboard.search.metainfo.IndexMetaInfoService;
import com.fenvovel.search.commons.util.SearchResourceLoader;
import com.fenvovel.unifiedsearch.index.UnifiedInputDocument;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.IndexFileNames;
import org.apache.lucene.index.SegmentInfo;
import org.apache.lucene.index.SegmentInfoPerCommit;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.store.CompoundFileDirectory;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IOContext;

public class DummyDocumentUtil
{
	public static final String FAKE_ID = "fake.id";
	private static final String MAGIC_STRING = "1000";
	private static final String CONFIG_FILE_PATH = "search";
	private static final String SLASH = "/";
	private static final String DOT = ".";
	private static final String CONFIG_FILE_NAME = "fields.properites";
	/**
	 * Cache of loaded configurations keyed by region name. Entries are never removed. A load that
	 * throws is only printed, so an empty configuration is still cached, and later calls for that
	 * region find no keys and return null without trying to load again.
	 */
	private static final ConcurrentHashMap<String, PropertiesConfiguration> CONFIGURATION_MAP =
			new ConcurrentHashMap<String, PropertiesConfiguration>();

	/**
	 * Returns null when no field list is found. Otherwise fields are added in ascending
	 * field-number order, because the TreeMap is iterated. The layer's ID field gets FAKE_ID and
	 * every other field gets MAGIC_STRING.
	 */
	public static UnifiedInputDocument createDummyDocument(Region region, IndexLayer layerType, ACCountry country, String state)
	{
		TreeMap<Integer, String> fieldMap = getMap(region, layerType, country, state);

		if (fieldMap == null || fieldMap.isEmpty())
		{
			return null;
		}

		UnifiedInputDocument inputDocument = new UnifiedInputDocument();
		for (Map.Entry<Integer, String> entry : fieldMap.entrySet())
		{
			String fieldName = entry.getValue();
			// For layers with no ID field name, getIDFieldName returns null and equals(null) is
			// false, so every field gets MAGIC_STRING.
			if (fieldName.equals(getIDFieldName(layerType)))
			{
				inputDocument.addField(fieldName, FAKE_ID);
			}
			else
			{
				inputDocument.addField(entry.getValue(), MAGIC_STRING);
			}
		}
		return inputDocument;
	}

	private static String getIDFieldName(IndexLayer layerType)
	{
		switch (layerType)
		{
			case ADMIN:
			case STREET:
			case DOOR:
				return AddressSchema.STR_INDEXED_ID.getField();
			case LANDMARK:
			case STATIC:
			case VOLATILE:
				return "ID";
			default:
				return null;
		}
	}

	/**
	 * Keys are tried from most to least specific, and the first non-empty array wins:
	 * layer.iso3.state, then layer.iso3, then layer.iso3.iso2, then layer alone. Every part is
	 * lowercased, matching getPropertyKey on the write side. For example, layer STREET with a
	 * country and state "CA" tries "street.<iso3>.ca" first. getStringArray returns an empty array
	 * for a missing key, so the checks fall through.
	 */
	private static TreeMap<Integer, String> getMap(Region region, IndexLayer layerType, ACCountry country, String state)
	{
		TreeMap<Integer, String> fieldMap = null;
		String regionName = region.name();

		PropertiesConfiguration configuration = CONFIGURATION_MAP.get(regionName);
		if (configuration == null)
		{
			configuration = new PropertiesConfiguration();
			InputStream in = null;
			try
			{
				in = SearchResourceLoader.getResourceAsStream(getFilePath(region));
				configuration.load(in);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}

			// putIfAbsent keeps the first configuration stored if two threads load at once. This
			// call still uses its own freshly loaded copy.
			CONFIGURATION_MAP.putIfAbsent(regionName, configuration);
		}

		String[] array = null;
		// The state-level key is tried only when both a country and a non-empty state are given.
		if (country != null && StringUtils.isNotEmpty(state))
		{
			array = configuration.getStringArray(layerType.name().toLowerCase() + DOT
					+ country.getIso3Name().toLowerCase() + DOT + state.toLowerCase());
		}
		if (array == null || array.length == 0)
		{
			if (country != null)
			{
				array = configuration.getStringArray(layerType.name().toLowerCase() + DOT
						+ country.getIso3Name().toLowerCase());
			}
		}

		if (array == null || array.length == 0)
		{
			if (country != null)
			{
				array = configuration.getStringArray(layerType.name().toLowerCase() + DOT
						+ country.getIso3Name().toLowerCase() + DOT + country.getIso2Name().toLowerCase());
			}
		}
		if (array == null || array.length == 0)
		{
			// The key with the layer name alone is the last fallback and is tried even when
			// country is null.
			array = configuration.getStringArray(layerType.name().toLowerCase());
		}
		if (array != null && array.length != 0)
		{
			fieldMap = deserializeMap(array);
		}
		return fieldMap;
	}

	/**
	 * Each entry must look like "name/number". The part after the first slash is parsed as the
	 * key, so an entry with no slash, or with a non-numeric number, throws. If the same number
	 * appears twice, the later entry wins.
	 */
	private static TreeMap<Integer, String> deserializeMap(String[] array)
	{
		TreeMap<Integer, String> fieldMap = new TreeMap<Integer, String>();
		for (String str : array)
		{
			String[] tokens = str.split(SLASH);
			fieldMap.put(Integer.parseInt(tokens[1]), tokens[0]);
		}
		return fieldMap;
	}

	/**
	 * Inverse of deserializeMap: each entry becomes "name/number" in ascending number order. For
	 * example, {2=city, 5=zip} gives ["city/2", "zip/5"].
	 */
	private static String[] serializeMap(TreeMap<Integer, String> fieldMap)
	{
		String[] array = new String[fieldMap.size()];
		int i = 0;
		for (Map.Entry<Integer, String> entry : fieldMap.entrySet())
		{
			array[i++] = entry.getValue() + SLASH + entry.getKey();
		}

		return array;
	}

	private static String getFilePath(Region region)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(CONFIG_FILE_PATH).append(File.separator).append(region.name()).append(File.separator).append(CONFIG_FILE_NAME);
		return sb.toString();
	}

	/**
	 * Reads the latest commit point of the index and merges the field infos of every segment into
	 * one number-to-name map. When segments give a number different names, the segment read last
	 * wins. The directory is closed even if reading fails.
	 */
	public static TreeMap<Integer, String> loadNumber2FieldMap(String luceneIndex) throws IOException
	{
		TreeMap<Integer, String> fieldMap = new TreeMap<Integer, String>();
		SegmentInfos sis = new SegmentInfos();
		Directory indexDir = FSDirectory.open(new File(luceneIndex));
		try
		{
			sis.read(indexDir);
			for (Iterator<SegmentInfoPerCommit> it = sis.iterator(); it.hasNext();)
			{
				SegmentInfo segmentInfo = it.next().info;
				FieldInfos fieldInfos = getFieldInfos(segmentInfo);
				for (FieldInfo fi : fieldInfos)
				{
					fieldMap.put(fi.number, fi.name);
				}
			}
		}
		finally
		{
			indexDir.close();
		}

		return fieldMap;
	}

	/**
	 * Reads a segment's field infos through its codec, from inside the compound file when the
	 * segment uses one. Only the compound directory opened here is closed. info.dir belongs to the
	 * caller's open directory and is left open.
	 */
	private static FieldInfos getFieldInfos(SegmentInfo info) throws IOException
	{
		Directory cfsDir = null;
		try
		{
			if (info.getUseCompoundFile())
			{
				cfsDir =
						new CompoundFileDirectory(info.dir, IndexFileNames.segmentFileName(info.name, "", IndexFileNames.COMPOUND_FILE_EXTENSION), IOContext.READONCE, false);
			}
			else
			{
				cfsDir = info.dir;
			}

			return info.getCodec().fieldInfosFormat().getFieldInfosReader().read(cfsDir, info.name, IOContext.READONCE);
		}
		finally
		{
			if (info.getUseCompoundFile() && cfsDir != null)
			{
				cfsDir.close();
			}

		}
	}

	/**
	 * Expects two arguments, source index and output directory. With any other count it prints the
	 * usage line and still runs with the built-in defaults. The region is then taken from the
	 * source index's meta info, replacing the default.
	 */
	public static void main(String[] args) throws Exception
	{
		String test = "/Users/someuser/Documents/index/denali/onboard/na/17Q2/DenaliMY19_BF1/index-na";
		String srcPath = "/Users/someuser/Documents/index/denali/my18/cn-16q2/index-cn";
		Region region = Region.NA;
		String output = "/Users/someuser/Documents/git/main/onboardsearch/core/search-indexing/src/main/resources";

		String usage = "usage: program src output";
		if (args.length == 2)
		{
			srcPath = args[0];
			output = args[1];
		}
		else
		{
			System.err.println(usage);
		}

		IndexMetaInfoService service = new IndexMetaInfoService(srcPath);

		region = service.getRegion();

		PropertiesConfiguration configuration = new PropertiesConfiguration();

		SearchIncrementalUpdate addressLayer = IncrementalService.getAddressLayer();
		Map<String, String> adminMap = addressLayer.initialise(srcPath, null, null);
		SearchIncrementalUpdate poiLayer = IncrementalService.getPoiLayer();
		Map<String, String> poiMap = poiLayer.initialise(srcPath, null, null);
		// Address maps are processed before POI maps. A property key produced by both keeps the
		// POI value, because setProperty replaces it.
		processIndexMap(adminMap, configuration, true);
		processIndexMap(poiMap, configuration, false);
		configuration.save(output + File.separator + getFilePath(region));
	}

	/**
	 * The layer defaults to STREET for address maps and STATIC for POI maps, and a key equal to
	 * "admin" (ignoring case) means ADMIN. A dotted key such as "door.abc" overrides this: the
	 * layer becomes "door" and the country and state are looked up from "abc". Each index path is
	 * read only once, even when several keys point to it.
	 */
	private static void processIndexMap(Map<String, String> indexMap, PropertiesConfiguration configuration, boolean isAddress)
	{
		Set<String> pathSet = new HashSet<String>();
		for (String key : indexMap.keySet())
		{
			String indexPath = indexMap.get(key);
			String layer = isAddress ? IndexLayer.STREET.name() : IndexLayer.STATIC.name();
			if (key.equalsIgnoreCase("admin"))
			{
				layer = IndexLayer.ADMIN.name();
			}
			if (key.contains("."))
			{
				layer = key.split("\\.")[0];
				key = key.split("\\.")[1];
			}
			String country = SpaceInfoUtil.getInstance().getCountry(key);
			String state = SpaceInfoUtil.getInstance().getState(key);

			if (pathSet.contains(indexPath))
			{
				continue;
			}

			pathSet.add(indexPath);

			try
			{
				// A failed read is reported and that key is skipped. The remaining entries are
				// still processed.
				configuration.setProperty(getPropertyKey(layer, country, state), serializeMap(loadNumber2FieldMap(indexPath)));
			}
			catch (IOException e)
			{
				System.err.println("can't get field numbers from path: " + indexPath);
			}
		}
	}

	/**
	 * Builds the same key shapes that getMap reads: layer, layer.country, or layer.country.state,
	 * all lowercased. A state given without a country is ignored and gives the layer-only key.
	 */
	private static String getPropertyKey(String layer, String key1, String key2)
	{
		if (StringUtils.isEmpty(key1))
		{
			return layer.toLowerCase();
		}
		else if (StringUtils.isEmpty(key2))
		{
			return layer.toLowerCase() + DOT + key1.toLowerCase();
		}
		else
		{
			return layer.toLowerCase() + DOT + key1.toLowerCase() + DOT + key2.toLowerCase();
		}

	}
}
