package com.fenvovel.onboard.index.address.v2.doc;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.address.common.helper.GisHelper;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.db.model.TgAddressPoint;
import com.fenvovel.onboard.db.model.TgDoor;
import com.fenvovel.onboard.db.model.TgDoorRange;
import com.fenvovel.onboard.db.model.TgRange;
import com.fenvovel.onboard.db.model.TgShapePoint;
import com.fenvovel.onboard.db.model.TgStreet;
import com.fenvovel.onboard.db.model.UpdateStatus;
import com.fenvovel.onboard.index.address.datatype.ShapePoints;
import com.fenvovel.onboard.index.address.datatype.Side;
import com.fenvovel.onboard.index.address.utils.PackerFactory;
import com.fenvovel.onboard.index.address.v2.AddressPoint;
import com.fenvovel.onboard.index.address.v2.DoorRange;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.onboard.index.address.v2.util.DoorRangePack;
import com.fenvovel.onboard.index.address.v2.util.DoorTerm;
import com.fenvovel.onboard.index.address.v2.util.PackerV3;
import com.fenvovel.onboard.index.address.v2.util.RefPointRepository;
import com.fenvovel.unifiedsearch.index.UnifiedInputDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Builds at most one index document per street, holding its door-number terms, a middle point and
 * the packed address points and door ranges.
 */
public class AddressPointAndDoorRangeDocBuilder extends AbstractDocBuilder<TgStreet>{

	/**
	 * Base of getVersion; a quarter string such as "17q3" gives (17 - 15) * 4 + 3 - 1 = 10.
	 */
	private static final int BASE_YEAR = 15;

	@Override
	public List<UnifiedInputDocument> build(TgStreet tgStreet, IndexingContext context) {
		ACCountry country = tgStreet.getAcCountry();
		List<UnifiedInputDocument> docs = new ArrayList<>();
		// Takes the country's first language, so the country must list at least one.
		RegionStdCache cache = StdCacheManager.getRegionCache(country, (ACLanguage) country.getLanguages().get(0));
		List<AddressPoint> addressPoints = getAddressPoints(tgStreet, context);
		List<DoorRangePack> doorRanges = getDoorRanges(tgStreet, cache);
		UnifiedInputDocument doc = new UnifiedInputDocument();
		String id = getTngeoId(tgStreet);
		doc.addField(AddressSchema.STR_INDEXED_ID.getField(), id);
		doc.addField("version", Integer.valueOf(getVersion(context)));
		Set<String> doorTerms = new HashSet<>();
		// The street id must parse as an int. The terms go through a set, so they have no fixed
		// order in the joined field.
		doorTerms.addAll(DoorTerm.getNumericDoorTerms(Integer.parseInt(id), addressPoints, doorRanges));
		if (!doorTerms.isEmpty()) {
			doc.addField(AddressSchema.STR_INDEXED_DOORNUM.getField(), StringUtils.join(doorTerms, " "));
		}
		// This runs after getDoorRanges, which sorted each shape point list in place, so the
		// middle point sees the same point order.
		GeoCode geoCode = getMiddlePoint(tgStreet);
		if (geoCode != null){
			doc.addField(AddressSchema.STR_STORED_LATLON.getField(), PackerFactory.getPacker(context.getArea()).pack(geoCode, country));
		}
		List<String> deletedAddressPointIds = getAddressPointsDeletedIds(tgStreet, context);
		List<String> deletedDoorRangeIds = getDoorRangesDeletedIds(tgStreet, cache);
		// The document is returned only when there is data to pack. Otherwise the list comes back
		// empty, even though fields were already added.
		if (CollectionUtils.isNotEmpty(addressPoints) || CollectionUtils.isNotEmpty(doorRanges) || CollectionUtils.isNotEmpty(deletedAddressPointIds) || CollectionUtils.isNotEmpty(deletedDoorRangeIds)){
			doc.addField("data", PackerV3.packAddressPointsAndDoorRange(addressPoints, doorRanges, RefPointRepository.getRefPoint(country), cache, deletedAddressPointIds, deletedDoorRangeIds, context));
			docs.add(doc);
		} 

		return docs;
	}

