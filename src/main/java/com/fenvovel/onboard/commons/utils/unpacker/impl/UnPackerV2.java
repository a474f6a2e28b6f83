/*
 * Decodes the version-2 binary layout of stored Lucene address documents into in-memory
 * structures: cross-street point sets and a collection of door ranges, address points and
 * door-less road shapes. Each decoder reads length-prefixed blocks through ByteArray and BitArray
 * readers, and every coordinate comes from one shared PointData cursor that is delta-decoded from
 * a reference point. Because the readers and that cursor are consumed strictly in order, the
 * sections must be decoded in the same order and with the same counts the encoder wrote them, or
 * every later value shifts. Decoded door ranges are then sorted by standardized start and end door
 * numbers.
 */
package com.fenvovel.onboard.commons.utils.unpacker.impl;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.utils.Doc2RichAddressHelper;
import com.fenvovel.onboard.commons.utils.DoorRangeVersion;
import com.fenvovel.onboard.commons.utils.unpacker.UnPackerFactory;
import com.fenvovel.onboard.index.address.datatype.ShapePoints;
import com.fenvovel.onboard.index.address.datatype.Side;
import com.fenvovel.onboard.index.address.street.door.AddressPoint;
import com.fenvovel.onboard.index.address.street.door.DoorRange;
import com.fenvovel.onboard.index.address.utils.BitArray;
import com.fenvovel.onboard.index.address.utils.ByteArray;
import com.fenvovel.onboard.index.address.utils.DoorRangeCollections;
import com.fenvovel.onboard.index.address.v2.util.DoorCollection;
import com.fenvovel.onboard.index.address.xstreet.XStreet;
import com.fenvovel.onboard.search.address.door.DoorComparator;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberPattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.util.BytesRef;

public class UnPackerV2 extends UnPackerV1 {

    /**
     * Reads the stored cross-street block, which holds an id stream and a point stream, and maps
     * each decoded id to the set of its valid points; returns null when the document has no such
     * field.
     */
    @Override
    public XStreet unpackXStreet(Document doc) {
        BytesRef b = doc.getBinaryValue(AddressSchema.STR_STORED_XSTREET.getField());
        if (b == null) {
            return null;
        }
        // The outer reader yields two length-prefixed blocks in fixed order: first the ids, then
        // the packed coordinates.
        ByteArray reader = new ByteArray(b.bytes);
        ByteArray ids = new ByteArray(reader.readBytes());
        PointData pointData = new PointData();
        pointData.points = new BitArray(reader.readBytes(), 3);

        // With a reference point, the first coordinate is an offset from it, kept as an int in
        // units of 1e-5 degree; for example a latitude of 31.234567 is rounded to 3123457. Without
        // one the first delta starts from zero.
        GeoCode refGeo = getXStreetRefPoint(doc);
        if (refGeo != null) {
            pointData.ref = new RefPoint((int) Math.round(refGeo.getLatitude() * 100000), (int) Math.round(refGeo.getLongitude() * 100000));
        }
        XStreet stroad = new XStreet();

        boolean first = true;
        // Ids are stored cumulatively on top of the document's own id; for example doc id 1000
        // with stored deltas 5 and 3 yields ids 1005 and 1008.
        long id = Long.parseLong(Doc2RichAddressHelper.getId(doc));
        while (ids.hasRemaining()) {
            if (longId) {
                if (first) {
                    id += (ids.readLong());
                } else {
                    id += (ids.readLong());
                }
            } else {
                if (first) {
                    id += (ids.readNVInt() );
                } else {
                    id += (ids.readVInt());
                }
            }
            first = false;

            // Each id is followed by its point count; every point is read even when invalid so
            // that the shared coordinate cursor stays aligned, but only valid points are kept.
            int len = ids.readVInt();
            Set<GeoCode> points = new HashSet<>();
            for (int i = 0; i < len; i++) {
                RefPoint refPoint = readPoint(pointData);
                if (null != refPoint) {
                    points.add(new GeoCode(refPoint.latitude, refPoint.longitude));
                }
            }

            stroad.getXpoints().put(id, points);
        }

        return stroad;
    }

