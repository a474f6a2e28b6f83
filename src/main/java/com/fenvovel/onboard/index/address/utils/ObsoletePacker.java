/*
 * Serializes address geometry into compact byte arrays: single coordinates, cross-street
 * intersection points keyed by id, and a street's door ranges and address points. Coordinates are
 * scaled by GeoCode.TEN_E5, rounded to ints and written by writePoint as differences from the
 * previously written point, with a PointData object carrying that running reference through one
 * pack call. The door-range pack sorts the ranges and sorts them into seven groups, sets one bit
 * of a type byte per non-empty group, and writes the groups in bit order into shared streams for
 * points, counts, numeric offsets and strings. It then joins those streams behind the type byte.
 * The version found for the product decides whether address points also carry a display point.
 */
package com.fenvovel.onboard.index.address.utils;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.LatLon;
import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.database.containers.publishmeta.ProductMeta;
import com.fenvovel.onboard.commons.utils.DoorRangeVersion;
import com.fenvovel.onboard.index.address.street.door.AddressPoint;
import com.fenvovel.onboard.index.address.street.door.DoorRange;
import com.fenvovel.onboard.index.address.xstreet.XStreet;
import com.fenvovel.onboard.search.address.door.DoorComparator;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberPattern;
import com.fenvovel.query.knowledge.address.doornumber.MatchedDoorNumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

@Deprecated
public class ObsoletePacker
{
    /**
     * Maps a product key to its door-range data version; getDoorRangeDataVersion returns V2_3 for
     * any key not present here. The map is public, static and mutable, so a change made anywhere
     * affects every later pack call.
     */
    public static Map<GlobalNaming.ProductKey, DoorRangeVersion> VERSION_MAP = new HashMap<GlobalNaming.ProductKey, DoorRangeVersion>();

    static
    {
        VERSION_MAP.put(GlobalNaming.ProductKey.DENALI, DoorRangeVersion.V2_3);
        VERSION_MAP.put(GlobalNaming.ProductKey.FORD_GEN3, DoorRangeVersion.V2_2);
        VERSION_MAP.put(GlobalNaming.ProductKey.YANGZI, DoorRangeVersion.V2_3);
    }

    /**
     * Writes latitude then longitude as two ints taken from LatLon; a null point writes nothing,
     * so the result holds no coordinates.
     */
    public static byte[] pack(LatLon rdPoint)
    {
        ByteArray array = new ByteArray(100);
        if (rdPoint != null)
        {
            array.writeInt(rdPoint.getLat());
            array.writeInt(rdPoint.getLon());
        }
        return array.trim();
    }

    /**
     * Same layout as the LatLon overload, but the decimal degrees are multiplied by GeoCode.TEN_E5
     * and rounded to the nearest int first.
     */
    public static byte[] pack(GeoCode rdPoint)
    {
        ByteArray array = new ByteArray(100);
        if (rdPoint != null)
        {
            array.writeInt((int) Math.round(rdPoint.getLatitude() * GeoCode.TEN_E5));
            array.writeInt((int) Math.round(rdPoint.getLongitude() * GeoCode.TEN_E5));
        }
        return array.trim();
    }

