/*
 * Gives case-insensitive, name-based access to DisplayElements properties by reflection. A static
 * block indexes the class's declared methods once: get methods returning String and all set
 * methods, each keyed by the lowercased name after the prefix, so a method getX is found under x
 * or X. getValue and setValue look up that index, and an unknown key gives null or does nothing.
 */
package com.fenvovel.query.knowledge.address.display;

import com.fenvovel.query.knowledge.address.DisplayElements;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DisplayElementsHelper {

    private static Map<String, Method> GET_METHODS = new HashMap<String, Method>();
    private static Map<String, Method> SET_METHODS = new HashMap<String, Method>();
    
    static {
        Class<DisplayElements> displayEleCls = DisplayElements.class;
        Method methods[] = displayEleCls.getDeclaredMethods();
        for(Method method : methods) {
            if(method.getName().startsWith("get") && method.getReturnType().equals(String.class)) {
                GET_METHODS.put(method.getName().replaceFirst("get", "").toLowerCase(), method);
            } else if(method.getName().startsWith("set")) {
                // Any method starting with set is indexed regardless of its parameters; when two
                // share a name, the later one in getDeclaredMethods order replaces the earlier.
                SET_METHODS.put(method.getName().replaceFirst("set", "").toLowerCase(), method);
            }
        }
    }
    
    public static String getValue(DisplayElements e, String key) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        Method m = GET_METHODS.get(key.toLowerCase());
        if (m != null) {
            return (String) m.invoke(e);
        }
        return null;
    }

    public static void setValue(DisplayElements e, String key, String value)
            throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Method m = SET_METHODS.get(key.toLowerCase());
        if (m != null) {
            m.invoke(e, value);
        }
    }
}
