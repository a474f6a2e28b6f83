/*
 * Builds the door-number parts of a street's search document: indexed door terms, a packed stored
 * door payload and a stored middle point. addDoorNum is the entry point; when no DOOR index areas
 * are configured it calls addAddressPointAndDoorRange. That method turns each link's raw range
 * segments into cleaned DoorRange objects, groups the plain numeric ones by parity and merges
 * overlaps through deduplicate, then picks address points and converts both lists to the
 * street.door types. It feeds them to DoorTerm and to the V1 or V2 packer. The middle point comes
 * from chaining the street's link geometries into polylines with generateSegments and
 * interpolating halfway along the longest one; all working state is local to each call.
 */
package com.fenvovel.onboard.index.address.v2.util;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.address.common.helper.GisHelper;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.database.containers.publishmeta.ProductMeta;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexAreaUtil;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexLayer;
import com.fenvovel.onboard.commons.utils.NumberUtil;
import com.fenvovel.onboard.db.model.TgAddressPoint;
import com.fenvovel.onboard.db.model.TgDoor;
import com.fenvovel.onboard.db.model.TgDoorRange;
import com.fenvovel.onboard.db.model.TgRange;
import com.fenvovel.onboard.db.model.TgShapePoint;
import com.fenvovel.onboard.db.model.TgStreet;
import com.fenvovel.onboard.db.model.UpdateStatus;
import com.fenvovel.onboard.index.address.datatype.ShapePoints;
import com.fenvovel.onboard.index.address.datatype.Side;
import com.fenvovel.onboard.index.address.utils.DoorTermUtils;
import com.fenvovel.onboard.index.address.utils.PackerFactory;
import com.fenvovel.onboard.index.address.utils.PackerV1;
import com.fenvovel.onboard.index.address.utils.PackerV2;
import com.fenvovel.onboard.index.address.v2.AddressPoint;
import com.fenvovel.onboard.index.address.v2.DoorRange;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.onboard.search.address.door.DoorComparator;
import com.fenvovel.search.commons.types.Product;
import com.fenvovel.unifiedsearch.index.UnifiedInputDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.document.CompressionTools;

/**
 * Abstract with only static members, so callers use it through its static methods without an
 * instance.
 */
public abstract class AddressPointAndDoorRangeHelper {
	private static final Logger logger = Logger.getLogger(AddressPointAndDoorRangeHelper.class);
	private static final int BASE_YEAR = 15;
	/**
	 * Threshold on the cosine returned by getAngleCos; two pieces are joined only when the cosine
	 * is strictly below 0, i.e. the angle at the shared vertex is wider than 90 degrees, so a
	 * straight continuation (cosine -1) joins but a right-angle turn (cosine 0) does not.
	 */
	private static final int MIN_ANGLE_TO_CONNECT = 0;
	/**
	 * Door ranges whose road type is in this array are skipped when measuring which duplicate
	 * address point lies nearest the street.
	 */
	private static final String[] EXECLUDE_ROAD_TYPS_FOR_ADDRESS_POINT_CALCULATION = { "8" };
	/**
	 * Links with these road sub types are left out of the middle-point geometry unless no other
	 * link remains.
	 */
	private static final String[] EXECLUDE_ROAD_SUB_TYPES_FOR_MIDDLE_POINT_CALCULATION = { "3", "5" };

	/**
	 * With no DOOR-layer index areas the full range, address point and packing path runs;
	 * otherwise only door terms built from the street's raw doors and range segments are indexed,
	 * with no stored payload or middle point.
	 */
	public static void addDoorNum(UnifiedInputDocument doc, TgStreet tgStreet, IndexingContext context, ACCountry acCountry) {
		//region cache
		List<IndexArea> indexAreas = IndexAreaUtil.getInstance().getIndexAreaByIndexLayer(IndexLayer.DOOR);
		// The region cache is taken for the country's first language only, and it is shared by
		// every standardization step in both paths.
		RegionStdCache regionStdCache = StdCacheManager.getRegionCache(acCountry, acCountry.getLanguages().get(0));

		if (CollectionUtils.isEmpty(indexAreas)) {
			addAddressPointAndDoorRange(doc, tgStreet, context, regionStdCache);
			return;
		}

		List<DoorRange> doorRanges = getDoorRangeList(tgStreet);
		if (!doorRanges.isEmpty()) {
			// The street id goes through String.valueOf and Integer.parseInt, so an id outside the
			// int range throws NumberFormatException here.
			Set<String> terms = DoorTerm.getDoorTermsFromDoorRanges(Integer.parseInt(String.valueOf(tgStreet.getId())), doorRanges, regionStdCache);
			doc.addField(AddressSchema.STR_INDEXED_DOORNUM.getField(), StringUtils.join(terms, " "));
		}
	}

	/**
	 * Builds geometry-free ranges for the term-only path: each plain door becomes a one-number
	 * range (start equals end), and a range segment is kept only when both of its ends are
	 * non-blank; all get parity O.
	 */
	private static List<DoorRange> getDoorRangeList(TgStreet tgStreet) {
		List<DoorRange> doors = new ArrayList<>();
		if(CollectionUtils.isNotEmpty(tgStreet.getDoorList())){
			for(TgDoor tgDoor : tgStreet.getDoorList()){
				doors.add(new DoorRange(tgDoor.getDoor(),tgDoor.getDoor(),null,null,null, Parity.O));
			}
		}
		if(CollectionUtils.isNotEmpty(tgStreet.getRangeSegmentList())){
			for(TgRange.Segment segment : tgStreet.getRangeSegmentList()){
				if(StringUtils.isNotBlank(segment.getStart()) && StringUtils.isNotBlank(segment.getEnd()))
				doors.add(new DoorRange(segment.getStart(),segment.getEnd(),null,null,null, Parity.O));
			}
		}
		return doors;
	}

	/**
	 * Treats a missing door and the literal text "null" in any case as no door, so callers
	 * substitute "0".
	 */
	private static boolean isNullDoor(String door) {
		return door == null || "null".equalsIgnoreCase(door);
	}

	/**
	 * Every run of digits collapses to "#", then the parity name is appended; for example start
	 * "12" with parity O gives "#;O", and "123" gives the same key.
	 */
	private static String generateKey(DoorRange range) {
		String key = range.getStart().replaceAll("\\d+", "#");
		key += ";" + range.getParity().name();
		return key;
	}