    /**
     * For each intersection id in ascending order, writes a long delta from the previous id, where
     * the first delta is taken from roadID, then the number of points, while the points themselves
     * go to a separate point stream appended after the id block. Example: roadID 1000 with ids
     * 1005 and 1012 writes deltas 5 and 7.
     */
    public static byte[] pack(XStreet xstreet, long roadID, GeoCode refPoint)
    {
        ByteArray array = new ByteArray(5120);
        PointData data = new PointData();
        data.ref = refPoint;

        if (xstreet != null && !xstreet.getXpoints().isEmpty())
        {
            // Sorting the ids makes every delta after the first non-negative and makes the output
            // independent of the map's iteration order.
            List<Long> keys = new ArrayList<Long>(xstreet.getXpoints().keySet());
            Collections.sort(keys);

            long offsetBase = roadID;
            for (int i = 0; i < keys.size(); ++i)
            {
                long iid = keys.get(i);

                if (i == 0)
                {
                    array.writeLong(iid - offsetBase);
                }
                else
                {
                    array.writeLong(iid - offsetBase);
                }
                // Each later id is stored relative to the id before it, not relative to roadID.
                offsetBase = iid;

                array.writeVInt(xstreet.getXpoints().get(iid).size());
                List<GeoCode> points = new ArrayList<GeoCode>(xstreet.getXpoints().get(iid));
                // Points are ordered by rounded scaled latitude, then longitude, which are the
                // same integers writePoint will produce; full ties compare as 0 and keep their
                // list order because Collections.sort is stable.
                Collections.sort(points, new Comparator<GeoCode>()
                {
                    @Override
                    public int compare(GeoCode pt1, GeoCode pt2)
                    {
                        int diff = (int) (Math.round(pt1.getLatitude() * GeoCode.TEN_E5) - Math.round(pt2.getLatitude() * GeoCode.TEN_E5));
                        if (diff == 0)
                        {
                            diff = (int) (Math.round(pt1.getLongitude() * GeoCode.TEN_E5) - Math.round(pt2.getLongitude() * GeoCode.TEN_E5));
                        }
                        return diff;
                    }
                });

                for (GeoCode point : points)
                {
                    writePoint(data, point);
                }
            }
        }

        ByteArray ret = new ByteArray(5120);
        ret.writeBytes(array.trim());
        ret.writeBytes(data.points.toBytes());

        return ret.trim();
    }

    /**
     * Packs road type into the high four bits, side into bits 2-3 and parity into bits 0-1. A
     * parity above 3 is clamped to 3, other values keep only their low two bits, and only road
     * types 0-15 fit without losing bits. Example: roadType 5, side 1, parity 2 gives 0x50 | 0x04
     * | 0x02 = 0x56.
     */
    private static byte packRoadTypeSideAndParity(int roadType, int side, int parity)
    {
        int parityBits = (parity > 3) ? 3 : (parity & 0x0F) & 0x03;
        return (byte) (((roadType) & 0x0F) << 4 | ((side & 0x03) << 2) | parityBits);
    }

