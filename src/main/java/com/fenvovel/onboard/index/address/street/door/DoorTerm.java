/*
 * Turns door ranges into a sorted set of index term strings. Each range is tried as a prefixed
 * door, then as a door cut at the zero separator, then as a plain numeric range; ranges that throw
 * NumberFormatException are skipped. Plain numbers collect in one set and prefixed numbers in a
 * map keyed by prefix. generateDoorTerms then folds aligned runs of consecutive even or odd
 * numbers into block terms joined by the separator, and prefixes are put back in front of their
 * terms.
 */
package com.fenvovel.onboard.index.address.street.door;

import com.fenvovel.address.common.datatype.address.Parity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public class DoorTerm  {
	private static final Logger logger = Logger.getLogger(DoorTerm.class);
	/**
	 * @return List of DoorTerms which represents the <code>doorNumberRanges</code>
	 * The DoorTerm contain the number in the given number ranges or single numbers.
	 */
	public static Set<String> getDoorTerms(long docId, List<DoorRange> doorNumberRanges, boolean useStrikethrough, boolean usePrefix, String zeroSeparator) {
		// A TreeSet drops duplicates and keeps numbers ascending, which generateDoorTerms needs to
		// spot runs.
		TreeSet<Integer> numberSet = new TreeSet<Integer>(); // for numbers without any prefix
		Map<String,List<Integer>> preNumberMap = new HashMap<String, List<Integer>>(); // prefix-<numlist> map 
		generateNumericDoorNumber(docId, doorNumberRanges, useStrikethrough, usePrefix, numberSet, preNumberMap, zeroSeparator);
		TreeSet<String> numberTerms = generateDoorTerms(numberSet, zeroSeparator);
		Set<String> preNumberTerms = new TreeSet<String>();
		for (String prefix : preNumberMap.keySet()){
			// Per-prefix lists may repeat numbers, so copying them into a TreeSet dedups and sorts
			// them. Prefix "A" with odd 11 to 19 becomes "A11", the separator, then "19".
			Set<Integer> preNumberSet = new TreeSet<Integer>();
			preNumberSet.addAll(preNumberMap.get(prefix));
			Set<String> preNums = generateDoorTerms(preNumberSet, zeroSeparator);
			for (String number:preNums) {
				preNumberTerms.add(prefix + number);
			}
		}
		Set<String> doorTerms = new TreeSet<String>();
		doorTerms.addAll(numberTerms);
		doorTerms.addAll(preNumberTerms);
		return doorTerms;	
	}
	
	/**
	 * Generate numeric door number, without any prefix
	 * @param numberTerms output
	 */
	private static void generateNumericDoorNumber(long docId,
			List<DoorRange> doorNumberRanges, boolean useStrikethrough,
			boolean usePrefix, Set<Integer> numberTerms, Map<String,List<Integer>> preNumberMap, String zeroSeparator) {
		// Once a handler returns true, the later handlers are not tried for that range.
		for (DoorRange range : doorNumberRanges) {
			String begin = range.getStart();
			String end = range.getEnd();
			try {
				// parse the door number with prefix
				if (processPrefixDoor(docId, useStrikethrough, usePrefix, preNumberMap, range, begin, end, zeroSeparator))
					continue;
				// parse the door number with strike through
				if(processStrikeDoor(docId, useStrikethrough, numberTerms, range, begin, end, zeroSeparator))
					continue;
				numberTerms.addAll(parseRange(docId, begin, end, range.getParity()));
			} catch (NumberFormatException e) {
				continue;
			}
		}
	}
	
	private static boolean processStrikeDoor(long docId, boolean useStrikethrough, Set<Integer> numberTerms, DoorRange range,
			String begin, String end, String zeroSeparator) {
		// A separator at position 0 does not count; it must follow at least one character.
		if (useStrikethrough 
				&& (begin.indexOf(zeroSeparator) > 0 || end.indexOf(zeroSeparator) > 0)) {
			numberTerms.addAll(parseRangeWithStrikeThrough(docId, begin, end, range.getParity(), zeroSeparator));
			return true;
		}
		return false;
	}
	
	private static boolean processPrefixDoor(long docId, boolean useStrikethrough, boolean usePrefix, Map<String,List<Integer>> preNumberMap, DoorRange range, String begin, String end, String zeroSeparator) {
		if (usePrefix) {
			// Group 1 is the leading non-digits and group 2 the rest from the first digit, so
			// "A12" splits into "A" and "12". A plain "12" matches with an empty prefix, so when
			// usePrefix is on, every door containing a digit is handled here.
			Pattern preNumPattern = Pattern.compile("^(\\D*)(\\d.*)");
			Matcher mb = preNumPattern.matcher(begin);
			Matcher me = preNumPattern.matcher(end);
			if (mb.find()&&me.find()
					&&mb.groupCount()>=2&&me.groupCount()>=2) {
				String beginPrefix = mb.group(1);
				String beginDoor = mb.group(2);
				String endPrefix = me.group(1);
				String endDoor = me.group(2);
				if (!beginPrefix.equals(endPrefix)) {
					// Differing prefixes drop the range, because returning true stops the other
					// handlers.
					return true;
				}
				List<Integer> doors;
				if (useStrikethrough) {
					doors = parseRangeWithStrikeThrough(docId, beginDoor, endDoor, range.getParity(), zeroSeparator);					
				} else {
					doors = parseRange(docId, beginDoor, endDoor, range.getParity());					
				}
				// The first list stored for a prefix is the one just parsed, and later ranges with
				// that prefix are appended to it.
				if (preNumberMap.get(beginPrefix) == null) {
					preNumberMap.put(beginPrefix, doors);					
				} else {
					preNumberMap.get(beginPrefix).addAll(doors);
				}
				return true;
			}
		}
		return false;
	}
	
	
	private static List<Integer> parseRangeWithStrikeThrough(long docId, String begin, String end, Parity parity, String zeroSeparator) {
		/*
		 * NE00000439185:
		 * <street_number MUSIC4="87--XX" CODE="0047" EVEN_ODD_CODE="2"/>
		 * <street_number MUSIC4="87[]" CODE="0047" EVEN_ODD_CODE="2"/>
		 * 
		 * NW00000439653:
		 * <street_number MUSIC4="87" CODE="0047" EVEN_ODD_CODE="2"/>
		 * <street_number MUSIC4="87--" CODE="0047" EVEN_ODD_CODE="2"/>
		 */
		String validBegin = begin;
		// Each end is cut before its first separator that follows at least one character, so "12"
		// followed by the separator and any text becomes "12".
		if (begin.indexOf(zeroSeparator) > 0) {
			validBegin = begin.substring(0, begin.indexOf(zeroSeparator));
		}
		String validEnd = end;
		if (end.indexOf(zeroSeparator) > 0) {
			validEnd = end.substring(0, end.indexOf(zeroSeparator));
		}
		return parseRange(docId, validBegin, validEnd, parity);

	}

	private static List<Integer> parseRange(long docId, String begin, String end, Parity parity) {
		List<Integer> termList = new ArrayList<Integer>();
		// NumberUtils.toInt gives 0 for text it cannot parse, so an equal pair of 0 yields
		// nothing.
		int beginInt = NumberUtils.toInt(begin);
		int endInt = NumberUtils.toInt(end);
		if (beginInt == endInt) {
			if (beginInt != 0)
				termList.add(beginInt);
		} else {
			// E and O step by 2 from the start itself, so 1 to 9 with O gives 1, 3, 5, 7, 9. Spans
			// above 1,000,000 are logged and skipped, and an end below the start yields no
			// numbers.
			int step = parity == Parity.E || parity == Parity.O ? 2 : 1;
			if (endInt - beginInt > 1000000) {
				logger.warn("Get too large range, will ignore the range");
				logger.warn("Doc id : " + docId + ", door range is : " + beginInt + "--" + endInt);
				return termList;
			}
			for (int i = beginInt; i <= endInt; i += step) {
				termList.add(i);
			}
		}
		return termList;
	}

	/**
	 * Transform door number set to door terms
	 */
	private static TreeSet<String> generateDoorTerms(Set<Integer> doorNumbers, String zeroSeparator) {
		TreeSet<String> doorTerms = new TreeSet<String>();
		ArrayList<Integer> evens = new ArrayList<Integer>();
		ArrayList<Integer> odds = new ArrayList<Integer>();
		if (doorNumbers == null) {
			return doorTerms;
		}
		// The set is ascending and distinct, so evens.get(i + k) equal to current + 2k means the k
		// + 1 values form an unbroken run.
		for (int num : doorNumbers) {
			if (num % 2 == 0) {
				evens.add(num);
			} else {
				odds.add(num);
			}
		}
		int evenNumbers = evens.size();
		for (int i=0; i < evens.size(); ) {
			int current = evens.get(i);
			// Runs starting at 2 are reported from 0: 2 to 98 gives "0", separator, "98", and 2 to
			// 8 gives "0", separator, "8".
			if (current == 2 && i+48 < evenNumbers 
					&& current + 96 == evens.get(i + 48)) {
				doorTerms.add(String.valueOf(0) + zeroSeparator + String.valueOf(current + 96));
				i = i + 49;
				continue;
			}
			
			if (current == 2 && i+3 < evenNumbers 
					&& current + 6 == evens.get(i + 3)) {
				doorTerms.add(String.valueOf(0) + zeroSeparator + String.valueOf(current + 6));
				i = i + 4;
				continue;
			}
			
			// Other even blocks start on a multiple of 100 and cover 50 numbers, or on a multiple
			// of 10 and cover 5, so 10 to 18 becomes "10", separator, "18"; anything else stays a
			// single term.
			if (current%100 == 0 && i + 49 < evenNumbers 
					&& current + 98 == evens.get(i + 49)) {
				doorTerms.add(String.valueOf(current) + zeroSeparator + String.valueOf(current+98));
				i = i + 50;
				continue;
			}		
			
			if (current%10 == 0 && i + 4 < evenNumbers 
					&& current + 8 == evens.get(i + 4)) {
				doorTerms.add(String.valueOf(current) + zeroSeparator + String.valueOf(current+8));
				i = i + 5;
				continue;
			}
			
			doorTerms.add(String.valueOf(current));
			++i;
		}
		
		int oddNumbers = odds.size();
		for (int i=0; i < odds.size(); ) {
			int current = odds.get(i);
			// Odd blocks start at a number ending in 01 and cover 50 numbers, or at one ending in
			// 1 and cover 5, so 1 to 9 becomes "1", separator, "9".
			if (current % 100 == 1 && i + 49 < oddNumbers 
					&& current + 98 == odds.get(i + 49)) {
				doorTerms.add(String.valueOf(current) + zeroSeparator + String.valueOf(current+98));
				i = i + 50;
				continue;
			}			
			
			if (current % 10 == 1 && i + 4 < oddNumbers 
					&& current + 8 == odds.get(i + 4)) {
				doorTerms.add(String.valueOf(current) + zeroSeparator + String.valueOf(current + 8));
				i = i + 5;
				continue;
			}
			
			doorTerms.add(String.valueOf(current));
			++i;
		}
		return doorTerms;	
	}
}
