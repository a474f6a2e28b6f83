/*
 * Builds and records publish metadata for a search index release. It writes a key=value text file
 * named publishMetaInfo.txt into an output folder and can append more keys to it later. It also
 * stores a publish-meta record through DBPublishMeta, and resolves product, region, layer and
 * quarter names into a ProductMeta found with DataSourceFinder. Each create method stores its
 * output folder in a static field that appendPublishMetaFile reads, so an append must come after a
 * create, and concurrent publishes share that one folder. Name inputs go through private lookups
 * that return null for unknown values, and validate turns any such null into a
 * SearchFlowException.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.content.dns.GlobalNaming.LayerKey;
import com.fenvovel.content.dns.GlobalNaming.ProductKey;
import com.fenvovel.content.dns.GlobalNaming.SpaceKey;
import com.fenvovel.database.containers.publishmeta.IndexType;
import com.fenvovel.database.containers.publishmeta.ProductMeta;
import com.fenvovel.database.containers.publishmeta.PublishMeta;
import com.fenvovel.database.sql.publishmeta.DBPublishMeta;
import com.fenvovel.database.sql.publishmeta.DataSourceFinder;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.index.incremental.CreateIncrementalIndex;
import com.fenvovel.search.commons.types.Product;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.apache.commons.lang.StringUtils;

public class IndexPublishHelper
{
	/**
	 * Folder of the most recent createPublishMetaFile call; appendPublishMetaFile builds its file
	 * path from it.
	 */
	private static String folder;

	/**
	 * Overwrites any existing publishMetaInfo.txt in the folder. SPACE_ID is empty unless both
	 * country and id are given. The three publish-meta keys are written only when publishMeta is
	 * non-null, and the door range only when it is non-null.
	 */
	public static void createPublishMetaFile(
			ACCountry country,
			String id,
			ProductMeta productMeta,
			PublishMeta publishMeta,
			String folder,
			DoorRangeVersion doorRangeVersion,
			String boundaryLevelPath) throws IOException
	{
		// Set before anything is written, so later appends target this folder even if this write
		// then fails.
		IndexPublishHelper.folder = folder;
		File dir = new File(folder);
		if (!dir.exists())
		{
			// A folder that cannot be made shows up as a FileNotFoundException when
			// FileOutputStream opens the file below.
			dir.mkdirs();
		}

		String layerSchemaVersion = getLayerSchemaVersion();
		String filePath = folder + "/publishMetaInfo.txt";

		// Encoding is fixed to UTF-8. The PrintWriter has no autoflush, so the text reaches the
		// file only on checkError or close.
		PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8"));
		try
		{
		out.println("APP_ID=" + productMeta.getProduct().toString());
		out.println("BASE_DB_SCHEMA=" + productMeta.getPreSchema());
		out.println("CURRENT_DB_SCHEMA=" + productMeta.getCurSchema());
		out.println("DATA_VENDOR=HERE");
		out.println("LAYER_SCHEMA_VERSION=" + layerSchemaVersion);
		out.println("PRODUCT_ID=" + productMeta.getId());
		// The short overloads pass a null country and id, so their line is just "SPACE_ID=".
		String space = "";
		if (country != null && id != null)
			space = SpaceIdUtils.getSpaceCode(country.getName(),id);
		out.println("SPACE_ID=" + space);

		if (publishMeta != null)
		{
			out.println("INDEX_TYPE=" + publishMeta.getIndex_type());
			out.println("PUBLISH_ID=" + publishMeta.getId());
			out.println("LAYER_ID=" + publishMeta.getLayer_id());
		}
		if (doorRangeVersion != null)
		{
			out.println("DOOR_RANGE_DATA_VERSION=" + doorRangeVersion);
		}

		// The key is always written. With a null path the line is left with no value.
		out.print("RGC_ADMIN_BOUNDARY_LEVEL=");

		if (boundaryLevelPath != null)
		{
			out.print(boundaryLevelPath);
		}
		out.println();

		// PrintWriter never throws on write. checkError flushes and reports whether any earlier
		// write failed, which is turned into an IOException here. The finally still closes the
		// stream.
		if (out.checkError())
		{
			throw new IOException("Failed to write " + filePath);
		}
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * Same output as the seven-argument writer, except that it never writes the
	 * RGC_ADMIN_BOUNDARY_LEVEL key at all.
	 */
	public static void createPublishMetaFile(
			ACCountry country,
			String id,
			ProductMeta productMeta,
			PublishMeta publishMeta,
			String folder,
			DoorRangeVersion doorRangeVersion) throws IOException
	{
		IndexPublishHelper.folder = folder;
		File dir = new File(folder);
		if (!dir.exists())
		{
			dir.mkdirs();
		}

		String layerSchemaVersion = getLayerSchemaVersion();
		String filePath = folder + "/publishMetaInfo.txt";

		PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8"));
		try
		{
		out.println("APP_ID=" + productMeta.getProduct().toString());
		out.println("BASE_DB_SCHEMA=" + productMeta.getPreSchema());
		out.println("CURRENT_DB_SCHEMA=" + productMeta.getCurSchema());
		out.println("DATA_VENDOR=HERE");
		out.println("LAYER_SCHEMA_VERSION=" + layerSchemaVersion);
		out.println("PRODUCT_ID=" + productMeta.getId());
		String space = "";
		if (country != null && id != null)
			space = SpaceIdUtils.getSpaceCode(country.getName(),id);
		out.println("SPACE_ID=" + space);

		if (publishMeta != null)
		{
			out.println("INDEX_TYPE=" + publishMeta.getIndex_type());
			out.println("PUBLISH_ID=" + publishMeta.getId());
			out.println("LAYER_ID=" + publishMeta.getLayer_id());
		}
		if (doorRangeVersion != null)
		{
			out.println("DOOR_RANGE_DATA_VERSION=" + doorRangeVersion);
		}

		if (out.checkError())
		{
			throw new IOException("Failed to write " + filePath);
		}
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * Adds one key=value line ending in CRLF to the file in the folder from the last create call.
	 * Throws FileNotFoundException if that file is not there.
	 */
	public static void appendPublishMetaFile(String key, String value) throws IOException
	{
		File file = new File(folder + "/publishMetaInfo.txt");

		if (!file.exists())
		{ throw new FileNotFoundException("Publish file does not exists, could not append " + key + " : " + value); }

		FileWriter fw = new FileWriter(file, true);
		try
		{
		// In the replacement string, a backslash escapes the next backslash, so each comma gets a
		// literal backslash in front. For example, "a,b" is written as "a\,b".
		value = value.replaceAll(",", "\\\\,");
		fw.append(key + "=" + value + "\r\n");
		fw.flush();
		}
		finally
		{
			fw.close();
		}
	}

	/**
	 * Writes the file with no door range version.
	 */
	public static void createPublishMetaFile(
			ProductMeta productMeta,
			PublishMeta publishMeta,
			String folder) throws IOException
	{
		// Delegates with a null door range. The file still ends with an empty
		// "RGC_ADMIN_BOUNDARY_LEVEL=" line.
		createPublishMetaFile(productMeta, publishMeta, folder, (DoorRangeVersion) null);
	}

	public static void createPublishMetaFile(
			ProductMeta productMeta,
			PublishMeta publishMeta,
			String folder,
			DoorRangeVersion doorRangeVersion) throws IOException
	{
		// A null country and id leave SPACE_ID empty, and a null boundary path leaves the boundary
		// key without a value.
		createPublishMetaFile(null, null, productMeta, publishMeta, folder, doorRangeVersion, null);
	}

	public static void createPublishMetaFile(
			ProductMeta productMeta,
			PublishMeta publishMeta,
			String folder,
			DoorRangeVersion doorRangeVersion,
			String boundaryLevelPath) throws IOException
	{
		createPublishMetaFile(null, null, productMeta, publishMeta, folder, doorRangeVersion, boundaryLevelPath);
	}

	/**
	 * Fills a PublishMeta from productMeta plus the given index type, then stores it.
	 * productMeta.getLayer() is dereferenced before the store call, so a meta without a layer
	 * throws before anything is written to the database.
	 */
	public static PublishMeta createPublishMetaObject(ProductMeta productMeta, IndexType type)
			throws IOException
	{
		String layerSchemaVersion = getLayerSchemaVersion();
		PublishMeta pm = new PublishMeta();
		pm.setApp_id(productMeta.getProduct().toString());
		pm.setBase_db_schema(productMeta.getPreSchema());
		pm.setCurrent_db_schema(productMeta.getCurSchema());
		pm.setData_vendor("HERE");
		pm.setIndex_type(type);
		pm.setLayer_id(productMeta.getLayer().toString());
		pm.setLayer_schema_version(layerSchemaVersion);
		pm.setProduct_id(productMeta.getId());
		// The id returned by the store is set on the object. That is the value the writer later
		// prints as PUBLISH_ID.
		int pmId = DBPublishMeta.createPublishMeta(pm, productMeta.getProduct(),productMeta.getRegion());
		pm.setId(pmId);
		return pm;
	}

	/**
	 * Looks up the country's schema for the same product and quarter in the current region.
	 * Returns "" rather than null when no meta is found. The region name is upper-cased with the
	 * default locale.
	 */
	public static String getCountrySchema(ACCountry country, ProductMeta productMeta)
	{
		ProductMeta countryMeta = DataSourceFinder.getGeoDBSchema(
				productMeta.getProduct().name(),
				country.getIso3Name(),
				Region.getCurrentRegion().getRegionName().toUpperCase(),
				productMeta.getCurQuarter());
		if (countryMeta != null)
		{
			return countryMeta.getCurSchema();
		}
		return "";
	}

	/**
	 * Returns the first line of the classpath resource search/<current region>/indexVersion.txt,
	 * where the region's toString forms the middle of the path. An empty resource gives null,
	 * which the writer prints as "null".
	 */
	private static String getLayerSchemaVersion() throws IOException
	{
		BufferedReader br = null;
		String layerSchemaVersion = null;
		br =
				new BufferedReader(new InputStreamReader(CreateIncrementalIndex.class.getClassLoader()
						.getResourceAsStream("search" + "/" + Region.getCurrentRegion() + "/indexVersion.txt")));
		layerSchemaVersion = br.readLine();
		br.close();
		return layerSchemaVersion;
	}

	/**
	 * Maps a product name, ignoring case, to the constant name that ProductKey.valueOf expects.
	 * For example, "Ford" becomes "FORD_GEN3". Unknown names give null, and a null name throws
	 * from equalsIgnoreCase.
	 */
	private static String validateProduct(String productName)
	{
		if (productName.equalsIgnoreCase("ford"))
			return "FORD_GEN3";
		else if (productName.equalsIgnoreCase("denali"))
			return "DENALI";
		else if (productName.equalsIgnoreCase("yangzi"))
			return "YANGZI";
		else if (productName.equalsIgnoreCase("scout"))
			return "SCOUT";
		else if (productName.equalsIgnoreCase("rhine"))
			return "RHINE";
		else if (productName.equalsIgnoreCase("newberry"))
			return "NEWBERRY";
		else if (productName.equalsIgnoreCase("factual"))
			return "FACTUAL";
		return null;
	}

	/**
	 * Returns the upper-case region code for a known code in any case, for example "anz" gives
	 * "ANZ". Unknown codes give null.
	 */
	private static String validateSpaceID(String SpaceName)
	{
		if (SpaceName.equalsIgnoreCase("NA"))
		{
			return "NA";
		}
		else if (SpaceName.equalsIgnoreCase("EU"))
		{
			return "EU";
		}
		else if (SpaceName.equalsIgnoreCase("CN"))
		{
			return "CN";
		}
		else if (SpaceName.equalsIgnoreCase("SA"))
		{
			return "SA";
		}
		else if (SpaceName.equalsIgnoreCase("ANZ"))
		{
			return "ANZ";
		}
		else if (SpaceName.equalsIgnoreCase("TR"))
		{
			return "TR";
		}
		else if (SpaceName.equalsIgnoreCase("AF"))
		{
			return "AF";
		}
		else if (SpaceName.equalsIgnoreCase("MEA"))
		{
			return "MEA";
		}
		else if (SpaceName.equalsIgnoreCase("IL"))
		{
			return "IL";
		}
		else if (SpaceName.equalsIgnoreCase("TW"))
		{
			return "TW";
		}
		else if (SpaceName.equalsIgnoreCase("KR"))
		{
			return "KR";
		}
		else if (SpaceName.equalsIgnoreCase("SEA"))
		{
			return "SEA";
		}
		return null;
	}

	private static String validateQuarter(String quarter)
	{
		// StringUtils.upperCase passes null through, so a null quarter becomes null here and
		// validate then rejects it.
		return StringUtils.upperCase(quarter);
	}

	private static String validateType(String typeName)
	{
		// Both "addr" and "address" map to ADDR, and "poi" maps to POI. Anything else gives null.
		if (typeName.equalsIgnoreCase("poi"))
			return "POI";
		else if (typeName.equalsIgnoreCase("addr") || typeName.equalsIgnoreCase("address"))
			return "ADDR";
		return null;
	}

	public static SpaceKey getSpaceKey(String space)
	{
		// Nothing validates here. An unknown space gives a null name, and Enum.valueOf throws
		// NullPointerException on a null name.
		String spaceName = validateSpaceID(space);
		return SpaceKey.valueOf(spaceName);
	}

	public static ProductKey getProductKey(String name)
	{
		return ProductKey.valueOf(validateProduct(name));
	}

	/**
	 * The product meta of the release, with no schema given.
	 */
	public static ProductMeta getProductMeta(String productName, String space, String type, String quarter) throws SearchFlowException
	{
		return getProductMeta(productName, space, type, quarter, null);
	}

	public static ProductMeta getProductMeta(String productName, String space, String type, String quarter, String schema) throws SearchFlowException
	{
		// Echoes the raw inputs to stdout before any checks run.
		System.out.println("Calling product meta with - " + productName + " " + space + " " + type + " " + quarter);

		String product = validateProduct(productName);
		String region = validateSpaceID(space);
		String quarterName = validateQuarter(quarter);
		String layerType = validateType(type);

		// The type must be poi, addr or address. Otherwise validate reports the input.
		LayerKey layer = layerType == null ? null : LayerKey.valueOf(layerType);
		// The raw strings are passed only for the error message. The call throws before any lookup
		// if product, region, quarter or layer resolved to null.
		validate(Product.parse(productName), space, layer, quarter, product, region, quarterName);

		// A non-blank schema is the current schema of the release: the release's meta (its base
		// schema and id) when the publish-meta service has it, else one that holds only product,
		// region, layer, quarter and current schema.
		if (StringUtils.isNotBlank(schema))
		{
			ProductMeta productMeta = LayerKey.ADDR == layer ? DataSourceFinder.getGeoDBSchema(product, region, quarterName)
					: DataSourceFinder.getPoiDBSchema(product, region, quarterName);
			// A failed lookup becomes an empty ProductMeta, so the setters below still apply. Any
			// product, region, layer or quarter the lookup returned is overwritten with the
			// validated values.
			productMeta = productMeta != null ? productMeta : new ProductMeta();
			productMeta.setProduct(ProductKey.valueOf(product));
			productMeta.setRegion(SpaceKey.valueOf(region));
			productMeta.setLayer(layer);
			productMeta.setCurQuarter(quarterName);
			productMeta.setCurSchema(schema);
			return productMeta;
		}
		// With a blank schema, the lookup result is returned as is, and it can be null.
		if (LayerKey.ADDR == layer)
		{
			return DataSourceFinder.getGeoDBSchema(product, region, quarterName);
		}
		else if (LayerKey.POI == layer)
		{
			return DataSourceFinder.getPoiDBSchema(product, region, quarterName);
		}
		return null;
	}

	/**
	 * Variant with typed inputs. Its lookups also pass the country's ISO3 name, so the result is
	 * scoped to that country.
	 */
	public static ProductMeta getProductMeta(Product productName, Region space, ACCountry country, LayerKey type, String quarter) throws SearchFlowException
	{
		System.out.println("Calling product meta with - " + productName + " " + space + " " + type + " " + quarter);

		String product = validateProduct(productName.getName());
		String region = validateSpaceID(space.getRegionName());
		String quarterName = validateQuarter(quarter);

		validate(productName, space.getRegionName(), type, quarter, product, region, quarterName);

		LayerKey layer = type;
		// validate has already rejected a null type, so this switch never sees null.
		switch (layer)
		{
			case ADDR:
				return DataSourceFinder.getGeoDBSchema(product, region, country.getIso3Name(), quarterName);
			case POI:
				return DataSourceFinder.getPoiDBSchema(product, region, country.getIso3Name(), quarterName);
			default:
				return null;
		}
	}


	/**
	 * Message lines are tab-indented and pair each raw input with its normalised value, for
	 * example "product: Ford ==> null". The error code is INVALID_INPUT.
	 */
	protected static void validate(Product productName, String space, LayerKey type, String quarter, String product, String region, String quarterName) throws SearchFlowException
	{
		if (product == null || region == null || quarterName == null || type == null)
		{
			StringBuilder exInfo = new StringBuilder();
			exInfo.append("Parameters are invalid !");
			exInfo.append("\tproduct: " + productName + " ==> " + product + "\n");
			exInfo.append("\tregion: " + space + " ==> " + region + "\n");
			exInfo.append("\tquarter: " + quarter + " ==> " + quarterName + "\n");
			exInfo.append("\tlayerType: " + type + " ==> " + type + "\n");
			throw new SearchFlowException(exInfo.toString(), "INVALID_INPUT");
		}
	}
}
