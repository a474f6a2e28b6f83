/*
 * Rebuilds address points and door ranges from the binary door-number fields of a Lucene document,
 * and decodes a default lat/lon and polygon point lists. Each versioned field holds four blocks
 * read in turn: coordinates, counts and ids, door numbers, and strings or single bytes. The
 * address-point and door-range readers share those same readers and each read advances them, so
 * the call order must follow the stored layout exactly. Coordinates come from the inherited
 * readPoint, relative to a per-country reference point scaled by 1e5.
 */
package com.fenvovel.onboard.commons.utils.unpacker.impl;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.GeoPolygon;
import com.fenvovel.onboard.commons.utils.Doc2RichAddressHelper;
import com.fenvovel.onboard.commons.utils.DoorRangeVersion;
import com.fenvovel.onboard.commons.utils.unpacker.UnPackerFactory;
import com.fenvovel.onboard.index.address.datatype.ShapePoints;
import com.fenvovel.onboard.index.address.datatype.Side;
import com.fenvovel.onboard.index.address.utils.BitArray;
import com.fenvovel.onboard.index.address.utils.ByteArray;
import com.fenvovel.onboard.index.address.v2.AddressPoint;
import com.fenvovel.onboard.index.address.v2.DoorRange;
import com.fenvovel.onboard.index.address.v2.util.AddressPointCollection;
import com.fenvovel.onboard.index.address.v2.util.DoorCollection;
import com.fenvovel.onboard.index.address.v2.util.DoorRangeCollection;
import com.fenvovel.onboard.index.address.v2.util.DoorRangePack;
import com.fenvovel.onboard.index.address.v2.util.RefPointRepository;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberPattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.util.BytesRef;

/**
 * Inherits readPoint, readPattern, readRoadType, readSide, readParity, PointData and RefPoint
 * rather than defining them here.
 */
public class UnPackerV3 extends UnPackerV2 {

    /**
     * Callers always get null from this unpacker, so no cross-street reference point is taken from
     * the document.
     */
    protected GeoCode getXStreetRefPoint(Document doc) {
        // for V3,it is unnecessary
        return  null;
    }

    /**
     * Returns one DoorCollection per door-number field, each holding both the address points and
     * the door ranges decoded from that field's single binary value.
     */
    public List<DoorCollection> unpackAddressPointsAndDoorRange(Document doc, RegionStdCache regionStdCache) {
        List<IndexableField> doorFileds = getDoorFileds(doc);
        List<DoorCollection> collection = new ArrayList<>();
        for (IndexableField field : doorFileds) {
            // The version is the field-name suffix, so a field named <base>_2 gives version 2; a
            // suffix that is not an integer makes parseInt throw NumberFormatException.
            int version = Integer.parseInt(field.name().replace(AddressSchema.STR_STORED_DOORNUM.getField() + "_", ""));
            DoorCollection dc = new DoorCollection();
            dc.setVersion(version);
            BytesRef br = field.binaryValue();
            byte[] bytes = br.bytes;
            // Each readBytes call takes the next block, so the four blocks below must be read in
            // this order.
            ByteArray datas = new ByteArray(bytes);

            // 1.集中解析不同类型的数据
            // 1.1 坐标点
            BitArray bit = new BitArray(datas.readBytes(), 3);
            PointData pointData = new PointData();
            pointData.points = bit;
            // The country reference point is stored in units of 1e-5 degrees, e.g. latitude
            // 48.858372 becomes Math.round(4885837.2) = 4885837; with no country match,
            // pointData.ref is left unset.
            GeoCode refPoint = RefPointRepository.getRefPoint(Doc2RichAddressHelper.getCountry(doc));
            if (refPoint != null) {
                pointData.ref = new RefPoint((int) Math.round(refPoint.getLatitude() * 1e5),
                                             (int) Math.round(refPoint.getLongitude() * 1e5));
            }

            // 1.2 数量与街道id
            BitArray countBits = new BitArray(datas.readBytes(), 2);
            // 1.3 门牌
            BitArray doorNumberBits = new BitArray(datas.readBytes(), 2);
            // 1.4 其它string
            ByteArray datas1 = new ByteArray(datas.readBytes());

            // 2.解析AddressPointCollection
            AddressPointCollection apc = new AddressPointCollection();
            apc.setVersion(version);
            // Address points must be read before door ranges. Both read from the same cursors in
            // pointData, countBits, doorNumberBits and datas1, so swapping these steps misaligns
            // every later read.
            unpackAddressPoint(regionStdCache, apc, pointData, countBits, doorNumberBits, datas1);
            dc.setAddressPoints(apc);

            // 3. 解析DoorRange
            DoorRangeCollection drc = new DoorRangeCollection();
            unpackDoorRange(regionStdCache, drc, pointData, countBits, doorNumberBits, datas1);
            drc.setVersion(version);
            dc.setDoorRanges(drc);

            collection.add(dc);
        }

        // Reverses DoorCollection's natural ordering, so whichever collection compares greatest
        // comes first.
        Collections.sort(collection, Collections.reverseOrder());
        return collection;
    }

