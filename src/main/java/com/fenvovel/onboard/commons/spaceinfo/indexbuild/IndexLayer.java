/*
 * Lists the kinds of index layer, each with a lowercase label. parse() turns a label, in any
 * letter case, into the matching constant.
 */
package com.fenvovel.onboard.commons.spaceinfo.indexbuild;

public enum IndexLayer
{
    ADMIN("admin"),
    STREET("street"),
    DOOR("door"),
    STATIC("static"),
    VOLATILE("volatile"),
    LANDMARK("landmark"),
    VERSION("version"),
    RICHZIP("richzip");
    
    private String name;
    
    IndexLayer(String name)
    {
        this.name = name;
    }
    
    /**
     * Matches case-insensitively, so "admin", "Admin" and "ADMIN" all give ADMIN. An unknown value
     * gives null, and value must not be null.
     */
    public static IndexLayer parse(String value)
    {
        for (IndexLayer layerType : IndexLayer.values())
        {
            if (value.equalsIgnoreCase(layerType.name)
                    || value.equalsIgnoreCase(layerType.name()))
            {
                return layerType;
            }
        }
        return null;
    }
    
}
