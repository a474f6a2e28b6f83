/*
 * Looks up space codes, countries and states for incremental indexing, and reads the incremental
 * settings, all from property files on the classpath. Every construction runs the static
 * initialize, which fills the shared states map from a region-specific country_state file and the
 * shared configs map from incremental_config.properties. Each instance fills its own spaces map
 * from its SPACE_INFO_CONFIG the first time a layer-aware getSpaceCode is called, under the lock
 * on SpaceInfoHolder.class. Most other lookups scan states one entry at a time, so when several
 * entries match, which one wins depends on HashMap order. getEngineUseSpaceName maps a space name
 * to the name the engine uses for each layer type.
 */
package com.fenvovel.onboard.incremental.util;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.commons.SearchLogger;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.incremental.IncrementalService.LayerType;
import com.fenvovel.onboard.incremental.SpaceInfo;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * <pre>
 * to find countries administrative code with state name
 * to find countries with state name
 * to find space_code with country and state name
 * to find country with space_code
 * to find state with space_code
 *
 * country state entries are read as:
 * key=value1|value2|value3
 * </pre>
 *
 */

public class SpaceInfoUtil
{
    /**
     * First path segment of every resource loaded here, and the prefix of the country_state file
     * name built in getCountryStateConfigName.
     */
    protected static final String INCREMENTAL = "incremental";
    
    // v1 config
    protected static final String OLD_SPACE_INFO_CONF = "incremental/old/space_info.properties";
    
    // v2 config
    protected static final String NEW_SPACE_INFO_CONF = "incremental/new/space_info.properties";
    
    /**
     * Loaded into configs on every construction; unlike the country_state file, a missing file
     * gets no empty-stream fallback.
     */
    protected static final String INCREMENTAL_CONF = "incremental/incremental_config.properties";
    
    /**
     * Base name of the country state file; a lower-case region suffix is appended, or nothing when
     * the region cannot be read.
     */
    protected static final String COUNTRY_STATE = "country_state";
    
    protected static Map<String, String> tree = new HashMap<String, String>(500);
    
    /**
     * Keyed by the space info file's keys and read with keys of the form LAYER.NAME, all upper
     * case. Filled on the first layer-aware getSpaceCode call. Each instance keeps its own, read
     * from its own SPACE_INFO_CONFIG.
     */
    protected Map<String, SpaceInfo> spaces = new HashMap<String, SpaceInfo>(100);
    
    /**
     * Shared by both instances and keyed by the country_state file's keys, with NAME_STATE
     * upper-case keys expected by getSpaceCode(String, String); each value holds three
     * pipe-separated attributes.
     */
    protected static Map<String, SpaceInfo> states = new HashMap<String, SpaceInfo>(500);
    
    /**
     * Raw key/value pairs of incremental_config.properties; the SPEC_ keys below are looked up
     * here, and STATE_BASED is prefixed with a layer name, as in "ADDRESS.STATE_BASED".
     */
    protected static Map<String, String> configs = new HashMap<String, String>();
    
    /*
     * 500M bytes as the default maximum size of one segment
     */
    public static final int DEFAULT_MAX_SEGMENT_SIZE = 500 * 1024 * 1024;
    
    /*
     * 2 as the minimum number of the segments
     */
    public static final int DEFAULT_MIN_SEGMENT_NUM = 2;
    
    public static final String SPEC_STATE_BASED = "STATE_BASED";
    
    public static final String SPEC_IBC_ENABLE = "IBC_ENABLE";
    
    public static final String SPEC_OVERWRITE_SPACES = "OVERWRITE_SPACES";
    
    public static final String SPEC_MIN_SEGMENT_NUM = "MIN_SEGMENT_NUM";
    
    public static final String SPEC_MAX_SEGMENT_SIZE = "MAX_SEGMENT_SIZE";
    
    /*
     * Space info config path of this instance, set by getInstance/getInstanceV2; the space infos are loaded on first lookup.
     */
    protected String SPACE_INFO_CONFIG = null;
    
