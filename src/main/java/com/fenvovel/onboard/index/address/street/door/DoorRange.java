/*
 * Holds a range of door numbers as strings, with parity, street side, road type and geometry,
 * given either as shape points or as a start-end point range. getLength counts the doors in a
 * numeric range. The public reassign uses that count to split the range along the regularized
 * pieces of new shape points: calcRanges shares the doors out by piece length, and the private
 * reassign builds one range per piece. Ordering compares only start and end, while equality and
 * hashing reflect over every field.
 */
package com.fenvovel.onboard.index.address.street.door;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.address.Door;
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

public class DoorRange implements Comparable<DoorRange> {

	private String start = null;

	private String end = null;

	private Parity parity = Parity.U;

	private Side side = Side.Default;

	private Boolean isActual = null;

	private String roadType = "20";

	private String patternCode = null;

	/**
	 * Each constructor sets at most one of shapePoints and pointRange; reassign, isPoint and
	 * toString read only shapePoints.
	 */
	private ShapePoints shapePoints = null;

	private PointRange pointRange = null;

	public DoorRange(String start, String end, Parity parity) {
		this(start, end, parity, Side.Default, false, null);
	}

	public DoorRange(String start, String end, Parity parity, Side side, Boolean isActual, String roadType) {
		this.start = start;
		this.end = end;
		this.parity = parity;
		this.isActual = isActual;
		this.side = side;
		this.roadType = roadType;
	}

	public DoorRange(int startNum, int endNum, Parity parity, Side side, Boolean isActual, String roadType) {
		this(Integer.toString(startNum), Integer.toString(endNum), parity, side, isActual, roadType);
	}

	public DoorRange(String start, String end, Parity parity, Side side, ShapePoints shapePoints, Boolean isActual, String roadType) {
		this(start, end, parity, side, isActual, roadType);
		this.shapePoints = shapePoints;
	}

	public DoorRange(int startNum, int endNum, Parity parity, Side side, ShapePoints shapePoints, Boolean isActual, String roadType) {
		this(Integer.toString(startNum), Integer.toString(endNum), parity, side, isActual, roadType);
		this.shapePoints = shapePoints;
	}

	public DoorRange(String start, String end, Parity parity, Side side, GeoCode startPoint, GeoCode endPoint, Boolean isActual, String roadType) {
		this(start, end, parity, side, isActual, roadType);
		this.pointRange = new PointRange(startPoint, endPoint);
	}

	public DoorRange(int start, int end, Parity parity, Side side, GeoCode startPoint, GeoCode endPoint, Boolean isActual, String roadType) {
		this(Integer.toString(start), Integer.toString(end), parity, side, isActual, roadType);
		this.pointRange = new PointRange(startPoint, endPoint);
	}

	/**
	 * The 0-0 range is what isZero detects: getLength gives it 0, and reassign splits it into one
	 * 0-0 range per regularized piece.
	 */
	public static DoorRange getZeroDoorRange() {
		return new DoorRange("0", "0", Parity.U, Side.Default, false, null);
	}

	public boolean isDescending() {
		// Identical doors are never descending. Otherwise hyphen-separated numeric parts are
		// compared pairwise, so "10-5" to "10-3" gives [10, 5] and [10, 3], and the range is
		// descending because 5 > 3.
		if (this.start.equalsIgnoreCase(this.end)) {
			return false;
		}
		List<Integer> aList = parseToInts(this.start);
		List<Integer> bList = parseToInts(this.end);
		if (aList.size() == bList.size()) {
			for (int i = 0; i < aList.size(); i++) {
				int a = aList.get(i);
				int b = bList.get(i);
				if (a != b) {
					return a > b;
				}
			}
		}
		// Reached when the part counts differ or all parts match: a longer start, or one that
		// sorts later ignoring case, counts as descending, so "A" to "B" is ascending.
		return this.start.length() > this.end.length() || this.start.compareToIgnoreCase(this.end) > 0;
	}

	/**
	 * Parts that are empty or not all digits are dropped, so "12A-3" yields only [3].
	 */
	private List<Integer> parseToInts(String doors) {
		List<Integer> list = new ArrayList<Integer>();
		for (String door : doors.split("-")) {
			if (StringUtils.isNotEmpty(door) && StringUtils.isNumeric(door)) {
				list.add(NumberUtils.toInt(door));
			}
		}
		return list;
	}

	public String getStart() {
		return start;
	}

	public String getEnd() {
		return end;
	}