    /**
     * Matches by prefix only, so every field whose name begins with the door-number base name is
     * returned, in document order.
     */
    private List<IndexableField> getDoorFileds(Document doc) {
        List<IndexableField> doorFileds = new ArrayList<>();
        List<IndexableField> fields = doc.getFields();
        for (IndexableField field : fields) {
            if (field.name().startsWith(AddressSchema.STR_STORED_DOORNUM.getField())) {
                doorFileds.add(field);
            }
        }
        return doorFileds;
    }

    /**
     * Returns null when the document or its lat/lon field is missing; otherwise decodes exactly
     * one point from that field.
     */
    public GeoCode unpackDefaultLatLon(Document doc) {
        // 1. Get the doc value of lat/lon field
        if (doc == null) {
            return null;
        }
        BytesRef br = doc.getBinaryValue(AddressSchema.STR_STORED_LATLON.getField());
        if (br == null) {
            return null;
        }

        // 2. to get ref point
        PointData pointData = new PointData();
        // Only the first point is read; any further bytes in the value are ignored.
        pointData.points = new BitArray(br.bytes, 3);
        GeoCode refPoint = RefPointRepository.getRefPoint(Doc2RichAddressHelper.getCountry(doc));
        if (refPoint != null) {
            pointData.ref = new RefPoint((int) Math.round(refPoint.getLatitude() * 1e5),
                                         (int) Math.round(refPoint.getLongitude() * 1e5));
        }

        // 3. unpack
        RefPoint point = readPoint(pointData);
        return new GeoCode(point.getLatitude(), point.getLongitude());
    }

    private void unpackAddressPoint(RegionStdCache regionStdCache, AddressPointCollection apc,
                    PointData pointData, BitArray countBits, BitArray doorNumberBits,
                    ByteArray datas) {

        // 1. deleted address points
        List<String> deleted = new ArrayList<String>();
        // Street ids in this group are delta-encoded as a running sum, e.g. deltas 5 and 3 give
        // street ids 5 and 8.
        int size = countBits.readVInt();
        int streetId = 0;
        for (int i = 0; i < size; i++) {
            streetId += countBits.readVInt();
            RefPoint point = readPoint(pointData);
            RefPoint endPoint = readPoint(pointData);
            // Each deleted key has the form streetId@start|end, using GeoCode's string form for
            // both points.
            deleted.add(streetId + "@" + new GeoCode(point.latitude, point.longitude)
                            + "|" + new GeoCode(endPoint.latitude, endPoint.longitude));
        }

        // The second deleted group takes its ids as strings from the string block instead of from
        // countBits.
        size = countBits.readVInt();
        for (int i = 0; i < size; i++) {
            String id = datas.readString();
            RefPoint point = readPoint(pointData);
            RefPoint endPoint = readPoint(pointData);
            deleted.add(id + "@" + new GeoCode(point.latitude, point.longitude)
                            + "|" + new GeoCode(endPoint.latitude, endPoint.longitude));
        }

        apc.setDeletedIds(deleted);

        // 2. the others address points
        size = countBits.readVInt();
        for (int i = 0; i < size; i++) {
            // Street ids here are read as plain values, not as running deltas.
            String id = String.valueOf(countBits.readVInt());
            // The three passes read, in order, numeric non-compact numbers, then patterned
            // non-compact numbers, then patterned compact string numbers.
            unpackAddressPoint(id, pointData, countBits, doorNumberBits, datas, apc, false, true, regionStdCache);
            unpackAddressPoint(id, pointData, countBits, doorNumberBits, datas, apc, false, false, regionStdCache);
            unpackAddressPoint(id, pointData, countBits, doorNumberBits, datas, apc, true, false, regionStdCache);
        }
    }