    /**
     * Both getters share the static states and configs maps. Each instance loads its spaces from
     * its own file: the v1 file here, the v2 file in getInstanceV2.
     */
    public static SpaceInfoUtil getInstance()
    {
        // Same lock that getSpaceCode holds around loadSpaceInfos, so an instance is never handed
        // out half-built.
        synchronized (SpaceInfoHolder.class) {
            if (SpaceInfoHolder.instanceV1 == null) {
                SpaceInfoHolder.instanceV1 = new SpaceInfoUtil();
                // Set after construction; the first lookup loads this instance's spaces from it.
                SpaceInfoHolder.instanceV1.SPACE_INFO_CONFIG = OLD_SPACE_INFO_CONF;
            }
        }
        return SpaceInfoHolder.instanceV1;
    }
    
    public static SpaceInfoUtil getInstanceV2()
    {
        synchronized (SpaceInfoHolder.class) {
            // Creating the second instance runs initialize again, which reloads both shared files
            // and replaces map entries that have equal keys.
            if (SpaceInfoHolder.instanceV2 == null) {
                SpaceInfoHolder.instanceV2 = new SpaceInfoUtil();
                SpaceInfoHolder.instanceV2.SPACE_INFO_CONFIG = NEW_SPACE_INFO_CONF;
            }
        }
        return SpaceInfoHolder.instanceV2;
    }
    
    // loads country state and incremental configs; space infos are loaded lazily.
    protected SpaceInfoUtil()
    {
        initialize();
    }
    
    /**
     * Static and synchronized, so two constructions cannot interleave while they fill the shared
     * maps.
     */
    private static synchronized void initialize()
    {
        Properties pro = new Properties();
        try {
            String conf = getCountryStateConfigName();
            STimer.push("loading country state info:" + conf);
            InputStream in = SpaceInfoUtil.class.getClassLoader().getResourceAsStream(conf);
            // A missing country_state file is logged and read as an empty stream, so states stays
            // empty and loading continues with the config file.
            if (null == in) {
                SearchLogger.error(conf + " is not exist!");
                in = new ByteArrayInputStream(new byte[0]);
            }
            try {
                pro.load(new InputStreamReader(in, Charset.forName("UTF-8")));
                Iterator<Object> it = pro.keySet().iterator();
                String key = null;
                while (it.hasNext()) {
                    key = (String) it.next();
                    String value = (String) pro.get(key);
                    // Only values that contain "|" become entries. Each needs at least three
                    // parts, and parts after the third are ignored; split drops trailing empty
                    // parts, so "a|b|" counts as two.
                    if (value.contains("|")) {
                        String[] spaceAttr = value.split("\\|");
                        states.put(key, new SpaceInfo(key, spaceAttr[0], spaceAttr[1], spaceAttr[2]));
                    }
                }
                SearchLogger.info(getCountryStateConfigName() + " is loaded.");
            }
            finally {
                in.close();
                // The same Properties object is reused for the config file, so clearing it keeps
                // country_state keys out of configs.
                pro.clear();
            }
            STimer.pop();
            
            STimer.push("loading incremental config:" + INCREMENTAL_CONF);
            in = SpaceInfoUtil.class.getClassLoader().getResourceAsStream(INCREMENTAL_CONF);
            try {
                pro.load(new InputStreamReader(in, Charset.forName("UTF-8")));
                Iterator<Object> it = pro.keySet().iterator();
                String key = null;
                while (it.hasNext()) {
                    key = (String) it.next();
                    String value = (String) pro.get(key);
                    configs.put(key, value);
                }
                SearchLogger.info(INCREMENTAL_CONF + " is loaded.");
            }
            finally {
                in.close();
                pro.clear();
            }
            STimer.pop();
        }
        catch (IOException e) {
            SearchLogger.error(e, "Unable to find the property file.");
        }
    }
    
