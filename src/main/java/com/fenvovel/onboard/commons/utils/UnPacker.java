/*
 * Decodes compact binary index fields back into address objects: crossing-street points, a single
 * lat/lon pair, and door-number points and ranges. Each reader moves a ByteArray cursor forward,
 * so fields must be read in exactly the order they were written. Most coordinates and door numbers
 * are stored as deltas from the previous value and are rebuilt by running sums. The Document
 * overload of unpack_doornum decompresses the stored field and picks a region standardization
 * cache from the document's country. It then passes the bytes to the byte-level decoder, which
 * sorts entries into seven maps keyed by door-number pattern code.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.index.address.datatype.Side;
import com.fenvovel.onboard.index.address.helper.OfficialLanguageHelper;
import com.fenvovel.onboard.index.address.street.door.AddressPoint;
import com.fenvovel.onboard.index.address.street.door.DoorRange;
import com.fenvovel.onboard.index.address.utils.ByteArray;
import com.fenvovel.onboard.index.address.utils.DoorRangeCollections;
import com.fenvovel.onboard.index.address.xstreet.XStreet;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberPattern;
import com.fenvovel.unifiedsearch.index.UnifiedInputDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.DataFormatException;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.CompressionTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.util.BytesRef;

/**
 * Utility class to unpack index fields
 */
public class UnPacker
{
    
    /**
     * The layout is a count of crossings, then for each crossing an id, a point count and that
     * many coordinate pairs. lat and lon are never reset between crossings, so each pair is a
     * delta from the previous pair in the whole field. For example, deltas (5,7) then (-2,1) give
     * the points (5,7) and (3,8).
     */
    public static XStreet unpack_xstreet(byte[] b)
    {
        ByteArray ba = new ByteArray(b);
        int cnum = ba.readVInt();
        XStreet rst = new XStreet();
        int lat = 0;
        int lon = 0;
        for (int i = 0; i < cnum; i++)
        {
            int id = ba.readVInt();
            int pnum = ba.readVInt();
            Set<GeoCode> s = new HashSet<GeoCode>();
            for (int j = 0; j < pnum; j++)
            {
                lat += ba.readNVInt();
                lon += ba.readNVInt();
                // An invalid pair is stored as a null element. A HashSet keeps at most one null
                // and merges equal points, so the set can hold fewer than pnum entries.
                s.add(isValidPoint(lat, lon) ? new GeoCode(lat, lon) : null);
            }
            // The id is widened to a long key, and a repeated id replaces the set stored earlier.
            rst.getXpoints().put((long) id, s);
        }
        return rst;
    }
    
    
    /**
     * Reads two fixed-width ints from the start of the array, latitude first.
     */
    private static GeoCode unpack_geocode(byte[] b)
    {
        ByteArray ba = new ByteArray(b);
        return new GeoCode(ba.readInt(), ba.readInt());
    }
    
    public static GeoCode unpack_geocode(UnifiedInputDocument doc)
    {
        // Only the first value of the latlon field is used, and it must be a byte array or the
        // cast fails.
        ByteArray ba = new ByteArray((byte[]) doc.getValues("latlon")[0]);
        return new GeoCode(ba.readInt(), ba.readInt());
    }
    
    public static GeoCode unpack_geocode(Document doc)
    {
        return unpack_geocode(doc.getBinaryValue(AddressSchema.STR_STORED_LATLON.getField()).bytes);
    }
    