	protected int getVersion(IndexingContext context){
		// Expects "<year>q<quarter>" in either case; any other form throws when parsed.
		String[] tokens = context.getQuarter().toLowerCase(Locale.ROOT).split("q");
		return (Integer.parseInt(tokens[0]) - BASE_YEAR)*4 + Integer.parseInt(tokens[1]) - 1;
	}
	
	protected String getTngeoId(TgStreet street){
		return String.valueOf(street.getId());
	}

	protected List<AddressPoint> getAddressPoints(TgStreet tgStreet, IndexingContext context){
		return getAddressPoint(tgStreet.getAddressPointList());
	}

	/**
	 * Door points from all address points are merged through a set, so duplicates across them
	 * collapse and the order is not kept.
	 */
	protected List<AddressPoint> getAddressPoint(List<TgAddressPoint> addressPoints){
		Set<AddressPoint> aps = new HashSet<>();
		if (CollectionUtils.isNotEmpty(addressPoints)){
			for(TgAddressPoint addressPoint : addressPoints){
				aps.addAll(toAddressPoints(addressPoint));
			}
		}

		return new ArrayList<>(aps);
	}

	/**
	 * Makes one AddressPoint per door, each sharing the parent's nav point, display point, side
	 * and id. A null point or one without doors gives an empty list.
	 */
	protected List<AddressPoint> toAddressPoints(TgAddressPoint tgAddressPoint){
		List<AddressPoint> addressPoints = new ArrayList<>();
		if (tgAddressPoint == null || CollectionUtils.isEmpty(tgAddressPoint.getDoorList())){
			return addressPoints;
		}
		for (TgDoor tgDoor : tgAddressPoint.getDoorList()){
			AddressPoint addressPoint = new AddressPoint(tgDoor.getDoor(), new GeoCode(tgAddressPoint.getNavPoint().getLat(), tgAddressPoint.getNavPoint().getLon()), new GeoCode(tgAddressPoint.getDisplayPoint().getLat(), tgAddressPoint.getDisplayPoint().getLon()), tgAddressPoint.getLinkSide(), String.valueOf(tgAddressPoint.getId()));
			addressPoint.setStreetNameId(String.valueOf(tgDoor.getStreetNameId()));
			if (!addressPoints.contains(addressPoint)){
				addressPoints.add(addressPoint);
			}
		}

		return addressPoints;
	}

	protected List<DoorRangePack> getDoorRanges(TgStreet tgStreet, RegionStdCache cache){
		return getDoorRanges(tgStreet.getDoorRangeList(), cache);
	}

	protected List<DoorRangePack> getDoorRanges(List<TgDoorRange> doorRanges, RegionStdCache cache){
		List<DoorRangePack> doorRangePacks = new ArrayList<>();
		if (CollectionUtils.isNotEmpty(doorRanges)){
			for (TgDoorRange doorRange : doorRanges){
				DoorRangePack doorRangePack = toDoorRangePack(doorRange, cache);
				if (doorRangePack != null){
					doorRangePacks.add(doorRangePack);
				}
			}
		}

		return doorRangePacks;
	}