	/**
	 * Produces the cleaned, merged door ranges for the full path: per link it reads every segment,
	 * drops spans over 100000, and routes each range to a merge group, a zero list or straight
	 * output. Merged groups come first in the result, then placeholder ranges for links without
	 * usable numbers. A final filter removes empty ends and numbers beyond int range.
	 */
	private static List<DoorRange> getDoorRangeList(TgStreet tgStreet, IndexingContext indexingContext, RegionStdCache regionStdCache) {

		List<DoorRange> doorRangeList = new ArrayList<>();
		List<TgDoorRange> ranges = tgStreet.getDoorRangeList();

		List<DoorRange> ingnoredDoorRange = new ArrayList<>();

		Map<String, List<DoorRange>> rangeMap = new HashMap<>();

		// Each TgDoorRange is one link; its shape points become one ShapePoints object shared by
		// every range built from that link.
		for (TgDoorRange r : ranges) {
			List<TgShapePoint> shapePointList = r.getShapePointList();
			List<TgRange> ranged = r.getRangeList();
			List<GeoCode> geoCodes = new ArrayList<>();
			for (TgShapePoint shapePoint : shapePointList) {
				GeoCode geoCode = new GeoCode(shapePoint.getLat(), shapePoint.getLng());
				geoCodes.add(geoCode);
			}
			String linkId = String.valueOf(r.getLinkId());
			ShapePoints shapePoints = new ShapePoints(geoCodes);
			// if has no valid range use this to write index
			List<DoorRange> zeroList = new ArrayList<>();
			// Set once any non-zero range is produced for this link; a link with none contributes
			// only its first zero range as a placeholder.
			boolean hasRange = false;
			if (CollectionUtils.isNotEmpty(ranged)) {
				//range-->segment
				for (TgRange tgRange : ranged) {
					List<TgRange.Segment> segmentList = tgRange.getSegList();
					for (TgRange.Segment segment : segmentList) {
						// A null end is read as "0", so a half-open segment still yields a range,
						// and one with both ends null becomes a zero range.
						String start = isNullDoor(segment.getStart()) ? "0" : segment.getStart();
						String end = isNullDoor(segment.getEnd()) ? "0" : segment.getEnd();
						// In the CN region only the first number of each end is kept before
						// standardizing.
						if(Region.is(Region.CN)){
							start = NumberUtil.extractFirstNumber(start);
							end = NumberUtil.extractFirstNumber(end);
						}
						// The standardized body must parse as a long; the span check uses these
						// parsed values, e.g. start 10 and end 200010 give a diff of 200000, so
						// the segment is logged and skipped.
						long startInt =	Long.parseLong(regionStdCache.getStdDoorNumber(start).getBody());
						long endInt =  Long.parseLong(regionStdCache.getStdDoorNumber(end).getBody());
						long diff = Math.abs(endInt - startInt);
						if(diff > 100000) {
							logger.warn("Get too large range, will ignore the range");
							logger.warn("Doc id : " + tgStreet.getId() + ", door range is : " + start + "--" + end);
						} else {
							// The range keeps its link id, side and parity so later merging and
							// packing can tell both street sides apart.
							DoorRange doorRange = new DoorRange(start, end, shapePoints, linkId, Side.parse(segment.getSide()), segment.getParity());
							doorRange.setRoadType(r.getRoadType());
							doorRange.setStreetNameId(String.valueOf(tgRange.getStreetNameId()));
							// Only level "A" marks an actual range; every other level counts as
							// logical, which decides the merge order in mergeRange.
							doorRange.setActual(segment.getLevel().equalsIgnoreCase("A") ? true : false);
							// Descending ranges are flipped so start is never above end, which the
							// overlap tests in deduplicate rely on.
							if (doorRange.isDescending(regionStdCache)) {
								doorRange.reverse();
							}
							// Only all-digit, non-zero ranges are grouped for merging, and because
							// both ends are digits the key reduces to "#;" plus the parity, so
							// grouping is in effect by parity.
							if(StringUtils.isNotEmpty(doorRange.getStart()) && StringUtils.isNumeric(doorRange.getStart()) && StringUtils.isNotEmpty(doorRange.getEnd()) && StringUtils.isNumeric(doorRange.getEnd()) && !doorRange.isZero()) {
								String key = generateKey(doorRange);
								List<DoorRange> rangeList = rangeMap.get(key);
								if (rangeList == null) {
									rangeList = new ArrayList<>();
									rangeMap.put(key, rangeList);
								}
								rangeList.add(doorRange);
								hasRange = true;
							}else if (doorRange.isZero()) {
								zeroList.add(doorRange);
							} else {
								// Ranges with non-numeric ends, such as letter suffixes, skip
								// merging and go to the output as they are.
								doorRangeList.add(doorRange);
								hasRange = true;
							}
						}
					}
				}
			} else {
				// A link with no ranges still contributes its geometry as a "0"–"0" range with
				// parity U and no link id, then moves on without the hasRange check.
				DoorRange doorRange = new DoorRange("0", "0", shapePoints, null, null, Parity.U);
				doorRange.setRoadType(r.getRoadType());
				ingnoredDoorRange.add(doorRange);
				continue;
			}
			if (!hasRange) {
				// not found valid range
				if (zeroList.size() > 0) {
					ingnoredDoorRange.add(zeroList.get(0));
				}
			}
		}

		// Each parity group is merged on its own, so overlaps are resolved only between ranges of
		// the same parity.
		for (List<DoorRange> rangeList : rangeMap.values()) {
			List<DoorRange> merged = mergeRange(rangeList, regionStdCache);
			doorRangeList.addAll(merged);
		}

		// Placeholder ranges go after all real ranges in the list.
		if (ingnoredDoorRange.size() > 0) {
			doorRangeList.addAll(ingnoredDoorRange);
		}

		// Final filter over every range, including the non-numeric ones that bypassed the earlier
		// span check.
		Iterator<DoorRange> it = doorRangeList.iterator();

		while (it.hasNext()) {
			DoorRange doorRange = it.next();
			// Removal order: empty start or end first, then a numeric start or end above
			// Integer.MAX_VALUE, then numeric ranges spanning more than 100000; non-numeric ranges
			// face only the empty check.
			if (StringUtils.isEmpty(doorRange.getStart()) || StringUtils.isEmpty(doorRange.getEnd())) {
				it.remove();
			} else if (StringUtils.isNumeric(doorRange.getStart()) && Long.parseLong(doorRange.getStart()) > Integer.MAX_VALUE) {
				it.remove();
			} else if (StringUtils.isNumeric(doorRange.getEnd()) && Long.parseLong(doorRange.getEnd()) > Integer.MAX_VALUE) {
				it.remove();
			} else if (StringUtils.isNumeric(doorRange.getStart()) && StringUtils.isNumeric(doorRange.getEnd())) {
				long startLong = Long.parseLong(doorRange.getStart());
				long endLong = Long.parseLong(doorRange.getEnd());
				long diff = Math.abs(startLong - endLong);
				if(diff > 100000) {
					it.remove();
				}
			}
		}

		return doorRangeList;

	}