    /**
     * For each pattern it reads two parity groups, odd then even, and adds one AddressPoint per
     * entry with its start point, end point and street name id.
     */
    private void unpackAddressPoint(String id, PointData pointData, BitArray countBits, BitArray doorNumberBits,
                    ByteArray datas, AddressPointCollection apc, boolean compact, boolean numberic,
                    RegionStdCache regionStdCache) {
        int pSize = countBits.readVInt();
        for (int p = 0; p < pSize; p++) {
            String pattern = null;
            // The numeric pass reads no pattern code from the stream; the other passes read one
            // per pattern.
            if(numberic) {
                pattern = DoorNumberPattern.Numeric.getCode();
            } else {
                pattern = readPattern(countBits);
            }

            // Group 0 is odd and group 1 is even, and the running half number restarts at 0 for
            // each group.
            for (int j = 0; j < 2; j++) {
                int count = countBits.readVInt();
                int period = 0;
                for (int i = 0; i < count; i++) {
                    String _id = "";
                    String id_1 = "";
                    if (compact) {
                        _id = datas.readString();
                    } else {
                        // delta-encoded half number; odd numbers first, then even
                        period += doorNumberBits.readVInt();
                        // For example, odd deltas 1 and 2 give half numbers 1 and 3, so numbers 3
                        // and 7; even deltas 2 and 1 give 4 and 6.
                        _id = String.valueOf(period * 2 + (j == 0 ? 1 : 0));
                    }

                    // Both points are read for every entry whether or not they decode to null,
                    // which keeps the point stream aligned.
                    RefPoint point = readPoint(pointData);
                    RefPoint endPoint = readPoint(pointData);

                    Parity parity = j == 0 ? Parity.O : Parity.E;
                    AddressPoint addressPoint = null;
                    // A leading-zero pattern prefixes one zero to the decoded number, e.g. 7
                    // becomes 07; both branches otherwise build the same AddressPoint.
                    if (DoorNumberPattern.LeadingZero.getCode().equals(pattern)) {
                        id_1 = _id;
                        _id = "0" + id_1;

                        addressPoint = new AddressPoint(_id, point == null ? null : new GeoCode(point.latitude, point.longitude),
                                        endPoint == null ? null : new GeoCode(endPoint.latitude, endPoint.longitude), Side.Default,
                                        null);
                    } else {
                        addressPoint = new AddressPoint(_id, point == null ? null : new GeoCode(point.latitude, point.longitude),
                                        endPoint == null ? null : new GeoCode(endPoint.latitude, endPoint.longitude), Side.Default,
                                        null);
                    }

                    addressPoint.setPattern(pattern);
                    addressPoint.setParity(parity);

                    addressPoint.setStreetNameId(id);

                    apc.addAddressPoint(addressPoint);
                }
            }
        }

    }

    /**
     * Reads deleted ranges, then one DoorRangePack per way holding its shape points, an optional
     * bare range and the numbered ranges of each street.
     */
    private void unpackDoorRange(RegionStdCache regionStdCache, DoorRangeCollection drc,
                    PointData pointData, BitArray countBits, BitArray doorNumberBits, ByteArray datas) {

        // 1. delete
        int size = countBits.readVInt();
        List<String> deleted = new ArrayList<String>();
        for (int i = 0; i < size; i++) {
            RefPoint point = readPoint(pointData);
            RefPoint endPoint = readPoint(pointData);
            // Deleted range keys have the form start|end, with no street id.
            deleted.add(new GeoCode(point.latitude, point.longitude) + "|" + new GeoCode(endPoint.latitude, endPoint.longitude));

        }
        drc.setDeletedIds(deleted);

        // 2. the others
        // 2.1 way iteration
        size = countBits.readVInt();
        for (int i = 0; i < size; i++) {
            // The shape points are decoded first because every range in the pack reuses this list
            // as its geometry.
            int nodeCount = countBits.readVInt();
            List<GeoCode> poly = new ArrayList<>();
            for (int j = 0; j < nodeCount; j++) {
                // 2.1.1 shape point iteration
                RefPoint point = readPoint(pointData);
                poly.add(new GeoCode(point.latitude, point.longitude));
            }
            DoorRangePack doorRangePack = new DoorRangePack();
            // Packs rebuilt here carry no way id.
            doorRangePack.setWayId(null);
            doorRangePack.setShapePoints(new ShapePoints(poly));

            // 2.2 range without door numbers
            unpackZero(countBits, doorRangePack, null, poly);

            // 2.3 street name iteration
            int streetCount = countBits.readVInt();
            // Streets are read in the same three-pass order as the address points.
            for (int j = 0; j < streetCount; j++) {
                String streetId = String.valueOf(countBits.readVInt());
                unpackDoorRange(streetId, pointData, countBits, doorNumberBits, datas, doorRangePack, false, true,
                                null, poly, regionStdCache);
                unpackDoorRange(streetId, pointData, countBits, doorNumberBits, datas, doorRangePack, false, false,
                                null, poly, regionStdCache);
                unpackDoorRange(streetId, pointData, countBits, doorNumberBits, datas, doorRangePack, true, false,
                                null, poly, regionStdCache);
            }

            drc.addPack(doorRangePack);
        }

    }

