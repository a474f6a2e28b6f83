/*
 * Reverse-geocodes a search location to one street address when no earlier step has produced one.
 * For each street document in the context's doc-id map, it unpacks the address points and door
 * ranges. It then tries the nearest address point, and otherwise scores door ranges by distance,
 * official-name match, side of street and range kind. Candidates excluded by a special-area admin
 * boundary are dropped, and the best of the rest is kept using BestMatchedDoorRange.compareTo. The
 * winner becomes a GeoCodedAddress with a door number interpolated along the range's shape and a
 * street name picked by the range's name id, and it is added to the context.
 */
package com.fenvovel.onboard.search.rgc.commands;

import com.spatial4j.core.distance.DistanceUtils;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.address.common.helper.GisHelper;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.address.common.util.AreaPolygonUtil;
import com.fenvovel.onboard.commons.datatypes.GeoPolygon;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.utils.Doc2RichAddressHelper;
import com.fenvovel.onboard.commons.utils.unpacker.UnPackerFactory;
import com.fenvovel.onboard.index.address.datatype.ShapePoints;
import com.fenvovel.onboard.index.address.datatype.Side;
import com.fenvovel.onboard.index.address.helper.OfficialLanguageHelper;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.onboard.index.address.v2.AddressPoint;
import com.fenvovel.onboard.index.address.v2.DoorRange;
import com.fenvovel.onboard.index.address.v2.util.DoorCollection;
import com.fenvovel.onboard.index.address.v2.util.DoorCollectionsHelper;
import com.fenvovel.onboard.index.address.v2.util.DoorRangePack;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichStreet;
import com.fenvovel.onboard.search.metainfo.GeocodingMetaInfoService;
import com.fenvovel.onboard.search.rgc.RGCUtil;
import com.fenvovel.onboard.search.rgc.datatype.RGCContext;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.rgc.datatype.RGCResponse;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;
import com.fenvovel.onboard.search.searchers.AreaStreetSearcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.lucene.document.Document;

/**
 * pick the best street document for the search location.
 */
public class RGCStreetBuildCommand extends SearchFlowCommand<RGCRequest, RGCContext, RGCResponse> {
    /**
     * Distance tolerance in meters. Two candidates whose distances differ by at most this much are
     * ranked by name, door and range kind rather than by distance. A door range more than this
     * much farther than the current best is not scored at all.
     */
    private static int IGNORE_DISTANCE_LIMIT = 5;
    /**
     * An address point is used only when its distance in meters is below this and below the search
     * limit; otherwise door ranges are tried.
     */
    private static int IGNORE_ADDRESS_POINT_DISTANCE_LIMIT = 20;
    /**
     * A door range from a pack with shape points that is farther than this many meters can still
     * be the match, but it gets no door number.
     */
    private static int IGNORE_DOOR_RANGE_DISTANCE_LIMIT = 40;

    @Override
    protected boolean isSkipped(RequestWrapper<RGCRequest> request, ContextWrapper<RGCContext> context,
            ResponseWrapper<RGCResponse> response) {
        // Runs only while the context holds no address yet, so an address already found by an
        // earlier step is never replaced here.
        return !CollectionUtils.isEmpty(context.getContext().getAddressList());
    }