	/**
	 * Writes up to three fields: the packed middle point, the indexed door terms and the stored
	 * door payload. Ranges are built before address points because the CN address point choice
	 * measures distances to those ranges.
	 */
	public static void addAddressPointAndDoorRange(UnifiedInputDocument doc, TgStreet tgStreet, IndexingContext indexingContext, RegionStdCache regionStdCache) {

		// Ranges come before address points because the CN branch of getAddressPoints picks among
		// duplicate points by distance to these ranges.
		List<DoorRange> newDoorRangeList = getDoorRangeList(tgStreet, indexingContext, regionStdCache);
		List<AddressPoint> newAddressPointList = getAddressPoints(tgStreet, newDoorRangeList, indexingContext);

		// The later term and packing steps work on the street.door types, so both lists are copied
		// field by field into them.
		List<com.fenvovel.onboard.index.address.street.door.DoorRange> doorRangeList = convertNewToOldDoorRange(newDoorRangeList);
		List<com.fenvovel.onboard.index.address.street.door.AddressPoint> addressPointList = convertNewToOldAddressPoint(newAddressPointList);
		// Raw list because it mixes door ranges and address points; ranges are added first, then
		// points.
		List forSerializeDoor = new ArrayList<>();

		if (CollectionUtils.isNotEmpty(doorRangeList)) {
			forSerializeDoor.addAll(doorRangeList);
		}
		if (CollectionUtils.isNotEmpty(addressPointList)) {
			forSerializeDoor.addAll(addressPointList);
		}

		ACCountry acCountry = tgStreet.getAcCountry();
		// Computed from the street's link geometry independently of the door lists, so the
		// location field can be written even when no doors exist.
		GeoCode middlePoint = getMiddlePoint(tgStreet);
		String packerVersion = indexingContext.getArea().getPackerVersion();

		if(middlePoint != null){
			doc.addField(AddressSchema.STR_STORED_LATLON.getField(), PackerFactory.getPacker(indexingContext.getArea()).pack(middlePoint, null));
		}
		// With neither ranges nor address points, no door term or stored door field is written.
		if (CollectionUtils.isNotEmpty(forSerializeDoor)) {
			// The range separator for door terms is "-" except for the country matched below,
			// which uses "/".
			String delim = "-";
			if (acCountry.getIso3Name().equalsIgnoreCase(ACCountry.THAILAND.getIso3Name())) {
				delim = "/";
			}
			// indexed door term
			Set<com.fenvovel.onboard.index.address.street.door.DoorTerm> terms = com.fenvovel.onboard.index.address.street.door.DoorTerm.getDoorTerms(tgStreet.getId(), forSerializeDoor,
					DoorTermUtils.supportStrike(acCountry.getIso2Name()), DoorTermUtils.supportPrefix(acCountry.getIso2Name()), delim);
			if (!terms.isEmpty()) {
				doc.addField(AddressSchema.STR_INDEXED_DOORNUM.getField(), StringUtils.join(terms, " "));
			}

			// The packer is chosen by prefix of the area's version string; a version starting with
			// neither "V1" nor "V2" writes no stored door field.
			if (packerVersion.startsWith("V1")) {
				// store door info
				byte[] bytes = PackerV1.pack(forSerializeDoor, regionStdCache, getProductMeta(indexingContext.getProduct().getName()));
				// V1 output is raw bytes compressed with Lucene's CompressionTools before storing.
				doc.addField(AddressSchema.STR_STORED_DOORNUM.getField(), CompressionTools.compress(bytes));

			} else if (packerVersion.startsWith("V2")) {
				// V2 packs with the middle point and indexing context as extra inputs and stores
				// the packer's result directly.
				doc.addField(AddressSchema.STR_STORED_DOORNUM.getField(), PackerV2.pack(forSerializeDoor, regionStdCache, getProductMeta(indexingContext.getProduct().getName()), middlePoint, indexingContext));
			}
		}
	}

	/**
	 * Returns the packer version of the first area under the VERSION layer only; other layers are
	 * ignored, and an absent or empty VERSION entry gives "".
	 */
	public static String getPackerVersion(Map<IndexLayer, List<IndexArea>> indexAreas){
		String packerVersion = "";
		for(Map.Entry<IndexLayer, List<IndexArea>> entry : indexAreas.entrySet()) {
			if(entry.getKey() != IndexLayer.VERSION)
				continue;
			List<IndexArea> indexAreaList = entry.getValue();
			if(CollectionUtils.isNotEmpty(indexAreaList)) {
				packerVersion = indexAreaList.get(0).getPackerVersion();
				break;
			}
		}
		return packerVersion;
	}

	/**
	 * Maps the product name case-insensitively onto a ProductKey; an unmatched name returns a
	 * ProductMeta with no product set.
	 */
	private static ProductMeta getProductMeta(String product) {
		ProductMeta productMeta = new ProductMeta();
		if (product.equalsIgnoreCase("FORD")) {
			productMeta.setProduct(GlobalNaming.ProductKey.FORD_GEN3);
		} else if (product.equalsIgnoreCase("DENALI")) {
			productMeta.setProduct(GlobalNaming.ProductKey.DENALI);
		} else if (product.equalsIgnoreCase("RHINE")) {
			productMeta.setProduct(GlobalNaming.ProductKey.RHINE);
		} else if (product.equalsIgnoreCase("YANGZI")) {
			productMeta.setProduct(GlobalNaming.ProductKey.YANGZI);
		} else if (product.equalsIgnoreCase("FACTUAL")) {
			productMeta.setProduct(GlobalNaming.ProductKey.FACTUAL);
		} else if (product.equalsIgnoreCase("FENVOVEL")) {
			productMeta.setProduct(GlobalNaming.ProductKey.FENVOVEL);
		} else if (product.equalsIgnoreCase("NEWBERRY")) {
			productMeta.setProduct(GlobalNaming.ProductKey.NEWBERRY);
		}
		return productMeta;
	}

	/**
	 * Plain field copy into the street.door DoorRange; the link id and street name id are not
	 * carried over.
	 */
	private static List<com.fenvovel.onboard.index.address.street.door.DoorRange> convertNewToOldDoorRange(List<DoorRange> newDoorRangeList) {
		List<com.fenvovel.onboard.index.address.street.door.DoorRange> doorRangeList = new ArrayList<>();
		if (CollectionUtils.isNotEmpty(newDoorRangeList)) {
			for (DoorRange doorRange : newDoorRangeList) {
				com.fenvovel.onboard.index.address.street.door.DoorRange door = new com.fenvovel.onboard.index.address.street.door.DoorRange(doorRange.getStart(), doorRange.getEnd(),
						doorRange.getParity(), doorRange.getSide(), doorRange.getShapePoints(), doorRange.isActual(), doorRange.getRoadType());
				doorRangeList.add(door);
			}
		}
		return doorRangeList;
	}

