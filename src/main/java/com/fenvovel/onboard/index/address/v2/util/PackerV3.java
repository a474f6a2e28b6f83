/*
 * Serializes address points and door ranges into a compact byte layout made of four sections in a
 * fixed order: delta-coded coordinates, small counts and ids, door-number deltas, and a byte
 * stream holding strings, way ids and packed type/side/parity bytes. Each public entry point
 * creates those buffers and groups records by street name id, door-number pattern and parity (or
 * type/side/parity for ranges). The grouped records are passed through the private writers, and
 * the buffers are then concatenated. Coordinates go through one PointData per call, so every point
 * is stored as a difference from the point written just before it, and the order of writePoint
 * calls is part of the format. Static counters collect byte and record totals across calls and
 * threads.
 */
package com.fenvovel.onboard.index.address.v2.util;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexPropertiesUtil;
import com.fenvovel.onboard.index.address.datatype.ShapePoints;
import com.fenvovel.onboard.index.address.utils.BitArray;
import com.fenvovel.onboard.index.address.utils.ByteArray;
import com.fenvovel.onboard.index.address.utils.Packer;
import com.fenvovel.onboard.index.address.v2.AddressPoint;
import com.fenvovel.onboard.index.address.v2.DoorRange;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.onboard.search.address.door.DoorComparator;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberPattern;
import com.fenvovel.query.knowledge.address.doornumber.MatchedDoorNumber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.postgis.Point;

/**
 * Packs address points and door ranges into bytes.
 * Output layout: point deltas, small ints, door number bits, other bytes (strings, way ids, type/side/parity).
 */
public class PackerV3 implements Packer {
    /**
     * Running totals shared by every thread and every call. The byte-size counters (points,
     * smallInts, doorNumbers, others) and count grow only inside packAddressPointsAndDoorRange, so
     * the other entry points leave them untouched.
     */
    public static volatile AtomicInteger points = new AtomicInteger();
    public static volatile AtomicInteger smallInts = new AtomicInteger();
    public static volatile AtomicInteger doorNumbers = new AtomicInteger();
    public static volatile AtomicInteger others = new AtomicInteger();
    public static volatile AtomicInteger count = new AtomicInteger();
    /**
     * wayIdCount and streetNameIdCount are raised in packDoorRangeV2, doorRangeCount once per
     * packed range in the private packDoorRanges, and addressPointCount once per point in
     * packAddressPointsByParity, whichever entry point led there.
     */
    public static volatile AtomicInteger wayIdCount = new AtomicInteger();
    public static volatile AtomicInteger streetNameIdCount = new AtomicInteger();
    public static volatile AtomicInteger doorRangeCount = new AtomicInteger();
    public static volatile AtomicInteger addressPointCount = new AtomicInteger();

    /**
     * Pack related address point and door range.
     */
    public static byte[] packAddressPointsAndDoorRange(List<AddressPoint> addressPoints, List<DoorRangePack> doorRangePacks, GeoCode ref, RegionStdCache stdCache,
            List<String> deleteIdList, List<String> deleteDoorRangesList, IndexingContext context) {
        // Address points and door ranges write into these same four buffers, so in every section
        // the door-range data follows the address-point data, and the two coordinate runs form one
        // continuous delta chain.
        BitArray doorNumberBits = new BitArray(5120, 2);
        BitArray smallInts = new BitArray(5120, 2);
        ByteArray other = new ByteArray(5120);
        PointData data = new PointData();
        // The delta chain starts at ref; when ref is null, writePoint stores the first point as
        // its absolute scaled values.
        data.ref = ref;

        // A null context passes null as the area to the tolerance lookup rather than failing here.
        double tolerance = IndexPropertiesUtil.getShapePointReductionTolerance(context == null ? null : context.getArea());

        // Address points must be packed before door ranges, because both append to shared streams
        // and a reader meets them in that order.
        packAddressPointsV2(addressPoints, deleteIdList, stdCache, data, smallInts, doorNumberBits, other);
        packDoorRangeV2(doorRangePacks, deleteDoorRangesList, stdCache, data, smallInts, doorNumberBits, other, tolerance);
        count.incrementAndGet();

        ByteArray wrapper = new ByteArray(5120);
        // Sections are concatenated as coordinates, small ints, door numbers, then other bytes.
        // Each section's byte length is added to its counter just before it is appended.
        byte[] addressBytes = data.points.toBytes();
        points.addAndGet(addressBytes.length);
        wrapper.writeBytes(addressBytes);
        byte[] smallIntsBytes = smallInts.toBytes();
        // Qualified with the class name because the local BitArray named smallInts shadows the
        // static counter of the same name inside this method.
        PackerV3.smallInts.addAndGet(smallIntsBytes.length);
        wrapper.writeBytes(smallIntsBytes);
        byte[] doorNumbersBytes = doorNumberBits.toBytes();
        PackerV3.doorNumbers.addAndGet(doorNumbersBytes.length);
        wrapper.writeBytes(doorNumbersBytes);
        byte[] strBytes = other.trim();
        others.addAndGet(strBytes.length);
        wrapper.writeBytes(strBytes);

        return wrapper.trim();
    }