	/**
	 * Returns null when the range has no shape points; callers drop it.
	 */
	protected DoorRangePack toDoorRangePack(TgDoorRange tgDoorRange, RegionStdCache cache){
		DoorRangePack doorRangePack = new DoorRangePack();
		if (CollectionUtils.isEmpty(tgDoorRange.getShapePointList())){
			return null;
		}
		String wayId = String.valueOf(tgDoorRange.getLinkId());
		List<DoorRange> doorRanges = new ArrayList<>();
		doorRangePack.setWayId(wayId);
		String roadType = tgDoorRange.getRoadType();
		List<GeoCode> points = new ArrayList<>();
		// Sorts the source list in place, which later readers of the street also see.
		Collections.sort(tgDoorRange.getShapePointList());
		for (TgShapePoint tgShapePoint : tgDoorRange.getShapePointList()){
			points.add(new GeoCode(tgShapePoint.getLat(), tgShapePoint.getLng()));
		}
		doorRangePack.setShapePoints(new ShapePoints(points));
		if (CollectionUtils.isNotEmpty(tgDoorRange.getRangeList())){
			for (TgRange tgRange : tgDoorRange.getRangeList()){
				String streetNameId = String.valueOf(tgRange.getStreetNameId());
				if (CollectionUtils.isEmpty(tgRange.getSegList())){
					continue;
				}
				for (TgRange.Segment seg : tgRange.getSegList()){
					// Segments lacking a start or an end number are skipped.
					if (StringUtils.isEmpty(seg.getStart()) || StringUtils.isEmpty(seg.getEnd())){
						continue;
					}
					DoorRange doorRange = new DoorRange(seg.getStart(), seg.getEnd(), new ShapePoints(points), wayId, Side.parse(seg.getSide()), seg.getParity());
					doorRange.setRoadType(roadType);
					doorRange.setStreetNameId(streetNameId);
					// Level "A" marks an actual range; a null level throws here.
					doorRange.setActual(seg.getLevel().equalsIgnoreCase("A"));
					// Descending ranges are flipped before the duplicate check, so equality
					// compares them in one direction.
					if (doorRange.isDescending(cache)){
						doorRange.reverse();
					}
					if (!doorRanges.contains(doorRange)){
						doorRanges.add(doorRange);
						doorRangePack.addDoorRange(doorRange);
					}
				}
			}
		}

		// When no segment is usable, a numberless placeholder range is added so the pack still
		// carries the way's shape.
		if (doorRanges.isEmpty()){
			DoorRange doorRange = new DoorRange(null, null, new ShapePoints(points), wayId, Side.Default, Parity.U);
			doorRange.setRoadType(roadType);
			if (!doorRanges.contains(doorRange)){
				doorRanges.add(doorRange);
				doorRangePack.addDoorRange(doorRange);
			}
		}

		return doorRangePack;
	}

	/**
	 * Null here; build treats it the same as an empty list.
	 */
	protected List<String> getDoorRangesDeletedIds(TgStreet tgStreet, RegionStdCache cache) {
		//do not support update diff
		return null;
	}

	protected List<String> getAddressPointsDeletedIds(TgStreet tgStreet, IndexingContext context) {
		//do not support update diff
		return null;
	}
	
	protected String getIndexPath(IndexingContext context) {
		return context.getArea().getIndexPath();
	}

	/**
	 * get middle point
	 */
	protected GeoCode getMiddlePoint(TgStreet tgStreet){
		// Skips deleted ranges. Shapes with an excluded road sub type are used only when no other
		// shape remains.
		Set<ShapePoints> usefulShapePoints = new HashSet<>();
		Set<ShapePoints> allShapePoints = new HashSet<>();
		for(TgDoorRange doorRange : tgStreet.getDoorRangeList()){
			if(doorRange.getStatus() != null && doorRange.getStatus().equals(UpdateStatus.deleted)){
				continue;
			}
			String roadSubType = doorRange.getRoadSubType();
			if(doorRange.getShapePointList() != null){
				ShapePoints shapePoints = new ShapePoints();
				for(TgShapePoint point : doorRange.getShapePointList()){
					shapePoints.getPoints().add(new GeoCode(point.getLat(), point.getLng()));
				}
				allShapePoints.add(shapePoints);
				if (ArrayUtils.contains(EXECLUDE_ROAD_SUB_TYPES_FOR_MIDDLE_POINT_CALCULATION, roadSubType)){
					continue;
				}
				usefulShapePoints.add(shapePoints);
			}
		}
		if(usefulShapePoints.size() == 0){
			return getMiddlePoint(generateSegments(dedupShapePoint(allShapePoints)));
		}else {
			return getMiddlePoint(generateSegments(dedupShapePoint(usefulShapePoints)));
		}
	}

	/**
	 * Compared against a cosine. Below 0 the angle at the shared endpoint is over 90 degrees, so
	 * two shapes join only when they run on rather than fold back.
	 */
	private static final int MIN_ANGLE_TO_CONNECT = 0;

	/**
	 * Each shape is reversed only to test whether its mirror is already kept, then restored before
	 * adding. A way given in both directions counts once.
	 */
	private Set<ShapePoints> dedupShapePoint(Set<ShapePoints> shapePointsList){
		Set<ShapePoints> deduped = new HashSet<>();
		for(ShapePoints shapePoints : shapePointsList){
			shapePoints.reverse();
			if(!deduped.contains(shapePoints)){
				shapePoints.reverse();
				deduped.add(shapePoints);
			}
		}
		return deduped;
	}

