package com.fenvovel.onboard.commons.datatypes;

import com.fenvovel.onboard.commons.utils.group.SourceGroupPoi;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * POI data class as external POI input
 * 
 * 
 */
public class GroupPOI {
    //geo location
    private GeoPoint location = new GeoPoint();

    //associated category group ids and poi ids under each of the categories
    private Map<Integer, List<String>> groups = new HashMap<Integer, List<String>>();

    /**
     * location starts invalid and both setters run here; groups takes whatever map getGroups
     * returns, with no copy made here.
     */
    public GroupPOI(SourceGroupPoi pSrcGroupPoi){
        // Degrees pass through GeoPoint, so the int getters return truncated 1/100000-degree
        // values.
        location.setLat(pSrcGroupPoi.getLatitude());
        location.setLon(pSrcGroupPoi.getLongitude());
        groups = pSrcGroupPoi.getGroups();
    }

    /**
     * @Description : return latitude of POI in degrees,
     *          for example 31.123g will return 31.123 as new store latlon is degree in int
     * @Parameters:
     * @return
     * @Return type: double
     */
    public double getLat() {
        return this.location.getLat();
    }

    /**
     * @Description : return latitude of POI (with 1/100000 degree),
     *          for example 31.123g will return 3112300 as new store latlon is degree in int
     * @Parameters:
     * @return
     * @Return type: int
     */
    public int getIntLat() {
        return location.getIntLat();
    }

    public void setIntLat(int pIntLat) {
        location.setIntLat(pIntLat);
    }

    /**
     * @Description : return longitude of POI in degrees,
     *          for example -111.111g will return -111.111 as new store latlon is degree in int
     * @Parameters:
     * @return
     * @Return type: double
     */
    public double getLon() {
        return this.location.getLon();
    }

    /**
     * @Description : return the int format of lon
     *          for example -111.111g will return -11111100 as new store latlon is degree in int
     * @Parameters:
     * @return
     * @Return type: int
     */
    public int getIntLon() {
        return this.location.getIntLon();
    }

    public void setIntLon(int pIntLon) {
        location.setIntLon(pIntLon);
    }

    /**
     * @Description : get the category id set which assoiated with this POI
     * @Parameters:
     * @return
     * @Return type: Set<Integer>
     */
    public Set<Integer> getCategoryIds() {

        // This is the map's live key set, so removing from it removes the category from this POI.
        return groups.keySet();
    }

    /**
     * @Description : get the POI ids list which belong to given category
     * @Parameters:
     * @param pCatId
     * @return
     * @Return type: List<String>
     */
    public List<String> getPoiIds(int pCatId) {
        // An unknown category gives an empty list rather than null; a known one gives a read-only
        // view that still follows later changes to the map.
        List<String> poiids = groups.get(pCatId);
        if (poiids != null){
            return Collections.unmodifiableList(poiids);
        } else{
            return Collections.emptyList();
        }
    }

    @Override
    public String toString(){
        return "GroupPOI [lat=" + this.location.getLat() + ", lon=" + this.location.getLon()
        + ", categoryIds=" + this.getCategoryIds().toString()
        + ", groups=" + groups.toString() + "]";
    }
}
