/*
 * Declares the decoding operations that rebuild cross-street points, a default coordinate, door
 * collections and polygons from stored Lucene document fields or raw bytes; UnPackerFactory picks
 * which implementation is used.
 */
package com.fenvovel.onboard.commons.utils.unpacker;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.onboard.commons.datatypes.GeoPolygon;
import com.fenvovel.onboard.index.address.v2.util.DoorCollection;
import com.fenvovel.onboard.index.address.xstreet.XStreet;

import java.util.List;

import org.apache.lucene.document.Document;

public interface UnPacker
{
    public XStreet unpackXStreet( Document document );

    public GeoCode unpackDefaultLatLon( Document document );

    /**
     * The region cache lets an implementation standardize alpha door numbers while it decodes
     * them.
     */
    public List<DoorCollection> unpackAddressPointsAndDoorRange( Document document, RegionStdCache regionStdCache );

    public GeoPolygon unpackGeoPolygon( byte[] objectValues );
}
