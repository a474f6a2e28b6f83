/*
 * Represents a span of door numbers from start to end, kept as strings, with parity, side, an
 * actual flag, a road type and an optional point range. getLength counts the doors in the span,
 * and reassign uses that count to split the span over a shape's line segments, giving each piece
 * its share of numbers and its own point range. Equality and hashing compare all fields by
 * reflection, while compareTo orders only by start and then end as strings.
 */
package com.fenvovel.onboard.index.address.street.door;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.onboard.index.address.datatype.ShapePoints;
import com.fenvovel.onboard.index.address.datatype.Side;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.math.NumberUtils;

public class DoorRange implements Comparable<DoorRange>
{
	private String start = null;
	private String end = null;
	private Parity parity = Parity.U;
	private Side side = Side.Default;
	private Boolean isActual = null;
	private String roadType = null;
	/**
	 * Null until the point constructors, setPointRange or reassign set it; toString, isPoint and
	 * reverse check for null.
	 */
	private PointRange pointRange = null;
		
	public DoorRange(String start, String end, Parity parity)
	{
		// Uses Side.Default, not actual, no road type and no point range.
		this(start,end,parity,Side.Default,false,null);
	}
	
	public DoorRange(String start, String end, Parity parity,Side side, Boolean isActual, String roadType)
	{
		this.start = start;
		this.end = end;
		this.parity = parity;
		this.isActual = isActual;
		this.side = side;
		this.roadType = roadType;
	}
	public DoorRange(String start, String end, Parity parity,Side side, GeoCode startPoint, GeoCode endPoint,Boolean isActual, String roadType) 
	{
		this(start,end,parity,side,isActual,roadType);
		this.pointRange = new PointRange(startPoint, endPoint);
	}
	public DoorRange(int start, int end, Parity parity,Side side, GeoCode startPoint, GeoCode endPoint,Boolean isActual, String roadType) 
	{
		this(Integer.toString(start) , Integer.toString(end),parity,side,isActual,roadType);
		this.pointRange = new PointRange(startPoint, endPoint);
	}
	
	public static DoorRange getZeroDoorRange()
	{
		return new DoorRange("0", "0", Parity.U,Side.Default,false,null);
	}
	
	/**
	 * Equal ends, ignoring case, are never descending. Otherwise the '-' separated numeric fields
	 * are compared in order and the first difference decides: "10-2" to "9-5" compares 10 with 9
	 * and is descending. With unequal field counts or no difference, a longer start or a greater
	 * start string decides; "1A" to "1B" has no numeric fields and "1A" sorts first, so the result
	 * is false.
	 */
	public boolean isDescending()
	{
		if (start.equalsIgnoreCase(end))
			return false;
		List<Integer> startNums = parseToInts(start);
		List<Integer> endNums = parseToInts(end);
		if(startNums.size() == endNums.size())
		{
			for(int i = 0; i < startNums.size(); i++)
			{
				int s = startNums.get(i);
				int e = endNums.get(i);
				if (s != e)
					return s > e;
			}
		}
		return start.length() > end.length() || start.compareToIgnoreCase(end) > 0;
	}
	
	/**
	 * Non-numeric fields are dropped, so "12-B" gives [12]; the isNotEmpty check is needed because
	 * commons-lang isNumeric accepts an empty string.
	 */
	private List<Integer> parseToInts(String str)
	{
		List<Integer> nums = new ArrayList<Integer>();
		String[] fields = str.split("-");
		for(String f : fields)
		{
			if (StringUtils.isNotEmpty(f) && StringUtils.isNumeric(f))
			{
				nums.add(NumberUtils.toInt(f));
			}
		}
		return nums;
	}
	
	public String getStart() 
	{
		return this.start;
	}

	public String getEnd() 
	{
		return end;
	}
	
	public PointRange getPointRange() 
	{
		return pointRange;
	}
	public void setPointRange(GeoCode startPoint, GeoCode endPoint) 
	{
		this.pointRange = new PointRange(startPoint, endPoint);
	}
	
	/**
	 * Swaps the door numbers and the point ends, and flips the side through Side.reverse.
	 */
	public void reverse()
	{
		String temp = this.start;
		this.start = this.end;
		this.end = temp;
		if(null != this.pointRange)
			this.pointRange.reverse();
		this.side = Side.reverse(this.side);
	}
	