    @Override
    protected void doExecute(RequestWrapper<RGCRequest> request, ContextWrapper<RGCContext> context,
            ResponseWrapper<RGCResponse> response) throws SearchFlowException {

        // Calculate the distance between the street segment's shape point and search location
        GeoCode searchLocation = new GeoCode(request.getRequest().getSearchLat(), request.getRequest().getSearchLon());
        // Every listed document of every index area is scored. The iteration order of the map and
        // lists decides ties, since a later candidate that compares equal replaces the earlier
        // one.
        Map<IndexArea, List<Integer>> docIdMap = context.getContext().getDocIdMap();

        // Running best over all documents and the document it came from; both must be non-null for
        // an address to be built.
        BestMatchedDoorRange bestMatchedDoorRange = null;
        Document bestStreet = null;
        for (Map.Entry<IndexArea, List<Integer>> entry : docIdMap.entrySet()) {
            for (int docId : entry.getValue()) {
                AreaAddressSearcherFactory.getStreetSearcher();
                Document streetDoc = AreaStreetSearcher.getDocument(entry.getKey(), docId);
                ACCountry country = Doc2RichAddressHelper.getCountry(streetDoc);
                RegionStdCache regionStdCache = StdCacheManager.getRegionCache(country, OfficialLanguageHelper
                        .getOfficialLanguage(country));
                // Door collections are unpacked with the region cache for the document's country
                // and that country's official language.
                List<DoorCollection> doorCollections = UnPackerFactory.getUnPacker().unpackAddressPointsAndDoorRange
                        (streetDoc, regionStdCache);

                // find the best matched address point.
                BestMatchedDoorRange bestMatchedAddressPoint = getBestMatchedAddressPoint(searchLocation,
                        doorCollections, request.getRequest().getRadius_in_meter() * 2, Doc2RichAddressHelper.getStreet
                                (streetDoc));
                // The search limit is twice the request radius, so matches between one and two
                // radii still reach buildGeoCodedAddress, which may then return a city-level
                // address or nothing. Door ranges are consulted only when no address point is
                // close enough.
                if (bestMatchedAddressPoint == null) {
                    bestMatchedAddressPoint = getBestMatchedDoorRange(searchLocation, doorCollections, request
                            .getRequest().getRadius_in_meter() * 2, Doc2RichAddressHelper.getStreet(streetDoc));
                }

                // skip addresses removed by admin boundary
                if (isRemoved(context.getContext(), bestMatchedAddressPoint, request.getRequest())) {
                    // A null candidate is never removed here, so it still reaches the comparison
                    // below.
                    continue;
                }

                // While no best is held, any document takes the best slot, even one with a null
                // candidate, which is why the final check needs a non-null match. Otherwise a
                // non-null candidate replaces the best when it ranks equal or higher, so with the
                // same distance and flags the later document wins.
                if (bestMatchedDoorRange == null || (bestMatchedAddressPoint != null && bestMatchedAddressPoint
                        .compareTo(bestMatchedDoorRange) >= 0)) {
                    bestMatchedDoorRange = bestMatchedAddressPoint;
                    bestStreet = streetDoc;
                }
            }
        }
        // No address is added when no document produced a match, or when buildGeoCodedAddress
        // declines a match beyond the request radius.
        if (bestMatchedDoorRange != null && bestStreet != null) {
            GeoCodedAddress geoCodedAddress = buildGeoCodedAddress(bestMatchedDoorRange, bestStreet, request);
            if (null != geoCodedAddress) {
                context.getContext().addAddress(geoCodedAddress);
            }
        }
    }

