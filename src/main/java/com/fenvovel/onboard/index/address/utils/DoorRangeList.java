package com.fenvovel.onboard.index.address.utils;

import com.fenvovel.onboard.index.address.street.door.DoorRange;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Contains the numeric and character door ranges and address points,
 * plus the ranges without door numbers.
 * <P>
 * Coordinates are stored as degrees multiplied by 100000.
 */

public class DoorRangeList {
	/**
	 * Compares only the first two elements. The TreeSet treats arrays with equal first two values
	 * as duplicates and keeps only the first one added, even if their coordinates differ. Example:
	 * two ranges 100 to 200 with different coordinates keep only the first.
	 */
	private static Comparator<int[]> intDoorComparator = new Comparator<int[]>() {

		@Override
		public int compare(int[] o1, int[] o2) {
			return new CompareToBuilder()
				.append(o1[0], o2[0])
				.append(o1[1], o2[1]).toComparison();
		}
	};
	/**
	 * Strings compare lexicographically, so "10" sorts before "9". The same duplicate rule on the
	 * first two elements applies.
	 */
	private static Comparator<String[]> stringDoorComparator = new Comparator<String[]>() {

		@Override
		public int compare(String[] o1, String[] o2) {
			return new CompareToBuilder()
				.append(o1[0], o2[0])
				.append(o1[1], o2[1]).toComparison();
		}
	};

	// numericDoorRangeList
	// <(Start,End):(LatL,LonL,LatH,LonH):(Parity,Side)>
	private Set<int[]> numericDoorRangeList = new TreeSet<int[]>(intDoorComparator);
	// numericAddressPointList
	// <(Number):(Lat,Lon)>
	private Set<int[]> numericAddressPointList = new TreeSet<int[]>(intDoorComparator);
	// charDoorRangeList
	// <(Start,End):(LatL,LonL,LatH,LonH):(Parity,Side)>
	private Set<String[]> charDoorRangeList = new TreeSet<String[]>(stringDoorComparator);
	// charAddressPointList
	// <(Number):(Lat,Lon)>
	private Set<String[]> charAddressPointList = new TreeSet<String[]>(stringDoorComparator);

	// not-geocodable
	// <(LatL,LonL,LatH,LonH)>
	private Set<int[]> nonDoorRangeList = new TreeSet<int[]>(intDoorComparator);

	/**
	 * Array lengths for a door range, an address point, and a range without doors.
	 */
	public static final int doorRangeLength = 8;
	public static final int addressPointLength = 3;
	public static final int nondoorRangeLength = 4;
	
	/**
	 * Add a door range
	 * @param value
	 */
	public void addDoorRange(DoorRange value) {
		// The zero check runs first, so a zero range goes to the non-door set even when it is
		// numeric.
		if(value.isZero()) {
			addNonDoor(value);
		}
		else if(value.isNumeric()) {
			addIntDoorRange(value);
		}
		else {
			addStringDoorRange(value);
		}
	}

	/**
	 * Add a non-door
	 * @param value
	 */
	private void addNonDoor(DoorRange value) {
		int values[] = new int[nondoorRangeLength];
		// The int cast truncates toward zero. Example: 37.123456 becomes 3712345 and -122.123456
		// becomes -12212345. Ranges that start at the same point count as duplicates here.
		values[0] = (int)(value.getPointRange().getStart().getLatitude()*100000);
		values[1] = (int)(value.getPointRange().getStart().getLongitude()*100000);
		values[2] = (int)(value.getPointRange().getEnd().getLatitude()*100000);
		values[3] = (int)(value.getPointRange().getEnd().getLongitude()*100000);
		nonDoorRangeList.add(values);
	}

	/**
	 * Add a character door range
	 * @param value
	 */
	private void addStringDoorRange(DoorRange value) {
		if(value.isPoint()) {
			String values[] = new String[addressPointLength];
			values[0] = value.getStart();	// num
			// In the character lists the scaled coordinates are stored as decimal strings.
			values[1] = String.valueOf((int)(value.getPointRange().getStart().getLatitude()*100000));	// lat
			values[2] = String.valueOf((int)(value.getPointRange().getStart().getLongitude()*100000));	// lon
			charAddressPointList.add(values);
		}
		else {
			String values[] = new String[doorRangeLength];
			values[0] = value.getStart();	// low num
			values[1] = value.getEnd();	// high num
			values[2] = String.valueOf((int)(value.getPointRange().getStart().getLatitude()*100000));	// lat_low
			values[3] = String.valueOf((int)(value.getPointRange().getStart().getLongitude()*100000));	// lon_low
			values[4] = String.valueOf((int)(value.getPointRange().getEnd().getLatitude()*100000));	// lat_high
			values[5] = String.valueOf((int)(value.getPointRange().getEnd().getLongitude()*100000));	// lon_high
			// Parity and side are stored as enum ordinals, so reordering those enums changes the
			// stored values.
			values[6] = String.valueOf(value.getParity().ordinal());	// parity
			values[7] = String.valueOf(value.getSide().ordinal());	// side
			charDoorRangeList.add(values);
		}
	}

