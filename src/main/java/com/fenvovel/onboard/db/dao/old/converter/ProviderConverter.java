/*
 * Turns geocoding source records into the Tg model objects used for address indexing. An address
 * record becomes a TgStreet holding its names, cross streets, door-range segments, address points,
 * doors, geohashes and admin names. Door numbers are normalised through per-country, per-language
 * RegionStdCache instances. An admin-center record becomes a TgAdminCenter whose geohash set
 * combines cells from its boundary polygons with geohashes of streets that match its city, state
 * or county. Those street geohashes come from searching a street Lucene index found through
 * InformationCacher and opened through SearcherCache. All state lives in those external caches,
 * and every method here is static.
 */
package com.fenvovel.onboard.db.dao.old.converter;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.lucene.core.builder.query.CountyQueryBuilder;
import com.fenvovel.lucene.core.builder.query.StateQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.GeoPolygon;
import com.fenvovel.onboard.commons.datatypes.GeoPolyline;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexAreaFilter;
import com.fenvovel.onboard.commons.utils.AddressNameAttribute;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.NumberUtil;
import com.fenvovel.onboard.commons.utils.geohash.GeoHashUtils;
import com.fenvovel.onboard.db.model.TgAddressPoint;
import com.fenvovel.onboard.db.model.TgAdmin;
import com.fenvovel.onboard.db.model.TgAdminCenter;
import com.fenvovel.onboard.db.model.TgAdminLevel;
import com.fenvovel.onboard.db.model.TgAdminType;
import com.fenvovel.onboard.db.model.TgCrossStreet;
import com.fenvovel.onboard.db.model.TgDoor;
import com.fenvovel.onboard.db.model.TgDoorRange;
import com.fenvovel.onboard.db.model.TgMaskValue;
import com.fenvovel.onboard.db.model.TgName;
import com.fenvovel.onboard.db.model.TgNameForm;
import com.fenvovel.onboard.db.model.TgNameType;
import com.fenvovel.onboard.db.model.TgPoint;
import com.fenvovel.onboard.db.model.TgRange;
import com.fenvovel.onboard.db.model.TgRange.Segment;
import com.fenvovel.onboard.db.model.TgRichPostalCode;
import com.fenvovel.onboard.db.model.TgShapePoint;
import com.fenvovel.onboard.db.model.TgStreet;
import com.fenvovel.onboard.db.model.TgTranslatedName;
import com.fenvovel.onboard.db.model.UpdateStatus;
import com.fenvovel.onboard.incremental.SpaceInfo;
import com.fenvovel.onboard.incremental.util.SpaceInfoUtil;
import com.fenvovel.onboard.index.address.datatype.ShapePoints;
import com.fenvovel.onboard.index.address.datatype.Side;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.index.address.db.admin.InformationCacher;
import com.fenvovel.onboard.index.address.db.admin.cache.SearcherCache;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.helper.StreetRegionConfigHelper;
import com.fenvovel.search.commons.types.Product;
import com.fenvovel.search.cose.common.utils.lucene.DocIdsCollector;
import com.fenvovel.search.geocoding.db.api.TnGeoProduct;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAddressPoint;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRange;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRangeSegment;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRangeUnit;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBNameType;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBPoint;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBSide;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBTransName;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminCenterRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminLevel;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminType;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoObject;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoXStreetRecord;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.spatial.prefix.tree.Cell;
import org.postgis.Point;

/**
 * Holds only static members and has no subclass behaviour of its own, so callers use it through
 * static calls, for example ProviderConverter.convertTnGeoAddressToTgStreet(record, context).
 */
public abstract class ProviderConverter {
    private static Logger logger = Logger.getLogger(ProviderConverter.class);

    /**
     * Boundary geohashes are generated at both of these precisions and merged, so an admin center
     * carries 5-character cells and the coarser 4-character cells that contain them.
     */
    private static final int GEOHASH_5 = 5;
    private static final int GEOHASH_4 = 4;
    /**
     * The pair (90, 180) marks a navigation point as unusable: when both coordinates match
     * exactly, address point conversion falls back to the display point.
     */
    private static final double INVALID_LAT = 90;
    private static final double INVALID_LON = 180;

    /**
     * Builds the full street view of an address record, starting from a fresh TgStreet and filling
     * each part through the converters below. A null record yields an empty TgStreet rather than
     * null, so callers never need a null check on the result.
     */
    public static TgStreet convertTnGeoAddressToTgStreet(TnGeoAddressRecord tngeo, IndexingContext context) {
        TgStreet tgStreet = new TgStreet();

        if (tngeo != null) {
            tgStreet.setAcCountry(getACCountry(tngeo));
            tgStreet.setId(getId(tngeo));
            tgStreet.setNameList(convertTnGeoAddressToTgNames(tngeo));
            tgStreet.setCrossStreetList(convertTnGeoAddressToTgCrossStreets(tngeo));
            // This list is the flat form of every accepted segment. The same segments are built
            // again, grouped per range unit, inside the door range list set below.
            tgStreet.setRangeSegmentList(convertTnGeoAddressToTnRangeSegment(tngeo, context));

            tgStreet.setDoorList(convertTnGeoAddessToTgDoors(tngeo));
            // Combines 7-character cells of address points that have a door with the cells crossed
            // by each door range's shape line.
            tgStreet.setGeohashSet(getStreetGeoHashSets(tngeo));

            tgStreet.setAddressPointList(convertTnGeoAddressToTgAddressPoints(tngeo));
            tgStreet.setDoorRangeList(convertTnGeoAddressToTgDoorRanges(tngeo, context));
            tgStreet.setPostalCode(tngeo.getPostalCode());
            tgStreet.setRichPostalCodeList(convertTnGeoAddressToTgRichPostalCode(tngeo));
            tgStreet.setRichPostalCodeLatList(convertTnGeoAddressToTgRichPostalCodeLat(tngeo));

            // The neighbourhood list is only replaced when at least one named neighbourhood
            // exists, so an empty source keeps whatever default TgStreet holds.
            List<TgAdmin> neighbourhoodTgAdmins = getTgAdminList(tngeo.getNeighbourhood());
            if (CollectionUtils.isNotEmpty(neighbourhoodTgAdmins)) {
                tgStreet.setNeighbourhoodList(neighbourhoodTgAdmins);
            }

            // All state admins are merged into one TgAdmin that carries every state name, so
            // vendor keys of the individual state records are not kept.
            List<TgAdmin> stateTgAdmins = getTgAdminList(tngeo.getStateNames());
            if (CollectionUtils.isNotEmpty(stateTgAdmins)) {
                TgAdmin admin = new TgAdmin();
                List<TgName> list = new ArrayList<>();
                for (TgAdmin tgAdmin : stateTgAdmins) {
                    list.addAll(tgAdmin.getNameList());
                }
                admin.setNameList(list);
                tgStreet.setState(admin);
            }

            // Only the first named country record is kept as the street's country.
            List<TgAdmin> countryTgAdmins = getTgAdminList(tngeo.getCountryNames());
            if (CollectionUtils.isNotEmpty(countryTgAdmins)) {
                tgStreet.setCountry(countryTgAdmins.get(0));
            }

            // Unlike neighbourhood, these lists are assigned even when empty, because
            // getTgAdminList never returns null.
            tgStreet.setCityList(getTgAdminList(tngeo.getCityNames()));
            tgStreet.setLocalityList(getTgAdminList(tngeo.getLocality()));
            tgStreet.setPostalCode(tngeo.getPostalCode());
            tgStreet.setCountyList(getTgAdminList(tngeo.getCountyNames()));
            // The record's update status travels with the street so incremental indexing can tell
            // what changed.
            tgStreet.setStatus(getUpdateStatus(tngeo));
        }

        return tgStreet;
    }

    /**
     * Maps the record status by lowercasing its enum constant name and handing it to
     * UpdateStatus.parse. A missing status stays null.
     */
    private static UpdateStatus getUpdateStatus(TnGeoObject tnGeoObject) {
        return tnGeoObject.getStatus() == null ? null :
                UpdateStatus.parse(tnGeoObject.getStatus().name().toLowerCase());
    }

