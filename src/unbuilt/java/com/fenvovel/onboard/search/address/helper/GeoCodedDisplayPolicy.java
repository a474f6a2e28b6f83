/*
 * Applies display rules to each geocoded address. A Condition decides whether an address falls
 * under the policy. appendFilter then tells a DisplayFilter which parts to exclude, and process
 * returns a copy with chosen admin parts replaced by alias names. Both look up their settings by
 * the address's lowercase language code, falling back to the country's official language when the
 * address has none and to the "default" key when that code has no entry. Callers fill the settings
 * first through addFilterAttribute and addAliases. Both maps are plain HashMaps with no locking.
 */
package com.fenvovel.onboard.search.address.helper;

import com.fenvovel.address.common.datatype.AddressAttribute;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.index.address.helper.OfficialLanguageHelper;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.query.knowledge.address.DisplayFilter;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;

public class GeoCodedDisplayPolicy
{
    /**
     * Each "key=value" string becomes a pair whose two sides must resolve to equal text, ignoring
     * case, for an address to match. An address type other than null or UNKNOWN must also equal
     * the address's type.
     */
    public class Condition
    {
        /**
         * Text inside single quotes is taken literally with the quotes stripped. Otherwise a name
         * that upper-cases to an AddressAttribute constant becomes that constant, and anything
         * else stays a plain string. Examples: "'Paris'" gives "Paris", "city" gives CITY, and
         * "ispa" stays "ispa".
         */
        private Object getValue(String strValue)
        {
            if (strValue.startsWith("'") && strValue.endsWith("'"))
            {
                return StringUtils.substring(strValue, 1, strValue.length() - 1);
            }
            try
            {
                return AddressAttribute.valueOf(strValue.toUpperCase());
            }
            catch (IllegalArgumentException e)
            {
                return strValue;
            }
        }

        public Condition(AddressType addressType, String[] conditionlist)
        {
            this.addressType = addressType;
            for (String condition : conditionlist)
            {
                // StringUtils.split drops empty tokens, so "city=" yields one part. It is skipped
                // like "a=b=c", with no error.
                String[] kvPair = StringUtils.split(condition, "=");
                if (kvPair.length == 2)
                {
                    equalMap.put(getValue(kvPair[0]), getValue(kvPair[1]));
                }
            }
        }

        /**
         * The string "ispa" in any case resolves to "true" or "false" from the address's isPA.
         * Other strings are used as they stand. CITY, COUNTY, LOCALITY and POSTAL_CODE give the
         * part's original name and STATE gives its body. A missing part or any other attribute
         * gives "". For example, "county=''" matches an address that has no county.
         */
        private String getValue(Object object, GeoCodedAddress geoCodedAddress)
        {
            if (object instanceof String)
            {
                if ("ispa".equalsIgnoreCase((String) object))
                {
                    return String.valueOf(geoCodedAddress.getAddress().isPA());
                }
                return (String) object;
            }
            else
            {
                if (object.getClass() == AddressAttribute.class)
                {
                    switch ((AddressAttribute) object)
                    {
                        case CITY:
                            if (geoCodedAddress.getAddress().getCity() != null)
                            {
                                return geoCodedAddress.getAddress().getCity().getOriginalName();
                            }
                            break;
                        case STATE:
                            if (geoCodedAddress.getAddress().getState() != null)
                            {
                                return geoCodedAddress.getAddress().getState().getBody();
                            }
                            break;
                        case POSTAL_CODE:
                            if (geoCodedAddress.getAddress().getPostalcode() != null)
                            {
                                return geoCodedAddress.getAddress().getPostalcode().getOriginalName();
                            }
                            break;
                        case COUNTY:
                            if (geoCodedAddress.getAddress().getCounty() != null)
                            {
                                return geoCodedAddress.getAddress().getCounty().getOriginalName();
                            }
                            break;
                        case LOCALITY:
                            if (geoCodedAddress.getAddress().getLocality() != null)
                            {
                                return geoCodedAddress.getAddress().getLocality().getOriginalName();
                            }
                            break;
                        default:
                            break;
                    }
                }
                return "";
            }
        }

        public boolean match(GeoCodedAddress geoCodedAddress)
        {
            // A null or UNKNOWN type accepts any address type.
            if (addressType != null && (addressType != AddressType.UNKNOWN))
            {
                if (geoCodedAddress.getAddressType() != addressType)
                {
                    return false;
                }
            }
            // With no pairs, only the type check applies and an empty list matches every address
            // of that type.
            Iterator<Entry<Object, Object>> it = equalMap.entrySet().iterator();
            while (it.hasNext())
            {
                Entry<Object, Object> entry = it.next();
                String key = getValue(entry.getKey(), geoCodedAddress);
                String value = getValue(entry.getValue(), geoCodedAddress);
                if (!key.equalsIgnoreCase(value))
                {
                    return false;
                }
            }
            return true;
        }

        /**
         * Keys and values are either literal Strings or AddressAttribute constants, as returned by
         * getValue(String).
         */
        private Map<Object, Object> equalMap = new HashMap<Object, Object>();
        private AddressType addressType = null;
    }

    public GeoCodedDisplayPolicy(AddressType addressType, String[] conditionlist)
    {
        condition = new Condition(addressType, conditionlist);
    }

    /**
     * Aliases are stored per language key. A later alias for the same key and attribute replaces
     * the earlier one.
     */
    public void addAliases(String key, AddressAttribute addAttribute, String val)
    {
        Map<AddressAttribute, String> map = aliasMap.get(key);
        if (map == null)
        {
            map = new EnumMap<AddressAttribute, String>(AddressAttribute.class);
            aliasMap.put(key, map);
        }
        map.put(addAttribute, val);
    }

