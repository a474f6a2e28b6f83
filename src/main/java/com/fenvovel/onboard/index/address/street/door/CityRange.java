/*
 * Collects one city's door ranges as a map from zip code to ZipRange, plus the city's default
 * point. Ranges added for a zip code already present are merged into the stored ZipRange instead
 * of being kept apart. Ordering, equality and hashing all use only the city id, so in a sorted or
 * hashed set two CityRange objects for the same city count as one element.
 */
package com.fenvovel.onboard.index.address.street.door;

import com.fenvovel.address.common.datatype.GeoCode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.builder.CompareToBuilder;

/**
 * Door number ranges of one city, grouped by zip code, with the city's default point.
 */
public class CityRange implements Comparable<CityRange>
{
	/**
	 * Integer.MIN_VALUE marks an unset city, and reset puts it back.
	 */
	private int cityId = Integer.MIN_VALUE;
	private GeoCode defaultPoint = null;
	private Map<String, ZipRange> zipRangeMap = new HashMap<String, ZipRange>();
	
	public CityRange(){}
	
	public CityRange(int cityId, GeoCode defaultPoint) 
	{
		this.cityId = cityId;
		this.defaultPoint = defaultPoint;
	}
	
	public Iterator<ZipRange> getZipRanges()
	{
		return zipRangeMap.values().iterator();
	}
	
	/**
	 * The first range for a zip code is stored as given; later ones with that zip code go to its
	 * merge, so the stored object is changed in place.
	 */
	public void add(ZipRange range)
	{
		ZipRange zipRange = zipRangeMap.get(range.getZipCode());
		
		if (null == zipRange)
			zipRangeMap.put(range.getZipCode(), range);
		else
			zipRange.merge(range);
	}
	
	public boolean hasZeroZipBlock(String zipCode)
	{
		ZipRange zipRange = zipRangeMap.get(zipCode);
		
		return (null != zipRange && zipRange.hasZeroZipBlock());
	}
	
	public int getCityId() 
	{
		return cityId;
	}
	public GeoCode getDefaultPoint() 
	{
		return defaultPoint;
	}
	public Map<String, ZipRange> getZipRangeMap()
	{
		return zipRangeMap;
	}
	
	public void setDefaultPoint(GeoCode defaultPoint) {
		this.defaultPoint = defaultPoint;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(cityId).append("(");
		
		// With two or more zip ranges each one is wrapped in "^", as in 5(^a^b^) followed by the
		// default point; a single range prints as 5(a).
		String separator = zipRangeMap.size() > 1 ? "^" : "";
		
		sb.append(separator);
		for (Map.Entry<String, ZipRange> entry : zipRangeMap.entrySet())
			sb.append(entry.getValue()).append(separator);
		
		sb.append(")").append(defaultPoint);
		return sb.toString();
	}
	
	/**
	 * A null default point stays null, and a set one becomes GeoCode.invalidPoint. The city id is
	 * the key that orders and identifies this object in sorted and hashed sets, so changing it
	 * here while the object sits in one leaves that set's order stale.
	 */
	public void reset()
	{
		cityId = Integer.MIN_VALUE;
		if (defaultPoint != null)
			defaultPoint = GeoCode.invalidPoint;
		if (zipRangeMap != null)
			zipRangeMap.clear();
	}
	
	/**
	 * Compares two CityRange objects by CityId.
	 * @param cityRange CityRange object to be compared.
	 * @return -1 if cityRange's CityId > MY CityId; 1 if cityRange's CityId < MY CityId; 0 if cityRange's CityId == MY CityId
	 */
	@Override
	public int compareTo(CityRange cityRange)
	{
		CompareToBuilder compareToBuilder = new CompareToBuilder();
		compareToBuilder.append(cityId, cityRange.cityId);
		
		return compareToBuilder.toComparison();
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof CityRange))
			return false;
		
		CityRange objCR = (CityRange) obj;
		
		if (cityId != objCR.cityId)
			return false;
		
		return true;
	}
	
	@Override
	public int hashCode()
	{
		return cityId;
	}


}