    /**
     * Result slots: 0 holds unrecognized ranges under key UN; 1 holds odd points plus points whose
     * standardized body is not numeric; 2 holds even points; 3 to 6 hold ranges with parity O, E,
     * M and any other parity. Each inner map is keyed by the pattern code read from the data.
     * After an optional version string come five sections in fixed order: unrecognized, numeric
     * points, string points, numeric ranges and string ranges. Each section is a count followed by
     * a nested byte block.
     */
    public static List<Map<String, List<DoorRange>>> unpack_doornum(byte[] b, RegionStdCache cache)
    {
        ByteArray ba = new ByteArray(b);
    
        List<Map<String, List<DoorRange>>> rst = new ArrayList<Map<String, List<DoorRange>>>();
    
        // All seven maps are created up front, so callers can index any slot even when a section
        // is empty.
        rst.add(new HashMap<String, List<DoorRange>>());
        rst.add(new HashMap<String, List<DoorRange>>());
        rst.add(new HashMap<String, List<DoorRange>>());
        rst.add(new HashMap<String, List<DoorRange>>());
        rst.add(new HashMap<String, List<DoorRange>>());
        rst.add(new HashMap<String, List<DoorRange>>());
        rst.add(new HashMap<String, List<DoorRange>>());
    
        // test if has version
        DoorRangeVersion ver = null;
        try
        {
            // If the leading string is not a version name, valueOf throws and ver stays null,
            // which marks the older unversioned layout.
            ver = DoorRangeVersion.valueOf(ba.readString());
        }
        catch (Exception e)
        {
            // do nothing
        }
        if (ver == null)
        {
            // The failed readString has already advanced the cursor, so a fresh reader over the
            // same bytes is needed to start the first section at byte 0.
            ba = new ByteArray(b); // reset
        }
    
        int flatLat = 0;
        int flatLon = 0;
        // unrecognized list
        int cnt = ba.readVInt();
        // The section payload is its own byte block, and cnt counts the ranges inside it.
        ByteArray unApack = new ByteArray(ba.readBytes());
        List<DoorRange> unlist = new ArrayList<DoorRange>();
        for (int i = 0; i < cnt; i++)
        {
            // Each start is a delta from the previous range's end, and each end is a delta from
            // its own start. For example, a previous end of (100,200) with deltas (3,4,10,-5)
            // gives start (103,204) and end (113,199).
            int slat = unApack.readNVInt() + flatLat;
            int slon = unApack.readNVInt() + flatLon;
            int elat = unApack.readNVInt() + slat;
            int elon = unApack.readNVInt() + slon;
            flatLat = elat;
            flatLon = elon;
            GeoCode startLatLon = isValidPoint(slat, slon) ? new GeoCode(slat, slon) : null;
            GeoCode endLatLon = isValidPoint(elat, elon) ? new GeoCode(elat, elon) : null;
            String entrance = null;
            // Entrance strings are present only from V1_0 on. Reading one from older data would
            // shift every later field.
            if (ver != null && ver.getValue() >= DoorRangeVersion.V1_0.getValue())
            {
                entrance = unApack.readString();
            }
            // Unrecognized ranges carry door numbers 0 to 0, unknown parity and the default side,
            // so only their coordinates and entrance carry data.
            DoorRange dr = new DoorRange(0, 0, Parity.U, Side.Default, startLatLon, endLatLon, false, entrance);
            unlist.add(dr);
        }
        rst.get(0).put("UN", unlist);
    
        flatLat = 0;
        flatLon = 0;
        // flatNum is reset only here, so door numbers are deltas across all codes in this section
        // rather than per code.
        int flatNum = 0;
        // point list
        cnt = ba.readVInt();
        ByteArray pApack = new ByteArray(ba.readBytes());
        int num;
        int lat;
        int lon;
        String entrance = null;
        for (int i = 0; i < cnt; i++)
        { // each different door numer
            String code = pApack.readString();
            int pnum = pApack.readVInt();
            ByteArray pApackUnd = new ByteArray(pApack.readBytes());
            for (int j = 0; j < pnum; j++)
            {
                // For example, number deltas 3 then 2 rebuild doors 3 and 5, and both go to the
                // odd slot 1.
                num = pApackUnd.readNVInt() + flatNum;
                flatNum = num;
                lat = pApackUnd.readNVInt() + flatLat;
                lon = pApackUnd.readNVInt() + flatLon;
                flatLat = lat;
                flatLon = lon;
                GeoCode geocode = isValidPoint(lat, lon) ? new GeoCode(lat, lon) : null;
                GeoCode dropoff = null;
                // From V1_1 on, a drop-off pair follows each point. It is delta-coded against the
                // point just read, so it also moves the running coordinates.
                if (ver != null && ver.getValue() >= DoorRangeVersion.V1_1.getValue())
                {
                    lat = pApackUnd.readNVInt() + flatLat;
                    lon = pApackUnd.readNVInt() + flatLon;
                    flatLat = lat;
                    flatLon = lon;
                    dropoff = isValidPoint(lat, lon) ? new GeoCode(lat, lon) : null;
                }
                // Points in this section get no entrance, since none is stored for them.
                entrance = null;
                AddressPoint p = null;
                if (DoorNumberPattern.LeadingZero.getCode().equals(code))
                {
                    // For the leading-zero pattern, the number is rebuilt as a string with a 0
                    // prefix, so 7 becomes "07".
                    p = new AddressPoint("0" + num, Side.Default, geocode, dropoff, entrance);
                }
                else
                {
                    p = new AddressPoint(num, Side.Default, geocode, dropoff, entrance);
                }
                entrance = null;
                Map<String, List<DoorRange>> addTo = null;
                if (num % 2 == 1)
                {
                    addTo = rst.get(1);
                }
                else
                {
                    addTo = rst.get(2);
                }
                // Lists are created lazily per code, and their order follows the stream.
                List<DoorRange> al = addTo.get(code);
                if (al == null)
                {
                    al = new ArrayList<DoorRange>();
                    addTo.put(code, al);
                }
                al.add(p);
            }
        }
    
        // Coordinates restart from zero for the string-point section. There is no number delta
        // here because door values are stored as strings.
        flatLat = 0;
        flatLon = 0;
        String s;
        // s point list
        cnt = ba.readVInt();
        pApack = new ByteArray(ba.readBytes());
        for (int i = 0; i < cnt; i++)
        { // each different door numer
            String code = pApack.readString();
            int pnum = pApack.readVInt();
            ByteArray pApackUnd = new ByteArray(pApack.readBytes());
            for (int j = 0; j < pnum; j++)
            {
                s = pApackUnd.readString();
                lat = pApackUnd.readNVInt() + flatLat;
                lon = pApackUnd.readNVInt() + flatLon;
                flatLat = lat;
                flatLon = lon;
                GeoCode geocode = isValidPoint(lat, lon) ? new GeoCode(lat, lon) : null;
                GeoCode dropoff = null;
                if (ver != null && ver.getValue() >= DoorRangeVersion.V1_1.getValue())
                {
                    lat = pApackUnd.readNVInt() + flatLat;
                    lon = pApackUnd.readNVInt() + flatLon;
                    flatLat = lat;
                    flatLon = lon;
                    dropoff = isValidPoint(lat, lon) ? new GeoCode(lat, lon) : null;
                }
                // The point keeps the raw string. The standardized Door read next only chooses the
                // slot.
                AddressPoint p = new AddressPoint(s, Side.Default, geocode, dropoff, entrance);
                // If the cache cannot standardize a door, that point is skipped. Each code's
                // points sit in their own nested block, so the next code still starts at the
                // right byte.
                Door d = cache.getStdDoorNumber(s, DoorNumberPattern.parseFromCode(code));
                if (null == d)
                {
                    continue;
                }
                Map<String, List<DoorRange>> addTo = null;
                // A numeric body picks slot 1 or 2 by its parity. A blank body or one with
                // non-digits always goes to slot 1.
                if (StringUtils.isNotBlank(d.getBody()) && StringUtils.isNumeric(d.getBody()))
                {
                    if (Integer.parseInt(d.getBody()) % 2 == 1)
                    {
                        addTo = rst.get(1);
                    }
                    else
                    {
                        addTo = rst.get(2);
                    }
                }
                else
                {
                    addTo = rst.get(1);
                }
                List<DoorRange> al = addTo.get(code);
                if (al == null)
                {
                    al = new ArrayList<DoorRange>();
                    addTo.put(code, al);
                }
                al.add(p);
    
            }
        }
    
        // Range numbers and coordinates start from zero again. From here on, num holds the
        // previous range's end number.
        int eLat = 0;
        int eLon = 0;
        num = 0;
        int startnum;
        // range list
        cnt = ba.readVInt();
        ByteArray rApack = new ByteArray(ba.readBytes());
        for (int i = 0; i < cnt; i++)
        { // each different door numer
            String code = rApack.readString();
            int rnum = rApack.readVInt();
            ByteArray rApackUnd = new ByteArray(rApack.readBytes());
            for (int j = 0; j < rnum; j++)
            {
                // Start is a delta from the previous range's end number, and end is a delta from
                // its own start, carried across codes. For example, deltas (10,8) then (2,6) give
                // ranges 10 to 18 and 20 to 26.
                startnum = rApackUnd.readNVInt() + num;
                num = rApackUnd.readNVInt() + startnum;
                int slat = rApackUnd.readNVInt() + eLat;
                int slon = rApackUnd.readNVInt() + eLon;
                int elat = rApackUnd.readNVInt() + slat;
                int elon = rApackUnd.readNVInt() + slon;
                eLat = elat;
                eLon = elon;
                // Parity and side are stored as enum ordinals, so the enum declaration order must
                // match the writer. A value beyond the enum length throws
                // ArrayIndexOutOfBoundsException.
                Parity parity = Parity.values()[rApackUnd.readVInt()];
                Side side = Side.values()[rApackUnd.readVInt()];
                GeoCode startLatLon = isValidPoint(slat, slon) ? new GeoCode(slat, slon) : null;
                GeoCode endLatLon = isValidPoint(elat, elon) ? new GeoCode(elat, elon) : null;
                entrance = null;
                if (ver != null && ver.getValue() >= DoorRangeVersion.V1_0.getValue())
                {
                    entrance = rApackUnd.readString();
                }
    
                DoorRange range = null;
                if (DoorNumberPattern.LeadingZero.getCode().equals(code))
                {
                    // add leadingzero
                    range = new DoorRange("0" + startnum, "0" + num,
                            parity, side, startLatLon, endLatLon, false, entrance);
                }
                else
                {
                    range = new DoorRange(startnum, num, parity, side, startLatLon, endLatLon, false, entrance);
                }
                entrance = null;
    
                Map<String, List<DoorRange>> addTo = null;
                // Only parity chooses the slot; side is kept just inside the range.
                if (parity == Parity.O)
                {
                    addTo = rst.get(3);
                }
                else if (parity == Parity.E)
                {
                    addTo = rst.get(4);
                }
                else if (parity == Parity.M)
                {
                    addTo = rst.get(5);
                }
                else
                {
                    addTo = rst.get(6);
                }
    
                List<DoorRange> al = addTo.get(code);
                if (al == null)
                {
                    al = new ArrayList<DoorRange>();
                    addTo.put(code, al);
                }
                al.add(range);
            }
        }
    
        // The string-range section resets coordinates but has no number delta, because start and
        // end are stored as strings.
        eLat = 0;
        eLon = 0;
        // srange list
        cnt = ba.readVInt();
        rApack = new ByteArray(ba.readBytes());
        for (int i = 0; i < cnt; i++)
        { // each different door numer
            String code = rApack.readString();
            int rnum = rApack.readVInt();
            ByteArray rApackUnd = new ByteArray(rApack.readBytes());
            for (int j = 0; j < rnum; j++)
            {
                String startvalue = rApackUnd.readString();
                String endvalue = rApackUnd.readString();
                int slat = rApackUnd.readNVInt() + eLat;
                int slon = rApackUnd.readNVInt() + eLon;
                int elat = rApackUnd.readNVInt() + slat;
                int elon = rApackUnd.readNVInt() + slon;
                eLat = elat;
                eLon = elon;
                Parity parity = Parity.values()[rApackUnd.readVInt()];
                Side side = Side.values()[rApackUnd.readVInt()];
                GeoCode startLatLon = isValidPoint(slat, slon) ? new GeoCode(slat, slon) : null;
                GeoCode endLatLon = isValidPoint(elat, elon) ? new GeoCode(elat, elon) : null;
                entrance = null;
                if (ver != null && ver.getValue() >= DoorRangeVersion.V1_0.getValue())
                {
                    entrance = rApackUnd.readString();
                }
    
                DoorRange range = null;
                // String ranges never get the leading-zero prefix; their values are used exactly
                // as stored.
                range = new DoorRange(startvalue, endvalue, parity, side, startLatLon, endLatLon, false, entrance);
                entrance = null;
                Map<String, List<DoorRange>> addTo = null;
                if (parity == Parity.O)
                {
                    addTo = rst.get(3);
                }
                else if (parity == Parity.E)
                {
                    addTo = rst.get(4);
                }
                else if (parity == Parity.M)
                {
                    addTo = rst.get(5);
                }
                else
                {
                    addTo = rst.get(6);
                }
                List<DoorRange> al = addTo.get(code);
                if (al == null)
                {
                    al = new ArrayList<DoorRange>();
                    addTo.put(code, al);
                }
                al.add(range);
            }
        }
    
        return rst;
    }
    
