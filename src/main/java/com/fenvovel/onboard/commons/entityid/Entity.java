package com.fenvovel.onboard.commons.entityid;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.datatypes.Address;

/**
 * Represents a entity: address, latlon, etc...
 * 
 */
public class Entity {

	/**
	 * This is what Base64KeyValueAddressIdCoder encodes and decodes; any field may be null, and a
	 * decoded entity always has an address.
	 */
	private Address address;
	private String id;
	private String dataSet;
	private GeoCode geoCode;
	/**
	 * Kept apart from geoCode; the coder stores it under its own keys "slt" and "sln".
	 */
	private GeoCode searchLocation;
	/**
	 * Defaults to false; the coder writes it on every encode.
	 */
	private boolean isRGC;

	/**
	 * Default constructor.
	 */
	public Entity() {

	}

	/**
	 * Constructor. Use this when we only have the id.
	 * 
	 * @param id
	 *            the entity id.
	 */
	public Entity(String id) {
		// Only the id is set; address, data set and both locations stay null, so encoding writes
		// little beyond the id and rgc pairs.
		this.id = id;
	}

	/**
	 * Constructor. Use this when we don't have lat/lon but only address.
	 * 
	 * @param address
	 *            the address.
	 */
	public Entity(Address address) {
		this.address = address;
	}

	/**
	 * Constructor.
	 * 
	 * @param address
	 *            the address.
	 * @param dataSet
	 *            the geo code data set.
	 */
	public Entity(Address address, String dataSet) {
		this.address = address;
		this.dataSet = dataSet;
	}

	/**
	 * Constructor.
	 * 
	 * @param address
	 *            the address.
	 * @param dataSet
	 *            the geo code data set.
	 * @param geoCode
	 *            the geo code.
	 */
	public Entity(Address address, String dataSet, GeoCode geoCode) {
		this.address = address;
		this.dataSet = dataSet;
		this.geoCode = geoCode;
	}

	/**
	 * get the address.
	 * 
	 * @return the address.
	 */
	public Address getAddress() {
		return address;
	}

	/**
	 * set the address.
	 * 
	 * @param address
	 *            the address.
	 */
	public void setAddress(Address address) {
		this.address = address;
	}

	/**
	 * get the geo code data set.
	 * 
	 * @return the geo code data set.
	 */
	public String getDataSet() {
		return dataSet;
	}

	/**
	 * set the geo code data set.
	 * 
	 * @param dataSet
	 *            the geo code data set.
	 */
	public void setDataSet(String dataSet) {
		this.dataSet = dataSet;
	}

	/**
	 * get the geo code.
	 * 
	 * @return the geo code.
	 */
	public GeoCode getGeoCode() {
		return geoCode;
	}

	/**
	 * set the geo code.
	 * 
	 * @param geoCode
	 *            the geo code.
	 */
	public void setGeoCode(GeoCode geoCode) {
		this.geoCode = geoCode;
	}

	/**
	 * get the id.
	 * 
	 * @return the id.
	 */
	public String getId() {
		return id;
	}

	/**
	 * set the id.
	 * 
	 * @param id
	 *            the id.
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * get the flag of reverse geo code.
	 * 
	 * @return true if it is reverse geo code
	 */
	public boolean isRGC() {
		return isRGC;
	}

	/**
	 * set the flag of reverse geo code.
	 * 
	 * @param isRGC
	 *            the flag of reverse geo code
	 */
	public void setRGC(boolean isRGC) {
		this.isRGC = isRGC;
	}

	public GeoCode getSearchLocation() {
		return searchLocation;
	}

	public void setSearchLocation(GeoCode searchLocation) {
		this.searchLocation = searchLocation;
	}

}
