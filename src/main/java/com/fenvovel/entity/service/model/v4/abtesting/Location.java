/*
 * Data holder for the location conditions: lists of polygons, country area strings and state
 * areas. Any list may be null when unset, and the accessors store and return the given lists
 * without copying them.
 */
package com.fenvovel.entity.service.model.v4.abtesting;

import java.util.List;

public class Location
{
    private List<Polygon> polygons;
    private List<String>  countryAreas;
    private List<StateArea>  stateAreas;

    public List<Polygon> getPolygons()
    {
        return polygons;
    }

    public void setPolygons(List<Polygon> polygons)
    {
        this.polygons = polygons;
    }

    public List<String> getCountryAreas()
    {
        return countryAreas;
    }

    public void setCountryAreas(List<String> countryAreas)
    {
        this.countryAreas = countryAreas;
    }


    public List<StateArea> getStateAreas()
    {
        return stateAreas;
    }

    public void setStateAreas(List<StateArea> stateAreas)
    {
        this.stateAreas = stateAreas;
    }

}