    /**
     * Get xstreet ref geo points of doc
     * @param doc
     *            xstreet doc
     */
    protected GeoCode getXStreetRefPoint(Document doc) {
        return unpackDefaultLatLon(doc);
    }
    
    /**
     * Decodes all door-number sections selected by the leading flag byte into one
     * DoorRangeCollections, sorts every door-range list and returns it wrapped in a single-element
     * list; returns null when the document stores no door data.
     */
    @Override
    public List<DoorCollection> unpackAddressPointsAndDoorRange(Document doc,RegionStdCache stdCache) {
        BytesRef b = doc.getBinaryValue(AddressSchema.STR_STORED_DOORNUM.getField());
        DoorRangeVersion currentVersion = UnPackerFactory.getVersion();
        if (b == null) {
            return null;
        }

        byte[] bytes = b.bytes;
        ByteArray reader = new ByteArray(bytes);

        DoorRangeCollections doors = new DoorRangeCollections();

        // Each flag bit marks one section: 0x01 door-less road shapes, 0x02/0x04/0x08 address
        // points (numeric pattern, read pattern, string values) and 0x10/0x20/0x40 door ranges in
        // the same three variants.
        byte flag = reader.readByte();
        // The coordinate block and the byte-bits block are always present and shared by every
        // section that follows.
        BitArray points = new BitArray(reader.readBytes(), 3);
        PointData pointData = new PointData();
        pointData.points = points;
        GeoCode refGeo = getXStreetRefPoint(doc);
        if (refGeo != null) {
            pointData.ref = new RefPoint((int) Math.round(refGeo.getLatitude() * 100000), (int) Math.round(refGeo.getLongitude() * 100000));
        }
        BitArray byteBits = new BitArray(reader.readBytes(), 2);
        BitArray pattern = null;
        ByteArray strings = null;
        // The pattern and string blocks are stored only when some bit other than 0x01 is set,
        // since door-less shapes need neither; when only 0x01 is set both stay null.
        if ((flag & (~0x01)) != 0) {
            pattern = new BitArray(reader.readBytes(), 2);
            strings = new ByteArray(reader.readBytes());
        }

        // The sections must be decoded in ascending bit order, because all of them advance the
        // same point, byte-bits, pattern and string readers.
        if ((flag & 0x01) != 0) {
            unpackZero(pointData, byteBits, doors);
        }
        if ((flag & 0x02) != 0) {
            unpackAddressPoint(pointData, pattern, byteBits, strings, doors, false, true,currentVersion,stdCache);
        }
        if ((flag & 0x04) != 0) {
            unpackAddressPoint(pointData, pattern, byteBits, strings, doors, false, false,currentVersion,stdCache);
        }
        if ((flag & 0x08) != 0) {
            unpackAddressPoint(pointData, pattern, byteBits, strings, doors, true, false,currentVersion,stdCache);
        }
        if ((flag & 0x10) != 0) {
            unpackDoorRange(pointData, pattern, byteBits, strings, doors, false, true,currentVersion,stdCache);
        }
        if ((flag & 0x20) != 0) {
            unpackDoorRange(pointData, pattern, byteBits, strings, doors, false, false, currentVersion,stdCache);
        }
        if ((flag & 0x40) != 0) {
            unpackDoorRange(pointData, pattern, byteBits, strings, doors, true, false, currentVersion,stdCache);
        }

        // Orders ranges by the standardized start door, using each range's own pattern for the
        // start, and breaks ties by the standardized end door.
        Comparator< DoorRange > comparator = new Comparator< DoorRange >() {


            @Override
            public int compare(DoorRange o1, DoorRange o2) {
                Door start1 = stdCache.getStdDoorNumber(o1.getStart(),
                                                        DoorNumberPattern.parseFromCode(o1.getPatternCode()));
                Door start2 = stdCache.getStdDoorNumber(o2.getStart(),
                                                        DoorNumberPattern.parseFromCode(o2.getPatternCode()));

                int ret = DoorComparator.getComparator().compare(start1, start2);
                
                if (ret == 0) {
                    Door end1 = stdCache.getStdDoorNumber(o1.getEnd());
                    Door end2 = stdCache.getStdDoorNumber(o2.getEnd());
                    ret = DoorComparator.getComparator().compare(end1, end2);

                }

                return ret;
            }
        };
        // Sorting runs over every parity and every list that the collection keeps for that parity.
        for (Parity parity : Parity.values()) {
            for (List< DoorRange > v : doors.getDoorRanges(parity).values()) {
                Collections.sort(v, comparator);
            }
        }

        return Arrays.asList(new DoorCollection(doors));
    }

