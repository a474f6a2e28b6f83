/*
 * Mutable holder of Lucene queries for place suggestions: two single queries that stay null until
 * set, and two lists of tiered queries. getTierredPlaceGeoQuery and getTieredPlaceGeoQueryList
 * return the same live list, and both add methods append to it through the first. The list setters
 * replace the list object itself, so a list fetched before a setter call no longer reflects the
 * holder.
 */
package com.fenvovel.onboard.search.autosuggest.datatypes;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.Query;

/** Holds the geo queries used for AutoSuggestion place suggestions:
 * tiered place queries, a nearby query, a loose query and tiered preferred place queries.
 */
public class PlaceSuggestionGeoQuery
{
    private List<Query> tieredPlaceGeoQueryList = new ArrayList<>();
    private Query placeNearbyGeoQuery = null;
    private Query loosePlaceGeoQuery = null;
    private List<Query> tieredPreferredPlaceGeoQueryList = new ArrayList<>();

    public Query getLoosePlaceGeoQuery()
    {
        return loosePlaceGeoQuery;
    }

    public void setLoosePlaceGeoQuery(Query loosePlaceGeoQuery)
    {
        this.loosePlaceGeoQuery = loosePlaceGeoQuery;
    }

    public Query getPlaceNearbyGeoQuery()
    {
        return placeNearbyGeoQuery;
    }

    public void setPlaceNearbyGeoQuery(Query placeNearbyGeoQuery)
    {
        this.placeNearbyGeoQuery = placeNearbyGeoQuery;
    }

    public List<Query> getTierredPlaceGeoQuery()
    {
        return this.tieredPlaceGeoQueryList;
    }

    public void addTieredPlaceGeoQuery(Query tieredPlaceGeoQuery)
    {
        this.getTierredPlaceGeoQuery().add(tieredPlaceGeoQuery);
    }

    /**
     * Appends every element in order; a null argument makes addAll throw NullPointerException.
     */
    public void addTieredPlaceGeoQueryList(List<Query> tieredGeoQueryList)
    {
        this.getTierredPlaceGeoQuery().addAll(tieredGeoQueryList);
    }

    public List<Query> getTieredPlaceGeoQueryList()
    {
        return tieredPlaceGeoQueryList;
    }

    /**
     * Stores the given list itself, so later adds go into the caller's list; passing null makes
     * both add methods throw NullPointerException.
     */
    public void setTieredPlaceGeoQueryList(List<Query> tieredPlaceGeoQueryList)
    {
        this.tieredPlaceGeoQueryList = tieredPlaceGeoQueryList;
    }

    public List<Query> getTieredPreferredPlaceGeoQueryList()
    {
        return tieredPreferredPlaceGeoQueryList;
    }

    public void setTieredPreferredPlaceGeoQueryList(List<Query> tieredPreferredPlaceGeoQueryList)
    {
        this.tieredPreferredPlaceGeoQueryList = tieredPreferredPlaceGeoQueryList;
    }
}