    public static byte[] pack(List<DoorRange> doorRanges, RegionStdCache stdCache, ProductMeta productMeta, GeoCode refPoint)
    {
        // The version only affects how address points are written.
        DoorRangeVersion version = getDoorRangeDataVersion(productMeta.getProduct());
        // Sorts the caller's list in place by standardized start door, then end door, so every
        // group list below is filled in that order.
        Collections.sort(doorRanges, new DoorRangeComparator(stdCache));

        // Zero ranges keyed by raw road type; TreeMap keys keep the written order sorted and
        // repeatable.
        Map<String, List<DoorRange>> zeroRangesByRoadType = new TreeMap<String, List<DoorRange>>();

        // Address points are split three ways: Numeric pattern, other patterns whose raw start is
        // all digits, and the rest. Each group is keyed by pattern code, then by parity.
        Map<String, Map<Parity, List<DoorRange>> /*ordered*/> addressPointsByNumericPatternPB = new TreeMap<String, Map<Parity, List<DoorRange>>>();
        Map<String, Map<Parity, List<DoorRange>> /*ordered*/> addressPointsByNumericStartPB = new TreeMap<String, Map<Parity, List<DoorRange>>>();
        Map<String, Map<Parity, List<DoorRange>> /*ordered*/> addressPointsByOthersPB = new TreeMap<String, Map<Parity, List<DoorRange>>>();

        // Non-zero ranges use the same three-way split, but inside each pattern they are keyed by
        // the packed road-type, side and parity byte.
        Map<String, Map<Byte, List<DoorRange>> /*ordered*/> rangesByNumericPatternRB = new TreeMap<String, Map<Byte, List<DoorRange>>>();
        Map<String, Map<Byte, List<DoorRange>> /*ordered*/> rangesByNumericRB = new TreeMap<String, Map<Byte, List<DoorRange>>>();
        Map<String, Map<Byte, List<DoorRange>> /*ordered*/> rangesByOthersRB = new TreeMap<String, Map<Byte, List<DoorRange>>>();

        for (DoorRange doorRange : doorRanges)
        {
            // An entry without shape points or without either endpoint is dropped from every
            // group, including address points, although address points are written from their nav
            // and display points.
            if (doorRange.getShapePoints() == null || doorRange.getShapePoints().getStart() == null || doorRange.getShapePoints().getEnd() == null)
            {
                // skip ranges without complete shape points
                continue;
            }

            if (doorRange instanceof AddressPoint)
            {
                Door std = stdCache.getStdDoorNumber(doorRange.getStart());
                MatchedDoorNumber mdnr = std.getMatchedDoorNumber();
                // "UN" stands for a start that matched no door-number pattern; it is a real map
                // key and is later written as pattern index 0.
                String numericPatternCode = (mdnr == null ? "UN" : mdnr.getPattern().getCode());
                String numericStartCode = numericPatternCode;
                // Parity comes from the standardized body; NumberUtils.toInt returns 0 for a body
                // that is not an int, so such points count as even. Example: body "17" gives O.
                Parity parity = (NumberUtils.toInt(std.getBody()) % 2) == 0 ? Parity.E : Parity.O;

                // A Numeric pattern puts the point in group 0x02 whatever its raw start string is.
                if (DoorNumberPattern.Numeric.getCode().equalsIgnoreCase(numericPatternCode))
                {
                    Map<Parity, List<DoorRange>> byNumericPattern = addressPointsByNumericPatternPB.get(numericPatternCode);
                    if (byNumericPattern == null)
                    {
                        byNumericPattern = new TreeMap<Parity, List<DoorRange>>();
                        addressPointsByNumericPatternPB.put(numericPatternCode, byNumericPattern);
                    }
                    addToMap(byNumericPattern, parity, doorRange);
                }
                else if (StringUtils.isNotBlank(doorRange.getStart()) && StringUtils.isNumeric(doorRange.getStart()))
                {
                    // Reached when the pattern is not Numeric but the raw start is all digits, for
                    // example pattern "UN" with start "120".
                    Map<Parity, List<DoorRange>> numericStart = addressPointsByNumericStartPB.get(numericStartCode);
                    if (numericStart == null)
                    {
                        numericStart = new TreeMap<Parity, List<DoorRange>>();
                        addressPointsByNumericStartPB.put(numericStartCode, numericStart);
                    }
                    addToMap(numericStart, parity, doorRange);
                }
                else
                {
                    // Remaining address points, such as starts containing letters; these are later
                    // written with their raw start string instead of a numeric offset.
                    Map<Parity, List<DoorRange>> others = addressPointsByOthersPB.get(numericPatternCode);
                    if (others == null)
                    {
                        others = new TreeMap<Parity, List<DoorRange>>();
                        addressPointsByOthersPB.put(numericPatternCode, others);
                    }
                    addToMap(others, parity, doorRange);
                }
            }
            else if (doorRange.isZero())
            {
                // Zero ranges keep their raw road type as key, which may be empty; packZero writes
                // an empty type as 20.
                addToMap(zeroRangesByRoadType, doorRange.getRoadType(), doorRange);
            }
            else
            {
                // A range whose all-digit start or end is above Integer.MAX_VALUE, such as
                // "3000000000", is dropped, because later steps parse these values as int.
                if ((NumberUtils.isDigits(doorRange.getStart()) && Long.parseLong(doorRange.getStart()) > Integer.MAX_VALUE)
                        || (NumberUtils.isDigits(doorRange.getEnd()) && Long.parseLong(doorRange.getEnd()) > Integer.MAX_VALUE))
                {
                    continue;
                }

                MatchedDoorNumber mdnr = stdCache.getStdDoorNumber(doorRange.getStart()).getMatchedDoorNumber();
                String numericPatternCode = (mdnr == null ? "UN" : mdnr.getPattern().getCode());
                String numericCodeCode = numericPatternCode;
                // A missing road type is set to "20" on the DoorRange itself; Integer.parseInt
                // below needs the road type to be a decimal integer.
                if (StringUtils.isEmpty(doorRange.getRoadType()))
                {
                    doorRange.setRoadType("20");
                }
                // Side and parity enter the byte as enum ordinals; packDoorRanges reads the parity
                // ordinal back from the low two bits to decide whether to halve numbers.
                Byte roadTypeSideParity = Byte.valueOf(packRoadTypeSideAndParity(Integer.parseInt(doorRange.getRoadType()),
                        doorRange.getSide().ordinal(), doorRange.getParity().ordinal()));

                if (DoorNumberPattern.Numeric.getCode().equalsIgnoreCase(numericPatternCode))
                {
                    Map<Byte, List<DoorRange>> byNumericRby = rangesByNumericPatternRB.get(numericPatternCode);
                    if (byNumericRby == null)
                    {
                        byNumericRby = new TreeMap<Byte, List<DoorRange>>();
                        rangesByNumericPatternRB.put(numericPatternCode, byNumericRby);
                    }
                    addToMap(byNumericRby, roadTypeSideParity, doorRange);
                }
                else if (StringUtils.isNotBlank(doorRange.getStart()) && StringUtils.isNumeric(doorRange.getStart())
                        && StringUtils.isNotBlank(doorRange.getEnd()) && StringUtils.isNumeric(doorRange.getEnd()))
                {
                    // Both start and end are all digits, but the pattern is not Numeric.
                    Map<Byte, List<DoorRange>> byNumericRb = rangesByNumericRB.get(numericCodeCode);
                    if (byNumericRb == null)
                    {
                        byNumericRb = new TreeMap<Byte, List<DoorRange>>();
                        rangesByNumericRB.put(numericCodeCode, byNumericRb);
                    }
                    addToMap(byNumericRb, roadTypeSideParity, doorRange);
                }
                else
                {
                    // Ranges with a start or end that is not all digits land here and are written
                    // as raw strings.
                    Map<Byte, List<DoorRange>> others = rangesByOthersRB.get(numericPatternCode);
                    if (others == null)
                    {
                        others = new TreeMap<Byte, List<DoorRange>>();
                        rangesByOthersRB.put(numericPatternCode, others);
                    }
                    addToMap(others, roadTypeSideParity, doorRange);
                }
            }
        }

        // One PointData is shared by every group, so the first point of each group is a delta from
        // the last point of the previous group. The very first point is a delta from refPoint, or
        // from 0,0 when refPoint is null.
        PointData data = new PointData();
        data.ref = refPoint;
        // offsets receives numeric door deltas, counts receives sizes and pattern indexes, and
        // strings receives raw door strings and range key bytes. Like the point stream, each of
        // them is shared across all groups in bit order.
        BitArray offsets = new BitArray(5120, 2);
        BitArray counts = new BitArray(5120, 2);

        ByteArray strings = new ByteArray(5120);

        // One bit per non-empty group, bits 0 to 6 in the same order as the groups are written
        // below. Example: only zero ranges and Numeric address points gives 0x03.
        int typeBits = 0;
        if (!zeroRangesByRoadType.isEmpty())
        {
            typeBits |= 1; // 1 << 0
        }

        if (!addressPointsByNumericPatternPB.isEmpty())
        {
            typeBits |= 0x02; // 1 << 1
        }

        if (!addressPointsByNumericStartPB.isEmpty())
        {
            typeBits |= 0x04; // 1 << 2
        }

        if (!addressPointsByOthersPB.isEmpty())
        {
            typeBits |= 0x08;// 1 << 3
        }

        if (!rangesByNumericPatternRB.isEmpty())
        {
            typeBits |= 0x10; // 1 << 4
        }

        if (!rangesByNumericRB.isEmpty())
        {
            typeBits |= 0x20; // 1 << 5
        }

        if (!rangesByOthersRB.isEmpty())
        {
            typeBits |= 0x40; // 1 << 6
        }

        //
        //  zero range
        //
        if ((typeBits & 0x01) != 0)
        {
            // Zero ranges write only counts and points, never offsets or strings.
            packZero(zeroRangesByRoadType, data, counts, stdCache);
        }

        //
        // address points grouped by numeric door pattern
        //
        if ((typeBits & 0x02) != 0)
        {
            packAddressPoints(addressPointsByNumericPatternPB, data, offsets, counts, strings, version, false, stdCache);
        }

        //
        // address points with numeric start
        //
        if ((typeBits & 0x04) != 0)
        {
            packAddressPoints(addressPointsByNumericStartPB, data, offsets, counts, strings, version, false, stdCache);
        }

        //
        // other address points
        //
        if ((typeBits & 0x08) != 0)
        {
            // Only this group and the last range group pass useStartAsKey as true, so their doors
            // go out as raw strings instead of numeric offsets.
            packAddressPoints(addressPointsByOthersPB, data, offsets, counts, strings, version, true, stdCache);
        }

        //
        // ranges grouped by numeric door pattern
        //
        if ((typeBits & 0x10) != 0)
        {
            packDoorRanges(rangesByNumericPatternRB, data, offsets, counts, strings, false, stdCache);
        }

        //
        // ranges grouped by numeric
        //
        if ((typeBits & 0x20) != 0)
        {
            packDoorRanges(rangesByNumericRB, data, offsets, counts, strings, false, stdCache);
        }

        //
        // other door ranges
        //
        if ((typeBits & 0x40) != 0)
        {
            packDoorRanges(rangesByOthersRB, data, offsets, counts, strings, true, stdCache);
        }

        // Output order is the type byte, the point stream, the counts stream, and then, if
        // present, offsets and strings.
        ByteArray ret = new ByteArray(5120);
        ret.writeByte((byte) typeBits);
        ret.writeBytes(data.points.toBytes());
        ret.writeBytes(counts.toBytes());

        // Offsets and strings are appended only when some bit other than the zero-range bit is
        // set; with typeBits 0x01 or 0 the output ends after counts.
        if ((typeBits & (~1)) != 0)
        {
            ret.writeBytes(offsets.toBytes());
            ret.writeBytes(strings.trim());
        }

        return ret.trim();
    }

