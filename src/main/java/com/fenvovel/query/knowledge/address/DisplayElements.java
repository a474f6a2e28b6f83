package com.fenvovel.query.knowledge.address;

/**
 * The parts of an address or POI as they will be shown: each is the display text of one field, or
 * null when the field is absent. The country is held as its ISO2 code. Display rules read and write
 * the fields by name (see DisplayElementsHelper), so every field has a String getter and setter.
 */
public class DisplayElements
{
	private String doorNum;
	private String street;
	private String xStreet;
	private String city;
	private String state;
	private String county;
	private String locality;
	private String subLocality;
	private String neighbourhood;
	private String postalCode;
	private String country;
	private String poiName;
	private String xmark;

	public String getDoorNum()
	{
		return doorNum;
	}

	public void setDoorNum(String doorNum)
	{
		this.doorNum = doorNum;
	}

	public String getStreet()
	{
		return street;
	}

	public void setStreet(String street)
	{
		this.street = street;
	}

	public String getxStreet()
	{
		return xStreet;
	}

	public void setxStreet(String xStreet)
	{
		this.xStreet = xStreet;
	}

	public String getCity()
	{
		return city;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public String getState()
	{
		return state;
	}

	public void setState(String state)
	{
		this.state = state;
	}

	public String getCounty()
	{
		return county;
	}

	public void setCounty(String county)
	{
		this.county = county;
	}

	public String getLocality()
	{
		return locality;
	}

	public void setLocality(String locality)
	{
		this.locality = locality;
	}

	public String getSubLocality()
	{
		return subLocality;
	}

	public void setSubLocality(String subLocality)
	{
		this.subLocality = subLocality;
	}

	public String getNeighbourhood()
	{
		return neighbourhood;
	}

	public void setNeighbourhood(String neighbourhood)
	{
		this.neighbourhood = neighbourhood;
	}

	public String getPostalCode()
	{
		return postalCode;
	}

	public void setPostalCode(String postalCode)
	{
		this.postalCode = postalCode;
	}

	public String getCountry()
	{
		return country;
	}

	public void setCountry(String country)
	{
		this.country = country;
	}

	public String getPoiName()
	{
		return poiName;
	}

	public void setPoiName(String poiName)
	{
		this.poiName = poiName;
	}

	public String getXmark()
	{
		return xmark;
	}

	public void setXmark(String xmark)
	{
		this.xmark = xmark;
	}

	@Override
	public String toString()
	{
		return "DisplayElements [doorNum=" + doorNum + ", street=" + street + ", xStreet=" + xStreet + ", city=" + city + ", state=" + state + ", county=" + county + ", locality=" + locality + ", subLocality=" + subLocality + ", neighbourhood=" + neighbourhood + ", postalCode=" + postalCode + ", country=" + country + ", poiName=" + poiName + ", xmark=" + xmark + "]";
	}
}