    /**
     * Stores each value as a SpaceInfo under its file key exactly as written; lookups build
     * upper-case keys, so file keys must be upper case to be found.
     */
    private void loadSpaceInfos()
    {
        Properties pro = new Properties();
        try {
            STimer.push("loading SpaceInfo config:" + SPACE_INFO_CONFIG);
            InputStream in = SpaceInfoUtil.class.getClassLoader().getResourceAsStream(SPACE_INFO_CONFIG);
            try {
                pro.load(new InputStreamReader(in, Charset.forName("UTF-8")));
                Iterator<Object> it = pro.keySet().iterator();
                String key = null;
                while (it.hasNext()) {
                    key = (String) it.next();
                    spaces.put(key, new SpaceInfo((String) pro.get(key), (String) null));
                }
                SearchLogger.info(SPACE_INFO_CONFIG + " is loaded.");
            }
            finally {
                in.close();
                pro.clear();
            }
            STimer.pop();
        }
        catch (IOException e) {
            SearchLogger.error(e,
                    "Unable to find the space info configuration [" + SPACE_INFO_CONFIG + "].");
        }
    }
    
    /**
     * Returns "" for a null argument, an unparsable country or a missing key; otherwise the key is
     * built like "ADDRESS.<COUNTRY NAME>_<STATE>" in upper case.
     */
    public String getSpaceCode(LayerType lt, String country, String stateName)
    {
        synchronized (SpaceInfoHolder.class) {
            // Runs before the argument checks. If the file yields no entries, spaces stays empty
            // and every call tries to load it again.
            if (spaces == null || spaces.isEmpty()) {
                loadSpaceInfos();
            }
        }
        
        if (country == null || stateName == null) {
            return "";
        }
        ACCountry c = ACCountry.parseBasicCountry(country);
        if (c == null) {
            return "";
        }
        
        String key = lt.name() + "." + c.getName().toUpperCase(Locale.ROOT) + "_"
                + stateName.toUpperCase(Locale.ROOT);
        return (!spaces.containsKey(key)) ? "" : spaces.get(key).getSpaceName();
    }
    
    public String getSpaceCode(LayerType lt, String spaceExceptName)
    {
        synchronized (SpaceInfoHolder.class) {
            if (spaces == null || spaces.isEmpty()) {
                loadSpaceInfos();
            }
        }
        
        if (spaceExceptName == null)
            return "";
        // For layer POI and name "x", the key is "POI.X".
        String key = lt.name() + "." + spaceExceptName.toUpperCase(Locale.ROOT);
        return (!spaces.containsKey(key)) ? "" : spaces.get(key).getSpaceName();
    }
    /**
     * Tries four sources in turn, stopping at the first non-empty code: the states key NAME_STATE,
     * a full-name scan within the country, an EU-wide key, and finally a code built from the ISO2
     * code.
     */
    public String getSpaceCode(String country, String stateName)
    {
        String key = "";
        if (country == null || stateName == null) {
            return "";
        }
        // A code or the English name, as IndexPublishHelper passes ACCountry.getName().
        ACCountry c = ACCountry.parse(country);
        if (c == null) {
            return "";
        }
        String spaceCode;
        key = c.getName().toUpperCase(Locale.ROOT) + "_" + stateName.toUpperCase(Locale.ROOT);
        spaceCode = !states.containsKey(key) ? "" : states.get(key).getSpaceCode();
        
        if (spaceCode == null || spaceCode.length() == 0) {
            // Second try: matches the state name against the entries of this country through
            // SpaceInfo.contains.
            SpaceInfo si = getSpaceInfoWithFullName(c.getIso3Name(), stateName, null);
            if (si != null) {
                spaceCode = si.getSpaceCode();
            }
        }
        
        if ((spaceCode == null || spaceCode.length() == 0) && Region.EU == c.getRegion()) {
            // EU countries fall back to an entry keyed by the region's string form plus "_" and
            // the ISO3 code.
            key = c.getRegion() + "_" + c.getIso3Name().toUpperCase(Locale.ROOT);
            spaceCode = !states.containsKey(key) ? "" : states.get(key).getSpaceCode();
        }
        
        // Last try: when the state name equals the country's ISO2 code ignoring case, a code
        // "XX_XX" is built for code "XX". It may not exist in states; getCountry and getState
        // decode it.
        if ((spaceCode == null || spaceCode.length() == 0) && (c.getIso2Name().toUpperCase(Locale.ROOT)
                .equals(stateName.toUpperCase(Locale.ROOT)))) {
            spaceCode = c.getIso2Name().toUpperCase(Locale.ROOT) + "_"
                    + c.getIso2Name().toUpperCase(Locale.ROOT);
        }
        return spaceCode;
    }
    
