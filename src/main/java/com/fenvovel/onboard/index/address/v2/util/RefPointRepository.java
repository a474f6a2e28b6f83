package com.fenvovel.onboard.index.address.v2.util;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;

public class RefPointRepository
{
    // Returns the same fixed reference point for every country
    static public GeoCode getRefPoint(final ACCountry country)
    {
        // The country argument is unused; a new GeoCode is built on every call.
        return new GeoCode(23.587831, 118.7725941);
    }
}
