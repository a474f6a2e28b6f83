package com.fenvovel.query.knowledge.address.display;

import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * The helper class used to get the name value of standard address accord. the key provide, and it's key is java field of standard address class.
 * </p>
 */
public class StdAddressHelper
{
    /**
     * Keys are method names without the get or set prefix, lower-cased, so lookups ignore case.
     * Only methods declared on StdAddress itself are indexed. If two names collide after
     * lower-casing, the later one in the unspecified getDeclaredMethods order wins.
     */
    private static Map<String, Method> GET_METHODS = new HashMap<String, Method>();
    private static Map<String, Method> SET_METHODS = new HashMap<String, Method>();

    static
    {
        for (Method m : StdAddress.class.getDeclaredMethods())
        {
            if (m.getName().startsWith("get"))
            {
                GET_METHODS.put(m.getName().replaceFirst("get", "").toLowerCase(), m);
            } else if (m.getName().startsWith("set"))
            {
                SET_METHODS.put(m.getName().replaceFirst("set", "").toLowerCase(), m);
            }
        }
    }

    /**
     * Return the value of the field provide.
     * 
     * @param address StdAddress input address.
     * @param fieldName field
     * @return String field value
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public static String getValue(StdAddress address, String fieldName) throws IllegalArgumentException, IllegalAccessException,
            InvocationTargetException
    {
        Method getMethod = GET_METHODS.get(fieldName.toLowerCase());
        if (getMethod != null)
        {
            Object ret = getMethod.invoke(address);
            // Only String and NormalizeName results give a value, the original name in the
            // NormalizeName case. Other types, null results and unknown fields give null.
            if (ret instanceof String)
            {
                return (String) ret;
            } else if (ret instanceof NormalizeName)
            {
                return ((NormalizeName) ret).getOriginalName();
            }
        }
        return null;
    }

}