	/**
	 * Exact text match, so "00" does not count as zero.
	 */
	public boolean isZero()
	{
		return "0".equals(this.start) && "0".equals(this.end);
	}

	public Parity getParity() {
		return parity;
	}
	
	public boolean isNumeric() 
	{
		return StringUtils.isNotBlank(start) && StringUtils.isNotBlank(end)
				&& StringUtils.isNumeric(start) && StringUtils.isNumeric(end);
	}
	
	public boolean isPoint()
	{
		if (null == start || null == end || null == pointRange)
			return false;
		
		return start.equalsIgnoreCase(end) && pointRange.isPoint();
	}
	
	/**
	 * The length is read before the point range is replaced by the shape's first and last points,
	 * which happens in every branch. With no numbers (len 0) in the CN region, each reglin piece
	 * gets its own zero range; elsewhere, or with a single door, this range alone is returned.
	 */
	public List<DoorRange> reassign(ShapePoints points, double dp, RegionStdCache std) 
	{
		int len = this.getLength();
		this.setPointRange(points.getStart(), points.getEnd());
		if (0 == len)
		{
			if (Region.is(Region.CN))
			{
				List<ShapePoints> list = points.reglin(dp);
				List<DoorRange> result = new ArrayList<DoorRange>();
				
				for (ShapePoints spPts : list)
				{
					DoorRange dr = new DoorRange("0", "0", this.parity, this.side, spPts.getStart(), spPts.getEnd(),this.isActual,this.roadType);
					result.add(dr);
				}
				
				return result;
				
			}
			else
				return getList();
		}
		else if (1 == len)
		{
			return getList();
		}
		else
		{
			// Integer division: len 10 over 40 points gives 4 and keeps one range, while 39 points
			// gives 3 and the shape is split.
			if ((points.size() / len) > 3)
				return getList();
			else
			{
				List<DoorRange> result;
				List<ShapePoints> segments = points.reglin(dp);
				int ptsCount = 0;
				
				if (segments.size() == 1)
					result = getList();
				else
					result = reassign(segments, len, std);
				
				for (ShapePoints segment : segments)
					ptsCount += segment.size();
				
				// Writes to standard output when the reglin segments hold fewer points than the
				// shape.
				if (points.size() > ptsCount)
					System.out.println("DoorRange: " + result.size() + "; Points: " + points.size() + " -> " + ptsCount);
				
				return result;
			}
		}
	}
	
	private List<DoorRange> getList()
	{
		List<DoorRange> list = new ArrayList<DoorRange>();
		list.add(this);
		return list;
	}
	
	/**
	 * Door bodies come from the standardizer. The step is 1 for parity M or U and 2 otherwise, and
	 * it is negated when the start body exceeds the end. For bodies 2 and 20, parity E and ranges
	 * [4, 6], the pieces are 2–8 and 10–20, and each body is written back into the original start
	 * and end strings.
	 */
	private List<DoorRange> reassign(List<ShapePoints> segments, int len, RegionStdCache std)
	{
		List<DoorRange> result = new ArrayList<DoorRange>();
		
		int[] ranges = calcRanges(segments, len);
		
		int pos = 0;
		com.fenvovel.address.common.datatype.address.Door sDoor = std.getStdDoorNumber(this.start);
		com.fenvovel.address.common.datatype.address.Door eDoor = std.getStdDoorNumber(this.end);
		int sl = NumberUtils.toInt(sDoor.getBody());
		int el = NumberUtils.toInt(eDoor.getBody());
		int sp = this.parity == Parity.M || this.parity == Parity.U ? 1 : 2;
		if (sl > el)
			sp = -sp;
		GeoCode sPt = segments.get(0).getStart();
		
		for (int i = 0; i < ranges.length; i ++)
		{
			int count = ranges[i];
			// A segment given no doors is skipped without moving sPt, so the next range starts at
			// the skipped segment's start and covers it.
			if (0 == count)
				continue;
			
			int start = sl + sp * pos;
			int end = start + sp * (count - 1);
			String sDoorNum = std.getStandardizer().replaceDoorNumberBody(this.start, String.valueOf(start));
			String eDoorNum = std.getStandardizer().replaceDoorNumberBody(this.end, String.valueOf(end));
			
			DoorRange dr = new DoorRange(sDoorNum, eDoorNum, this.parity, this.side, sPt, segments.get(i).getEnd(),this.isActual,this.roadType);
			result.add(dr);
			pos += count;
			// The next piece starts where this one ends, which keeps the pieces joined along the
			// shape.
			sPt = segments.get(i).getEnd();
		}
		// if the last range has the same number at start and end, reverse it so it starts from the end point
		if(result.size() >= 2)
		{
			DoorRange lastRange = result.get(result.size()-1);
			
			if(StringUtils.equals(lastRange.getStart(),lastRange.getEnd()))
			{
				// reverse also flips the side of this last range.
				lastRange.reverse();
			}
		}
		return result;
	}