    /**
     * Returns the first entry whose admin ids contain the code, or null if there is none.
     */
    public SpaceInfo getSpaceInfoWithAdmin(String admz_str_cd)
    {
        for (String key : states.keySet()) {
            SpaceInfo si = states.get(key);
            if (si.getAdminIds().contains(admz_str_cd))
                return si;
        }
        return null;
    }
    
    public SpaceInfo getSpaceInfoWithFullName(String iso3Name, String fullName, String abbrName)
    {
        for (String key : states.keySet()) {
            SpaceInfo si = states.get(key);
            ACCountry c = si.getCountry();
            // Compares ISO3 codes, so any spelling that parseBasicCountry accepts selects the same
            // country.
            if (c.getIso3Name().equals(ACCountry.parseBasicCountry(iso3Name).getIso3Name())) {
                if (si.contains(fullName, abbrName)) {
                    return si;
                }
            }
        }
        return null;
    }
    
    public List<SpaceInfo> getSpaceInfoWithCountry(String country)
    {
        List<SpaceInfo> list = new ArrayList<SpaceInfo>();
        // An unparsable country gives an empty list rather than null.
        ACCountry c = ACCountry.parseBasicCountry(country);
        if (c == null) {
            return list;
        }
        for (String key : states.keySet()) {
            SpaceInfo si = states.get(key);
            if (c.getIso3Name().equals(si.getCountry().getIso3Name())) {
                list.add(si);
            }
        }
        return list;
    }
    
    public SpaceInfo getSpaceInfoWithSpaceCode(String spaceCode)
    {
        // Null or empty codes give null without scanning; otherwise this is a linear scan for
        // equal space codes.
        if (spaceCode == null || spaceCode.length() == 0)
            return null;
        for (String key : states.keySet()) {
            SpaceInfo si = states.get(key);
            if (spaceCode.equals(si.getSpaceCode()))
                return si;
        }
        return null;
    }
    
    public SpaceInfo getSpaceInfoWithSpaceCode(String country, String state)
    {
        // A built "XX_XX" code that has no states entry returns null without the warning below,
        // which is logged only when no code is found at all.
        String spacecode = getSpaceCode(country, state);
        if (spacecode != null && spacecode.length() != 0) {
            return getSpaceInfoWithSpaceCode(spacecode);
        }
        SearchLogger.warn("no space code [" + country + "_" + state + "] definition.");
        return null;
    }
    
    /**
     * Adds each entry's country whose contains check accepts stateCode, so a country appears once
     * per matching entry.
     */
    public List<ACCountry> getCountries(String stateCode)
    {
        List<ACCountry> countries = new ArrayList<ACCountry>();
        for (String key : states.keySet()) {
            SpaceInfo si = states.get(key);
            if (si.contains(stateCode, null))
                countries.add(si.getCountry());
        }
        return countries;
    }
    
    public String getCountry(String spaceCode)
    {
        SpaceInfo si = getSpaceInfoWithSpaceCode(spaceCode);
        if (si != null) {
            return si.getCountry().getIso3Name();
        }
        // Decodes the "XX_XX" form built by getSpaceCode: equal halves give the ISO3 code of XX;
        // any other unknown code gives null.
        String[] s = spaceCode.split("_");
        if (s.length == 2 && s[0].equals(s[1])) {
            return ACCountry.parseBasicCountry(s[0]).getIso3Name();
        }
        return null;
    }
    
    public String getState(String spaceCode)
    {
        SpaceInfo si = getSpaceInfoWithSpaceCode(spaceCode);
        if (si != null) {
            // Countries that have states report the state code; the rest report their ISO2 code.
            if (isIncludeState(si.getCountry().getIso3Name()))
                return si.getStateCode();
            else
                return si.getCountry().getIso2Name();
        }
        String[] s = spaceCode.split("_");
        if (s.length == 2 && s[0].equals(s[1])) {
            return s[1].toUpperCase(Locale.ROOT);
        }
        return null;
    }
    