	/**
	 * Plain field copy into the street.door AddressPoint, passing null as the last argument.
	 */
	private static List<com.fenvovel.onboard.index.address.street.door.AddressPoint> convertNewToOldAddressPoint(List<AddressPoint> newAddressPointList) {
		List<com.fenvovel.onboard.index.address.street.door.AddressPoint> addressPointList = new ArrayList<>();
		if (CollectionUtils.isNotEmpty(newAddressPointList)) {
			for (AddressPoint addressPoint : newAddressPointList) {
				com.fenvovel.onboard.index.address.street.door.AddressPoint point = new com.fenvovel.onboard.index.address.street.door.AddressPoint(
						addressPoint.getHouseNumber(), addressPoint.getParity(), addressPoint.getSide(),
						addressPoint.getNavPoint(), addressPoint.getDisplayPoint(),null);
				addressPointList.add(point);
			}
		}
		return addressPointList;
	}

	/**
	 * Returns null, not an empty list, when the street has no address points. In the CN region
	 * points are grouped by the first number of each of their doors and one point is kept per
	 * number; elsewhere every door of every point becomes its own entry.
	 */
	private static List<AddressPoint> getAddressPoints(TgStreet tgStreet, List<DoorRange> doorRangeList, IndexingContext indexingContext) {
		List<AddressPoint> newAddressPointList = null;
		List<TgAddressPoint> addressPoints = tgStreet.getAddressPointList();
		if (CollectionUtils.isNotEmpty(addressPoints)) {
			if(Region.is(Region.CN)){
				newAddressPointList = new ArrayList<>();
				Map<String,List<TgAddressPoint>> rawMap=new HashMap<>();
				//group address points by door number
				for(TgAddressPoint addressPoint:addressPoints){
					// A point with several doors lands in several groups, and doors whose first
					// numbers match share one group.
					List<TgDoor> doorList=addressPoint.getDoorList();
					if(CollectionUtils.isNotEmpty(doorList)){
						for(TgDoor door:doorList){
							String key=NumberUtil.extractFirstNumber(door.getDoor());
							List<TgAddressPoint> pointList = rawMap.get(key);

							if(pointList==null){
								pointList=new ArrayList<>();
								rawMap.put(key,pointList);
							}
							pointList.add(addressPoint);
						}
					}
				}

				for(Map.Entry<String,List<TgAddressPoint>> entry:rawMap.entrySet()){
					// A number with exactly one point uses it directly, with the point's link
					// side.
					if(entry.getValue().size()==1){
						//acceptable
						newAddressPointList.add(new AddressPoint(
								entry.getKey(),
								new GeoCode(entry.getValue().get(0).getNavPoint().getLat(),entry.getValue().get(0).getNavPoint().getLon()),
								new GeoCode(entry.getValue().get(0).getDisplayPoint().getLat(),entry.getValue().get(0).getDisplayPoint().getLon()),
								entry.getValue().get(0).getLinkSide(),
								String.valueOf(entry.getValue().get(0).getId())
						));
					}
					// With several candidates and no door ranges, the first candidate is taken;
					// this branch uses the arrive side rather than the link side.
					if(entry.getValue().size()>1){
						//need determine which one to use
						//no method to define for now, just use one
						if(CollectionUtils.isEmpty(doorRangeList)){
							List<AddressPoint> temp = new ArrayList<>();
							for(TgAddressPoint point : entry.getValue()){
								AddressPoint addressPoint = new AddressPoint(
										entry.getKey(),
										new GeoCode(point.getNavPoint().getLat(),point.getNavPoint().getLon()),
										new GeoCode(point.getDisplayPoint().getLat(),point.getDisplayPoint().getLon()),
										point.getArriveSide(),
										String.valueOf(point.getId())
								);
								temp.add(addressPoint);
							}
							newAddressPointList.add(temp.get(0));
							continue;
						}else{
							// Keeps the candidate whose nearest door range is closest, comparing
							// each candidate's minimum distance over all ranges.
							TgAddressPoint selectAddressPoint = null;
							double minDis = Double.MAX_VALUE;
							for(TgAddressPoint point : entry.getValue()){
								double tmpMinDis = Double.MAX_VALUE;
								for(DoorRange range : doorRangeList){
									String rangeRoadType = range.getRoadType();
									// Ranges with an excluded road type take no part in the
									// distance comparison.
									if(rangeRoadType != null && ArrayUtils.contains(EXECLUDE_ROAD_TYPS_FOR_ADDRESS_POINT_CALCULATION, rangeRoadType)){
										continue;
									}
									double curDis;
									// Distance is measured from the nav point for one product and
									// from the display point for every other product; a point
									// range uses its start, a line uses its minimum distance to
									// the polyline.
									if(range.isPoint()){
										curDis  = GisHelper.distance(range.getShapePoints().getStart(), indexingContext.getProduct() == Product.FORD_GEN3 ?
												new GeoCode(point.getNavPoint().getLat(), point.getNavPoint().getLon()) : new GeoCode(point.getDisplayPoint().getLat(), point.getDisplayPoint().getLon()));
									}else{
										curDis = range.getShapePoints().minDistTo(indexingContext.getProduct() == Product.FORD_GEN3 ? new GeoCode(point.getNavPoint().getLat(), point.getNavPoint().getLon()) :
												new GeoCode(point.getDisplayPoint().getLat(), point.getDisplayPoint().getLon()));
									}
									if(curDis < tmpMinDis){
										tmpMinDis = curDis;
									}
								}
								if(tmpMinDis < minDis){
									minDis = tmpMinDis;
									selectAddressPoint = point;
								}
							}
							// When every range was excluded, no distance beat Double.MAX_VALUE, so
							// the first candidate is used.
							if(selectAddressPoint == null){
								selectAddressPoint = entry.getValue().get(0);
							}
							AddressPoint addressPoint = new AddressPoint(
									entry.getKey(),
									new GeoCode(selectAddressPoint.getNavPoint().getLat(), selectAddressPoint.getNavPoint().getLon()),
									new GeoCode(selectAddressPoint.getDisplayPoint().getLat(), selectAddressPoint.getDisplayPoint().getLon()),
									selectAddressPoint.getLinkSide(),
									String.valueOf(selectAddressPoint.getId())
							);
							newAddressPointList.add(addressPoint);
						}
					}
				}
			}
			else{
				newAddressPointList = getAddressPoint(addressPoints);
			}
		}

		return newAddressPointList;
	}

	/**
	 * Duplicates collapse through AddressPoint's equality in a HashSet, so the returned order is
	 * not the input order.
	 */
	private static List<AddressPoint> getAddressPoint(List<TgAddressPoint> tgAddressPointList) {
		Set<AddressPoint> addressPointSet = new HashSet<>();
		if (CollectionUtils.isNotEmpty(tgAddressPointList)) {
			for (TgAddressPoint tgAddressPoint : tgAddressPointList) {
				List<AddressPoint> addressPointList = toAddressPoints(tgAddressPoint);
				addressPointSet.addAll(addressPointList);
			}
		}
		return new ArrayList<>(addressPointSet);
	}

