package com.fenvovel.query.knowledge.address.display;

import com.fenvovel.onboard.commons.utils.AddressNameAttribute;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichField;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * The Helper class used to get the value for the fields in {@link RichAddress} according to a vendor key.
 * </p>
 * 
 */
public class RichAddressHelper
{
    /**
     * Matches keys of the form FIELD_TAG in any case. The tag alternatives are built from the tag
     * enum when the class loads.
     */
    private static Pattern VENDOR_KEY_PATTERN;
    private static Map<String, Method> METHOD_MAP;
    // the vendor key pattern matches keys like FIELD_TAG, where TAG is one of the name tags;
    // group 1 is the field name and group 2 is the tag.

    static
    {
        StringBuffer sb = new StringBuffer();
        for (AddressNameAttribute.Tag tag : AddressNameAttribute.Tag.values())
        {
            sb.append(tag.name().toUpperCase()).append("|");
        }
        // The substring drops the trailing "|". Because \w+ also matches underscores and is
        // greedy, a key A_B_TAG gives A_B as group 1 and the tag as group 2.
        VENDOR_KEY_PATTERN = Pattern.compile("(?i)(\\w+)_(" + sb.substring(0, sb.length() - 1) + ")");
        METHOD_MAP = new HashMap<String, Method>();
        // Only getters declared on RichAddress itself are indexed, not inherited ones. A getter
        // getXyz is stored under XYZ, and lookups upper-case the key to match.
        for (Method m : RichAddress.class.getDeclaredMethods())
        {
            if (m.getName().startsWith("get"))
            {
                METHOD_MAP.put(m.getName().replaceFirst("get", "").toUpperCase(), m);
            }
        }
    }

    /**
     * return rich field value according to different vendor key provide.
     * 
     * @param vKey the vendor key defined in the xml file
     * @param rAddress rich address from search result.
     * @param lang language to filter names by, or null for all languages
     * @return the values accord. to vKey and lang, or null if there are none
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public static String[] getValue(String vKey, RichAddress rAddress, String lang) throws IllegalArgumentException, IllegalAccessException,
            InvocationTargetException
    {
        // all matching names
        List<String> value = new ArrayList<String>();
        // official names
        List<String> offical = new ArrayList<String>();

        // search key pattern.
        // the vKey should be like FIELD_TAG, or just FIELD.
        String key = vKey;
        String tagName = null;

        Matcher matcher = VENDOR_KEY_PATTERN.matcher(vKey);
        // A key without a known tag suffix is used whole as the field name, with no tag filter.
        if (matcher.matches())
        {
            key = matcher.group(1);
            tagName = matcher.group(2);
        }

        Method method = METHOD_MAP.get(key.toUpperCase());
        // Unknown fields, and getters that do not return a RichField, yield no names and therefore
        // null.
        if (method != null && RichField.class.isAssignableFrom(method.getReturnType()))
        {
            RichField richField = (RichField) method.invoke(rAddress);
            Map<String, List<RichName>> all = richField.getNames();
            List<RichName> officialNames = richField.getOfficialNames();
            
            if (all != null)
            {
                Iterator<List<RichName>> iterator = all.values().iterator();
                while (iterator.hasNext())
                {
                    List<RichName> names = iterator.next();
                    for (RichName name : names)
                    {
                        if ((lang == null || lang.equalsIgnoreCase(name.getLanguage()))
                                && (tagName == null || name.isTag(AddressNameAttribute.Tag.parse(tagName))))
                        {
                            value.add(name.getName());
                            // This check relies on RichName equality.
                            if (officialNames.contains(name))
                            {
                                offical.add(name.getName());
                            }
                        }
                    }
                }
            }
        }

        // The result is null only when no name matched. Otherwise it holds the matched official
        // names if any, else every matched name, in the order the names map yields them.
        if (offical.isEmpty())
        {
            return value.isEmpty() ? null : value.toArray(new String[value.size()]);
        } else
        {
            return offical.toArray(new String[offical.size()]);
        }
    }

    /**
     * return rich address field value, the getValue method lang parameter will be default set to null.
     * 
     * @see #getValue(String, RichAddress, String)
     * 
     * 
     * @param vKey
     * @param rAddress
     * @return
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public static String[] getValue(String vKey, RichAddress rAddress) throws IllegalArgumentException, IllegalAccessException,
            InvocationTargetException
    {
        return getValue(vKey, rAddress, null);
    }
}