	/**
	 * Add an integer door range
	 * @param value
	 */
	private void addIntDoorRange(DoorRange value) {
		if(value.isPoint()) {
			int values[] = new int[addressPointLength];
			// NumberUtils.toInt gives 0 for null or unparseable text, so such numbers sort and
			// dedupe as 0.
			values[0] = NumberUtils.toInt(value.getStart());	// num
			values[1] = (int)(value.getPointRange().getStart().getLatitude()*100000);	// lat
			values[2] = (int)(value.getPointRange().getStart().getLongitude()*100000);	// lon
			numericAddressPointList.add(values);
		}
		else {
			int values[] = new int[doorRangeLength];
			values[0] = NumberUtils.toInt(value.getStart());	// start num
			values[1] = NumberUtils.toInt(value.getEnd());	// end num
			values[2] = (int)(value.getPointRange().getStart().getLatitude()*100000);	// lat
			values[3] = (int)(value.getPointRange().getStart().getLongitude()*100000);	// lon
			values[4] = (int)(value.getPointRange().getEnd().getLatitude()*100000);	// lat
			values[5] = (int)(value.getPointRange().getEnd().getLongitude()*100000);	// lon
			values[6] = value.getParity().ordinal();	// parity
			values[7] = value.getSide().ordinal();	// side
			numericDoorRangeList.add(values);
		}
	}

	/**
	 * get the numeric door range list
	 * @return
	 */
	public Set<int[]> getNumericDoorRangeList() {
		// Returns the live set; changes by the caller change this list.
		return this.numericDoorRangeList;
	}

	/**
	 * get the numeric address point list
	 * @return
	 */
	public Set<int[]> getNumericAddressPointList() {
		return this.numericAddressPointList;
	}
	/**
	 * get the character door range list
	 * @return
	 */
	public Set<String[]> getCharDoorRangeList() {
		return this.charDoorRangeList;
	}

	/**
	 * get the character address point list
	 * @return
	 */
	public Set<String[]> getCharAddressPointList() {
		return this.charAddressPointList;
	}

	/**
	 * get the non-door range list
	 * @return
	 */
	public Set<int[]> getNonDoorRangeList() {
		return this.nonDoorRangeList;
	}

	/**
	 * check whether there is data in the list
	 * @return
	 */
	public boolean isEmpty() {
		// True only when all five sets are empty, including the non-door set.
		return numericAddressPointList.isEmpty() && numericDoorRangeList.isEmpty() &&
			charAddressPointList.isEmpty() && charDoorRangeList.isEmpty() && nonDoorRangeList.isEmpty();
	}

	/**
	 * Print the door numbers to string.
	 * @return
	 */
	public String printDoorNumbers() {
		// Each tuple is printed as "(v1 v2 ... )". The non-door set is not included in the output.
		StringBuffer buffer = new StringBuffer();
		Iterator<int[]> numericIter = null;
		numericIter = this.numericDoorRangeList.iterator();
		buffer.append(" Numeric Door range list:");
		while (numericIter.hasNext()) {
			int[] numbers = numericIter.next();
			buffer.append("(");
			for (int i = 0; i < numbers.length; i++) {
				buffer.append(numbers[i] + " ");
			}
			buffer.append(")");
		}
		numericIter = this.numericAddressPointList.iterator();
		buffer.append(" Numeric Address point list:");
		while (numericIter.hasNext()) {
			int[] numbers = numericIter.next();
			buffer.append("(");
			for (int i = 0; i < numbers.length; i++) {
				buffer.append(numbers[i] + " ");
			}
			buffer.append(")");
		}
		Iterator<String[]> charIter = null;
		charIter = this.charDoorRangeList.iterator();
		buffer.append(" Char Door range list:");
		while (charIter.hasNext()) {
			String[] numbers = charIter.next();
			buffer.append("(");
			for (int i = 0; i < numbers.length; i++) {
				buffer.append(numbers[i] + " ");
			}
			buffer.append(")");
		}
		charIter = this.charAddressPointList.iterator();
		buffer.append(" Char address point list:");
		while (charIter.hasNext()) {
			String[] numbers = charIter.next();
			buffer.append("(");
			for (int i = 0; i < numbers.length; i++) {
				buffer.append(numbers[i] + " ");
			}
			buffer.append(")");
		}
		return buffer.toString();
	}
}