	private static List<AddressPoint> toAddressPoints(TgAddressPoint tgAddressPoint) {
		List<AddressPoint> addressPointList = new ArrayList<>();
		// A null point or one with no doors yields an empty list rather than null.
		if (tgAddressPoint == null || CollectionUtils.isEmpty(tgAddressPoint.getDoorList())) {
			return addressPointList;
		}
		List<TgDoor> doorList = tgAddressPoint.getDoorList();
		for (TgDoor door : doorList) {
			AddressPoint addressPoint = new AddressPoint(door.getDoor(), new GeoCode(tgAddressPoint.getNavPoint().getLat(), tgAddressPoint.getNavPoint().getLon()), new GeoCode(tgAddressPoint.getDisplayPoint().getLat(), tgAddressPoint.getDisplayPoint().getLon()),
					tgAddressPoint.getLinkSide(),String.valueOf(tgAddressPoint.getId()));
			// Unlike the CN branch, each entry keeps the street name id of its door.
			addressPoint.setStreetNameId(String.valueOf(door.getStreetNameId()));
			if(!addressPointList.contains(addressPoint)) {
				addressPointList.add(addressPoint);
			}
			addressPointList.add(addressPoint);

		}
		return addressPointList;
	}

	/**
	 * Skips deleted links and collects one polyline per link. Links with sub type 3 or 5 are used
	 * only when nothing else remains. Reversed duplicates are removed, the rest are chained, and
	 * the point halfway along the longest chain is returned; it is null when no chain can be
	 * measured.
	 */
	public static GeoCode getMiddlePoint(TgStreet tgStreet) {
		Set<ShapePoints> allShapePoints = new HashSet<>();
		Set<ShapePoints> shapePointsSet = new HashSet<>();
		List<TgDoorRange> tgDoorRangeList = tgStreet.getDoorRangeList();
		for (TgDoorRange tgDoorRange : tgDoorRangeList) {
			ShapePoints shapePoints = new ShapePoints();
			// Deleted links are skipped before any geometry is read, so they never affect the
			// middle point.
			if(tgDoorRange.getStatus() != null && tgDoorRange.getStatus().equals(UpdateStatus.deleted)){
				continue;
			}
			String roadSubType = tgDoorRange.getRoadSubType();
			List<TgShapePoint> points = tgDoorRange.getShapePointList();
			if(points != null){
				for(TgShapePoint point : points){
					shapePoints.getPoints().add(new GeoCode(point.getLat(), point.getLng()));
				}
				// Every polyline with a point list goes into the fallback set before the sub type
				// filter is applied.
				allShapePoints.add(shapePoints);
				if(ArrayUtils.contains(EXECLUDE_ROAD_SUB_TYPES_FOR_MIDDLE_POINT_CALCULATION, roadSubType)){
					continue;
				}
				shapePointsSet.add(shapePoints);
			}
		}
		// If every link was excluded by sub type, the excluded links are used rather than
		// returning no point.
		if(shapePointsSet.size() == 0){
			shapePointsSet = allShapePoints;
		}
		shapePointsSet = dedupShapePoint(shapePointsSet);
		List<ShapePoints> closedShapePoints = generateSegments(shapePointsSet);
		return getMiddlePoint(closedShapePoints);
	}

	/**
	 * Each polyline is reversed in place to test whether its opposite direction is already kept,
	 * then restored before being added. A link listed once in each direction is therefore counted
	 * once.
	 */
	private static Set<ShapePoints> dedupShapePoint(Set<ShapePoints> shapePointsSet) {
		Set<ShapePoints> shapePointsSet1 = new HashSet<>();
		for (ShapePoints shapePoints : shapePointsSet) {
			shapePoints.reverse();
			if(!shapePointsSet1.contains(shapePoints)){
				shapePoints.reverse();
				shapePointsSet1.add(shapePoints);
			}
		}
		return shapePointsSet1;
	}

	/**
	 * Greedily joins polylines that share an endpoint and meet at an angle wider than 90 degrees.
	 * Each piece is attached to the first chain it fits, reversing its points as needed to keep
	 * direction. After a join the remaining chains get one pass to attach onto the grown chain,
	 * and a piece that fits nowhere starts a new chain.
	 */
	private static List<ShapePoints> generateSegments(Set<ShapePoints> shapePointsSet) {
		List<ShapePoints> shapePointsList = new ArrayList<>();
		for (ShapePoints shapePoints : shapePointsSet) {
			ShapePoints matchedPoints = null;
			for (ShapePoints connectedPoints : shapePointsList
					) {
				// Four cases cover every endpoint pairing; e.g. when the piece's start equals the
				// chain's start, the piece is reversed and prepended so the chain runs
				// end-to-start-to-new-end.
				GeoCode startOfCurrent = shapePoints.getStart();
				GeoCode lastOfCurrent = shapePoints.getEnd();
				if (startOfCurrent.equals(connectedPoints.getEnd()) && getAngleCos(connectedPoints, shapePoints) < MIN_ANGLE_TO_CONNECT) {
					connectedPoints.getPoints().addAll(shapePoints.getPoints());
					matchedPoints = connectedPoints;
					break;
				} else if (startOfCurrent.equals(connectedPoints.getStart()) && getAngleCos(connectedPoints, shapePoints) < MIN_ANGLE_TO_CONNECT) {
					List<GeoCode> geoCodes = new ArrayList<>(shapePoints.getPoints());
					Collections.reverse(geoCodes);
					connectedPoints.getPoints().addAll(0, geoCodes);
					matchedPoints = connectedPoints;
					break;
				} else if (lastOfCurrent.equals(connectedPoints.getStart()) && getAngleCos(connectedPoints, shapePoints) < MIN_ANGLE_TO_CONNECT) {
					connectedPoints.getPoints().addAll(0, shapePoints.getPoints());
					matchedPoints = connectedPoints;
					break;
				} else if (lastOfCurrent.equals(connectedPoints.getEnd()) && getAngleCos(connectedPoints, shapePoints) < MIN_ANGLE_TO_CONNECT) {
					List<GeoCode> geoCodes = new ArrayList<>(shapePoints.getPoints());
					Collections.reverse(geoCodes);
					connectedPoints.getPoints().addAll(geoCodes);
					matchedPoints = connectedPoints;
					break;
				}
			}

			// If the shape can't be connect to any exist segment, then separate it as a segment
			if (matchedPoints != null) {
				// The grown chain may now touch another chain at its new end, so the others are
				// checked and absorbed in one pass; the matched chain itself is skipped.
				Iterator<ShapePoints> iterator = shapePointsList.iterator();
				while (iterator.hasNext()) {
					ShapePoints cps = iterator.next();
					if (cps == matchedPoints) {
						continue;
					}
					if (cps.getStart().equals(matchedPoints.getEnd()) && getAngleCos(cps, matchedPoints) < MIN_ANGLE_TO_CONNECT) {
						matchedPoints.getPoints().addAll(cps.getPoints());
						iterator.remove();
					} else if (cps.getEnd().equals(matchedPoints.getStart()) && getAngleCos(cps, matchedPoints) < MIN_ANGLE_TO_CONNECT) {
						matchedPoints.getPoints().addAll(0, cps.getPoints());
						iterator.remove();
					} else if (cps.getStart().equals(matchedPoints.getStart()) && getAngleCos(cps, matchedPoints) < MIN_ANGLE_TO_CONNECT) {
						LinkedList<GeoCode> geoCodes = new LinkedList<>(cps.getPoints());
						Collections.reverse(geoCodes);
						matchedPoints.getPoints().addAll(0, geoCodes);
						iterator.remove();
					} else if (cps.getEnd().equals(matchedPoints.getEnd()) && getAngleCos(cps, matchedPoints) < MIN_ANGLE_TO_CONNECT) {
						LinkedList<GeoCode> geoCodes = new LinkedList<>(cps.getPoints());
						Collections.reverse(geoCodes);
						matchedPoints.getPoints().addAll(geoCodes);
						iterator.remove();
					}
				}
			} else {
				// No shared endpoint at a wide enough angle, so the piece becomes its own chain.
				shapePointsList.add(shapePoints);
			}
		}

		//delete the duplication
		for(ShapePoints sp : shapePointsList) {
			// Concatenation repeats the shared vertex, so consecutive equal points are removed
			// from every chain.
			GeoCode last = null;
			Iterator<GeoCode> iterator = sp.getPoints().iterator();
			while(iterator.hasNext()) {
				GeoCode current = iterator.next();
				if(null!=last && last.equals(current)) {
					iterator.remove();
				}else {
					last = current;
				}
			}
		}
		return shapePointsList;
	}

