/*
 * Reads one XML geocoding configuration once, in the static initializer, into static maps keyed by
 * country, language, region or config name, and offers lookups over them. Sections are parsed in a
 * fixed order: query types, street type fuzzy matches, city candidate policy, zone, dedup, common
 * values, search ignore fields, display policies, alias name data and region defaults. Most
 * per-country getters fall back to a default list or policy when the country has no entry. Any
 * exception while loading is printed and swallowed, so the failing section and every later section
 * stay empty. Getters return the stored collections themselves, so a caller that changes one
 * changes the shared state.
 */
package com.fenvovel.onboard.search.address.helper;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.AddressAttribute;
import com.fenvovel.address.common.datatype.CustomAliasType;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.RootAliasName;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.utils.AddressNameAttribute;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.query.knowledge.address.DisplayFilter;
import com.fenvovel.search.commons.util.SearchResourceLoader;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.lang.StringUtils;

public class GeocodingConfigHelper
{
    /**
     * Resolved under the "misc/" prefix when the static initializer opens the resource.
     */
    private static final String CONFIG_FILE = "geocoder/geocoding_config.xml";
    private static final String NODE_CITY_CAND = "CityCandicate";
    private static final String NODE_ZONEPOLICY = "ZonePolicy";
    private static final String NODE_DEDUPPOLICY = "DedupPolicy";
    private static final String NODE_RETENTION = "CommonConfig";
    private static final String NODE_VDE_CITY_TYPES = "VDECityTypes";
    private static final String NODE_ADJACENT_CITY_TYPES = "AdjacentCityTypes";
    private static final String NODE_VDE_STATE_TYPES = "VDEStateTypes";
    private static final String NODE_POSTAL_CODE_QUERY_TYPE = "PostalCodeQueryType";
    private static final String NODE_VDE_STREETTYPE = "StreetType";
    private static final String NODE_POLICY = "Policy";
    private static final String NODE_SEARCH_CONFIG = "SearchConfig";
    private static final String NODE_COUNTRY = "Country";
    private static final String NODE_FILED = "Field";
    private static final String NODE_GROUP = "group";
    private static final String NODE_FUZZYMATCH = "FuzzyMatch";
    private static final String NODE_LANG = "Lang";
    private static final String NODE_DISPLAY = "Display";
    private static final String NODE_ALIASNAMEDATA = "AliasNameData";
    private static final String NODE_TYPE = "Type";
    private static final String NODE_LANGUAGE = "Language";
    private static final String NODE_STANDLOADCONFIG = "StandardizerLoadConfig";
    private static final String NODE_REGION = "Region";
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
    private static final String ATTR_ROOT = "[@root]";
    private static final String ATTR_DEFAULTCOUNTRY = "[@defaultCountries]";
    private static final String SPLITER = ",";

    /**
     * A SearchConfig Country entry with this name, in any case, becomes the fallback configuration
     * instead of a country entry.
     */
    private static final String ATTR_VALUE_DEFAULT = "default";

    /**
     * Keyed by the country string exactly as written in the XML, unlike the other country maps,
     * which are keyed by parsed ACCountry values; callers must pass the same spelling.
     */
    private static Map<String, CityCandidatePolicy> cityCandMap = new HashMap<>();
    private static Map<ACCountry, AddressNameAttribute.Tag> zoneTypeMap = new HashMap<>();
    private static Map<ACCountry, List<String>> dedupIgnoreMap = new HashMap<>();
    private static Map<String, String> commonConfigMap = new HashMap<>();
    /**
     * Stays null when the default attribute is neither "best" nor "first" in lowercase, and
     * cityCandidatePolicyByCountry then returns null for unlisted countries.
     */
    private static CityCandidatePolicy DEFAULT_CAND_POLICY;

    private static Map<ACCountry, SearchConfigure> searchConfigMap = new HashMap<>();
    /**
     * Set only from a SearchConfig Country entry named "default"; it stays null without one.
     */
    private static SearchConfigure DEFAULT_SEARCHCONFIGURE = null;

