/*
 * DataContext is a process-wide singleton that stores three values for each layer, keyed by the
 * enum name: a root path, a JSON context string and a transaction tag. It maps space names to
 * absolute data directories in two steps. First it scans the layer's folder under the root ("poi",
 * "address" or "knowledge"). Then it overlays entries from the context's "space" array, whose
 * paths are relative to the root. getSpaceInfo expands a space code through SpaceInfoUtil and
 * attaches versions taken from the context. setRootPath must run for a layer before getContextMap
 * or setContextJSONArray, which otherwise throw; setting a context is optional.
 */
package com.fenvovel.onboard.search.incrementalupdate.v2;

import com.fenvovel.onboard.search.incrementalupdate.v2.IncrementalUpdateService.LayerType;
import com.fenvovel.onboard.search.incrementalupdate.v2.util.MetaInfoUtil;
import com.fenvovel.onboard.search.incrementalupdate.v2.util.PathUtil;
import com.fenvovel.onboard.search.incrementalupdate.v2.util.SpaceInfoUtil;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class DataContext
{
	/**
	 * Region that getRegion falls back to when the layer's metainfo cannot be read.
	 */
	public static final String DEFAULT_REGION = "NA";

	/**
	 * Keys of the context JSON, which has the shape {"space":[{"space_name":..., "path":...,
	 * "version":...}]}, where path is relative to the layer root.
	 */
	public static final String JSON_SPACE = "space";
	public static final String JSON_PATH = "path";
	public static final String JSON_SPACE_NAME = "space_name";
	public static final String JSON_VERSION = "version";

	/**
	 * These serve both as folder names on disk and, upper-cased, as space keys in the maps built
	 * below.
	 */
	public static final String ADMIN = "admin";
	public static final String STREET = "street";
	public static final String STATIC = "static";

	/**
	 * Static maps keyed by LayerType.name(), shared by every caller. They stay null until the
	 * constructor runs when the holder class initialises.
	 */
	private static Map<String, String> rootPaths = null;
	private static Map<String, String> contexts = null;
	private static Map<String, String> transactionTags = null;
	/**
	 * Upper-case space names that getSpaceInfo also accepts in region-prefixed form. The set is
	 * filled only by DataContextHolder's static block, which runs after instance is created.
	 */
	private static Set<String> BLACK_SPACES = new HashSet<String>(4);

	static class DataContextHolder
	{
		/**
		 * Created eagerly the first time getInstance touches DataContextHolder.
		 */
		static DataContext	instance = new DataContext();

		static
		{
			BLACK_SPACES.add("ADMIN");
			BLACK_SPACES.add("CATEGORY");
			BLACK_SPACES.add("CHAIN");
			BLACK_SPACES.add("SPELLCHECK");
		}
	}
	
	public static DataContext getInstance()
	{
		synchronized (DataContextHolder.class)
		{
			if (DataContextHolder.instance == null)
			{
				DataContextHolder.instance = new DataContext();
			}
		}

		return DataContextHolder.instance;
	}

	private DataContext()
	{
		// Assigns fresh static maps, so any earlier state for all layers is dropped whenever an
		// instance is constructed.
		rootPaths = new HashMap<String, String>(3);
		contexts = new HashMap<String, String>(3);
		transactionTags = new HashMap<String, String>(3);
	}

	public String getRootPath(LayerType layer)
	{
		return rootPaths.get(layer.name());
	}

	public void setRootPath(LayerType layer, String rootPath)
	{
		rootPaths.put(layer.name(), rootPath);
	}

	public String getContext(LayerType layer)
	{
		return contexts.get(layer.name());
	}

	public void setContext(LayerType layer, String context)
	{
		contexts.put(layer.name(), context);
	}
	
	public String getTransactionTag(LayerType layer)
	{
		return transactionTags.get(layer.name());
	}

	public void setTransactionTag(LayerType layer, String tag)
	{
		transactionTags.put(layer.name(), tag);
	}
	
	public JSONObject convert2JSON(LayerType layer)
	{
		// Returns null when no context is stored for the layer. The parsed text is cast to
		// JSONObject, so the stored context must be a JSON object.
		if (contexts != null && contexts.get(layer.name()) != null)
		{
			return (JSONObject) JSONValue.parse(contexts.get(layer.name()));
		}
		
		return null;
	}

	/**
	 * Returns a map of upper-case space name to absolute directory. It starts from the folder scan
	 * for the layer, then lets each context entry add or replace its key. It throws
	 * RuntimeException if no root path is set for the layer.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, String> getContextMap(LayerType layer)
	{
		Map<String, String> result = new HashMap<String, String>();

		if (rootPaths == null || rootPaths.get(layer.name()) == null)
		{
			throw new RuntimeException("Can not find the root path, initialise failed!");
		}

		File root = new File(rootPaths.get(layer.name()));

		switch (layer)
		{
			case POI:
				result = getPoiMap(new File(root, "poi").getAbsoluteFile());
				break;

			case ADDRESS:
				result = getAddressMap(new File(root, "address").getAbsoluteFile());
				break;

			case ENTITY_INSIGHTS:
				result = getKnowledgeMap(new File(root, "knowledge").getAbsoluteFile());
				break;
		}

		System.out.println("the root path is:" + root.getAbsolutePath());

		if (contexts != null && contexts.get(layer.name())!= null && contexts.get(layer.name()).length() > 0)
		{
			JSONObject json = convert2JSON(layer);				
			JSONArray spaces = (JSONArray) json.get(DataContext.JSON_SPACE);

			for (Object obj : spaces.toArray())
			{
				// The cast works because json-simple's JSONObject is itself a HashMap.
				Map<String, String> space = (Map<String, String>) obj;

				System.out.println("old space[" + space.get(JSON_SPACE_NAME).toUpperCase() + "] path[" + result.get(space.get(JSON_SPACE_NAME).toUpperCase()) + "]");
				
				// For example, with root /data, the entry
				// {"space_name":"usa_ca","path":"address/usa/street/ca"} stores key "USA_CA" with
				// value /data/address/usa/street/ca.
				result.put(space.get(JSON_SPACE_NAME).toUpperCase(), new File(root, space.get(JSON_PATH)).getAbsolutePath());

				System.out.println("new space[" + space.get(JSON_SPACE_NAME).toUpperCase() + "] path[" + space.get(JSON_PATH) + "]");
			}
		}
		
		return result;
	}
	
	/**
	 * Fills the caller's spaces map instead of returning one. Each scanned space becomes an
	 * ordered map of name, absolute path and empty version. Context entries then replace or add
	 * their own map, with the path made absolute and the version kept. It throws if the layer has
	 * no root path.
	 */
	@SuppressWarnings("unchecked")
	public void setContextJSONArray(LayerType layer, Map<String, Map<String, String>> spaces)
	{
		if (rootPaths == null || rootPaths.get(layer.name()) == null)
		{
			throw new RuntimeException("Can not find the root path, initialise failed!");
		}

		File root = new File(rootPaths.get(layer.name()));

		Map<String, String> result = new HashMap<String, String>();
		
		switch (layer)
		{
			case POI:
				result = getPoiMap(new File(root, "poi").getAbsoluteFile());
				break;

			case ADDRESS:
				result = getAddressMap(new File(root, "address").getAbsoluteFile());
				break;

			case ENTITY_INSIGHTS:
				result = getKnowledgeMap(new File(root, "knowledge").getAbsoluteFile());
				break;
		}
		
		for(String key : result.keySet())
		{
			Map<String, String> space = new LinkedHashMap<String, String>(3);
			space.put(JSON_SPACE_NAME, key);
			space.put(JSON_PATH, result.get(key));
			space.put(JSON_VERSION, "");
			
			spaces.put(key, space);
		}
		
		System.out.println("the root path is:" + root.getAbsolutePath());

		// Context keys keep their original case here, unlike in getContextMap. So "usa_ca" from
		// the context and a scanned "USA_CA" end up as two separate entries.
		if (contexts != null && contexts.get(layer.name())!= null && contexts.get(layer.name()).length() > 0)
		{
			JSONObject json = convert2JSON(layer);
			JSONArray array = (JSONArray) json.get(DataContext.JSON_SPACE);

			for (Object obj : array.toArray())
			{
				Map<String, String> space = (Map<String, String>) obj;
				space.put(JSON_SPACE_NAME, space.get(JSON_SPACE_NAME));
				space.put(JSON_PATH, new File(root, space.get(JSON_PATH)).getAbsolutePath());
				space.put(JSON_VERSION, space.get(JSON_VERSION));
				
				spaces.put(space.get(JSON_SPACE_NAME), space);
				
				System.out.println("new space[" + space.get(JSON_SPACE_NAME).toUpperCase() + "] path[" + space.get(JSON_PATH) + "]");
			}
		}
	}
	
	/**
	 * Expands spaceCode through SpaceInfoUtil into one or more ';'-separated codes. It returns one
	 * SpaceInfo per code, in that order, each carrying the version of the matching context entry
	 * if one exists.
	 */
	public SpaceInfo[] getSpaceInfo(LayerType layer, String spaceCode)
	{	
		String newSpace = SpaceInfoUtil.getInstance().getSpaceCode(layer.name(), spaceCode);
		
		System.out.println("old space["+ spaceCode + "], new space[" + newSpace + "]");
		
		String items[] = StringUtils.split(newSpace, ';');		
		JSONObject json = convert2JSON(layer);		
		SpaceInfo[] spaceInfo = new SpaceInfo[items.length];
			
		final int size = items.length;
		
		for(int i = 0; i < size; i++)
		{
			
			if(json != null)
			{
				JSONArray spaces = (JSONArray) json.get(DataContext.JSON_SPACE);
				
				for (Object obj : spaces.toArray())
				{
					@SuppressWarnings("unchecked")
					Map<String, String> space = (Map<String, String>) obj;

					// A blacklisted name also matches its region-prefixed form. For example,
					// space_name "ADMIN" with region "NA" matches item "na_admin" because
					// "NA_ADMIN" equals the upper-cased item. The space name is not upper-cased in
					// this concatenation.
					if (BLACK_SPACES.contains(space.get(JSON_SPACE_NAME).toUpperCase()) && 
						(getRegion(layer) + "_" + space.get(JSON_SPACE_NAME)).equals(items[i].toUpperCase()))
					{
						spaceInfo[i] = new SpaceInfo(items[i].toUpperCase(), space.get(JSON_VERSION));
						
						break;
					}
					else if (space.get(JSON_SPACE_NAME).equalsIgnoreCase(items[i]))
					{
						spaceInfo[i] = new SpaceInfo(items[i].toUpperCase(), space.get(JSON_VERSION));
						
						break;
					}
				}
			}
			
			// Codes with no matching context entry, or any code when there is no context at all,
			// get a null version and keep the case returned by SpaceInfoUtil.
			if (spaceInfo[i] == null)
			{
				spaceInfo[i] = new SpaceInfo(items[i], null);
			}
		}		

		return spaceInfo;
	}
	
	/**
	 * STATIC maps to the parent of the poi folder, and the region code maps to the poi folder
	 * itself, or to its static folder where the POI index is built there (poi/static).
	 */
	protected Map<String, String> getPoiMap(File path)
	{
		Map<String, String> result = new HashMap<String, String>();

		result.put(STATIC.toUpperCase(), path.getParent());
		// The key is the metainfo region, for example "NA" when metainfo.properties cannot be
		// read.
		result.put(getRegion(LayerType.POI), new File(path, STATIC).isDirectory() ? new File(path, STATIC).getAbsolutePath() : path.getAbsolutePath());

		return result;
	}
	
	/**
	 * Maps "ADMIN" to address/admin. Then, for each country folder accepted by
	 * PathUtil.countryFilter, it maps the folders under country/street to space codes.
	 */
	protected Map<String, String> getAddressMap(File path)
	{		
		Map<String, String> result = new HashMap<String, String>();
		
		result.put(ADMIN.toUpperCase(), new File(path, ADMIN).getAbsolutePath());

		for (File fileCountry : path.listFiles(PathUtil.countryFilter))
		{
			String country = fileCountry.getName();
			
			File dirStreet = new File(fileCountry.getAbsolutePath() + '/'	+ STREET);
		
			String organizeBy = SpaceInfoUtil.getInstance()
					.getLayerOrganizeBy(LayerType.ADDRESS, country);
			
			// The branch is taken when organizeBy is "STATE" or any suffix of it. Each state
			// folder's code then comes from SpaceInfoUtil.getSpaceCode4Folder.
			if ("STATE".endsWith(organizeBy))
			{
				for (String state : dirStreet.list(DirectoryFileFilter.INSTANCE))
				{
					System.err.println("country:" + country + ", state:" + state + ", spaceCode:" + SpaceInfoUtil.getInstance().getSpaceCode4Folder(country, state));
					result.put(SpaceInfoUtil.getInstance().getSpaceCode4Folder(country, state),
							FilenameUtils.concat(dirStreet.getAbsolutePath(), state));
				}
			}
			else
			{
				// Uses the first directory name File.list returns, which comes in no fixed order.
				// For example, country "eu" with street/fra gives key "EU_FRA".
				String countryName = dirStreet.list(DirectoryFileFilter.INSTANCE)[0];
				result.put((country + "_" + countryName).toUpperCase(), FilenameUtils.concat(dirStreet.getAbsolutePath(), countryName));
			}		
		}			
		return result;
	}
	
	/**
	 * Each direct subdirectory becomes a space keyed by its upper-cased name; plain files are
	 * skipped.
	 */
	protected Map<String, String> getKnowledgeMap(File path)
	{
		Map<String, String> result = new HashMap<String, String>();

		for (File child : path.listFiles())
		{
			if (child.isDirectory())
			{
				result.put(child.getName().toUpperCase(), child.getAbsolutePath());
			}
		}

		return result;
	}

	/**
	 * Reads the region from the metainfo under the layer's root path and upper-cases it. Any
	 * exception, including a missing root path, yields DEFAULT_REGION.
	 */
	private String getRegion(LayerType layer)
	{
	    String region = DEFAULT_REGION;
	
	    try
		{
			MetaInfoUtil metaInfo = new MetaInfoUtil(getRootPath(layer));
			region = metaInfo.getRegion().toUpperCase();
		}
		catch (Exception e)
		{
			System.err.println("cannot read metainfo.properties");
		}
	
	    return region;
	}
}