	// spreads len door numbers over the segments in proportion to their distance
	private int[] calcRanges(List<ShapePoints> segments, int len)
	{
		double[] segLens = new double[segments.size()];
		double totalLen = 0.0;
		for (int i = 0; i < segments.size(); i ++)
		{
			ShapePoints segment = segments.get(i);
			segLens[i] = segment.distance();
			totalLen += segLens[i];
		}
		
		// Scaling makes the segment shares add up to len.
		double scale = len / totalLen;
		for (int i = 0; i < segLens.length; i ++)
		{
			segLens[i] *= scale;
		}
		
		int[] ranges = new int[segments.size()];
		double sum = 0.0;
		int pos = 0;
		int resLen = 0;
		
		// Every segment but the last takes the floor of the running share, rounded up when its
		// fraction is at least 0.8. A nonzero count drops the remainder, and a zero count carries
		// it on. With len 2 and shares 0.2, 0.2, 1.6 the first two get 0 and the last gets 2;
		// shares 3, 3, 4 give 3, 3, 4.
		for (int i = 0; i < segLens.length - 1; i ++)
		{
			sum += segLens[i];
			pos = (int) Math.floor(sum);
			ranges[i] = pos;
			
			if (sum - pos >= 0.8)
				ranges[i] ++;
			
			if (ranges[i] != 0)
				sum = 0.0;
			
			resLen += ranges[i];
		}
		
		// The last segment takes whatever is left, so the counts add up to len.
		ranges[segments.size() - 1] = len - resLen;
		
		return ranges;
	}

	public Side getSide()
	{
		
		return this.side;
	}
	
	/**
	 * Zero for non-numeric or "0"-"0" ranges and one for a single door; otherwise the gap divided
	 * by the step, plus one, so with a parity other than M or U, 1 to 99 gives 98 / 2 + 1 = 50.
	 */
	public int getLength()
	{
		if (!this.isNumeric() || this.isZero())
			return 0;
		
		if (this.start.equalsIgnoreCase(this.end))
			return 1;
		
		int len = 0;
		int sl = 0;
		int el = 0;
		try {
			sl = NumberUtils.toInt(this.start);
			el= NumberUtils.toInt(this.end);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return 1;
		}
		
		int sp = this.parity == Parity.M || this.parity == Parity.U ? 1 : 2;
		len = Math.abs(sl - el) / sp + 1;
		
		return len;
	}
	
	@Override
	public boolean equals(Object obj) 
	{
		// Reflection compares every field, including the point range, so two ranges that compareTo
		// calls equal may still be unequal.
		return EqualsBuilder.reflectionEquals(this, obj);
	}
	
	@Override
	public int hashCode() 
	{
		return HashCodeBuilder.reflectionHashCode(this);
	}
	
	@Override
	public String toString() 
	{
		// Gives start-end;points;parity, with the middle part empty when there is no point range.
		return this.start + '-' + this.end + ";" + (this.pointRange == null? "" : this.pointRange.toString()) + ";" + parity;
	}

	@Override
	public int compareTo(DoorRange o) 
	{
		CompareToBuilder b = new CompareToBuilder();
		// String order, so "10" sorts before "9".
		b.append(this.start, o.start).append(this.end, o.end);
		
		return b.toComparison();
	}

	public Boolean getIsActual() {
		return isActual;
	}
	public void setIsActual(Boolean isActual) {
		this.isActual = isActual;
	}
	public String getRoadType() {
		return roadType;
	}
	public void setRoadType(String roadType) {
		this.roadType = roadType;
	}
	
	
}