    /**
     * Equivalent countries hold their own lists, but those lists contain the same
     * GeoCodedDisplayPolicy objects as their main country.
     */
    private static Map<ACCountry, List<GeoCodedDisplayPolicy>> aliasConfigMap = new HashMap<>();

    private static List<AddressSchema> DEFAULT_VDE_CITY_TYPES = new ArrayList<>();
    private static List<AddressSchema> DEFAULT_ADJACENT_CITY_TYPES = new ArrayList<>();
    private static List<AddressSchema> DEFAULT_VDE_STATE_TYPES = new ArrayList<>();
    private static List<AddressSchema> DEFAULT_POSTAL_CODE_QUERY_TYPE = new ArrayList<>();
    /**
     * Maps each language to a map from the lowercased value1 attribute to the lowercased value
     * attribute of its FuzzyMatch entries.
     */
    private static Map<ACLanguage, Map<String, String>> FUZZY_STREET_TYPE_MAPPER = new HashMap<>();

    private static Map<ACCountry, List<AddressSchema>> vdeCityTypesMap = new HashMap<>();
    private static Map<ACCountry, List<AddressSchema>> adjacentCityTypesMap = new HashMap<>();
    private static Map<ACCountry, List<AddressSchema>> vdeStateTypesMap = new HashMap<>();
    private static Map<ACCountry, List<AddressSchema>> postalCodeQueryTypeMap = new HashMap<>();
    /**
     * Keyed by "<ISO3 country name>_<language>", one map of alias types to root names per key.
     */
    private static Map<String, Map<CustomAliasType, List<RootAliasName>>> rootAliasNameMap = new HashMap<>();
    private static Map<Region, ACCountry> regionCacheLoadConfigMap = new HashMap<>();

