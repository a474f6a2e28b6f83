/*
 * Holds the mutable state that parsing commands share: the query tokens, the countries allowed by
 * the location, the candidate paths (flat and partitioned), failed paths, an initial path of
 * unparsed tokens, an address identification result and a log. The list fields and the LogMap
 * start empty rather than null, so commands can append to them directly, while tokens,
 * locationCountries, initPath and addressIdentifyResponse stay null until set.
 */
package com.fenvovel.onebox.parser;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.query.knowledge.address.AddressIdentifyResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ParserContext {

    /* The query's tokens */
    private String[] tokens;

    /* The valid ACCountry in location */
    private Collection<ACCountry> locationCountries;

    /* represent all countries are filter out by mistake, won't filter */
    private boolean allCountriesFilteredOut = false;

    /** all path collected for the request */
    private List<ParsedPath> pathList = new ArrayList<>();

    /** path classify by type */
    private List<List<ParsedPath>> pathListByPartition = new ArrayList<>();

    /** failed path list */
    private List<ParsedPath> failList = new ArrayList<>();

    /** contains non-parsed tokens */
    private ParsedPath initPath = null;

    private AddressIdentifyResponse addressIdentifyResponse;

    private LogMap logMap = new LogMap();

    public LogMap getLogMap() {
        return logMap;
    }

    public void setLogMap(LogMap logMap) {
        this.logMap = logMap;
    }

    public ParsedPath getInitPath() {
        return initPath;
    }

    public void setInitPath(ParsedPath initPath) {
        this.initPath = initPath;
    }

    public List<ParsedPath> getPathList() {
        return this.pathList;
    }

    public void setPathList(List<ParsedPath> pathList) {
        this.pathList = pathList;
    }

    /**
     * The failed list has no setter, so this method is the only way to add to it, and it is never
     * null.
     */
    public void addFailedPath(ParsedPath path) {
        this.failList.add(path);
    }

    public List<ParsedPath> getFailedList() {
        return failList;
    }

    public String[] getTokens() {
        return tokens;
    }

    public void setTokens(String[] tokens) {
        this.tokens = tokens;
    }

    public Collection<ACCountry> getLocationCountries() {
        return locationCountries;
    }

    public void setLocationCountries(Collection<ACCountry> locationCountries) {
        this.locationCountries = locationCountries;
    }

    /**
     * locationCountries starts null and this method adds to whatever collection
     * setLocationCountries supplied, so that setter must run first with a collection that accepts
     * additions.
     */
    public void addLocationCountry(ACCountry country) {
        this.locationCountries.add(country);
    }

    public boolean isAllCountriesFilteredOut() {
        return allCountriesFilteredOut;
    }

    public void setAllCountriesFilteredOut(boolean allCountriesFilteredOut) {
        this.allCountriesFilteredOut = allCountriesFilteredOut;
    }

    /**
     * StripPunctuation walks both this and pathList, so a path placed in either has its tokens
     * trimmed.
     */
    public List<List<ParsedPath>> getPathListByPartition() {
        return pathListByPartition;
    }

    public void setPathListByPartition(List<List<ParsedPath>> pathListByPartition) {
        this.pathListByPartition = pathListByPartition;
    }

    public AddressIdentifyResponse getAddressIdentifyResponse() {
        return addressIdentifyResponse;
    }

    public void setAddressIdentifyResponse(AddressIdentifyResponse addressIdentifyResponse) {
        this.addressIdentifyResponse = addressIdentifyResponse;
    }
}