    /**
     * Reads the door-less road shapes: a road count, then for each road its numeric id and a
     * number of shapes, each shape being a point count followed by that many points. Each shape
     * becomes a DoorRange from 0 to 0 with parity U and default side, added as a none-door entry.
     */
    private void unpackZero(PointData points, BitArray reader, DoorRangeCollections doors) {
        int totalRoadLen = reader.readVInt();
        for (int i = 0; i < totalRoadLen; i++) {
            String roadId = String.valueOf(reader.readVInt());
            int len = reader.readVInt();
            for (int j = 0; j < len; j++) {
                int pointCnt = reader.readVInt();
                List< GeoCode > points1 = new ArrayList<>();
                for (int k = 0; k < pointCnt; k++) {
                    RefPoint point = readPoint(points);
                    if (null != point) {
                        points1.add(new GeoCode(point.latitude, point.longitude));
                    }
                }
                DoorRange doorRange = new DoorRange(0, 0, Parity.U, Side.Default, new ShapePoints(points1), false, roadId);
                doors.addNoneDoor(doorRange);
            }
        }

    }

    /**
     * Decodes address points for one section; the two flags choose whether door values are literal
     * strings and whether the section has one implicit numeric-pattern segment instead of a
     * counted list of segments with stored patterns.
     */
    private void unpackAddressPoint(PointData points, BitArray patterns, BitArray byteBits, ByteArray strings, DoorRangeCollections doors,
                                    boolean isString, boolean isNumPattern ,DoorRangeVersion currentVersion, RegionStdCache stdCache) {
        int segCnt = isNumPattern ? 1 : byteBits.readVInt();
        for (int i = 0; i < segCnt; i++) {
            String pattern = null;
            if (isNumPattern) {
                pattern = DoorNumberPattern.Numeric.getCode();
            } else {
                pattern = readPattern(byteBits);
            }
            // Each segment holds two lists in fixed order: odd doors when j is 0, then even doors
            // when j is 1; the delta base restarts at zero for each list.
            for (int j = 0; j < 2; j++) {
                int len = byteBits.readVInt();
                int ref = 0;
                for (int k = 0; k < len; k++) {
                    String value = "";
                    if (isString) {
                        value = strings.readString();
                    } else {
                        // door numbers are delta encoded; odd doors are stored first, then even ones
                        ref = patterns.readVInt() + ref;
                        // Odd doors decode as 2*ref+1 and even doors as 2*ref; for example odd
                        // deltas 0 and 2 give ref 0 and 2, i.e. doors 1 and 5.
                        int door = ref * 2;
                        door = (j == 0) ? (door + 1) : door;
                        value = String.valueOf(door);
                    }

                    // Every address point carries its location, and for versions V2_1 and V2_3 a
                    // second point follows it, passed as the entrance coordinate; reading this
                    // second point for other versions would misalign the stream.
                    RefPoint refPoint = readPoint(points);
                    RefPoint entrapPoint = null;
                    if (currentVersion != null
                        && (currentVersion.getValue() == DoorRangeVersion.V2_1.getValue() || currentVersion.getValue() == DoorRangeVersion.V2_3.getValue())) {
                        entrapPoint = readPoint(points);
                    }

                    Parity parity = (j == 0) ? Parity.O : Parity.E;
                    AddressPoint addr = null;

                    // The street point is never filled by this decoder, and the stored data has no
                    // road type, so the road type is passed as null.
                    RefPoint streetPoint = null;
                    // For the leading-zero pattern the stored value has no zero, so one is
                    // prefixed, giving for example "07" from a stored 7.
                    if (DoorNumberPattern.LeadingZero.getCode().equals(pattern)) {
                        addr = new AddressPoint("0" + value,
                                                parity, Side.Default,
                                                refPoint == null ? null
                                                        : new GeoCode(refPoint.latitude, refPoint.longitude),
                                                entrapPoint == null ? null
                                                        : new GeoCode(entrapPoint.latitude, entrapPoint.longitude),
                                                (String) null);
                    } else {
                        addr = new AddressPoint(value,
                                                parity, Side.Default,
                                                refPoint == null ? null
                                                        : new GeoCode(refPoint.latitude, refPoint.longitude),
                                                entrapPoint == null ? null
                                                        : new GeoCode(entrapPoint.latitude, entrapPoint.longitude),
                                                (String) null);
                    }
                    // The pattern code is kept on each point so later standardization can
                    // interpret the value.
                    addr.setPatternCode(pattern);
                    doors.addAddressPoint(addr);
                }
            }
        }
    }