	public ShapePoints getShapePoints() {
		return shapePoints;
	}

	/**
	 * Shape points, point range and side are reversed with the doors, so the range stays consistent in the new
	 * direction.
	 */
	public void reverse() {
		String temp = this.start;
		this.start = this.end;
		this.end = temp;
		if (null != shapePoints) {
			shapePoints.reverse();
		}
		if (null != pointRange) {
			pointRange.reverse();
		}
		side = Side.reverse(side);
	}

	public boolean isZero() {
		return "0".equals(start) && "0".equals(end);
	}

	public Parity getParity() {
		return parity;
	}

	public void setParity(Parity parity) {
		this.parity = parity;
	}

	/**
	 * Only all-digit doors count, so a door such as "12A" makes getLength return 0.
	 */
	public boolean isNumeric() {
		return StringUtils.isNotBlank(start) && StringUtils.isNotBlank(end) && StringUtils.isNumeric(start) && StringUtils.isNumeric(end);
	}

	public boolean isPoint() {
		if (null != start && null != end && null != shapePoints) {
			return start.equalsIgnoreCase(end) && (shapePoints.size() == 1);
		} else {
			return false;
		}
	}

	public Side getSide() {
		return side;
	}

	public void setSide(Side side) {
		this.side = side;
	}

	public int getLength() {
		if (!isNumeric() || isZero()) {
			return 0;
		}
		if (start.equalsIgnoreCase(end)) {
			return 1;
		}
		int startNum = 0;
		int endNum = 0;
		try {
			startNum = NumberUtils.toInt(start);
			endNum = NumberUtils.toInt(end);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return 1;
		}
		// Parities M and U step by 1 and any other parity by 2. Start 2, end 10, parity E gives
		// abs(2 - 10) / 2 + 1 = 5 doors (2, 4, 6, 8, 10).
		int interval = parity == Parity.M || parity == Parity.U ? 1 : 2;
		return Math.abs(startNum - endNum) / interval + 1;
	}