    public List<SpaceInfo> getAllSpaceInfo(String region)
    {
        List<SpaceInfo> spaceList = new ArrayList<SpaceInfo>();
        Iterator<SpaceInfo> itr = states.values().iterator();
        SpaceInfo spaceInfo = null;
        while (itr.hasNext()) {
            spaceInfo = itr.next();
            Region tempRegion = ACCountry.parseBasicCountry(spaceInfo.getCountryCode()).getRegion();
            // region must be an exact Region constant name. Region.valueOf runs once per entry, so
            // an unknown name throws only when states is not empty.
            if (Region.valueOf(region) == tempRegion) {
                spaceList.add(spaceInfo);
            }
        }
        return spaceList;
    }
    
    /**
     * Decided by the first entry of the country found in the scan, so all entries of one country
     * are expected to agree on having a state code.
     */
    public boolean isIncludeState(String country)
    {
        String state;
        ACCountry c = ACCountry.parseBasicCountry(country);
        if (c == null) {
            return false;
        }
        for (String key : states.keySet()) {
            SpaceInfo si = states.get(key);
            if (c.getIso3Name().equalsIgnoreCase(si.getCountry().getIso3Name())) {
                state = si.getStateCode();
                return state != null;
            }
        }
        return false;
    }
    
    public boolean isDeltaIndexStateBased(String country)
    {
        return isIncludeState(country);
    }
    
    public boolean isBaseIndexStateBased(LayerType lt, String country)
    {
        try {
            // The config value is searched as plain text for the ISO3 code: a value of "USA,CAN"
            // makes "USA" state based. A missing key or an unparsable country gives false through
            // the catch.
            return configs.get(lt.name() + "." + SpaceInfoUtil.SPEC_STATE_BASED).toUpperCase(Locale.ROOT)
                    .contains(ACCountry.parseBasicCountry(country).getIso3Name().toUpperCase(Locale.ROOT));
        }
        catch (Exception e) {
            return false;
        }
    }
    
    public boolean isIBCEnable()
    {
        try {
            // parseBoolean gives true only for "true" in any case; a missing key also gives false.
            return Boolean.parseBoolean(configs.get(SpaceInfoUtil.SPEC_IBC_ENABLE));
        }
        catch (Exception e) {
            return false;
        }
    }
    
    public boolean isOverwriteSpace(String spaceCode)
    {
        try {
            // Substring match against the raw config value, not a split list; a missing key gives
            // false.
            return configs.get(SpaceInfoUtil.SPEC_OVERWRITE_SPACES).contains(spaceCode);
        }
        catch (Exception e) {
            return false;
        }
    }
    
    public int getMinSegmentNum()
    {
        try {
            // A missing or non-numeric value falls back to 2.
            return Integer.parseInt(configs.get(SpaceInfoUtil.SPEC_MIN_SEGMENT_NUM));
        }
        catch (Exception e) {
            return DEFAULT_MIN_SEGMENT_NUM;
        }
    }
    
    public long getMaxSegmentSize()
    {
        try {
            // A missing or non-numeric value falls back to 524,288,000 bytes.
            return Long.parseLong(configs.get(SpaceInfoUtil.SPEC_MAX_SEGMENT_SIZE));
        }
        catch (Exception e) {
            return DEFAULT_MAX_SEGMENT_SIZE;
        }
    }
    
    public static String getRegion()
    {
        try {
            // Errors are caught as well as exceptions, so a failure of any kind in the metadata
            // service lookup falls back to the current region's name.
            return ServiceFactory.getIndexMetaInfoService().getRegion().name();
        }
        catch (Error e) {
            return Region.getCurrentRegion().getRegionName();
        }
        catch (Exception e) {
            return Region.getCurrentRegion().getRegionName();
        }
    }
    
    private static String getCountryStateConfigName()
    {
        try {
            // A region of "EU" gives "incremental/country_state_eu.properties".
            return INCREMENTAL + "/" + COUNTRY_STATE + "_" + getRegion().toLowerCase(Locale.ROOT)
                    + ".properties";
        }
        catch (Exception e) {
            SearchLogger.warn("get region info from metainfo.properties failed.");
            return INCREMENTAL + "/" + COUNTRY_STATE + ".properties";
        }
    }
    
