/*
 * Base holder for a language code and a coordinate; StreetRecord extends it, but its equals,
 * hashCode and toString read neither field.
 */
package com.fenvovel.onboard.db.tools.model;

import com.fenvovel.address.common.datatype.GeoCode;

public class Record
{
    private String lang;

    private GeoCode geoCode;

    public String getLang()
    {
        return lang;
    }

    public void setLang(String lang)
    {
        this.lang = lang;
    }

    public GeoCode getGeoCode()
    {
        return geoCode;
    }

    public void setGeoCode(GeoCode geoCode)
    {
        this.geoCode = geoCode;
    }
}
