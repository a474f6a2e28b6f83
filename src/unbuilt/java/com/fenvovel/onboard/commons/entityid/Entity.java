/*
 * Mutable holder for one address id: the resolved address, its id and data set name, the result
 * and search coordinates, an RGC flag, a template type, the user's original input and the query
 * text. Base64KeyValueAddressIdCoder reads these fields to build the key-value id and fills them
 * back through the setters on decode.
 */
package com.fenvovel.onboard.commons.entityid;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.datatypes.Address;

public class Entity {
	private Address address;
	private String id;
	private String dataSet;
	private GeoCode geoCode;
	private GeoCode searchLocation;
	/**
	 * Defaults to false. The coder always encodes it as "true" or "false", so decoded entities
	 * carry it explicitly.
	 */
	private boolean isRGC;
	private String templateType;
	/**
	 * The address as the user typed it. The coder stores it under i_-prefixed keys, apart from the
	 * address field.
	 */
	private Address originalInput;
	private String query;

	public Entity() {
		
	}
	
	public Entity(String id) {
		super();
		this.id = id;
	}
	
	
	public Entity(Address address) {
		super();
		this.address = address;
	}
	
	public Entity(Address address, String dataSet) {
		super();
		this.address = address;
		this.dataSet = dataSet;
	}
	
	public Entity(Address address, String dataSet, GeoCode geoCode) {
		super();
		this.address = address;
		this.dataSet = dataSet;
		this.geoCode = geoCode;
	}

	public Address getAddress() {
		return address;
	}

	
	public void setAddress(Address address) {
		this.address = address;
	}

	public String getDataSet() {
		return dataSet;
	}

	public void setDataSet(String dataSet) {
		this.dataSet = dataSet;
	}

	public GeoCode getGeoCode() {
		return geoCode;
	}

	public void setGeoCode(GeoCode geoCode) {
		this.geoCode = geoCode;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	public boolean isRGC() {
		return isRGC;
	}
	public void setRGC(boolean isRGC) {
		this.isRGC = isRGC;
	}

	public GeoCode getSearchLocation() {
		return searchLocation;
	}

	public void setSearchLocation(GeoCode searchLocation) {
		this.searchLocation = searchLocation;
	}

	public String getTemplateType() {
		return templateType;
	}

	public void setTemplateType(String templateType) {
		this.templateType = templateType;
	}
	
	public Address getOriginalInput() {
		return originalInput;
	}

	public void setOriginalInput(Address originalInput) {
		this.originalInput = originalInput;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}
}