    /**
     * Decodes door ranges for one section: segments with a pattern each, then per road a header
     * byte and a range count, then for each range its start, end and shape points.
     */
    private void unpackDoorRange(PointData points,
                                 BitArray patternBits,
                                 BitArray byteBits,
                                 ByteArray strings,
                                 DoorRangeCollections doors,
                                 boolean isString,
                                 boolean isNumPattern, 
                                 DoorRangeVersion currentVersion,
                                 RegionStdCache stdCache) {
        int segCnt = isNumPattern ? 1 : byteBits.readVInt();
        for (int i = 0; i < segCnt; i++) {
            String pattern = null;
            if (isNumPattern) {
                pattern = DoorNumberPattern.Numeric.getCode();
            } else {
                pattern = readPattern(byteBits);
            }

            // Each range group begins with a byte from the string block that packs road type, side
            // and parity, read through the helpers below.
            int len1 = byteBits.readVInt();
            for (int j = 0; j < len1; j++) {
                byte b = strings.readByte();
                String roadId = String.valueOf(readRoadType(b));
                Side side = Side.values()[readSide(b)];
                Parity parity = Parity.values()[readParity(b)];

                int len2 = byteBits.readVInt();
                // The delta base is shared by start and end of every range in a group, so each
                // value builds on the one before it.
                int ref = 0;
                for (int k = 0; k < len2; k++) {
                    String start = "";
                    String end = "";
                    if (isString) {
                        start = strings.readString();
                        end = strings.readString();
                    } else {
                        // For even parity a value becomes 2*ref and for odd parity 2*ref+1; any
                        // other parity keeps ref itself. For example with parity E and deltas 3
                        // then 1 the range is 6 to 8, and the next range continues from ref 4.
                        ref = patternBits.readVInt() + ref;
                        start = String.valueOf(ref);
                        if (parity == Parity.E) {
                            start = String.valueOf(ref * 2);
                        } else if (parity == Parity.O) {
                            start = String.valueOf(ref * 2 + 1);
                        }
                        ref = patternBits.readVInt() + ref;
                        end = String.valueOf(ref);
                        if (parity == Parity.E) {
                            end = String.valueOf(ref * 2);
                        } else if (parity == Parity.O) {
                            end = String.valueOf(ref * 2 + 1);
                        }
                    }

                    // The leading-zero pattern prefixes a zero to both ends, as for address
                    // points.
                    if (DoorNumberPattern.LeadingZero.getCode().equals(pattern)) {
                        start = "0" + start;
                        end = "0" + end;
                    }
                    DoorRange doorRange = new DoorRange(start, end, parity, side, false, roadId);
                    doorRange.setPatternCode(pattern);
                    
                    // For versions valued from V2_0 through V2_1, a range whose getLength() is 1
                    // or 2 stores no shape-point count and takes that length as the count; lengths
                    // 0 or above 2, and all other versions, read the count from the byte-bits
                    // block.
                    int len3=0;
                    if(currentVersion.getValue() >= DoorRangeVersion.V2_0.getValue() && currentVersion.getValue() <= DoorRangeVersion.V2_1.getValue()){
                        if(doorRange.getLength() == 1) {
                            len3 = 1;
                        } else if(doorRange.getLength() == 2) {
                            len3 = 2;
                        }else if(doorRange.getLength() == 0 || doorRange.getLength() > 2) {
                            len3 = byteBits.readVInt();
                        }
                    }else {
                        len3 = byteBits.readVInt();
                    }
                    // Invalid shape points are dropped, yet each one still advances the coordinate
                    // cursor.
                    List< GeoCode > points1 = new ArrayList<>();
                    for (int k1 = 0; k1 < len3; k1++) {
                        RefPoint point = readPoint(points);
                        if (null != point) {
                            points1.add(new GeoCode(point.latitude, point.longitude));
                        }
                    }

                    doorRange.setShapePoints(new ShapePoints(points1));
                    doors.addDoorRange(doorRange);
                }

            }
        }
    }

