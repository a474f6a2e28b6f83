/*
 * Serializes address-index data into compact byte arrays through ByteArray. It handles single
 * points, cross-street intersection points and the door-number ranges of a street. Coordinates are
 * stored as integers at 1e-5 degree resolution and mostly as differences from the previously
 * written point, so every writer keeps running "last" values that a reader must rebuild in the
 * same order. Door ranges are first sorted with DoorRangeComparator, then split into a flat
 * zero-range stream and four streams grouped by door pattern code. All five are concatenated after
 * the name of the layout version that getDoorRangeDataVersion picks for the product, and that
 * version decides which optional fields are written.
 */
package com.fenvovel.onboard.index.address.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.LatLon;
import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.database.containers.publishmeta.ProductMeta;
import com.fenvovel.onboard.commons.utils.DoorRangeVersion;
import com.fenvovel.onboard.index.address.street.door.AddressPoint;
import com.fenvovel.onboard.index.address.street.door.DoorRange;
import com.fenvovel.onboard.index.address.xstreet.XStreet;
import com.fenvovel.onboard.search.address.door.DoorComparator;
import com.fenvovel.query.knowledge.address.doornumber.MatchedDoorNumber;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class PackerV1 implements Packer
{
    /**
     * Maps products to a door-range layout version; only the static block below fills it, and
     * getDoorRangeDataVersion falls back to V1_1 for any product missing here.
     */
    private static Map<GlobalNaming.ProductKey, DoorRangeVersion> VERSION_MAP = new HashMap<GlobalNaming.ProductKey, DoorRangeVersion>();
    static
    {
        VERSION_MAP.put(GlobalNaming.ProductKey.DENALI, DoorRangeVersion.V1_1);
        VERSION_MAP.put(GlobalNaming.ProductKey.FORD_GEN3, DoorRangeVersion.V1_0);
        VERSION_MAP.put(GlobalNaming.ProductKey.YANGZI, DoorRangeVersion.V1_1);
    }

    /**
     * Writes the two integers LatLon already holds, latitude first, with no scaling; a null point
     * writes nothing, so the result is the trimmed empty buffer.
     */
    public static byte[] pack(LatLon point)
    {
        ByteArray buf = new ByteArray(100);
        if (point != null)
        {
            buf.writeInt(point.getLat());
            buf.writeInt(point.getLon());
        }
        return buf.trim();
    }

    @Override
    public byte[] pack(GeoCode point, ACCountry country)
    {
        ByteArray buf = new ByteArray(100);
        if (point != null)
        {
            // Math.round rounds to nearest, while the door-range packer below truncates with a
            // cast, so 37.123456 becomes 3712346 here but 3712345 there.
            buf.writeInt((int) Math.round(point.getLatitude() * 100000.0));
            buf.writeInt((int) Math.round(point.getLongitude() * 100000.0));
        }
        return buf.trim();
    }

    /**
     * Layout: entry count, then for each entry its key, its point count and its points; point
     * deltas run across all entries without resetting per key. A null or empty crossing writes no
     * count at all, leaving an empty array.
     */
    public static byte[] pack(XStreet xStretet, GeoCode stdCross)
    {
        ByteArray buf = new ByteArray(5 * 1024);
        if (xStretet != null && !xStretet.getXpoints().isEmpty())
        {
            buf.writeVInt(xStretet.getXpoints().size());
            int lastLat = 0;
            int lastLon = 0;
            for (Map.Entry<Long, Set<GeoCode>> set : xStretet.getXpoints().entrySet())
            {
                // The Long key goes through its decimal string, so a key outside int range makes
                // Integer.parseInt throw NumberFormatException.
                buf.writeVInt(Integer.parseInt(String.valueOf(set.getKey())));
                buf.writeVInt(set.getValue().size());
                for (GeoCode point : set.getValue())
                {
                    LatLon p = new LatLon(point.getLatitude(), point.getLongitude());
                    // These differences can be negative, hence writeNVInt here, while counts and
                    // keys use writeVInt.
                    buf.writeNVInt(p.getLat() - lastLat);
                    buf.writeNVInt(p.getLon() - lastLon);
                    lastLat = p.getLat();
                    lastLon = p.getLon();
                }
            }
        }
        return buf.trim();
    }

    /**
     * Returns the mapped version, or V1_1 for a product with no entry, so the result is only ever
     * V1_0 or V1_1.
     */
    public static DoorRangeVersion getDoorRangeDataVersion(GlobalNaming.ProductKey product)
    {
        DoorRangeVersion ver = VERSION_MAP.get(product);
        if (null == ver)
        {
            // products without an explicit entry use the latest layout
            ver = DoorRangeVersion.V1_1;
        }
        return ver;
    }

    public static byte[] pack(List<DoorRange> ranges, RegionStdCache stdCache, ProductMeta productMeta)
    {
        // Sorts the caller's list in place. Groups below only merge consecutive ranges with the
        // same pattern, so this order decides how many groups get written.
        Collections.sort(ranges, new DoorRangeComparator(stdCache));

        // Each grouped stream uses two buffers: one collects finished groups, and the other holds
        // the records of the open group and is replaced when that group is flushed. zeroSet is a
        // single flat run of records.
        ByteArray zeroSet = new ByteArray(5 * 1024);
        ByteArray numberedGroups = new ByteArray(5 * 1024);
        ByteArray numberedRanges = new ByteArray(5 * 1024);
        ByteArray namedGroups = new ByteArray(5 * 1024);
        ByteArray namedRanges = new ByteArray(5 * 1024);
        ByteArray rangesGroups = new ByteArray(5 * 1024);
        ByteArray rangesSet = new ByteArray(5 * 1024);
        ByteArray trivialGroups = new ByteArray(5 * 1024);
        ByteArray trivialSet = new ByteArray(5 * 1024);

        // None of the coordinate, number or end baselines are reset when a group closes, so their
        // deltas continue across group boundaries and groups must be decoded in order.
        int zeroCount = 0;
        int lastAloneLat = 0;
        int lastAloneLon = 0;
        int numberedCount = 0;
        int lastNumberedLat = 0;
        int lastNumberedLon = 0;
        int lastNumberedGroup = 0;
        int lastNumber = 0;
        String lastNumberedPattern = null;
        int namedCount = 0;
        int lastNamedLat = 0;
        int lastNamedLon = 0;
        int lastNamedGroup = 0;
        String lastNamedPattern = null;
        int rangesCount = 0;
        int lastRangesLat = 0;
        int lastRangesLon = 0;
        int lastRangesEnd = 0;
        int lastRangesGroup = 0;
        String lastRangesPattern = null;
        int trivalGroupCount = 0;
        int lastTrivalLat = 0;
        int lastTrivalLon = 0;
        int lastTrivalGroup = 0;
        String lastTrivalPattern = null;
        DoorRangeVersion ver = getDoorRangeDataVersion(productMeta.getProduct());
        for (DoorRange range : ranges)
        {
            // A range lacking either shape end point is skipped and counted nowhere.
            if (range.getShapePoints() == null || range.getShapePoints().getStart() == null
                    || range.getShapePoints().getEnd() == null)
            {
                continue;
            }
            if (range instanceof AddressPoint)
            {
                AddressPoint ap = (AddressPoint) range;
                // isNotBlank is needed because commons-lang 2 isNumeric returns true for an empty
                // string; isNumeric accepts digits only, so "12A" or "-3" goes to the named
                // branch.
                if (StringUtils.isNotBlank(range.getStart()) && StringUtils.isNumeric(range.getStart()))
                {

                    Door door = stdCache.getStdDoorNumber(range.getStart());
                    MatchedDoorNumber matchedDoor = door.getMatchedDoorNumber();
                    // A new group is started when the door's pattern differs from the open group's
                    // pattern. A door with no match counts as pattern "UN".
                    String patternCode = matchedDoor == null ? "UN" : matchedDoor.getPattern().getCode();
                    // Example: patterns A, A, B arrive in order; when B comes, group "A" is
                    // flushed with record count 2 and B opens a new group.
                    if (lastNumberedPattern != null && !patternCode.equals(lastNumberedPattern))
                    {
                        ++numberedCount;
                        numberedGroups.writeString(lastNumberedPattern);
                        numberedGroups.writeVInt(lastNumberedGroup);
                        numberedGroups.writeBytes(numberedRanges.trim());

                        lastNumberedGroup = 0;
                        numberedRanges = new ByteArray(5 * 1024);
                    }
                    ++lastNumberedGroup;

                    lastNumberedPattern = patternCode;

                    // NumberUtils.toInt returns 0 when parsing fails, so a digit string too long
                    // for int, such as "99999999999", is stored as door 0.
                    numberedRanges.writeNVInt(NumberUtils.toInt(range.getStart()) - lastNumber);
                    lastNumber = NumberUtils.toInt(range.getStart());
                    // The cast truncates toward zero, so 12.3456789 degrees becomes 1234567.
                    int lat = (int) (ap.getNavPoint().getLatitude() * 100000.0);
                    int lon = (int) (ap.getNavPoint().getLongitude() * 100000.0);
                    numberedRanges.writeNVInt(lat - lastNumberedLat);
                    numberedRanges.writeNVInt(lon - lastNumberedLon);
                    lastNumberedLat = lat;
                    lastNumberedLon = lon;

                    // From V1_1 on, the display point is stored as an offset from the nav point,
                    // and the next record's baseline moves to the display point. Example: nav lat
                    // 100 and display lat 103 write 3, and the following record measures from 103.
                    if (ver.getValue() >= DoorRangeVersion.V1_1.getValue())
                    {
                        int x = (int) (ap.getDisplayPoint().getLatitude() * 100000.0);
                        int y = (int) (ap.getDisplayPoint().getLongitude() * 100000.0);
                        numberedRanges.writeNVInt(x - lat);
                        numberedRanges.writeNVInt(y - lon);
                        lastNumberedLat = x;
                        lastNumberedLon = y;
                    }
                }
                else
                {
                    Door door = stdCache.getStdDoorNumber(range.getStart());
                    MatchedDoorNumber matchedDoor = door.getMatchedDoorNumber();
                    String patternCode = matchedDoor == null ? "UN" : matchedDoor.getPattern().getCode();
                    if (lastNamedPattern != null && !patternCode.equals(lastNamedPattern))
                    {
                        ++namedCount;
                        namedGroups.writeString(lastNamedPattern);
                        namedGroups.writeVInt(lastNamedGroup);
                        namedGroups.writeBytes(namedRanges.trim());

                        lastNamedGroup = 0;
                        namedRanges = new ByteArray(5 * 1024);
                    }
                    ++lastNamedGroup;

                    lastNamedPattern = patternCode;

                    // Named doors keep their raw start text, and their position comes from the
                    // shape start point rather than the nav point.
                    namedRanges.writeString(range.getStart());
                    int lat = (int) (range.getShapePoints().getStart().getLatitude() * 100000.0);
                    int lon = (int) (range.getShapePoints().getStart().getLongitude() * 100000.0);
                    namedRanges.writeNVInt(lat - lastNamedLat);
                    namedRanges.writeNVInt(lon - lastNamedLon);
                    lastNamedLat = lat;
                    lastNamedLon = lon;

                    // As with numbered points, the display offset here is taken from the shape
                    // start, and the baseline then moves to the display point.
                    if (ver.getValue() >= DoorRangeVersion.V1_1.getValue())
                    {
                        int x = (int) (ap.getDisplayPoint().getLatitude() * 100000.0);
                        int y = (int) (ap.getDisplayPoint().getLongitude() * 100000.0);
                        namedRanges.writeNVInt(x - lat);
                        namedRanges.writeNVInt(y - lon);
                        lastNamedLat = x;
                        lastNamedLon = y;
                    }
                }
            }
            else
            {
                // Zero ranges carry no door numbers, only geometry and, when written, the road
                // type.
                if (range.isZero())
                { // zero set
                    ++zeroCount;
                    int startLat = (int) (range.getShapePoints().getStart().getLatitude() * 100000.0);
                    int startLon = (int) (range.getShapePoints().getStart().getLongitude() * 100000.0);
                    int endLat = (int) (range.getShapePoints().getEnd().getLatitude() * 100000.0);
                    int endLon = (int) (range.getShapePoints().getEnd().getLongitude() * 100000.0);
                    // The start is a delta from the previous record's end and the end a delta from
                    // its own start. Example: previous end 500, start 520, end 560 writes 20 and
                    // then 40.
                    zeroSet.writeNVInt(startLat - lastAloneLat);
                    zeroSet.writeNVInt(startLon - lastAloneLon);
                    zeroSet.writeNVInt(endLat - startLat);
                    zeroSet.writeNVInt(endLon - startLon);
                    lastAloneLat = endLat;
                    lastAloneLon = endLon;
                    // Every version getDoorRangeDataVersion can return is V1_0 or V1_1, so the
                    // road type is written for all products; FORD_GEN3, mapped to V1_0, only skips
                    // the display offsets.
                    if (ver.getValue() >= DoorRangeVersion.V1_0.getValue())
                    {
                        zeroSet.writeString(range.getRoadType());
                    }
                }
                else if (StringUtils.isNotBlank(range.getStart())
                        && StringUtils.isNumeric(range.getStart())
                        && StringUtils.isNotBlank(range.getEnd()) && StringUtils.isNumeric(range.getEnd()))
                {
                    // Reached when both ends are numeric and the range is not zero; for
                    // AddressPoint records the end is never checked.
                    Door door = stdCache.getStdDoorNumber(range.getStart());
                    MatchedDoorNumber matchedDoor = door.getMatchedDoorNumber();
                    String patternCode = matchedDoor == null ? "UN" : matchedDoor.getPattern().getCode();
                    if (lastRangesPattern != null && !patternCode.equals(lastRangesPattern))
                    {
                        ++rangesCount;
                        rangesGroups.writeString(lastRangesPattern);
                        rangesGroups.writeVInt(lastRangesGroup);
                        rangesGroups.writeBytes(rangesSet.trim());

                        lastRangesGroup = 0;
                        rangesSet = new ByteArray(5 * 1024);
                    }
                    ++lastRangesGroup;

                    lastRangesPattern = patternCode;

                    // Start is stored relative to the previous range's end, and end as the length.
                    // Example: previous end 20, range 22-40 writes 2 and 18.
                    rangesSet.writeNVInt(NumberUtils.toInt(range.getStart()) - lastRangesEnd);
                    rangesSet.writeNVInt(NumberUtils.toInt(range.getEnd())
                            - NumberUtils.toInt(range.getStart()));
                    lastRangesEnd = NumberUtils.toInt(range.getEnd());
                    int startLat = (int) (range.getShapePoints().getStart().getLatitude() * 100000.0);
                    int startLon = (int) (range.getShapePoints().getStart().getLongitude() * 100000.0);
                    int endLat = (int) (range.getShapePoints().getEnd().getLatitude() * 100000.0);
                    int endLon = (int) (range.getShapePoints().getEnd().getLongitude() * 100000.0);
                    rangesSet.writeNVInt(startLat - lastRangesLat);
                    rangesSet.writeNVInt(startLon - lastRangesLon);
                    rangesSet.writeNVInt(endLat - startLat);
                    rangesSet.writeNVInt(endLon - startLon);
                    lastRangesLat = endLat;
                    lastRangesLon = endLon;
                    // Parity and side are stored by enum ordinal, so reordering those enum
                    // constants changes the meaning of data already packed.
                    rangesSet.writeVInt(range.getParity().ordinal());
                    rangesSet.writeVInt(range.getSide().ordinal());
                    if (ver.getValue() >= DoorRangeVersion.V1_0.getValue())
                    {
                        rangesSet.writeString(range.getRoadType());
                    }
                }
                else
                { // trivial set
                    Door door = stdCache.getStdDoorNumber(range.getStart());
                    MatchedDoorNumber matchedDoor = door.getMatchedDoorNumber();
                    String patternCode = matchedDoor == null ? "UN" : matchedDoor.getPattern().getCode();
                    if (lastTrivalPattern != null && !patternCode.equals(lastTrivalPattern))
                    {
                        ++trivalGroupCount;
                        trivialGroups.writeString(lastTrivalPattern);
                        trivialGroups.writeVInt(lastTrivalGroup);
                        trivialGroups.writeBytes(trivialSet.trim());

                        lastTrivalGroup = 0;
                        trivialSet = new ByteArray(5 * 1024);
                    }
                    ++lastTrivalGroup;

                    lastTrivalPattern = patternCode;

                    trivialSet.writeString(range.getStart());
                    trivialSet.writeString(range.getEnd());

                    int startLat = (int) (range.getShapePoints().getStart().getLatitude() * 100000.0);
                    int startLon = (int) (range.getShapePoints().getStart().getLongitude() * 100000.0);
                    int endLat = (int) (range.getShapePoints().getEnd().getLatitude() * 100000.0);
                    int endLon = (int) (range.getShapePoints().getEnd().getLongitude() * 100000.0);
                    trivialSet.writeNVInt(startLat - lastTrivalLat);
                    trivialSet.writeNVInt(startLon - lastTrivalLon);
                    trivialSet.writeNVInt(endLat - startLat);
                    trivialSet.writeNVInt(endLon - startLon);
                    lastTrivalLat = endLat;
                    lastTrivalLon = endLon;
                    trivialSet.writeVInt(range.getParity().ordinal());
                    trivialSet.writeVInt(range.getSide().ordinal());
                    if (ver.getValue() >= DoorRangeVersion.V1_0.getValue())
                    {
                        trivialSet.writeString(range.getRoadType());
                    }
                }
            }
        }

        // Flushes each stream's still-open group; a positive record count means a group exists,
        // and without this step the last group of every stream would be dropped.
        if (lastNumberedGroup > 0)
        {
            ++numberedCount;
            numberedGroups.writeString(lastNumberedPattern);
            numberedGroups.writeVInt(lastNumberedGroup);
            numberedGroups.writeBytes(numberedRanges.trim());
        }
        if (lastNamedGroup > 0)
        {
            ++namedCount;
            namedGroups.writeString(lastNamedPattern);
            namedGroups.writeVInt(lastNamedGroup);
            namedGroups.writeBytes(namedRanges.trim());
        }
        if (lastRangesGroup > 0)
        {
            ++rangesCount;
            rangesGroups.writeString(lastRangesPattern);
            rangesGroups.writeVInt(lastRangesGroup);
            rangesGroups.writeBytes(rangesSet.trim());
        }
        if (lastTrivalGroup > 0)
        {
            ++trivalGroupCount;
            trivialGroups.writeString(lastTrivalPattern);
            trivialGroups.writeVInt(lastTrivalGroup);
            trivialGroups.writeBytes(trivialSet.trim());
        }

        ByteArray buf = new ByteArray(5 * 1024);
        // Final layout: version name, then count and bytes for zero, numbered, named, ranges and
        // trivial in that order. The zero count is a record count, while the other four are group
        // counts.
        buf.writeString(ver.name());
        buf.writeVInt(zeroCount);
        buf.writeBytes(zeroSet.trim());
        buf.writeVInt(numberedCount);
        buf.writeBytes(numberedGroups.trim());
        buf.writeVInt(namedCount);
        buf.writeBytes(namedGroups.trim());
        buf.writeVInt(rangesCount);
        buf.writeBytes(rangesGroups.trim());
        buf.writeVInt(trivalGroupCount);
        buf.writeBytes(trivialGroups.trim());
        return buf.trim();
    }

    /**
     * Orders door ranges by their standardized start door through DoorComparator, breaking ties by
     * the standardized end door.
     */
    public static final class DoorRangeComparator implements Comparator<DoorRange>
    {

        private final RegionStdCache stdCache;

        public DoorRangeComparator(RegionStdCache stdCache)
        {
            this.stdCache = stdCache;
        }

        @Override
        public int compare(DoorRange o1, DoorRange o2)
        {
            // Each comparison looks up both doors in the cache again, so a sort does this on the
            // order of n log n times.
            Door d1 = stdCache.getStdDoorNumber(o1.getStart());
            Door d2 = stdCache.getStdDoorNumber(o2.getStart());
            int ret = DoorComparator.getComparator().compare(d1, d2);
            if (ret == 0)
            {
                d1 = stdCache.getStdDoorNumber(o1.getEnd());
                d2 = stdCache.getStdDoorNumber(o2.getEnd());
                ret = DoorComparator.getComparator().compare(d1, d2);
            }
            return ret;
        }
    }

}
