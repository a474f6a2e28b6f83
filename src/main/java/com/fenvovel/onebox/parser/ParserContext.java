/*
 * Holds the mutable state that parser commands share while one request moves through the flow: the
 * query tokens, candidate countries, parsed paths and paths grouped by partition, failed paths,
 * the admin identification response, an initial path and a log. Commands read and replace these
 * through plain getters and setters. The list getters hand out the live lists, so commands can add
 * to them in place. The LogKey enum names the steps whose notes go into the LogMap.
 */
package com.fenvovel.onebox.parser;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.maxent.Parser;
import com.fenvovel.query.knowledge.address.AddressIdentifyResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Parser Context
 *
 */
public class ParserContext {

    /**
     * These keys label the entries written to LogMap, and LogMap.toString prints each entry's key
     * directly before its value, so the key is what identifies the step in the log text.
     */
    public enum LogKey {
        Partitioner,

        WholeQueryParsing,AdminParsing,PlacePartialParsing,LocalityParsing,PoiDoorStreetParsing, DoorStreetParsing, XStreetHumanParsing, ModelParsing,
        Ranker,
        LatLonParserCommand, ChineseSZMParsing, BusStationParsing, HumanParsing,
        PostAdminParsing,
        Sorter,DedupCommand,
        BoostAdminPathes,
        RemoveStreetIfExactCategory,BoostBrandFollowedByStreetType,PenalizeStreetIsType,RemoveInStatePattern,RemoveHighwayAsStreetDoor,
                RemoveBrandStreetEndWithPreposition,PenalizeUnknown,BoostAllAdmins,PenalizePOIWithMultipleTokensFromModel,AdjustAdminScore,
        RemoveAdminBrandIfWholeQuery,RemoveMaxentBrandIfCityBrand,RemoveAdminMaxentBrandIfAdminCose,BoostImportantAdminIfMultipleAdminCandidates,
        RemovePOIBetweenStreetAdmin
    }

    // Set when no valid admin candidate has been found, so later parsing can handle this case specially.
    private boolean allCountriesFilteredOut = false;

    /**
     * Starts null, so setCountries must be called before addCountry, which adds to this collection
     * directly.
     */
    private Collection<ACCountry> countries;
    // The converted and ordered tokens of initial query
    private String[] tokens;

    @Deprecated
    private Set<Parser> parserSet = new HashSet<Parser>();

    private AddressIdentifyResponse addressIdentifyResponse;

    /**
     * Starts empty rather than null; getPathList returns this live list and setPathList replaces
     * it outright.
     */
    private List<ParsedPath> pathList = new ArrayList<ParsedPath>();

    // Paths grouped by the partition they come from
    private List<List<ParsedPath>> pathListByPartition = new ArrayList<List<ParsedPath>>();

    /**
     * Filled only through addFailedPath; it has no setter, so the same list lives as long as the
     * context.
     */
    private List<ParsedPath> failList = new ArrayList<ParsedPath>();

    /**
     * Null until some command calls setInitPath.
     */
    private ParsedPath initPath = null;
    /**
     * Each context gets a fresh LogMap, so its log starts empty unless setLogMap swaps in another.
     */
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
        return pathList;
    }

    public void setPathList(List<ParsedPath> pathList) {
        this.pathList = pathList;
    }

    public void addFailedPath(ParsedPath path) {
        failList.add(path);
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

    @Deprecated
    public Set<Parser> getParserSet() {
        return parserSet;
    }

    public Collection<ACCountry> getCountries() {
        return countries;
    }

    public void setCountries(Collection<ACCountry> countries) {
        this.countries = countries;
    }

    public void addCountry(ACCountry country) {
        // Throws NullPointerException if countries was never set; the collection must also accept
        // adds, so an unmodifiable one given to setCountries makes this throw
        // UnsupportedOperationException.
        countries.add(country);
    }

    /**
     * The admin identification of the last path AdminParsing queried, or null.
     */
    public AddressIdentifyResponse getAddressIdentifyResponse() {
        return addressIdentifyResponse;
    }

    public void setAddressIdentifyResponse(AddressIdentifyResponse addressIdentifyResponse) {
        this.addressIdentifyResponse = addressIdentifyResponse;
    }

    /**
     * False until a command sets it; nothing in the context resets it.
     */
    public boolean isAllCountriesFilteredOut() {
        return this.allCountriesFilteredOut;
    }

    public void setAllCountriesFilteredOut(boolean flag) {
        this.allCountriesFilteredOut = flag;
    }

    public List<List<ParsedPath>> getPathListByPartition() {
        return pathListByPartition;
    }

    public void setPathListByPartition(List<List<ParsedPath>> pathListByPartition) {
        this.pathListByPartition = pathListByPartition;
    }
}
