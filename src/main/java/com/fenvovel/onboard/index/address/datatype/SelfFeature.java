/*
 * Holds one feature record split into attributes and derives its door numbers, road names, left
 * and right admin areas and shape points from those attributes on demand. parse must run first: it
 * calls reset to clear all derived state and then stores the eight split fields. Each getter
 * parses its own field on first use and keeps the result until the next parse. getRoads relies on
 * getDoors, because road names are collected from the door entries. Admin area ids are resolved
 * through the ADRecord map given at construction.
 */
package com.fenvovel.onboard.index.address.datatype;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.index.address.admin.ADRecord;
import com.fenvovel.onboard.index.address.admin.AdminArea;
import com.fenvovel.onboard.index.address.splitter.Splitter;
import com.fenvovel.onboard.index.address.street.RoadName;
import com.fenvovel.onboard.index.address.street.door.DoorNumber;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class SelfFeature implements IFeature
{
    /**
     * Stays null until parse splits a record; while it is null, the lazy parsers return without
     * doing anything.
     */
    protected String[] attrs = null;
    protected List<DoorNumber> doors = new ArrayList<DoorNumber>();
    private ShapePoints shapePoints = new ShapePoints();
    protected AdminArea leftAdminAreas;
    protected AdminArea rightAdminAreas;
    protected Set<String> roads = new HashSet<String>();

    /**
     * These are field positions within the split record.
     */
    public static final int SELF_RECORD_LENGTH = 8;
    public static final int POINTS_ID = 1;
    public static final int ROADS_ID = 2;
    public static final int DOOR_NUMBER_ID = 3;
    public static final int ADMIN_AREA_ID = 4;
    public static final int ROAD_SUB_TYPE_ID = 7;

    private Map<String, ADRecord> adRecordMap;


    public SelfFeature(Map<String, ADRecord> adRecordMap)
    {
        this.adRecordMap = adRecordMap;
    }

    /**
     * This reads attrs directly, so parse must have set it. A roads field that holds only
     * whitespace counts as blank.
     */
    public boolean hasRoadName()
    {
        if (StringUtils.isNotBlank(attrs[ROADS_ID]))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public Set<String> getRoads()
    {
        // An empty set also means "not yet computed", so a record without roads recomputes on
        // every call. getDoors must run first because addRoads reads the doors list.
        if (roads.size() == 0)
        {
            getDoors();
            addRoads();
        }
        return roads;
    }

    public List<DoorNumber> getDoors()
    {
        // When attrs is set, parseDoorNumber always adds at least one door, so this only reruns
        // when parse has not set attrs.
        if (doors.size() == 0)
        {
            parseDoorNumber();
        }

        return doors;
    }

    public AdminArea getAdmin(Side side)
    {
        // If either side is null, both sides are parsed again. An admin field that holds neither
        // one nor two ids leaves both null. A side other than Left or Right gets null.
        if (leftAdminAreas == null || rightAdminAreas == null)
        {
            parseAdminArea();
        }

        if (Side.Left == side)
        {
            return leftAdminAreas;
        }
        else if (Side.Right == side)
        {
            return rightAdminAreas;
        }
        return null;
    }

    public ShapePoints getShapePoints()
    {
        // If the points do not parse, the list stays empty and parsing is retried on the next
        // call.
        if (shapePoints.size() == 0)
        {
            parseShapePoints();
        }
        return shapePoints;
    }

    public GeoCode getStart()
    {
        return getShapePoints().getStart();
    }

    public GeoCode getEnd()
    {
        return getShapePoints().getEnd();
    }

    /**
     * reset runs before the blank check, so a rejected record never exposes data left over from
     * the previous one.
     */
    public boolean parse(String feature)
    {
        reset();

        if (StringUtils.isBlank(feature))
        {
            return false;
        }
        attrs = Splitter.getTXDSplitter().split(feature, SELF_RECORD_LENGTH);
        if (attrs.length != SELF_RECORD_LENGTH)
        {
            System.out.println("length of self record is incorrect...");
            return false;
        }

        return true;
    }

    private void parseShapePoints()
    {
        if (attrs == null) return;

        if (!shapePoints.parse(attrs[POINTS_ID])) return;

        // A negative result replaces the shape with a new ShapePoints that holds only its start
        // and end points.
        if (shapePoints.distToPointRangeLargerThan(100.0) < 0)
        {
            shapePoints = new ShapePoints(shapePoints.getStart(), shapePoints.getEnd());
        }
    }

    protected void parseDoorNumber()
    {
        if (attrs == null) return;

        // If no road name parses, an empty name is added so that the loop below still runs once.
        Set<String> rdNames = getNames(attrs[ROADS_ID]);
        if (rdNames.size() == 0)
        {
            rdNames.add("");
        }

        // Every piece becomes a DoorNumber, including empty ones. Names that a door already lists
        // are removed, so rdNames ends up holding only unclaimed roads.
        String[] doorSet = StringUtils.splitPreserveAllTokens(attrs[DOOR_NUMBER_ID], "|");
        for (String doorStr : doorSet)
        {
            DoorNumber door = new DoorNumber(doorStr);
            doors.add(door);
            for (String name : door.getRoads())
            {
                if (rdNames.contains(name)) rdNames.remove(name);
            }
        }

        // Each unclaimed name is added to every door. With names A and B and no doors, the first
        // name creates a Side.Default door, and the second is then added to that same door.
        // HashSet order decides which name comes first.
        for (String rdName : rdNames)
        {
            if (doors.size() == 0)
            {
                doors.add(new DoorNumber(Side.Default, rdName));
                continue;
            }
            for (DoorNumber door : doors)
            {
                door.addRoad(rdName);
            }
        }
    }

    /**
     * A single RoadName is reused for every piece, so its name is read right after each successful
     * parse. Duplicate names collapse in the set.
     */
    private Set<String> getNames(String roads)
    {
        String[] rdsArr = Splitter.getRoadSplitter().split(roads);
        RoadName rdName = new RoadName();

        Set<String> names = new HashSet<String>();
        for (String rdStr : rdsArr)
        {
            if (rdName.parse(rdStr))
            {
                names.add(rdName.getName());
            }
        }
        return names;
    }

    private void addRoads()
    {
        for (DoorNumber door : doors)
        {
            for (String rd : door.getRoads())
            {
                roads.add(rd);
            }
        }
    }

    /**
     * One id group applies to both sides; two groups give the left side and then the right side.
     */
    protected void parseAdminArea()
    {
        if (attrs == null) return;

        String[] ids = Splitter.getAdminSplitter().split(attrs[ADMIN_AREA_ID]);

        if (ids.length == 1)
        {
            leftAdminAreas = getAdminArea(ids[0]);
            rightAdminAreas = leftAdminAreas;
        }
        else if (ids.length == 2)
        {
            leftAdminAreas = getAdminArea(ids[0]);
            rightAdminAreas = getAdminArea(ids[1]);
        }
    }

    //A0=id1%A1=id2%PA=id3%PB=id4%PC=id5%
    protected static Matcher lMatcher = Pattern.compile("(A0|A1|A8|PA|PB|PC)=(\\d+)").matcher("");

    /**
     * For "A0=12%PA=34", each piece's digits are looked up in the map and the name is added under
     * its code. Pieces that do not match, ids missing from the map, and pieces that throw
     * IllegalArgumentException are skipped.
     */
    private AdminArea getAdminArea(String area)
    {
        AdminArea adminArea = new AdminArea();
        if (StringUtils.isBlank(area))
        {
            return adminArea;
        }

        String[] areas = StringUtils.split(area, "%");
        for (String tmpArea : areas)
        {
            lMatcher.reset(tmpArea);
            if (lMatcher.find())
            {
                try
                {
                    LangName langName = getAdminName(lMatcher.group(2));
                    if (langName != null)
                    {
                        adminArea.add(lMatcher.group(1), langName);
                    }
                }
                catch (IllegalArgumentException e)
                {
                    System.out.println(lMatcher.group(1) + " : the attribute name is out of range.");
                    e.printStackTrace();
                }
            }
        }
        return adminArea;
    }

    /**
     * Returns null, after logging, when the map has no record for the id.
     */
    private LangName getAdminName(String id)
    {
        ADRecord record = adRecordMap.get(id);
        if (record == null)
        {
            System.out.println("Can't get admin name by id " + id);
            return null;
        }

        return record.getPrimaryName();
    }

    /**
     * The comparison is exact, so "3" returns true while " 3" and "1" return false.
     */
    public boolean isFreeWayLinkRoad()
    {
        return "5".equals(attrs[ROAD_SUB_TYPE_ID])
                || "4".equals(attrs[ROAD_SUB_TYPE_ID])
                || "3".equals(attrs[ROAD_SUB_TYPE_ID])
                || "0".equals(attrs[ROAD_SUB_TYPE_ID]);
    }

    /**
     * shapePoints is cleared in place, while attrs is set to null so that the lazy parsers do
     * nothing until the next split.
     */
    protected void reset()
    {
        doors.clear();
        leftAdminAreas = null;
        rightAdminAreas = null;
        shapePoints.reset();
        roads.clear();
        attrs = null;
    }
}
