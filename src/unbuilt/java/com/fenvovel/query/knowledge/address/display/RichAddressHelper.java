/*
 * Reads display names from a RichAddress field chosen by name at runtime, optionally narrowed to
 * one vendor tag and one language. A pattern built from every AddressNameAttribute.Tag splits a
 * key such as "street_T" into a field name and a tag. A reflective getter map resolves the field,
 * and the names of the returned RichField are filtered and collected.
 */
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
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RichAddressHelper {
    /**
     * Matches "<name>_<tag>" ignoring case, where the tag is any Tag name. Because \w+ also
     * matches underscores, "a_b_T" splits into "a_b" and "T".
     */
    private static Pattern VENDOR_KEY_PATTERN;
    static {
        StringBuffer tagList = new StringBuffer();
        AddressNameAttribute.Tag[] allTags = AddressNameAttribute.Tag.values();
        for(AddressNameAttribute.Tag t : allTags) {
            tagList.append(t.name().toUpperCase(Locale.ROOT)).append("|");
        }
        // Drops the trailing '|' left by the loop.
        VENDOR_KEY_PATTERN = Pattern.compile("(?i)(\\w+)_("+tagList.substring(0, tagList.length()-1)+")");
    }
    /**
     * Every declared getter, keyed by its upper-cased name without "get", e.g. getStreet becomes
     * "STREET"; only getters returning a RichField are used.
     */
    private static Map<String, Method> METHOD_MAP = new HashMap<>();
    static {
        Method[] methods = RichAddress.class.getDeclaredMethods();
        for(Method m : methods) {
            if(m.getName().startsWith("get")) {
                METHOD_MAP.put(m.getName().replaceFirst("get","").toUpperCase(Locale.ROOT), m);
            }
        }
    }
    public static String[] getValue(String field, RichAddress richAddr, String language) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException{
        if(richAddr == null) {
            return null;
        }
        List<String> displays = new ArrayList<>();
        List<String> officialDisplays = new ArrayList<>();
        String name = field;
        String vendor = null;
        Matcher m = VENDOR_KEY_PATTERN.matcher(field);
        // A key that is not "<name>_<tag>" is used whole as the field name, with no vendor filter.
        if(m.matches()) {
            name = m.group(1);
            vendor = m.group(2);
        }
        Method mtd = METHOD_MAP.get(name.toUpperCase(Locale.ROOT));
        if(mtd != null && RichField.class.isAssignableFrom(mtd.getReturnType())) {
            Object richFieldObj = mtd.invoke(richAddr);
            if(richFieldObj != null) {
                RichField<RichName> richField = (RichField<RichName>)richFieldObj;
                Map<String, List<RichName>> names = richField.getNames();
                List<RichName> officalNames = richField.getOfficialNames();
                if(names != null) {
                    Iterator<List<RichName>> it = names.values().iterator();
                    while(it.hasNext()) {
                        List<RichName> tmp = it.next();
                        for(RichName rn : tmp) {
                            // A null language accepts every name; otherwise languages are compared
                            // ignoring case.
                            if(language == null || language.equalsIgnoreCase(rn.getLanguage())) {//required language
                                // The vendor part is parsed as a Tag, and a name must carry that
                                // tag.
                                if(vendor == null || vendor != null && rn.isTag(AddressNameAttribute.Tag.parse(vendor))) {//required vendor
                                    displays.add(rn.getName());
                                    if(officalNames.contains(rn)) {
                                        officialDisplays.add(rn.getName());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Official names are always added to displays as well, so the result is null only when no
        // name matched. Otherwise it holds every matched name in the order the map yields them.
        if(officialDisplays.isEmpty()) {
            return displays.isEmpty()? null : displays.toArray(new String[displays.size()]) ;
        }else {
            return displays.toArray(new String[displays.size()]) ;
        }
    }
    
    public static String[] getValue(String field, RichAddress richAddr) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        // The same lookup with no language filter.
        return getValue(field, richAddr, null);
    }
}
