/*
 * Mutable holder for where a request is located: a raw country string beside a resolved ACCountry,
 * admin entries for city, county, locality and sub-locality, a normalized state name, a postal
 * code and a language. Every field starts null and has a plain getter and setter with no
 * validation. Nothing links country to acCountry, so setting one leaves the other unchanged.
 */
package com.fenvovel.onboard.commons.request;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.datatype.address.PostalCode;

public class LocationContext
{
	/**
	 * Protected, unlike the other fields, so subclasses and classes in this package can use it
	 * directly.
	 */
	protected String country;
	private Admin city;
	private Admin locality;
	private Admin subLocality;
	private Admin county;
	private NormalizeName state;
	private ACCountry acCountry;
	private PostalCode postalcode;
	private ACLanguage language;
	
	public String getCountry()
	{
		return country;
	}
	public void setCountry(String country)
	{
		this.country = country;
	}
	public Admin getCity()
	{
		return city;
	}
	public void setCity(Admin city)
	{
		this.city = city;
	}
	public Admin getLocality()
	{
		return locality;
	}
	public void setLocality(Admin locality)
	{
		this.locality = locality;
	}
	public Admin getSubLocality()
	{
		return subLocality;
	}
	public void setSubLocality(Admin subLocality)
	{
		this.subLocality = subLocality;
	}
	public Admin getCounty()
	{
		return county;
	}
	public void setCounty(Admin county)
	{
		this.county = county;
	}
	public NormalizeName getState()
	{
		return state;
	}
	public void setState(NormalizeName state)
	{
		this.state = state;
	}
	public ACCountry getAcCountry()
	{
		return acCountry;
	}
	public void setAcCountry(ACCountry acCountry)
	{
		this.acCountry = acCountry;
	}
	public PostalCode getPostalcode()
	{
		return postalcode;
	}
	public void setPostalcode(PostalCode postalcode)
	{
		this.postalcode = postalcode;
	}
	public ACLanguage getLanguage()
	{
		return language;
	}
	public void setLanguage(ACLanguage language)
	{
		this.language = language;
	}
}