	/**
	 * Greedily chains shapes that share an endpoint into longer polylines, reversing a shape where
	 * needed so each chain runs one way. After a join, one sweep over the other chains attaches
	 * any that now touch the grown one.
	 */
	private List<ShapePoints> generateSegments(Set<ShapePoints> shapePointsList){
		List<ShapePoints> segment = new ArrayList<>();
		for(ShapePoints shapePoints : shapePointsList){
			ShapePoints mergedSegment = null;
			for(ShapePoints generatedSegment : segment){
				GeoCode start = shapePoints.getStart();
				GeoCode end = shapePoints.getEnd();
				// Shared endpoints are kept twice at this point; the pass at the end removes the
				// repeat.
				if(start.equals(generatedSegment.getEnd()) && getAngleCos(generatedSegment, shapePoints) < MIN_ANGLE_TO_CONNECT){
					generatedSegment.getPoints().addAll(shapePoints.getPoints());
					mergedSegment = generatedSegment;
					break;
				}
				if(start.equals(generatedSegment.getStart()) && getAngleCos(generatedSegment, shapePoints) < MIN_ANGLE_TO_CONNECT){
					List<GeoCode> list = new ArrayList<>(shapePoints.getPoints());
					Collections.reverse(list);
					generatedSegment.getPoints().addAll(0, list);
					mergedSegment = generatedSegment;
					break;
				}
				if(end.equals(generatedSegment.getStart()) && getAngleCos(generatedSegment, shapePoints) < MIN_ANGLE_TO_CONNECT){
					generatedSegment.getPoints().addAll(0, shapePoints.getPoints());
					mergedSegment = generatedSegment;
					break;
				}
				if(end.equals(generatedSegment.getEnd()) && getAngleCos(generatedSegment, shapePoints) < MIN_ANGLE_TO_CONNECT){
					List<GeoCode> list = new ArrayList<>(shapePoints.getPoints());
					Collections.reverse(list);
					generatedSegment.getPoints().addAll(list);
					mergedSegment = generatedSegment;
					break;
				}
			}
			if(mergedSegment != null){
				Iterator<ShapePoints> it = segment.iterator();
				while(it.hasNext()){
					ShapePoints item = it.next();
					if(item == mergedSegment){
						continue;
					}
					if(item.getStart().equals(mergedSegment.getEnd()) && getAngleCos(item, mergedSegment) < MIN_ANGLE_TO_CONNECT){
						mergedSegment.getPoints().addAll(item.getPoints());
						it.remove();
					}
					else if(item.getEnd().equals(mergedSegment.getStart()) && getAngleCos(item, mergedSegment) < MIN_ANGLE_TO_CONNECT){
						mergedSegment.getPoints().addAll(0, item.getPoints());
						it.remove();
					}
					else if(item.getStart().equals(mergedSegment.getStart()) && getAngleCos(item, mergedSegment) < MIN_ANGLE_TO_CONNECT){
						LinkedList<GeoCode> list = new LinkedList<>(item.getPoints());
						Collections.reverse(list);
						mergedSegment.getPoints().addAll(0, list);
						it.remove();
					}
					else if(item.getEnd().equals(mergedSegment.getEnd()) && getAngleCos(item, mergedSegment) < MIN_ANGLE_TO_CONNECT){
						LinkedList<GeoCode> list = new LinkedList<>(item.getPoints());
						Collections.reverse(list);
						mergedSegment.getPoints().addAll(list);
						it.remove();
					}
				}
			}else{
				segment.add(shapePoints);
			}
		}
		// Drops consecutive equal points, e.g. [A,B] + [B,C] = [A,B,B,C] becomes [A,B,C].
		for(ShapePoints shapePoints : segment){
			GeoCode last = null;
			Iterator<GeoCode> it = shapePoints.getPoints().iterator();
			while (it.hasNext()){
				GeoCode current = it.next();
				if(null != last && last.equals(current)){
					it.remove();
				}else{
					last = current;
				}
			}
		}
		return segment;
	}
	
