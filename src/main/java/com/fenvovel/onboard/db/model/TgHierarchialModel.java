/*
 * Base for models placed in an administrative hierarchy: a country and a state, then county, city,
 * locality, sublocality and neighbourhood lists, along with postal codes and outer and inner
 * boundary point lists. Subclasses such as TgStreet inherit these fields and the status from
 * TgModel. Every accessor stores or returns the reference it is given, with no copying or checks.
 */
package com.fenvovel.onboard.db.model;

import com.google.gson.annotations.SerializedName;
import com.fenvovel.address.common.datatype.ACCountry;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.postgis.Point;

public abstract class TgHierarchialModel extends TgModel {

	/**
	 * Country starts null, unlike state and the lists below, which start as an empty TgAdmin and
	 * empty ArrayLists, so their getters return non-null values until a setter passes null.
	 */
	protected TgAdmin country;
	protected TgAdmin state = new TgAdmin();
	protected List<TgAdmin> countyList = new ArrayList<>();
	protected List<TgAdmin> cityList = new ArrayList<>();
	protected List<TgAdmin> localityList = new ArrayList<>();
	protected List<TgAdmin> subLocalityList = new ArrayList<>();
	protected List<TgAdmin> neighbourhoodList = new ArrayList<>();
	
	protected String postalCode;
	/**
	 * Two separate postal code lists are kept; both start empty and are filled independently
	 * through their own setters.
	 */
	protected List<TgRichPostalCode> richPostalCodeList = new ArrayList<>();
	protected List<TgRichPostalCode> richPostalCodeLatList = new ArrayList<>();
	
	/**
	 * Read by Gson from the accountry key; the other fields here carry no annotation and map by
	 * field name.
	 */
	@SerializedName("accountry")
	protected ACCountry acCountry;
	
	// x: longitude y:latitude
	protected List<LinkedList<Point>> outerSegments;
	/**
	 * Each inner LinkedList is an ordered run of PostGIS points, like the outer segments; both
	 * lists start null rather than empty.
	 */
	protected List<LinkedList<Point>> innerSegments;

	public List<LinkedList<Point>> getOuterSegments() {
		return outerSegments;
	}

	public void setOuterSegments(List<LinkedList<Point>> outerSegments) {
		this.outerSegments = outerSegments;
	}

	public List<LinkedList<Point>> getInnerSegments() {
		return innerSegments;
	}

	public void setInnerSegments(List<LinkedList<Point>> innerSegments) {
		this.innerSegments = innerSegments;
	}

	public TgAdmin getCountry() {
		return country;
	}

	public void setCountry(TgAdmin country) {
		this.country = country;
	}

	public TgAdmin getState() {
		return state;
	}

	public void setState(TgAdmin state) {
		this.state = state;
	}

	public List<TgAdmin> getCountyList() {
		return countyList;
	}

	public void setCountyList(List<TgAdmin> countyList) {
		this.countyList = countyList;
	}

	public List<TgAdmin> getCityList() {
		return cityList;
	}

	public void setCityList(List<TgAdmin> cityList) {
		this.cityList = cityList;
	}

	public List<TgAdmin> getLocalityList() {
		return localityList;
	}

	public void setLocalityList(List<TgAdmin> localityList) {
		this.localityList = localityList;
	}

	public List<TgAdmin> getSubLocalityList() {
		return subLocalityList;
	}

	public void setSubLocalityList(List<TgAdmin> subLocalityList) {
		this.subLocalityList = subLocalityList;
	}

	public List<TgAdmin> getNeighbourhoodList() {
		return neighbourhoodList;
	}

	public void setNeighbourhoodList(List<TgAdmin> neighbourhoodList) {
		this.neighbourhoodList = neighbourhoodList;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public List<TgRichPostalCode> getRichPostalCodeList() {
		return richPostalCodeList;
	}

	public void setRichPostalCodeList(List<TgRichPostalCode> richPostalCodeList) {
		this.richPostalCodeList = richPostalCodeList;
	}

	public List<TgRichPostalCode> getRichPostalCodeLatList() {
		return richPostalCodeLatList;
	}

	public void setRichPostalCodeLatList(
			List<TgRichPostalCode> richPostalCodeLatList) {
		this.richPostalCodeLatList = richPostalCodeLatList;
	}

	public ACCountry getAcCountry() {
		return acCountry;
	}

	public void setAcCountry(ACCountry acCountry) {
		this.acCountry = acCountry;
	}
	
}
