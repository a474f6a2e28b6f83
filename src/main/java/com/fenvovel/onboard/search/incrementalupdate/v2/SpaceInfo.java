/*
 * SpaceInfo describes one data space: its code and version, or, from configuration strings, its
 * country, state, admin ids, and state full names paired with languages. getSpaceInfo builds the
 * two-argument form, which leaves every derived field null and every list empty. contains queries
 * the paired lists.
 */
package com.fenvovel.onboard.search.incrementalupdate.v2;

import com.fenvovel.onboard.search.incrementalupdate.v2.util.SpaceInfoUtil.Country;

import java.util.ArrayList;
import java.util.List;

public class SpaceInfo
{
	private static final String ARRAY_SEPARATOR = "!";
	private static final String VALUE_SEPARATOR = ";";
	private static final String ITEM_SEPARATOR = ":";
	private static final String DEFAULT_LANGUAGE = "ENG";
	
	private String spaceCode = null;
	private String version = null;
	
	// Derived attributes from spaceName
	private String countryCode = null;
	private String stateCode = null;
	
	private Country country;	
	
	private List<String> adminIds = new ArrayList<String>();
	private List<String> fullNames = new ArrayList<String>();
	private List<String> languages = new ArrayList<String>();
	
	public SpaceInfo(String spaceName, String version)
	{
		spaceCode = spaceName;
		this.version = version;
	}
	
	/**
	 * Parses configuration strings. A code with "_" yields a country from its first token, or from
	 * its second when the first is "EU"; only the non-EU form sets stateCode. For example,
	 * "USA_CA" gives Country.parse("USA")'s ISO-2 name and state "CA". Any exception is logged,
	 * and the fields set up to that point are kept.
	 */
	public SpaceInfo(String spaceCode, String adminId, String countryName, String stateName)
	{
		try
		{
			this.spaceCode = spaceCode;
			
			if (spaceCode.indexOf("_") != -1)
			{
				String items[] = spaceCode.split("_");
				
				if("EU".equals(items[0]))
				{
					countryCode = Country.parse(items[1]).getIso2Name();
				}
				else
				{
					countryCode = Country.parse(items[0]).getIso2Name();
					stateCode = items[1];
				}
			}
			
			String items[] = adminId.split(ARRAY_SEPARATOR);
			for (String item : items)
			{
				adminIds.add(item);
			}
			
			country = Country.parse(countryName);
			
			// State groups are separated by "!" and names within a group by ";". An optional
			// ":LANG" suffix gives the language; otherwise the name gets "ENG".
			items = stateName.split(ARRAY_SEPARATOR);		
			for (String item : items)
			{
				String values[] = item.split(VALUE_SEPARATOR);
				for (String value : values)
				{
					// languages are defined for some states while some states don't have them
					// e.g., Alabama:ENG, NewMexico, Virginia:ENG 
					if (value.indexOf(ITEM_SEPARATOR) != -1)
					{
						String pair[] = value.split(ITEM_SEPARATOR);						
						fullNames.add(pair[0]);							
						languages.add(pair[1]);
					}
					else
					{
						fullNames.add(value);							
						languages.add(DEFAULT_LANGUAGE);
					}
				}
			}
			
			validate();
		}
		catch (Exception e)
		{
			System.err.println("Error Configuration:[" + spaceCode + "][" + adminId + "][" + countryName + "][" + stateName + "]");
		}
	}
	
	/**
	 * Only logs a warning and never throws, so the object stays usable.
	 */
	private void validate()
	{
		if(languages.size() != fullNames.size())
		{
			System.err.println("WARN! the configuration has some errors." + "[" + fullNames +"] and [" + languages + "]");
		}
	}
	
	/**
	 * Matches a state full name ignoring case; a null lan accepts any language. For example,
	 * contains("alabama", null) is true after parsing "Alabama:ENG".
	 */
	public boolean contains(String state, String lan)
	{
		final int size = fullNames.size();
		
		for(int i = 0; i < size; i++)
		{
			if(fullNames.get(i).equalsIgnoreCase(state))
			{
				if(lan == null || lan.equalsIgnoreCase(languages.get(i)))
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	public String getSpaceName()
	{
		return getSpaceCode();
	}

	public String getSpaceCode()
	{
		return spaceCode;
	}

	public String getCountryCode()
	{
		return countryCode;
	}

	public String getStateCode()
	{
		return stateCode;
	}

	public Country getCountry()
	{
		return country;
	}

	public List<String> getFullNames()
	{
		return fullNames;
	}

	public List<String> getLanguages()
	{
		return languages;
	}
	
	public List<String> getAdminIds()
	{
		return adminIds;
	}
	
	public String getVersion()
	{
		return version;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(256);
		
		sb.append("SpaceCode=").append(spaceCode).append(", ");		
		sb.append("CountryCode=").append(countryCode).append(", ");
		sb.append("StateCode=").append(stateCode).append(", ");				
		sb.append("AdminIds=").append(adminIds).append(", ");
		sb.append("FullNames=").append(fullNames).append(", ");
		sb.append("Languages=").append(languages).append(", ");
		sb.append("Version=").append(version);
		
		return sb.toString();
	}
}
