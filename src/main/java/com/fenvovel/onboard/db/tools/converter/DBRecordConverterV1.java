/*
 * Converts one TnGeoAddressRecord into sorted StreetRecord objects for indexing.
 * generateStreetRecord first calls generateTnAddress to build a record from the source's admin
 * fields and merged official and alternative names. It then fills that record's door ranges,
 * address points and cross streets from the same source, and sorts the records by language. The
 * methods keep no shared state: each reads the source record and writes one list onto the
 * StreetRecord it is given. When the region is CN, street and cross-street names also get SZM
 * strings derived from their PYN transliterations through PYNHelper.
 */
package com.fenvovel.onboard.db.tools.converter;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.db.tools.comparator.AddressPointComparator;
import com.fenvovel.onboard.db.tools.comparator.StreetRecordComparator;
import com.fenvovel.onboard.db.tools.model.Address;
import com.fenvovel.onboard.db.tools.model.StreetRecord;
import com.fenvovel.onboard.db.tools.model.TnAddress;
import com.fenvovel.onboard.db.tools.model.TnAddressPoint;
import com.fenvovel.onboard.db.tools.model.TnDoorRange;
import com.fenvovel.onboard.db.tools.model.TnXStreet;
import com.fenvovel.onboard.index.address.datatype.ShapePoints;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.onboard.search.address.helper.PYNHelper;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAddressPoint;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRange;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRangeSegment;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRangeUnit;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBPoint;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBTransLangCode;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBTransName;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoObject;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoXStreetRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class DBRecordConverterV1 {

    /**
     * The record list is local and is handed to generateTnAddress to fill, so the door range,
     * address point and cross street steps run only on records that generator produced.
     */
    public static List<StreetRecord> generateStreetRecord(TnGeoAddressRecord tnGeoAddressRecord,
            IndexingContext indexingContext) throws Exception {
        List<StreetRecord> streetRecords = new ArrayList<>();

       generateTnAddress(streetRecords, tnGeoAddressRecord, indexingContext);

        // The shown generateTnAddress always adds exactly one record to this empty list, so the
        // null return covers only an empty result.
        if (CollectionUtils.isEmpty(streetRecords)) {
            return null;
        }

        // Each generator sets a different list on the record, so their order here does not change
        // the result.
        for (StreetRecord record : streetRecords) {
            generateDoorRange(record, tnGeoAddressRecord);
            generateAddressPoint(record, tnGeoAddressRecord);
            generateXstreet(record, tnGeoAddressRecord, indexingContext.getRegion());
        }

        Collections.sort(streetRecords, new StreetRecordComparator());

        return streetRecords;
    }

    /**
     * Each source door range's shape points are turned into one ShapePoints object, and every
     * TnDoorRange built from that door range shares it. Units are merged in a HashSet, and so are
     * the resulting ranges, so duplicates under equals are kept once.
     */
    public static void generateDoorRange(StreetRecord streetRecord, TnGeoAddressRecord streetSrc) throws Exception {
        Set<TnDoorRange> tnDoorRangeSet = new HashSet<TnDoorRange>();

        // Returning early never calls setDoorRangeList, so the record's door range list is left as
        // it was rather than set to an empty list.
        if (streetSrc.getDoorRangeList() == null || streetSrc.getDoorRangeList().size() == 0) {
            return;
        }

        for (TGDBDoorRange doorRange : streetSrc.getDoorRangeList()) {
            // This stays null when the source has no shape points; segment-based ranges then carry
            // null shapes, and units without segments add nothing.
            ShapePoints shapePoints = null;
            if (doorRange.getShapePoints() != null && doorRange.getShapePoints().size() > 0) {
                List<GeoCode> shapePointList = new ArrayList<GeoCode>();
                for (TGDBPoint point : doorRange.getShapePoints()) {
                    shapePointList.add(point.getPoint());
                }

                shapePoints = new ShapePoints(shapePointList);
            }

            if (doorRange.getDoorRangeUnits() != null && doorRange.getDoorRangeUnits().size() > 0) {
                List<TGDBDoorRangeUnit> units = doorRange.getDoorRangeUnits();
                Set<TGDBDoorRangeUnit> unitSet = new HashSet<TGDBDoorRangeUnit>();

                for (TGDBDoorRangeUnit unit : units) {
                    unitSet.add(unit);
                }

                for (TGDBDoorRangeUnit unit : unitSet) {
                    if (unit.getSegments() != null && unit.getSegments().size() > 0) {
                        for (TGDBDoorRangeSegment segment : unit.getSegments()) {
                            // A missing or literal "null" door, in any letter case, becomes "0".
                            // For example, segment (null, "25") yields the range "0" to "25".
                            String start = isNullDoor(segment.getStart()) ? "0" : segment.getStart();
                            String end = isNullDoor(segment.getEnd()) ? "0" : segment.getEnd();

                            tnDoorRangeSet.add(new TnDoorRange(start, end, shapePoints));
                        }
                    }

                    // A unit with no segments still yields a "0" to "0" range, but only when the
                    // door range has shape points to attach.
                    if ((unit.getSegments() == null || unit.getSegments().size() == 0) && shapePoints != null) {
                        tnDoorRangeSet.add(new TnDoorRange("0", "0", shapePoints));
                    }
                }
            }
        }

        List<TnDoorRange> tnDoorRangeList = new ArrayList<TnDoorRange>(tnDoorRangeSet);
        // Start and end are compared as strings, so "10" sorts before "9", and "0" ranges come
        // first.
        Collections.sort(tnDoorRangeList, new Comparator<TnDoorRange>() {
            @Override
            public int compare(TnDoorRange o1, TnDoorRange o2) {
                int comp = o1.getStart().compareTo(o2.getStart());

                if (comp == 0) {
                    return o1.getEnd().compareTo(o2.getEnd());
                }

                return comp;
            }
        });

        for (TnDoorRange doorRange : tnDoorRangeList) {
            // door ranges built from segments may have no shape points
            if (doorRange.getShapePoints() == null) {
                continue;
            }
            // Points are ordered by latitude only. Collections.sort is stable, so points with
            // equal latitude keep their order.
            Collections.sort(doorRange.getShapePoints().getPoints(), new Comparator<GeoCode>() {
                @Override
                public int compare(GeoCode o1, GeoCode o2) {
                    if (o1.getLatitude() > o2.getLatitude()) {
                        return 1;
                    } else if (o1.getLatitude() < o2.getLatitude()) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
        }

        streetRecord.setDoorRangeList(tnDoorRangeList);
    }

    /**
     * Each source point yields exactly one TnAddressPoint, even when it has neither a display
     * point nor a unit. No duplicates are removed.
     */
    public static void generateAddressPoint(StreetRecord streetRecord, TnGeoAddressRecord streetSrc) throws Exception {
        List<TnAddressPoint> addressPointList = new ArrayList<TnAddressPoint>();

        if (streetSrc.getAddressPointList() == null || streetSrc.getAddressPointList().size() == 0) {
            return;
        }

        for (TGDBAddressPoint src : streetSrc.getAddressPointList()) {
            TnAddressPoint tnAddressPoint = new TnAddressPoint();

            GeoCode dispPoint = src.getDisplayPoint();
            if (dispPoint != null) {
                tnAddressPoint.setDispPoint(dispPoint);
            }

            // The door list holds the single door of the point's unit, copied as returned,
            // including a null door.
            if (src.getPointUnit() != null) {
                List<String> doorList = new ArrayList<String>();
                doorList.add(src.getPointUnit().getDoor());
                tnAddressPoint.setDoorList(doorList);
            }

            addressPointList.add(tnAddressPoint);
        }

        // Points without a door sort first and keep their relative order.
        Collections.sort(addressPointList, new AddressPointComparator());

        streetRecord.setTnAddressPointList(addressPointList);
    }


    /**
     * Each cross street contributes one TnXStreet per official or alternative name, duplicates
     * included, and the list is sorted by name.
     */
    public static void generateXstreet(StreetRecord streetRecord, TnGeoAddressRecord streetSrc, Region region)
            throws Exception {
        List<TnXStreet> xstreetList = new ArrayList<TnXStreet>();

        if (streetSrc.getxStreetRecords() == null || streetSrc.getxStreetRecords().size() == 0) {
            return;
        }

        for (TnGeoXStreetRecord xstreet : streetSrc.getxStreetRecords()) {
            List<TGDBAttributeName> allNames = xstreet.getOfficialNames();
            // The alternative names are appended to the list returned by getOfficialNames, so one
            // loop walks both kinds, official names first.
            allNames.addAll(xstreet.getAlternativeNames());

            for (TGDBAttributeName namesrc : allNames) {
                TnXStreet xStreet = new TnXStreet();
                xStreet.setName(namesrc.getName());

                // SZM names are set only for CN, and only when getSZM returns a non-empty set;
                // otherwise the cross street has just its name.
                if (Region.CN.equals(region)) {
                    Set<String> szmNames = getSZM(namesrc);
                    if (CollectionUtils.isNotEmpty(szmNames)) {
                        xStreet.setSzmNameList(new ArrayList<String>(szmNames));
                    }
                }

                xstreetList.add(xStreet);
            }
        }

        Collections.sort(xstreetList, new Comparator<TnXStreet>() {
            @Override
            public int compare(TnXStreet o1, TnXStreet o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });

        streetRecord.setXstreetList(xstreetList);
    }

    /**
     * Treats both null and the text "null" in any case, such as "NULL", as no door.
     */
    private static boolean isNullDoor(String door) {
        return door == null || "null".equalsIgnoreCase(door);
    }

    /**
     * The admin Address carries the source id as a decimal string. The official and alternative
     * names are merged and deduplicated, then turned into one TnAddress on a new StreetRecord.
     */
    public static void generateTnAddress(List<StreetRecord> streetRecordList,
                                         TnGeoAddressRecord streetRecordSrc,
                                         IndexingContext indexingContext) throws Exception {

        StreetRecord streetRecord = new StreetRecord();

        Address addAdmin = generateAdmin(streetRecordSrc);
        addAdmin.setId(Long.toString(streetRecordSrc.getId()));

        List<TnAddress> tnAddressList = new ArrayList<>();

        // HashSet iteration order is arbitrary; generateAddress sorts the street names, so the
        // order does not reach the output.
        Set<TGDBAttributeName> nameSet = new HashSet<TGDBAttributeName>();
        nameSet.addAll(streetRecordSrc.getOfficialNames());
        nameSet.addAll(streetRecordSrc.getAlternativeNames());

        TnAddress tnAddress = generateAddress(addAdmin, new ArrayList<>(nameSet), indexingContext.getRegion());
        // tnAddressList is new and empty here, so this check always passes and the address is
        // always added.
        if (!tnAddressList.contains(tnAddress)) {
            tnAddressList.add(tnAddress);
        }

        streetRecord.setTnAddressesList(tnAddressList);
        // The caller's list skips a record that equals one already present.
        if (!streetRecordList.contains(streetRecord)) {
            streetRecordList.add(streetRecord);
        }
    }

    /**
     * Builds the TnAddress's Address from admin through Address's constructor, then sets a sorted
     * street name list on it. When there are no names, no street list is set.
     */
    private static TnAddress generateAddress(Address admin, List<TGDBAttributeName> nameSrcs, Region region)
            throws Exception {
        TnAddress tnAddress = new TnAddress();

        Address tnAdmin = new Address(admin);
        if(CollectionUtils.isNotEmpty(nameSrcs)) {
            List<String> streets = new ArrayList<String>();
            for(TGDBAttributeName name : nameSrcs) {
                streets.add(name.getName());
            }

            Collections.sort(streets);
            tnAdmin.setStreet(streets);
        }

        tnAddress.setAddress(tnAdmin);

        if (Region.CN.equals(region)) {
            // For CN, the SZM case list comes from the unsorted names. It can be null when there
            // are no names.
            tnAddress.setSzmCaseList(generateSZMAddress(nameSrcs));
        }

        return tnAddress;
    }

    /**
     * Returns null for no names. Otherwise it returns one Address whose street list holds every
     * name's SZM strings, sorted together. The list may be empty when no name has a PYN
     * transliteration.
     */
    private static List<Address> generateSZMAddress(List<TGDBAttributeName> nameSrcs) throws Exception {

        if (CollectionUtils.isEmpty(nameSrcs)) {
            return null;
        }

        Address address = new Address();
        List<String> streets = new ArrayList<String>();

        for (TGDBAttributeName namesrc : nameSrcs) {
            Set<String> szmNames = getSZM(namesrc);
            if (CollectionUtils.isEmpty(szmNames)) {
                continue;
            }

            // Each name's set removes its own duplicates, but the same SZM string from two
            // different names is kept twice.
            for (String szm : szmNames) {
                streets.add(szm);
            }
        }
        Collections.sort(streets);

        address.setStreet(streets);

        // Arrays.asList gives a fixed-size list, so callers cannot add or remove entries.
        return Arrays.asList(address);
    }

    /**
     * Returns null when the name is absent or has no transliterations. It returns an empty set
     * when none of them is PYN.
     */
    private static Set<String> getSZM(TGDBAttributeName src) throws Exception {
        if (src == null || CollectionUtils.isEmpty(src.getTransNames())) {
            return null;
        }

        Set<String> res = new HashSet<>();
        for (TGDBTransName trans : src.getTransNames()) {
            if (trans.getLangCode().equals(TGDBTransLangCode.PYN)) {
                res.add(PYNHelper.getSZM(trans.getTransName()));
            }
        }

        return res;
    }

    /**
     * City, county, locality, sub-locality and state each get a sorted name list, or null when the
     * source has none. The postal code is taken as is.
     */
    private static Address generateAdmin(TnGeoObject record) throws Exception {
        Address admin = new Address();

        admin.setCity(getField(record.getCityNames()));
        admin.setCounty(getField(record.getCountyNames()));
        admin.setLocality(getField(record.getLocality()));
        admin.setSubLocality(getField(record.getSubLocality()));
        admin.setState(getField(record.getStateNames()));
        admin.setPostalcode(record.getPostalCode());

        return admin;
    }

    /**
     * Collects each admin record's name and sorts them ascending; for example, names "Zhonghe" and
     * "Anping" give ["Anping", "Zhonghe"].
     */
    private static List<String> getField(List<TnGeoAdminRecord> records) throws Exception {
        if (records == null || records.size() == 0) {
            return null;
        }

        List<String> fields = new ArrayList<String>();
        for (TnGeoAdminRecord record : records) {
            fields.add(record.getName().getName());
        }

        Collections.sort(fields);
        return fields;
    }
}
