/*
 * Sorts DoorRange objects into seven string-keyed maps: slot 0 holds entries without doors under
 * the fixed key "UN", slots 1-2 hold address points for parities O and E, and slots 3-6 hold door
 * ranges for O, E, M, and P or U together. The keyed getters create and store an empty list for a
 * missing key, and the add methods append to whatever list those getters return, keyed by the
 * item's pattern code. The getAll methods concatenate every list in a range of slots.
 */
package com.fenvovel.onboard.index.address.utils;

import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.onboard.index.address.street.door.DoorRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class DoorRangeCollections {
    private List<Map<String, List<DoorRange>>> pointsAndRanges;// noneDoors[1] + addressPoints[2](O, E) + doorRanges[4](O, E, M, U/P)
    /**
     * Shared by all instances and returned by getDoorRanges(road, parity) for parities outside O,
     * E, M, P and U.
     */
    private static final List<DoorRange> EMPTY_LIST = new ArrayList<>(0);

    public DoorRangeCollections() {
        pointsAndRanges = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            pointsAndRanges.add(new HashMap<>());
        }
    }

    /**
     * Takes the given list as it is; it needs at least seven maps, or the slot lookups throw
     * IndexOutOfBoundsException.
     */
    public DoorRangeCollections(List<Map<String, List<DoorRange>>> pointsAndRanges) {
        this.pointsAndRanges = pointsAndRanges;
    }

    public List<DoorRange> getAddressPoints(String roadName, final Parity parity) {
        // A null parity throws NullPointerException from the switch. Only O and E have
        // address-point maps; other parities get a new empty list that is not stored.
        switch (parity) {
            case O:
                return getFromMap(pointsAndRanges.get(1), roadName);
            case E:
                return getFromMap(pointsAndRanges.get(2), roadName);
            default:
                return new ArrayList<>(0);
        }
    }

    /**
     * A null parity throws NullPointerException; P and U share slot 6.
     */
    public List<DoorRange> getDoorRanges(String roadName, Parity parity) {
        switch (parity) {
            case O:
                return getFromMap(pointsAndRanges.get(3), roadName);
            case E:
                return getFromMap(pointsAndRanges.get(4), roadName);
            case M:
                return getFromMap(pointsAndRanges.get(5), roadName);
            case P:
            case U:
                return getFromMap(pointsAndRanges.get(6), roadName);
            default:
                return EMPTY_LIST;
        }
    }

    /**
     * Returns the stored map itself, so changes made to it affect this object; other parities get
     * a new empty map that is not kept.
     */
    public Map<String, List<DoorRange>> getDoorRanges(final Parity parity) {
        switch (parity) {
            case O:
                return pointsAndRanges.get(3);
            case E:
                return pointsAndRanges.get(4);
            case M:
                return pointsAndRanges.get(5);
            case P:
            case U:
                return pointsAndRanges.get(6);
            default:
                return new HashMap<>(0);
        }
    }

    public List<DoorRange> getNoneDoors() {
        return getFromMap(pointsAndRanges.get(0), "UN");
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
     * Bounds are inclusive, so 3 to 6 covers four maps; results follow slot order, order within a
     * slot follows HashMap iteration, and null or empty lists are skipped.
     */
    private List<DoorRange> mergeDoorRanges(int startIdx, int endIdx) {
        List<DoorRange> res = new ArrayList<>();
        Collection<List<DoorRange>> values;
        for (int i = startIdx; i <= endIdx; i++) {
            values = pointsAndRanges.get(i).values();
            if (!CollectionUtils.isEmpty(values)) {
                for (List<DoorRange> rl : values) {
                    if (CollectionUtils.isEmpty(rl)) {
                        continue;
                    }
                    res.addAll(rl);
                }
            }
        }
        return res;
    }

    private List<DoorRange> getFromMap(Map<String, List<DoorRange>> map, String roadName) {
        List<DoorRange> res = map.get(roadName);
        if (res == null) {
            res = new ArrayList<>();
        }
        // The put runs even when the list already existed; a lookup of an unknown key leaves an
        // empty list stored, which the add methods rely on to keep what they append.
        map.put(roadName, res);
        return res;
    }

    public void addNoneDoor(DoorRange door) {
        getNoneDoors().add(door);
    }

    /**
     * A point whose parity is neither O nor E goes into a fresh list that is not stored, so it is
     * not kept.
     */
    public void addAddressPoint(DoorRange point) {
        getAddressPoints(point.getPatternCode(), point.getParity()).add(point);
    }

    public void addDoorRange(DoorRange range) {
        getDoorRanges(range.getPatternCode(), range.getParity()).add(range);
    }
}
