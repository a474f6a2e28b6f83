/*
 * Holds an ordered polyline of GeoCode points. It can be built from two points, parsed from a
 * comma-separated line, or created as a view over part of another instance's list. reglin splits
 * the line recursively wherever an interior point lies at or beyond a distance from the range
 * between the current start and end. The resulting pieces share their boundary points. Pieces made
 * by subShapePoints write through to the parent's backing list.
 */
package com.fenvovel.onboard.index.address.datatype;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.helper.GisHelper;
import com.fenvovel.onboard.index.address.street.door.PointRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ShapePoints
{
	private List<GeoCode> points = null;
	
	public static final int		maxDistance = 10;
	
	public ShapePoints()
	{
		points = new ArrayList<GeoCode>();
	}
	
	public ShapePoints(final GeoCode pt1, final GeoCode pt2)
	{
		points = new ArrayList<GeoCode>();
		points.add(pt1);
		points.add(pt2);
	}

	/**
	 * Wraps a subList view of list from begInd inclusive to endInd exclusive, so no points are
	 * copied.
	 */
	protected ShapePoints(List<GeoCode> list, int begInd, int endInd)
	{
		points = list.subList(begInd, endInd);
	}

	public boolean parse(final String line)
	{
		// Clears earlier points, so the list holds only points from this line.
		reset();

		if(StringUtils.isBlank(line))
		{
			return false;
		}

		final String[] fields = StringUtils.splitPreserveAllTokens(line, ",");
		// Fields come in groups of four, and only the first two of each group become a GeoCode.
		// For 8 fields, i takes the values 0 and 4, giving two points; the bound fields.length-1
		// guarantees that fields[i+1] exists.
		for(int i=0; i<fields.length-1; i+=4)
		{
			try 
			{
				points.add(new GeoCode(Double.parseDouble(fields[i]), Double.parseDouble(fields[i+1])));				
			} 
			catch (NumberFormatException e) 
			{
				e.printStackTrace();
				// A bad number ends parsing with false, and any points already added stay in the
				// list.
				return false;
			}
		}
		
		return true;
	}

	public void reset()
	{
		if(points != null)
			points.clear();
		else
			points = new ArrayList<GeoCode>();
	}

	public List<GeoCode> getPoints()
	{
		return points;
	}

	public GeoCode getStart()
	{
		if(points.size() < 1)
		{
			return null;
		}

		return points.get(0);
	}

	public GeoCode getEnd()
	{
		if(points.size() < 1)
		{
			return null;
		}

		return points.get(points.size() - 1);
	}
	
	public int size()
	{
		return points.size();
	}
	
	/**
	 * Returns the index of an interior point whose distance from the start-end range is at least
	 * maxDist, or -1 when there is no such point or there are at most two points.
	 */
	public int distToPointRangeLargerThan(double maxDist)
	{
		int ret = -1;
		
		if(points.size() <= 2)
		{
			return ret;
		}
		
		final PointRange rng = new PointRange(getStart(), getEnd());
		final int beg = 0;
		final int end = points.size() - 1;
		// Tests interior indices coarse to fine. For 6 points, end is 5 and step starts at
		// highestOneBit(4)=4, which tests index 4. Step 2 then tests index 2, and step 1 tests
		// indices 1 and 3, so each index from 1 to 4 is tested once.
		for(int step = Integer.highestOneBit(end - 1); step > 0; step/=2)	// binary mode
		{
			for(int i = beg + step; i < end; i += 2 * step) 
			{
				if(rng.dist(points.get(i)) >= maxDist)
				{
					return i;
				}
			}
		}
		
		return ret;
	}
	
	public ShapePoints subShapePoints(int begin, int end)
	{
		return new ShapePoints(points, begin, end);
	}

	public double distance()
	{
		double dist = 0;
		for(int i=1; i < points.size(); ++i)
		{
			dist += GisHelper.distance(points.get(i-1), points.get(i));
		}

		return dist;
	}
	
	public List<ShapePoints> reglin(double maxDist)
	{
		List<ShapePoints> ret = new ArrayList<ShapePoints>();
		int mark = distToPointRangeLargerThan(maxDist);
		// When set, mark is always at least 1 because index 0 is never tested; both halves include
		// mark, so adjacent pieces meet at it.
		if(mark > 0)
		{
			ShapePoints left = subShapePoints(0, mark+1);
			ShapePoints right = subShapePoints(mark, size());
			ret.addAll(left.reglin(maxDist));
			ret.addAll(right.reglin(maxDist));
		}
		else
		{
			// A line that needs no split is returned as this same object.
			ret.add(this);
		}
		
		return ret;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		for(GeoCode pt : points)
			builder.append('<').append(pt.toString()).append('>');			

		return builder.toString();
	}

	/**
	 * Reverses in place, so start and end swap; on a sub-piece this also reorders that range of
	 * the parent's list.
	 */
	public void reverse()
	{
		Collections.reverse(points);
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((points == null) ? 0 : points.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final ShapePoints other = (ShapePoints) obj;

		// Equality compares the rendered point text, while hashCode uses the list's own hash.
		return toString().equals(other.toString());
	}
}
