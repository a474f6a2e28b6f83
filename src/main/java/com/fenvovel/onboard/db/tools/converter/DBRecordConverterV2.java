/*
 * Turns one TgStreet database record into StreetRecord entries. generateStreetRecord first calls
 * generateTnAddress to build the record from the street's admin hierarchy, id and names. It then
 * fills door ranges, address points and cross streets on each record from the same street. Every
 * list is sorted before it is stored, so two conversions of the same data give lists that
 * StreetRecord.equals, which compares in order, sees as equal. For Region.CN, SZM strings from PYN
 * translations are also derived through PYNHelper.getSZM for street and cross-street names.
 */
package com.fenvovel.onboard.db.tools.converter;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.db.model.TgAddressPoint;
import com.fenvovel.onboard.db.model.TgAdmin;
import com.fenvovel.onboard.db.model.TgCrossStreet;
import com.fenvovel.onboard.db.model.TgDoor;
import com.fenvovel.onboard.db.model.TgDoorRange;
import com.fenvovel.onboard.db.model.TgHierarchialModel;
import com.fenvovel.onboard.db.model.TgName;
import com.fenvovel.onboard.db.model.TgRange;
import com.fenvovel.onboard.db.model.TgShapePoint;
import com.fenvovel.onboard.db.model.TgStreet;
import com.fenvovel.onboard.db.model.TgTranslatedName;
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
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBTransLangCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class DBRecordConverterV2
{
    /**
     * generateTnAddress must run first because it creates the records the other steps fill. Each
     * fill step returns without setting its field when the street has no such data, so that field
     * stays null rather than becoming an empty list. The final order of records comes from
     * StreetRecordComparator.
     */
    public static List<StreetRecord> generateStreetRecord(TgStreet st, IndexingContext context) throws Exception {
        List<StreetRecord> recordList = new ArrayList<>();
        generateTnAddress(recordList, st, context);
        if (CollectionUtils.isEmpty(recordList)) {
            return null;
        }
        for (StreetRecord record : recordList) {
            generateDoorRange(record, st);
            generateAddressPoint(record, st);
            generateXstreet(record, st, context.getRegion());
        }
        Collections.sort(recordList, new StreetRecordComparator());
        return recordList;
    }

    /**
     * Collects every segment of every range into a set, so duplicates (as judged by TnDoorRange's
     * equals and hashCode) are kept once. It then stores them as a sorted list.
     */
    public static void generateDoorRange(StreetRecord record, TgStreet st) throws Exception {
        Set<TnDoorRange> doorRangeSet = new HashSet<>();

        if (st.getDoorRangeList() == null || st.getDoorRangeList().size() == 0) {
            return;
        }
        for (TgDoorRange tgDoorRange : st.getDoorRangeList()) {
            // All segments of one TgDoorRange share this single ShapePoints; it stays null when
            // the door range has no shape points.
            ShapePoints points = null;
            if (tgDoorRange.getShapePointList() != null && tgDoorRange.getShapePointList().size() > 0) {
                List<GeoCode> geoCodeList = new ArrayList<GeoCode>();
                for (TgShapePoint tgShapePoint : tgDoorRange.getShapePointList()) {
                    geoCodeList.add(new GeoCode(tgShapePoint.getLat(), tgShapePoint.getLng()));
                }
                points = new ShapePoints(geoCodeList);
            }
            // A door range without ranges contributes nothing, even when it has shape points.
            if (tgDoorRange.getRangeList() == null || tgDoorRange.getRangeList().size() <= 0) {
                continue;
            }
            for (TgRange range : tgDoorRange.getRangeList()) {
                if (range.getSegList() != null && range.getSegList().size() > 0) {
                    for (TgRange.Segment seg : range.getSegList()) {
                        String start;
                        // A null start or end, or the literal text "null" in any case, becomes
                        // "0"; for example segment (null, "15") is stored as ("0", "15").
                        if (isNullDoor(seg.getStart())) {
                            start = "0";
                        } else {
                            start = seg.getStart();
                        }
                        String end;
                        if (isNullDoor(seg.getEnd())) {
                            end = "0";
                        } else {
                            end = seg.getEnd();
                        }
                        doorRangeSet.add(new TnDoorRange(start, end, points));
                    }
                }
                // a range without segments still keeps its shape as a "0"-"0" door range
                if ((range.getSegList() == null || range.getSegList().size() == 0) && points != null) {
                    doorRangeSet.add(new TnDoorRange("0", "0", points));
                }
            }
        }

        List<TnDoorRange> doorRangeList = new ArrayList<>(doorRangeSet);
        // Orders by start, then end, as plain strings, so "10" sorts before "9" because '1' is
        // less than '9'.
        Collections.sort(doorRangeList, new Comparator<TnDoorRange>() {
            @Override
            public int compare(TnDoorRange o1, TnDoorRange o2) {
                int ret = o1.getStart().compareTo(o2.getStart());
                if (ret == 0) {
                    return o1.getEnd().compareTo(o2.getEnd());
                }
                return ret;
            }
        });

        for (TnDoorRange doorRange : doorRangeList) {
            if (doorRange.getShapePoints() == null) {
                continue;
            }
            // Sorts each shape's points by latitude only, ascending; points with equal latitude
            // keep their order because Collections.sort is stable. Door ranges from the same
            // TgDoorRange share one ShapePoints, so it may be sorted more than once, with the same
            // result.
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
        record.setDoorRangeList(doorRangeList);
    }

    /**
     * Converts each address point to a TnAddressPoint carrying its display coordinate and door
     * strings. A missing display point or an empty door list leaves that field null.
     */
    public static void generateAddressPoint(StreetRecord record, TgStreet st) throws Exception {
        List<TnAddressPoint> tnAddressPointList = new ArrayList<>();
        if (st.getAddressPointList() == null || st.getAddressPointList().size() == 0) {
            return;
        }
        for (TgAddressPoint tgAddressPoint : st.getAddressPointList()) {
            TnAddressPoint tnPoint = new TnAddressPoint();

            GeoPoint disPoint = tgAddressPoint.getDisplayPoint();
            if (disPoint != null) {
                tnPoint.setDispPoint(new GeoCode(disPoint.getLat(), disPoint.getLon()));
            }
            if (tgAddressPoint.getDoorList() != null && tgAddressPoint.getDoorList().size() > 0) {
                List<String> doorList = new ArrayList<>();
                for (TgDoor tgDoor : tgAddressPoint.getDoorList()) {
                    doorList.add(tgDoor.getDoor());
                }
                tnPoint.setDoorList(doorList);
            }
            tnAddressPointList.add(tnPoint);
        }
        // Sorts by first door only. A point with a null or empty door list, or a null first door,
        // sorts before every point that has a first door.
        Collections.sort(tnAddressPointList, new AddressPointComparator());
        record.setTnAddressPointList(tnAddressPointList);
    }

    /**
     * Makes one TnXStreet per name of each cross street, so a cross street with three names yields
     * three entries. It then sorts them by name in natural String order.
     */
    public static void generateXstreet(StreetRecord record, TgStreet st, Region region) throws Exception {
        List<TnXStreet> tnXStreetList = new ArrayList<>();
        if (st.getCrossStreetList() == null || st.getCrossStreetList().size() == 0) {
            return;
        }
        for (TgCrossStreet tgCrossStreet : st.getCrossStreetList()) {
            for (TgName tgName : tgCrossStreet.getNameList()) {
                TnXStreet tnXStreet = new TnXStreet();
                tnXStreet.setName(tgName.getName());
                // Only for Region.CN are SZM names added; elsewhere, or when the SZM set is null
                // or empty, szmNameList is left unset.
                if (Region.CN.equals(region)) {
                    Set<String> sets = getSZM(tgName);
                    if (CollectionUtils.isNotEmpty(sets)) {
                        tnXStreet.setSzmNameList(new ArrayList<>(sets));
                    }
                }
                tnXStreetList.add(tnXStreet);
            }
        }
        Collections.sort(tnXStreetList, new Comparator<TnXStreet>() {
            @Override
            public int compare(TnXStreet o1, TnXStreet o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        record.setXstreetList(tnXStreetList);
    }

    /**
     * Treats both a real null and the text "null", e.g. "NULL", as no door number.
     */
    private static boolean isNullDoor(String str) {
        return str == null || "null".equalsIgnoreCase(str);
    }

    /**
     * Builds a single StreetRecord whose one TnAddress holds the street's admin fields, its id as
     * a string, and its names. The record is appended only when no record equal under
     * StreetRecord.equals is already in the list.
     */
    public static void generateTnAddress(List<StreetRecord> list, TgStreet st, IndexingContext context) throws Exception {
        StreetRecord record = new StreetRecord();

        Address admin = generateAdmin(st);
        admin.setId(Long.toString(st.getId()));
        List<TnAddress> addressList = new ArrayList<>();
        addressList.add(DBRecordConverterV2.generateAddress(admin, st.getNameList(), context.getRegion()));
        record.setTnAddressesList(addressList);
        if (!list.contains(record)) {
            list.add(record);
        }
    }

    /**
     * Street names are set on a new Address built from source, so source itself is not changed.
     * They are sorted so that name order in the database does not affect equality.
     */
    private static TnAddress generateAddress(Address source, List<TgName> nameList, Region region) throws Exception {
        TnAddress tnAddress = new TnAddress();
        Address target = new Address(source);

        if (CollectionUtils.isNotEmpty(nameList)) {
            List<String> street = new ArrayList<>();
            for (TgName name : nameList) {
                street.add(name.getName());
            }
            Collections.sort(street);
            target.setStreet(street);
        }
        tnAddress.setAddress(target);

        // szmCaseList stays null outside Region.CN.
        if (Region.CN.equals(region)) {
            tnAddress.setSzmCaseList(generateSZMAddress(nameList));
        }
        return tnAddress;
    }

    /**
     * Returns null when there are no names. Otherwise it returns a one-element, fixed-size list
     * holding an Address with only its street list set, to the sorted SZM strings of all names.
     * Duplicates are removed within one name but not across names, so two names with the same SZM
     * string add it twice.
     */
    private static List<Address> generateSZMAddress(List<TgName> nameList) throws Exception {
        if (CollectionUtils.isEmpty(nameList)) {
            return null;
        }
        Address szmAddress = new Address();
        List<String> szmCase = new ArrayList<>();
        for (TgName tgName : nameList) {
            Set<String> szmStreet = getSZM(tgName);
            if (CollectionUtils.isEmpty(szmStreet)) {
                continue;
            }
            for (String szm : szmStreet) {
                szmCase.add(szm);
            }
        }
        Collections.sort(szmCase);
        szmAddress.setStreet(szmCase);
        return Arrays.asList(szmAddress);
    }

    /**
     * Returns null when the name or its translation list is missing, and an empty set when no
     * translation has the PYN language (compared ignoring case). Each PYN translation goes through
     * PYNHelper.getSZM, and the set keeps equal results once.
     */
    private static Set<String> getSZM(TgName tgName) throws Exception {
        if (tgName == null || CollectionUtils.isEmpty(tgName.getTransNameList())) {
            return null;
        }
        Set<String> szmStreet = new HashSet<>();
        for (TgTranslatedName tgTransName : tgName.getTransNameList()) {
            if (tgTransName.getLanguage().equalsIgnoreCase(TGDBTransLangCode.PYN.name())) {
                szmStreet.add(PYNHelper.getSZM(tgTransName.getName()));
            }
        }
        return szmStreet;
    }

    /**
     * Each admin level comes from getField as a sorted name list, or as null. State is a single
     * TgAdmin, so it is wrapped in a one-element list and left unset when absent; postal code is
     * copied as is.
     */
    private static Address generateAdmin(TgHierarchialModel st) throws Exception {
        Address admin = new Address();
        admin.setCity(getField(st.getCityList()));
        admin.setCounty(getField(st.getCountyList()));
        admin.setLocality(getField(st.getLocalityList()));
        admin.setSubLocality(getField(st.getSubLocalityList()));
        if (st.getState() != null) {
            admin.setState(getField(Arrays.asList(st.getState())));
        }
        admin.setPostalcode(st.getPostalCode());
        return admin;
    }

    /**
     * Flattens the names of all given admins into one sorted list. Returns null for a null or
     * empty input, but an empty list when every admin has no names; e.g. admins with names
     * ["b","a"] and [] give ["a","b"].
     */
    private static List<String> getField(List<TgAdmin> tgAdminList) throws Exception {
        if (tgAdminList == null || tgAdminList.size() == 0) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (TgAdmin tgAdmin : tgAdminList) {
            if(CollectionUtils.isEmpty(tgAdmin.getNameList())){
                continue;
            }
            for (TgName tgName : tgAdmin.getNameList()) {
                list.add(tgName.getName());
            }
        }
        Collections.sort(list);
        return list;
    }
}
