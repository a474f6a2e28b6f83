/*
 * Holds per-request state for place discovery: the discovery type, query languages, nearby
 * countries and personalization info. Getters and setters are mostly plain, but query languages
 * fall back to a default and nearby countries are copied into a set, and an empty input leaves the
 * old value unchanged.
 */
package com.fenvovel.onboard.search.places;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.search.personalization.data.PersonalizationInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @attribute
 * Place discover type context
 * */
public class PlaceDiscoverContext {

    /**
     * The two kinds of discovery a request can ask for.
     */
    public static enum PlaceDiscoverType {
        CATEGORY, CHAIN
    }

    /**
     * Shared by all instances and fixed-size, since Arrays.asList does not allow adding or
     * removing.
     */
    private static Collection<String> DEFAULT_QUERY_LANG = Arrays.asList(new String[]{"ENG"});
    private PlaceDiscoverContext.PlaceDiscoverType placeDiscoverType;
    private Collection<String> queryLangs;
    private Collection<ACCountry> nearByCountries;
    private PersonalizationInfo personalizationInfo;

    public PlaceDiscoverContext() {
    }

    public PlaceDiscoverContext.PlaceDiscoverType getPlaceDiscoverType() {
        return this.placeDiscoverType;
    }

    public void setPlaceDiscoverType(PlaceDiscoverContext.PlaceDiscoverType placeDiscoverType) {
        this.placeDiscoverType = placeDiscoverType;
    }

    public Collection<String> getQueryLangs() {
        // A null or empty value yields the default, so setQueryLangs with an empty list still
        // returns a one-element collection.
        return this.queryLangs != null && !this.queryLangs.isEmpty() ? this.queryLangs : DEFAULT_QUERY_LANG;
    }

    public void setQueryLangs(Collection<String> queryLangs) {
        this.queryLangs = queryLangs;
    }

    public Collection<ACCountry> getNearByCountries() {
        return this.nearByCountries;
    }

    public void setNearByCountries(Collection<ACCountry> nearByCountries) {
        // Null or empty input is ignored and keeps the previous value; otherwise the HashSet copy
        // drops duplicates by equals and breaks the link to the caller's collection.
        if (CollectionUtils.isNotEmpty(nearByCountries)) {
            this.nearByCountries = new HashSet(nearByCountries);
        }

    }

    public PersonalizationInfo getPersonalizationInfo() {
        return this.personalizationInfo;
    }

    public void setPersonalizationInfo(PersonalizationInfo personalizationInfo) {
        this.personalizationInfo = personalizationInfo;
    }
}
