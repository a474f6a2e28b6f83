package com.fenvovel.onboard.index.address.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;

/**
 * Encodes one coordinate for a country into a packed byte form.
 */
public interface Packer
{
    byte[] pack(GeoCode geoCode, ACCountry acCountry);
}