    static
    {
        try
        {
            XMLConfiguration config = new XMLConfiguration();
            // The stream is closed by try-with-resources as soon as the XML has been parsed into
            // memory.
            try (InputStream configStream = SearchResourceLoader.getResourceAsStream("misc/" + CONFIG_FILE))
            {
                config.load(configStream);
            }

            // Both sections go through the shared helper, which appends to the given default list
            // and maps each country to its own type list.
            initializeVdeCityTypes(config, NODE_VDE_CITY_TYPES, vdeCityTypesMap, DEFAULT_VDE_CITY_TYPES);
            initializeVdeCityTypes(config, NODE_ADJACENT_CITY_TYPES, adjacentCityTypesMap,
                    DEFAULT_ADJACENT_CITY_TYPES);

            // Parsed like the city sections, except that blank entries in the Types attribute are
            // skipped here.
            HierarchicalConfiguration vdeStateNode = config.configurationAt(NODE_VDE_STATE_TYPES);
            // getStringArray splits the attribute on the configuration's list delimiter, which
            // defaults to a comma in Commons Configuration, so each piece is trimmed before
            // lookup.
            String[] vdeSateTypeValues = vdeStateNode.getStringArray(ATTR_DEFAULT);
            for (String typeValue : vdeSateTypeValues)
            {
                DEFAULT_VDE_STATE_TYPES.add(AddressSchema.getTypeInstance(typeValue.trim()));
            }
            for (HierarchicalConfiguration field : vdeStateNode
                    .configurationsAt(NODE_FILED))
            {
                List<AddressSchema> vdeStateTypes = new ArrayList<>();
                String[] valuesArray = field.getStringArray(ATTR_TYPES);
                for (String value : valuesArray)
                {
                    if (StringUtils.isBlank(value))
                    {
                        continue;
                    }
                    vdeStateTypes.add(AddressSchema.getTypeInstance(value.trim()));
                }

                String[] countryArray = field.getStringArray(ATTR_COUNTRY);
                for (String countryValue : countryArray)
                {
                    ACCountry country = KnowledgeUtil.getInstance().parseACCountry(countryValue.trim());
                    // Every country named by one Field shares the same list instance, and a later
                    // Field naming the same country replaces the earlier list.
                    vdeStateTypesMap.put(country, vdeStateTypes);
                }
            }

            HierarchicalConfiguration postalCodeNode = config.configurationAt(NODE_POSTAL_CODE_QUERY_TYPE);
            String[] postalCodeQueryTypes = postalCodeNode.getStringArray(ATTR_DEFAULT);
            for (String typeValue : postalCodeQueryTypes)
            {
                DEFAULT_POSTAL_CODE_QUERY_TYPE.add(AddressSchema.getTypeInstance(typeValue.trim()));
            }
            for (HierarchicalConfiguration field : postalCodeNode
                    .configurationsAt(NODE_FILED))
            {
                List<AddressSchema> postalCodeTypes = new ArrayList<>();
                String[] valuesArray = field.getStringArray(ATTR_TYPES);
                for (String value : valuesArray)
                {
                    if (StringUtils.isBlank(value))
                    {
                        continue;
                    }
                    postalCodeTypes.add(AddressSchema.getTypeInstance(value.trim()));
                }

                String[] countryArray = field.getStringArray(ATTR_COUNTRY);
                for (String countryValue : countryArray)
                {
                    ACCountry country = KnowledgeUtil.getInstance().parseACCountry(countryValue.trim());
                    // Unlike state types, postal code types accumulate: a country named in a Field
                    // with Types "A" and in another with "B" ends up with [A, B].
                    if (postalCodeQueryTypeMap.containsKey(country))
                    {
                        postalCodeQueryTypeMap.get(country).addAll(postalCodeTypes);
                    }
                    else
                    {
                        // A copy is stored on first insert so that a later addAll for one country
                        // does not change the list of the other countries in this Field.
                        postalCodeQueryTypeMap.put(country, new ArrayList<>(postalCodeTypes));
                    }
                }
            }

            HierarchicalConfiguration streetTypeNode = config.configurationAt(NODE_VDE_STREETTYPE);
            for (HierarchicalConfiguration group : streetTypeNode
                    .configurationsAt(NODE_GROUP))
            {
                String lang = group.getString(ATTR_LANG);
                Map<String, String> matchInfo = new HashMap<>();
                for (HierarchicalConfiguration fuzzyMatch : group
                        .configurationsAt(NODE_FUZZYMATCH))
                {
                    String value = fuzzyMatch.getString(ATTR_VALUE);
                    // Keys and values are stored in lowercase; a repeated value1 within one group
                    // keeps only the last mapping.
                    matchInfo.put(StringUtils.lowerCase(fuzzyMatch.getString(ATTR_VALUE1)),
                            StringUtils.lowerCase(value));
                }
                FUZZY_STREET_TYPE_MAPPER.put(ACLanguage.parse(lang), matchInfo);
            }

            //get city cand policy
            HierarchicalConfiguration candNode = config.configurationAt(NODE_CITY_CAND);
            String defaultPolicy = candNode.getString(ATTR_DEFAULT);
            // The default attribute must be present and spelled in lowercase, because equals is
            // case-sensitive here, unlike the per-country comparison below.
            if (defaultPolicy.equals(CityCandidatePolicy.Best.name().toLowerCase(Locale.ROOT)))
            {
                DEFAULT_CAND_POLICY = CityCandidatePolicy.Best;
            }
            else if (defaultPolicy.equals(CityCandidatePolicy.First.name().toLowerCase(Locale.ROOT)))
            {
                DEFAULT_CAND_POLICY = CityCandidatePolicy.First;
            }
            for (@SuppressWarnings("unchecked")
            Iterator<HierarchicalConfiguration> fields = candNode.configurationsAt(NODE_POLICY).iterator(); fields
                    .hasNext();)
            {
                HierarchicalConfiguration field = fields.next();
                String country = field.getString(ATTR_COUNTRY);
                String cand = field.getString(ATTR_CAND);
                // Must run after the default is resolved, because any value other than best or
                // first falls back to DEFAULT_CAND_POLICY.
                if (cand.equalsIgnoreCase(CityCandidatePolicy.Best.name().toLowerCase(Locale.ROOT)))
                {
                    cityCandMap.put(country, CityCandidatePolicy.Best);
                }
                else if (cand.equalsIgnoreCase(CityCandidatePolicy.First.name().toLowerCase(Locale.ROOT)))
                {
                    cityCandMap.put(country, CityCandidatePolicy.First);
                }
                else
                {
                    cityCandMap.put(country, DEFAULT_CAND_POLICY);
                }
            }

            //get zone policy
            HierarchicalConfiguration zoneNode = config.configurationAt(NODE_ZONEPOLICY);
            for (@SuppressWarnings("unchecked")
            Iterator<HierarchicalConfiguration> fields = zoneNode.configurationsAt(NODE_POLICY).iterator(); fields
                    .hasNext();)
            {
                HierarchicalConfiguration field = fields.next();
                String country = field.getString(ATTR_COUNTRY);
                String zoneTypeValue = field.getString(ATTR_ZONETYPE);
                // The zone type is stored under the parsed country; a repeated country keeps the
                // last Policy.
                zoneTypeMap.put(KnowledgeUtil.getInstance().parseACCountry(country),
                        AddressNameAttribute.Tag.parse(zoneTypeValue));
            }

            //load dedup policy
            HierarchicalConfiguration dedupPolicy = config.configurationAt(NODE_DEDUPPOLICY);
            for (@SuppressWarnings("unchecked")
            Iterator<HierarchicalConfiguration> fields = dedupPolicy.configurationsAt(NODE_POLICY)
                    .iterator(); fields.hasNext();)
            {
                HierarchicalConfiguration field = fields.next();
                String country = field.getString(ATTR_COUNTRY);
                String[] ignoreList = field.getStringArray(ATTR_IGNORE);
                // Ignore values are stored as written; isDedupIgnored compares them against
                // lowercased AddressType names, so the XML must use lowercase.
                dedupIgnoreMap.put(KnowledgeUtil.getInstance().parseACCountry(country), Arrays.asList(ignoreList));
            }

            HierarchicalConfiguration commonConfigNode = config.configurationAt(NODE_RETENTION);
            for (@SuppressWarnings("unchecked")
            Iterator<HierarchicalConfiguration> fields = commonConfigNode.configurationsAt(NODE_FILED)
                    .iterator(); fields.hasNext();)
            {
                HierarchicalConfiguration field = fields.next();
                String key = field.getString(ATTR_NAME);
                String value = field.getString(ATTR_VALUE);
                // A repeated name keeps the last value; a Field without a value attribute stores
                // null.
                commonConfigMap.put(key, value);
            }

            //load search config
            HierarchicalConfiguration searchConfigNode = config.configurationAt(NODE_SEARCH_CONFIG);
            for (@SuppressWarnings("unchecked")
            Iterator<HierarchicalConfiguration> countryFields = searchConfigNode.configurationsAt(NODE_COUNTRY)
                    .iterator(); countryFields.hasNext();)
            {
                HierarchicalConfiguration countryField = countryFields.next();
                SearchConfigure searchConfigure = new SearchConfigure();
                for (@SuppressWarnings("unchecked")
                Iterator<HierarchicalConfiguration> fields = countryField.configurationsAt(NODE_FILED)
                        .iterator(); fields.hasNext();)
                {
                    HierarchicalConfiguration field = fields.next();

                    String key = field.getString(ATTR_NAME);
                    // getBoolean without a default throws when the ignore attribute is absent,
                    // which ends loading of this and every later section, so each Field needs that
                    // attribute.
                    boolean isIgnore = field.getBoolean(ATTR_IGNORE);
                    if (isIgnore)
                    {
                        searchConfigure.addIgnoreField(key);
                    }
                }
                // The default entry is built like any other but kept aside; it is not added to the
                // map, and its equivalent attribute is not read.
                if (ATTR_VALUE_DEFAULT.equalsIgnoreCase(countryField.getString(ATTR_NAME)))
                {
                    DEFAULT_SEARCHCONFIGURE = searchConfigure;
                    continue;
                }

                ACCountry country = KnowledgeUtil.getInstance().parseACCountry(countryField.getString(ATTR_NAME));

                searchConfigMap.put(country, searchConfigure);

                // Equivalent countries map to the same SearchConfigure instance as the main
                // country.
                for (String equivalentCountryStr : countryField.getStringArray(ATTR_EQUIVALENT))
                {
                    if (StringUtils.isNotEmpty(equivalentCountryStr))
                    {
                        ACCountry equivalentCountry = KnowledgeUtil.getInstance()
                                .parseACCountry(equivalentCountryStr);
                        searchConfigMap.put(equivalentCountry, searchConfigure);
                    }
                }
            }

            //load alias config
            HierarchicalConfiguration displayConfigNode = config.configurationAt(NODE_DISPLAY);
            for (@SuppressWarnings("unchecked")
            Iterator<HierarchicalConfiguration> countryFields = displayConfigNode.configurationsAt(NODE_COUNTRY)
                    .iterator(); countryFields.hasNext();)
            {
                HierarchicalConfiguration countryField = countryFields.next();

                ACCountry country = KnowledgeUtil.getInstance().parseACCountry(countryField.getString(ATTR_NAME));

                // Collects the policy lists of the main and all equivalent countries, so that each
                // policy parsed below is appended to all of them at once.
                List<List<GeoCodedDisplayPolicy>> configList = new ArrayList<>();

                // An existing list is reused, so a country named in several Country entries or as
                // an equivalent collects policies in file order.
                List<GeoCodedDisplayPolicy> aliasPolicys = aliasConfigMap.get(country);
                if (aliasPolicys == null)
                {
                    aliasPolicys = new ArrayList<>();
                    aliasConfigMap.put(country, aliasPolicys);
                }
                configList.add(aliasPolicys);

                for (String equivalentCountryStr : countryField.getStringArray(ATTR_EQUIVALENT))
                {
                    if (StringUtils.isNotEmpty(equivalentCountryStr))
                    {
                        ACCountry equivalentCountry = KnowledgeUtil.getInstance()
                                .parseACCountry(equivalentCountryStr);
                        aliasPolicys = aliasConfigMap.get(equivalentCountry);
                        if (aliasPolicys == null)
                        {
                            aliasPolicys = new ArrayList<>();
                            aliasConfigMap.put(equivalentCountry, aliasPolicys);
                        }
                        configList.add(aliasPolicys);
                    }
                }

                for (@SuppressWarnings("unchecked")
                Iterator<HierarchicalConfiguration> policyFields = countryField.configurationsAt(NODE_POLICY)
                        .iterator(); policyFields.hasNext();)
                {
                    HierarchicalConfiguration policyField = policyFields.next();

                    AddressType type = AddressType.parse(policyField.getString(ATTR_TYPE));
                    String[] conditions = policyField.getStringArray(ATTR_CONDITION);

                    GeoCodedDisplayPolicy displayPolicy = new GeoCodedDisplayPolicy(type, conditions);

                    // get all languages
                    for (@SuppressWarnings("unchecked")
                    Iterator<HierarchicalConfiguration> languageFields = policyField.configurationsAt(NODE_LANG)
                            .iterator(); languageFields.hasNext();)
                    {
                        HierarchicalConfiguration languageField = languageFields.next();
                        // Language keys are stored lowercased with the root locale, independent of
                        // the default locale.
                        String language = languageField.getString(ATTR_NAME).toLowerCase(Locale.ROOT);

                        // get all address fields
                        for (@SuppressWarnings("unchecked")
                        Iterator<HierarchicalConfiguration> addressFields = languageField
                                .configurationsAt(NODE_FILED).iterator(); addressFields.hasNext();)
                        {
                            HierarchicalConfiguration addressField = addressFields.next();

                            // The name is uppercased with the English locale so that a lowercase
                            // field name in the XML resolves to the AddressAttribute constant.
                            AddressAttribute attribute = AddressAttribute
                                    .valueOf(addressField.getString(ATTR_NAME).toUpperCase(Locale.ENGLISH));
                            // The alias attribute wins: a field that has both alias and filter
                            // records only the alias, and a field with neither adds nothing.
                            if (addressField.containsKey(ATTR_ALIAS))
                            {
                                displayPolicy.addAliases(language, attribute, addressField.getString(ATTR_ALIAS));
                            }
                            else if (addressField.containsKey(ATTR_FILTER))
                            {
                                boolean filter = addressField.getBoolean(ATTR_FILTER);
                                displayPolicy.addFilterAttribute(language, attribute, filter);
                            }
                        }
                    }

                    // add display policy to all equivalent countries
                    for (List<GeoCodedDisplayPolicy> policyList : configList)
                    {
                        policyList.add(displayPolicy);
                    }
                }
            }

            // load alias name data config
            HierarchicalConfiguration aliasNameDataNode = config.configurationAt(NODE_ALIASNAMEDATA);
            for (@SuppressWarnings("unchecked")
            Iterator<HierarchicalConfiguration> countryFields = aliasNameDataNode.configurationsAt(NODE_COUNTRY)
                    .iterator(); countryFields.hasNext();)
            {
                HierarchicalConfiguration countryField = countryFields.next();
                // Country or language names that do not parse are skipped instead of ending the
                // load.
                ACCountry country = ACCountry.parseBasicCountry(countryField.getString(ATTR_NAME));
                if (null == country)
                {
                    continue;
                }

                for (@SuppressWarnings("unchecked")
                Iterator<HierarchicalConfiguration> languageFields = countryField.configurationsAt(NODE_LANGUAGE)
                        .iterator(); languageFields.hasNext();)
                {
                    HierarchicalConfiguration languageField = languageFields.next();
                    ACLanguage language = ACLanguage.parse(languageField.getString(ATTR_NAME));
                    if (null == language)
                    {
                        continue;
                    }

                    List<HierarchicalConfiguration> typeFields = languageField.configurationsAt(NODE_TYPE);
                    Map<CustomAliasType, List<RootAliasName>> aliasNameData = new HashMap<>();
                    for (HierarchicalConfiguration typeField : typeFields)
                    {
                        List<RootAliasName> rootAliasNames = new ArrayList<>();
                        // The Type name must match a CustomAliasType constant exactly, since no
                        // case conversion is applied.
                        CustomAliasType type = CustomAliasType.valueOf(typeField.getString(ATTR_NAME));
                        for (@SuppressWarnings("unchecked")
                        Iterator<HierarchicalConfiguration> countryInnerFields = typeField
                                .configurationsAt(NODE_FILED).iterator(); countryInnerFields.hasNext();)
                        {
                            HierarchicalConfiguration countryInnerField = countryInnerFields.next();

                            String root = countryInnerField.getString(ATTR_ROOT);
                            String[] alias = countryInnerField.getStringArray(ATTR_VALUE);

                            // TreeSet sorts the aliases and drops duplicates, so value="b,a,b"
                            // yields {a, b}; pieces are not trimmed, so "b, a" keeps the leading
                            // space in " a".
                            TreeSet<String> value = new TreeSet<>(Arrays.asList(alias));
                            rootAliasNames.add(new RootAliasName(root, value));
                        }

                        // Repeated Type entries within one language merge their root names into
                        // one list.
                        if (aliasNameData.containsKey(type))
                        {
                            aliasNameData.get(type).addAll(rootAliasNames);
                        }
                        else
                        {
                            aliasNameData.put(type, rootAliasNames);
                        }
                    }

                    // A repeated Language entry for the same country and language replaces the
                    // earlier map under this key.
                    String key = country.getIso3Name() + "_" + language.getLanguage();
                    rootAliasNameMap.put(key, aliasNameData);
                }
            }

            // load cache loader config
            HierarchicalConfiguration standLoadConfigNode = config.configurationAt(NODE_STANDLOADCONFIG);
            for (@SuppressWarnings("unchecked")
            Iterator<HierarchicalConfiguration> regionFields = standLoadConfigNode.configurationsAt(NODE_REGION)
                    .iterator(); regionFields.hasNext();)
            {
                HierarchicalConfiguration countryField = regionFields.next();
                String regionName = countryField.getString(ATTR_NAME);
                String defaultCountries = countryField.getString(ATTR_DEFAULTCOUNTRY);
                Region region = Region.parse(regionName);
                // defaultCountries is parsed as a single basic country; the entry is skipped when
                // either the region or the country does not parse.
                ACCountry defaultCountry = ACCountry.parseBasicCountry(defaultCountries);
                if (null == region || null == defaultCountry)
                {
                    continue;
                }
                regionCacheLoadConfigMap.put(region, defaultCountry);
            }
        }
        catch (Exception e)
        {
            // The class still finishes initializing, leaving every section after the failing one
            // empty, so lookups then return defaults, null or empty values.
            e.printStackTrace();
        }
    }