    /**
     * For each road type in sorted order, writes the type (20 for an empty one), the number of
     * ranges, and for each range its point count followed by its points. The group count comes
     * first. Each shape is reduced with tolerance 10 before its points are counted and written.
     */
    private static void packZero(Map<String, List<DoorRange>> data, PointData pdata, BitArray counts, RegionStdCache stdCache)
    {
        counts.writeVInt(data.keySet().size());
        for (String roadType : data.keySet())
        {
            if (StringUtils.isEmpty(roadType))
            {
                counts.writeVInt(20);
            }
            else
            {
                counts.writeVInt(Integer.parseInt(roadType));
            }
            counts.writeVInt((data.get(roadType).size()));
            // Uses the same comparator as the first sort, which breaks ties between zero ranges by
            // their endpoint coordinates.
            Collections.sort(data.get(roadType), new DoorRangeComparator(stdCache));
            for (DoorRange doorRange : data.get(roadType))
            {
                doorRange.getShapePoints().reduceWithTolerance(10);
                counts.writeVInt(doorRange.getShapePoints().getPoints().size());
                for (GeoCode point : doorRange.getShapePoints().getPoints())
                {
                    writePoint(pdata, point);
                }
            }
        }
    }

    /**
     * Writes the pattern count unless the only key is the Numeric code. Then, for each pattern, it
     * writes the pattern index and the odd and even lists.
     */
    private static void packAddressPoints(Map<String, Map<Parity, List<DoorRange>>> data, PointData pdata, BitArray offsets,
            BitArray counts, ByteArray strings, DoorRangeVersion version, boolean useStartAsKey, RegionStdCache stdCache)
    {
        // Group 0x02 only ever holds the Numeric key, so it writes no count; groups 0x04 and 0x08
        // always write one.
        if (!(data.keySet().size() == 1 && data.keySet().iterator().next().equalsIgnoreCase(DoorNumberPattern.Numeric.getCode())))
        {
            counts.writeVInt(data.keySet().size());
        }

        for (String numericPattern : data.keySet())
        {
            // The pattern index is 0 for "UN" and otherwise 1 plus the enum ordinal, so a pattern
            // with ordinal 2 is written as 3; Numeric writes no index.
            if (!DoorNumberPattern.Numeric.getCode().equalsIgnoreCase(numericPattern))
            {
                if ("UN".equals(numericPattern))
                {
                    counts.writeVInt(0);
                }
                else
                {
                    counts.writeVInt(1 + DoorNumberPattern.parseFromCode(numericPattern).ordinal());
                }
            }

            // The odd list always comes before the even list, and a missing list is still written,
            // as count 0.
            packAddressPointsByParity(strings, data.get(numericPattern).get(Parity.O), Parity.O, numericPattern, pdata, offsets, counts, version, useStartAsKey, stdCache);
            packAddressPointsByParity(strings, data.get(numericPattern).get(Parity.E), Parity.E, numericPattern, pdata, offsets, counts, version, useStartAsKey, stdCache);
        }
    }