    /**
     * get the best door which has the highest priority to set to field in best matched doorRange;
     * <p/>
     * The door priority is as follow:
     * 1. Address point number within the distance limit, ON or not.
     * 2. Actual door range and ON
     * 3. Actual door range and non on
     * 4. Logical door range and ON
     * 5. Logical door range and non on
     * 6. None door range, is on by default.
     */
    private BestMatchedDoorRange getBestMatchedAddressPoint(GeoCode searchLocation, List<DoorCollection>
            doorCollections, double limitDist, RichStreet street) {
        // Stays null when there are no address points or when the nearest one is too far.
        BestMatchedDoorRange bestMatchedDoorRange = null;

        // Maps each point's location back to its point. Two points at the same location keep only
        // the last one put, though both locations stay in the list.
        Map<GeoCode, AddressPoint> addressPointMap = new HashMap<GeoCode, AddressPoint>();
        ShapePoints addressPointLocations = new ShapePoints();

        // 1. one round of get addressPoints from doorCollections
        for (DoorCollection dc : doorCollections) {
            for (AddressPoint point : dc.getAddressPoints().getAllAddressPoints()) {
                // The display point is preferred; the navigation point is used only when no
                // display point exists.
                GeoCode pointLocation = point.getDisplayPoint();
                if (pointLocation == null) {
                    pointLocation = point.getNavPoint();
                }
                addressPointMap.put(pointLocation, point);
                addressPointLocations.getPoints().add(pointLocation);
            }
        }

        // 2. get the closest address point.
        GeoCode closestPoint = addressPointLocations.getClosestPointTo(searchLocation);
        // No address points at all, so the caller falls back to door ranges.
        if (closestPoint == null) {
            return bestMatchedDoorRange;
        }
        AddressPoint closestAddressPoint = addressPointMap.get(closestPoint);

        // 3. check the distance to see if it's valid
        double dist = GisHelper.distance(closestPoint, searchLocation);
        // Both limits apply. With a 5 m radius the search limit is 10 m, so a point 12 m away is
        // rejected even though it is under 20 m.
        if (dist < IGNORE_ADDRESS_POINT_DISTANCE_LIMIT && dist < limitDist) { // not exceed the real distance
            ShapePoints shapePoints = new ShapePoints();
            shapePoints.getPoints().add(closestPoint);
            // The point becomes a one-door range with start and end both set to its house number.
            // Its single-point shape has zero length, so door calculation later yields the house
            // number itself.
            DoorRange doorRange = new DoorRange(closestAddressPoint.getHouseNumber(), closestAddressPoint
                    .getHouseNumber(), shapePoints, closestAddressPoint.getStreetNameId(), closestAddressPoint
                    .getSide(), closestAddressPoint.getParity());
            bestMatchedDoorRange = new BestMatchedDoorRange();
            bestMatchedDoorRange.isON = isONNameId(doorRange.getStreetNameId(), street);
            bestMatchedDoorRange.doorRange = doorRange;
            bestMatchedDoorRange.location = closestPoint;
            bestMatchedDoorRange.distance = dist;
            // An address point always counts as having a door, whatever side of the street it is
            // on.
            bestMatchedDoorRange.hasDoor = true;
        }
        return bestMatchedDoorRange;
    }

