/*
 * Holds one postal address as a Gson-mapped data object. SerializedName fixes the JSON keys, while
 * fields without it, such as suite, locality or city, use their Java names. Besides the usual
 * address parts it carries navigation data (house number, street and coordinates), ids for the
 * address and a cross address, per-source scores, translated names, door-number ranges and address
 * lines. Access is mostly through getters and setters; addTranslateName and addNavCoordinate
 * create their list on first use, while addScore relies on scores already holding a list.
 */
package com.fenvovel.entity.service.model.common;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Address
{
    @SerializedName("formatted_address")
    private String formattedAddress;

    @SerializedName("house_number")
    private String houseNumber;

    private String suite;

    @SerializedName("sub_street")
    private String subStreet;

    private Street street;

    @SerializedName("cross_street")
    private Street crossStreet;

    @SerializedName("sub_locality")
    private String subLocality;

    private String locality;

    private String city;

    private String county;

    private String state;

    private String country;

    @SerializedName("postal_code")
    private String postalCode;

    @SerializedName("geo_coordinates")
    private GeoPoint geoCoordinates;
    

    @SerializedName("data_source")
    private String dataSource;

    /**
     * Starts as an empty list so addScore can append without creating it; setScores replaces the
     * list outright, so later calls to addScore append to whatever list was passed in.
     */
    @SerializedName("scores")
    private List<NameValue> scores = new ArrayList<NameValue>();
    
    /**
     * Unlike most keys here, this JSON name is camelCase, so it is written and read as
     * doorNumberRanges.
     */
    @SerializedName("doorNumberRanges")	
    private List<DoorNumberRange> doorNumberRanges;

    /**
     * Initialized like scores, yet addTranslateName still creates a new list if a setter has left
     * this field null.
     */
    @SerializedName("translate_names")
    private List<NameValue> translateNames = new ArrayList<NameValue>();

    
    @SerializedName("address_id")
    private String addressId;
    
    @SerializedName("cross_address_id")
    private String crossAddressId;
    
    @SerializedName("nav_house_number")
    private String navHouseNumber;
    
    /**
     * Kept apart from street, so the navigation street and the displayed street can differ for the
     * same address.
     */
    @SerializedName("nav_street")
    private Street navStreet;
    
    /**
     * Stays null until set or until addNavCoordinate creates it, so callers of getNavCoordinates
     * must handle null.
     */
    @SerializedName("nav_coordinates")
    private List<GeoPoint> navCoordinates;

    
    /**
     * Has no initializer and no add method; it is null unless setAddressLines is called or the
     * JSON supplies it.
     */
    @SerializedName("address_lines")	
    private List<String> addressLines;
    
	public String getFormattedAddress() {
		return formattedAddress;
	}

	public void setFormattedAddress(String formattedAddress) {
		this.formattedAddress = formattedAddress;
	}

	public String getHouseNumber() {
		return houseNumber;
	}

	public void setHouseNumber(String houseNumber) {
		this.houseNumber = houseNumber;
	}

	public String getSuite() {
		return suite;
	}

	public void setSuite(String suite) {
		this.suite = suite;
	}

	public String getSubStreet() {
		return subStreet;
	}

	public void setSubStreet(String subStreet) {
		this.subStreet = subStreet;
	}

	public Street getStreet() {
		return street;
	}

	public void setStreet(Street street) {
		this.street = street;
	}

	public Street getCrossStreet() {
		return crossStreet;
	}

	public void setCrossStreet(Street crossStreet) {
		this.crossStreet = crossStreet;
	}

	public String getSubLocality() {
		return subLocality;
	}

	public void setSubLocality(String subLocality) {
		this.subLocality = subLocality;
	}

	public String getLocality() {
		return locality;
	}

	public void setLocality(String locality) {
		this.locality = locality;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCounty() {
		return county;
	}

	public void setCounty(String county) {
		this.county = county;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public GeoPoint getGeoCoordinates() {
		return geoCoordinates;
	}

	public void setGeoCoordinates(GeoPoint geoCoordinates) {
		this.geoCoordinates = geoCoordinates;
	}

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Returns the live list, so a caller's changes to it show up in this address.
	 */
	public List<NameValue> getScores() {
		return scores;
	}
	/**
	 * Null scores are skipped, so this method never puts a null entry into the list.
	 */
	public void addScore(NameValue score) {
		if(score != null){
		this.scores.add(score);
		}
	}

	public List<DoorNumberRange> getDoorNumberRanges() {
		return doorNumberRanges;
	}

	public void setDoorNumberRanges(List<DoorNumberRange> doorNumberRanges) {
		this.doorNumberRanges = doorNumberRanges;
	}

	public void setScores(List<NameValue> scores) {
		this.scores = scores;
	}

	public List<NameValue> getTranslateNames() {
		return translateNames;
	}

	public void setTranslateNames(List<NameValue> translateNames) {
		this.translateNames = translateNames;
	}
	
	/**
	 * Unlike addScore, this does not check its argument, so a null name is appended as an entry.
	 */
	public void addTranslateName(NameValue translateName)
	{
		if(this.translateNames == null)
		{
			this.translateNames = new ArrayList<NameValue>();
		}
		this.translateNames.add(translateName);
	}

    public String getAddressId()
    {
        return addressId;
    }

    public void setAddressId(String addressId)
    {
        this.addressId = addressId;
    }

    public String getCrossAddressId()
    {
        return crossAddressId;
    }

    public void setCrossAddressId(String crossAddressId)
    {
        this.crossAddressId = crossAddressId;
    }

    public String getNavHouseNumber()
    {
        return navHouseNumber;
    }

    public void setNavHouseNumber(String navHouseNumber)
    {
        this.navHouseNumber = navHouseNumber;
    }

    public Street getNavStreet()
    {
        return navStreet;
    }

    public void setNavStreet(Street navStreet)
    {
        this.navStreet = navStreet;
    }

    public List<GeoPoint> getNavCoordinates()
    {
        return navCoordinates;
    }

    public void setNavCoordinates(List<GeoPoint> navCoordinates)
    {
        this.navCoordinates = navCoordinates;
    }

	/**
	 * Creates the list on the first call, then appends; a null coordinate is appended as given.
	 */
	public void addNavCoordinate(GeoPoint navCoordinate) {
		if(this.navCoordinates == null){
			this.navCoordinates = new ArrayList<GeoPoint>();
		}
		this.navCoordinates.add(navCoordinate);
	}

	public List<String> getAddressLines() {
		return addressLines;
	}

	public void setAddressLines(List<String> addressLines) {
		this.addressLines = addressLines;
	}
}
