/*
 * Loads per-country administrative rules once, in a static initializer, from an XML resource, and
 * answers lookups between vendor keys, geocoder address attributes and output keys. Each Country
 * element under CountryProfiles becomes an AdminRule whose maps are filled from its Admin entries,
 * and countries whose name does not parse are reported and skipped. An exception during loading is
 * printed and leaves only the countries stored before it. The lookups return null, or false for
 * the indexed flag, when the country has no rule or the key is not mapped.
 */
package com.fenvovel.address.common.util;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.AddressAttribute;
import com.fenvovel.address.common.util.AdminRule.OutputKeys;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;

public class AdminRuleManager {

    private static final String CONFIG_FILE = "common/adminRules.xml";

    private static final String NODE_COUNTRY_PROFILE = "CountryProfiles";
    private static final String NODE_COUNTRY = "Country";
    private static final String NODE_ADMIN_AREA_MAP = "AdminAreaMap";
    private static final String NODE_ADMIN = "Admin";
    private static final String NODE_DISPLAY = "Display";

    private static final String ATTR_NAME = "[@name]";
    private static final String ATTR_VENDOR = "[@vendor]";
    private static final String ATTR_GEOCODER = "[@geocoder]";
    private static final String ATTR_OUTPUT = "[@output]";
    private static final String ATTR_FORMAT = "[@format]";
    private static final String ATTR_ONBOARD_INDEXED = "[@onboardIndexed]";

