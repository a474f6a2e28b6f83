/*
 * Loads the XML file misc/knowledge/knowledge_config.xml once, in a static initializer, through
 * SearchResourceLoader and Commons Configuration. It fills eight static lookup maps, one XML
 * section at a time: boost rules, city and locality suffixes, weak categories, locality-body omit
 * norms, county-body switches, ambiguous admins and important states. The static query methods
 * then only read those maps and return null or false when nothing is configured, except
 * isLocalityBodyOmitNorms, which defaults to true. Every section is parsed inside one try block. A
 * failure in any section therefore stops all later sections, which stay empty, while the maps
 * already filled keep their entries.
 */
package com.fenvovel.query.knowledge;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class KnowledgeConfigHelper {
    /**
     * Resolved relative to the "misc/" prefix added in the static block, so the resource actually
     * opened is misc/knowledge/knowledge_config.xml.
     */
    private static final String CONFIG_FILE = "knowledge/knowledge_config.xml";

	private static final String NODE_ADMINORDERS = "AdminOrders";
    private static final String NODE_COUNTRY = "Country"; 
    private static final String NODE_REGION = "REGION";
    private static final String NODE_KEY = "Key";
    private static final String NODE_LANGUAGE = "Language";
    private static final String NODE_ADMINORDER = "AdminOrder"; 
    private static final String NODE_BIDICTIONALADMINTYPES = "BiDictionalAdminTypes"; 
    private static final String NODE_BIDICTIONALADMINTYPE = "BiDictionalAdminType";
    private static final String NODE_BOOSTRULES = "BoostRules";
    private static final String NODE_BOOSTRULE = "BoostRule";
    private static final String NODE_WEIGHTPOLICIES = "WeightPolicies";
    private static final String NODE_WEIGHTPOLICY = "Weightpolicy";
    private static final String NODE_VALUE = "value";    
    private static final String NODE_DEFAULT = "Default";    
    private static final String NODE_ADMINSUFFIX = "AdminSuffix";    
    private static final String NODE_CITY_SUFFIX = "City_Suffix";    
    private static final String NODE_LOCALITY_SUFFIX = "Locality_Suffix";
    private static final String NODE_WEAK_CATEGORY = "WEAK_CATEGORY";
    private static final String NODE_LOCALITY_BODY_OMITNORMS = "LOCALITY_BODY_OMITNORMS";
    private static final String NODE_COUNTY_BODY_VERIFICATION_SWITCH = "COUNTY_BODY_VERIFICATION_SWITCH";
    private static final String NODE_SWITCH = "SWITCH";
    private static final String NODE_AMBIGUOUS_ADMIN = "AMBIGUOUS_ADMIN";
    private static final String NODE_ADMIN = "Admin";
    private static final String NODE_CATEGORY = "CATEGORY";
    private static final String NODE_IMPORTANT_STATE = "IMPORTANT_STATE";

    
    private static final String ATTR_NAME = "[@name]";
    private static final String ATTR_EQUIVALENT = "[@equivalent]";
    private static final String ATTR_VALUE = "[@value]";
    private static final String ATTR_FIELD = "[@field]";
    private static final String ATTR_REFERRENCE = "[@referrence]";
    private static final String ATTR_DEFAULT = "[@default]";
    private static final String ATTR_ROLE = "[@role]";
    private static final String ATTR_ATTR ="[@attr]";    

    /**
     * Keyed by the literal "Default" plus the upper-cased name of every country and of each of its
     * equivalents. Each value maps a role tag type to the tag type it refers to. Equivalents share
     * the very same inner map instance as their country.
     */
    private static Map<String, Map<Tag.TagType, Tag.TagType>> BOOST_RULES_MAP = new HashMap<String, Map<Tag.TagType, Tag.TagType>>();
    /**
     * Keyed by ACCountry.parseBasicCountry of the XML name. Countries whose value list is empty
     * are not stored, and neither is the locality map's counterpart below.
     */
    private static Map<ACCountry, Set<String>> CITY_SUFFIX_MAP = new HashMap<ACCountry, Set<String>>();
    private static Map<ACCountry, Set<String>> LOCALITY_SUFFIX_MAP = new HashMap<ACCountry, Set<String>>();
    private static Map<ACCountry, Set<String>> CATEGORY_MAP = new HashMap<ACCountry, Set<String>>();
    /**
     * The key is the XML name as written, but isLocalityBodyOmitNorms lowercases the key it builds
     * and the body it looks up. Only lowercase names and values can therefore ever match.
     */
    private static Map<String, Set<String>> LOCALITY_BODY_OMITNORMS_MAP = new HashMap<String, Set<String>>();
    /**
     * Keyed by Region.valueOf of the XML name. A REGION whose SWITCH value is empty is skipped, so
     * lookups for it fall back to false.
     */
    private static Map<Region, Boolean> COUNTY_BODY_MAP = new HashMap<Region, Boolean>();
    /**
     * The key is compared exactly with country + "-" + stateIso3, with no case change. Stored
     * admins must be lowercase, because isAmbiguousAdmin lowercases the admin before its contains
     * check.
     */
    private static Map<String, Set<String>> COUNTRY_AMBIGUOUS_ADMIN_MAP = new HashMap<String, Set<String>>();
    /**
     * Same layout and case rules as COUNTRY_AMBIGUOUS_ADMIN_MAP, read by isImportantState.
     */
    private static Map<String, Set<String>> IMPORTANT_STATE_MAP = new HashMap<String, Set<String>>();

    static {
        try {
            XMLConfiguration xmlConfig = new XMLConfiguration();
            // try-with-resources closes the stream once load has read it, including when load
            // fails.
            try (InputStream configStream = SearchResourceLoader.getResourceAsStream("misc/" + CONFIG_FILE)) {
                xmlConfig.load(configStream);
            }
            HierarchicalConfiguration boostRulesNode = xmlConfig.configurationAt(NODE_BOOSTRULES);
            Map<Tag.TagType, Tag.TagType> defaultDefinition = new HashMap<Tag.TagType, Tag.TagType>();
            // configurationAt requires exactly one matching node, so the BoostRules section needs
            // a single Default child; without it, no boost rules and no later section are loaded.
            List<HierarchicalConfiguration> rules = ((HierarchicalConfiguration) boostRulesNode.configurationAt(NODE_DEFAULT)).configurationsAt(NODE_BOOSTRULE);
            for (HierarchicalConfiguration ruleConf: rules) {
                // Role and referrence text are upper-cased with Locale.ROOT before
                // Tag.TagType.valueOf, so the XML may use any case. A value that valueOf does not
                // accept aborts all remaining loading.
                defaultDefinition.put(Tag.TagType.valueOf(ruleConf.getString(ATTR_ROLE).toUpperCase(Locale.ROOT)),
                        Tag.TagType.valueOf(ruleConf.getString(ATTR_REFERRENCE).toUpperCase(Locale.ROOT)));
            }
            // Stored under "Default" without upper-casing, while country keys are upper-cased, so
            // a country entry cannot replace the default rules.
            BOOST_RULES_MAP.put(NODE_DEFAULT, defaultDefinition);
            List<HierarchicalConfiguration> countries = boostRulesNode.configurationsAt(NODE_COUNTRY);            
            for (HierarchicalConfiguration countryConfig:countries) {
            	String countryName = countryConfig.getString(ATTR_NAME);
            	List<HierarchicalConfiguration> countryRules =countryConfig.configurationsAt(NODE_BOOSTRULE);
            	Map<Tag.TagType, Tag.TagType> definition = new HashMap<Tag.TagType, Tag.TagType> ();
            	for (HierarchicalConfiguration ruleConf: countryRules) {
	                definition.put(Tag.TagType.valueOf(ruleConf.getString(ATTR_ROLE).toUpperCase(Locale.ROOT)),
                        Tag.TagType.valueOf(ruleConf.getString(ATTR_REFERRENCE).toUpperCase(Locale.ROOT)));
	            } 
	            // Upper-cased so that it can match country.getIso3Name() in
	            // getBoostRuleReferrence; a country name that is not its ISO3 form is stored but
	            // never found.
	            BOOST_RULES_MAP.put(countryName.toUpperCase(Locale.ROOT), definition);
	            // resolve equivalents
	            String[] equivalents = countryConfig.getStringArray(ATTR_EQUIVALENT);
	            for (String equivalent:equivalents) {
	            	// A plain put: if an equivalent or country key appears again in a later block,
	            	// the later block's rules replace the earlier ones.
	            	BOOST_RULES_MAP.put(equivalent.toUpperCase(Locale.ROOT), definition);
	            }
            }

            HierarchicalConfiguration adminSuffixNode = xmlConfig.configurationAt(NODE_ADMINSUFFIX);
            List<HierarchicalConfiguration> suffixCountries = adminSuffixNode.configurationsAt(NODE_COUNTRY);            
            for (HierarchicalConfiguration countryConfig:suffixCountries) {
                String countryName = countryConfig.getString(ATTR_NAME);
                // Each country needs a City_Suffix node and a Locality_Suffix node, because
                // configurationAt fails when a node is absent. Only the value list may be empty.
                String[] citySuffixes = countryConfig.configurationAt(NODE_CITY_SUFFIX).getStringArray(ATTR_VALUE);
                if (ArrayUtils.isNotEmpty(citySuffixes)) {
                    CITY_SUFFIX_MAP.put(ACCountry.parseBasicCountry(countryName), new HashSet<String>(Arrays.asList(citySuffixes)));
                }
                String[] localitySuffixes = countryConfig.configurationAt(NODE_LOCALITY_SUFFIX).getStringArray(ATTR_VALUE);
                if (ArrayUtils.isNotEmpty(localitySuffixes)) {
                    LOCALITY_SUFFIX_MAP.put(ACCountry.parseBasicCountry(countryName), new HashSet<String>(Arrays.asList(localitySuffixes)));
                }
            }

            HierarchicalConfiguration weakCategoryNode = xmlConfig.configurationAt(NODE_WEAK_CATEGORY);
            List<HierarchicalConfiguration> categoryCountries = weakCategoryNode.configurationsAt(NODE_COUNTRY);
            for (HierarchicalConfiguration countryConfig : categoryCountries) {
                String countryName = countryConfig.getString(ATTR_NAME);
                String[] categories = countryConfig.configurationAt(NODE_CATEGORY).getStringArray(ATTR_VALUE);
                if (ArrayUtils.isNotEmpty(categories)) {
                    CATEGORY_MAP.put(ACCountry.parseBasicCountry(countryName), new HashSet<String>(Arrays.asList(categories)));
                }
            }

            HierarchicalConfiguration localityNormsNode = xmlConfig.configurationAt(NODE_LOCALITY_BODY_OMITNORMS);
            List<HierarchicalConfiguration> keys = localityNormsNode.configurationsAt(NODE_KEY);
            for (HierarchicalConfiguration keyConfig : keys) {
                String name = keyConfig.getString(ATTR_NAME);
                String[] languages = keyConfig.configurationAt(NODE_LANGUAGE).getStringArray(ATTR_VALUE);
                if (ArrayUtils.isNotEmpty(languages)) {
                    LOCALITY_BODY_OMITNORMS_MAP.put(name, new HashSet<String>(Arrays.asList(languages)));
                }
            }

            // Region blocks need a SWITCH child. Boolean.parseBoolean turns only "true", in any
            // case, into true; any other non-empty text is stored as false.
            HierarchicalConfiguration countyBodySwitcherNode = xmlConfig.configurationAt(NODE_COUNTY_BODY_VERIFICATION_SWITCH);
            List<HierarchicalConfiguration> regionlanguages = countyBodySwitcherNode.configurationsAt(NODE_REGION);
            for (HierarchicalConfiguration regionConfig : regionlanguages) {
                String name = regionConfig.getString(ATTR_NAME);
                String regionVal = regionConfig.configurationAt(NODE_SWITCH).getString(ATTR_VALUE);
                if (StringUtils.isNotEmpty(regionVal)) {
                    COUNTY_BODY_MAP.put(Region.valueOf(name), Boolean.parseBoolean(regionVal));
                }
            }

            HierarchicalConfiguration ambigousAdminNode = xmlConfig.configurationAt(NODE_AMBIGUOUS_ADMIN);
            List<HierarchicalConfiguration> countries_ambiguous = ambigousAdminNode.configurationsAt(NODE_COUNTRY);
            for (HierarchicalConfiguration countryConfig:countries_ambiguous) {
                String countryName = countryConfig.getString(ATTR_NAME);
                String[] admins = countryConfig.configurationAt(NODE_ADMIN).getStringArray(ATTR_VALUE);
                // Unlike the suffix and category sections, an empty admin list is stored as an
                // empty set. Lookups for that key then return false rather than skipping the key.
                COUNTRY_AMBIGUOUS_ADMIN_MAP.put(countryName, new HashSet<String>(Arrays.asList(admins)));
            }

            HierarchicalConfiguration importantStateNode = xmlConfig.configurationAt(NODE_IMPORTANT_STATE);
            List<HierarchicalConfiguration> countries_importantState = importantStateNode.configurationsAt(NODE_COUNTRY);
            for (HierarchicalConfiguration countryConfig:countries_importantState) {
                String countryName = countryConfig.getString(ATTR_NAME);
                String[] admins = countryConfig.configurationAt(NODE_ADMIN).getStringArray(ATTR_VALUE);
                IMPORTANT_STATE_MAP.put(countryName, new HashSet<String>(Arrays.asList(admins)));
            }
        } catch (Exception e) {
            // The exception is only printed, so class loading still succeeds. Callers then run
            // against whatever maps were filled before the failure.
            e.printStackTrace();
        }
    }
    
    /**
     * Resolves the referenced tag in order. It returns null when either argument is null. Next it
     * tries the country's own rules under its ISO3 name, and it uses the Default map if the
     * country has no entry or has no rule for this role. For example, if the country's map lacks
     * the role but Default maps it, the default target is returned; if neither map has it, the
     * result is null.
     */
    public static Tag.TagType getBoostRuleReferrence(Tag.TagType from, ACCountry country) {
    	if (country == null || from == null) {
    		// can't guess, return null
    		return null;
    	}
    	Tag.TagType to = null;
    	Map<Tag.TagType, Tag.TagType> rules = null;
    	rules = BOOST_RULES_MAP.get(country.getIso3Name());
    	if (rules == null) {
    		// use default rule
    		return BOOST_RULES_MAP.get(NODE_DEFAULT).get(from);
    	}
    	else {
    		to = rules.get(from);
    		if (to == null) {
    			// use default rule.
    			to = BOOST_RULES_MAP.get(NODE_DEFAULT).get(from);
    		}
    		return to;
    	}
    }

    public static boolean isCitySuffix(ACCountry country, String suffix) {
        // Countries absent from the map, including a null country, give false rather than an
        // exception; the suffix match is exact and case-sensitive.
        if (!CITY_SUFFIX_MAP.containsKey(country)) {
            return false;
        }
        return CITY_SUFFIX_MAP.get(country).contains(suffix);
    }

    public static boolean isLocalitySuffix(ACCountry country, String suffix) {
        if (!LOCALITY_SUFFIX_MAP.containsKey(country)) {
            return false;
        }
        return LOCALITY_SUFFIX_MAP.get(country).contains(suffix);
    }

    public static boolean isWeakCategory(ACCountry country, String category) {
        // Same pattern as isCitySuffix: false for unknown countries, otherwise an exact,
        // case-sensitive membership test against CATEGORY_MAP.
        if (!CATEGORY_MAP.containsKey(country)) {
            return false;
        }
        return CATEGORY_MAP.get(country).contains(category);
    }

    /**
     * Builds a lowercased "country-region-lang" key. For example, "US", "R1", "en" becomes
     * "us-r1-en". Unlike the other helpers, a key with no entry returns true. A null argument is
     * joined as the text "null" instead of failing. body is lowercased only when the key exists,
     * so a null body fails only in that case.
     */
    public static boolean isLocalityBodyOmitNorms(String country, String region, String lang, String body) {
        String key = StringUtils.lowerCase(country + "-" + region + "-" + lang);
        if (!LOCALITY_BODY_OMITNORMS_MAP.containsKey(key)) {
            return true;
        }
        return LOCALITY_BODY_OMITNORMS_MAP.get(key).contains(body.toLowerCase(Locale.ROOT));
    }

    /**
     * Regions without a stored switch, including a null region, report false.
     */
    public static boolean isEnableCountyBodyVerification(Region region) {
        if (!COUNTY_BODY_MAP.containsKey(region)) {
            return false;
        }
        return COUNTY_BODY_MAP.get(region).booleanValue();
    }

    /**
     * Returns false for an empty country or state before building the case-sensitive key. For
     * example, "USA", "CA" and "Foo" look up "foo" in the set stored under "USA-CA". admin is
     * lowercased, so a null admin fails only when that key exists.
     */
    public static boolean isAmbiguousAdmin(String country, String stateIso3, String admin) {
        if (StringUtils.isEmpty(country) || StringUtils.isEmpty(stateIso3)) {
            return false;
        }
        String key = country + "-" + stateIso3;
        if (!COUNTRY_AMBIGUOUS_ADMIN_MAP.containsKey(key)) {
            return false;
        }
        return COUNTRY_AMBIGUOUS_ADMIN_MAP.get(key).contains(admin.toLowerCase(Locale.ROOT));
    }

    /**
     * Same key building and lowercasing as isAmbiguousAdmin, applied to IMPORTANT_STATE_MAP.
     */
    public static boolean isImportantState(String country, String stateIso3, String admin) {
        if (StringUtils.isEmpty(country) || StringUtils.isEmpty(stateIso3)) {
            return false;
        }
        String key = country + "-" + stateIso3;
        if (!IMPORTANT_STATE_MAP.containsKey(key)) {
            return false;
        }
        return IMPORTANT_STATE_MAP.get(key).contains(admin.toLowerCase(Locale.ROOT));
    }
}