	/**
	 * Cosine of the angle at the shared endpoint between each shape's neighbouring point, in
	 * unit-sphere coordinates. Each shape needs at least two points. Later matches override
	 * earlier ones. A neighbour equal to the endpoint gives 0/0 = NaN, and NaN < 0 is false, so
	 * those shapes are never joined.
	 */
	private double getAngleCos(ShapePoints segment1, ShapePoints segment2){
		GeoCode header = null;
		GeoCode p1 = null;
		GeoCode p2 = null;
		if(segment1.getStart().equals(segment2.getStart())){
			header = segment1.getStart();
			p1 = segment1.getPoints().get(1);
			p2 = segment2.getPoints().get(1);
		}
		if(segment1.getStart().equals(segment2.getEnd())){
			header = segment1.getStart();
			p1 = segment1.getPoints().get(1);
			p2 = segment2.getPoints().get(segment2.getPoints().size() - 2);
		}
		if(segment1.getEnd().equals(segment2.getStart())){
			header = segment1.getEnd();
			p1 = segment1.getPoints().get(segment1.getPoints().size() - 2);
			p2 = segment2.getPoints().get(1);
		}
		if(segment1.getEnd().equals(segment2.getEnd())){
			header = segment1.getEnd();
			p1 = segment1.getPoints().get(segment1.getPoints().size() - 2);
			p2 = segment2.getPoints().get(segment2.getPoints().size() - 2);
		}
		double headerX = latlon2x(header);
		double headerY = latlon2y(header);
		double headerZ = latlon2z(header);
		double p1X = latlon2x(p1) - headerX;
		double p1Y = latlon2y(p1) - headerY;
		double p1Z = latlon2z(p1) - headerZ;
		double p2X = latlon2x(p2) - headerX;
		double p2Y = latlon2y(p2) - headerY;
		double p2Z = latlon2z(p2) - headerZ;
		return (p1X*p2X + p1Y*p2Y + p1Z*p2Z) / (Math.sqrt(Math.pow(p1X, 2) + Math.pow(p1Y, 2) + Math.pow(p1Z, 2)) * Math.sqrt(Math.pow(p2X, 2) + Math.pow(p2Y, 2) + Math.pow(p2Z, 2)));
	}
	
	private double latlon2x(GeoCode point){
		return Math.cos(Math.toRadians(point.getLatitude())) * Math.cos(Math.toRadians(point.getLongitude()));
	}
	private double latlon2y(GeoCode point){
		return Math.cos(Math.toRadians(point.getLatitude())) * Math.sin(Math.toRadians(point.getLongitude()));
	}
	private double latlon2z(GeoCode point){
		return Math.sin(Math.toRadians(point.getLatitude()));
	}
	
	// road sub types left out when picking the middle point, unless nothing else remains
	private static final String[] EXECLUDE_ROAD_SUB_TYPES_FOR_MIDDLE_POINT_CALCULATION = { "3", "5" };
	
	/**
	 * Picks the longest chain (the first one on ties) and interpolates the point at half its
	 * length. Example: cumulative distances 0, 4, 7 with total 10; at 7 the factor is (7 - 5) / 3,
	 * so the result is one third of the way from the second point. Returns null when there are no
	 * chains or the total is 0, since 0/0 never reaches 0.5.
	 */
	private GeoCode getMiddlePoint(List<ShapePoints> shapePointsList){
		ShapePoints max = null;
		for(ShapePoints shapePoints : shapePointsList){
			if(max == null || shapePoints.distance() > max.distance()){
				max = shapePoints;
			}
		}
		if(max == null){
			return null;
		}
		double totalDistance = max.distance();
		double distanceFromStart = 0;
		GeoCode cur = null;
		GeoCode prev = null;
		for(GeoCode point : max.getPoints()){
			cur = point;
			if(prev != null){
				distanceFromStart += GisHelper.distance(prev, cur);
			}
			if(distanceFromStart / totalDistance >= 0.5){
				double distanceToPoint = distanceFromStart - totalDistance / 2;
				double factor = distanceToPoint / GisHelper.distance(prev, cur);
				double distanceToStartPointRate = 1d - factor;
				double distanceLatitude = cur.getLatitude() - prev.getLatitude();
				double distanceLongitude = cur.getLongitude() - prev.getLongitude();
				return new GeoCode(prev.getLatitude() + distanceLatitude * distanceToStartPointRate,
						prev.getLongitude() + distanceLongitude * distanceToStartPointRate);
			}
			prev = cur;
		}
		return null;
	}

}