    public String getEngineUseSpaceName(String spaceName, LayerType layerType)
    {
        // WORK_PATH is never remapped, whatever the layer.
        if ("WORK_PATH".equals(spaceName))
            return spaceName; // WORK_PATH
        
        switch (layerType) {
        case ADDRESS:
            return getAddressEngineUseSpaceName(spaceName);
        case POI:
            return getPoiEngineUseSpaceName(spaceName);
        case ENTITY_INSIGHTS:
            return getKnowlegeEngineUseSpaceName(spaceName);
        default:
            return spaceName;
        }
    }
    
    public boolean isEngineUseSpaceName(String spaceName, LayerType layerType)
    {
        // True when the layer mapping leaves the name unchanged.
        return spaceName.equals(getEngineUseSpaceName(spaceName, layerType));
    }
    
    private String getKnowlegeEngineUseSpaceName(String spaceName)
    {
        // Takes only the segment after the first dot; any further dotted segments are dropped.
        if (spaceName.contains(".")) {
            // hdfs://root/experiment.AFGHANISTAN --> AFGHANISTAN
            return spaceName.split("\\.")[1];
        }
        else {
            String[] expTemp = spaceName.split("_");
            if (expTemp.length == 2) {
                // incremental_AFGHANISTAN-1234123412341234 --> AFGHANISTAN
                return expTemp[1].split("-")[0];
            }
            return spaceName;
        }
    }
    
    /**
     * Codes that cannot be found pass through unchanged, with or without the layer prefix.
     */
    private String getPoiEngineUseSpaceName(String spaceName)
    {
        if (spaceName.contains(".")) {
            // layer.SPACE_CODE --> layer.REGION
            String[] spaceTemp = spaceName.split("\\.");
            String layerName = spaceTemp[0];
            
            // The space code is looked up in the static states, which both instances share.
            SpaceInfo spaceInfo = SpaceInfoUtil.getInstance().getSpaceInfoWithSpaceCode(spaceTemp[1]);
            if (null == spaceInfo) {
                return spaceName;
            }
            return layerName + "." + spaceInfo.getRegion().name();
        }
        else {
            // SPACE_CODE --> REGION
            SpaceInfo spaceInfo = SpaceInfoUtil.getInstance().getSpaceInfoWithSpaceCode(spaceName);
            if (null == spaceInfo) {
                return spaceName;
            }
            return spaceInfo.getRegion().name();
        }
    }
    
    private String getAddressEngineUseSpaceName(String spaceName)
    {
        // ADMIN_NA -> ADMIN
        if (spaceName.split("_").length > 1 && spaceName.contains("admin".toUpperCase(Locale.ROOT))) {
            return "admin".toUpperCase(Locale.ROOT);
        }
        
        // For a dotted name this first lookup is replaced by a lookup of the part after the first
        // dot, through the v1 instance.
        SpaceInfo spaceInfo = getSpaceInfoWithSpaceCode(spaceName);
        String prefix = "";
        if (spaceName.contains(".")) {
            // hdfs://root/address.JAPAN_JPN --> address.JPN_JPN
            prefix = spaceName.split("\\.")[0];
            spaceInfo = SpaceInfoUtil.getInstance().getSpaceInfoWithSpaceCode(spaceName.split("\\.")[1]);
        }
        
        if (null == spaceInfo) {
            return spaceName;
        }
        String usedSpaceName = spaceInfo.getCountryCode();
        // State-based countries keep the name as given; the others collapse to "<CODE>_<CODE>" in
        // upper case, keeping any prefix, as in "address.JPN_JPN".
        if (SpaceInfoUtil.getInstance().isBaseIndexStateBased(LayerType.ADDRESS, usedSpaceName)) {
            return spaceName;
        }
        usedSpaceName = (usedSpaceName + "_" + usedSpaceName).toUpperCase(Locale.ROOT);
        if (null != prefix && prefix.length() != 0) {
            usedSpaceName = prefix + "." + usedSpaceName;
        }
        return usedSpaceName;
    }
    
    /**
     * Holds the v1 and v2 singletons; both fields are read and written only while the lock on this
     * class is held.
     */
    static class SpaceInfoHolder
    {
        static SpaceInfoUtil instanceV1 = null;
        
        static SpaceInfoUtil instanceV2 = null;
    }
}