    /**
     * Pack address points.
     */
    public static byte[] packAddressPointsV2(List<AddressPoint> addressPoints, GeoCode ref, RegionStdCache stdCache, Collection<String> deleteIds) {
        // Same four-section layout as the combined method, but with only the address-point part:
        // no door-range section, no tolerance, and no section-size counters.
        BitArray doorNumberBits = new BitArray(5120, 2);
        BitArray smallInts = new BitArray(5120, 2);
        ByteArray other = new ByteArray(5120);
        PointData data = new PointData();
        data.ref = ref;

        packAddressPointsV2(addressPoints, deleteIds, stdCache, data, smallInts, doorNumberBits, other);

        ByteArray wrapper = new ByteArray(5120);
        wrapper.writeBytes(data.points.toBytes());
        wrapper.writeBytes(smallInts.toBytes());
        wrapper.writeBytes(doorNumberBits.toBytes());
        wrapper.writeBytes(other.trim());

        return wrapper.trim();
    }

    /**
     * Writes the deleted ids first. Then, unless the list is null or empty, it writes the street
     * count and, for each street, its id and three group blocks. An empty or null list stops right
     * after the deleted-id section and writes no street count at all.
     */
    private static void packAddressPointsV2(List<AddressPoint> addressPoints, Collection<String> deleteIds,
            RegionStdCache stdCache, PointData data, BitArray smallInts, BitArray doorNumberBits, ByteArray other) {
        writeAddressPointDeletedIds(deleteIds, smallInts, data, other);

        if (CollectionUtils.isEmpty(addressPoints)) {
            return;
        }
        //grouping by street name
        Map<String, List<AddressPoint>> streetNameGroup = new TreeMap<String, List<AddressPoint>>();
        // Streets go into a TreeMap keyed by the id string, so they are written in string order
        // ("10" before "9"), and the street count written next is the number of distinct ids.
        for (AddressPoint item : addressPoints) {
            addToMap(streetNameGroup, item.getStreetNameId(), item);
        }
        //number of street names
        smallInts.writeVInt(streetNameGroup.size());
        //for each street name, write door number
        for (String streetNameId : streetNameGroup.keySet()) {
            // Street ids are parsed from their string keys and written as magnitudes, so "-42" is
            // stored as 42. A key that is not an integer throws NumberFormatException.
            smallInts.writeVInt(Math.abs(Integer.parseInt(streetNameId)));
            //process number + odd + even, number + other, other + odd + even
            //grouping by pattern
            Map<String, Map<Parity, List<AddressPoint>>> groupByPatternAndParity1 = new TreeMap<String, Map<Parity, List<AddressPoint>>>();
            // Three groups per street: pattern code equal to Numeric; house numbers made only of
            // digits that matched another pattern; and everything else. Each maps pattern code to
            // parity to points. After grouping, they are written in that fixed order, with display
            // points in all three and house numbers as strings only in the third.
            Map<String, Map<Parity, List<AddressPoint>>> groupByPatternAndParity2 = new TreeMap<String, Map<Parity, List<AddressPoint>>>();
            Map<String, Map<Parity, List<AddressPoint>>> groupByPatternAndParity3 = new TreeMap<String, Map<Parity, List<AddressPoint>>>();
            // Sorts this street's points by their standardized doors with DoorComparator. The
            // points enter each parity list in that order, which sets the order of the door-number
            // deltas and coordinates written later.
            Collections.sort(streetNameGroup.get(streetNameId), new Comparator<AddressPoint>() {
                @Override
                public int compare(AddressPoint o1, AddressPoint o2) {
                    Door door1 = stdCache.getStdDoorNumber(o1.getHouseNumber());
                    Door door2 = stdCache.getStdDoorNumber(o2.getHouseNumber());
                    return DoorComparator.getComparator().compare(door1, door2);
                }
            });
            for (AddressPoint item : streetNameGroup.get(streetNameId)) {
                Door std = stdCache.getStdDoorNumber(item.getHouseNumber());
                MatchedDoorNumber matchedDoorNumber = std.getMatchedDoorNumber();
                // Doors with no matched pattern are filed under the code "UN", which
                // packAddressPoints later writes as pattern 0.
                String patternCode = matchedDoorNumber == null ? "UN" : matchedDoorNumber.getPattern().getCode();
                // Parity comes from the door body. A body that NumberUtils.toInt cannot parse
                // becomes 0 and counts as even. "7" gives O, and "-3" leaves remainder -1, which
                // is not 0, so it is also O.
                Parity parity = NumberUtils.toInt(std.getBody()) % 2 == 0 ? Parity.E : Parity.O;
                //number + odd + even
                if (DoorNumberPattern.Numeric.getCode().equalsIgnoreCase(patternCode)) {
                    Map<Parity, List<AddressPoint>> groupByParity = groupByPatternAndParity1.get(patternCode);
                    if (groupByParity == null) {
                        groupByParity = new TreeMap<Parity, List<AddressPoint>>();
                        groupByPatternAndParity1.put(patternCode, groupByParity);
                    }

                    addToMap(groupByParity, parity, item);
                } else if (StringUtils.isNotBlank(item.getHouseNumber()) && StringUtils.isNumeric(item.getHouseNumber())) {
                    //number + other
                    Map<Parity, List<AddressPoint>> groupByParity = groupByPatternAndParity2.get(patternCode);
                    // Reached only when the pattern is not Numeric. StringUtils.isNumeric accepts
                    // digit characters only, so "12" lands here, while "-12" or "12A" go to the
                    // third group.
                    if (groupByParity == null) {
                        groupByParity = new TreeMap<Parity, List<AddressPoint>>();
                        groupByPatternAndParity2.put(patternCode, groupByParity);
                    }

                    addToMap(groupByParity, parity, item);
                } else {
                    //other + odd + even
                    Map<Parity, List<AddressPoint>> groupByParity = groupByPatternAndParity3.get(patternCode);
                    if (groupByParity == null) {
                        groupByParity = new TreeMap<Parity, List<AddressPoint>>();
                        groupByPatternAndParity3.put(patternCode, groupByParity);
                    }

                    addToMap(groupByParity, parity, item);
                }
            }
            //write offset + odd + even, offset + other, other + odd + even
            //number + odd + even
            packAddressPoints(groupByPatternAndParity1, data, doorNumberBits, smallInts, other, true, false, stdCache);
            //number + other
            packAddressPoints(groupByPatternAndParity2, data, doorNumberBits, smallInts, other, true, false, stdCache);
            //other + odd + even
            packAddressPoints(groupByPatternAndParity3, data, doorNumberBits, smallInts, other, true, true, stdCache);
        }
    }