    public static DoorRangeCollections unpack_doornum(Document doc)
    {
        // A missing field gives null. A present one holds compressed bytes that must be
        // decompressed before decoding.
        BytesRef bytesRef = doc.getBinaryValue(AddressSchema.STR_STORED_DOORNUM.getField());
        if (bytesRef != null)
        {
            byte[] b;
            try
            {
                b = CompressionTools.decompress(bytesRef);
                if (null == b || b.length <= 0)
                {
                    return null;
                }
                // The region cache is chosen by the document's country and that country's official
                // language. It is what standardizes the string points.
                ACCountry country = Doc2RichAddressHelper.getCountry(doc);
                List<Map<String, List<DoorRange>>> rst = UnPacker.unpack_doornum(b,
                        StdCacheManager.getRegionCache(country, OfficialLanguageHelper.getOfficialLanguage(country)));
                if (null == rst)
                {
                    return null;
                }
                return new DoorRangeCollections(rst);
            }
            catch (DataFormatException e)
            {
                // A corrupt payload is only printed, and the method falls through to return null.
                e.printStackTrace();
            }
        }
        return null;
    }
    
    private static boolean isValidPoint(int latitude, int longitude)
    {
        // Only the exact pair (9000000, 18000000) is rejected. Every other value, including zero,
        // is kept.
        return !(latitude == 9000000 && longitude == 18000000);
    }
    
}