    /**
     * For numeric groups, each point writes its start halved, as a delta from the previous halved
     * start. For the remaining group it writes the raw start string instead. Then the nav point
     * follows, plus the display point from V2_3 on. Example: odd starts 3, 7, 11 halve to 1, 3, 5
     * and write offsets 1, 2, 2.
     */
    private static void packAddressPointsByParity(ByteArray strings, List<DoorRange> data, Parity odd, String numericPattern, PointData pdata, BitArray offsets,
            BitArray counts, DoorRangeVersion version, boolean useStartAsKey, RegionStdCache stdCache)
    {
        // The running start resets for each parity list, so each list's first offset is measured
        // from 0.
        int start = 0;
        if (CollectionUtils.isEmpty(data))
        {
            counts.writeVInt(0);
        }
        else
        {
            counts.writeVInt(data.size());
            for (DoorRange doorRange : data)
            {
                if (useStartAsKey)
                {
                    strings.writeString(doorRange.getStart());
                }
                else
                {
                    // toInt gives 0 for a start that is not a plain int. Non-negative deltas
                    // depend on the list being in ascending start order from the first sort, and
                    // the assert only runs when assertions are enabled.
                    int rangeStart = NumberUtils.toInt(doorRange.getStart()) / 2;
                    assert (rangeStart - start >= 0);
                    offsets.writeVInt(rangeStart - start);
                    start = rangeStart;
                }

                // The cast holds because only AddressPoint instances are put into the
                // address-point maps.
                writePoint(pdata, ((AddressPoint) doorRange).getNavPoint());
                // V2_2 products get only the nav point, so a reader must use the same version to
                // know how many points each entry has.
                if ((version.getValue() >= DoorRangeVersion.V2_3.getValue()))
                {
                    writePoint(pdata, ((AddressPoint) doorRange).getDisplayPoint());
                }
            }
        }

    }

