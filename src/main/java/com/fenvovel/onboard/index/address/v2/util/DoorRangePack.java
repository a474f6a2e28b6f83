/*
 * Holds the door ranges of one way, split three ways. Zero ranges go in a plain list. Non-zero
 * actual and non-zero logical ranges go in two indexes keyed by street name id, then parity slot
 * (E=0, O=1, M=2, P and U sharing 3), then pattern. addDoorRange chooses the index, creates four
 * slots when a street is first seen, and appends through the same lookup that readers use. The
 * identifier built from the shape's start and end is what deleted-id merging in
 * DoorCollectionsHelper matches.
 */
package com.fenvovel.onboard.index.address.v2.util;

import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.onboard.index.address.datatype.ShapePoints;
import com.fenvovel.onboard.index.address.v2.DoorRange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DoorRangePack
{

	// /nameId->[{patternId->[ranges]} for E, O, M, U/P]
	private Map<String, List<Map<String, List<DoorRange>>>> actualDoorRanges = new HashMap<>();

	/**
	 * Same layout as the actual index, for ranges whose actual flag is false.
	 */
	private Map<String, List<Map<String, List<DoorRange>>>> logicalDoorRanges = new HashMap<>();

	/**
	 * Zero ranges, which are never placed in either index.
	 */
	private List<DoorRange> noneDoors = new ArrayList<>();

	private String wayId;

	private ShapePoints shapePoints;

	public List<DoorRange> getActualDoorRanges(String streetNameId, String pattern, Parity parity)
	{
		// Null for an unknown street or for a parity with no slot.
		return getDoorRanges(this.actualDoorRanges, streetNameId, pattern, parity);
	}

	public Map<String, List<DoorRange>> getActualDoorRanges(String pattern, Parity parity)
	{
		// Each street in the actual index gets an entry. Through getFromMap the read also
		// registers the pattern under that street's slot.
		Map<String, List<DoorRange>> rst = new HashMap<>();
		for (String sn : this.actualDoorRanges.keySet())
		{
			List<DoorRange> old = rst.get(sn);
			if (old == null)
			{
				old = new ArrayList<>();
				rst.put(sn, old);
			}

			old.addAll(this.getActualDoorRanges(sn, pattern, parity));
		}

		return rst;
	}

	public List<DoorRange> getLogicalDoorRanges(String streetNameId, String pattern, Parity parity)
	{
		return getDoorRanges(this.logicalDoorRanges, streetNameId, pattern, parity);
	}

	public Map<String, List<DoorRange>> getLogicalDoorRanges(String pattern, Parity parity)
	{
		Map<String, List<DoorRange>> rst = new HashMap<>();
		for (String sn : this.logicalDoorRanges.keySet())
		{
			List<DoorRange> old = rst.get(sn);
			if (old == null)
			{
				old = new ArrayList<>();
				rst.put(sn, old);
			}

			old.addAll(this.getLogicalDoorRanges(sn, pattern, parity));
		}

		return rst;
	}

	private List<DoorRange> getDoorRanges(Map<String, List<Map<String, List<DoorRange>>>> doorRanges, String streetNameId,
			String pattern, Parity parity)
	{
		List<Map<String, List<DoorRange>>> listMap = doorRanges.get(streetNameId);
		if (listMap == null)
		{
			return null;
		}

		// P and U fall through to the same slot.
		switch (parity)
		{
		case E:
			return getFromMap(listMap.get(0), pattern);
		case O:
			return getFromMap(listMap.get(1), pattern);
		case M:
			return getFromMap(listMap.get(2), pattern);
		case P:
		case U:
			return getFromMap(listMap.get(3), pattern);
		default:
			break;

		}

		return null;
	}

	public void addDoorRange(DoorRange range)
	{
		// Zero is checked first, so a zero range goes to noneDoors whatever its actual flag.
		if (range.isZero())
		{
			this.noneDoors.add(range);
		} else
		{
			String streetNameId = range.getStreetNameId();

			Map<String, List<Map<String, List<DoorRange>>>> doorRanges = this.actualDoorRanges;

			if (!range.isActual())
			{
				doorRanges = this.logicalDoorRanges;
			}

			List<Map<String, List<DoorRange>>> mapDoorRange = doorRanges.get(streetNameId);
			if (mapDoorRange == null)
			{
				// Four slots in the order E, O, M, P/U, matching the switch in getDoorRanges.
				mapDoorRange = new ArrayList<>();
				mapDoorRange.add(new HashMap<>());
				mapDoorRange.add(new HashMap<>());
				mapDoorRange.add(new HashMap<>());
				mapDoorRange.add(new HashMap<>());

				doorRanges.put(streetNameId, mapDoorRange);
			}

			// The stored list is returned, so this append files the range.
			List<DoorRange> listAP = this.getDoorRanges(doorRanges, streetNameId, range.getPattern(), range.getParity());
			listAP.add(range);
		}
	}

	public List<DoorRange> getAllDoorRanges()
	{
		List<DoorRange> rst = new ArrayList<>();
		// Results come in the order actual, logical, then zero ranges.
		rst.addAll(getDoorRanges(actualDoorRanges));
		rst.addAll(getDoorRanges(logicalDoorRanges));
		rst.addAll(noneDoors);

		return rst;
	}

	public List<DoorRange> getAllActualDoorRanges()
	{
		List<DoorRange> rst = new ArrayList<>();
		rst.addAll(getDoorRanges(actualDoorRanges));

		return rst;
	}

	public List<DoorRange> getAllLogicalDoorRanges()
	{
		List<DoorRange> rst = new ArrayList<>();
		rst.addAll(getDoorRanges(logicalDoorRanges));

		return rst;
	}

	public List<DoorRange> getAllNoneDoorRanges()
	{
		// A copy, so callers cannot change noneDoors through it.
		return new ArrayList<>(noneDoors);
	}

	private List<DoorRange> getDoorRanges(Map<String, List<Map<String, List<DoorRange>>>> doorRanges)
	{
		List<DoorRange> rst = new ArrayList<>();

		for (List<Map<String, List<DoorRange>>> mapAP : doorRanges.values())
		{
			for (Map<String, List<DoorRange>> eapMap : mapAP)
			{
				for (List<DoorRange> points : eapMap.values())
				{
					rst.addAll(points);
				}

			}

		}

		return rst;

	}

	private List<DoorRange> getFromMap(Map<String, List<DoorRange>> map, String pattern)
	{
		List<DoorRange> rst = map.get(pattern);

		if (rst == null)
		{
			rst = new ArrayList<>();
		}

		// Registers a new empty list on a miss, so appends made through it persist.
		map.put(pattern, rst);

		return rst;
	}

	public void setWayId(String wayId)
	{
		this.wayId = wayId;
	}

	public String getWayId()
	{
		return wayId;
	}

	@Override
	public String toString()
	{
		return "DoorRangePackV2 [actualDoorRanges=" + actualDoorRanges + ", logicalDoorRanges=" + logicalDoorRanges
				+ ", noneDoors=" + noneDoors + ", wayId=" + wayId + "]";
	}

	public ShapePoints getShapePoints()
	{
		return shapePoints;
	}

	public void setShapePoints(ShapePoints shapePoints)
	{
		this.shapePoints = shapePoints;
	}

	public Set<String> getAllStreetNameIds()
	{
		// Covers both indexes but not zero ranges, which carry no street key here.
		Set<String> ids = new HashSet<>();

		ids.addAll(this.actualDoorRanges.keySet());
		ids.addAll(this.logicalDoorRanges.keySet());

		return ids;
	}

	public String getIdentifier()
	{
		// Packs missing a shape or either endpoint all share "na".
		if (this.shapePoints == null || this.shapePoints.getStart() == null || this.shapePoints.getEnd() == null)
		{
			return "na";
		}
		return this.shapePoints.getStart() + "|" + this.shapePoints.getEnd();
	}
}
