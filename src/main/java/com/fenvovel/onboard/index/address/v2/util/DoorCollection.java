/*
 * Converts a DoorRangeCollections from the older door model into the v2 form: points go into an
 * AddressPointCollection, ranges into a single DoorRangePack inside a DoorRangeCollection.
 * getPointsAndRanges() is read by index. Entries 1 and 2 are pattern-to-list maps of points, filed
 * as odd and even. Entries 3 to 6 are pattern-to-list maps of ranges. The version orders
 * collections when DoorCollectionsHelper merges them newest first.
 */
package com.fenvovel.onboard.index.address.v2.util;

import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.onboard.index.address.street.door.DoorRange;
import com.fenvovel.onboard.index.address.utils.DoorRangeCollections;
import com.fenvovel.onboard.index.address.v2.AddressPoint;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class DoorCollection implements Comparable<DoorCollection>
{

	private AddressPointCollection addressPoints;

	private DoorRangeCollection doorRanges;

	private int version;

	/**
	 * Leaves both parts null. DoorCollectionsHelper skips collections whose parts are null.
	 */
	public DoorCollection()
	{

	}

	public DoorCollection(DoorRangeCollections rangeCollections)
	{
		// points
		this.addressPoints = new AddressPointCollection();

		for (String pattern : (Set<String>) ((Map) rangeCollections.getPointsAndRanges().get(1)).keySet())
		{
			for (DoorRange point : (List<DoorRange>) ((Map) rangeCollections.getPointsAndRanges().get(1)).get(pattern))
			{
				// Every entry in these maps must be an old-model AddressPoint, or this cast throws
				// ClassCastException.
				AddressPoint apv2 = convertAP((com.fenvovel.onboard.index.address.street.door.AddressPoint) point);
				// convertAP leaves pattern and parity unset, so they come from the map key and the
				// map's slot.
				apv2.setPattern(pattern);
				apv2.setParity(Parity.O);

				this.addressPoints.addAddressPoint(apv2);
			}
		}

		for (String pattern : (Set<String>) ((Map) rangeCollections.getPointsAndRanges().get(2)).keySet())
		{
			for (DoorRange point : (List<DoorRange>) ((Map) rangeCollections.getPointsAndRanges().get(2)).get(pattern))
			{
				AddressPoint apv2 = convertAP((com.fenvovel.onboard.index.address.street.door.AddressPoint) point);
				apv2.setPattern(pattern);
				apv2.setParity(Parity.E);

				this.addressPoints.addAddressPoint(apv2);
			}
		}

		// door ranges
		this.doorRanges = new DoorRangeCollection();
		// All ranges from levels 3 to 6 and all none-door ranges land in this one pack.
		DoorRangePack drp = new DoorRangePack();
		this.doorRanges.addPack(drp);
		for (int level = 3; level <= 6; level++)
		{
			for (String pattern : (Set<String>) ((Map) rangeCollections.getPointsAndRanges().get(level)).keySet())
			{
				for (DoorRange dr : (List<DoorRange>) ((Map) rangeCollections.getPointsAndRanges().get(level)).get(pattern))
				{
					com.fenvovel.onboard.index.address.v2.DoorRange drv2 = covertDR(dr);
					// The range's own pattern code wins. The map key is used only when that code
					// is null.
					if (drv2.getPattern() == null)
					{
						drv2.setPattern(pattern);
					}
					drp.addDoorRange(drv2);
				}
			}
		}

		// none door ranges
		for (DoorRange dr : rangeCollections.getNoneDoors())
		{
			// Kept without a pattern fallback. addDoorRange files zero ranges in the pack's
			// none-door list whatever their pattern.
			drp.addDoorRange(covertDR(dr));
		}
	}

	private com.fenvovel.onboard.index.address.v2.DoorRange covertDR(DoorRange dr)
	{
		// Every converted range is marked actual, so addDoorRange files each non-zero one in the
		// actual index.
		com.fenvovel.onboard.index.address.v2.DoorRange rst = new com.fenvovel.onboard.index.address.v2.DoorRange(
				dr.getStart(), dr.getEnd(), dr.getShapePoints(), null, dr.getSide(), dr.getParity());
		rst.setRoadType(dr.getRoadType());
		rst.setActual(true);
		rst.setPattern(dr.getPatternCode());

		return rst;
	}

	private AddressPoint convertAP(com.fenvovel.onboard.index.address.street.door.AddressPoint ap)
	{
		return new AddressPoint(ap.getStart(), ap.getNavPoint(), ap.getDisplayPoint(), ap.getSide(), null);
	}

	public AddressPointCollection getAddressPoints()
	{
		return addressPoints;
	}

	public void setAddressPoints(AddressPointCollection addressPoints)
	{
		this.addressPoints = addressPoints;
	}

	public DoorRangeCollection getDoorRanges()
	{
		return doorRanges;
	}

	public void setDoorRanges(DoorRangeCollection doorRanges)
	{
		this.doorRanges = doorRanges;
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}

	@Override
	public int compareTo(DoorCollection anotherCollection)
	{
		// Ascending by version, so reverseOrder in DoorCollectionsHelper puts the highest version
		// first.
		return this.version - anotherCollection.version;
	}
}