    /**
     * For each pattern, writes its index (none for Numeric) and the number of key bytes. For each
     * key byte it writes the byte into strings and the range count, and for each range either two
     * numeric deltas or two strings, then the point count and the points.
     */
    private static void packDoorRanges(Map<String, Map<Byte, List<DoorRange>>> ranges, PointData pdata, BitArray offsets,
            BitArray counts, ByteArray strings, boolean useStartAsKey, RegionStdCache stdCache)
    {
        if (!(ranges.keySet().size() == 1 && ranges.keySet().iterator().next().equalsIgnoreCase(DoorNumberPattern.Numeric.getCode())))
        {
            counts.writeVInt(ranges.keySet().size());
        }

        for (String numericPattern : ranges.keySet())
        {
            if ("UN".equals(numericPattern))
            {
                counts.writeVInt(0);
            }
            else if (!DoorNumberPattern.Numeric.getCode().equalsIgnoreCase(numericPattern))
            {
                counts.writeVInt(1 + DoorNumberPattern.parseFromCode(numericPattern).ordinal());
            }

            counts.writeVInt((ranges.get(numericPattern).keySet().size()));
            for (Byte roadTypeSideParity : ranges.get(numericPattern).keySet())
            {
                // previousEnd restarts at 0 for each key byte, so the first start in each list is
                // a delta from 0.
                int previousEnd = 0;
                // The key byte goes into the strings stream, not into counts.
                strings.writeByte(roadTypeSideParity);
                counts.writeVInt(ranges.get(numericPattern).get(roadTypeSideParity).size());

                Collections.sort(ranges.get(numericPattern).get(roadTypeSideParity), new DoorRangeComparator(stdCache));
                DoorRange previous = null;
                for (DoorRange doorRange : ranges.get(numericPattern).get(roadTypeSideParity))
                {
                    // The choice is made per range in every group: a Numeric-pattern range whose
                    // end has non-digits is still written as strings.
                    if (NumberUtils.isDigits(doorRange.getStart()) && NumberUtils.isDigits(doorRange.getEnd()))
                    {
                        Parity parity = Parity.values()[(roadTypeSideParity.byteValue() & 0x03)];

                        // Only the start is checked again here; ends above Integer.MAX_VALUE were
                        // already dropped in pack.
                        if (Long.parseLong(doorRange.getStart()) > Integer.MAX_VALUE) // skip door numbers larger than Integer.MAX_VALUE
                        {
                            continue;
                        }

                        int start = Integer.parseInt(doorRange.getStart());
                        int end = Integer.parseInt(doorRange.getEnd());

                        // For odd or even sides, halving maps numbers of one parity onto
                        // consecutive ints, so odd 1, 3, 5 become 0, 1, 2; other parity values
                        // keep the raw numbers.
                        if (parity == Parity.O || parity == Parity.E)
                        {
                            start /= 2;
                            end /= 2;
                        }

                        assert (start - previousEnd >= 0);
                        assert (end - start >= 0);
                        if (start - previousEnd < 0)
                        {
                            System.out.println("Previous : " + previous);
                            System.out.println("Current : " + doorRange);
                        }

                        // Two deltas per range: the start from the previous end, then the length.
                        // Example: odd ranges 1-9 then 11-19 halve to 0-4 and 5-9 and write (0,4)
                        // then (1,4).
                        offsets.writeVInt(start - previousEnd);
                        offsets.writeVInt(end - start);
                        previousEnd = end;
                    }
                    else
                    {
                        strings.writeString(doorRange.getStart());
                        strings.writeString(doorRange.getEnd());
                    }

                    // The shape is reduced with tolerance 10 before its points are counted and
                    // written, as for zero ranges.
                    doorRange.getShapePoints().reduceWithTolerance(10);
                    counts.writeVInt(doorRange.getShapePoints().getPoints().size());
                    for (GeoCode point : doorRange.getShapePoints().getPoints())
                    {
                        writePoint(pdata, point);
                    }
                    previous = doorRange;
                }
            }
        }
    }