    /**
     * Scores every door range in the unpacked packs and returns the highest-ranked one within
     * limitDist, or null. Candidates are filtered against the running best, so a range more than
     * IGNORE_DISTANCE_LIMIT meters farther than the current best is skipped even if it would rank
     * higher on name or door. The result can therefore depend on pack order.
     */
    private BestMatchedDoorRange getBestMatchedDoorRange(GeoCode searchLocation, List<DoorCollection> doorCollections,
            double limitDist, RichStreet street) {
        BestMatchedDoorRange bestMatchedDoorRange = null;

        List<DoorRangePack> doorRangePacks = DoorCollectionsHelper.getDoorRangePacks(doorCollections); //Already Std

        for (DoorRangePack pack : doorRangePacks) {
            // Packs without a shared shape are scored range by range, each on its own shape. Such
            // ranges are treated as official-name matches without checking their name id.
            if (pack.getShapePoints() == null || CollectionUtils.isEmpty(pack.getShapePoints().getPoints())) {
                for (DoorRange doorRange : pack.getAllDoorRanges()) {
                    BestMatchedDoorRange m = new BestMatchedDoorRange();
                    m.isON = true;
                    m.doorRange = doorRange;
                    m.location = doorRange.getShapePoints().minDistPointTo(searchLocation);
                    m.distance = GisHelper.distance(m.location, searchLocation);
                    // Example: with the best at 8 m, a range at 12 m is still scored, while one at
                    // 14 m is skipped.
                    if (m.distance <= limitDist && (bestMatchedDoorRange == null || m.distance <= bestMatchedDoorRange
                            .distance + IGNORE_DISTANCE_LIMIT)) {
                        // A zero range has no door number to interpolate.
                        if (doorRange.isZero()) {
                            m.hasDoor = false;
                        } else {
                            Side side = getSide(doorRange.getShapePoints(), searchLocation);
                            // A door applies when the location lies on the range's side, or when
                            // either side is undetermined: within 3 m of the line, or unspecified
                            // on the range.
                            m.hasDoor = (side == doorRange.getSide()) || (side == Side.Default) || (doorRange
                                    .getSide() == Side.Default);
                        }
                        // Strictly greater is needed, so among equal candidates the first one
                        // found is kept.
                        if (bestMatchedDoorRange == null || m.compareTo(bestMatchedDoorRange) > 0) {
                            bestMatchedDoorRange = m;
                        }
                    }
                }
            } else {
                // Packs with a shape are measured once, from the shape point nearest the search
                // location, and all their ranges share that location and distance.
                GeoCode minDoorRangeLocation = pack.getShapePoints().minDistPointTo(searchLocation);
                double dist = GisHelper.distance(minDoorRangeLocation, searchLocation);
                if (dist <= limitDist && (bestMatchedDoorRange == null || dist <= bestMatchedDoorRange.distance +
                        IGNORE_DISTANCE_LIMIT)) {
                    // Actual ranges are preferred. Logical ranges are used only when there are no
                    // actual ones, and none-type ranges only when both are empty.
                    List<DoorRange> doorRanges = pack.getAllActualDoorRanges();
                    if (CollectionUtils.isEmpty(doorRanges)) {
                        doorRanges = pack.getAllLogicalDoorRanges();
                    }

                    if (CollectionUtils.isEmpty(doorRanges)) {
                        doorRanges = pack.getAllNoneDoorRanges();
                    }
                    if (CollectionUtils.isNotEmpty(doorRanges)) {
                        for (DoorRange mdr : doorRanges) {
                            BestMatchedDoorRange mb = new BestMatchedDoorRange();
                            mb.location = minDoorRangeLocation;
                            mb.distance = dist;
                            mb.doorRange = mdr;
                            mb.isON = isONNameId(mdr.getStreetNameId(), street);
                            // Beyond 40 m the range can still match the street, but no door number
                            // is produced.
                            if (mdr.isZero() || dist > IGNORE_DOOR_RANGE_DISTANCE_LIMIT) {
                                mb.hasDoor = false;
                            } else {
                                Side side = getSide(mdr.getShapePoints(), searchLocation);
                                mb.hasDoor = ((side == mdr.getSide()) || (side == Side.Default) || (mdr.getSide() ==
                                        Side.Default));
                            }
                            if (bestMatchedDoorRange == null || mb.compareTo(bestMatchedDoorRange) > 0) {
                                bestMatchedDoorRange = mb;
                            }
                            // Once a range on an official name with a door is found, the rest of
                            // this pack is not examined.
                            if (mb.hasDoor && mb.isON) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        return bestMatchedDoorRange;
    }

    /**
     * True when nameId equals the string form of the id of one of the street's official names; a
     * null nameId never matches.
     */
    private boolean isONNameId(String nameId, RichStreet richStreet) {
        for (RichName richName : richStreet.getOfficialNames()) {
            if (String.valueOf(richName.getId()).equals(nameId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * set door and street name
     *
     * @param geoCodedAddress
     * @param matchedDoorRange
     * @param richAddress
     * @param regionStdCache
     * @param languages
     */
    private void setDoorAndStreetName(GeoCodedAddress geoCodedAddress, BestMatchedDoorRange matchedDoorRange,
            RichAddress richAddress, RegionStdCache regionStdCache, List<ACLanguage> languages) {
        RichStreet richStreet = richAddress.getStreet();
        DoorRange doorRange = matchedDoorRange.doorRange;

        // The door is interpolated at the address's location, which is the matched location, along
        // the range's shape. The standardized door goes to the address and the raw one to the rich
        // address.
        if (matchedDoorRange.hasDoor) {
            String door = calculateDoor(doorRange.getShapePoints(), doorRange.getStart(), doorRange.getEnd(),
                    geoCodedAddress.getLocation(), doorRange.getParity());

            geoCodedAddress.getAddress().setDoor(regionStdCache.getStdDoorNumber(door));

            richAddress.setDoor(door);
        }
        geoCodedAddress.setRt(doorRange.getRoadType());
        // With a name id, the street name comes from the first display language, in list order,
        // that has a name with that id. If no language has one, the street is left as it was.
        if (StringUtils.isNotEmpty(doorRange.getStreetNameId())) {
            for (ACLanguage language : languages) {
                if (CollectionUtils.isEmpty(richStreet.getNames(language.getLanguage()))) {
                    continue;
                }
                for (RichName name : richStreet.getNames(language.getLanguage())) {
                    if (doorRange.getStreetNameId().equals(String.valueOf(name.getId()))) {
                        geoCodedAddress.getAddress().setStreet(regionStdCache.getStdStreet(name.getName()));
                        return;
                    }
                }
            }
        } else if (matchedDoorRange.hasDoor) {
            // Without a name id the door is computed again, and the rich address also takes the
            // range's road type.
            String door = calculateDoor(doorRange.getShapePoints(), doorRange.getStart(), doorRange.getEnd(),
                    geoCodedAddress.getLocation(), doorRange.getParity());

            geoCodedAddress.getAddress().setDoor(regionStdCache.getStdDoorNumber(door));

            richAddress.setDoor(door);

            richAddress.setRt(doorRange.getRoadType());

        }
    }

    /**
     * Turns a range's start and end strings into one door. Numeric bounds are interpolated along
     * the shape, equal non-numeric bounds give that value, and unequal ones are joined by a dash,
     * e.g. "12A" and "12C" give "12A-12C".
     */
    private String calculateDoor(ShapePoints shapePoints, String start, String end, GeoCode referencePoint, Parity
            parity) {
        String div = "-";
        if (StringUtils.isNumeric(start) && StringUtils.isNumeric(end)) {
            return calculateDoor(shapePoints, NumberUtils.toInt(start), NumberUtils.toInt(end), referencePoint, parity);
        } else if (start == null && end == null) {
            return "";
        } else if (start.equals(end)) {
            return start;
        } else {
            return start + div + end;
        }
    }

    /**
     * Estimates the door number at referencePoint from how far along the shape it lies, as a
     * fraction of the shape's total length.
     */
    private String calculateDoor(ShapePoints shapePoints, int start, int end, GeoCode referencePoint, Parity parity) {
        double segmentDist = shapePoints.distance();
        // A zero-length shape, such as a single address point, has nowhere to interpolate, so the
        // start number is returned.
        if (segmentDist == 0.0D) {
            return String.valueOf(start);
        }
        double minDist = 1.7976931348623157E308D;
        int closeIndex = 0;
        // First the nearest vertex is found. Then the segment on either side of it that passes
        // closer to the point is chosen, and startIndex becomes the vertex where that segment
        // begins.
        for (int i = 0; i < shapePoints.size(); ++i) {
            double dist = GisHelper.distance(shapePoints.getPoints().get(i), referencePoint);
            if (dist < minDist) {
                minDist = dist;
                closeIndex = i;
            }
        }
        int startIndex = 0;
        if (closeIndex > 0) {
            GeoCode onSegmentPoint = GisHelper.getClosestPointOnSegment(shapePoints.getPoints().get(closeIndex - 1),
                    shapePoints.getPoints().get(closeIndex), referencePoint);
            minDist = GisHelper.distance(onSegmentPoint, referencePoint);
            startIndex = closeIndex - 1;
        }
        if (closeIndex + 1 < shapePoints.size()) {
            GeoCode onSegmentPoint = GisHelper.getClosestPointOnSegment(shapePoints.getPoints().get(closeIndex),
                    shapePoints.getPoints().get(closeIndex + 1), referencePoint);
            double dist = GisHelper.distance(onSegmentPoint, referencePoint);
            if (dist < minDist) {
                startIndex = closeIndex;
            }
        }
        // Distance along is the shape length up to vertex startIndex plus the straight line from
        // that vertex to the point. Example: a 100 m two-point shape numbered 1 to 99, odd parity,
        // with the point 25 m from its first vertex, gives ratio 0.25 and 1 + 98 × 0.25 = 25.5.
        // That rounds to 26 and is raised to 27.
        segmentDist = shapePoints.subShapePoints(0, startIndex).distance() + GisHelper.distance(referencePoint,
                shapePoints.getPoints().get(startIndex));
        if (segmentDist == 0.0D) {
            return String.valueOf(start);
        }

        return String.valueOf(getInterpolateNumber(start, end, segmentDist / shapePoints.distance(), parity));
    }

    /**
     * Decides which side of the shape referencePoint lies on, using the segment that passes
     * closest to it, chosen as in calculateDoor. Latitude and longitude are treated as plane
     * coordinates.
     */
    private Side getSide(ShapePoints shapePoints, GeoCode referencePoint) {
        int closeIndex = 0;
        double minDist = 1.7976931348623157E308D;
        GeoCode onSegmentPoint = null;
        for (int i = 0; i < shapePoints.size(); ++i) {
            double dist = GisHelper.distance(referencePoint, shapePoints.getPoints().get(i));
            if (dist < minDist) {
                minDist = dist;
                closeIndex = i;
            }
        }
        // With a single shape point both ends are the same vertex, so the cross product below is
        // zero and Default is returned.
        int x1 = closeIndex;
        int x2 = closeIndex;
        if (closeIndex > 0) {
            onSegmentPoint = GisHelper.getClosestPointOnSegment(shapePoints.getPoints().get(closeIndex - 1),
                    shapePoints.getPoints().get(closeIndex), referencePoint);
            minDist = GisHelper.distance(onSegmentPoint, referencePoint);

            x1 = closeIndex - 1;
            x2 = closeIndex;
        }
        if (closeIndex + 1 < shapePoints.size()) {
            onSegmentPoint = GisHelper.getClosestPointOnSegment(shapePoints.getPoints().get(closeIndex),
                    shapePoints.getPoints().get(closeIndex + 1), referencePoint);
            double dist = GisHelper.distance(onSegmentPoint, referencePoint);
            if (dist < minDist) {
                x1 = closeIndex;
                x2 = closeIndex + 1;
            }
        }
        GeoCode segmentStart = shapePoints.getPoints().get(x1);
        GeoCode segmentEnd = shapePoints.getPoints().get(x2);
        // Cross product of the segment direction with the vector to the point. For a segment
        // heading north and a point east of it the value is positive, giving Right.
        double direction = (segmentEnd.getLatitude() - segmentStart.getLatitude()) * (referencePoint.getLongitude() -
                segmentStart.getLongitude()) - (segmentEnd.getLongitude() - segmentStart.getLongitude()) * (
                referencePoint.getLatitude() - segmentStart.getLatitude());
        int sign = Double.compare(direction, 0.0D);

        if (sign != 0) {
            // Perpendicular distance in degrees, converted to meters with the equatorial radius.
            // Points under 3 m from the line are treated as on it and get Default.
            double distance = Math.abs(direction) / Math.sqrt(Math.pow(segmentEnd.getLatitude() - segmentStart
                    .getLatitude(), 2.0D) + Math.pow(segmentEnd.getLongitude() - segmentStart.getLongitude(), 2.0D));
            // earth equatorial radius in meters
            distance = DistanceUtils.degrees2Dist(distance, 6378137.0D);
            if (distance < 3) {
                return Side.Default;
            } else if (sign > 0) {
                return Side.Right;
            } else {
                return Side.Left;
            }
        }

        return Side.Default;
    }

    /**
     * Linear interpolation between start and end, rounded half up, then raised by one when its
     * parity disagrees with the range's. For 26, E keeps 26 and O gives 27; any other parity keeps
     * the rounded value.
     */
    private int getInterpolateNumber(int start, int end, double ratio, Parity parity) {
        long i = Math.round(start + (end - start) * ratio);

        if (parity == Parity.E) {
            if ((i % 2L != 0L)) {
                return (int) i + 1;
            } else {
                return (int) i;
            }
        } else if (parity == Parity.O) {
            if (i % 2L != 0L) {
                return (int) i;
            } else {
                return (int) i + 1;
            }
        } else {
            return (int) i;
        }
    }

    /**
     * create GeoCodeAddress
     */
    private GeoCodedAddress buildGeoCodedAddress(BestMatchedDoorRange matchedDoorRange, Document document,
            RequestWrapper<RGCRequest> request) {

        // Rich address fields come from the chosen street document, and the matched range's road
        // type is copied onto it.
        RichAddress richAddress = Doc2RichAddressHelper.getRichAddress(document);
        richAddress.setRt(matchedDoorRange.doorRange.getRoadType());
        ACCountry country = richAddress.getCountry();
        RegionStdCache regionStdCache = StdCacheManager.getRegionCache(country, OfficialLanguageHelper
                .getOfficialLanguage(country));

        GeoCodedAddress geoCodedAddress = new GeoCodedAddress();
        geoCodedAddress.setRichAddress(richAddress);
        geoCodedAddress.setId(richAddress.getId());
        geoCodedAddress.setLocation(matchedDoorRange.location);
        geoCodedAddress.setDistance(matchedDoorRange.distance);

        // Display languages follow the request locale and the country. They also fix the order in
        // which setDoorAndStreetName looks for the street name.
        List<ACLanguage> languages = RGCUtil.getDisplayLanguages(request.getRequest().getLocale(), richAddress
                .getCountry());
        StdAddress address = new StdAddress(richAddress, null, languages, request.getRequest()
                .getAddressDataSources());
        // Matches up to twice the radius were accepted, so this handles one past the radius
        // itself, e.g. a 70 m match with a 50 m radius. Such a match is dropped entirely in
        // countries with reverse-geocoding admin boundary levels. Elsewhere it is reported as a
        // city-level address with no street, locality or door.
        if (matchedDoorRange.distance > request.getRequest().getRadius_in_meter()) {
            if (CollectionUtils.isNotEmpty(GeocodingMetaInfoService.getRgcAdminBoundaryLevels(country))) {
                return null;
            } else {
                address.setType(AddressType.CITY.toString());
                address.setStreet(null);
                address.setLocality(null);
                address.setDoor(null);
                geoCodedAddress.setAddress(address);
                geoCodedAddress.setAddressType(AddressType.CITY);
            }
        } else {
            // Within the radius the address is street-level and takes its door and street name
            // from the match.
            geoCodedAddress.setAddressType(AddressType.STREET);
            geoCodedAddress.setAddress(address);
            geoCodedAddress.setRt(matchedDoorRange.doorRange.getRoadType());
            setDoorAndStreetName(geoCodedAddress, matchedDoorRange, richAddress, regionStdCache, languages);
        }
        return geoCodedAddress;
    }

    /**
     * return true if geocodedAddress is removed by admin boundary.
     *
     * @param context remember if at special area will affect the result.
     */
    private boolean isRemoved(RGCContext context, BestMatchedDoorRange bestMatchedDoorRange, RGCRequest request) {
        // Nothing is removed unless the context carries a special-area boundary and there is a
        // candidate location to test.
        boolean isRemoved = false;
        GeoPolygon specialAreaPolygon = context.getSpecialAreaAdminBoundary();
        if (specialAreaPolygon != null) {
            if(bestMatchedDoorRange != null) {
                boolean isInBoundary = AreaPolygonUtil.getInstance().isInBoundary(
                        bestMatchedDoorRange.location.getLatitude(),
                        bestMatchedDoorRange.location.getLongitude(), specialAreaPolygon);

                // Inside the special area only candidates inside the boundary survive; outside it,
                // candidates inside the boundary are removed.
                boolean isInSpecialArea = context.isInSpecialArea();
                // boundary will remove any result outside it or inside.
                if (isInSpecialArea) {
                    if (!isInBoundary) {
                        isRemoved = true;
                    }
                } else {
                    if (isInBoundary) {
                        isRemoved = true;
                    }
                }
            }
        }
        return isRemoved;
    }

    /**
     * One scored candidate: the range (a one-door range for an address point), the location used,
     * its distance in meters, whether its name id is an official name, and whether it yields a
     * door number. A greater value is the better match.
     */
    class BestMatchedDoorRange implements Comparable<BestMatchedDoorRange> {
        DoorRange doorRange;
        double distance;
        GeoCode location;

        boolean isON;
        boolean hasDoor;

        @Override
        public int compareTo(BestMatchedDoorRange o) {
            // When distances differ by at most 5 m, an official-name match wins, then having a
            // door, then, when both have doors, an actual range over a non-actual one. Otherwise,
            // or if all these tie, the nearer one is greater. Example: a non-ON candidate at 10 m
            // loses to an ON one at 13 m but beats an ON one at 16 m.
            if (Double.compare(Math.abs(distance - o.distance), IGNORE_DISTANCE_LIMIT) <= 0) {
                if (isON != o.isON) {
                    return isON ? 1 : -1;
                } else if (hasDoor != o.hasDoor) {
                    return hasDoor ? 1 : -1;
                } else if (hasDoor && (doorRange.isActual() != o.doorRange.isActual())) {
                    return doorRange.isActual() ? 1 : -1;
                }
            }
            return Double.compare(o.distance, distance);
        }
    }
}
