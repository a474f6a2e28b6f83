/*
 * Separates base indexes from delta ones, with a lowercase label for each. parse() accepts either
 * form of the name in any letter case.
 */
package com.fenvovel.onboard.commons.spaceinfo.indexbuild;

public enum IndexType
{
    BASE("base"),
    DELTA("delta");
    
    private String name;
    
    IndexType(String name)
    {
        this.name = name;
    }
    
    /**
     * Returns null for an unknown value, for example "full", and throws NullPointerException for a
     * null one.
     */
    public static IndexType parse(String value)
    {
        for (IndexType indexType : IndexType.values())
        {
            if (value.equalsIgnoreCase(indexType.name)
                    || value.equalsIgnoreCase(indexType.name()))
            {
                return indexType;
            }
        }
        return null;
    }

    /**
     * Returns the lowercase label, for example "delta" for DELTA.
     */
    public String getName()
    {
        return name;
    }
    
}