    /**
     * Appends the trimmed default types to defaultCityTypes, then maps each country of each Field
     * to that Field's type list. Blank Types entries are not skipped here, and a later Field for
     * the same country replaces the earlier list.
     */
    private static void initializeVdeCityTypes(XMLConfiguration config, String nodeName,
            Map<ACCountry, List<AddressSchema>> cityTypesMap, List<AddressSchema> defaultCityTypes)
    {
        HierarchicalConfiguration vdeTypeNode = config.configurationAt(nodeName);
        String[] vdeCityTypeValues = vdeTypeNode.getStringArray(ATTR_DEFAULT);
        for (String typeValue : vdeCityTypeValues)
        {
            defaultCityTypes.add(AddressSchema.getTypeInstance(typeValue.trim()));
        }
        for (HierarchicalConfiguration field : vdeTypeNode
                .configurationsAt(NODE_FILED))
        {
            List<AddressSchema> addressSchemaList = new ArrayList<>();
            String[] valuesArray = field.getStringArray(ATTR_TYPES);
            for (String value : valuesArray)
            {
                addressSchemaList.add(AddressSchema.getTypeInstance(value.trim()));
            }

            String[] countryArray = field.getStringArray(ATTR_COUNTRY);
            for (String countryValue : countryArray)
            {
                ACCountry country = KnowledgeUtil.getInstance().parseACCountry(countryValue.trim());
                cityTypesMap.put(country, addressSchemaList);
            }
        }

    }

