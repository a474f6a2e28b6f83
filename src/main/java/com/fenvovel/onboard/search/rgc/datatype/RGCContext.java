/*
 * Mutable per-request state passed between reverse-geocoding commands. It holds the built search
 * query, matched document ids grouped by street region and by index area, candidate addresses, the
 * boost given to each searched geohash, and nearby-country data. Both id maps are created lazily
 * by their addDocIds overloads, and the getters hand out the live collections rather than copies.
 */
package com.fenvovel.onboard.search.rgc.datatype;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.datatypes.GeoPolygon;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.helper.StreetRegion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RGCContext {

    // Base for DisMaxquery
    private RGCSearchQuery query;
    /**
     * Hits per street region; a non-empty map makes RGCStreetQueryBuildCommand skip building a new
     * query.
     */
    private Map<StreetRegion, List<Integer>> docsMap;
    // for area
    private Map<IndexArea, List<Integer>> docIdMap;
    /**
     * Starts empty and has no setter, so getAddressList never returns null.
     */
    private List<GeoCodedAddress> addressList = new ArrayList<GeoCodedAddress>();
    /**
     * Maps each geohash to its ring boost as set by RGCStreetQueryBuildCommand; smaller rings
     * carry larger values.
     */
    private Map<String, Integer> boostGeoHashes;
    private Collection<ACCountry> nearbyCountries;
    private Collection<ACCountry> nearbyCountriesWithAdminBoundary;
    private GeoPolygon specialAreaAdminBoundary;
    private boolean isInSpecialArea;

    public RGCSearchQuery getQuery() {
        return query;
    }

    public void setQuery(RGCSearchQuery query) {
        this.query = query;
    }

    public Map<StreetRegion, List<Integer>> getDocsMap() {
        return docsMap;
    }

    public void setDocsMap(Map<StreetRegion, List<Integer>> docsMap) {
        this.docsMap = docsMap;
    }

    /**
     * Appends ids to the region's list, creating the map and list on first use; ids already
     * present are added again rather than merged.
     */
    public void addDocIds(StreetRegion sr, Collection<Integer> docIds) {
        if (docsMap == null) {
            docsMap = new HashMap<StreetRegion, List<Integer>>();
        }
        List<Integer> idLists = docsMap.get(sr);
        if (idLists == null) {
            idLists = new ArrayList<>();
            docsMap.put(sr, idLists);
        }

        idLists.addAll(docIds);
    }

    public Map<IndexArea, List<Integer>> getDocIdMap() {
        return docIdMap;
    }

    public void setDocIdMap(Map<IndexArea, List<Integer>> docIdMap) {
        this.docIdMap = docIdMap;
    }

    /**
     * Same lazy append as the street-region overload, keyed by index area.
     */
    public void addDocIds(IndexArea area, Collection<Integer> docIds) {
        if (docIdMap == null) {
            docIdMap = new HashMap<IndexArea, List<Integer>>();
        }
        List<Integer> idLists = docIdMap.get(area);
        if (idLists == null) {
            idLists = new ArrayList<Integer>();
            docIdMap.put(area, idLists);
        }

        idLists.addAll(docIds);
    }

    public List<GeoCodedAddress> getAddressList() {
        return addressList;
    }

    public void addAddress(GeoCodedAddress address) {
        addressList.add(address);
    }

    public Map<String, Integer> getBoostGeoHashes() {
        return boostGeoHashes;
    }

    public void setBoostGeoHashes(Map<String, Integer> boostGeoHashes) {
        this.boostGeoHashes = boostGeoHashes;
    }

    public Collection<ACCountry> getNearbyCountries() {
        return nearbyCountries;
    }

    public void setNearbyCountries(Collection<ACCountry> nearbyCountries) {
        this.nearbyCountries = nearbyCountries;
    }

    public Collection<ACCountry> getNearbyCountriesWithAdminBoundary() {
        return nearbyCountriesWithAdminBoundary;
    }

    public void setNearbyCountriesWithAdminBoundary(
            Collection<ACCountry> nearbyCountriesWithAdminBoundary) {
        this.nearbyCountriesWithAdminBoundary = nearbyCountriesWithAdminBoundary;
    }

    public GeoPolygon getSpecialAreaAdminBoundary() {
        return specialAreaAdminBoundary;
    }

    public void setSpecialAreaAdminBoundary(GeoPolygon specialAreaAdminBoundary) {
        this.specialAreaAdminBoundary = specialAreaAdminBoundary;
    }

    public boolean isInSpecialArea() {
        return isInSpecialArea;
    }

    public void setInSpecialArea(boolean isInSpecialArea) {
        this.isInSpecialArea = isInSpecialArea;
    }

    /**
     * Compares counts only, not members. Example: 3 nearby countries with 2 having a boundary
     * gives true, while 3 and 3 gives false. Null nearby countries gives false, and a null
     * boundary set means any nearby country counts.
     */
    public boolean existNearByCountriesWithNoAdminBoundary() {
        if (nearbyCountries == null) {
            return false;
        } else if (nearbyCountriesWithAdminBoundary == null) {
            return nearbyCountries.size() > 0;
        } else {
            return nearbyCountries.size() - nearbyCountriesWithAdminBoundary.size() > 0;
        }
    }

}
