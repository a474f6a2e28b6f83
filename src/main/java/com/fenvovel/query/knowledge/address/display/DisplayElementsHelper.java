/*
 * Maps property names of DisplayElements to its String getters and to its setters through
 * reflection, so callers can read or write a display field chosen by name at runtime. Both maps
 * are filled once when the class loads and are only read after that.
 */
package com.fenvovel.query.knowledge.address.display;

import com.fenvovel.query.knowledge.address.DisplayElements;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DisplayElementsHelper {
    /**
     * Keys are the method name without "get", lower-cased, e.g. getCity becomes "city"; only
     * getters that return String are kept.
     */
    private static Map<String, Method> GET_METHODS = new HashMap<>();
    private static Map<String, Method> SET_METHODS = new HashMap<>();
    static {
        Method[] methods = DisplayElements.class.getDeclaredMethods();
        for(Method m : methods) {
            if(m.getName().startsWith("get") && m.getReturnType().equals(String.class)) {
                // If two getters reduce to the same key, the one seen later in getDeclaredMethods
                // order wins.
                GET_METHODS.put(m.getName().replaceFirst("get", "").toLowerCase(Locale.ROOT), m);
            }else if(m.getName().startsWith("set")) {
                SET_METHODS.put(m.getName().replaceFirst("set", "").toLowerCase(Locale.ROOT), m);
            }
        }
    }
    public static String getValue(DisplayElements display, String field) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        // The lookup ignores case; an unknown field gives null.
        Method gm = GET_METHODS.get(field.toLowerCase(Locale.ROOT));
        if(gm != null) {
            return (String)gm.invoke(display);
        }else {
            return null;
        }
    }
    
    public static void setValue(DisplayElements display, String field, String displayValue) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Method sm = SET_METHODS.get(field.toLowerCase(Locale.ROOT));
        if(sm != null) {
            // An unknown field is ignored; the setter must accept a single String argument.
            sm.invoke(display, displayValue);
        }
    }
}
