/*
 * Loads geocoding settings once, in a static initializer, from an XML resource under misc/, and
 * fills static lookup tables that the getters below only read. Sections are read in a fixed order
 * (VDE city types, fuzzy street types, TN config, city candidates, zone policy, search config,
 * display). Any exception stops loading where it occurs, so later tables stay empty and their
 * defaults null. Per-country lookups fall back to a default where the section defines one. Display
 * policies are kept per country in configuration order and are either applied as a chain to an
 * address or folded into a DisplayFilter.
 */
package com.fenvovel.onboard.search.address.helper;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.AddressAttribute;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.utils.AddressNameAttribute;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.query.knowledge.address.DisplayFilter;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.lang.StringUtils;

public class GeocodingConfigHelper {
    private static final String CONFIG_FILE = "geocoder/geocoding_config.xml";

    private static final String NODE_CITY_CAND = "CityCandicate";
    private static final String NODE_ZONEPOLICY = "ZonePolicy";
    private static final String NODE_VDE_CITY_TYPES = "VDECityTypes";
    private static final String NODE_TNCONFIG = "TNConfig";
    private static final String NODE_VDE_STREETTYPE = "StreetType";
    private static final String NODE_POLICY = "Policy";
    private static final String NODE_SEARCH_CONFIG = "SearchConfig";
    private static final String NODE_COUNTRY = "Country";
    private static final String NODE_FILED = "Field";
    private static final String NODE_GROUP = "group";
    private static final String NODE_FUZZYMATCH = "FuzzyMatch";
    private static final String NODE_LANG = "Lang";
    private static final String NODE_DISPLAY = "Display";

    private static final String ATTR_COUNTRY = "[@Country]";
    private static final String ATTR_LANG = "[@lang]";
    private static final String ATTR_VALUE = "[@value]";
    private static final String ATTR_VALUE1 = "[@value1]";
    private static final String ATTR_CAND = "[@Cand]";
    private static final String ATTR_ZONETYPE = "[@ZoneType]";
    private static final String ATTR_DEFAULT = "[@default]";
    private static final String ATTR_NAME = "[@name]";
    private static final String ATTR_EQUIVALENT = "[@equivalent]";
    private static final String ATTR_IGNORE = "[@ignore]";
    private static final String ATTR_TYPE = "[@type]";
    private static final String ATTR_TYPES = "[@Types]";
    private static final String ATTR_CONDITION = "[@condition]";
    private static final String ATTR_FILTER = "[@filter]";
    private static final String ATTR_ALIAS = "[@alias]";

    private static final String SPLITER = ",";
    private static final String ATTR_VALUE_DEFAULT = "default";

    /**
     * Keyed by the raw Country attribute string, not a parsed ACCountry, so
     * cityCandidatePolicyByCountry must be given exactly the same spelling.
     */
    private static Map<String, CityCandidatePolicy> cityCandMap = new HashMap<String, CityCandidatePolicy>();
    private static Map<ACCountry, AddressNameAttribute.Tag> zoneTypeMap = new HashMap<ACCountry, AddressNameAttribute.Tag>();
    /**
     * Set from the CityCandicate default attribute; stays null unless that value is exactly best
     * or first, matched case-sensitively, unlike the per-country values.
     */
    private static CityCandidatePolicy DEFAULT_CAND_POLICY;
    /**
     * Several countries can map to one shared SearchConfigure instance when a Country node lists
     * equivalents.
     */
    private static Map<ACCountry, SearchConfigure> searchConfigMap = new HashMap<>();
    /**
     * Taken from the SearchConfig Country node named default; remains null if there is no such
     * node.
     */
    private static SearchConfigure DEFAULT_SEARCHCONFIGURE = null;
    /**
     * Ordered display policies per country; one policy object can sit in several lists, for a
     * country and each of its equivalents.
     */
    private static Map<ACCountry, List<GeoCodedDisplayPolicy>> aliasConfigMap = new HashMap<>();

    /**
     * Fallback city query types for countries without their own VDECityTypes Field entry.
     */
    private static List<AddressSchema> DEFAULT_VDE_CITY_TYPES = new ArrayList<>();
    private static Map<ACCountry, List<ACLanguage>> TNCONFIG_MAPPER = new HashMap<>();

    /**
     * Per language, maps the lower-cased value1 of each FuzzyMatch entry to its lower-cased value.
     */
    private static Map<ACLanguage, Map<String, String>> FUZZY_STREET_TYPE_MAPPER = new HashMap<>();
    /**
     * Countries listed together in one Field share one list instance; a later Field naming the
     * same country replaces the earlier entry.
     */
    private static Map<ACCountry, List<AddressSchema>> vdeCityTypesMap = new HashMap<>();

