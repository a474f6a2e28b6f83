/*
 * A string-keyed bag of index build settings, with named key constants for the boolean include
 * flags and the integer shape point reduction tolerance. Values are stored untyped, and the typed
 * getters cast on the way out.
 */
package com.fenvovel.onboard.commons.spaceinfo.indexbuild;

import java.util.HashMap;
import java.util.Map;

public class IndexProperties
{
    public static final String BOOLEAN_KEY_INCLUDE_ALIAS = "include.alias";
    public static final String BOOLEAN_KEY_INCLUDE_NON_OFFICIAL_LANGUAGE = "include.non.official.languages";
    public static final String BOOLEAN_KEY_INCLUDE_POSTCODE = "include.postcode";
    public static final String BOOLEAN_KEY_INCLUDE_XSTREET = "include.xstreet";
    public static final String BOOLEAN_KEY_INCLUDE_ADDRESS_POINT = "include.address.point";
    public static final String BOOLEAN_KEY_INCLUDE_DOOR_RANGE = "include.door.range";
    public static final String BOOLEAN_KEY_INCLUDE_STREET_SHAPE_POINTS = "include.street.shape.points";
    
    public static final String INT_KEY_SHAPE_POINT_REDUCTION_TOLERANCE = "shape.point.reduction.tolerance";
    
    /**
     * One map holds values of every type, so a key must be read with the same type it was stored
     * with, or the getter's cast throws ClassCastException.
     */
    private Map<String, Object> properties = new HashMap<>();
    
    /**
     * The default applies only when the key is absent. A key stored with a null value returns
     * null, which is why IndexPropertiesUtil checks for null again.
     */
    public Boolean getBoolean(String key, Boolean defaultValue)
    {
        return properties.containsKey(key) ? (Boolean) properties.get(key) : defaultValue;
    }
    
    public Integer getInteger(String key, Integer defaultValue)
    {
        return properties.containsKey(key) ? (Integer) properties.get(key) : defaultValue;
    }
    
    public String getString(String key, String defaultValue)
    {
        return properties.containsKey(key) ? (String) properties.get(key) : defaultValue;
    }
    
    /**
     * Writing an existing key replaces its value, whatever its earlier type.
     */
    public void setBooleanValue(String key, Boolean value)
    {
        this.properties.put(key, value);
    }
    
    public void setStringValue(String key, String value)
    {
        this.properties.put(key, value);
    }
    
    public void setIntValue(String key, Integer value)
    {
        this.properties.put(key, value);
    }
    
}
