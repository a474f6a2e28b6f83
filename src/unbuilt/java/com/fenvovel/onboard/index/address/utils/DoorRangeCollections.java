/*
 * Wraps a list of street-keyed maps of door ranges, where the list slot encodes the kind of data
 * and its parity. Each lookup picks a slot from the parity and then the street key; a street with
 * no entry gives null through Map.get. Parities outside a method's switch give one shared empty
 * list. The merge helpers flatten whole slots across all streets into a new list. The list is
 * stored as passed, without a copy, and it must hold at least seven maps, slots 0 to 6, for every
 * method to work.
 */
package com.fenvovel.onboard.index.address.utils;

import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.onboard.index.address.street.door.DoorRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class DoorRangeCollections {

	// index 0: no doors, 1-2: address points (odd/even), 3-6: door ranges (odd/even/mixed/unknown)
	private List<Map<String, List<DoorRange>>> pointsAndRanges;

	/**
	 * A single shared instance is handed to every caller whose parity has no slot.
	 */
	private static final List<DoorRange> EMPTY_LIST = new ArrayList<>(0);

	public DoorRangeCollections(final List<Map<String, List<DoorRange>>> pointsAndRanges) {
		this.pointsAndRanges = pointsAndRanges;
	}

	/**
	 * Only O and E have address-point slots; M, U and any other parity fall to the empty list.
	 */
	public List<DoorRange> getAddressPoints(String street, Parity parity) {
		switch (parity) {
			case O:
				return pointsAndRanges.get(1).get(street);
			case E:
				return pointsAndRanges.get(2).get(street);
			default:
				return EMPTY_LIST;

		}
	}

	public List<DoorRange> getDoorRanges(String street, Parity parity) {
		switch (parity) {
			case O:
				return pointsAndRanges.get(3).get(street);
			case E:
				return pointsAndRanges.get(4).get(street);
			case M:
				return pointsAndRanges.get(5).get(street);
			case U:
				return pointsAndRanges.get(6).get(street);
			default:
				return EMPTY_LIST;

		}
	}

	public List<DoorRange> getNoneDoors() {
		// Entries with no doors sit in slot 0 under the fixed street key "UN".
		return pointsAndRanges.get(0).get("UN");
	}

	public List<Map<String, List<DoorRange>>> getPointsAndRanges() {
		return pointsAndRanges;
	}

	public List<DoorRange> getAllAddressPoints() {
		return mergeDoorRanges(1, 2);
	}

	public List<DoorRange> getAllDoorRanges() {
		return mergeDoorRanges(3, 6);
	}

	/**
	 * Both bounds are inclusive, so 3 to 6 covers odd, even, mixed and unknown ranges; null or
	 * empty per-street lists are skipped.
	 */
	private List<DoorRange> mergeDoorRanges(int startIndex, int endIndex) {
		List<DoorRange> mergedRanges = new ArrayList<>();
		for (int i = startIndex; i <= endIndex; i++) {
			Collection<List<DoorRange>> rangeListCollection = pointsAndRanges.get(i).values();
			if (!CollectionUtils.isEmpty(rangeListCollection)) {
				for (List<DoorRange> rangeList : rangeListCollection) {
					if (CollectionUtils.isEmpty(rangeList)) {
						continue;
					}
					mergedRanges.addAll(rangeList);
				}
			}
		}
		return mergedRanges;
	}
}
