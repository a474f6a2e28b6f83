/*
 * Plain holder for a country, an index area and a list of anchor points. The no-argument and
 * single-argument constructors leave the other fields null, and setters can fill or replace any
 * field later. The anchor list reference is stored as given.
 */
package com.fenvovel.query.knowledge.cqu;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;

import java.util.List;

public class IdentifiedLocation {
    private ACCountry country;
    private IndexArea indexArea;
    private List<GeoCode> anchorPointList;
    
    public IdentifiedLocation() {
    }
    
    /**
     * Sets only the index area; country and anchor points stay null.
     */
    public IdentifiedLocation(IndexArea indexArea) {
        this.indexArea = indexArea;
    }
    
    public IdentifiedLocation(ACCountry country, IndexArea indexArea, List<GeoCode> anchorPointList) {
        this.country = country;
        this.indexArea = indexArea;
        this.anchorPointList = anchorPointList;
    }
    
    public ACCountry getCountry() {
        return country;
    }
    public void setCountry(ACCountry country) {
        this.country = country;
    }
    public IndexArea getIndexArea() {
        return indexArea;
    }
    public void setIndexArea(IndexArea indexArea) {
        this.indexArea = indexArea;
    }
    public List<GeoCode> getAnchorPointList() {
        return anchorPointList;
    }
    public void setAnchorPointList(List<GeoCode> anchorPointList) {
        this.anchorPointList = anchorPointList;
    }
        
}
