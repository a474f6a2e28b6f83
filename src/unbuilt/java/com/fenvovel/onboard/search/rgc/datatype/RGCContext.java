/*
 * Gathers the working state of one query: the query itself, matching document ids grouped by
 * street region, and the addresses built so far.
 */
package com.fenvovel.onboard.search.rgc.datatype;

import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.helper.StreetRegion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class RGCContext {
	private RGCSearchQuery query;
	/**
	 * Null until setDocsMap or the first addDocIds call.
	 */
	private Map<StreetRegion, Set<Integer>> docsMap;
	private List<GeoCodedAddress> addressList=new ArrayList<GeoCodedAddress>();
	public RGCSearchQuery getQuery() {
		return query;
	}
	public void setQuery(RGCSearchQuery query) {
		this.query = query;
	}
	public Map<StreetRegion, Set<Integer>> getDocsMap() {
		return docsMap;
	}
	public void setDocsMap(Map<StreetRegion, Set<Integer>> docsMap) {
		this.docsMap = docsMap;
	}
	/**
	 * Merges ids into the region's set and creates the map and set on first use; TreeSet keeps ids
	 * sorted without duplicates, so adding [5,3] then [3,7] leaves {3,5,7}.
	 */
	public void addDocIds(StreetRegion key,Collection<Integer> docs){
		if(docsMap==null)
			docsMap=new HashMap<StreetRegion, Set<Integer>>();
		Set<Integer> set=docsMap.get(key);
		if(set==null){
			set=new TreeSet<Integer>();
			docsMap.put(key, set);
		}
		set.addAll(docs);
	}
	public List<GeoCodedAddress> getAddressList() {
		return addressList;
	}
	public void addAddress(GeoCodedAddress address){
		addressList.add(address);
	}
	
}