    /**
     * Only a true flag records the attribute, and appendFilter excludes every recorded attribute.
     * Repeated calls add duplicates, which are harmless because exclusion is repeated.
     */
    public void addFilterAttribute(String key, AddressAttribute addAttribute, boolean display)
    {
        if (display)
        {
            List<AddressAttribute> filtered = filterMap.get(key);
            if (filtered == null)
            {
                filtered = new ArrayList<AddressAttribute>();
                filterMap.put(key, filtered);
            }
            filtered.add(addAttribute);
        }
    }

    /**
     * Changes the given filter and returns the same object. An address that fails the condition
     * leaves the filter unchanged.
     */
    public DisplayFilter appendFilter(GeoCodedAddress geoCodedAddress, DisplayFilter filter)
    {
        if (condition.match(geoCodedAddress))
        {
            String geocoderLanId = geoCodedAddress.getAddress().getLanguage() == null
                    ? OfficialLanguageHelper.getOfficialLanguage(geoCodedAddress.getAddress().getCountry())
                            .getLanguage().toLowerCase()
                    : geoCodedAddress.getAddress().getLanguage().getLanguage().toLowerCase();
            List<AddressAttribute> addressAttributeFilter = filterMap.get(geocoderLanId);
            // A list for the language replaces the "default" list entirely rather than merging
            // with it.
            if (addressAttributeFilter == null)
            {
                addressAttributeFilter = filterMap.get("default");
            }
            if (addressAttributeFilter != null)
            {
                Iterator<AddressAttribute> addAtrIter = addressAttributeFilter.iterator();
                while (addAtrIter.hasNext())
                {
                    AddressAttribute addAttribute = addAtrIter.next();
                    switch (addAttribute)
                    {
                        case CITY:
                            filter.excludeCity();
                            break;
                        case COUNTY:
                            filter.excludeCounty();
                            break;
                        case COUNTRY:
                            filter.excludeCountry();
                            break;
                        // CROSS_STREET and STREET both exclude the street. Attributes with no case
                        // here are ignored.
                        case CROSS_STREET:
                        case STREET:
                            filter.excludeStreet();
                            break;
                        case DOOR:
                            filter.excludeDoor();
                            break;
                        case LOCALITY:
                            filter.excludeLocality();
                            break;
                        case POSTAL_CODE:
                            filter.excludePostalCode();
                            break;
                        case STATE:
                            filter.excludeState();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return filter;
    }

    /**
     * Returns the input object itself when the condition fails or no alias map applies. Otherwise
     * it returns a new object.
     */
    public GeoCodedAddress process(GeoCodedAddress geoCodedAddress)
    {
        if (condition.match(geoCodedAddress))
        {
            String geocoderLanId = geoCodedAddress.getAddress().getLanguage() == null
                    ? OfficialLanguageHelper.getOfficialLanguage(geoCodedAddress.getAddress().getCountry())
                            .getLanguage().toLowerCase()
                    : geoCodedAddress.getAddress().getLanguage().getLanguage().toLowerCase();
            Map<AddressAttribute, String> aliases = aliasMap.get(geocoderLanId);
            if (aliases == null)
            {
                aliases = aliasMap.get("default");
            }
            if (aliases == null)
            {
                return geoCodedAddress;
            }
            // New GeoCodedAddress and StdAddress objects are built from the input, and aliases are
            // set on the new StdAddress rather than on the input's own address.
            GeoCodedAddress addressAfterAlias = new GeoCodedAddress(geoCodedAddress);
            StdAddress stdAddressAfterAlias = new StdAddress(geoCodedAddress.getAddress());
            // The region cache turns alias text into standardized admin and postal-code values for
            // the address's country and language.
            RegionStdCache stdCache = StdCacheManager.getRegionCache(geoCodedAddress.getAddress().getCountry(),
                    geoCodedAddress.getAddress().getLanguage());
            Iterator<Entry<AddressAttribute, String>> iter = aliases.entrySet().iterator();
            while (iter.hasNext())
            {
                Entry<AddressAttribute, String> entry = iter.next();
                switch (entry.getKey())
                {
                    case CITY:
                        stdAddressAfterAlias.setCity(stdCache.getStdAdmin(entry.getValue()));
                        break;
                    // A COUNTRY alias is accepted by addAliases but has no effect here.
                    case COUNTRY:
                        break;
                    case COUNTY:
                        stdAddressAfterAlias.setCounty(stdCache.getStdAdmin(entry.getValue()));
                        break;
                    case LOCALITY:
                        stdAddressAfterAlias.setLocality(stdCache.getStdAdmin(entry.getValue()));
                        break;
                    case POSTAL_CODE:
                        stdAddressAfterAlias.setPostalcode(stdCache.getStdPostalCode(entry.getValue()));
                        break;
                    // The state is not looked up in the cache. It copies the existing state and
                    // replaces only its original name with the alias text.
                    case STATE:
                        NormalizeName stateName = new NormalizeName(geoCodedAddress.getAddress().getState());
                        stateName.setOriginalName(entry.getValue());
                        stdAddressAfterAlias.setState(stateName);
                        break;
                    default:
                        break;
                }
            }
            addressAfterAlias.setAddress(stdAddressAfterAlias);
            return addressAfterAlias;
        }
        else
        {
            return geoCodedAddress;
        }
    }

    private Condition condition = null;
    /**
     * Keys are lowercase language codes or "default", and each maps to the attributes appendFilter
     * excludes.
     */
    private Map<String, List<AddressAttribute>> filterMap = new HashMap<String, List<AddressAttribute>>();
    /**
     * Keys are the same as in filterMap, and each maps an attribute to the alias text process puts
     * in its place.
     */
    private Map<String, Map<AddressAttribute, String>> aliasMap = new HashMap<String, Map<AddressAttribute, String>>();
}