    /**
     * Scales and rounds the point, writes latitude and longitude as differences from pdata.ref (or
     * from 0 when ref is null), then makes this point the new reference. Example: reference
     * (100,200) and point (103,195) in scaled units write 3 and -5. The reference is rounded again
     * on each call, so adding the deltas back gives the rounded values.
     */
    private static void writePoint(PointData pdata, GeoCode point)
    {
        int lat = (int) Math.round(point.getLatitude() * GeoCode.TEN_E5);
        int lng = (int) Math.round(point.getLongitude() * GeoCode.TEN_E5);

        int refLat = 0;
        int refLng = 0;
        GeoCode refPt = pdata.ref;
        if (refPt != null)
        {
            refLat = (int) Math.round(refPt.getLatitude() * GeoCode.TEN_E5);
            refLng = (int) Math.round(refPt.getLongitude() * GeoCode.TEN_E5);
        }

        pdata.points.writeNVInt(lat - refLat);
        pdata.points.writeNVInt(lng - refLng);
        pdata.ref = point;
    }

    /**
     * Gets or creates the list for the key and appends to it; with TreeMap destinations the keys
     * stay sorted for writing.
     */
    private static <T> void addToMap(Map<T, List<DoorRange>> dst, T key, DoorRange value)
    {
        List<DoorRange> list = dst.get(key);
        if (list == null)
        {
            list = new ArrayList<DoorRange>();
            dst.put(key, list);
        }
        list.add(value);
    }