    /**
     * Builds one TgAdmin per admin record, each holding a single converted name and the record's
     * vendor key. A null or empty input returns an empty list.
     */
    private static List<TgAdmin> getTgAdminList(List<TnGeoAdminRecord> tnGeoAdminRecords) {
        List<TgAdmin> tgAdminList = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(tnGeoAdminRecords)) {
            for (TnGeoAdminRecord record : tnGeoAdminRecords) {
                TGDBAttributeName tngeoName = record.getName();
                List<TgName> tgNames = new ArrayList<>();
                // A record without a name is skipped entirely, so the result can be shorter than
                // the input.
                if (tngeoName != null) {
                    tgNames.add(setTgName(tngeoName));

                    TgAdmin tgAdmin = new TgAdmin();
                    tgAdmin.setNameList(tgNames);
                    tgAdmin.setVendorKey(record.getVendorKey());
                    tgAdminList.add(tgAdmin);
                }
            }
        }
        return tgAdminList;
    }

    /**
     * A lighter form of the street conversion that fills only country, id, address points, door
     * ranges and status. It suits callers that need door data without names, admins or geohashes.
     */
    public static TgStreet convertTnGeoAddressToAddressPointAndDoorRange(TnGeoAddressRecord tngeo, IndexingContext context) {
        TgStreet tgStreet = new TgStreet();

        if (tngeo != null) {
            tgStreet.setAcCountry(getACCountry(tngeo));
            tgStreet.setId(getId(tngeo));
            tgStreet.setAddressPointList(convertTnGeoAddressToTgAddressPoints(tngeo));
            tgStreet.setDoorRangeList(convertTnGeoAddressToTgDoorRanges(tngeo, context));
            tgStreet.setStatus(getUpdateStatus(tngeo));
        }

        return tgStreet;
    }

    /**
     * Converts the official and alternative names of the record.
     */
    public static List<TgName> convertTnGeoAddressToTgNames(TnGeoAddressRecord tngeo) {
        // Official names come first and alternative names follow. Copying into a new list keeps
        // the record's own official-name list from being extended.
        List<TgName> names = new ArrayList<>();

        List<TGDBAttributeName> nameList = new ArrayList<>(tngeo.getOfficialNames());
        nameList.addAll(tngeo.getAlternativeNames());
        if (CollectionUtils.isNotEmpty(nameList)) {
            for (TGDBAttributeName name : nameList) {
                names.add(setTgName(name));
            }
        }
        return names;
    }

    /**
     * Copies form, text, language code and name type from the source name. The form is matched by
     * its value and the type by its enum constant name.
     */
    private static TgName setTgName(TGDBAttributeName tngeoAttName) {
        TgName attName = new TgName();
        attName.setForm(TgNameForm.getTgNameForm(tngeoAttName.getForm().getValue()));
        attName.setName(tngeoAttName.getName());
        attName.setLanguage(tngeoAttName.getLanguage().getLanguage());
        attName.setNameType(TgNameType.valueOf(tngeoAttName.getType().name()) == null ? TgNameType.AN :
                TgNameType.valueOf(tngeoAttName.getType().name()));

        // Each translation keeps its text and the name of its language-code constant.
        List<TGDBTransName> transNames = getTransName(tngeoAttName);
        List<TgTranslatedName> translatedNames = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(transNames)) {
            for (TGDBTransName transName : transNames) {
                TgTranslatedName translatedName = new TgTranslatedName();
                translatedName.setName(transName.getTransName());
                translatedName.setLanguage(transName.getLangCode().name());
                translatedNames.add(translatedName);
            }

            // The translation list is only set when translations exist, so a name without them
            // keeps the TgName default.
            attName.setTransNameList(translatedNames);
        }

        return attName;
    }

    public static List<TGDBTransName> getTransName (TGDBAttributeName tngeoAttName) {
        return tngeoAttName.getTransNames();
    }

    /**
     * Creates one TgCrossStreet per entry of the intersection map, keyed by the crossing street's
     * id. Each one holds every intersection point with that street as a latitude/longitude pair.
     */
    private static List<TgCrossStreet> convertTnGeoAddressToTgCrossStreets(TnGeoAddressRecord tngeo) {
        List<TgCrossStreet> crossStreetsList = new ArrayList<>();

        for (Map.Entry<BigDecimal, Set<TGDBPoint>> entry : tngeo.getIntersectedPointsMap().entrySet()) {
            List<TgPoint> tgPoints = new ArrayList<>();
            TgCrossStreet tgCrossStreet = new TgCrossStreet();
            for (TGDBPoint tngeoPoint : entry.getValue()) {
                TgPoint point = new TgPoint();
                point.setLat(tngeoPoint.getPoint().getLatitude());
                point.setLng(tngeoPoint.getPoint().getLongitude());
                tgPoints.add(point);
            }
            tgCrossStreet.setCrossPointList(tgPoints);
            // BigDecimal.longValue drops any fractional part of the key.
            tgCrossStreet.setId(entry.getKey().longValue());
            crossStreetsList.add(tgCrossStreet);
        }

        // set name list for crossStreetList.
        if (CollectionUtils.isNotEmpty(crossStreetsList)) {
            // Names are pooled from every cross-street record, official then alternative. That
            // single list object is then given to every cross street, so all of them share the
            // same names. Nothing is pooled when no intersection exists.
            List<TgName> nameList = new ArrayList<>();
            for (TnGeoXStreetRecord tnGeoXStreetRecord : tngeo.getxStreetRecords()) {
                List<TGDBAttributeName> cloneNameList = new ArrayList<>(tnGeoXStreetRecord.getOfficialNames());
                cloneNameList.addAll(tnGeoXStreetRecord.getAlternativeNames());
                if (CollectionUtils.isNotEmpty(cloneNameList)) {
                    for (TGDBAttributeName name : cloneNameList) {
                        // Names without a language are left out of the pool.
                        if (name.getLanguage() == null) {
                            continue;
                        }
                        nameList.add(setTgName(name));
                    }
                }
            }

            if (CollectionUtils.isNotEmpty(nameList)) {
                for (TgCrossStreet crossStreet : crossStreetsList) {
                    crossStreet.setNameList(nameList);
                }
            }
        }
        return crossStreetsList;
    }

    /**
     * Flattens every door range of the record into one list of range segments, dropping the ones
     * setTgRangeSegment rejects.
     */
    private static List<Segment> convertTnGeoAddressToTnRangeSegment(TnGeoAddressRecord tngeo, IndexingContext context) {
        List<Segment> segmentList = new ArrayList<>();
        TgRange.Segment segment;
        RegionStdCache regionStdCache;
        List<TGDBDoorRange> doorRangeList = tngeo.getDoorRangeList();
        if (CollectionUtils.isNotEmpty(doorRangeList)) {

            for (TGDBDoorRange doorRange : doorRangeList) {
                for (TGDBDoorRangeUnit doorRangeUnit : doorRange.getDoorRangeUnits()) {
                    // The standardisation cache depends on the unit's language, so it is looked up
                    // again for each range unit.
                    regionStdCache = StdCacheManager.getRegionCache(getACCountry(tngeo), doorRangeUnit.getLanguage());
                    // Plain, logic and actual segments are appended in that order, and all three
                    // kinds get the same conversion.
                    List<TGDBDoorRangeSegment> tgDoorRangeSegmentList = new ArrayList<>(doorRangeUnit.getSegments());
                    tgDoorRangeSegmentList.addAll(doorRangeUnit.getLogicSegments());
                    tgDoorRangeSegmentList.addAll(doorRangeUnit.getActualSegments());
                    for (TGDBDoorRangeSegment rangeSegment : tgDoorRangeSegmentList) {
                        segment = setTgRangeSegment(rangeSegment, regionStdCache, getId(tngeo));
                        if (segment != null) {
                            segmentList.add(segment);
                        }
                    }
                }
            }
        }

        return segmentList;
    }

    /**
     * Converts one source segment into a TgRange.Segment. Door text is normalised and its
     * standardised numeric body is checked, and unknown parity is resolved from both ends. It
     * returns null for a span wider than 100000.
     */
    private static Segment setTgRangeSegment(TGDBDoorRangeSegment tngeoRangeSegment, RegionStdCache regionStdCache, long id) {
        TgRange range = new TgRange();
        Segment segment = range.new Segment();

        // A missing end, or one written as the text "null", becomes "0" so the number parsing
        // below has a value.
        String start = isNullDoor(tngeoRangeSegment.getStart()) ? "0" : tngeoRangeSegment.getStart();
        String end = isNullDoor(tngeoRangeSegment.getEnd()) ? "0" : tngeoRangeSegment.getEnd();

        // In the CN region the raw start and end are replaced by the first number found in them.
        // This bypasses the "0" default above.
        if (Region.is(Region.CN)) {
            start = NumberUtil.extractFirstNumber(tngeoRangeSegment.getStart());
            end = NumberUtil.extractFirstNumber(tngeoRangeSegment.getEnd());
        }

        // The standardised door body is parsed as a long. A body that is not a plain integer makes
        // Long.parseLong throw NumberFormatException, which propagates to the caller.
        long startValue = Long.parseLong(regionStdCache.getStdDoorNumber(start).getBody());
        long endValue = Long.parseLong(regionStdCache.getStdDoorNumber(end).getBody());

        // Example: start "10" and end "200010" give a span of 200000, so the segment is logged and
        // dropped. A span of exactly 100000 is kept.
        if (Math.abs(endValue - startValue) > 100000) {
            logger.warn("Get too large range, will ignore the range, Doc id : " + id + ", door range is : " + start + "--" + end);
            return null;
        }

        segment.setStart(start);
        segment.setEnd(end);
        segment.setFormat(tngeoRangeSegment.getFormat());
        segment.setLevel(tngeoRangeSegment.getLevel().name());

        // Parity is matched by the source parity's constant name.
        Parity parity = Parity.parse(tngeoRangeSegment.getParity().name());

        // When parity is unknown (U), it is derived from both ends. For "12" to "40" both bodies
        // are even, so it becomes E. For "11" to "39" both are odd, so it becomes O. For "11" to
        // "40" they differ and it stays U.
        if (parity == Parity.U) {

            Door frDoor = regionStdCache.getStdDoorNumber(start);
            Door toDoor = regionStdCache.getStdDoorNumber(end);

            // NumberUtils.toInt returns 0 for a body it cannot parse, so such a door counts as
            // even here.
            int frValue = NumberUtils.toInt(frDoor.getBody()) % 2;
            int toValue = NumberUtils.toInt(toDoor.getBody()) % 2;
            if (frValue == toValue) {
                if (frValue == 0) {
                    parity = Parity.E;
                } else {
                    parity = Parity.O;
                }
            }
        }

        segment.setParity(parity);;
        segment.setSide(tngeoRangeSegment.getSide().toString());
        return segment;
    }

    /**
     * Treats both a real null and the literal text "null", in any letter case, as no door.
     */
    private static boolean isNullDoor(String text) {
        return text == null || "null".equalsIgnoreCase(text);
    }

    /**
     * Maps LEFT and RIGHT to the matching Side, and any other source side to Side.Default.
     */
    private static Side getSide(TGDBSide tngeoSide) {
        Side side;
        switch (tngeoSide) {
            case LEFT:
                side = Side.Left;
                break;
            case RIGHT:
                side = Side.Right;
                break;
            default:
                side = Side.Default;
        }
        return side;
    }

    /**
     * Collects the street's geohash cells at precision 7 from two sources: address points and door
     * range shape lines.
     */
    private static Set<String> getStreetGeoHashSets(TnGeoAddressRecord tngeo) {
        Set<String> geohashes = new HashSet<>();

        if (CollectionUtils.isNotEmpty(tngeo.getAddressPointList())) {
            for (TGDBAddressPoint addressPoint : tngeo.getAddressPointList()) {
                // Address points without a point unit or door text add no geohash.
                if (addressPoint.getPointUnit() == null || StringUtils.isEmpty(addressPoint.getPointUnit().getDoor())) {
                    continue;
                }
                // Uses the navigation point as given. This path does not apply the display-point
                // fallback used for address point conversion.
                String geohash = getGeoHash(addressPoint.getNavPoint());
                geohashes.add(geohash);
            }
        }
        if (CollectionUtils.isNotEmpty(tngeo.getDoorRangeList())) {
            // Each door range's shape points are gathered into one polyline, and every 7-character
            // cell it crosses is added.
            for (TGDBDoorRange rang : tngeo.getDoorRangeList()) {
                ShapePoints shapePoints = new ShapePoints();
                for (TGDBPoint point : rang.getShapePoints()) {
                    shapePoints.getPoints().add(point.getPoint());
                }
                Set<String> gs = getGeoHash(shapePoints);
                geohashes.addAll(gs);
            }
        }

        return geohashes;
    }

    /**
     * Builds one TgDoor per address point. The point unit is read before its null check below, so
     * this loop expects every address point to carry one.
     */
    private static List<TgDoor> convertTnGeoAddessToTgDoors(TnGeoAddressRecord tngeo) {
        List<TgDoor> doors = new ArrayList<>();

        List<TGDBAddressPoint> addressPointList = tngeo.getAddressPointList();
        if (CollectionUtils.isNotEmpty(addressPointList)) {
            for (TGDBAddressPoint addressPoint : addressPointList) {
                TgDoor door = new TgDoor();

                // In the CN region only the first number of the door text is kept.
                String poi = addressPoint.getPointUnit().getDoor();
                if (Region.is(Region.CN)) {
                    poi = NumberUtil.extractFirstNumber(addressPoint.getPointUnit().getDoor());
                }

                door.setDoor(poi);

                // The language is only set when the point unit has one, so a door can have a null
                // language.
                if (addressPoint.getPointUnit() != null && addressPoint.getPointUnit().getLanguage() != null) {
                    door.setLanguage(addressPoint.getPointUnit().getLanguage().getLanguage());
                }
                doors.add(door);
            }
        }
        return doors;
    }

    /**
     * Converts each address point into a TgAddressPoint that carries the parent record id,
     * navigation and display coordinates, and a single door.
     */
    private static List<TgAddressPoint> convertTnGeoAddressToTgAddressPoints(TnGeoAddressRecord tngeo) {
        List<TgAddressPoint> addressPoints = new ArrayList<>();

        List<TGDBAddressPoint> addressPointList = tngeo.getAddressPointList();
        if (CollectionUtils.isNotEmpty(addressPointList)) {
            for (TGDBAddressPoint addressPoint : addressPointList) {
                TgAddressPoint tgAddressPoint = new TgAddressPoint();
                // Every point carries the id of the address record it came from.
                tgAddressPoint.setTngeoAddressId(getId(tngeo));

                double lat = addressPoint.getNavPoint().getLatitude();
                double lon = addressPoint.getNavPoint().getLongitude();

                // Only the exact pair (90, 180) triggers the fallback. A point with one coordinate
                // valid keeps its navigation point.
                if (INVALID_LAT == lat && INVALID_LON == lon) {
                    lat = addressPoint.getDisplayPoint().getLatitude();
                    lon = addressPoint.getDisplayPoint().getLongitude();
                }

                tgAddressPoint.setNavPoint(new GeoPoint(lat, lon));
                // The display point is always copied as-is, even when it also filled in for the
                // navigation point.
                tgAddressPoint.setDisplayPoint(new GeoPoint(addressPoint.getDisplayPoint().getLatitude(),
                        addressPoint.getDisplayPoint().getLongitude()));

                // Each address point gets a list holding exactly one door, built like those in
                // convertTnGeoAddessToTgDoors.
                TgDoor tgDoor = new TgDoor();
                List<TgDoor> doors = new ArrayList<>();

                String door = addressPoint.getPointUnit().getDoor();
                if (Region.is(Region.CN)) {
                    door = NumberUtil.extractFirstNumber(addressPoint.getPointUnit().getDoor());
                }
                tgDoor.setDoor(door);

                if (addressPoint.getPointUnit() != null && addressPoint.getPointUnit().getLanguage() != null) {
                    tgDoor.setLanguage(addressPoint.getPointUnit().getLanguage().getLanguage());
                }

                doors.add(tgDoor);

                tgAddressPoint.setDoorList(doors);

                addressPoints.add(tgAddressPoint);
            }
        }

        return addressPoints;
    }

    /**
     * Wraps each rich postal code string in its own TgRichPostalCode, in source order. An empty or
     * null source gives an empty list.
     */
    private static List<TgRichPostalCode> convertTnGeoAddressToTgRichPostalCode(TnGeoAddressRecord tngeo) {
        List<TgRichPostalCode> list = new ArrayList<>();

        List<String> richPostalCodeList = tngeo.getRichPostalCodes();
        if (CollectionUtils.isNotEmpty(richPostalCodeList)) {
            for (String code : richPostalCodeList) {
                TgRichPostalCode tgRichPostalCode = new TgRichPostalCode();
                tgRichPostalCode.setPostalCode(code);
                list.add(tgRichPostalCode);
            }
        }

        return list;
    }

    /**
     * Same wrapping as the method above, applied to the record's latitude-related rich postal code
     * list.
     */
    private static List<TgRichPostalCode> convertTnGeoAddressToTgRichPostalCodeLat(TnGeoAddressRecord tngeo) {
        List<TgRichPostalCode> list = new ArrayList<>();

        List<String> richPostalCodeList = tngeo.getRichPostalCodesLat();
        if (CollectionUtils.isNotEmpty(richPostalCodeList)) {
            for (String code : richPostalCodeList) {
                TgRichPostalCode tgRichPostalCode = new TgRichPostalCode();
                tgRichPostalCode.setPostalCode(code);
                list.add(tgRichPostalCode);
            }
        }

        return list;
    }

    /**
     * Builds one TgDoorRange per source door range, keeping its road type, sub-type, shape points
     * and per-unit ranges. The source door range list is iterated directly, so it must not be
     * null.
     */
    private static List<TgDoorRange> convertTnGeoAddressToTgDoorRanges(TnGeoAddressRecord tngeo, IndexingContext context) {
        List<TgDoorRange> list = new ArrayList<>();
        for (TGDBDoorRange tngeoDoorRange : tngeo.getDoorRangeList()) {
            List<TGDBDoorRangeUnit> doorRangeUnits = tngeoDoorRange.getDoorRangeUnits();
            List<TGDBPoint> tngeoShapePoints = tngeoDoorRange.getShapePoints();

            // Road type and sub-type are copied as strings without checking them.
            String rt = tngeoDoorRange.getRT();
            String rst = tngeoDoorRange.getRST();

            List<TgRange> ranges = new ArrayList<>();
            Segment segment;
            RegionStdCache regionStdCache;
            // Each range unit becomes one TgRange holding that unit's accepted segments.
            for (TGDBDoorRangeUnit doorRangeUnit : doorRangeUnits) {
                regionStdCache = StdCacheManager.getRegionCache(getACCountry(tngeo), doorRangeUnit.getLanguage());

                TgRange tgRange = new TgRange();
                List<Segment> segments = new ArrayList<>();

                List<TGDBDoorRangeSegment> tgDoorRangeSegmentList = new ArrayList<>(doorRangeUnit.getSegments());
                tgDoorRangeSegmentList.addAll(doorRangeUnit.getLogicSegments());
                tgDoorRangeSegmentList.addAll(doorRangeUnit.getActualSegments());
                for(TGDBDoorRangeSegment rangeSegment : tgDoorRangeSegmentList) {
                    segment = setTgRangeSegment(rangeSegment, regionStdCache, getId(tngeo));
                    if (segment == null) {
                        continue;
                    }
                    segments.add(segment);
                }
                // A unit whose segments were all rejected adds no TgRange, so the range count can
                // be smaller than the unit count.
                if (!segments.isEmpty()) {
                    tgRange.setSegList(segments);
                    ranges.add(tgRange);
                }

            }

            List<TgShapePoint> shapePoints = new ArrayList<>();
            // Shape points keep their source id and their index within the line, with BigDecimal
            // ids truncated by longValue.
            for (TGDBPoint p : tngeoShapePoints) {
                TgShapePoint point = new TgShapePoint();
                point.setId(p.getId().longValue());
                point.setIndex(p.getIndex());
                point.setLat(p.getPoint().getLatitude());
                point.setLng(p.getPoint().getLongitude());

                shapePoints.add(point);
            }

            TgDoorRange tgDoorRange = new TgDoorRange();
            tgDoorRange.setRoadType(rt);
            tgDoorRange.setRoadSubType(rst);
            // A door range with no usable ranges still keeps its road types and shape points, but
            // its range list is left unset.
            if (CollectionUtils.isNotEmpty(ranges)) {
                tgDoorRange.setRangeList(ranges);
            }
            tgDoorRange.setShapePointList(shapePoints);

            list.add(tgDoorRange);
        }
        return list;
    }

    /**
     * Builds a TgAdminCenter from an admin-center record. It copies id, point, mask, population,
     * names and type, then adds a geohash set, state, city, locality and county admins, postal
     * codes, boundary segments and status. The product only affects the city geohash search.
     */
    public static TgAdminCenter convertTnGeoAddressToTgAdminCenter(TnGeoAdminCenterRecord tngeo, Product product) {
        TgAdminCenter tgAdminCenter = new TgAdminCenter();

        ACCountry acCountry = getACCountry(tngeo);
        tgAdminCenter.setAcCountry(acCountry);
        // BigDecimal.longValue drops any fractional part of the id.
        tgAdminCenter.setId(tngeo.getTngeoId().longValue());
        tgAdminCenter.setPoint(new GeoPoint(tngeo.getPoint().getLatitude(), tngeo.getPoint().getLongitude()));
        tgAdminCenter.setMaskValue(TgMaskValue.parse(tngeo.getMaskValue()));
        tgAdminCenter.setPopulation(tngeo.getPopulation());
        tgAdminCenter.setNameList(getTgNameList(tngeo));
        tgAdminCenter.setType(getTgAdminType(tngeo));

        Set<String> newGeohashes  = new HashSet<>();

        // The type-specific search can return null when no street index is found or a query cannot
        // be built. CollectionUtils.isNotEmpty treats that null as empty, so only the boundary
        // cells remain in that case.
        Set<String> generateGeohashSet = getGeoHashes(tngeo, product, acCountry);
        Set<String> boundaryGeohashSet = addGeoHashByBoundary(tngeo);
        if (CollectionUtils.isNotEmpty(generateGeohashSet)) {
            newGeohashes.addAll(generateGeohashSet);
        }

        if (CollectionUtils.isNotEmpty(boundaryGeohashSet)) {
            newGeohashes.addAll(boundaryGeohashSet);
        }

        // The geohash set is left unset when neither source produced anything.
        if (CollectionUtils.isNotEmpty(newGeohashes)) {
            tgAdminCenter.setGeohashSet(newGeohashes);
        }

        // All state records that survive the admin-index filter are merged into one TgAdmin
        // holding all their names.
        List<TnGeoAdminRecord> tnGeoStateRecordList = filterAdminByPcAdminLevels(tngeo.getStateNames());
        if (CollectionUtils.isNotEmpty(tnGeoStateRecordList)) {
            TgAdmin stateAdmin = new TgAdmin();
            stateAdmin.setNameList(setNameList(tnGeoStateRecordList));

            tgAdminCenter.setState(stateAdmin);
        }

        // City records are first filtered by admin index and then de-duplicated by name and
        // language. Each survivor becomes its own TgAdmin with vendor key and admin level.
        List<TnGeoAdminRecord> tnGeoCityRecordList = dedupAdminRecords(filterAdminByPcAdminLevels(tngeo.getCityNames()));
        if (CollectionUtils.isNotEmpty(tnGeoCityRecordList)) {
            List<TgAdmin> cityAdminList = new ArrayList<>();
            TgAdmin cityAdmin;
            TnGeoAdminLevel adminLevel;
            for (TnGeoAdminRecord record : tnGeoCityRecordList) {
                adminLevel = record.getAdminLevel();

                cityAdmin = new TgAdmin();
                cityAdmin.setNameList(setNameList(record));
                cityAdmin.setVendorKey(record.getVendorKey());
                // The admin level is parsed from its source value, so each city record must carry
                // an admin level.
                cityAdmin.setAdminLevel(TgAdminLevel.parse(adminLevel.getValue()));
                cityAdminList.add(cityAdmin);
            }

            tgAdminCenter.setCityList(cityAdminList);
        }

        // Locality admins get names and admin level but no vendor key.
        List<TnGeoAdminRecord> tnGeoLocalityRecordList = filterAdminByPcAdminLevels(tngeo.getLocality());
        if (CollectionUtils.isNotEmpty(tnGeoLocalityRecordList)) {
            List<TgAdmin> localityAdminList = new ArrayList<>();
            TgAdmin localityAdmin;
            TnGeoAdminLevel adminLevel;
            for (TnGeoAdminRecord record : tnGeoLocalityRecordList) {
                adminLevel = record.getAdminLevel();

                localityAdmin = new TgAdmin();
                localityAdmin.setNameList(setNameList(record));
                localityAdmin.setAdminLevel(TgAdminLevel.parse(adminLevel.getValue()));
                localityAdminList.add(localityAdmin);
            }

            tgAdminCenter.setLocalityList(localityAdminList);
        }

        // County admins get admin level, vendor key and names. The inner emptiness check cannot
        // fail once the filtered list is non-empty, because each record adds one admin.
        List<TnGeoAdminRecord> tnGeoCountyRecordList = filterAdminByPcAdminLevels(tngeo.getCountyNames());
        if (CollectionUtils.isNotEmpty(tnGeoCountyRecordList)) {
            List<TgAdmin> countyAdminList = new ArrayList<>();
            TgAdmin countyAdmin;
            for (TnGeoAdminRecord record : tnGeoCountyRecordList) {
                countyAdmin = new TgAdmin();
                countyAdmin.setAdminLevel(TgAdminLevel.parse(record.getAdminLevel().getValue()));
                countyAdmin.setVendorKey(record.getVendorKey());
                countyAdmin.setNameList(setNameList(record));

                countyAdminList.add(countyAdmin);
            }
            if (CollectionUtils.isNotEmpty(countyAdminList)) {
                tgAdminCenter.setCountyList(countyAdminList);
            }
        }

        // set postal code
        String postalCode = tngeo.getPostalCode();
        // A blank postal code leaves the field unset rather than storing whitespace.
        if (StringUtils.isNotBlank(postalCode)) {
            tgAdminCenter.setPostalCode(postalCode);
        }

        // set rich postal code
        List<String> postalCodeList = tngeo.getRichPostalCodes();
        if (CollectionUtils.isNotEmpty(postalCodeList)) {
            List<TgRichPostalCode> richPostalCodeList = new ArrayList<>();
            TgRichPostalCode tgRichPostalCode;
            for (String code : postalCodeList) {
                tgRichPostalCode = new TgRichPostalCode();
                tgRichPostalCode.setPostalCode(code);

                richPostalCodeList.add(tgRichPostalCode);
            }

            tgAdminCenter.setRichPostalCodeList(richPostalCodeList);
        }

        // set rich postal code lat
        List<String> postalCodeList2 = tngeo.getRichPostalCodesLat();
        if (CollectionUtils.isNotEmpty(postalCodeList2)) {
            List<TgRichPostalCode> richPostalCodeList = new ArrayList<>();
            TgRichPostalCode tgRichPostalCode;
            for (String code : postalCodeList2) {
                tgRichPostalCode = new TgRichPostalCode();
                tgRichPostalCode.setPostalCode(code);

                richPostalCodeList.add(tgRichPostalCode);
            }

            tgAdminCenter.setRichPostalCodeLatList(richPostalCodeList);
        }

        //set outer segments
        if (CollectionUtils.isNotEmpty(tngeo.getOuterSegments())) {
            tgAdminCenter.setOuterSegments(tngeo.getOuterSegments());
        }

        //set inner segments
        if (CollectionUtils.isNotEmpty(tngeo.getInnerSegments())) {
            tgAdminCenter.setInnerSegments(tngeo.getInnerSegments());
        }

        // The update status comes from the record, as for streets.
        tgAdminCenter.setStatus(getUpdateStatus(tngeo));

        return tgAdminCenter;
    }

    /**
     * Keeps, for each language-and-name-type group, only the records with the smallest
     * pcAdminIndex. Ties are all kept. Example: in group "en_ON", A{3,5} has minimum 3 and is
     * replaced by B{2}, then C{2,7} ties and is appended, giving [B, C]. Groups come out in
     * HashMap order.
     */
    private static List<TnGeoAdminRecord> filterAdminByPcAdminLevels(List<TnGeoAdminRecord> records) {
        Map<String, List<TnGeoAdminRecord>> filteredMap = new HashMap<>();
        for (TnGeoAdminRecord record : records) {
            int minIndice = getMinPcAdminIndice(record.getPcAdminIndices());
            // The key joins the language code and the name type, so names of different types in
            // one language compete separately.
            String key = record.getName().getLanguage().getLanguage() + "_" + record.getName().getType();
            List<TnGeoAdminRecord> list = filteredMap.get(key);
            if (list == null || list.size() == 0) {
                list = new ArrayList<>();
                list.add(record);
                filteredMap.put(key, list);
            } else {
                // A record with no indices has minimum Integer.MAX_VALUE, so it only survives when
                // no record in its group has a real index.
                if (minIndice < getMinPcAdminIndice(list.get(0).getPcAdminIndices())) {
                    list.clear();
                    list.add(record);
                    filteredMap.put(key, list);
                } else if (minIndice == getMinPcAdminIndice(list.get(0).getPcAdminIndices())) {
                    list.add(record);
                    filteredMap.put(key, list);
                }
            }
        }
        // The collected lists are concatenated in map iteration order, so the output order is not
        // the input order.
        List<TnGeoAdminRecord> result = new ArrayList<>();
        if (filteredMap.values() != null) {
            for (List<TnGeoAdminRecord> list : filteredMap.values()) {
                result.addAll(list);
            }
        }
        return result;
    }

    /**
     * Returns the smallest index in the set, found by sorting a copy. A null or empty set gives
     * Integer.MAX_VALUE, which ranks after any real index.
     */
    private static Integer getMinPcAdminIndice(Set<Integer> pcAdminIndices) {
        if (CollectionUtils.isEmpty(pcAdminIndices)) {
            return (Integer)Integer.MAX_VALUE;
        }
        Integer[] indices = pcAdminIndices.toArray(new Integer[0]);
        Arrays.sort(indices);
        return indices[0];
    }

    /**
     * Collapses records that share the same name text and language, keeping the first one unless a
     * later duplicate is an official name (ON). Example: AN "Springfield" then ON "Springfield" in
     * one language keeps the ON record. The result follows HashMap order.
     */
    private static List<TnGeoAdminRecord> dedupAdminRecords(Collection<TnGeoAdminRecord> adminRecords) {
        if (CollectionUtils.isNotEmpty(adminRecords)) {
            Iterator<TnGeoAdminRecord> adminRecordItor = adminRecords.iterator();
            Map<String, TnGeoAdminRecord> adminRecordMap = new HashMap<String, TnGeoAdminRecord>();
            while (adminRecordItor.hasNext()) {
                TnGeoAdminRecord adminRecord = adminRecordItor.next();
                String key = adminRecord.getName().getName() + "_" + adminRecord.getName().getLanguage();
                TnGeoAdminRecord matchRecord = adminRecordMap.get(key);
                if (matchRecord != null) {
                    // Only an ON duplicate displaces the stored record. A later non-ON duplicate
                    // is dropped.
                    if (adminRecord.getName().getType().equals(TGDBNameType.ON)) {
                        adminRecordMap.put(key, adminRecord);
                    }
                } else {
                    adminRecordMap.put(key, adminRecord);
                }
            }
            if (adminRecordMap.values() != null) {
                return new ArrayList<>(adminRecordMap.values());
            }
        }
        // A null or empty input yields an empty list.
        return new ArrayList<>();
    }

    /**
     * Chooses the geohash search by admin type. City-like types use the city name search.
     * State-like types use the state search and COUNTY uses the county search. Any other or
     * missing type yields an empty set.
     */
    private static Set<String> getGeoHashes(TnGeoAdminCenterRecord tngeo, Product product, ACCountry acCountry) {
        Set<String> geohashes = new HashSet<>();

        // add geohashes according the city center type
        TnGeoAdminType tnGeoAdminType = tngeo.getAdminType();

        if (tnGeoAdminType != null) {

            if (TnGeoAdminType.CITY == tnGeoAdminType || TnGeoAdminType.ALL_CITY == tnGeoAdminType
                    || TnGeoAdminType.SALVAGE_CITY == tnGeoAdminType) {
                geohashes = addCityGeoHashes(tngeo, product, acCountry);
            } else if (TnGeoAdminType.STATE == tnGeoAdminType || TnGeoAdminType.ALL_STATE == tnGeoAdminType ||
                    TnGeoAdminType.CAPITAL_AS_STATE == tnGeoAdminType) {
                geohashes = addStateGeoHashes(tngeo, acCountry);
            } else if (TnGeoAdminType.COUNTY == tnGeoAdminType) {
                geohashes = addCountyGeoHashes(tngeo, acCountry);
            }
        }
        return geohashes;
    }

    /**
     * Wraps the single name of one admin record in a new list.
     */
    private static List<TgName> setNameList(TnGeoAdminRecord record) {
        List<TgName> names = new ArrayList<>();
        names.add(setTgName(record.getName()));
        return names;
    }

    /**
     * Converts the name of each record, in order. A null or empty input gives an empty list.
     */
    private static List<TgName> setNameList(List<TnGeoAdminRecord> records) {

        List<TgName> names = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(records)) {
            for (TnGeoAdminRecord record : records) {
                names.add(setTgName(record.getName()));
            }
        }
        return names;
    }

    /**
     * Official names are copied first and alternative names appended only when present. The
     * official list is copied directly, so it must not be null.
     */
    private static List<TgName> getTgNameList(TnGeoAdminCenterRecord tngeo) {
        List<TgName> names = new ArrayList<>();
        List<TGDBAttributeName> attributeNameList = new ArrayList<>(tngeo.getOfficialNames());

        if (CollectionUtils.isNotEmpty(tngeo.getAlternativeNames())) {
            attributeNameList.addAll(tngeo.getAlternativeNames());
        }

        for (TGDBAttributeName tngeoAttName : attributeNameList) {
            names.add(setTgName(tngeoAttName));
        }

        return names;
    }

    /**
     * Maps the source admin type to the Tg admin type. Both CITY and ALL_CITY give CITY, and both
     * COUNTRY and UNKNOWN give COUNTRY. Any type not listed, including null, yields null.
     */
    private static TgAdminType getTgAdminType(TnGeoAdminCenterRecord tngeo) {
        TgAdminType tgAdminType = null;
        TnGeoAdminType tnGeoAdminType = tngeo.getAdminType();
        if (TnGeoAdminType.CITY == tnGeoAdminType || TnGeoAdminType.ALL_CITY == tnGeoAdminType) {
            tgAdminType = TgAdminType.CITY;
        } else if (TnGeoAdminType.SALVAGE_CITY == tnGeoAdminType) {
            tgAdminType = TgAdminType.SALVAGE_CITY;
        } else if (TnGeoAdminType.STATE == tnGeoAdminType || TnGeoAdminType.CAPITAL_AS_STATE == tnGeoAdminType) {
            tgAdminType = TgAdminType.STATE;
        } else if (TnGeoAdminType.ALL_LOCALITY == tnGeoAdminType || TnGeoAdminType.LOCALITY == tnGeoAdminType) {
            tgAdminType = TgAdminType.LOCALITY;
        } else if (TnGeoAdminType.SALVAGE_LOCALITY == tnGeoAdminType) {
            tgAdminType = TgAdminType.SALVAGE_LOCALITY;
        } else if (TnGeoAdminType.POSTAL_CODE == tnGeoAdminType || TnGeoAdminType.ALL_POSTAL_CODE == tnGeoAdminType ) {
            tgAdminType = TgAdminType.POSTAL_CODE;
        } else if (TnGeoAdminType.FULL_POSTAL_CODE == tnGeoAdminType ) {
            tgAdminType = TgAdminType.FULL_POSTAL_CODE;
        } else if (TnGeoAdminType.FULL_POSTAL_CODE_LAT == tnGeoAdminType) {
            tgAdminType = TgAdminType.FULL_POSTAL_CODE_LAT;
        } else if (TnGeoAdminType.COUNTY == tnGeoAdminType) {
            tgAdminType = TgAdminType.COUNTY;
        } else if (TnGeoAdminType.COUNTRY == tnGeoAdminType || TnGeoAdminType.UNKNOWN == tnGeoAdminType) {
            tgAdminType = TgAdminType.COUNTRY;
        } else if (TnGeoAdminType.NEIGHBOURHOOD == tnGeoAdminType) {
            tgAdminType = TgAdminType.NEIGHBOURHOOD;
        }
        return tgAdminType;
    }


    /**
     * Merges the boundary cells at precision 5 and precision 4 into the precision-5 set, which is
     * returned.
     */
    private static Set<String> addGeoHashByBoundary(TnGeoAdminCenterRecord tngeo) {
        Set<String> geohashes1 = generateGeohashByBoundary(tngeo, GEOHASH_5);
        Set<String> geohashes2 = generateGeohashByBoundary(tngeo, GEOHASH_4);

        if (CollectionUtils.isNotEmpty(geohashes2)) {
            geohashes1.addAll(geohashes2);
        }

        return geohashes1;
    }

    /**
     * Builds one polygon from each outer segment and collects the cells at the given precision
     * that lie fully inside it, plus the cells its outline crosses. Inner segments are not used,
     * so holes do not remove cells. No outer segments gives an empty set.
     */
    private static Set<String> generateGeohashByBoundary(TnGeoAdminCenterRecord tnGeoAdminCenterRecord, int precision){
        List<GeoPolygon> boundaries = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(tnGeoAdminCenterRecord.getOuterSegments())) {
            for (List<Point> geoPolys : tnGeoAdminCenterRecord.getOuterSegments()) {
                List<GeoPoint> points = new ArrayList<>();
                for (Point p : geoPolys) {
                    // PostGIS points hold longitude in X and latitude in Y, so they are swapped
                    // into GeoPoint's latitude-first order.
                    points.add(new GeoPoint(p.getY(), p.getX()));
                }

                GeoPolygon geoPolygon = new GeoPolygon(points);

                boundaries.add(geoPolygon);
            }
        }


        Set<String> geohashSet = new HashSet<>();
        if (CollectionUtils.isNotEmpty(boundaries)) {
            for (GeoPolygon geoPolygon : boundaries) {
                // Interior cells alone would miss cells along the edge, so the outline is also
                // walked as a polyline and every cell it touches is added.
                geohashSet.addAll(GeoHashUtils.geoHashesForPolygonFullyContained(precision, geoPolygon));

                GeoPolyline geoPolyline = new GeoPolyline();
                geoPolyline.setPoints(geoPolygon.getPoints());
                List<Cell> cellList = GeohashHelper.getPolylineGeohashCells(geoPolyline, precision);
                if (CollectionUtils.isNotEmpty(cellList)) {
                    for (Cell cell : cellList) {
                        geohashSet.add(cell.getTokenString());
                    }
                }
            }
        }

        return geohashSet;
    }

    /**
     * longValueExact throws ArithmeticException when the id has a fractional part or does not fit
     * in a long.
     */
    private static long getId(TnGeoAddressRecord tngeo) {
        return tngeo.getTngeoId().longValueExact();
    }

    /**
     * Returns the tokens of every precision-7 cell that the shape line crosses.
     */
    private static Set<String> getGeoHash(ShapePoints points) {
        Set<String> geohash = new HashSet<>();
        List<Cell> cellList = GeohashHelper.getLineGeohashCells(points, 7);

        for (Cell cell : cellList) {
            geohash.add(cell.getTokenString());
        }
        return geohash;
    }

    /**
     * Returns the token of the first precision-7 cell at the point. The helper must return at
     * least one cell, or get(0) throws.
     */
    private static String getGeoHash(GeoCode code) {
        List<Cell> geoHash = GeohashHelper.getPointGeohashCells(code.getLatitude(), code.getLongitude(), 7);
        return geoHash.get(0).getTokenString();
    }

    /**
     * Finds street-derived geohashes for a city center. It picks a state key (the shortest
     * abbreviation, else the shortest state name) and a county name in the country's searched
     * languages. It then searches the street index once per matching city name. Each result is a
     * space-joined string of geohashes.
     */
    private static Set<String> addCityGeoHashes(TnGeoAdminCenterRecord tnGeoRecord, Product product, ACCountry acCountry) {

        Set<String> geohashes = new HashSet<>(7);

        List<TnGeoAdminRecord> cityStrList = tnGeoRecord.getCityNames();
        List<TnGeoAdminRecord> stateStrList = tnGeoRecord.getStateNames();
        List<TnGeoAdminRecord> countyStrList = tnGeoRecord.getCountyNames();

        List<String> languageCollection = new ArrayList<>();
        if (acCountry != null) {
            languageCollection = LanguageConfigHelper.getSearchedLanguage(acCountry);
        }

        // A country with no searched languages, or no country at all, yields no geohashes.
        if (CollectionUtils.isEmpty(languageCollection)) {
            return geohashes;
        }

        // The shortest state name in a searched language is tracked as a fallback for the
        // abbreviation.
        String stateShortestName = "";

        String abbr = "";
        if (CollectionUtils.isNotEmpty(stateStrList)) {
            for (String language : languageCollection) {
                for (TnGeoAdminRecord record : stateStrList) {
                    String lang = record.getName().getLanguage().getLanguage();
                    if (StringUtils.isNotBlank(lang) && lang.equalsIgnoreCase(language)) {
                        RichName state = RichName.parse(record.getName().getName());
                        // Among names tagged ABBR, the shortest wins. Example: "Calif." and "CA"
                        // leave abbr as "CA".
                        if (state.isTag(AddressNameAttribute.Tag.ABBR)) {
                            if (StringUtils.isNotBlank(abbr) && state.getName().length() < abbr.length()) {
                                abbr = state.getName();
                            } else if (StringUtils.isBlank(abbr)) {
                                abbr = state.getName();
                            }
                        }

                        // Empty state names cannot become the shortest name.
                        if (StringUtils.isEmpty(record.getName().getName())) {
                            continue;
                        }
                        if (StringUtils.isBlank(stateShortestName) ||
                                stateShortestName.length() > record.getName().getName().length()) {
                            stateShortestName = record.getName().getName();
                        }
                    }
                }
            }
        }

        // With no ABBR-tagged state name, the shortest state name serves as the state key for the
        // index lookup and query.
        if (abbr.isEmpty()) {
            abbr = stateShortestName;
        }

        // When several county names match, the last one visited wins.
        String countyName = "";
        if (CollectionUtils.isNotEmpty(countyStrList)) {
            for (String language : languageCollection) {
                for (TnGeoAdminRecord record : countyStrList) {
                    String lang = record.getName().getLanguage().getLanguage();
                    if (StringUtils.isNotBlank(lang) && lang.equalsIgnoreCase(language)) {
                        RichName county = RichName.parse(record.getName().getName());
                        countyName = county.getName();
                    }
                }
            }
        }

        if (CollectionUtils.isNotEmpty(cityStrList)) {
            for (String language : languageCollection) {
                for (TnGeoAdminRecord record : cityStrList) {
                    String lang = record.getName().getLanguage().getLanguage();
                    if (StringUtils.isNotBlank(lang) && lang.equalsIgnoreCase(language)) {
                        RichName city = RichName.parse(record.getName().getName());
                        String geoHash = "";
                        geoHash = getGeoHash(city.getName(), language, abbr, countyName, acCountry, product);

                        // Each added element is one space-joined string from getGeoHash, not a
                        // single geohash. Blank results, including null from a missing index, are
                        // dropped.
                        if (StringUtils.isNotBlank(geoHash) && !geohashes.contains(geoHash)) {
                            geohashes.add(geoHash);
                        }
                    }
                }
            }
        }

        return geohashes;
    }

    /**
     * Resolves the country from its ISO3 name. A record without a country gives null, which the
     * geohash searches treat as nothing to do.
     */
    private static ACCountry getACCountry(TnGeoObject tnGeoObject) {
        TnGeoCountry tnGeoCountry = tnGeoObject.getCountry();
        ACCountry acCountry = null;
        if (tnGeoCountry != null) {
            acCountry = ACCountry.parseBasicCountry(tnGeoCountry.getIso3Name());
        }

        return acCountry;
    }

    /**
     * Resolves the state code through SpaceInfo, falling back to the shortest state name, and
     * opens that state's street index. It then collects the geohashes of every street document
     * matching the state's official name. Only 5-character geohashes are used, each expanded to
     * its 5-, 4- and 3-character prefixes: "9q8yy" adds "9q8yy", "9q8y" and "9q8". It returns null
     * when the index file is missing or the query cannot be built. An IOException is rethrown as
     * an IllegalStateException.
     */
    private static Set<String> addStateGeoHashes(TnGeoAdminCenterRecord tngeo, ACCountry acCountry) {

        // A null country skips the lookup and returns this empty set.
        Set<String> resultSets = new HashSet<>();

        if (acCountry != null) {

            try {
                            /*
                             * get state name
                             */
                String stateName = getStateShortestName(tngeo, acCountry);
                // The shortest name is used as the state code unless SpaceInfo maps it to a real
                // code.
                String stateCode = stateName;
                SpaceInfo spaceInfo = SpaceInfoUtil.getInstance().getSpaceInfoWithSpaceCode(acCountry.getIso3Name(),
                        stateName);
                if (spaceInfo != null) {
                    stateCode = spaceInfo.getStateCode();
                }

                      /*
                         *open reader
                         */
                File streetIndexFile = getStreetIndexFile(acCountry, stateCode);
                // A missing index returns null, which differs from the empty set returned for a
                // null country.
                if (streetIndexFile == null || !streetIndexFile.exists()) {
                    logger.error("[ERROR] No street index file existed (3): "
                            + (streetIndexFile == null ? null : streetIndexFile.getPath()));
                    return null;
                }
                // The searcher for this index path is registered first, so getSearcher finds an
                // instance for it.
                SearcherCache.getInstance().checkSearcherInstance(streetIndexFile.getAbsolutePath());
                IndexSearcher indexSearcher = SearcherCache.getInstance().getSearcher(streetIndexFile.getAbsolutePath());
                DocIdsCollector docIdsCollector = new DocIdsCollector();
                docIdsCollector.setMaxSize(DocIdsCollector.MAX_COMPILE_SIZE);
                // Standardisation uses the country's first language, whatever language the names
                // were in.
                RegionStdCache regionStdCache = StdCacheManager.getRegionCache(acCountry, acCountry.getLanguages().get(0));
                // The query matches the state's official (ON) name, while the index and geohash
                // lookups use the resolved state code.
                Query stateQuery = getStateQuery(regionStdCache, getStateOfficalName(tngeo), acCountry);
                if (stateQuery == null) {
                    return null;
                }
                indexSearcher.search(stateQuery, docIdsCollector);
                List<Integer> docIds = docIdsCollector.getIds();
                for (Integer docId : docIds) {
                    // Geohashes are looked up per document under the same state code used to pick
                    // the index. Values of any length other than 5 are skipped.
                    Collection<String> geoHashes = InformationCacher.getGeohash(acCountry, stateCode, docId.toString());
                    if (CollectionUtils.isEmpty(geoHashes)) {
                        continue;
                    }
                    Iterator<String> geoHashesItor = geoHashes.iterator();
                    while (geoHashesItor.hasNext()) {
                        String geoHash = geoHashesItor.next();
                        if (geoHash.length() == 5) {
                            resultSets.add(geoHash.substring(0, 5));
                            resultSets.add(geoHash.substring(0, 4));
                            resultSets.add(geoHash.substring(0, 3));
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("State geohash lookup failed: " + tngeo.getTngeoId(), e);
            }
        }
        return resultSets;
    }

    /**
     * Returns the first official (ON) state name, or an empty string when there is none.
     */
    private static String getStateOfficalName(TnGeoAdminCenterRecord tngeo) {
        for (TnGeoAdminRecord record : tngeo.getStateNames()) {
            if (TGDBNameType.ON != record.getName().getType()) {
                continue;
            }
            return record.getName().getName();
        }
        return "";
    }

    /**
     * Finds street geohashes for a county center by searching for its official county name. It
     * searches the index of the record's shortest state name, or the country-level index when that
     * name is empty. Each 5-character geohash adds its 5-, 4- and 3-character prefixes. It returns
     * null when the index is missing, the county has no official name or the query cannot be
     * built.
     */
    private static Set<String> addCountyGeoHashes(TnGeoAdminCenterRecord tngeo, ACCountry acCountry) {

        Set<String> resultSets = new HashSet<>();

        tngeo.getCountry();

        if (acCountry != null) {

            String stateName = getStateShortestName(tngeo, acCountry);

            try {

                File streetIndexFile;
                // Unlike the state search, the state name goes straight to the index lookup
                // without a SpaceInfo mapping.
                if (StringUtils.isNotEmpty(stateName)) {
                    streetIndexFile = getStreetIndexFile(acCountry, stateName);
                } else {
                    streetIndexFile = getStreetIndexFile(acCountry);
                }

                if (streetIndexFile == null || !streetIndexFile.exists()) {
                    logger.error("[ERROR] No street index file existed (5): "
                            + (streetIndexFile == null ? null : streetIndexFile.getPath()));
                    return null;
                }

                SearcherCache.getInstance().checkSearcherInstance(streetIndexFile.getAbsolutePath());

                IndexSearcher indexSearcher = SearcherCache.getInstance().getSearcher(streetIndexFile.getAbsolutePath());

                DocIdsCollector docIdsCollector = new DocIdsCollector();
                docIdsCollector.setMaxSize(DocIdsCollector.MAX_COMPILE_SIZE);

                RegionStdCache regionStdCache = StdCacheManager.getRegionCache(acCountry, acCountry.getLanguages().get(0));
                // Without an official county name there is nothing to match, so the method returns
                // null.
                String countyName = getCountyOfficalName(tngeo);
                if (StringUtils.isEmpty(countyName)) {
                    return null;
                }

                Query countyQuery = getCountyQuery(regionStdCache, countyName, acCountry);
                if (countyQuery == null) {
                    return null;
                }

                indexSearcher.search(countyQuery, docIdsCollector);

                List<Integer> docIds = docIdsCollector.getIds();
                for (Integer docId : docIds) {
                    // Geohashes are keyed by the same state name used to choose the index. When
                    // that name is empty, the empty string is passed.
                    Collection<String> geoHashes = InformationCacher.getGeohash(acCountry, stateName, docId.toString());
                    if (CollectionUtils.isEmpty(geoHashes)) {
                        continue;
                    }
                    for (String geoHash : geoHashes) {
                        if (geoHash.length() == 5) {
                            resultSets.add(geoHash.substring(0, 5));
                            resultSets.add(geoHash.substring(0, 4));
                            resultSets.add(geoHash.substring(0, 3));
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("County geohash lookup failed: " + tngeo.getTngeoId(), e);
            }
        }
        return resultSets;
    }

    /**
     * Returns the first official (ON) county name, or an empty string when there is none.
     */
    private static String getCountyOfficalName(TnGeoAdminCenterRecord tngeo) {
        for (TnGeoAdminRecord record : tngeo.getCountyNames()) {
            if (TGDBNameType.ON != record.getName().getType()) {
                continue;
            }
            return record.getName().getName();
        }
        return "";
    }

    /**
     * Builds an exact county query against the country's street schema, using the standardised
     * county admin, the country and its first language. Build failures are logged and give null.
     */
    private static Query getCountyQuery(RegionStdCache regionStdCache, String county, ACCountry acCountry) {
        try {
            StdAddress address = new StdAddress();
            address.setCounty(regionStdCache.getStdAdmin(county));

            address.setCountry(acCountry);
            address.setLanguage(acCountry.getLanguages().get(0));

            return CountyQueryBuilder.buildExactQuery(address, AddressSchema.getStreetSchemaName(acCountry));
        } catch (QueryBuildFaildException e) {
            logger.error(e.getMessage(), e);

        }

        return null;
    }

    /**
     * Picks the state name used as an index key. It starts from the record's first official name.
     * The first state name in ABBR form replaces it and stops the search. Otherwise, any shorter
     * state name in a searched language replaces it. Example: "Texas" with state names "Tex" (en)
     * then "TX" (ABBR) gives "Tex" and then "TX".
     */
    private static String getStateShortestName(TnGeoAdminCenterRecord tngeo, ACCountry acCountry) {

        if (CollectionUtils.isEmpty(tngeo.getOfficialNames())) {
            logger.info(tngeo.getTngeoId() + "has no offical name!!!!");
        }

        // The long initial value lets any real name replace it. With no official names and no
        // qualifying state name, this value itself is returned.
        String stateName = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";

        if (CollectionUtils.isNotEmpty(tngeo.getOfficialNames())) {
            stateName = tngeo.getOfficialNames().get(0).getName();
        }

        List<String> languages = LanguageConfigHelper.getSearchedLanguage(acCountry);

        for (TnGeoAdminRecord record : tngeo.getStateNames()) {
            // An ABBR name wins before its language is checked, so it is used even outside the
            // searched languages.
            if (record.getName().getForm().equals(TGDBAttributeName.Form.ABBR)) {
                stateName = record.getName().getName();
                break;
            }
            if (!languages.contains(record.getName().getLanguage().getLanguage())) {
                continue;
            }
            // Only a strictly shorter name replaces the current one, so on a tie the earlier name
            // stays.
            if (record.getName().getName().length() >= stateName.length()) {
                continue;
            }
            stateName = record.getName().getName();
        }

        return stateName;
    }

    /**
     * Searches the state's street index for streets in this city, optionally narrowed by state and
     * county. It gathers every matching document's geohashes and their 4-character prefixes.
     * Example: documents with "9q8yy" and "9q8zz" give "9q8yy 9q8y 9q8zz 9q8z", in set order. It
     * returns null when no index is found.
     */
    private static String getGeoHash(String name, String language, String state, String county,
                                     ACCountry acCountry, Product product) {
        File streetIndexFile = getStreetIndexFile(acCountry, state);
        if (streetIndexFile == null || !streetIndexFile.exists()) {
            streetIndexFile = getStreetIndexFile(acCountry, state);
            if (streetIndexFile == null || !streetIndexFile.exists()) {
                return null;
            }
        }

        // A set, so a prefix shared by several geohashes appears once.
        Set<String> geohashCollection = new HashSet<String>();

        try {
            RegionStdCache regionStdCache = StdCacheManager.getRegionCache(acCountry, ACLanguage.parse(language));
            DocIdsCollector docIdsCollector = new DocIdsCollector();
            docIdsCollector.setMaxSize(DocIdsCollector.MAX_COMPILE_SIZE); // 1 million

            // The searcher for this index path is registered first, so getSearcher finds an
            // instance for it.
            SearcherCache.getInstance().checkSearcherInstance(streetIndexFile.getAbsolutePath());
            IndexSearcher indexSearcher = SearcherCache.getInstance().getSearcher(streetIndexFile.getAbsolutePath());
            indexSearcher.search(generateQuery(name, state, county, regionStdCache, acCountry, product), docIdsCollector);

            List<Integer> docIds = docIdsCollector.getIds();

            for (Integer docId : docIds) {
                // Geohashes are keyed by the state key passed in, which is the abbreviation or
                // shortest state name chosen by the caller.
                Collection<String> geoHashes = InformationCacher.getGeohash(acCountry, state, docId.toString());
                if (CollectionUtils.isNotEmpty(geoHashes)) {
                    geohashCollection.addAll(geoHashes);

                    for (String geoHash : geoHashes) {
                        // Each geohash must have at least 4 characters, or substring throws
                        // StringIndexOutOfBoundsException.
                        geohashCollection.add(geoHash.substring(0, 4));
                    }
                }
            }
        } catch (IOException e) {
            // After an IOException the stack trace is printed and whatever was gathered so far is
            // still returned.
            e.printStackTrace();
        }

        // With no matches the join yields an empty string, which the caller drops as blank.
        return StringUtils.join(geohashCollection, " ");
    }

    /**
     * Uses the first division, if any, as the state. It picks the first cached street area that
     * matches the country and state, and returns a File for that area's index path. With no
     * divisions the state is passed as null. No matching area logs the country and state and
     * returns null.
     */
    private static File getStreetIndexFile(ACCountry country, String... divisions) {
        String state = null;
        if (divisions != null && divisions.length > 0) {
            state = divisions[0];
        }

        List<IndexArea> allAreaList = InformationCacher.getStreetAreaCaches();
        List<? extends IndexArea> areaList = IndexAreaFilter.filterBySubDivision(allAreaList, country, state);
        if (CollectionUtils.isEmpty(areaList)) {
            logger.info("country: " + country.getIso3Name() + " state: " + state);
            return null;
        }
        return new File(areaList.get(0).getIndexPath());
    }

    /**
     * Combines a required exact city term with optional state and county queries. State and county
     * are only added for countries configured as sub-region countries, when their field is enabled
     * for the product and their name is non-empty.
     */
    private static BooleanQuery generateQuery(String name, String state, String county, RegionStdCache regionStdCache,
                                              ACCountry country, Product product) {
        BooleanQuery booleanQuery = new BooleanQuery();

        // city
        TermQuery cityQuery = new TermQuery(new Term(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), regionStdCache
                .getStdAdmin(name).toString()));
        booleanQuery.add(cityQuery, BooleanClause.Occur.MUST);

        // A state or county query that cannot be built is logged and left out, so the search can
        // match more broadly than intended.
        if (StreetRegionConfigHelper.isCountrySubRegion(country.getIso2Name())) {

            // state
            AdminConfigurationHelper configurationHelper = AdminConfigurationHelper.getInstance(product);
            if (configurationHelper.isEnable(country, AddressSchema.STR_INDEXED_STATE.getField())) {
                if (StringUtils.isNotEmpty(state)) {
                    Query stateQuery = getStateQuery(regionStdCache, state, country);
                    if (stateQuery != null) {
                        booleanQuery.add(stateQuery, BooleanClause.Occur.MUST);
                    } else {
                        logger.error("No state found in city doc creator.");
                    }
                }
            }

            // county
            if (configurationHelper.isEnable(country, AddressSchema.STR_INDEXED_COUNTY.getField())) {
                if (StringUtils.isNotEmpty(county)) {
                    Query countyQuery = getCountyQuery(regionStdCache, county, country);
                    if (countyQuery != null) {
                        booleanQuery.add(countyQuery, BooleanClause.Occur.MUST);
                    } else {
                        logger.error("No county found in city doc creator.");
                    }
                }
            }
        }

        return booleanQuery;
    }

    /**
     * Builds an exact state query against the country's street schema, using the standardised
     * state, the country and its first language. A QueryBuildFaildException is logged and gives
     * null.
     */
    private static Query getStateQuery(RegionStdCache regionStdCache, String state, ACCountry acCountry) {
        try {
            StdAddress address = new StdAddress();
            address.setState(regionStdCache.getStdSate(state));

            address.setCountry(acCountry);
            address.setLanguage(acCountry.getLanguages().get(0));

            return StateQueryBuilder.buildExactQuery(address, AddressSchema.getStreetSchemaName(acCountry));
        } catch (QueryBuildFaildException e) {
            logger.error(e.getMessage(), e);

        }

        return null;
    }

    /**
     * Maps a search product to its geocoding product. RHINE and SCOUT both map to
     * NON_LIMITATION_PROD, and any unlisted product or null gives null.
     */
    public static TnGeoProduct convertProduct(Product product) {
        if (product != null) {
            if (product == Product.DENALI) {
                return TnGeoProduct.DENALI;
            } else if (product == Product.FORD_GEN3) {
                return TnGeoProduct.FORD;
            } else if (product == Product.RHINE || product == Product.SCOUT) {
                return TnGeoProduct.NON_LIMITATION_PROD;
            } else if(product == Product.FACTUAL) {
              return TnGeoProduct.FACTUAL;
            } else if(product == Product.NEWBERRY) {
              return TnGeoProduct.NEWBERRY;
            } else if(product == Product.YANGZI) {
              return TnGeoProduct.YANGZI;
            }
        }

        return null;
    }
}
