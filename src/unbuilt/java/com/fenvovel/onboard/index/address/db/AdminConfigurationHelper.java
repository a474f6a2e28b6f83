/*
 * Loads per-country admin settings once, during class initialisation, from search/admin.xml on the
 * classpath, then answers lookups from the resulting static maps. For each country node under
 * geocoding_config it keeps the ordered searchable field list and two sets of admin levels, one
 * for each display preference, abbr or offical. Countries named in the equivalent attribute share
 * that same list and those sets. Countries listed under topcounty are collected separately. An
 * exception during loading is printed, whatever was filled so far is kept, and lookups then give
 * their not-found answers.
 */
package com.fenvovel.onboard.index.address.db;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.lucene.core.schema.AddressSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.lang.StringUtils;

public class AdminConfigurationHelper
{
	private static final String CONFIG_FILE = "admin.xml";
	private static final String NODE_COUNTRY = "country";
	private static final String NODE_GEOCODING_CONFIG = "geocoding_config";
	private static final String NODE_TOPCOUNTY = "topcounty";
	private static final String NODE_SEARCHABLE = "searchable";
	private static final String NODE_DISPLAY = "display";
	private static final String ATTR_NAME = "[@name]";
	private static final String ATTR_EQUIVALENT = "[@equivalent]";
	private static final String ATTR_ADMIN_LEVEL = "[@adminLevel]";
	private static final String ATTR_PREFERENCE = "[@preference]";

	/**
	 * getLowerLevel and isLowestLevel treat the order of each list, as read from the XML, as the
	 * level hierarchy.
	 */
	private static Map<ACCountry, List<Object>> searchableFieldMap = new HashMap<>();
	private static Map<ACCountry, Set<Object>> abbrMap = new HashMap<>();
	private static Map<ACCountry, Set<Object>> officalMap = new HashMap<>();
	private static List<ACCountry> topCountySupportedCountryList = new ArrayList<>();

	static
	{
		try
		{
			XMLConfiguration config = new XMLConfiguration();
			config.load(AdminConfigurationHelper.class.getClassLoader().getResourceAsStream("search/admin.xml"));
			HierarchicalConfiguration geocoding_config = config.configurationAt(NODE_GEOCODING_CONFIG);

			List<HierarchicalConfiguration> subConfigList = geocoding_config.configurationsAt(NODE_COUNTRY);
			for (HierarchicalConfiguration countryConfig : subConfigList)
			{
				List<Object> list = new ArrayList<>();
				list.addAll(countryConfig.getList(NODE_SEARCHABLE));
				Set<Object> abbrMap1 = new HashSet<>();
				Set<Object> officalMap1 = new HashSet<>();
				List<HierarchicalConfiguration> displayConfigs = countryConfig.configurationsAt(NODE_DISPLAY);
				for(HierarchicalConfiguration displayConfig : displayConfigs){
					String adminLevel = displayConfig.getString(ATTR_ADMIN_LEVEL);
					String preference = displayConfig.getString(ATTR_PREFERENCE);
					// A display node with any other preference, or with none, is ignored.
					if("abbr".equals(preference)){
						abbrMap1.add(adminLevel);
					}else if("offical".equals(preference)){
						officalMap1.add(adminLevel);
					}
				}
				String countryName = countryConfig.getString(ATTR_NAME);
				ACCountry country = ACCountry.parse(countryName);
				// An unknown country name is reported and skipped, so that country gets no entry
				// in any map.
				if (null == country)
				{
					System.out.println("[ERROR]: error country name: " + countryName);
					continue;
				}
				searchableFieldMap.put(country, list);
				abbrMap.put(country, abbrMap1);
				officalMap.put(country, officalMap1);
				// Equivalent countries receive the same list and set objects, not copies; because
				// put replaces existing entries, a later node naming the same country wins.
				String[] equivalentCountries = countryConfig.getStringArray(ATTR_EQUIVALENT);
				for (String equivalentCounty : equivalentCountries)
				{
					if (StringUtils.isNotEmpty(equivalentCounty))
					{
						ACCountry a2Country = ACCountry.parse(equivalentCounty);
						if (null == a2Country)
						{
							System.out.println("[ERROR]: error country name: " + equivalentCounty);
						}else{
							searchableFieldMap.put(a2Country, list);
							abbrMap.put(a2Country, abbrMap1);
							officalMap.put(a2Country, officalMap1);
						}
					}
				}
			}
			HierarchicalConfiguration topCountyConfig = config.configurationAt(NODE_TOPCOUNTY);
			List<Object> topCountyList = topCountyConfig.getList(NODE_COUNTRY);
			if(CollectionUtils.isNotEmpty(topCountyList)){
				for(Object obj : topCountyList){
					ACCountry country = ACCountry.parse((String)obj);
					if(country!=null){
						topCountySupportedCountryList.add(country);
					}
				}
			}

		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static boolean isEnable(ACCountry country, String field)
	{
		List<Object> list = searchableFieldMap.get(country);

		if (null == list)
		{
			return false;
		}
		// Looks up the lower-cased field, so only lower-case XML values can match; an unknown
		// country gives false.
		return list.contains(field.toLowerCase());
	}
	
	/**
	 * Returns false when the level is marked abbr, true when it is marked offical, and null when
	 * it is in neither set or the country is unknown; abbr wins if a level is in both.
	 */
	public static Boolean isDispalyOfficalName(ACCountry country, String adminLevel){
		Set<Object> abbrMap1 = abbrMap.get(country);
		Set<Object> officalMap1 = officalMap.get(country);
		
		if(abbrMap1!=null&&abbrMap1.contains(adminLevel)){
			return false;
		}else if(officalMap1!=null&&officalMap1.contains(adminLevel)){
			return true;
		}else{
			return null;
		}
	}

	public static String getLowerLevel(ACCountry country, String field)
	{
		List<Object> list = searchableFieldMap.get(country);
		if (null == list)
		{
			return "";
		}
		// For the list [state, county, city], county gives city; city, an unknown field or an
		// unknown country each give an empty string.
		int index = list.indexOf(field.toLowerCase());
		if (index < 0 || index == list.size() - 1)
		{
			return "";
		}
		return (String) list.get(index + 1);
	}

	public static boolean isLowestLevel(ACCountry country, String field)
	{
		List<Object> list = searchableFieldMap.get(country);
		if (null == list)
		{
			return true;
		}
		// An unknown field counts as the lowest level, which matches getLowerLevel returning an
		// empty string for it.
		int index = list.indexOf(field.toLowerCase());
		if (index < 0 || index == list.size() - 1)
		{
			return true;
		}
		return false;
	}
	
	public static Map<ACCountry, List<Object>> getAllSearchableField()
	{
		// Returns the static map itself, so changes made by a caller affect every later lookup.
		return searchableFieldMap;
	}

	/*
	 * true when the country has a searchable county field and is listed under topcounty
	 * */
	public static boolean isSupportedTopCounty(ACCountry country)
	{
		return isEnable(country, AddressSchema.STR_INDEXED_COUNTY.getField()) && topCountySupportedCountryList.contains(country);
	}
}