	/**
	 * Returns the cosine of the angle at the shared endpoint between the neighbouring vertex of
	 * each polyline, using points on a unit sphere. When several endpoint pairs match, the last
	 * matching check decides. Both polylines need at least two points for the neighbour lookup.
	 */
	private static double getAngleCos(ShapePoints connectedPoints, ShapePoints shapePoints) {
		double angleCos = 0;
		GeoCode commonPoint = null;
		GeoCode point1 = null;
		GeoCode point2 = null;
		if (connectedPoints.getStart().equals(shapePoints.getStart())) {
			commonPoint = connectedPoints.getStart();
			point1 = connectedPoints.getPoints().get(1);
			point2 = shapePoints.getPoints().get(1);
		}
		if (connectedPoints.getStart().equals(shapePoints.getEnd())) {
			commonPoint = connectedPoints.getStart();
			point1 = connectedPoints.getPoints().get(1);
			point2 = shapePoints.getPoints().get(shapePoints.getPoints().size() - 2);
		}
		if (connectedPoints.getEnd().equals(shapePoints.getStart())) {
			commonPoint = connectedPoints.getEnd();
			point1 = connectedPoints.getPoints().get(connectedPoints.getPoints().size() - 2);
			point2 = shapePoints.getPoints().get(1);
		}
		if (connectedPoints.getEnd().equals(shapePoints.getEnd())) {
			commonPoint = connectedPoints.getEnd();
			point1 = connectedPoints.getPoints().get(connectedPoints.getPoints().size() - 2);
			point2 = shapePoints.getPoints().get(shapePoints.getPoints().size() - 2);
		}
		// Vectors run from the common point to each neighbour; opposite directions (a straight
		// continuation) give cosine -1, and a right angle gives 0.
		double commonX = latlon2x(commonPoint);
		double commonY = latlon2y(commonPoint);
		double commonZ = latlon2z(commonPoint);
		double vector1X = latlon2x(point1) - commonX;
		double vector1Y = latlon2y(point1) - commonY;
		double vector1Z = latlon2z(point1) - commonZ;
		double vector2X = latlon2x(point2) - commonX;
		double vector2Y = latlon2y(point2) - commonY;
		double vector2Z = latlon2z(point2) - commonZ;
		double cosXYZ = vector1X * vector2X + vector1Y * vector2Y + vector1Z * vector2Z;
		double sqrt1 = Math.sqrt(Math.pow(vector1X, 2.0) + Math.pow(vector1Y, 2.0) + Math.pow(vector1Z, 2.0));
		double sqrt2 = Math.sqrt(Math.pow(vector2X, 2.0) + Math.pow(vector2Y, 2.0) + Math.pow(vector2Z, 2.0));
		angleCos = cosXYZ / (sqrt1 * sqrt2);
		return angleCos;
	}

	/**
	 * Unit-sphere x coordinate; latitude 0 and longitude 0 map to (1, 0, 0) across these three
	 * helpers.
	 */
	private static double latlon2x(GeoCode geoCode) {
		return Math.cos(Math.toRadians(geoCode.getLatitude())) * Math.cos(Math.toRadians(geoCode.getLongitude()));
	}

	private static double latlon2y(GeoCode geoCode) {
		return Math.cos(Math.toRadians(geoCode.getLatitude())) * Math.sin(Math.toRadians(geoCode.getLongitude()));
	}

	/**
	 * Unit-sphere z coordinate; latitude 90 gives z = 1.
	 */
	private static double latlon2z(GeoCode geoCode) {
		return Math.sin(Math.toRadians(geoCode.getLatitude()));
	}

	/**
	 * Picks the longest chain by distance() and walks its vertices until the accumulated length
	 * reaches half, then interpolates linearly in latitude and longitude. Example: total 100,
	 * vertices at 0, 40 and 70; at the third vertex the percentage is 0.7, the segment is 30, the
	 * overshoot is 20, subRatio is 1 - 20/30 = 1/3, giving the point one third of the way from 40
	 * to 70, i.e. at 50.
	 */
	private static GeoCode getMiddlePoint(List<ShapePoints> closedShapePoints) {
		ShapePoints maxLengthShapePoints = null;
		for (ShapePoints shapePoints : closedShapePoints) {
			if (maxLengthShapePoints == null || shapePoints.distance() > maxLengthShapePoints.distance()) {
				maxLengthShapePoints = shapePoints;
			}
		}
		if (maxLengthShapePoints != null) {
			double totalDistance = maxLengthShapePoints.distance();
			double currentDistance = 0;
			GeoCode lastPoint = null;
			for (GeoCode currentPoint : maxLengthShapePoints.getPoints()) {
				if (lastPoint != null) {
					currentDistance += GisHelper.distance(lastPoint, currentPoint);
				}
				double percentage = currentDistance / totalDistance;
				// On the first vertex lastPoint is still null, so this step needs a positive total
				// length to be reached only after at least one segment.
				if (percentage >= 0.5) {
					double segmentDistance = GisHelper.distance(lastPoint, currentPoint);
					double distanceFromLastPoint = currentDistance - 0.5 * totalDistance;
					double subRatio = 1 - distanceFromLastPoint / segmentDistance;
					double diffLat = currentPoint.getLatitude() - lastPoint.getLatitude();
					double diffLon = currentPoint.getLongitude() - lastPoint.getLongitude();
					return new GeoCode(lastPoint.getLatitude() + diffLat * subRatio, lastPoint.getLongitude() + diffLon * subRatio);
				}
				lastPoint = currentPoint;
			}
		}
		return null;
	}

