/*
 * Turns database rows into TgStreet objects and picks a house number with coordinates on a street,
 * for quality checks. Each instance builds an IndexingContext from schema, country and region (and
 * optionally product) and hands it to a street-with-point view DAO that reads the rows. The static
 * locateDoor then follows one of two paths. Address points are searched for an exact house number
 * text, falling back to the first door of the first point. Door ranges look for a segment that
 * encloses the standardized number and interpolate along the range's shape points, falling back to
 * the midpoint of the first usable segment.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexCountry;
import com.fenvovel.onboard.db.dao.impl.view.TgStreetWithPointViewDao;
import com.fenvovel.onboard.db.model.TgAddressPoint;
import com.fenvovel.onboard.db.model.TgDoor;
import com.fenvovel.onboard.db.model.TgDoorRange;
import com.fenvovel.onboard.db.model.TgName;
import com.fenvovel.onboard.db.model.TgRange;
import com.fenvovel.onboard.db.model.TgShapePoint;
import com.fenvovel.onboard.db.model.TgStreet;
import com.fenvovel.onboard.index.address.datatype.ShapePoints;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.onboard.search.address.door.DoorComparator;
import com.fenvovel.search.commons.types.Product;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class QualityTestService {

    /**
     * Assigned by each constructor for its own instance. Only retrieveTgStreet uses it; the static
     * door methods never do.
     */
    private TgStreetWithPointViewDao STREET_WITH_POINT_VIEW_DAO;

    /**
     * Builds the same single-country context as the three-argument constructor and also sets the
     * product on it before the DAO is created.
     */
    public QualityTestService(String dbSchema, String countryCode, String region, Product product) {
        IndexingContext context = new IndexingContext();
        context.setDbSchema(dbSchema);
        context.setRegion(Region.valueOf(region));
        IndexArea area = new IndexArea();
        IndexCountry indexCountryAU = new IndexCountry();
        indexCountryAU.setCountry(ACCountry.parseBasicCountry(countryCode));
        area.addIndexCountry(indexCountryAU);
        context.setArea(area);
        context.setProduct(product);
        // The DAO is created only after the context has its schema, region, area and product, so
        // it sees the finished configuration.
        STREET_WITH_POINT_VIEW_DAO = new TgStreetWithPointViewDao(context);
    }

    /**
     * should call this method to init the DAO
     *
     * @param dbSchema the used database
     * @param countryCode the id of the splited country
     * @param region the region of the country
     */
    public QualityTestService(String dbSchema, String countryCode, String region) {
        IndexingContext context = new IndexingContext();
        context.setDbSchema(dbSchema);
        context.setRegion(Region.valueOf(region));
        IndexArea area = new IndexArea();
        IndexCountry indexCountryAU = new IndexCountry();
        indexCountryAU.setCountry(ACCountry.parseBasicCountry(countryCode));
        area.addIndexCountry(indexCountryAU);
        context.setArea(area);
        // Unlike the four-argument constructor, no product is set on this context.
        STREET_WITH_POINT_VIEW_DAO = new TgStreetWithPointViewDao(context);
    }

    public TgStreet retrieveTgStreet(ResultSet rs) {
        // Converts the ResultSet row through the DAO built from this instance's context.
        return STREET_WITH_POINT_VIEW_DAO.retrieve(rs);
    }

    public static class DoorResult {

        /**
         * Either the caller's house number (exact match) or a door taken from the data or built
         * from a segment midpoint (fallbacks).
         */
        public String door;
        //the navigation point of the door
        public GeoPoint navigationPoint;
        //the display point of the door
        public GeoPoint displayPoint;
    }

    /**
     * The door type
     */
    public enum DoorType {

        //the door is an address point
        address_point,
        // the door is a door range
        door_range;
    }

    /**
     * locate the door by the house number and street name
     *
     * @param houseNumber houseNumber
     * @param type the door type
     * @param streetName the street name
     * @param lang the language
     * @param street the street
     * @return the valid door
     */
    public static DoorResult locateDoor(String houseNumber, DoorType type, String streetName, String lang, TgStreet street, ACCountry country) {
        // A null type makes the switch throw NullPointerException; both declared constants are
        // handled, so the default branch only guards later additions.
        switch (type) {
            case address_point:
                return locateAddressPoint(houseNumber, streetName, lang, street);
            case door_range:
                return locateDoorRange(houseNumber, streetName, lang, street, country);
            default:
                return null;
        }
    }

    /**
     * get door ranges by street name in a street
     *
     * @param streetName the given streetname
     * @param lang the language
     * @param street the given street
     * @return all the doorranges
     */
    public static List<TgDoorRange> getDoorRanges(String streetName, String lang, TgStreet street) {
        // Returns null, not an empty list, when the street has no door ranges; otherwise the
        // result holds one new TgDoorRange per source range that keeps at least one matching
        // TgRange, so it can be empty.
        List<TgDoorRange> queried = new ArrayList<>();
        List<TgDoorRange> doorRanges = street.getDoorRangeList();
        if (CollectionUtils.isEmpty(doorRanges)) {
            return null;
        }
        // If no name matches, the id is -1 and only ranges whose street name id is -1 are kept.
        long streetNameId = getStreetNameId(streetName, street, lang);
        for (TgDoorRange doorRange : doorRanges) {
            List<TgRange> queriedRanges = new ArrayList<>();
            List<TgRange> ranges = doorRange.getRangeList();
            for (TgRange range : ranges) {
                if (range.getStreetNameId() == streetNameId) {
                    queriedRanges.add(range);
                }
            }
            if (!queriedRanges.isEmpty()) {
                TgDoorRange copy = new TgDoorRange();
                copy.setTngeoAddrId(doorRange.getTngeoAddrId());
                copy.setLinkId(doorRange.getLinkId());
                copy.setRoadSubType(doorRange.getRoadSubType());
                copy.setShapePointList(doorRange.getShapePointList());
                copy.setStatus(doorRange.getStatus());
                copy.setRangeList(queriedRanges);
                queried.add(copy);
            }
        }
        return queried;
    }

    /**
     * get the door point from a door range
     *
     * @param houseNumber the queried house number
     * @param streetName the street of this door
     * @param lang the language froo this door
     * @param street the queried street
     * @return the valid door point
     */
    private static DoorResult locateDoorRange(String houseNumber, String streetName, String lang, TgStreet street, ACCountry country) {
        List<TgDoorRange> doorRanges = street.getDoorRangeList();
        if (CollectionUtils.isEmpty(doorRanges)) {
            return null;
        }
        long streetNameId = getStreetNameId(streetName, street, lang);
        // The standardization cache is initialized for this one country on every call, before
        // getRegionCache reads the cache for that country and the parsed language.
        StdCacheManager.initialize(Arrays.asList(country));
        RegionStdCache regionCache = StdCacheManager.getRegionCache(country, ACLanguage.parse(lang));
        DoorResult validDoor = null;
        // An empty house number skips the enclosing-segment search and goes straight to the
        // midpoint fallback.
        if (StringUtils.isNotEmpty(houseNumber)) {
            validDoor = getSpecialDoorFromDoorRange(doorRanges, streetNameId, houseNumber, regionCache);
        }
        if (validDoor == null) {
            // Also reached when the house number cannot be standardized or no segment of a
            // matching parity and pattern encloses it.
            validDoor = getValidDoorFromDoorRange(doorRanges, streetNameId, regionCache);
        }
        // Null only when the street has no door ranges, since the midpoint fallback always returns
        // an object, possibly with all fields null.
        return validDoor;
    }

    private static DoorResult getSpecialDoorFromDoorRange(List<TgDoorRange> doorRanges, long streetNameId, String houseNumber, RegionStdCache regionCache) {
        //first try to find the door which is exactly the same as the given houseNumber
        Door parsedDoor = regionCache.getStdDoorNumber(houseNumber);
        if (parsedDoor == null) {
            return null;
        }
        // Parity comes from the numeric body, e.g. body "12" gives E and "7" gives O; a body that
        // is not plain digits makes parseInt throw NumberFormatException.
        Parity parity = Integer.parseInt(parsedDoor.getBody()) % 2 == 0 ? Parity.E : Parity.O;
        DoorResult retDoor = null;
        LABEL:
        for (TgDoorRange doorRange : doorRanges) {
            List<TgRange> ranges = doorRange.getRangeList();
            for (TgRange range : ranges) {
                // Shape points are rebuilt for each range, from the door range's list, in the same
                // order.
                ShapePoints shapePoints = convertShapePoints(doorRange.getShapePointList());
                // Reset for every range; within a range, each later enclosing segment replaces the
                // earlier result until a level "A" segment stops the whole search.
                boolean isExact = false;
                if (streetNameId == range.getStreetNameId()) {
                    List<TgRange.Segment> segs = range.getSegList();
                    for (TgRange.Segment seg : segs) {
                        // Segments marked M accept both parities; others must equal the house
                        // number's parity.
                        if (seg.getParity() == Parity.M || seg.getParity() == parity) {
                            Door lower = regionCache.getStdDoorNumber(seg.getStart());
                            Door high = regionCache.getStdDoorNumber(seg.getEnd());
                            // here we would like to get the exact door which is within the ranges. if not and found two ranges which 
                            // can enclose the house number, we can get a invalid door
                            if (parsedDoor.getMatchedDoorNumber() == null || lower == null || lower.getMatchedDoorNumber() == null || parsedDoor.getMatchedDoorNumber().getPattern() != lower.getMatchedDoorNumber().getPattern()) {
                                // A segment is skipped when either door lacks a matched door
                                // number or the two matched numbers do not share the same pattern
                                // object, compared with != rather than equals.
                                continue;
                            }
                            // Both bounds are inclusive under DoorComparator, so with start 10 and
                            // end 20 the numbers 10 and 20 themselves qualify.
                            if (DoorComparator.getComparator().compare(lower, parsedDoor) <= 0 && DoorComparator.getComparator().compare(parsedDoor, high) <= 0) {
                                if (retDoor == null || !isExact) {
                                    retDoor = new DoorResult();
                                    retDoor.door = houseNumber;
                                    // Only the numeric bodies feed interpolation, e.g. lower 10,
                                    // high 20 and house 14 pass 10, 20 and 14, so any suffix on
                                    // the number has no effect on the point.
                                    GeoCode cd = shapePoints.interpolate(Integer.parseInt(lower.getBody()), Integer.parseInt(high.getBody()), Integer.parseInt(parsedDoor.getBody()));
                                    retDoor.navigationPoint = new GeoPoint(cd.getLatitude(), cd.getLongitude());
                                    // The display point is the same GeoPoint instance as the
                                    // navigation point.
                                    retDoor.displayPoint = retDoor.navigationPoint;
                                    isExact = seg.getLevel().equalsIgnoreCase("A");
                                    if (isExact) {
                                        // Leaves both the range loop and the door range loop, so
                                        // the first level "A" match is kept.
                                        break LABEL;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return retDoor;
    }

    private static DoorResult getValidDoorFromDoorRange(List<TgDoorRange> doorRanges, long streetNameId, RegionStdCache regionCache) {
        // Returned even when nothing is found, so callers get a non-null result whose fields may
        // all be null.
        DoorResult door = new DoorResult();
        if (CollectionUtils.isEmpty(doorRanges)) {
            return door;
        }
        for (TgDoorRange doorRange : doorRanges) {
            if (CollectionUtils.isEmpty(doorRange.getRangeList())) {
                continue;
            }
            // Ranges inside each door range are tried from last to first, while door ranges
            // themselves are tried in list order.
            for (int i = doorRange.getRangeList().size() - 1; i >= 0; i--) {
                TgRange range = doorRange.getRangeList().get(i);
                ShapePoints shapePoints = null;
                shapePoints = convertShapePoints(doorRange.getShapePointList());
                if (streetNameId == range.getStreetNameId() && CollectionUtils.isNotEmpty(range.getSegList())) {
                    List<TgRange.Segment> segs = range.getSegList();
                    for (TgRange.Segment seg : segs) {
                        if (StringUtils.isNotEmpty(seg.getStart()) && StringUtils.isNotEmpty(seg.getEnd())) {
                            Door lower = regionCache.getStdDoorNumber(seg.getStart());
                            Door high = regionCache.getStdDoorNumber(seg.getEnd());
                            if (lower == null || high == null) {
                                continue;
                            }
                            // Integer division truncates, e.g. lower 10 and high 21 give 11 / 2 =
                            // 5, so middle is 15; if high is below lower, e.g. 20 and 10, -10 / 2
                            // = -5 still gives 15.
                            int middle = Integer.parseInt(high.getBody()) - Integer.parseInt(lower.getBody());
                            middle = Integer.parseInt(lower.getBody()) + middle / 2;
                            // The door label is the segment's start text with its body replaced by
                            // the middle number, using the region standardizer.
                            door.door = regionCache.getStandardizer().replaceDoorNumberBody(seg.getStart(), String.valueOf(middle));
                            GeoCode cd = shapePoints.interpolate(Integer.parseInt(lower.getBody()), Integer.parseInt(high.getBody()), middle);
                            door.navigationPoint = new GeoPoint(cd.getLatitude(), cd.getLongitude());
                            door.displayPoint = door.navigationPoint;
                            // The first segment with both ends present and standardizable wins;
                            // parity is not checked on this path.
                            return door;
                        }
                    }
                }
            }
        }
        return door;
    }

    private static ShapePoints convertShapePoints(List<TgShapePoint> shapePoints) {
        List<GeoCode> cds = new ArrayList<>();
        // Keeps the input order; a null list throws NullPointerException here.
        for (TgShapePoint sp : shapePoints) {
            cds.add(new GeoCode(sp.getLat(), sp.getLng()));
        }
        return new ShapePoints(cds);
    }

    private static DoorResult locateAddressPoint(String houseNumber, String streetName, String lang, TgStreet street) {
        List<TgAddressPoint> addressPoints = street.getAddressPointList();
        if (CollectionUtils.isEmpty(addressPoints)) {
            return null;
        }
        long streetNameId = getStreetNameId(streetName, street, lang);
        // With a null house number the exact search finds nothing and the first-door fallback is
        // used.
        DoorResult validDoor = getSpecialDoorFromAddressPoint(addressPoints, streetNameId, houseNumber);
        if (validDoor == null) {
            validDoor = getValidDoorFromAddressPoint(addressPoints, streetNameId);
        }
        return validDoor;
    }

    private static DoorResult getSpecialDoorFromAddressPoint(List<TgAddressPoint> addressPoints, long streetNameId, String houseNumber) {
        for (TgAddressPoint ap : addressPoints) {
            List<TgDoor> doors = ap.getDoorList();
            for (TgDoor dr : doors) {
                // Door texts are compared case-insensitively across all address points, and the
                // first match wins regardless of the street name.
                if (houseNumber != null && houseNumber.equalsIgnoreCase(dr.getDoor())) {
                    DoorResult door = new DoorResult();
                    door.door = houseNumber;
                    door.displayPoint = ap.getDisplayPoint();
                    door.navigationPoint = ap.getNavPoint();
                    return door;
                }
            }
        }
        return null;
    }

    private static DoorResult getValidDoorFromAddressPoint(List<TgAddressPoint> addressPoints, long streetNameId) {
        // Only the first address point is consulted, so if it has no doors the result is null even
        // when later points have some.
        if (CollectionUtils.isEmpty(addressPoints.get(0).getDoorList())) {
            return null;
        }
        TgAddressPoint ada = addressPoints.get(0);
        TgDoor dr = ada.getDoorList().get(0);
        DoorResult door = new DoorResult();
        door.door = dr.getDoor();
        door.displayPoint = ada.getDisplayPoint();
        door.navigationPoint = ada.getNavPoint();
        return door;
    }

    private static long getStreetNameId(String streetName, TgStreet street, String lang) {
        List<TgName> streetNames = street.getNameList();
        // -1 serves as the not-found id, and callers compare it directly against range street name
        // ids.
        if (CollectionUtils.isEmpty(streetNames)) {
            return -1;
        }
        for (TgName sts : streetNames) {
            // Name and language must both match, ignoring case, and the first matching entry's id
            // is returned; a null streetName or lang throws NullPointerException once names exist.
            if (streetName.equalsIgnoreCase(sts.getName()) && lang.equalsIgnoreCase(sts.getLanguage())) {
                return sts.getId();
            }
        }
        return -1;
    }
}
