package com.fenvovel.onboard.index.address.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.LatLon;

/**
 * Encodes one coordinate for a country into a packed byte form.
 */
public interface Packer
{
    byte[] pack(GeoCode geoCode, ACCountry acCountry);

    /**
     * Two fixed-width ints, latitude then longitude, as read by unpack_geocode. point must not be
     * null.
     */
    static byte[] pack(GeoCode point)
    {
        ByteArray bytes = new ByteArray(100);
        LatLon latLon = new LatLon(point.getLatitude(), point.getLongitude());
        bytes.writeInt(latLon.getLat());
        bytes.writeInt(latLon.getLon());
        return bytes.trim();
    }

    static GeoCode unpack_geocode(byte[] bytes)
    {
        ByteArray ba = new ByteArray(bytes);
        // Java evaluates arguments left to right, so latitude is read before longitude. This
        // matches the write order in pack(GeoCode).
        return new GeoCode(ba.readInt(), ba.readInt());
    }
}