    /**
     * Running state for one pack call: the point stream and the last point written, which the next
     * point is measured from.
     */
    static class PointData
    {
        BitArray points;
        GeoCode ref;

        PointData()
        {
            points = new BitArray(5120, 3);
            ref = null;
        }
    }

    /**
     * Writes pattern ordinals as differences from the previous one written, with "UN" counted as
     * -1. Example: ordinal 2 and then 0 write 2 and -2, and "UN" after ordinal 1 writes -2.
     */
    static class PatternData
    {
        BitArray patterns;
        int ref;
        static Map<DoorNumberPattern, Integer> map = new HashMap<DoorNumberPattern, Integer>();

        static
        {
            map.put(DoorNumberPattern.Numeric, Integer.valueOf(0));
            map.put(DoorNumberPattern.Hyphenated, Integer.valueOf(1));
            map.put(DoorNumberPattern.NumericAlpha, Integer.valueOf(2));
            map.put(DoorNumberPattern.Block, Integer.valueOf(3));
        }

        PatternData()
        {
            patterns = new BitArray(5120, 2);
            ref = 0;
        }

        public void writePattern(String code)
        {
            if (code.equals("UN"))
            {
                patterns.writeNVInt(-1 - ref);
                ref = -1;
            }
            else
            {
                DoorNumberPattern pattern = DoorNumberPattern.parseFromCode(code);
                patterns.writeNVInt(pattern.ordinal() - ref);
                ref = pattern.ordinal();
            }
        }
    }

    /**
     * Orders ranges by standardized start door, then standardized end door, using DoorComparator.
     * Two zero ranges that are still tied are ordered by scaled start latitude, start longitude,
     * end latitude and end longitude. Other ties return 0, and each call standardizes through the
     * cache again.
     */
    public static final class DoorRangeComparator implements Comparator<DoorRange>
    {
        private final RegionStdCache stdCache;

        public DoorRangeComparator(RegionStdCache stdCache)
        {
            this.stdCache = stdCache;
        }

        @Override
        public int compare(DoorRange dr1, DoorRange dr2)
        {
            Door std1 = stdCache.getStdDoorNumber(dr1.getStart());
            Door std2 = stdCache.getStdDoorNumber(dr2.getStart());
            int compare = DoorComparator.getComparator().compare(std1, std2);

            if (compare == 0)
            {
                std1 = stdCache.getStdDoorNumber(dr1.getEnd());
                std2 = stdCache.getStdDoorNumber(dr2.getEnd());
                compare = DoorComparator.getComparator().compare(std1, std2);

                if (compare == 0 && dr1.isZero() && dr2.isZero())
                {
                    compare = (int) (Math.round(dr1.getShapePoints().getStart().getLatitude() * GeoCode.TEN_E5) - Math.round(dr2.getShapePoints().getStart().getLatitude() * GeoCode.TEN_E5));
                    if (compare == 0)
                    {
                        compare = (int) (Math.round(dr1.getShapePoints().getStart().getLongitude() * GeoCode.TEN_E5) - Math.round(dr2.getShapePoints().getStart().getLongitude() * GeoCode.TEN_E5));
                    }
                    if (compare == 0)
                    {
                        compare = (int) (Math.round(dr1.getShapePoints().getEnd().getLatitude() * GeoCode.TEN_E5) - Math.round(dr2.getShapePoints().getEnd().getLatitude() * GeoCode.TEN_E5));
                    }
                    if (compare == 0)
                    {
                        compare = (int) (Math.round(dr1.getShapePoints().getEnd().getLongitude() * GeoCode.TEN_E5) - Math.round(dr2.getShapePoints().getEnd().getLongitude() * GeoCode.TEN_E5));
                    }
                }
            }

            return compare;
        }
    }

    /**
     * Returns V2_3 for a null key or any key not in VERSION_MAP.
     */
    public static DoorRangeVersion getDoorRangeDataVersion(GlobalNaming.ProductKey key)
    {
        DoorRangeVersion value = VERSION_MAP.get(key);

        if (null == value)
        {
            value = DoorRangeVersion.V2_3;
        }

        return value;
    }
}
