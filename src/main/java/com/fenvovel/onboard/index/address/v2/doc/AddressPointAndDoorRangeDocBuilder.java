/*
 * Builds, for one street, at most one search document holding the street's numeric door terms, a
 * packed middle point and a packed blob of its address points and door ranges. build turns each
 * address point's doors into AddressPoint values and each door range link that has shape points
 * into a DoorRangePack, then passes both lists to DoorTerm and PackerV3. Both steps use the region
 * cache for the country's first language. Here the deleted-id methods return null, so a document
 * is emitted only when the street has address points or door ranges. The protected methods are the
 * points a subclass can override to change ids, version or deletions.
 */
package com.fenvovel.onboard.index.address.v2.doc;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.db.model.TgAddressPoint;
import com.fenvovel.onboard.db.model.TgDoor;
import com.fenvovel.onboard.db.model.TgDoorRange;
import com.fenvovel.onboard.db.model.TgRange;
import com.fenvovel.onboard.db.model.TgShapePoint;
import com.fenvovel.onboard.db.model.TgStreet;
import com.fenvovel.onboard.index.address.datatype.ShapePoints;
import com.fenvovel.onboard.index.address.datatype.Side;
import com.fenvovel.onboard.index.address.utils.PackerFactory;
import com.fenvovel.onboard.index.address.v2.AddressPoint;
import com.fenvovel.onboard.index.address.v2.DoorRange;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.onboard.index.address.v2.util.AddressPointAndDoorRangeHelper;
import com.fenvovel.onboard.index.address.v2.util.DoorRangePack;
import com.fenvovel.onboard.index.address.v2.util.DoorTerm;
import com.fenvovel.onboard.index.address.v2.util.PackerV3;
import com.fenvovel.onboard.index.address.v2.util.RefPointRepository;
import com.fenvovel.unifiedsearch.index.UnifiedInputDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class AddressPointAndDoorRangeDocBuilder extends AbstractDocBuilder<TgStreet>{

	/**
	 * Two-digit year that getVersion treats as version zero.
	 */
	private static final int BASE_YEAR = 15;

	@Override
	public List<UnifiedInputDocument> build(TgStreet tgStreet, IndexingContext context) {
		ACCountry country = tgStreet.getAcCountry();
		List<UnifiedInputDocument> docs = new ArrayList<>();
		// The same cache orients door ranges and is later handed to the packer, so both use the
		// country's first listed language.
		RegionStdCache cache = StdCacheManager.getRegionCache(country, country.getLanguages().get(0));
		List<AddressPoint> addressPoints = getAddressPoints(tgStreet, context);
		List<DoorRangePack> doorRanges = getDoorRanges(tgStreet, cache);
		UnifiedInputDocument doc = new UnifiedInputDocument();
		String id = getTngeoId(tgStreet);
		doc.addField(AddressSchema.STR_INDEXED_ID.getField(), id);
		doc.addField("version", Integer.valueOf(getVersion(context)));
		Set<String> doorTerms = new HashSet<>();
		// The id is parsed back to an int, so it must be the numeric street id produced by
		// getTngeoId.
		doorTerms.addAll(DoorTerm.getNumericDoorTerms(Integer.parseInt(id), addressPoints, doorRanges));
		if (!doorTerms.isEmpty()) {
			doc.addField(AddressSchema.STR_INDEXED_DOORNUM.getField(), StringUtils.join(doorTerms, " "));
		}
		GeoCode geoCode = getMiddlePoint(tgStreet);
		if (geoCode != null){
			// The packer is chosen by the context's area; with no middle point the document simply
			// lacks the lat/lon field.
			doc.addField(AddressSchema.STR_STORED_LATLON.getField(), PackerFactory.getPacker(context.getArea()).pack(geoCode, country));
		}
		List<String> deletedAddressPointIds = getAddressPointsDeletedIds(tgStreet, context);
		List<String> deletedDoorRangeIds = getDoorRangesDeletedIds(tgStreet, cache);
		// With the default null deletion lists, a street with no address points and no door ranges
		// yields an empty list rather than a document.
		if (CollectionUtils.isNotEmpty(addressPoints) || CollectionUtils.isNotEmpty(doorRanges) || CollectionUtils.isNotEmpty(deletedAddressPointIds) || CollectionUtils.isNotEmpty(deletedDoorRangeIds)){
			doc.addField("data", PackerV3.packAddressPointsAndDoorRange(addressPoints, doorRanges, RefPointRepository.getRefPoint(country), cache, deletedAddressPointIds, deletedDoorRangeIds, context));
			docs.add(doc);
		} 

		return docs;
	}

	/**
	 * The quarter string is lower-cased and split on "q": "17Q3" gives ["17","3"] and
	 * (17-15)*4+3-1 = 10. Each quarter adds one, and the first quarter of year 15 is 0.
	 */
	protected int getVersion(IndexingContext context){
		String[] tokens = context.getQuarter().toLowerCase(Locale.ROOT).split("q");
		return (Integer.parseInt(tokens[0]) - BASE_YEAR)*4 + Integer.parseInt(tokens[1]) - 1;
	}
	
	protected String getTngeoId(TgStreet street){
		return String.valueOf(street.getId());
	}

	protected List<AddressPoint> getAddressPoints(TgStreet tgStreet, IndexingContext context){
		return getAddressPoint(tgStreet.getAddressPointList());
	}

	protected List<AddressPoint> getAddressPoint(List<TgAddressPoint> addressPoints){
		// The HashSet removes AddressPoint duplicates across different address points, so the
		// returned list has no fixed order.
		Set<AddressPoint> aps = new HashSet<>();
		if (CollectionUtils.isNotEmpty(addressPoints)){
			for(TgAddressPoint addressPoint : addressPoints){
				aps.addAll(toAddressPoints(addressPoint));
			}
		}

		return new ArrayList<>(aps);
	}

	protected List<AddressPoint> toAddressPoints(TgAddressPoint tgAddressPoint){
		List<AddressPoint> addressPoints = new ArrayList<>();
		// A null address point or one without doors contributes nothing.
		if (tgAddressPoint == null || CollectionUtils.isEmpty(tgAddressPoint.getDoorList())){
			return addressPoints;
		}
		for (TgDoor tgDoor : tgAddressPoint.getDoorList()){
			// Every door yields its own AddressPoint sharing the parent's navigation and display
			// coordinates, link side and id. Both points must be non-null.
			AddressPoint addressPoint = new AddressPoint(tgDoor.getDoor(), new GeoCode(tgAddressPoint.getNavPoint().getLat(), tgAddressPoint.getNavPoint().getLon()), new GeoCode(tgAddressPoint.getDisplayPoint().getLat(), tgAddressPoint.getDisplayPoint().getLon()), tgAddressPoint.getLinkSide(), String.valueOf(tgAddressPoint.getId()));
			addressPoint.setStreetNameId(String.valueOf(tgDoor.getStreetNameId()));
			// Duplicate doors within one address point are dropped by AddressPoint equality.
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

	protected DoorRangePack toDoorRangePack(TgDoorRange tgDoorRange, RegionStdCache cache){
		DoorRangePack doorRangePack = new DoorRangePack();
		// A range without shape points returns null, and getDoorRanges drops it.
		if (CollectionUtils.isEmpty(tgDoorRange.getShapePointList())){
			return null;
		}
		String wayId = String.valueOf(tgDoorRange.getLinkId());
		List<DoorRange> doorRanges = new ArrayList<>();
		doorRangePack.setWayId(wayId);
		String roadType = tgDoorRange.getRoadType();
		List<GeoCode> points = new ArrayList<>();
		// Sorts the caller's shape point list in place by TgShapePoint's natural order, which
		// fixes the geometry's direction.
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
					// Segments missing a start or end number are skipped.
					if (StringUtils.isEmpty(seg.getStart()) || StringUtils.isEmpty(seg.getEnd())){
						continue;
					}
					DoorRange doorRange = new DoorRange(seg.getStart(), seg.getEnd(), new ShapePoints(points), wayId, Side.parse(seg.getSide()), seg.getParity());
					doorRange.setRoadType(roadType);
					doorRange.setStreetNameId(streetNameId);
					// Level "A" marks the range as actual; getLevel must not return null.
					doorRange.setActual(seg.getLevel().equalsIgnoreCase("A"));
					// Ranges the cache judges descending are reversed before the duplicate check,
					// so the check compares the reversed form.
					if (doorRange.isDescending(cache)){
						doorRange.reverse();
					}
					// The local list exists only for this duplicate check; the pack receives the
					// same ranges in the same order.
					if (!doorRanges.contains(doorRange)){
						doorRanges.add(doorRange);
						doorRangePack.addDoorRange(doorRange);
					}
				}
			}
		}

		// When no segment survived, a placeholder range with no numbers, default side and parity U
		// is kept. It still carries the geometry and road type, so the link is not lost.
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
	 * Null here means no deletions are packed for door ranges.
	 */
	protected List<String> getDoorRangesDeletedIds(TgStreet tgStreet, RegionStdCache cache) {
		//do not support update diff
		return null;
	}

	/**
	 * Null here means no deletions are packed for address points.
	 */
	protected List<String> getAddressPointsDeletedIds(TgStreet tgStreet, IndexingContext context) {
		//do not support update diff
		return null;
	}
	
	protected String getIndexPath(IndexingContext context) {
		return context.getArea().getIndexPath();
	}

	/**
	 * get middle point; the shared computation in AddressPointAndDoorRangeHelper, as StreetDocBuilder
	 * uses.
	 */
	protected GeoCode getMiddlePoint(TgStreet tgStreet){
		return AddressPointAndDoorRangeHelper.getMiddlePoint(tgStreet);
	}

}
