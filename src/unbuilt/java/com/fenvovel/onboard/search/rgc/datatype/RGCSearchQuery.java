/*
 * Carries a Lucene query together with the street regions and country it applies to.
 */
package com.fenvovel.onboard.search.rgc.datatype;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.search.address.helper.StreetRegion;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.Query;

public class RGCSearchQuery{
	private Query luceneQuery;
	/**
	 * Starts empty and is returned live by getStreetRegions, so callers see each region added
	 * later.
	 */
	private List<StreetRegion> streetRegions=new ArrayList<StreetRegion>();
	private ACCountry country;
	public Query getLuceneQuery() {
		return luceneQuery;
	}
	public void setLuceneQuery(Query luceneQuery) {
		this.luceneQuery = luceneQuery;
	}
	public List<StreetRegion> getStreetRegions() {
		return streetRegions;
	}
	/**
	 * Both add methods skip null input and append rather than replace.
	 */
	public void addStreetRegions(List<StreetRegion> streetRegions) {
		if(streetRegions!=null)
			this.streetRegions.addAll(streetRegions);
	}
	public void addStreetRegions(StreetRegion streetRegion) {
		if(streetRegion!=null)
			this.streetRegions.add(streetRegion);
	}
	public ACCountry getCountry() {
		return country;
	}
	public void setCountry(ACCountry country) {
		this.country = country;
	}
}