    /**
     * Filled only by the static initializer; a later profile that parses to the same country
     * replaces the earlier one.
     */
    private static Map<ACCountry, AdminRule> adminRulesMap = new HashMap<ACCountry, AdminRule>();
    static {
        try {
            XMLConfiguration config = new XMLConfiguration();
            // The resource path becomes "misc/common/adminRules.xml"; try-with-resources closes
            // the stream once the configuration is loaded.
            try (InputStream configStream = SearchResourceLoader.getResourceAsStream("misc/" + CONFIG_FILE)) {
                config.load(configStream);
            }
            HierarchicalConfiguration countryProfile = config.configurationAt(NODE_COUNTRY_PROFILE);
            List<HierarchicalConfiguration> countryProfileList = countryProfile.configurationsAt(NODE_COUNTRY);
            for (HierarchicalConfiguration currentCountryProfile : countryProfileList) {
                String countryName = currentCountryProfile.getString(ATTR_NAME);
                ACCountry country = ACCountry.parse(countryName);
                if (null == country) {
                    System.out.println("[ERROR]: error country name: " + countryName);
                    continue;
                }

                AdminRule adminRule = new AdminRule();

                HierarchicalConfiguration adminAreaMap = currentCountryProfile.configurationAt(NODE_ADMIN_AREA_MAP);
                List<HierarchicalConfiguration> adminList = adminAreaMap.configurationsAt(NODE_ADMIN);
                // One Admin entry feeds all four maps, so a repeated vendor key overwrites its
                // earlier geocoder mapping, and two entries with the same geocoder level leave the
                // last entry's output key and flag.
                for (HierarchicalConfiguration currentAdmin : adminList) {
                    String vendorKey = currentAdmin.getString(ATTR_VENDOR);
                    // Labels that neither helper recognizes become null and are stored under null
                    // keys or values; an onboardIndexed value other than "true" in any case,
                    // including a missing one, becomes false.
                    AddressAttribute tngeocoderKey = getGeocoderKeys(currentAdmin.getString(ATTR_GEOCODER));
                    OutputKeys outputKey = getOutputKeys(currentAdmin.getString(ATTR_OUTPUT));
                    boolean onboardIndexedFlag = Boolean.parseBoolean(currentAdmin.getString(ATTR_ONBOARD_INDEXED));

                    // Vendor key sets are created lazily, so several vendor keys can share one
                    // output key.
                    HashSet<String> vendorKeyList = adminRule.outputKeysToVendorKeysMap.get(outputKey);
                    if (null == vendorKeyList) {
                        vendorKeyList = new HashSet<String>();
                        adminRule.outputKeysToVendorKeysMap.put(outputKey, vendorKeyList);
                    }

                    vendorKeyList.add(vendorKey);

                    adminRule.vendorKeysToTnGeocoderKeysMap.put(vendorKey, tngeocoderKey);

                    adminRule.tnGeoKeysToOutputKeysMap.put(tngeocoderKey, outputKey);
                    
                    adminRule.geocoderToOnboardIndexedFlagMap.put(tngeocoderKey, onboardIndexedFlag);
                }

                // Collects the format attribute of every Display element in document order.
                String[] formatLabelArray = currentCountryProfile.getStringArray(NODE_DISPLAY + ".[@format]");
                adminRule.display = formatLabelArray;
                adminRulesMap.put(country, adminRule);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns a new list copied from the set, so callers may change it, but its order follows
     * HashSet iteration and is not defined.
     */
    public static List<String> getVendorKeyFromOutputKey(ACCountry country, OutputKeys key) {
        AdminRule adminRule = adminRulesMap.get(country);
        if (null == adminRule) {
            return null;
        }
        HashSet<String> rs = adminRule.outputKeysToVendorKeysMap.get(key);
        return ((null == rs) ? (null) : (new ArrayList<>(rs)));
    }
    /**
     * Chains the output-to-vendor and vendor-to-geocoder lookups; the set collapses duplicates, so
     * two vendor keys mapped to STATE yield a single STATE element.
     */
    public static List<AddressAttribute> getTnGeocoderKeyFromOutputKey(ACCountry country, OutputKeys key) {
        List<String> vendorKey = getVendorKeyFromOutputKey(country, key);
        if (null == vendorKey) {
            return null;
        }
        
        Set<AddressAttribute> rs = new HashSet<AddressAttribute>();
        for (String item : vendorKey) {
            rs.add(getTnGeocoderKeyFromVendorKey(country, item));
        }

        return ((null == rs) ? (null) : (new ArrayList<>(rs)));

    }

    public static AddressAttribute getTnGeocoderKeyFromVendorKey(ACCountry country, String vendorKey) {

        AdminRule adminRule = adminRulesMap.get(country);
        if (null == adminRule) {
            return null;
        }
        if (adminRule.vendorKeysToTnGeocoderKeysMap.containsKey(vendorKey)) {
            return adminRule.vendorKeysToTnGeocoderKeysMap.get(vendorKey);
        }

        return null;
    }

    /**
     * Resolves through the geocoder key rather than directly. An unmapped vendor key gives a null
     * geocoder key, which matches only if some Admin entry had an unrecognized geocoder label.
     */
    public static OutputKeys getOutputKeyFromVendorKey(ACCountry country, String vendorKey) {
        AdminRule adminRule = adminRulesMap.get(country);
        if (null == adminRule) {
            return null;
        }
        AddressAttribute geocoderKey = adminRule.vendorKeysToTnGeocoderKeysMap.get(vendorKey);
        if (adminRule.tnGeoKeysToOutputKeysMap.containsKey(geocoderKey)) {
            return adminRule.tnGeoKeysToOutputKeysMap.get(geocoderKey);
        }
        return null;

    }
    
    public static OutputKeys getOutputKeyFromTnGeocoderKey(ACCountry country, AddressAttribute geoCoderKey) {
        AdminRule adminRule = adminRulesMap.get(country);
        if (null == adminRule) {
            return null;
        }
        if (adminRule.tnGeoKeysToOutputKeysMap.containsKey(geoCoderKey)) {
            return adminRule.tnGeoKeysToOutputKeysMap.get(geoCoderKey);
        }
        return null;
    }
    
    /**
     * Countries or attributes without an entry count as not indexed.
     */
    public static boolean isIndexEnabled(ACCountry country, AddressAttribute geoCoderKey){
        AdminRule adminRule = adminRulesMap.get(country);
        if (null == adminRule) {
            return false;
        }
        if (adminRule.geocoderToOnboardIndexedFlagMap.containsKey(geoCoderKey)) {
            return adminRule.geocoderToOnboardIndexedFlagMap.get(geoCoderKey);
        }
        return false;
    }

    /**
     * Matches labels case-insensitively; no label produces SubState, and unknown labels give null.
     */
    private static OutputKeys getOutputKeys(String str) {
        if (str.equalsIgnoreCase("country")) {
            return OutputKeys.Country;
        }
        if (str.equalsIgnoreCase("state")) {
            return OutputKeys.State;
        }
        if (str.equalsIgnoreCase("county")) {
            return OutputKeys.County;
        }

        if (str.equalsIgnoreCase("city")) {
            return OutputKeys.City;
        }
        if (str.equalsIgnoreCase("sub_city")) {
            return OutputKeys.SubCity;
        }
        if (str.equalsIgnoreCase("locality")) {
            return OutputKeys.LocalCity;
        }
        if (str.equalsIgnoreCase("Neighborhood")) {
            return OutputKeys.Neighborhood;
        }
        if (str.equalsIgnoreCase("postalCode")) {
            return OutputKeys.ZipCode;
        }

        return null;
    }

    /**
     * Maps level labels L1 to L7 and PS case-insensitively, and any other label to null.
     */
    private static AddressAttribute getGeocoderKeys(String str) {
        if (str.equalsIgnoreCase("L1")) {
            return AddressAttribute.COUNTRY;
        }
        if (str.equalsIgnoreCase("L2")) {
            return AddressAttribute.STATE;
        }
        if (str.equalsIgnoreCase("L3")) {
            return AddressAttribute.COUNTY;
        }
        if (str.equalsIgnoreCase("L4")) {
            return AddressAttribute.CITY;
        }
        if (str.equalsIgnoreCase("L5")) {
            return AddressAttribute.LOCALITY;
        }
        if (str.equalsIgnoreCase("L6")) {
            return AddressAttribute.SUBLOCALITY;
        }
        if (str.equalsIgnoreCase("L7")) {
            return AddressAttribute.NEIGHBORHOOD;
        }

        if (str.equalsIgnoreCase("PS")) {
            return AddressAttribute.POSTAL_CODE;
        }

        return null;
    }

    /**
     * Prints sample USA lookups; every line depends on the static load having succeeded.
     */
    public static void main(String[] args) {
        System.out.println(AdminRuleManager.getTnGeocoderKeyFromVendorKey(ACCountry.parse("USA"), "0"));
        System.out.println(AdminRuleManager.getTnGeocoderKeyFromOutputKey(ACCountry.parse("USA"), OutputKeys.City));
        System.out.println(AdminRuleManager.getVendorKeyFromOutputKey(ACCountry.parse("USA"), OutputKeys.City));
        System.out.println(AdminRuleManager.getOutputKeyFromVendorKey(ACCountry.parse("USA"), "8"));
        System.out.println(AdminRuleManager.getOutputKeyFromTnGeocoderKey(ACCountry.parse("USA"), AddressAttribute.COUNTRY));
    }
}