    public enum CityCandidatePolicy
    {
        First, Best
    }

    /**
     * Returns the stored list itself; the default is an empty list when the section has no default
     * attribute.
     */
    public static List<AddressSchema> getVDECityQueryTypes(ACCountry country)
    {
        if (vdeCityTypesMap.containsKey(country))
        {
            return vdeCityTypesMap.get(country);
        }
        return DEFAULT_VDE_CITY_TYPES;
    }

    public static List<AddressSchema> getAdjacentCityQueryTypes(ACCountry country)
    {
        if (adjacentCityTypesMap.containsKey(country))
        {
            return adjacentCityTypesMap.get(country);
        }
        return DEFAULT_ADJACENT_CITY_TYPES;
    }

    public static List<AddressSchema> getVDEStateQueryTypes(ACCountry country)
    {
        if (vdeStateTypesMap.containsKey(country))
        {
            return vdeStateTypesMap.get(country);
        }
        return DEFAULT_VDE_STATE_TYPES;
    }

    public static List<AddressSchema> getPostalCodeQueryType(ACCountry country)
    {
        if (postalCodeQueryTypeMap.containsKey(country))
        {
            return postalCodeQueryTypeMap.get(country);
        }
        return DEFAULT_POSTAL_CODE_QUERY_TYPE;
    }

