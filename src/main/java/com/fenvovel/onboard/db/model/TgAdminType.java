/*
 * Lists admin types, each with a value string that parse() accepts and toString() returns.
 */
package com.fenvovel.onboard.db.model;

public enum TgAdminType
{
    COUNTRY("country")
    ,STATE("state")
    , HIERARCHY_STATE("hierarchy_state")
    , CAPITAL_AS_STATE("capitalAsState")
    , HIERARCHY_COUNTY("hierarchy_county")
    , COUNTY("county")
    , CITY("city")
    , SALVAGE_CITY("salvage_city")
    , HIERARCHY_CITY("hierarchy_city")
    , LOCALITY("locality")
    , SALVAGE_LOCALITY("salvage_locality")
    , HIERARCHY_LOCALITY("hierarchy_locality")
    , SUB_LOCALITY("sub_locality")
    , HIERARCHY_SUB_LOCALITY("hierarchy_sub_locality")
    , HAMLET("hamlet")
    , POSTAL_CODE("postalCode")
    , NEIGHBOURHOOD("neighbourhood")
    , HIERARCHY_NEIGHBOURHOOD("hierarchy_neighbourhood")
    , FULL_POSTAL_CODE_LAT("fullPostalCodeLat")
    , FULL_POSTAL_CODE("fullPostalCode");

    private String value;

    TgAdminType(String value)
    {
        this.value = value;
    }

    /**
     * Accepts either the constant name or the value, ignoring case: "CAPITAL_AS_STATE" and
     * "capitalasstate" both give CAPITAL_AS_STATE. Null or unknown text returns null.
     */
    public static TgAdminType parse(String text)
    {
        for (TgAdminType type : TgAdminType.values())
        {
            if (type.name().equalsIgnoreCase(text) || type.value.equalsIgnoreCase(text))
            {
                return type;
            }
        }
        return null;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * String concatenation and logging therefore show the value, such as hierarchy_city, rather
     * than the constant name.
     */
    @Override
    public String toString()
    {
        return value;
    }
}
