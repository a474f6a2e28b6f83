/*
 * Applies one configured display rule to geocoded addresses. A Condition built from an address
 * type and "key=value" clauses decides whether an address qualifies; for a qualifying address the
 * policy either adds field exclusions to a DisplayFilter or returns a copy whose admin fields are
 * replaced by configured aliases. Exclusions and aliases are kept per lowercase language code, and
 * the "default" entry is used when the address's language has none. That language comes from the
 * address itself, or from its country's official language when the address has none. Fill the maps
 * through addFilterAttribute and addAliases before calling appendFilter or process, which read
 * them on every call.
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;

public class GeoCodedDisplayPolicy
{
    /**
     * Built once in the constructor and consulted by both appendFilter and process.
     */
    private Condition condition = null;

    /**
     * Lookups use a lowercased language code or "default", so keys must be added in that form to
     * be found; lists may hold the same attribute more than once.
     */
    private Map<String /* language */, List<AddressAttribute>> filterMap = new HashMap<String, List<AddressAttribute>>();

    private Map<String /* language */, Map<AddressAttribute, String>> aliasMap =
            new HashMap<String, Map<AddressAttribute, String>>();

    public GeoCodedDisplayPolicy(AddressType addressType, String[] clause)
    {
        this.condition = new Condition(addressType, clause);
    }

    /**
     * A later value for the same language and attribute replaces the earlier one; the EnumMap then
     * yields entries in the enum's declaration order.
     */
    public void addAliases(String language, AddressAttribute attribute, String value)
    {
        Map<AddressAttribute, String> attributeMap = aliasMap.get(language);
        if (attributeMap == null)
        {
            attributeMap = new EnumMap<AddressAttribute, String>(AddressAttribute.class);
            aliasMap.put(language, attributeMap);
        }
        attributeMap.put(attribute, value);
    }

    /**
     * Only records when excluded is true; passing false does nothing and cannot remove an
     * attribute added earlier.
     */
    public void addFilterAttribute(String language, AddressAttribute attribute, boolean excluded)
    {
        if (excluded)
        {
            List<AddressAttribute> attributes = filterMap.get(language);
            if (attributes == null)
            {
                attributes = new ArrayList<AddressAttribute>();
                filterMap.put(language, attributes);
            }
            attributes.add(attribute);
        }
    }

    /**
     * Changes and returns the same filter it was given; when the condition fails, or neither the
     * language nor "default" has a list, the filter comes back untouched.
     */
    public DisplayFilter appendFilter(GeoCodedAddress geoCodedAddress, DisplayFilter displayFilter)
    {
        if (this.condition.match(geoCodedAddress))
        {
            String language = null;
            // A missing address language falls back to the country's official language, so the
            // lookup key is always a lowercase code.
            if (geoCodedAddress.getAddress().getLanguage() == null)
            {
                language =
                        OfficialLanguageHelper.getOfficialLanguage(geoCodedAddress.getAddress().getCountry()).getLanguage()
                                .toLowerCase(Locale.ROOT);
            } else
            {
                language = geoCodedAddress.getAddress().getLanguage().getLanguage().toLowerCase(Locale.ROOT);
            }
            List<AddressAttribute> attributes = filterMap.get(language);
            if (attributes == null)
            {
                // The default list is used only when the language has no entry at all.
                attributes = filterMap.get("default");
            }
            if (attributes != null)
            {
                for (AddressAttribute attribute : attributes)
                {
                    switch (attribute)
                    {
                    case CITY:
                        displayFilter.excludeCity();
                        break;
                    case COUNTY:
                        displayFilter.excludeCounty();
                        break;
                    case LOCALITY:
                        displayFilter.excludeLocality();
                        break;
                    case POSTAL_CODE:
                        displayFilter.excludePostalCode();
                        break;
                    case STATE:
                        displayFilter.excludeState();
                        break;
                    case COUNTRY:
                        displayFilter.excludeCountry();
                        break;
                    // Both street kinds hide the street; attributes with no case here are ignored.
                    case STREET:
                    case CROSS_STREET:
                        displayFilter.excludeStreet();
                        break;
                    case DOOR:
                        displayFilter.excludeDoor();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
        return displayFilter;
    }

    /**
     * Returns the input object itself when the condition fails or no alias map is found; otherwise
     * builds a new GeoCodedAddress and a new StdAddress from the input and sets the aliased
     * address on the new one.
     */
    public GeoCodedAddress process(GeoCodedAddress geoCodedAddress)
    {
        if (this.condition.match(geoCodedAddress))
        {
            String language = null;
            if (geoCodedAddress.getAddress().getLanguage() == null)
            {
                language =
                        OfficialLanguageHelper.getOfficialLanguage(geoCodedAddress.getAddress().getCountry()).getLanguage()
                                .toLowerCase(Locale.ROOT);
            } else
            {
                language = geoCodedAddress.getAddress().getLanguage().getLanguage().toLowerCase(Locale.ROOT);
            }
            Map<AddressAttribute, String> attributeMap = aliasMap.get(language);
            if (attributeMap == null)
            {
                attributeMap = aliasMap.get("default");
            }
            if (attributeMap == null)
            {
                return geoCodedAddress;
            } else
            {
                GeoCodedAddress modified = new GeoCodedAddress(geoCodedAddress);
                StdAddress stdAddress = new StdAddress(geoCodedAddress.getAddress());
                // The cache is keyed by the address's own country and language, not by the
                // resolved language used for the alias lookup above.
                RegionStdCache cache =
                        StdCacheManager.getRegionCache(geoCodedAddress.getAddress().getCountry(), geoCodedAddress.getAddress()
                                .getLanguage());

                for (Entry<AddressAttribute, String> attribute : attributeMap.entrySet())
                {
                    switch (attribute.getKey())
                    {
                    // City, county and locality aliases go through the region cache's admin
                    // standardisation, and the postal code goes through its postal-code form.
                    case CITY:
                        stdAddress.setCity(cache.getStdAdmin(attribute.getValue()));
                        break;
                    case COUNTY:
                        stdAddress.setCounty(cache.getStdAdmin(attribute.getValue()));
                        break;
                    case LOCALITY:
                        stdAddress.setLocality(cache.getStdAdmin(attribute.getValue()));
                        break;
                    case POSTAL_CODE:
                        stdAddress.setPostalcode(cache.getStdPostalCode(attribute.getValue()));
                        break;
                    case STATE:
                        // The state is not looked up in the cache: a NormalizeName is made from
                        // the current state and only its original name is replaced by the alias.
                        NormalizeName state = new NormalizeName(geoCodedAddress.getAddress().getState());
                        state.setOriginalName(attribute.getValue());
                        stdAddress.setState(state);
                        break;
                    // Other attributes, such as street or door, have no alias effect.
                    default:
                        break;
                    }
                }
                modified.setAddress(stdAddress);
                return modified;
            }
        }
        return geoCodedAddress;
    }

    /**
     * Holds the address-type test and the equality tests that decide whether the policy applies.
     */
    public class Condition
    {
        /**
         * Keys and values are either String literals or AddressAttribute constants; if two clauses
         * share a left side, only the last one is kept.
         */
        private Map<Object, Object> equalMap = new HashMap<Object, Object>();

        private AddressType type = null;

        /**
         * Each clause is split on "=", and one that does not yield exactly two parts is skipped;
         * e.g. "city='X'" becomes CITY mapped to the string X, while "a=b=c" gives three parts and
         * is dropped.
         */
        public Condition(AddressType addressType, String[] clause)
        {
            this.type = addressType;
            for (String line : clause)
            {
                String[] keyValue = StringUtils.split(line, "=");
                if (keyValue.length == 2)
                {
                    equalMap.put(getValue(keyValue[0]), getValue(keyValue[1]));
                }
            }
        }

        /**
         * Text in single quotes becomes a plain string without the quotes; anything else that
         * names an AddressAttribute, case-insensitively (e.g. "postal_code" gives POSTAL_CODE),
         * becomes that constant; any other text stays a string.
         */
        private Object getValue(String input)
        {
            if (input.startsWith("'") && input.endsWith("'"))
            {
                return StringUtils.substring(input, 1, input.length() - 1);
            }
            try
            {
                return AddressAttribute.valueOf(input.toUpperCase(Locale.ROOT));
            }
            catch (IllegalArgumentException e)
            {
                return input;
            }
        }

        /**
         * A null or UNKNOWN type accepts any address type. Every stored pair must then compare
         * equal ignoring case, so an empty clause list matches every address of the accepted type.
         */
        public boolean match(GeoCodedAddress geoCodedAddress)
        {
            if (this.type == null || this.type == AddressType.UNKNOWN || geoCodedAddress.getAddressType() == this.type)
            {
                for (Entry<Object, Object> eq : this.equalMap.entrySet())
                {
                    String key = getValue(eq.getKey(), geoCodedAddress);
                    String value = getValue(eq.getValue(), geoCodedAddress);
                    // Missing fields read as "", so a clause such as "county=''" matches exactly
                    // the addresses with no county.
                    if (!key.equalsIgnoreCase(value))
                    {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        /**
         * Resolves one side of a test at match time: strings are returned as they are, except
         * "ispa" (quoted or not), which becomes "true" or "false" from isPA.
         */
        private String getValue(Object input, GeoCodedAddress geoCodedAddress)
        {
            if (input instanceof String)
            {
                if ("ispa".equalsIgnoreCase((String) input))
                {
                    return String.valueOf(geoCodedAddress.getAddress().isPA());
                } else
                {
                    return (String) input;
                }
            }

            if (input.getClass() == AddressAttribute.class)
            {
                switch ((AddressAttribute) input)
                {
                case CITY:
                    if (geoCodedAddress.getAddress().getCity() != null)
                    {
                        return geoCodedAddress.getAddress().getCity().getOriginalName();
                    }
                    break;
                case LOCALITY:
                    if (geoCodedAddress.getAddress().getLocality() != null)
                    {
                        return geoCodedAddress.getAddress().getLocality().getOriginalName();
                    }
                    break;
                case COUNTY:
                    if (geoCodedAddress.getAddress().getCounty() != null)
                    {
                        return geoCodedAddress.getAddress().getCounty().getOriginalName();
                    }
                    break;
                // The state compares by its body, while the other fields compare by their original
                // name.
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
                default:
                    break;
                }
            }
            // Reached for an absent field and for any attribute without a case above, so those all
            // compare as "".
            return "";
        }

    }
}