	/**
	 * Logical ranges are merged among themselves first, then actual ranges among themselves. The
	 * actual ranges are then inserted into the logical result, so where they overlap the actual
	 * numbers win and the logical ranges are clipped around them.
	 */
	private static List<DoorRange> mergeRange(List<DoorRange> doorRanges, RegionStdCache regionStdCache) {

		List<DoorRange> logicRanges = getLogicRanges(doorRanges);
		List<DoorRange> actualRanges = getActualRanges(doorRanges);


		List<DoorRange> sortedLogics = deduplicate(logicRanges, null, regionStdCache);

		List<DoorRange> sortedRanges = deduplicate(actualRanges, null, regionStdCache);

		sortedRanges = deduplicate(sortedRanges, sortedLogics, regionStdCache);

		return sortedRanges;

	}

	private static List<DoorRange> getLogicRanges(List<DoorRange> doorRanges) {
		List<DoorRange> logicRanges = new ArrayList<>();
		if (CollectionUtils.isNotEmpty(doorRanges)) {
			for (DoorRange dr : doorRanges) {
				if (!dr.isActual()) {
					logicRanges.add(dr);
				}
			}
		}
		return logicRanges;
	}

	private static List<DoorRange> getActualRanges(List<DoorRange> doorRanges) {
		List<DoorRange> actualRanges = new ArrayList<>();
		if (CollectionUtils.isNotEmpty(doorRanges)) {
			for (DoorRange dr : doorRanges) {
				if (dr.isActual()) {
					actualRanges.add(dr);
				}
			}
		}
		return actualRanges;
	}