    static {
        try {
            XMLConfiguration xmlFile = new XMLConfiguration();
            // The resource path is taken relative to misc/; try-with-resources closes the stream
            // once load has read it.
            try (InputStream configStream = SearchResourceLoader.getResourceAsStream("misc/" + CONFIG_FILE)) {
                xmlFile.load(configStream);
            }
            // ========VDETypes Defaultone===========================
            HierarchicalConfiguration root = xmlFile.configurationAt(NODE_VDE_CITY_TYPES);
            // getStringArray gives an empty array when the attribute is absent, so no defaults are
            // added in that case.
            String values[] = root.getStringArray(ATTR_DEFAULT);
            for (String value : values) {
                DEFAULT_VDE_CITY_TYPES.add(AddressSchema.getTypeInstance(value.trim()));
            }
            @SuppressWarnings("unchecked") List<HierarchicalConfiguration> fieldNodes = root.configurationsAt(NODE_FILED);
            for (HierarchicalConfiguration node : fieldNodes) {
                List<AddressSchema> types = new ArrayList<>();
                String typestr[] = node.getStringArray(ATTR_TYPES);
                for (String str : typestr) {
                    types.add(AddressSchema.getTypeInstance(str.trim()));
                }
                String countryValues[] = node.getStringArray(ATTR_COUNTRY);
                for (String value : countryValues) {
                    ACCountry country = ACCountry.parse(value.trim());
                    // Every country in the Country attribute gets the same types list.
                    vdeCityTypesMap.put(country, types);
                }
            }

            // ========FUZZY STREET TYPE==========================
            root = xmlFile.configurationAt(NODE_VDE_STREETTYPE);
            @SuppressWarnings("unchecked") List<HierarchicalConfiguration> groupNodes = root.configurationsAt(NODE_GROUP);
            for (HierarchicalConfiguration node : groupNodes) {
                String lang = node.getString(ATTR_LANG);
                Map<String, String> fuzzy_streettypes = new HashMap<>();
                @SuppressWarnings("unchecked") List<HierarchicalConfiguration> fmNodes = node.configurationsAt(NODE_FUZZYMATCH);
                for (HierarchicalConfiguration fmNode : fmNodes) {
                    String value = fmNode.getString(ATTR_VALUE);
                    String value1 = fmNode.getString(ATTR_VALUE1);
                    // Keys and values pass through the null-safe StringUtils.lowerCase, and a
                    // repeated value1 keeps the last value; for example value1 Rd with value Road
                    // stores rd mapped to road.
                    fuzzy_streettypes.put(StringUtils.lowerCase(value1), StringUtils.lowerCase(value));
                }
                // A second group with the same lang replaces the first group's map instead of
                // merging with it.
                FUZZY_STREET_TYPE_MAPPER.put(ACLanguage.parse(lang), fuzzy_streettypes);

            }

            root = xmlFile.configurationAt(NODE_TNCONFIG);
            @SuppressWarnings("unchecked") List<HierarchicalConfiguration> filedNodes = root.configurationsAt(NODE_FILED);
            for (HierarchicalConfiguration node : filedNodes) {
                String country = node.getString(ATTR_COUNTRY);
                String lang[] = node.getStringArray(ATTR_LANG);
                List<ACLanguage> langs = new ArrayList<>();
                for (String value : lang) {
                    // Languages for which ACLanguage.parse returns null are dropped, so a country
                    // may end up with an empty list.
                    if (ACLanguage.parse(value) != null) {
                        langs.add(ACLanguage.parse(value));
                    }
                }
                TNCONFIG_MAPPER.put(ACCountry.parse(country), langs);
            }

            HierarchicalConfiguration candNode = xmlFile.configurationAt(NODE_CITY_CAND);
            String defaultValue = candNode.getString(ATTR_DEFAULT);
            // Must run before the Policy loop, which falls back to this default for unknown Cand
            // values; a missing default attribute makes equals throw and ends loading here.
            if (defaultValue.equals("best"))
                DEFAULT_CAND_POLICY = CityCandidatePolicy.Best;
            else if (defaultValue.equals("first"))
                DEFAULT_CAND_POLICY = CityCandidatePolicy.First;

            @SuppressWarnings("unchecked") List<HierarchicalConfiguration> nodes = candNode.configurationsAt(NODE_POLICY);
            for (HierarchicalConfiguration node : nodes) {
                String country = node.getString(ATTR_COUNTRY);
                String cand = node.getString(ATTR_CAND);
                // Cand is matched ignoring case; any other value stores DEFAULT_CAND_POLICY.
                if (cand.equalsIgnoreCase("best"))
                    cityCandMap.put(country, CityCandidatePolicy.Best);
                else if (cand.equalsIgnoreCase("first"))
                    cityCandMap.put(country, CityCandidatePolicy.First);
                else
                    cityCandMap.put(country, DEFAULT_CAND_POLICY);
            }

            // ===========zone policy==================
            root = xmlFile.configurationAt(NODE_ZONEPOLICY);
            @SuppressWarnings("unchecked") List<HierarchicalConfiguration> zoneNodes = root.configurationsAt(NODE_POLICY);
            for (HierarchicalConfiguration node : zoneNodes) {
                String country = node.getString(ATTR_COUNTRY);
                String zoneType = node.getString(ATTR_ZONETYPE);
                // A later Policy for the same country overwrites the earlier zone type.
                zoneTypeMap.put(ACCountry.parse(country), AddressNameAttribute.Tag.parse(zoneType));
            }
            // ========SearchConfiguration=============
            root = xmlFile.configurationAt(NODE_SEARCH_CONFIG);
            @SuppressWarnings("unchecked") List<HierarchicalConfiguration> countryNodes = root.configurationsAt(NODE_COUNTRY);
            for (HierarchicalConfiguration node : countryNodes) {
                SearchConfigure searchConfigure = new SearchConfigure();
                @SuppressWarnings("unchecked") List<HierarchicalConfiguration> fieldNodes2 = node.configurationsAt(NODE_FILED);
                for (HierarchicalConfiguration field : fieldNodes2) {
                    String fieldName = field.getString(ATTR_NAME);
                    // getBoolean without a default value throws when ignore is absent, so each
                    // Field needs that attribute; only true adds the name.
                    boolean ignore = field.getBoolean(ATTR_IGNORE);
                    if (ignore) {
                        searchConfigure.addIgnoreField(fieldName);
                    }
                }
                // A node named default, in any case, becomes the fallback and gets no country
                // entry; its equivalents are not read.
                if (ATTR_VALUE_DEFAULT.equalsIgnoreCase(node.getString(ATTR_NAME))) {
                    DEFAULT_SEARCHCONFIGURE = searchConfigure;
                } else {
                    ACCountry country = ACCountry.parse(node.getString(ATTR_NAME));
                    searchConfigMap.put(country, searchConfigure);
                    // Equivalent countries share this same SearchConfigure object; empty entries
                    // are skipped.
                    String[] equivalents = node.getStringArray(ATTR_EQUIVALENT);
                    for (String equivalent : equivalents) {
                        if (StringUtils.isNotEmpty(equivalent)) {
                            ACCountry equicounty = ACCountry.parse(equivalent);
                            searchConfigMap.put(equicounty, searchConfigure);
                        }
                    }
                }
            }
            //==========display========
            root = xmlFile.configurationAt(NODE_DISPLAY);
            @SuppressWarnings("unchecked") List<HierarchicalConfiguration> displayNodes = root.configurationsAt(NODE_COUNTRY);
            for (HierarchicalConfiguration node : displayNodes) {
                ACCountry currentCountry = ACCountry.parse (node.getString(ATTR_NAME));
                // Gathers the policy lists of this country and of each equivalent so that every
                // policy below is appended to all of them.
                List<List<GeoCodedDisplayPolicy>> aliasList = new ArrayList<List<GeoCodedDisplayPolicy>> ();
                // Reuses an existing list, so several Country nodes for the same country append
                // rather than replace.
                List<GeoCodedDisplayPolicy> list = aliasConfigMap.get(currentCountry);
                if (list == null) {
                    list = new ArrayList<> ();
                    aliasConfigMap.put(currentCountry, list);
                }
                aliasList.add(list);
                String[] equivalents = node.getStringArray(ATTR_EQUIVALENT);
                for (String equivalent : equivalents) {
                    if (StringUtils.isNotEmpty(equivalent)) {
                        ACCountry equicounty = ACCountry.parse(equivalent);
                        List<GeoCodedDisplayPolicy> eqList = aliasConfigMap.get(equicounty);
                        if (eqList == null) {
                            eqList = new ArrayList<> ();
                            aliasConfigMap.put(equicounty, eqList);
                        }
                        aliasList.add(eqList);
                    }
                }
                @SuppressWarnings("unchecked") List<HierarchicalConfiguration> policys = node.configurationsAt(NODE_POLICY);
                for (HierarchicalConfiguration policy : policys) {
                    // Policies keep document order, which getDisplayAddress relies on when it
                    // chains them.
                    GeoCodedDisplayPolicy displayPolicy = new GeoCodedDisplayPolicy (AddressType.parse(policy.getString(ATTR_TYPE)), policy.getStringArray(ATTR_CONDITION));
                    @SuppressWarnings("unchecked") List<HierarchicalConfiguration> langNodes = policy.configurationsAt(NODE_LANG);
                    for (HierarchicalConfiguration langNode : langNodes) {
                        // Language keys are lower-cased with the default locale.
                        String lang = langNode.getString(ATTR_NAME).toLowerCase();
                        @SuppressWarnings("unchecked") List<HierarchicalConfiguration> filters = langNode.configurationsAt(NODE_FILED);
                        for (HierarchicalConfiguration filterNode : filters) {
                            // Upper-casing with Locale.ENGLISH keeps the field name the same under
                            // locales with other case rules, such as Turkish.
                            AddressAttribute field = AddressAttribute.valueOf(filterNode.getString(ATTR_NAME).toUpperCase(Locale.ENGLISH));
                            // An alias takes precedence over a filter flag on the same Field; a
                            // Field with neither adds nothing.
                            if (filterNode.containsKey(ATTR_ALIAS)) {
                                displayPolicy.addAliases(lang, field, filterNode.getString(ATTR_ALIAS));
                            } else  if (filterNode.containsKey(ATTR_FILTER)) {
                                displayPolicy.addFilterAttribute(lang, field, filterNode.getBoolean(ATTR_FILTER));
                            }
                        }
                    }
                    // The same policy instance goes into the country's list and into each
                    // equivalent's list.
                    for (List<GeoCodedDisplayPolicy> alias : aliasList) {
                        alias.add(displayPolicy);
                    }
                }
            }
        } catch (Exception e) {
            // Failures are only printed; the class still finishes initialising, with whatever
            // tables were filled before the exception.
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored list itself, so all callers asking for that country get the same list.
     */
    public static List<AddressSchema> getVDECityQueryTypes(ACCountry country) {
        if (vdeCityTypesMap.containsKey(country))
            return vdeCityTypesMap.get(country);
        return DEFAULT_VDE_CITY_TYPES;
    }

    /**
     * Returns the live map, not a copy.
     */
    public static Map<ACLanguage, Map<String, String>> getFuzzyStreetTypes() {
        return FUZZY_STREET_TYPE_MAPPER;
    }

    /**
     * Returns the live map, not a copy.
     */
    public static Map<ACCountry, List<ACLanguage>> getTnConfigMapper() {
        return TNCONFIG_MAPPER;
    }

    /**
     * Feeds the address through each policy of its country in configuration order, each policy
     * receiving the previous one's result; a country without policies gets the input back
     * unchanged.
     */
    public static GeoCodedAddress getDisplayAddress(GeoCodedAddress address) {
        List<GeoCodedDisplayPolicy> list = aliasConfigMap.get(address.getAddress().getCountry());
        GeoCodedAddress currentAddress = address;
        if (list != null) {
            for (GeoCodedDisplayPolicy displayPolicy : list) {
                currentAddress = displayPolicy.process (currentAddress);
            }
        }
        return currentAddress;
    }

    /**
     * Starts from a fresh DisplayFilter.builder() and lets each policy of the address's country
     * extend it in turn, returning the accumulated filter.
     */
    public static DisplayFilter getDisplayFilter(GeoCodedAddress address) {
        List<GeoCodedDisplayPolicy> list = aliasConfigMap.get(address.getAddress().getCountry());
        DisplayFilter filter = DisplayFilter.builder();
        if (list != null) {
            for (GeoCodedDisplayPolicy displayPolicy : list) {
                filter = displayPolicy.appendFilter(address, filter);
            }
        }
        return filter;
    }


    /**
     * Exact string match against the raw Country attribute; unlisted codes get
     * DEFAULT_CAND_POLICY, which is null when the configured default was neither best nor first.
     */
    public static CityCandidatePolicy cityCandidatePolicyByCountry(String countryCode) {
        if (!cityCandMap.containsKey(countryCode))
            return DEFAULT_CAND_POLICY;
        return cityCandMap.get(countryCode);
    }

    /**
     * Returns null when no ZonePolicy entry names the country.
     */
    public static AddressNameAttribute.Tag getZoneTypePolicyByCountry(ACCountry country) {
        if (!zoneTypeMap.containsKey(country))
            return null;
        return zoneTypeMap.get(country);
    }

    /**
     * The country's own entry wins if present, else the default entry if one was loaded, else
     * false; for example, a country with no entry and a default that ignores street gives true for
     * street.
     */
    public static boolean isIgnore(ACCountry country, String fieldName) {
        if (!(searchConfigMap.containsKey(country)) && DEFAULT_SEARCHCONFIGURE != null) {
            return DEFAULT_SEARCHCONFIGURE.isIgnore(fieldName);
        } else {
            if (searchConfigMap.containsKey(country)) {
                return searchConfigMap.get(country).isIgnore(fieldName);
            } else
                return false;
        }
    }

    /**
     * Returns null when the country has no entry and no default node was loaded.
     */
    public static SearchConfigure getSearchConfigure(ACCountry country) {
        if (!searchConfigMap.containsKey(country)) {
            return DEFAULT_SEARCHCONFIGURE;
        }
        return searchConfigMap.get(country);
    }

    public enum CityCandidatePolicy {
        First,
        Best
    }
}