    /**
     * Only whether the count is positive matters: when it is, one road type value follows and a
     * single range with no bounds, default side and parity U is added; when it is zero, nothing
     * else is read.
     */
    private void unpackZero(BitArray countBits, DoorRangePack doorRangePack, String wayId, List<GeoCode> poly) {
        int size = countBits.readVInt();
        if (size > 0) {
            int rt = countBits.readVInt();

            DoorRange doorRange = new DoorRange(null, null, new ShapePoints(poly),
                                                wayId, Side.Default, Parity.U);
            doorRange.setRoadType(String.valueOf(rt));
            doorRangePack.addDoorRange(doorRange);
        }
    }

    /**
     * Ranges are grouped by pattern, then by cfcc byte; each range reads its bounds, then a
     * reverse flag, then an actual flag.
     */
    private void unpackDoorRange(String streetId, PointData pointData, BitArray countBits, BitArray doorNumberBits,
                    ByteArray datas, DoorRangePack doorRangePack, boolean compact, boolean numberic,
                    String wayId, List<GeoCode>poly, RegionStdCache regionStdCache) {
        int pSize = countBits.readVInt();
        for (int p = 0; p < pSize; p++) {

            String pattern = null;
            if(numberic) {
                pattern = DoorNumberPattern.Numeric.getCode();
            } else {
                pattern = readPattern(countBits);
            }

            // 2.4.1 cfcc iteration
            int cfccSize = countBits.readVInt();
            for (int j = 0; j < cfccSize; j++) {
                // One byte from the string block encodes road type, side and parity; side and
                // parity are decoded as ordinal indexes into their enums.
                byte cfcc = datas.readByte();
                int rt = readRoadType(cfcc);
                Side side = Side.values()[readSide(cfcc)];
                Parity parity = Parity.values()[readParity(cfcc)];
                if (parity == Parity.P) {
                    // Parity P is stored as U on the resulting range.
                    parity = Parity.U;
                }

                // 2.4.3 range iteration
                int rSize = countBits.readVInt();
                // The running value restarts at 0 for each cfcc group and advances for both
                // bounds, so an end is relative to its start and the next start is relative to the
                // previous end.
                int period = 0;
                for (int z = 0; z < rSize; z++) {

                    String startBound = "";
                    String endBound = "";
                    if (compact) {
                        startBound = datas.readString();
                        endBound = datas.readString();
                    } else {
                        // For odd parity, deltas 2, 3, 4, 1 give values 2, 5, 9, 10, so ranges
                        // 5-11 and 19-21; parities other than O and E use the raw value.
                        period += doorNumberBits.readNVInt();
                        startBound = String.valueOf(period);
                        if (parity == Parity.E) {
                            startBound = String.valueOf(period * 2);
                        } else if (parity == Parity.O) {
                            startBound = String.valueOf(period * 2 + 1);
                        }

                        period += doorNumberBits.readNVInt();
                        endBound = String.valueOf(period);
                        if (parity == Parity.E) {
                            endBound = String.valueOf(period * 2);
                        } else if (parity == Parity.O) {
                            endBound = String.valueOf(period * 2 + 1);
                        }

                    }

                    if (DoorNumberPattern.LeadingZero.getCode().equals(pattern)) {
                        // As for address points, a leading-zero pattern prefixes a zero to both
                        // bounds after they are decoded.
                        startBound = "0" + startBound;
                        endBound = "0" + endBound;
                    }

                    DoorRange doorRange = new DoorRange(startBound, endBound,new ShapePoints(poly), wayId, side, parity);

                    // A value of 1 reverses this range's shape points; any other value keeps them
                    // in stored order.
                    if (countBits.readVInt() == 1) {
                        doorRange.getShapePoints().reverse();
                    }
                    doorRange.setRoadType(String.valueOf(rt));
                    doorRange.setPattern(pattern);
                    doorRange.setStreetNameId(streetId);
                    // This flag is read after the reverse flag, and only a value of 1 marks the
                    // range actual.
                    boolean actual = countBits.readVInt() == 1;
                    doorRange.setActual(actual);

                    doorRangePack.addDoorRange(doorRange);
                }
            }
        }

    }

    @Override
    public GeoPolygon unpackGeoPolygon(byte[] bytes) {
        // When the factory version is unset or at most V3_0, the V2 layout is used instead.
        if (UnPackerFactory.getVersion() == null || UnPackerFactory.getVersion().getValue() <= DoorRangeVersion.V3_0.getValue()) {
            return super.unpackGeoPolygon(bytes);
        }
        PointData pointData = new PointData();
        pointData.points = new BitArray(bytes, 3);
        List<GeoPoint> points = new ArrayList<>();
        // Points are read until the bit array is exhausted, and no country reference point is set
        // for this decoding.
        while (pointData.points.hasRemaining()) {
            RefPoint point = readPoint(pointData);
            points.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
        }
        return new GeoPolygon(points);
    }



}
