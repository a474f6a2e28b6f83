/*
 * Builds one Door for a single road, recording which cities and zip codes each side of that road's
 * door ranges belongs to. initializeDoor must be called first with the road id; add is then called
 * per feature, and only door numbers naming a road whose id matches the door's id are folded in.
 * For such a door number, setCitiesZips turns each side's admin area into city ids and zip codes
 * and records zip blocks per city in the door's CityRanges. The static helpers resolve city ids
 * from admin levels and pick the parent name used in that lookup.
 */
package com.fenvovel.onboard.index.address.street;

import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.onboard.index.address.admin.AdminArea;
import com.fenvovel.onboard.index.address.datatype.IFeature;
import com.fenvovel.onboard.index.address.datatype.ShapePoints;
import com.fenvovel.onboard.index.address.datatype.Side;
import com.fenvovel.onboard.index.address.street.door.CityRange;
import com.fenvovel.onboard.index.address.street.door.Door;
import com.fenvovel.onboard.index.address.street.door.DoorNumber;
import com.fenvovel.onboard.index.address.street.door.DoorRange;
import com.fenvovel.onboard.index.address.street.door.ZipBlock;
import com.fenvovel.onboard.index.address.street.door.ZipRange;
import com.fenvovel.onboard.index.address.utils.IdCreator;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class DoorData {
    private IdCreator idCreator = null;
    /**
     * A single Door is kept and reset by initializeDoor rather than replaced.
     */
    private Door door = new Door();

    public DoorData(IdCreator idCreator) {
        this.idCreator = idCreator;
    }

    public void initializeDoor(int roadId) {
        door.reset(roadId);
    }
    public boolean add(IFeature feature,RegionStdCache regionStdCache){
        // A door id of Integer.MIN_VALUE makes add do nothing and return false.
        if (door.getId() == Integer.MIN_VALUE) {
            return false;
        }
        for (DoorNumber doorNumber : feature.getDoors()) {
            for (String roadName : doorNumber.getRoads()) {
                if (door.getId() == idCreator.getRoadId(roadName)) {
                    setCitiesZips(Side.Left, doorNumber.getLeft(), feature.getAdmin(Side.Left),feature.getShapePoints(),regionStdCache);
                    setCitiesZips(Side.Right, doorNumber.getRight(), feature.getAdmin(Side.Right),feature.getShapePoints(),regionStdCache);
                }
            }
        }
        // Returns true whenever the feature has door numbers, even if none named this road.
        return !(feature.getDoors()==null||feature.getDoors().size()<=0);
    }

    public static Set<Integer> addCityInAdmin(IdCreator idCreator, AdminArea admin) {
        Set<Integer> cityIds = new HashSet<>();
        // Parent names always come from L3; L5 is read only when L4 is empty, e.g. empty L4 and L5
        // holding one name gives cities from L5, L6 and L7.
        cityIds.addAll(addCity(idCreator, admin.getL4s(), admin.getL3s()));
        // if we can't find city on L4,then try to find it on L5
        if (CollectionUtils.isEmpty(admin.getL4s()))
            cityIds.addAll(addCity(idCreator, admin.getL5s(), admin.getL3s()));
        cityIds.addAll(addCity(idCreator, admin.getL6s(), admin.getL3s()));
        cityIds.addAll(addCity(idCreator, admin.getL7s(), admin.getL3s()));
        return cityIds;
    }

    private static Set<Integer> addCity(IdCreator idCreator, List<String> child, List<String> parent) {
        if (child == null || child.isEmpty())
            return Collections.emptySet();
        Set<Integer> cityIds = new HashSet<>();
        for (String childName : child) {
            if (StringUtils.isBlank(childName))
                continue;

            String parentName = findMatchUpLevelCity(idCreator.isNeedCounty(), childName, parent);
            int cityId = idCreator.getCityId(childName, parentName);

            // A lookup result of -1 means no city, and that name is skipped.
            if (cityId == -1)
                continue;
            cityIds.add(cityId);
        }
        return cityIds;
    }

    /**
     * The list passed as children is searched for candidate parent names; with county not needed,
     * or a child name without a colon, the parent is empty.
     */
    public static String findMatchUpLevelCity(boolean isNeedCounty, String childName, List<String> children) {
        if (!isNeedCounty)
            return "";

        if (StringUtils.isBlank(childName) || children == null || children.isEmpty())
            return "";
        int index = childName.lastIndexOf(":");
        if (index < 0)
            return "";
        // The suffix keeps the colon. Example: child "Foo:eng" with candidates "A:fre" and
        // "Bb:eng" returns "Bb:eng"; with child "Foo:ger" nothing matches, so the longest,
        // "Bb:eng", is used, ties keeping the first.
        String languageCode = childName.substring(index);
        // prefer the longest parent with the same language suffix, otherwise the longest parent
        String matchParent = "";
        String maxLenParent = "";

        for (String parent : children) {
            if (parent.endsWith(languageCode) && matchParent.length() < parent.length())
                matchParent = parent;

            if (maxLenParent.length() < parent.length())
                maxLenParent = parent;
        }

        if (StringUtils.isBlank(matchParent))
            matchParent = maxLenParent;
        return matchParent;

    }

    private void setCitiesZips(Side side, DoorRange doorRange, AdminArea admin,ShapePoints shapePoints,RegionStdCache regionStdCache) {
        Set<ZipBlock> zipBlocks = new TreeSet<>();
        Set<String> zipCodes = new HashSet<>();
        Set<Integer> cityIds = new HashSet<>();
        zipCodes.addAll(admin.getZipCodes());
        cityIds.addAll(addCityInAdmin(idCreator, admin));

        // A missing range becomes the zero range so every city still gets a CityRange and zip
        // entries.
        if(doorRange==null){
            doorRange = DoorRange.getZeroDoorRange();
        }

        // The range is split along the shape points with 10 passed to reassign; each piece and the
        // whole range become ZipBlocks, ordered and deduplicated by ZipBlock's own ordering in the
        // TreeSet.
        List<DoorRange> doorRanges = doorRange.reassign(shapePoints,10,regionStdCache);
        for (DoorRange door : doorRanges) {
            zipBlocks.add(new ZipBlock(door));
        }

        ZipBlock zipBlock = new ZipBlock(doorRange);
        zipBlocks.add(zipBlock);
        for (Integer cityId : cityIds) {
            // Here door is the field again, not the loop variable above.
            CityRange cityRange = door.getCityRange(cityId);
            if (null == cityRange) {
                // A new CityRange starts, and defaults, at the start point of the undivided range;
                // an existing one for the city is reused.
                cityRange = new CityRange(cityId, doorRange.getPointRange().getStart());
                cityRange.setDefaultPoint(doorRange.getPointRange().getStart());
                door.addCityRange(cityRange);
            }

            // With no zip codes, one ZipRange with an empty zip still records the blocks for the
            // city.
            if (zipCodes.isEmpty()) {
                ZipRange zipRange = new ZipRange("", zipBlocks);
                cityRange.add(zipRange);
                continue;
            }
            for (String zip : zipCodes) {
                ZipRange zipRange = new ZipRange(zip, zipBlocks);
                cityRange.add(zipRange);
            }
        }
    }

    public Door getDoor() {
        return door;
    }

}