    /**
     * Reads the next latitude and longitude deltas and adds them to the previous point, so each
     * point is relative to the one read before it. The cursor moves forward even for an invalid
     * point, keeping later deltas correct, but only a point that isValidPoint accepts is returned;
     * otherwise the result is null.
     */
    protected RefPoint readPoint(PointData pointData) {
        int refLat = 0;
        int refLng = 0;

        if (pointData.ref != null) {
            refLat = pointData.ref.getLatitude();
            refLng = pointData.ref.getLongitude();
        }

        int newLat = pointData.points.readNVInt();
        int newLng = pointData.points.readNVInt();

        newLat = newLat + refLat;
        newLng = newLng + refLng;

        // A new RefPoint replaces the cursor instead of mutating it, because the returned object
        // may already be held by the caller.
        pointData.ref = new RefPoint(newLat, newLng);

        if (isValidPoint(newLat, newLng)) {
            return pointData.ref;
        }

        return null;
    }

    /**
     * The high four bits hold the road type; for example byte 0x36 gives 3.
     */
    protected int readRoadType(byte b) {
        return (b >> 4) & 0x0F;
    }

    /**
     * Bits 2 and 3 hold the side index; for 0x36 the low nibble 6 shifted right by two gives 1.
     */
    protected int readSide(byte b) {
        return (b & 0x0F) >> 2;
    }

    /**
     * The low two bits hold the parity index; for 0x36 this gives 2, used as an index into
     * Parity.values().
     */
    protected int readParity(byte b) {
        return b & 0x03;
    }

    /**
     * Index 0 stands for the "UN" code; any other index n maps to the (n-1)th DoorNumberPattern,
     * so a stored 3 selects values()[2].
     */
    protected String readPattern(BitArray reader) {
        int index = reader.readVInt();
        return index == 0 ? "UN" : DoorNumberPattern.values()[index - 1].getCode();
    }

    /**
     * Reads pattern indexes stored as signed deltas; each call adds the next delta to the running
     * index, and a running value of -1 yields null instead of a pattern.
     */
    protected static class PatternData {
        BitArray pattern;
        int      ref;

        public DoorNumberPattern readPattern() {
            ref = pattern.readNVInt() + ref;
            if (ref == -1) {
                return null;
            }
            System.out.println(ref);

            return DoorNumberPattern.values()[ref];
        }
    }

    /**
     * Holds a coordinate as two ints in units of 1e-5 degree, matching the rounding applied to the
     * reference point.
     */
    protected static class RefPoint {
        int latitude;
        int longitude;

        public RefPoint(int latitude, int longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public int getLatitude() {
            return latitude;
        }

        public void setLatitude(int latitude) {
            this.latitude = latitude;
        }

        public int getLongitude() {
            return longitude;
        }

        public void setLongitude(int longitude) {
            this.longitude = longitude;
        }
    }

    /**
     * The shared coordinate cursor: the packed point stream plus the last decoded point, which
     * seeds the next delta; a new instance is created per document before decoding.
     */
    protected static class PointData {
        RefPoint ref;
        BitArray points;
    }
}