	@Override
	public boolean equals(Object another) {
		// Reflection compares every field, geometry and pattern code included, so two ranges can
		// compare as 0 in compareTo yet be unequal.
		return EqualsBuilder.reflectionEquals(this, another);
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

	@Override
	public String toString() {
		return start + '-' + end + ';' + (shapePoints == null ? "" : shapePoints.toString()) + ';' + parity + ';' + roadType;
	}

	@Override
	public int compareTo(DoorRange another) {
		return new CompareToBuilder().append(start, another.start).append(end, another.end).toComparison();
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

	public String getPatternCode() {
		return patternCode;
	}

	public void setPatternCode(String patternCode) {
		this.patternCode = patternCode;
	}

	public void setShapePoints(ShapePoints shapePoints) {
		this.shapePoints = shapePoints;
	}

	public PointRange getPointRange() {
		return pointRange;
	}

	public void setPointRange(GeoCode startPoint, GeoCode endPoint) {
		this.pointRange = new PointRange(startPoint, endPoint);
	}

	public List<DoorRange> reassign(ShapePoints shapePoints, double tolerance, RegionStdCache stdCache) {
		// The length comes from the doors alone, and the new shape points are stored before any
		// early return, so a range returned unchanged still keeps them.
		int data = getLength();
		this.shapePoints = shapePoints;

		// when doorrange is 0-0, reglin the shapepoints, and use the reglin shapepoints to construct new doorranges
		if (0 == data) {
			// Ranges with non-digit doors also have length 0 but are returned as they are.
			if (!isZero())
				return getList();
			List<ShapePoints> regSps = shapePoints.reglin(tolerance);
			List<DoorRange> rs = new ArrayList<DoorRange>();
			for (ShapePoints sp : regSps) {
				DoorRange r = new DoorRange("0", "0", parity, side, sp, isActual, roadType);
				rs.add(r);
			}
			return rs;
		}

		// if doorRange.getlength == 1, don't reassign the shapepoint
		if (1 == data) {
			return getList();
		}

		// if the density of the shapepoint > 3, don't reassign the shapepoint
		if (shapePoints.size() / data > 3) {
			return getList();
		}

		// reglin the shapepoint first, suppose there are m reglin shape points
		List<ShapePoints> list = shapePoints.reglin(tolerance);

		// if m == 1, don't need reassign - that's to say, the originalDoorRange is good
		int count = 0;
		List<DoorRange> ranges = list.size() == 1 ? getList() : reassign(list, data, stdCache);

		// Piece point counts are summed only to report when regularizing dropped points.
		for (ShapePoints sp : list) {
			count += sp.size();
		}
		if (shapePoints.size() > count) {
			System.out.println("DoorRange: " + ranges.size() + "; " + "Points: " + shapePoints.size() + " -> " + count);
		}
		return ranges;

	}

	/**
	 * The list holds this object itself, so changes made through it reach the original.
	 */
	private List<DoorRange> getList() {
		List<DoorRange> list = new ArrayList<DoorRange>();
		list.add(this);
		return list;
	}

	private List<DoorRange> reassign(List<ShapePoints> splitedSPs, int data, RegionStdCache stdCache) {
		List<DoorRange> list = new ArrayList<DoorRange>();
		// Worked case: doors 2 to 20, parity E (interval 2), piece counts [3, 0, 2, 5]. This gives
		// ranges 2-6, 8-10 and 12-20, and the empty piece yields no range.
		int[] nums = calcRanges(splitedSPs, data);
		// prev splitted sps ending(total) number
		int prev = 0;

		// standardize street number
		Door sd = stdCache.getStdDoorNumber(start);
		Door ed = stdCache.getStdDoorNumber(end);
		// Only the standardized number bodies are used; a body NumberUtils cannot parse counts as
		// 0.
		int ds = NumberUtils.toInt(sd.getBody()), de = NumberUtils.toInt(ed.getBody());

		// calc number interval
		int interval = parity == Parity.M || parity == Parity.U ? 1 : 2;
		// A start above the end makes the interval negative, so numbers count down from the start.
		if (ds > de)
			interval = -interval;
		GeoCode start = splitedSPs.get(0).getStart();
		for (int i = 0; i < nums.length; ++i) {
			// The start point is not advanced for a skipped piece, so that piece's geometry
			// becomes part of the next range's shape.
			if (nums[i] == 0)
				continue;
			int next = prev + nums[i] - 1;
			// The start and end fields act as templates, so text around the number body is kept.
			// The local start is the first piece's start, then where the previous range ended.
			DoorRange range = new DoorRange(stdCache.getStandardizer().replaceDoorNumberBody(this.start, String.valueOf(ds + interval * prev)),
					stdCache.getStandardizer().replaceDoorNumberBody(this.end, String.valueOf(ds + interval * next)), parity, side, new ShapePoints(start,
							splitedSPs.get(i).getEnd()), isActual, roadType);
			list.add(range);
			prev = next + 1;
			start = splitedSPs.get(i).getEnd();
		}
		// With two or more ranges, a last range covering one door is reversed. This leaves its
		// doors unchanged but reverses its shape points and flips its side.
		if (list.size() >= 2) {
			DoorRange last = list.get(list.size() - 1);
			if (StringUtils.equals(last.getStart(), last.getEnd()))
				last.reverse();
		}
		return list;
	}

	/**
	 * Piece lengths are scaled to sum to the door count. Each piece but the last takes the floor
	 * of its running total, plus one if the fraction is at least 0.8, and the carry is cleared
	 * only when a piece gets doors.
	 */
	private int[] calcRanges(List<ShapePoints> splitedSPs, int data) {
		double[] spsDis = new double[splitedSPs.size()];
		double totalDis = 0;
		for (int i = 0; i < splitedSPs.size(); ++i) {
			spsDis[i] = splitedSPs.get(i).distance();
			totalDis += spsDis[i];
		}
		// calculate how many street numbers each splitedSP correspond.
		double perNum = data / totalDis;
		for (int i = 0; i < spsDis.length; ++i) {
			spsDis[i] *= perNum;
		}
		int[] nums = new int[splitedSPs.size()];
		double total = 0;
		int lastTotal = 0;
		// With 10 doors and scaled lengths [2.5, 0.5, 1.9, 5.1]: piece 0 gets 2, piece 1 gets 0
		// and carries 0.5, piece 2 sees 2.4 and gets 2, and the last gets 10 - 4 = 6.
		for (int i = 0; i < spsDis.length - 1; ++i) {
			total += spsDis[i];
			nums[i] = (int) Math.floor(total);

			if (total - nums[i] >= 0.8)
				nums[i] += 1;

			if (nums[i] != 0)
				total = 0;

			lastTotal += nums[i];
		}

		// for the last SPNum, just use the remainder
		nums[splitedSPs.size() - 1] = data - lastTotal;

		return nums;
	}
}
