/*
 * Parses a '%'-separated line of key=value fields into a left and a right door range and a list of
 * road names. LS/LE and RS/RE give the start and end of each side, and @L/@R give their parity
 * codes. Other fields, and any matches of the shared RoadName.nameMatcher, go to RoadName.parse
 * for names. Each parse call first clears the previous result, so one instance can be reused line
 * by line.
 */
package com.fenvovel.onboard.index.address.street.door;

import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.onboard.index.address.datatype.Side;
import com.fenvovel.onboard.index.address.street.RoadName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;

public class DoorNumber 
{
    protected DoorRange left = null;
    protected DoorRange right = null;
    protected List<String> roads = new ArrayList<String>();

    public DoorNumber()
    {
    }
    public DoorNumber(String sDoorRanges)
    {
    	this.parse(sDoorRanges);
    }
    /**
     * Both sides hold the same DoorRange object, so a change to one side, such as reverse, shows
     * on the other.
     */
    public DoorNumber(DoorRange doorRange, String name)
    {
    	this.left = doorRange;
    	this.right = doorRange;
    	this.addRoad(name);
    }
    public void addRoad(String road_n)
    {
        this.roads.add(road_n);
    }
    public DoorNumber(Side side, String name)
    {
    	this.left = DoorRange.getZeroDoorRange();
    	this.right = DoorRange.getZeroDoorRange();
    	this.addRoad(name);
    }
    public boolean parse(String line)
    {
    	// State is cleared before the blank check, so a blank line leaves no ranges and no roads.
    	this.roads.clear();
    	this.left = null;
    	this.right = null;
    	
		if (StringUtils.isBlank(line))
			return false;
		
		String ls = null;
		String le = null;
		String rs = null;
		String re = null;
		String ln = "";
		String rn = "";
		
		// The matcher is a static object shared by all callers; reset points it at this line
		// before scanning.
		Matcher m = RoadName.nameMatcher;
        m.reset(line);
        RoadName rd = new RoadName();
        while (m.find())
        {
            // try to parse subgroup
            if (rd.parse(m.group(0)))
            {
                this.addRoad(rd.getName());
            }
        }
		
		// StringUtils.split drops empty tokens, so a leading '%' gives no empty field; a field
		// with no '=', or with more than one, does not yield two items and is skipped.
		String[] nodes = StringUtils.split(line, "%");
		for (String node : nodes)
		{
			String[] items = StringUtils.split(node, "=");
			if (2 == items.length)
			{
				String name = items[0];
				String value = items[1];
				if ("LS".equalsIgnoreCase(name))
					ls = value;
				else if ("LE".equalsIgnoreCase(name))
					le = value;
				else if ("RS".equalsIgnoreCase(name))
					rs = value;
				else if ("RE".equalsIgnoreCase(name))
					re = value;
				else if ("@L".equalsIgnoreCase(name))
					ln = value;
				else if ("@R".equalsIgnoreCase(name))
					rn = value;
                else if(rd.parse(node))
                    this.addRoad(rd.getName());
			}
		}
		
		// A side that has only its start or only its end makes the whole line fail; a left range
		// built above stays set when the right side fails.
		if (null == ls && null != le) 
			return false;
		if (null != ls && null == le) 
			return false;
		if (null != ls && null != le)
			this.left = new DoorRange(ls, le, Parity.parse(ln));
		
		if (null == rs && null != re) 
			return false;
		if (null != rs && null == re) 
			return false;
		if (null != rs && null != re)
			this.right = new DoorRange(rs, re, Parity.parse(rn));
		
		// True when at least one side was parsed; a line with road names but no door keys returns
		// false.
		return null != this.left || null != this.right;
    }
    public Collection<String> getRoads() {
		return roads;
	}
    public DoorRange getLeft() {
		return this.left;
	}
    public DoorRange getRight() {
		return this.right;
	}
    public DoorRange getDoorRange(Side side) {
		// Side values other than Left and Right give null.
		return (side == Side.Left) ? this.left : (side == Side.Right) ? this.right : null;
	}
	public static void main(String[] args) {
		// Here the left side becomes 1 to 2 with parity parsed from "1", the right side 2 to 98
		// with parity parsed from "2", and the ON field goes to RoadName.parse.
		DoorNumber doorNumber = new DoorNumber("%LS=1%RS=2%LE=2%RE=98%@L=1%@R=2%ON=9,Forest Rd");
		System.out.println(doorNumber);
	}
}
