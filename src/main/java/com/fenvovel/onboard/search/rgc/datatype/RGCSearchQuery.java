/*
 * Carries what a reverse-geocoding search runs: the Lucene query, the street regions and index
 * areas to run it against, and an optional country. Both lists start empty. The add methods
 * append, ignore null input and keep duplicates, and the getters return the live lists.
 */
package com.fenvovel.onboard.search.rgc.datatype;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.search.address.helper.StreetRegion;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.Query;

public class RGCSearchQuery {
    /**
     * Set by RGCStreetQueryBuildCommand to its DisjunctionMaxQuery of geohash clauses.
     */
    private Query luceneQuery;
    private List<StreetRegion> streetRegions = new ArrayList<>();
    private List<IndexArea> areaList = new ArrayList<IndexArea>();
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

    public void addStreetRegions(List<StreetRegion> streetRegions) {
        if (streetRegions != null) {
            this.streetRegions.addAll(streetRegions);
        }
    }

    public void addStreetRegions(StreetRegion streetRegion) {
        if (streetRegion != null) {
            this.streetRegions.add(streetRegion);
        }
    }

    public List<IndexArea> getAreas() {
        return areaList;
    }

    /**
     * Appends in the given order; a null list is ignored.
     */
    public void addAreas(List<IndexArea> areaList) {
        if (areaList != null) {
            this.areaList.addAll(areaList);
        }
    }

    public void addArea(IndexArea area) {
        if (area != null) {
            this.areaList.add(area);
        }
    }

    public ACCountry getCountry() {
        return country;
    }

    public void setCountry(ACCountry country) {
        this.country = country;
    }
}
