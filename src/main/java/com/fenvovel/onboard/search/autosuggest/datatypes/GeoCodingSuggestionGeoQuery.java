/*
 * Mutable holder of Lucene queries: three single queries that stay null until set, and two tiered
 * lists that start empty and that this class only appends to. The getters return the live lists,
 * so a caller adding to a returned list changes this holder. Nothing here builds, validates or
 * runs a query.
 */
package com.fenvovel.onboard.search.autosuggest.datatypes;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

/**
 * Holds the geo queries used for AutoSuggestion geocoding suggestions:
 * local and loose address queries, a local admin query, and tiered address and admin query lists.
 */
public class GeoCodingSuggestionGeoQuery
{

    private Query localAddressGeoQuery = null;
    private Query looseAddressGeoQuery = null;
    private Query localAdminGeoQuery = null;

    private List<Query> tieredAddressGeoQueryList = new ArrayList<>();
    private List<Query> tieredAdminGeoQueryList = new ArrayList<>();

    public Query getLocalAddressGeoQuery()
    {
        return localAddressGeoQuery;
    }

    public void setLocalAddressGeoQuery(Query query)
    {
        this.localAddressGeoQuery = query;
    }

    public Query getLooseAddressGeoQuery()
    {
        return looseAddressGeoQuery;
    }

    public void setLooseAddressGeoQuery(Query looseAddressGeoQuery)
    {
        this.looseAddressGeoQuery = looseAddressGeoQuery;
    }

    /**
     * Unlike the other getters this never returns null. With no admin query set it returns a new,
     * empty BooleanQuery, and a fresh one on each call, so two calls never return the same object.
     */
    public Query getLocalAdminGeoQuery()
    {
        if(this.localAdminGeoQuery != null)
        {
            return localAdminGeoQuery;
        }

        return new BooleanQuery();
    }

    public void setLocalAdminGeoQuery(Query query)
    {
        this.localAdminGeoQuery = query;
    }

    public List<Query> getTieredAddressGeoQuery()
    {
        return tieredAddressGeoQueryList;
    }

    /**
     * Appends through the getter to the same live list; duplicates and null entries are kept as
     * given.
     */
    public void addTieredAddressGeoQuery(Query addressQuery)
    {
        this.getTieredAddressGeoQuery().add(addressQuery);
    }

    public void addTieredAddressGeoQueryList(List<Query> tieredAddressGeoQueryList)
    {
        this.getTieredAddressGeoQuery().addAll(tieredAddressGeoQueryList);
    }

    public List<Query> getTieredAdminGeoQueryList()
    {
        return tieredAdminGeoQueryList;
    }

    public void addTieredAdminGeoQuery(Query adminQuery)
    {
        this.getTieredAdminGeoQueryList().add(adminQuery);
    }

    public void addTieredAdminGeoQueryList(List<Query> tieredAdminGeoQueryList)
    {
        this.getTieredAdminGeoQueryList().addAll(tieredAdminGeoQueryList);
    }
}
