/*
 * Reads a StdAddress property by name at runtime through a reflective map of its no-argument
 * getters. String values are returned as they are, and NormalizeName values as their original
 * name.
 */
package com.fenvovel.query.knowledge.address.display;

import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class StdAddressHelper {
    /**
     * Keys are the lower-cased getter name without "get", so lookups ignore case.
     */
    private static Map<String, Method> GET_METHODS = new HashMap<>();
    private static Map<String, Method> SET_METHODS = new HashMap<>();
    static {
        Method[] methods = StdAddress.class.getDeclaredMethods();
        for(Method m : methods) {
            if(m.getName().startsWith("get") && m.getParameterTypes().length == 0) {
                GET_METHODS.put(m.getName().replaceFirst("get", "").toLowerCase(Locale.ROOT), m);
            }else if(m.getName().startsWith("set")) {
                SET_METHODS.put(m.getName().replaceFirst("set", "").toLowerCase(Locale.ROOT), m);
            }
        }
    }
    public static String getValue(StdAddress stdAddress, String field) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        Method gm = GET_METHODS.get(field.toLowerCase(Locale.ROOT));
        if(gm != null) {
            Object ret = gm.invoke(stdAddress);
            // Any other return type, a null result or an unknown field gives null.
            if(ret instanceof String) {
               return (String)ret; 
            }else if(ret instanceof NormalizeName) {
                return ((NormalizeName)ret).getOriginalName();
            }
        }
        return null;
    }
}