    public static Map<ACLanguage, Map<String, String>> getFuzzyStreetTypes()
    {
        return FUZZY_STREET_TYPE_MAPPER;
    }

    /**
     * Each policy of the address's country is applied in file order, and each one receives the
     * result of the previous one. The address is returned unchanged when the country has no
     * policies. address.getAddress() must not be null.
     */
    public static GeoCodedAddress getDisplayAddress(final GeoCodedAddress address)
    {
        List<GeoCodedDisplayPolicy> aliasPolicys = aliasConfigMap.get(address.getAddress().getCountry());
        GeoCodedAddress newAddress = address;
        if (aliasPolicys != null)
        {
            for (GeoCodedDisplayPolicy policy : aliasPolicys)
            {
                newAddress = policy.process(newAddress);
            }
        }
        return newAddress;
    }

    /**
     * Starts from a new DisplayFilter, and each policy of the country, in file order, receives the
     * original address and the filter built so far.
     */
    public static DisplayFilter getDisplayFilter(GeoCodedAddress address)
    {
        List<GeoCodedDisplayPolicy> aliasPolicys = aliasConfigMap.get(address.getAddress().getCountry());
        DisplayFilter displayFilter = DisplayFilter.builder();
        if (aliasPolicys != null)
        {
            for (GeoCodedDisplayPolicy policy : aliasPolicys)
            {
                displayFilter = policy.appendFilter(address, displayFilter);
            }
        }
        return displayFilter;
    }

