/*
 * Holds the door ranges of one segment id as a TreeSet of CityRange ordered by city id, with each
 * city holding its zip ranges. Zip ranges reach a city through addZipBlock, which creates the city
 * the first time it is needed.
 */
package com.fenvovel.onboard.index.address.street.door;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/**
 * Door number ranges of a segment, structured as:
 * Door
 * 		CityRange
 * 			ZipRange
 * 				ZipBlock
 */
public class Door
{
	private int id = Integer.MIN_VALUE;
	
	private Set<CityRange> cityRanges = new TreeSet<CityRange>();
	
	
	/**
	 * Get door id (segment id)
	 * @return door id (segment id)
	 */
	public int getId()
	{
		return id;
	}
	
	public Set<CityRange> getCityRanges()
	{
		return cityRanges;
	}
	
	/**
	 * Linear scan over the set; returns null when no entry has this city id.
	 */
	public CityRange getCityRange(int cityId)
	{
		if (null == this.cityRanges)
            this.cityRanges = new TreeSet<CityRange>();
		
		for (CityRange cityRange : this.cityRanges)
			if (cityRange.getCityId() == cityId)
				return cityRange;
		
		return null;
	}
	
	/**
	 * CityRange compares by city id alone, so adding a second entry for a city already present
	 * leaves the first in place and merges nothing.
	 */
	public void addCityRange(CityRange cityRange)
	{
		if (null == this.cityRanges)
            this.cityRanges = new TreeSet<CityRange>();
		this.cityRanges.add(cityRange);
	}
	
	public void addCityRanges(Collection<CityRange> cityRanges)
	{
		if (null == cityRanges)
			cityRanges = new TreeSet<CityRange>();
        this.cityRanges.addAll(cityRanges);
	}
	
	/**
	 * A city created here has no default point; CityRange.add then stores or merges the zip range
	 * by its zip code.
	 */
	public void addZipBlock(int cityId, ZipRange zipRange)
	{
        CityRange cityRange = getCityRange(cityId);
        
        if (null == cityRange)
        {
            cityRange = new CityRange(cityId, null);
            this.cityRanges.add(cityRange);
        }
        
        cityRange.add(zipRange);
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// Format is id|city|city|, with each city followed by "|"; getCityRangeString gives the
		// same text without the leading id.
		sb.append(id).append("|");
		
		for (CityRange cityRange : cityRanges)
			sb.append(cityRange).append("|");
		
		return sb.toString();
	}
	
	public String getCityRangeString()
	{
		StringBuilder sb = new StringBuilder();
		
		for (CityRange cityRange : cityRanges)
		{
			sb.append(cityRange);
			sb.append("|");
		}
		
		return sb.toString();
	}
	
	public void reset()
	{
		id = Integer.MIN_VALUE;
		if (cityRanges != null) 
			cityRanges.clear();
	}
	
	/**
	 * The only method that sets the id; it also clears the cities so the object can be reused for
	 * another segment.
	 */
	public void reset(int id)
	{
		this.id = id;
		if (cityRanges != null) 
			cityRanges.clear();
	}
}
