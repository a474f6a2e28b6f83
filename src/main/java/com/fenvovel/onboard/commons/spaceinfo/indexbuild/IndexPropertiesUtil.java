/*
 * Reads the include flags and the shape point reduction tolerance from an IndexArea's properties,
 * applying defaults at every gap. Each include check goes through isIncludeProperty, so a missing
 * area, missing properties, an absent key or a null value all count as included.
 */
package com.fenvovel.onboard.commons.spaceinfo.indexbuild;

public class IndexPropertiesUtil
{
    
    /**
     * Every include flag is on unless a property sets it false explicitly.
     */
    private static final boolean DEFAULT = true;

    private static final Integer SHAPE_POINT_REDUCTION_TOLERANCE_DEFAULT = 10;

    
    public static boolean isIncludeAlias(IndexArea indexArea)
    {
        return isIncludeProperty(indexArea, IndexProperties.BOOLEAN_KEY_INCLUDE_ALIAS);
    }
    
    public static boolean isIncludeNonOfficialLanguage(IndexArea indexArea)
    {
        return isIncludeProperty(indexArea, IndexProperties.BOOLEAN_KEY_INCLUDE_NON_OFFICIAL_LANGUAGE);
    }
    
    public static boolean isIncludePostcode(IndexArea indexArea)
    {
        return isIncludeProperty(indexArea, IndexProperties.BOOLEAN_KEY_INCLUDE_POSTCODE);
    }
    
    public static boolean isIncludeXstreet(IndexArea indexArea)
    {
        return isIncludeProperty(indexArea, IndexProperties.BOOLEAN_KEY_INCLUDE_XSTREET);
    }
    
    public static boolean isIncludeAddressPoint(IndexArea indexArea)
    {
        return isIncludeProperty(indexArea, IndexProperties.BOOLEAN_KEY_INCLUDE_ADDRESS_POINT);
    }

    public static boolean isIncludeDoorRange(IndexArea indexArea)
    {
        return isIncludeProperty(indexArea, IndexProperties.BOOLEAN_KEY_INCLUDE_DOOR_RANGE);
    }
    
    public static boolean isIncludeStreetShapePoints(IndexArea indexArea)
    {
        return isIncludeProperty(indexArea, IndexProperties.BOOLEAN_KEY_INCLUDE_STREET_SHAPE_POINTS);
    }

    /**
     * Falls back to 10 when nothing is stored or the stored value is null, and returns it widened
     * to double, for example 10.0.
     */
    public static double getShapePointReductionTolerance(IndexArea indexArea)
    {
        Integer tolerance = getIntegerPropertyValue(indexArea, IndexProperties.INT_KEY_SHAPE_POINT_REDUCTION_TOLERANCE, SHAPE_POINT_REDUCTION_TOLERANCE_DEFAULT);
        return tolerance == null? SHAPE_POINT_REDUCTION_TOLERANCE_DEFAULT : tolerance.doubleValue();
    }
    
    /**
     * Any property key can be passed, not only the named constants. The answer is true unless a
     * Boolean.FALSE is stored under the key.
     */
    public static boolean isIncludeProperty(IndexArea indexArea, String propertyKey)
    {
        boolean include = DEFAULT;
        if (indexArea == null || indexArea.getIndexProperties() == null)
        {
            return include;
        }
        IndexProperties indexProperties = indexArea.getIndexProperties();
        Boolean value = indexProperties.getBoolean(propertyKey, DEFAULT);
        include = value == null? DEFAULT : value.booleanValue();
        return include;
    }
    
    /**
     * Returns defaultValue when there is no area or no properties. Otherwise the IndexProperties
     * rule holds: a present null entry comes back as null.
     */
    public static Integer getIntegerPropertyValue(IndexArea indexArea, String propertyKey, Integer defaultValue)
    {
        if (indexArea == null || indexArea.getIndexProperties() == null)
        {
            return defaultValue;
        }
        IndexProperties indexProperties = indexArea.getIndexProperties();
        return indexProperties.getInteger(propertyKey, defaultValue);
    }
}