    /**
     * Expects the country string as spelled in the XML; it returns DEFAULT_CAND_POLICY for
     * unlisted countries, which may be null.
     */
    public static CityCandidatePolicy cityCandidatePolicyByCountry(String country)
    {
        if (!cityCandMap.containsKey(country))
        {
            return DEFAULT_CAND_POLICY;
        }
        return cityCandMap.get(country);
    }

    /**
     * Returns null for a country without a ZonePolicy entry, so callers must handle null.
     */
    public static AddressNameAttribute.Tag getZoneTypePolicyByCountry(ACCountry country)
    {
        if (!zoneTypeMap.containsKey(country))
        {
            return null;
        }
        return zoneTypeMap.get(country);
    }

    /**
     * A country-specific configuration takes precedence; otherwise the default configuration
     * decides; with neither, the field is not ignored.
     */
    public static boolean isIgnore(ACCountry country, String key)
    {
        if (!searchConfigMap.containsKey(country) && DEFAULT_SEARCHCONFIGURE != null)
        {
            return DEFAULT_SEARCHCONFIGURE.isIgnore(key);
        }

        return searchConfigMap.containsKey(country) ? searchConfigMap.get(country).isIgnore(key) : false;
    }

    /**
     * Returns null when the country is unlisted and no default entry was loaded.
     */
    public static SearchConfigure getSearchConfigure(ACCountry country)
    {
        if (!searchConfigMap.containsKey(country))
        {
            return DEFAULT_SEARCHCONFIGURE;
        }

        return searchConfigMap.get(country);
    }

    /**
     * The lowercased enum name must equal an ignore value as written, so a constant FOO_BAR
     * matches only the XML value foo_bar.
     */
    public static boolean isDedupIgnored(ACCountry country, AddressType key)
    {
        if (country == null || key == null)
        {
            return false;
        }

        return dedupIgnoreMap.get(country) == null
                ? false
                : dedupIgnoreMap.get(country).contains(key.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Returns an empty string for an unknown key, but null when the key exists without a value.
     */
    public static String getConfigValue(String key)
    {
        String value = "";
        if (commonConfigMap.containsKey(key))
        {
            value = commonConfigMap.get(key);
        }
        return value;
    }

    public static Map<Region, ACCountry> getRegionCacheLoadConfigMap()
    {
        return regionCacheLoadConfigMap;
    }

    public static Map<String, Map<CustomAliasType, List<RootAliasName>>> getRootAliasNameMap()
    {
        return rootAliasNameMap;
    }
}