    /**
     * Layout without street grouping: deleted ids as plain integers, then the three pattern groups
     * for the whole list. Collections.sort reorders the caller's list in place. Deleted ids carry
     * no points here, so the first coordinate written is the first nav point.
     */
    public static byte[] packAddressPoints(List<AddressPoint> list, GeoCode ref, RegionStdCache stdCache,
            Collection<String> deleteIds) {
        BitArray doorNumberBits = new BitArray(5120, 2);
        BitArray smallInts = new BitArray(5120, 2);
        ByteArray other = new ByteArray(5120);

        writeDeletedIds(deleteIds, smallInts);

        //process number + odd + even, number + other, other + odd + even
        //grouping by pattern
        Map<String, Map<Parity, List<AddressPoint>>> groupByPatternAndParity1 = new TreeMap<String, Map<Parity, List<AddressPoint>>>();
        Map<String, Map<Parity, List<AddressPoint>>> groupByPatternAndParity2 = new TreeMap<String, Map<Parity, List<AddressPoint>>>();
        Map<String, Map<Parity, List<AddressPoint>>> groupByPatternAndParity3 = new TreeMap<String, Map<Parity, List<AddressPoint>>>();
        Collections.sort(list, new Comparator<AddressPoint>() {
            @Override
            public int compare(AddressPoint o1, AddressPoint o2) {
                Door door1 = stdCache.getStdDoorNumber(o1.getHouseNumber());
                Door door2 = stdCache.getStdDoorNumber(o2.getHouseNumber());
                return DoorComparator.getComparator().compare(door1, door2);
            }
        });
        for (AddressPoint item : list) {
            Door std = stdCache.getStdDoorNumber(item.getHouseNumber());
            MatchedDoorNumber matchedDoorNumber = std.getMatchedDoorNumber();
            String patternCode = matchedDoorNumber == null ? "UN" : matchedDoorNumber.getPattern().getCode();
            Parity parity = NumberUtils.toInt(std.getBody()) % 2 == 0 ? Parity.E : Parity.O;
            //number + odd + even
            if (DoorNumberPattern.Numeric.getCode().equalsIgnoreCase(patternCode)) {
                Map<Parity, List<AddressPoint>> groupByParity = groupByPatternAndParity1.get(patternCode);
                if (groupByParity == null) {
                    groupByParity = new TreeMap<Parity, List<AddressPoint>>();
                    groupByPatternAndParity1.put(patternCode, groupByParity);
                }

                addToMap(groupByParity, parity, item);
            } else if (StringUtils.isNotBlank(item.getHouseNumber()) && StringUtils.isNumeric(item.getHouseNumber())) {
                //number + other
                Map<Parity, List<AddressPoint>> groupByParity = groupByPatternAndParity2.get(patternCode);
                if (groupByParity == null) {
                    groupByParity = new TreeMap<Parity, List<AddressPoint>>();
                    groupByPatternAndParity2.put(patternCode, groupByParity);
                }

                addToMap(groupByParity, parity, item);
            } else {
                //other + odd + even
                Map<Parity, List<AddressPoint>> groupByParity = groupByPatternAndParity3.get(patternCode);
                if (groupByParity == null) {
                    groupByParity = new TreeMap<Parity, List<AddressPoint>>();
                    groupByPatternAndParity3.put(patternCode, groupByParity);
                }

                addToMap(groupByParity, parity, item);
            }
        }

        PointData data = new PointData();
        // No point has been written yet, so the first nav point is stored as a delta from ref.
        data.ref = ref;
        //write offset + odd + even, offset + other, other + odd + even
        //number + odd + even
        packAddressPoints(groupByPatternAndParity1, data, doorNumberBits, smallInts, other, true, false, stdCache);
        //number + other
        packAddressPoints(groupByPatternAndParity2, data, doorNumberBits, smallInts, other, true, false, stdCache);
        //other + odd + even
        packAddressPoints(groupByPatternAndParity3, data, doorNumberBits, smallInts, other, true, true, stdCache);

        ByteArray wrapper = new ByteArray(5120);
        wrapper.writeBytes(data.points.toBytes());
        wrapper.writeBytes(smallInts.toBytes());
        wrapper.writeBytes(doorNumberBits.toBytes());
        wrapper.writeBytes(other.trim());

        return wrapper.trim();
    }

    /**
     * Writes the count (0 for null) followed by each id parsed with Integer.valueOf. An id that is
     * not a plain integer throws. Ids keep their collection order and are not delta-coded.
     */
    private static void writeDeletedIds(Collection<String> deleteIds, BitArray smallInts) {
        int deleteCount = 0;
        if (deleteIds != null) {
            deleteCount = deleteIds.size();
        }

        smallInts.writeVInt(deleteCount);
        if (CollectionUtils.isNotEmpty(deleteIds)) {
            for (String id : deleteIds) {
                smallInts.writeVInt(Integer.valueOf(id));
            }
        }
    }

