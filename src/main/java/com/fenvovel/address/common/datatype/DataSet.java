package com.fenvovel.address.common.datatype;

/**
 * The DataSet the address belongs to, which is the real provider of data
 */
public enum DataSet
{
    NT, // NavTeq
    TA, // Tele Atlas
    MMI,
    TnGeo,//fenvovel geo api
    HEREAPI,//here restful api
    HERE;//here axis2 web service

    /**
     * Case-insensitive and accepts aliases: NavTeq for NT, TT or TeleAtlas for TA. MMI has no
     * match, so it never comes from here; null or unknown text returns null.
     */
    public static DataSet parse(String value)
    {
        if ("NT".equalsIgnoreCase(value) || "NavTeq".equalsIgnoreCase(value))
        {
            return NT;
        }
        else if ("TA".equalsIgnoreCase(value) || "TT".equalsIgnoreCase(value)
                || "TeleAtlas".equalsIgnoreCase(value))
        {
            return TA;
        }
        else if("TnGeo".equalsIgnoreCase(value))
        {
            return TnGeo;
        }
        else if("Here".equalsIgnoreCase(value))
        {
            return HERE;
        }
        else if ("HereAPI".equalsIgnoreCase(value))
        {
            return HEREAPI;
        }
        else
        {
            return null;
        }
    }
}
