/*
 * Carries one address search from the code that assembles it to the code that runs it: a Lucene
 * query with optional door and geohash queries, the street regions and the street and door index
 * areas gathered for it, the searcher to run on, a type string, a number and two flags. It only
 * stores values, with defaults and null-skipping adders, so setters and adders can be called in
 * any order.
 */
package com.fenvovel.onboard.search.address.lucene;

import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.search.address.helper.StreetRegion;
import com.fenvovel.onboard.search.searchers.AbstractSearcher;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.search.Query;

public class AddressSearchQuery {
	private Query luceneQuery;
	/**
	 * All three sets start empty and the single-item adders skip null, so the getters never return
	 * null; the getters hand back the live sets, so a caller's edits change this query.
	 */
	private Set<StreetRegion> subRegions = new HashSet<>();
	private Set<IndexArea> streetAreas = new HashSet<>();
	private Set<IndexArea> doorAreas = new HashSet<>();
	private String type;
	private boolean requestDoor;
	private AbstractSearcher indexSearcher;
	private Query doorQuery;
	private Query geoHashQuery;
	/**
	 * Stays Integer.MAX_VALUE until setNumber is called; requestDoor and the recall flag both
	 * start false.
	 */
	private int number = Integer.MAX_VALUE;
	private boolean isRecallCntRestricted = false;

	public boolean isRecallCntRestricted() {
		return isRecallCntRestricted;
	}

	public void setRecallCntRestricted(boolean recallCntRestricted) {
		isRecallCntRestricted = recallCntRestricted;
	}

	public Query getLuceneQuery() {
		return luceneQuery;
	}

	public void setLuceneQuery(Query luceneQuery) {
		this.luceneQuery = luceneQuery;
	}

	public Set<StreetRegion> getStreetRegions() {
		return this.subRegions;
	}

	public void addStreetRegion(StreetRegion subRegion) {
		if (null != subRegion) {
			this.subRegions.add(subRegion);
		}
	}

	/**
	 * A null collection is ignored, but null elements inside a non-null collection are added as
	 * they are, unlike the single-item adder.
	 */
	public void addStreetRegion(Collection<StreetRegion> subRegions) {
		if (subRegions != null) {
			this.subRegions.addAll(subRegions);
		}
	}

	public Set<IndexArea> getStreetAreass() {
		return streetAreas;
	}

	public void addStreetArea(IndexArea targetStreetArea) {
		if (null != targetStreetArea) {
			this.streetAreas.add(targetStreetArea);
		}
	}

	/**
	 * Same null handling as addStreetRegion: a null collection is skipped, null elements in it are
	 * kept.
	 */
	public void addStreetAreas(Collection<IndexArea> streetAreas) {
		if (streetAreas != null) {
			this.streetAreas.addAll(streetAreas);
		}
	}

	public Set<IndexArea> getDoorAreass() {
		return doorAreas;
	}

	public void addDoorArea(IndexArea targetStreetArea) {
		if (null != targetStreetArea) {
			this.doorAreas.add(targetStreetArea);
		}
	}

	/**
	 * Adds to the door set only; the street set is left unchanged.
	 */
	public void addDoorAreas(Collection<IndexArea> doorAreas) {
		if (doorAreas != null) {
			this.doorAreas.addAll(doorAreas);
		}
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public AbstractSearcher getIndexSearcher() {
		return indexSearcher;
	}

	public void setIndexSearcher(AbstractSearcher indexSearcher) {
		this.indexSearcher = indexSearcher;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

    public Query getDoorQuery() {
        return doorQuery;
    }

    public void setDoorQuery(Query doorQuery) {
        this.doorQuery = doorQuery;
    }

    public Query getGeoHashQuery() {
        return geoHashQuery;
    }

    public void setGeoHashQuery(Query geoHashQuery) {
        this.geoHashQuery = geoHashQuery;
    }

    public boolean isRequestDoor() {
        return requestDoor;
    }

    public void setRequestDoor(boolean requestDoor) {
        this.requestDoor = requestDoor;
    }
}