    /**
     * Each id is read as a house number, then "@", then points separated by "|", each point being
     * two comma-separated numbers. Ids with a digit-only house number are sorted and delta-coded
     * in smallInts, the rest are written as strings. An id without "@" makes the [1] access throw.
     */
    private static void writeAddressPointDeletedIds(Collection<String> deleteIds, BitArray smallInts, PointData data, ByteArray bytes) {
        List<String> numberDeleteIds = new ArrayList<String>();
        List<String> stringDeleteIds = new ArrayList<String>();
        if (deleteIds != null) {
            for (String id : deleteIds) {
                String housenumber = id.split("@")[0];
                // An empty house number fails isDigits before charAt(0) is reached. A leading zero
                // sends the id to the string list, so "007" keeps its text and "0" goes there too;
                // isDigits rejects signs, so "-5" is a string as well.
                if (NumberUtils.isDigits(housenumber) && '0' != housenumber.charAt(0)) {
                    numberDeleteIds.add(id);
                } else {
                    stringDeleteIds.add(id);
                }
            }
        }

        if (CollectionUtils.isNotEmpty(numberDeleteIds)) {
            // Ascending by house number so the deltas written below are non-negative; house
            // numbers 3, 10 and 12 are written as 3, 7 and 2.
            Collections.sort(numberDeleteIds, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    String house1 = o1.split("@")[0];
                    String house2 = o2.split("@")[0];
                    return Integer.parseInt(house1) - Integer.parseInt(house2);
                }
            });
        }

        smallInts.writeVInt(numberDeleteIds.size());
        if (CollectionUtils.isNotEmpty(numberDeleteIds)) {
            int offset = 0;
            for (String id : numberDeleteIds) {
                int number = Integer.parseInt(id.split("@")[0]);
                smallInts.writeVInt(number - offset);
                offset = number;
                String[] points = id.split("@")[1].split("\\|");
                for (String point : points) {
                    String[] lonLat = point.split(",");
                    // The first comma field is passed as GeoCode's first argument, the same slot
                    // pack(LinkedList) fills from Point.getY(). These points join the shared delta
                    // chain ahead of any address point.
                    GeoCode geoCode = new GeoCode(Double.parseDouble(lonLat[0].trim()), Double.parseDouble(lonLat[1].trim()));
                    writePoint(data, geoCode);
                }
            }
        }

        smallInts.writeVInt(stringDeleteIds.size());
        if (CollectionUtils.isNotEmpty(stringDeleteIds)) {
            for (String id : stringDeleteIds) {
                // String-form ids put their house number in the other byte stream, while their
                // points still go to the shared coordinate stream in id order.
                bytes.writeString(id.split("@")[0]);
                String[] points = id.split("@")[1].split("\\|");
                for (String point : points) {
                    String[] lonLat = point.split(",");
                    GeoCode geoCode = new GeoCode(Double.parseDouble(lonLat[0].trim()), Double.parseDouble(lonLat[1].trim()));
                    writePoint(data, geoCode);
                }
            }
        }
    }

    /**
     * Door-range ids here are only point lists such as "a,b|c,d". Only the id count goes to
     * smallInts, and each id's points are appended to the coordinate chain in the order given.
     */
    private static void writeDoorRangeDeletedIds(Collection<String> deleteIds, BitArray smallInts, PointData data) {
        int deleteCount = 0;
        if (deleteIds != null) {
            deleteCount = deleteIds.size();
        }

        smallInts.writeVInt(deleteCount);
        if (CollectionUtils.isNotEmpty(deleteIds)) {
            for (String id : deleteIds) {
                String[] points = id.split("\\|");
                for (String point : points) {
                    String[] lonLat = point.split(",");
                    GeoCode geoCode = new GeoCode(Double.parseDouble(lonLat[0].trim()), Double.parseDouble(lonLat[1].trim()));
                    writePoint(data, geoCode);
                }
            }
        }
    }

    /**
     * Creates the list on the first use of a key and then appends, so the order within a key
     * follows the caller's iteration order. With the TreeMaps used in this class, a null key
     * throws NullPointerException.
     */
    private static <K, V> void addToMap(Map<K, List<V>> map, K key, V value) {
        List<V> list = map.get(key);
        if (list == null) {
            list = new ArrayList<V>();
            map.put(key, list);
        }
        list.add(value);
    }

    /**
     * Writes the number of patterns, then for each pattern, in string order, its code (skipped for
     * Numeric), then the odd list, then the even list. Codes other than "UN" are stored as their
     * DoorNumberPattern ordinal plus one, so ordinal 0 becomes 1 and 0 stays free for "UN".
     */
    private static void packAddressPoints(Map<String, Map<Parity, List<AddressPoint>>> addresses, PointData data,
            BitArray doorNumbers, BitArray smallInts, ByteArray byteArray, boolean writeDisplayPoint,
            boolean writeString, RegionStdCache stdCache) {
        smallInts.writeVInt(addresses.keySet().size());
        for (String pattern : addresses.keySet()) {
            //write pattern (not for numeric): 0 for UN, otherwise pattern ordinal + 1
            if (!DoorNumberPattern.Numeric.getCode().equalsIgnoreCase(pattern)) {
                if ("UN".equals(pattern)) {
                    smallInts.writeVInt(0);
                } else {
                    smallInts.writeVInt(DoorNumberPattern.parseFromCode(pattern).ordinal() + 1);
                }
            }

            //write odds/even, storing diff instead of house number
            packAddressPointsByParity(byteArray, addresses.get(pattern).get(Parity.O), Parity.O, pattern, data,
                    doorNumbers, smallInts, writeDisplayPoint, writeString, stdCache);
            // A parity absent from the map yields null, which packAddressPointsByParity writes as
            // a count of 0 with no entries.
            packAddressPointsByParity(byteArray, addresses.get(pattern).get(Parity.E), Parity.E, pattern, data,
                    doorNumbers, smallInts, writeDisplayPoint, writeString, stdCache);
        }
    }

    /**
     * Writes the list size, then for each point either the house number as a string or half the
     * house number as a delta from the previous half, then the nav point and, when asked, the
     * display point. Halving works because a list holds one parity: odd numbers 1, 3, 7 give
     * halves 0, 1, 3 and deltas 0, 1, 2.
     */
    private static void packAddressPointsByParity(ByteArray byteArray, List<AddressPoint> list, Parity parity, String pattern,
            PointData pointData, BitArray doorNumbers, BitArray smallInts, boolean writeDisplayPoint, boolean writeString, RegionStdCache stdCache) {
        // prevFrom restarts at 0 for every list, so the first delta equals the first half itself.
        int prevFrom = 0;

        if (CollectionUtils.isEmpty(list)) {
            smallInts.writeVInt(0);
            return;
        }

        smallInts.writeVInt(list.size());
        for (AddressPoint item : list) {
            addressPointCount.incrementAndGet();

            if (writeString) {
                byteArray.writeString(item.getHouseNumber());
            } else {
                // NumberUtils.toInt yields 0 for text it cannot parse, so such a house number is
                // treated as half 0.
                int from = NumberUtils.toInt(item.getHouseNumber()) / 2;
                // This check runs only when the JVM has assertions enabled.
                assert from - prevFrom >= 0;
                doorNumbers.writeVInt(from - prevFrom);
                prevFrom = from;
            }
            // Nav point before display point; this order is part of the coordinate stream a reader
            // replays.
            writePoint(pointData, item.getNavPoint());
            if (writeDisplayPoint) {
                writePoint(pointData, item.getDisplayPoint());
            }
        }
    }

    /**
     * Writes the deleted range points, then, unless there are no packs, the pack count and for
     * each pack its reduced shape points, the zero-range marker, and street groups with three
     * pattern blocks. WayIdPack is the small-int stream shared with the address-point section;
     * doorNumberStringPack is the other byte stream.
     */
    private static void packDoorRangeV2(List<DoorRangePack> doorRangePacks, List<String> deletedRanges, RegionStdCache stdCache,
            PointData data, BitArray WayIdPack, BitArray doorNumberBitPack, ByteArray doorNumberStringPack, double tolerance) {
        writeDoorRangeDeletedIds(deletedRanges, WayIdPack, data);
        if (CollectionUtils.isEmpty(doorRangePacks)) {
            return;
        }

        WayIdPack.writeVInt(doorRangePacks.size());
        wayIdCount.addAndGet(doorRangePacks.size());
        for (DoorRangePack pack : doorRangePacks) {
            //write shape points
            ShapePoints shapePoints = pack.getShapePoints();
            // Reduced before anything is written, so the size written next and the points after it
            // describe the reduced line, which is also what the shape comparison in packDoorRanges
            // sees.
            shapePoints.reduceWithTolerance(tolerance);
            WayIdPack.writeVInt(shapePoints.size());
            for (GeoCode item : shapePoints.getPoints()) {
                writePoint(data, item);
            }

            //write street names and door ranges
            Map<String, List<DoorRange>> streetNameGroup = new TreeMap<String, List<DoorRange>>();
            // Zero ranges are kept out of the street groups; when a pack holds several, only the
            // last one seen is packed.
            DoorRange zero = null;
            for (DoorRange range : pack.getAllDoorRanges()) {
                if (range.isZero()) {
                    zero = range;
                    continue;
                }

                addToMap(streetNameGroup, range.getStreetNameId(), range);
            }

            //pack zero door range before the street names
            packZero(zero, WayIdPack);

            //number of street names
            WayIdPack.writeVInt(streetNameGroup.size());
            // Street ids here, unlike the address-point section, are written without Math.abs, and
            // they also follow TreeMap string order.
            streetNameIdCount.addAndGet(streetNameGroup.size());
            //for each street name, write door number
            for (String streetNameId : streetNameGroup.keySet()) {
                WayIdPack.writeVInt(Integer.parseInt(streetNameId));
                //process number + odd + even, number + other, other + odd + even
                //grouping by pattern
                Map<String, Map<Byte, List<DoorRange>>> groupByPatternAndParity1 = new TreeMap<String, Map<Byte, List<DoorRange>>>();
                Map<String, Map<Byte, List<DoorRange>>> groupByPatternAndParity2 = new TreeMap<String, Map<Byte, List<DoorRange>>>();
                Map<String, Map<Byte, List<DoorRange>>> groupByPatternAndParity3 = new TreeMap<String, Map<Byte, List<DoorRange>>>();
                for (DoorRange item : streetNameGroup.get(streetNameId)) {
                    // The pattern is taken from the standardized start door only; the end door
                    // plays no part in choosing it.
                    MatchedDoorNumber matchedDoorNumber = item.isZero() ? null : stdCache.getStdDoorNumber(item.getStart()).getMatchedDoorNumber();
                    String patternCode = matchedDoorNumber == null ? "UN" : matchedDoorNumber.getPattern().getCode();
                    // Road type is a string that must parse as an integer. Side and parity enter
                    // as ordinals and are folded into one grouping byte.
                    Byte typeSideParity = packRoadTypeSideAndParity(Integer.parseInt(item.getRoadType()), item.getSide().ordinal(), item.getParity().ordinal());
                    //number + odd + even
                    if (DoorNumberPattern.Numeric.getCode().equalsIgnoreCase(patternCode)) {
                        Map<Byte, List<DoorRange>> groupByTypeSideParity = groupByPatternAndParity1.get(patternCode);
                        if (groupByTypeSideParity == null) {
                            groupByTypeSideParity = new TreeMap<Byte, List<DoorRange>>();
                            groupByPatternAndParity1.put(patternCode, groupByTypeSideParity);
                        }

                        addToMap(groupByTypeSideParity, typeSideParity, item);
                    } else if (StringUtils.isNotBlank(item.getStart()) && StringUtils.isNumeric(item.getStart())
                            && StringUtils.isNotBlank(item.getEnd()) && StringUtils.isNumeric(item.getEnd())) {
                        //number + other
                        Map<Byte, List<DoorRange>> groupByTypeSideParity = groupByPatternAndParity2.get(patternCode);
                        // The second group needs both start and end to be digit-only; a range from
                        // "12" to "12A" falls to the string group.
                        if (groupByTypeSideParity == null) {
                            groupByTypeSideParity = new TreeMap<Byte, List<DoorRange>>();
                            groupByPatternAndParity2.put(patternCode, groupByTypeSideParity);
                        }

                        addToMap(groupByTypeSideParity, typeSideParity, item);
                    } else {
                        //other + odd + even
                        Map<Byte, List<DoorRange>> groupByTypeSideParity = groupByPatternAndParity3.get(patternCode);
                        if (groupByTypeSideParity == null) {
                            groupByTypeSideParity = new TreeMap<Byte, List<DoorRange>>();
                            groupByPatternAndParity3.put(patternCode, groupByTypeSideParity);
                        }

                        addToMap(groupByTypeSideParity, typeSideParity, item);
                    }
                }

                //write type + side + parity, offset + odd + even, offset + other, other + odd + even, start + end
                //0000 0000
                //tttt ss pp
                //t : type
                //s : side
                //p : parity
                //number + odd + even
                packDoorRanges(groupByPatternAndParity1, shapePoints, doorNumberBitPack, WayIdPack, doorNumberStringPack, false, stdCache);
                //number + other
                packDoorRanges(groupByPatternAndParity2, shapePoints, doorNumberBitPack, WayIdPack, doorNumberStringPack, false, stdCache);
                //other + odd + even
                packDoorRanges(groupByPatternAndParity3, shapePoints, doorNumberBitPack, WayIdPack, doorNumberStringPack, true, stdCache);
            }
        }
    }

    /**
     * Per-way layout: each map key is a way id written as a long into the other byte stream, and
     * the way's shape is taken from its first range. The zero-range marker follows the pattern
     * blocks instead of preceding them. No tolerance reduction is applied, and deleted ranges are
     * plain integer ids.
     */
    public static byte[] packDoorRanges(Map<String, List<DoorRange>> streetNamesAndDoorRanges, GeoCode ref, RegionStdCache stdCache,
            List<String> deletedDoorRanges) {
        BitArray doorNumberBits = new BitArray(5120, 2);
        BitArray specialEntries = new BitArray(5120, 2);
        ByteArray other = new ByteArray(5120);

        PointData data = new PointData();
        data.ref = ref;

        writeDeletedIds(deletedDoorRanges, specialEntries);
        specialEntries.writeVInt(streetNamesAndDoorRanges.keySet().size());
        for (String way : streetNamesAndDoorRanges.keySet()) {
            //write way id
            other.writeLong(Long.parseLong(way));
            //write way shape points
            ShapePoints shapePoints = streetNamesAndDoorRanges.get(way).get(0).getShapePoints();
            specialEntries.writeVInt(shapePoints.size());
            for (GeoCode item : shapePoints.getPoints()) {
                writePoint(data, item);
            }

            //process number + odd + even, number + other, other + odd + even
            //grouping by pattern
            Map<String, Map<Byte, List<DoorRange>>> groupByPatternAndParity1 = new TreeMap<String, Map<Byte, List<DoorRange>>>();
            Map<String, Map<Byte, List<DoorRange>>> groupByPatternAndParity2 = new TreeMap<String, Map<Byte, List<DoorRange>>>();
            Map<String, Map<Byte, List<DoorRange>>> groupByPatternAndParity3 = new TreeMap<String, Map<Byte, List<DoorRange>>>();
            DoorRange zero = null;
            for (DoorRange item : streetNamesAndDoorRanges.get(way)) {
                if (item.isZero()) {
                    zero = item;
                    continue;
                }

                MatchedDoorNumber matchedDoorNumber = item.isZero() ? null : stdCache.getStdDoorNumber(item.getStart()).getMatchedDoorNumber();
                String patternCode = matchedDoorNumber == null ? "UN" : matchedDoorNumber.getPattern().getCode();
                Byte typeSideParity = packRoadTypeSideAndParity(Integer.parseInt(item.getRoadType()), item.getSide().ordinal(), item.getParity().ordinal());
                //number + odd + even
                if (DoorNumberPattern.Numeric.getCode().equalsIgnoreCase(patternCode)) {
                    Map<Byte, List<DoorRange>> groupByTypeSideParity = groupByPatternAndParity1.get(patternCode);
                    if (groupByTypeSideParity == null) {
                        groupByTypeSideParity = new TreeMap<Byte, List<DoorRange>>();
                        groupByPatternAndParity1.put(patternCode, groupByTypeSideParity);
                    }

                    addToMap(groupByTypeSideParity, typeSideParity, item);
                } else if (StringUtils.isNotBlank(item.getStart()) && StringUtils.isNumeric(item.getStart())
                        && StringUtils.isNotBlank(item.getEnd()) && StringUtils.isNumeric(item.getEnd())) {
                    //number + other
                    Map<Byte, List<DoorRange>> groupByTypeSideParity = groupByPatternAndParity2.get(patternCode);
                    if (groupByTypeSideParity == null) {
                        groupByTypeSideParity = new TreeMap<Byte, List<DoorRange>>();
                        groupByPatternAndParity2.put(patternCode, groupByTypeSideParity);
                    }

                    addToMap(groupByTypeSideParity, typeSideParity, item);
                } else {
                    //other + odd + even
                    Map<Byte, List<DoorRange>> groupByTypeSideParity = groupByPatternAndParity3.get(patternCode);
                    if (groupByTypeSideParity == null) {
                        groupByTypeSideParity = new TreeMap<Byte, List<DoorRange>>();
                        groupByPatternAndParity3.put(patternCode, groupByTypeSideParity);
                    }

                    addToMap(groupByTypeSideParity, typeSideParity, item);
                }
            }

            //write type + side + parity, offset + odd + even, offset + other, other + odd + even, start + end
            //0000 0000
            //tttt ss pp
            //t : type
            //s : side
            //p : parity
            //number + odd + even
            packDoorRanges(groupByPatternAndParity1, shapePoints, doorNumberBits, specialEntries, other, false, stdCache);
            //number + other
            packDoorRanges(groupByPatternAndParity2, shapePoints, doorNumberBits, specialEntries, other, false, stdCache);
            //other + odd + even
            packDoorRanges(groupByPatternAndParity3, shapePoints, doorNumberBits, specialEntries, other, true, stdCache);

            packZero(zero, specialEntries);
        }

        ByteArray wrapper = new ByteArray(5120);
        wrapper.writeBytes(data.points.toBytes());
        wrapper.writeBytes(specialEntries.toBytes());
        wrapper.writeBytes(doorNumberBits.toBytes());
        wrapper.writeBytes(other.trim());

        return wrapper.trim();
    }

    /**
     * Writes 0 when there is no zero range, otherwise 1 followed by its road type parsed as an
     * integer. Its door numbers, side and parity are not stored.
     */
    private static void packZero(DoorRange zero, BitArray specialEntries) {
        if (zero == null) {
            specialEntries.writeVInt(0);
        } else {
            specialEntries.writeVInt(1);
            specialEntries.writeVInt(Integer.parseInt(zero.getRoadType()));
        }
    }

    /**
     * For each pattern: the code, the number of type/side/parity keys, then for each key the byte
     * in the other stream, the range count, and each range's door numbers plus two flags. Keys
     * iterate in signed Byte order, so road types 8 to 15, whose packed bytes are negative, come
     * before 0 to 7.
     */
    private static void packDoorRanges(
            Map<String, Map<Byte, List<DoorRange>>> groupByPatternAndParity,
            ShapePoints shapePoints, BitArray doorNumbers, BitArray smallInts,
            ByteArray byteArray, boolean packStartAndEnd,
            RegionStdCache stdCache) {
        //write number of pattern
        smallInts.writeVInt(groupByPatternAndParity.keySet().size());
        for (String pattern : groupByPatternAndParity.keySet()) {
            //write pattern (not for numeric): 0 for UN, otherwise pattern ordinal + 1
            if ("UN".equals(pattern)) {
                smallInts.writeVInt(0);
            } else if (!DoorNumberPattern.Numeric.getCode().equalsIgnoreCase(pattern)) {
                smallInts.writeVInt(DoorNumberPattern.parseFromCode(pattern).ordinal() + 1);
            }

            //write number of type + side + parity, 0000 0000
            //                                      tttt ss pp
            //                                       t : type
            //                                       s : side
            //                                       p : parity
            //
            //write odds/even as diff instead of house number, or write start + end as strings
            smallInts.writeVInt(groupByPatternAndParity.get(pattern).keySet().size());
            for (Byte typeSideParity : groupByPatternAndParity.get(pattern).keySet()) {
                // prevVal restarts at 0 for each type/side/parity key.
                int prevVal = 0;
                byteArray.writeByte(typeSideParity);

                //number of door ranges
                smallInts.writeVInt(groupByPatternAndParity.get(pattern).get(typeSideParity).size());

                //sort by start, end, then shape points of zero ranges
                Collections.sort(groupByPatternAndParity.get(pattern).get(typeSideParity), new Comparator<DoorRange>() {
                    @Override
                    public int compare(DoorRange o1, DoorRange o2) {
                        // Ties on both start and end doors fall through to the rounded shape
                        // coordinates when both ranges are zero ranges, comparing start latitude,
                        // start longitude, end latitude, then end longitude, each scaled by
                        // 100000.
                        Door start1 = stdCache.getStdDoorNumber(o1.getStart());
                        Door start2 = stdCache.getStdDoorNumber(o2.getStart());
                        int result = DoorComparator.getComparator().compare(start1, start2);
                        if (result == 0) {
                            Door end1 = stdCache.getStdDoorNumber(o1.getEnd());
                            Door end2 = stdCache.getStdDoorNumber(o2.getEnd());
                            result = DoorComparator.getComparator().compare(end1, end2);

                            //compare zero
                            if (result == 0 && o1.isZero() && o2.isZero()) {
                                result = (int) (Math.round(o1.getShapePoints().getStart().getLatitude() * 100000.0)
                                        - Math.round(o2.getShapePoints().getStart().getLatitude() * 100000.0));
                                if (result == 0) {
                                    result = (int) (Math.round(o1.getShapePoints().getStart().getLongitude() * 100000.0)
                                            - Math.round(o2.getShapePoints().getStart().getLongitude() * 100000.0));
                                }
                                if (result == 0) {
                                    result = (int) (Math.round(o1.getShapePoints().getEnd().getLatitude() * 100000.0)
                                            - Math.round(o2.getShapePoints().getEnd().getLatitude() * 100000.0));
                                }
                                if (result == 0) {
                                    result = (int) (Math.round(o1.getShapePoints().getEnd().getLongitude() * 100000.0)
                                            - Math.round(o2.getShapePoints().getEnd().getLongitude() * 100000.0));
                                }
                            }
                        }

                        return result;
                    }
                });

                for (DoorRange item : groupByPatternAndParity.get(pattern).get(typeSideParity)) {
                    doorRangeCount.incrementAndGet();

                    //pack door numbers
                    if (packStartAndEnd) {
                        byteArray.writeString(item.getStart());
                        byteArray.writeString(item.getEnd());
                    } else {
                        // The low two bits of the grouping byte hold the parity ordinal, so the
                        // key itself decides whether the numbers are halved.
                        Parity parity = Parity.values()[typeSideParity & 3];

                        int start = Integer.parseInt(item.getStart());
                        int end = Integer.parseInt(item.getEnd());
                        //door number can be negative
                        if (parity == Parity.O || parity == Parity.E) {
                            // Integer division truncates toward zero: odd 11 and 19 become 5 and
                            // 9, and -3 becomes -1.
                            start = start / 2;
                            end = end / 2;
                        }

                        // Start is a delta from the previous range's end, and end is a delta from
                        // its own start. Both use writeNVInt, the writer this class uses wherever
                        // a delta may be negative. With a previous end of 3, start 5 and end 9 are
                        // stored as 2 and 4.
                        doorNumbers.writeNVInt(start - prevVal);
                        doorNumbers.writeNVInt(end - start);
                        prevVal = end;
                    }

                    //compare shape point to get diff
                    int hasActualShapePoints = 0;
                    // The flag is 1 when this range starts or ends at a point other than the way's
                    // shape ends. Only the flag is written; no range-specific points follow.
                    if (!shapePoints.getStart().equals(item.getShapePoints().getStart())
                            || !shapePoints.getEnd().equals(item.getShapePoints().getEnd())) {
                        hasActualShapePoints = 1;
                    }
                    //store 0 if the entry points and ending points are equal
                    smallInts.writeVInt(hasActualShapePoints);
                    // The second flag for each range records isActual as 1 or 0.
                    smallInts.writeVInt(item.isActual() ? 1 : 0);
                }
            }
        }
    }

    /**
     * Scales both coordinates by 100000, rounds them, and writes their difference from the
     * reference, then makes this point the new reference. A reference of 1.23456 and a point of
     * 1.23466 store 10. A null reference makes the delta the absolute scaled value.
     */
    private static void writePoint(PointData pointData, GeoCode point) {
        //write point as delta to the previous point
        int latInt = (int) Math.round(point.getLatitude() * 100000.0);
        int lonInt = (int) Math.round(point.getLongitude() * 100000.0);
        int refLatInt = 0;
        int refLonInt = 0;
        GeoCode ref = pointData.ref;
        if (ref != null) {
            refLatInt = (int) Math.round(ref.getLatitude() * 100000.0);
            refLonInt = (int) Math.round(ref.getLongitude() * 100000.0);
        }
        pointData.points.writeNVInt(latInt - refLatInt);
        pointData.points.writeNVInt(lonInt - refLonInt);
        pointData.ref = point;
    }

    /**
     * Write road type, side and parity to 8 bits.
     * 0000 0000
     * rrrr ss pp
     * r : road type
     * s : side
     * p : parity, values above 3 are stored as 3
     *
     * @param roadType roadType
     * @param side     side ordinal
     * @param parity   parity ordinal
     * @return packed byte
     */
    private static byte packRoadTypeSideAndParity(int roadType, int side, int parity) {
        // Road type 5, side 1 and parity 2 give 80 | 4 | 2 = 86, binary 0101 0110. Road type 17
        // keeps only its low four bits and packs like 1, and side keeps only its low two bits.
        int doorNumMask = 3; //0000 0011
        return (byte) (((side & 0x03) << 2) | ((parity > 3 ? 3 : (parity & doorNumMask)) & 0x0F) | ((roadType & 0x0F) << 4));
    }

    /**
     * Packs at most one point: the city as a delta from the country's reference point, or an empty
     * coordinate stream when city is null.
     */
    @Override
    public byte[] pack(GeoCode city, ACCountry country) {
        PointData data = new PointData();
        data.ref = RefPointRepository.getRefPoint(country);

        if (city != null) {
            writePoint(data, city);
        }

        return data.points.toBytes();
    }

    /**
     * Writes a polyline with no starting reference, so the first point is stored as absolute
     * scaled values and every later point as a delta. Point's Y becomes GeoCode's first argument
     * and X its second.
     */
    public static byte[] pack(LinkedList<Point> points) {
        PointData data = new PointData();
        for (Point item : points) {
            writePoint(data, new GeoCode(item.getY(), item.getX()));
        }

        return data.points.toBytes();
    }

    //class for delta point
    static class PointData {
        /**
         * points holds the coordinate section, and ref is the last point written, which writePoint
         * advances after every call. One instance therefore carries the delta chain for exactly
         * one output.
         */
        BitArray points = new BitArray(5120, 3);
        GeoCode ref = null;
    }

}