	/**
	 * Inserts each range from doorRanges into a copy of result, which is kept sorted and
	 * overlap-free. An overlapped existing range is cut into the parts below and above the new
	 * one. When one side is shared and the street sides differ, the shared part is requeued as a
	 * Default-side range. The caller's doorRanges list is sorted and emptied in place.
	 */
	private static List<DoorRange> deduplicate(List<DoorRange> doorRanges, List<DoorRange> result, RegionStdCache regionCache) {

		// The given result is copied so the caller's list is not modified.
		if (result == null) {
			result = new ArrayList<>();
		} else {
			result = new ArrayList<>(result);
		}

		// The order comes from the packer's range comparator; split pieces added later are
		// re-sorted the same way.
		Collections.sort(doorRanges, new PackerV2.NewDoorRangeComparator(regionCache));

		while (doorRanges.size() > 0) {

			DoorRange doorRange = doorRanges.get(0);

			doorRanges.remove(0);

			Door start = regionCache.getStdDoorNumber(doorRange.getStart());

			Door end = regionCache.getStdDoorNumber(doorRange.getEnd());

			int pos = -1;

			// Scans from the end for the last kept range whose start is not above the new start;
			// if none is found pos ends at 0, and it stays -1 only when result is empty.
			for (int i = result.size() - 1; i >= 0; i--) {

				pos = i;


				DoorRange dr = result.get(i);

				Door s = regionCache.getStdDoorNumber(dr.getStart());

				if (DoorComparator.getComparator().compare(start, s) >= 0) {
					break;
				}

			}

			if (pos < 0) {

				result.add(doorRange);

			} else {

				// temp gathers the new range plus every surviving piece from pos onward; it later
				// replaces that tail of result.
				List<DoorRange> temp = new ArrayList<>();

				temp.add(doorRange);

				for (int i = pos; i < result.size(); i++) {

					DoorRange dr = result.get(i);

					Door s = regionCache.getStdDoorNumber(dr.getStart());

					Door e = regionCache.getStdDoorNumber(dr.getEnd());



					// Overlap test on standardized doors: existing end at or after the new start
					// and new end at or after the existing start. An overlapping existing range is
					// not kept whole; only its cut pieces are added.
					if ((DoorComparator.getComparator().compare(e, start) >= 0) && (DoorComparator.getComparator().compare(end, s) >= 0)) {
						// intersect

						boolean leftIntersect = false;

						// left intersect needs to assign new end number
						if ((DoorComparator.getComparator().compare(start, s) > 0) && (DoorComparator.getComparator().compare(start, e) <= 0)) {
							// The new range starts inside the existing one, so the existing range
							// keeps a left piece ending one step before the new start.
							leftIntersect = true;

							int startBody = NumberUtils.toInt(start.getBody());
							int endBody = 0;

							// The step is 1 for parities M, U and P and 2 otherwise; e.g. an
							// existing range 1–21 with a new range 9–13 and step 2 leaves a left
							// piece 1–7.
							if (dr.getParity() == Parity.M || dr.getParity() == Parity.U || dr.getParity() == Parity.P) {
								endBody = startBody - 1;
							} else {
								endBody = startBody - 2;
							}

							// No left piece when it would end at 0 or below, or before the
							// existing start; e.g. new start 1 with step 2 gives -1.
							if (endBody > 0 && endBody >= NumberUtils.toInt(s.getBody())) {
								// The new end is made by putting the computed number into the new
								// range's start string through the standardizer.
								String newEnd = regionCache.getStandardizer().replaceDoorNumberBody(doorRange.getStart(), String.valueOf(endBody));
								DoorRange left = new DoorRange(dr.getStart(), newEnd, null, null, dr.getSide(), dr.getParity());
								left.setRoadType(dr.getRoadType());
								left.setActual(dr.isActual());

								if (dr.getStart().equalsIgnoreCase(newEnd)) {
									left.setShapePoints(new ShapePoints(dr.getShapePoints().getStart(), dr.getShapePoints().getStart()));
								} else {
									// Each sub call is given a range's numbers and a cut number;
									// true is passed for the lower piece and false for the upper
									// piece throughout.
									left.setShapePoints(dr.getShapePoints().sub(Integer.valueOf(s.getBody()), Integer.valueOf(e.getBody()), Integer.valueOf(start.getBody()), true));
								}

								temp.add(left);
							}

						}


						boolean rightIntersect = false;

						// right intersect needs to assgin new start number

						if ((DoorComparator.getComparator().compare(end, s) >= 0) && (DoorComparator.getComparator().compare(end, e) < 0)) {

							// The new range ends inside the existing one, so the existing range
							// keeps a right piece starting one step after the new end; e.g.
							// existing 1–21 with new 9–13 and step 2 gives 15–21.
							rightIntersect = true;

							int endBody = NumberUtils.toInt(end.getBody());
							int startBody = 0;

							if (dr.getParity() == Parity.M || dr.getParity() == Parity.U || dr.getParity() == Parity.P) {
								startBody = endBody + 1;
							} else {
								startBody = endBody + 2;
							}

							if (startBody > 0 && startBody <= NumberUtils.toInt(e.getBody())) {
								String newStart = regionCache.getStandardizer().replaceDoorNumberBody(doorRange.getEnd(), String.valueOf(startBody));
								DoorRange right = new DoorRange(newStart, dr.getEnd(), null, null, dr.getSide(), dr.getParity());
								right.setRoadType(dr.getRoadType());
								right.setActual(dr.isActual());

								if (newStart.equalsIgnoreCase(dr.getEnd())) {
									right.setShapePoints(new ShapePoints(dr.getShapePoints().getEnd(), dr.getShapePoints().getEnd()));
								} else {
									right.setShapePoints(dr.getShapePoints().sub(Integer.valueOf(s.getBody()), Integer.valueOf(e.getBody()), Integer.valueOf(end.getBody()), false));
								}

								temp.add(right);
							}

						}

						// When the new range lies strictly inside the existing one with a
						// different, non-Default side, it is widened to Default because both sides
						// now share those numbers.
						if (leftIntersect && rightIntersect) {

							if ((dr.getSide() == doorRange.getSide()) || (doorRange.getSide() == Side.Default)) {
								// discard
							} else {
								doorRange.setSide(Side.Default);
							}

						} else if (leftIntersect) {

							// The new range starts inside but runs past the existing end. On a
							// side mismatch, the shared part (new start to existing end) is
							// requeued as Default, and the part above the existing end is requeued
							// with the new range's side.
							if ((dr.getSide() == doorRange.getSide()) || (doorRange.getSide() == Side.Default)) {

							} else {

								DoorRange pass = new DoorRange(doorRange.getStart(), dr.getEnd(), null, null, Side.Default, doorRange.getParity());
								pass.setActual(dr.isActual());
								pass.setRoadType(doorRange.getRoadType());

								ShapePoints passSp = doorRange.getShapePoints().sub(Integer.valueOf(start.getBody()), Integer.valueOf(end.getBody()), Integer.valueOf(e.getBody()), true);
								pass.setShapePoints(passSp);
								temp.remove(doorRange);
								// Requeued ranges are processed again by this loop, so their own
								// overlaps are resolved in turn.
								doorRanges.add(pass);

								int tempDivide = Integer.parseInt(e.getBody());
								if (doorRange.getParity() == Parity.M || doorRange.getParity() == Parity.P || doorRange.getParity() == Parity.U) {
									tempDivide = tempDivide + 1;
								} else {
									tempDivide = tempDivide + 2;
								}

								// The remainder exists only if one step past the existing end is
								// still within the new end.
								if (tempDivide <= Integer.parseInt(end.getBody())) {

									String newStart = regionCache.getStandardizer().replaceDoorNumberBody(doorRange.getStart(), String.valueOf(tempDivide));
									String newEnd = doorRange.getEnd();

									DoorRange rest = new DoorRange(newStart, newEnd, null, null, doorRange.getSide(), doorRange.getParity());
									rest.setActual(dr.isActual());
									rest.setRoadType(doorRange.getRoadType());

									ShapePoints restSp = doorRange.getShapePoints().sub(Integer.valueOf(start.getBody()), Integer.valueOf(end.getBody()), tempDivide, false);
									rest.setShapePoints(restSp);
									doorRanges.add(rest);
								}

								// Re-sorting keeps the next range taken from the head in
								// comparator order.
								Collections.sort(doorRanges, new PackerV2.NewDoorRangeComparator(regionCache));

							}
						} else if (rightIntersect) {

							// The new range starts at or before the existing start and ends inside
							// it. On a side mismatch, the shared part (existing start to new end)
							// is requeued as Default, and the part below the existing start keeps
							// the new range's side.
							if ((dr.getSide() == doorRange.getSide()) || (doorRange.getSide() == Side.Default)) {

							} else {

								String newStart = dr.getStart();
								String newEnd = doorRange.getEnd();
								DoorRange pass = new DoorRange(newStart, newEnd, null, null, Side.Default, doorRange.getParity());

								ShapePoints passSp = doorRange.getShapePoints().sub(Integer.valueOf(start.getBody()), Integer.valueOf(end.getBody()), Integer.valueOf(s.getBody()), false);

								pass.setActual(dr.isActual());
								pass.setRoadType(doorRange.getRoadType());
								pass.setShapePoints(passSp);
								temp.remove(doorRange);
								doorRanges.add(pass);

								int tempDivide = Integer.parseInt(s.getBody());
								if (doorRange.getParity() == Parity.M || doorRange.getParity() == Parity.P || doorRange.getParity() == Parity.U) {
									tempDivide = tempDivide - 1;
								} else {
									tempDivide = tempDivide - 2;
								}
								// The lower remainder needs a positive number not below the new
								// start.
								if (tempDivide > 0 && tempDivide >= Integer.parseInt(start.getBody())) {

									String newLeftStart = doorRange.getStart();

									String newLeftEnd = regionCache.getStandardizer().replaceDoorNumberBody(doorRange.getStart(), String.valueOf(tempDivide));

									DoorRange rest = new DoorRange(newLeftStart, newLeftEnd, null, null, doorRange.getSide(), doorRange.getParity());
									rest.setActual(dr.isActual());
									rest.setRoadType(doorRange.getRoadType());

									ShapePoints restSp = doorRange.getShapePoints().sub(Integer.valueOf(start.getBody()), Integer.valueOf(end.getBody()), Integer.valueOf(tempDivide), true);
									rest.setShapePoints(restSp);
									doorRanges.add(rest);
								}

								Collections.sort(doorRanges, new PackerV2.NewDoorRangeComparator(regionCache));

							}
						}

					} else {

						// A range that does not overlap the new one is kept as it is.
						if ((DoorComparator.getComparator().compare(start, s) == 0) && (DoorComparator.getComparator().compare(end, e) == 0)) {

							// same: discard

						} else {

							temp.add(dr);

						}


					}


				}

				// The collected pieces are sorted before being appended, so the rebuilt result
				// stays ordered.
				Collections.sort(temp, new PackerV2.NewDoorRangeComparator(regionCache));

				// Ranges before pos are kept as they are; everything from pos onward is replaced
				// by temp.
				if (pos > 0) {

					result = new ArrayList<>(result.subList(0, pos));

				} else {
					result.clear();
				}

				result.addAll(temp);

			}


		}

		// Contains the seed ranges, if any, plus every inserted range or its pieces, in comparator
		// order.
		return result;

	}


}
