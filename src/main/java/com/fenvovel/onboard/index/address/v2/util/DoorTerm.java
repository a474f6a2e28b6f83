/*
 * Turns house numbers and door ranges into index terms for one document. parseRange expands
 * numeric bounds into integers, stepping by 2 for parity E or O and by 1 otherwise.
 * generateDoorTerms then folds those integers into terms: single numbers, or tokens such as
 * "20-28", "21-29", "400-498" or "0-98" for complete aligned runs. Doors that RegionStdCache does
 * not standardize as Numeric are grouped under a lowercased key built from their door parts, and
 * each of their terms gets that key in front. A bound that throws NumberFormatException is
 * skipped, so one bad range does not stop the others.
 */
package com.fenvovel.onboard.index.address.v2.util;

import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.onboard.index.address.v2.AddressPoint;
import com.fenvovel.onboard.index.address.v2.DoorRange;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberPattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public class DoorTerm {
    private static final Logger logger = Logger.getLogger(DoorTerm.class);
    /**
     * Cut mark for strike-through door numbers. Only a hyphen after the first character counts, so
     * "12-3" is read as 12 while a leading "-" is left alone.
     */
    private static final String STRIKE_THROUGH = "-";

    /**
     * Collects integers from every range of every pack, and from each address point with its house
     * number as both ends, into one sorted set. The whole document is then folded at once, so a
     * run split between a range and a point still merges into one block term.
     */
    public static Set<String> getNumericDoorTerms(int docId, List<AddressPoint> addressPoints, List<DoorRangePack>
            doorRangePacks) {
        Set<Integer> numbers = new TreeSet<>();

        if (CollectionUtils.isNotEmpty(doorRangePacks)) {
            for (DoorRangePack pack : doorRangePacks) {
                for (DoorRange doorRange : pack.getAllDoorRanges()) {
                    try {
                        List<Integer> rangeNumbers = parseRange(docId, doorRange.getStart(), doorRange.getEnd(), doorRange.getParity());
                        numbers.addAll(rangeNumbers);
                    } catch (NumberFormatException e) {
                    } //skip the door range contains non numeric components
                }
            }
        }

        if (CollectionUtils.isNotEmpty(addressPoints)) {
            for (AddressPoint addressPoint : addressPoints) {
                try {
                    List<Integer> rangeNumbers = parseRange(docId, addressPoint.getHouseNumber(), addressPoint.getHouseNumber(), addressPoint.getParity());
                    numbers.addAll(rangeNumbers);
                } catch (NumberFormatException e) {
                }
            }
        }

        return generateDoorTerms(numbers);
    }

    /**
     * Same walk as getNumericDoorTerms but through parseStringRange, which yields nothing for
     * doors standardized as Numeric. Only non-numeric doors give terms here, and bodies from all
     * ranges and points are pooled per pattern key before folding.
     */
    public static Set<String> getNoneNumericDoorTerms(int docId, List<AddressPoint> addressPoints, List<DoorRangePack>
            doorRangePacks, RegionStdCache cache) {
        Map<String, Set<Integer>> termMap = new HashMap<>();

        if (CollectionUtils.isNotEmpty(doorRangePacks)) {
            for (DoorRangePack pack : doorRangePacks) {
                for (DoorRange doorRange : pack.getAllDoorRanges()) {
                    try {
                        // parseStringRange throws NumberFormatException when a single door's body
                        // is not an integer; the catch drops only that range.
                        Map<String, Set<Integer>> pattenterTerms = parseStringRange(docId, doorRange.getStart(), doorRange.getEnd(), doorRange.getParity(), cache);
                        mergeMap(pattenterTerms, termMap);
                    } catch (NumberFormatException e) {
                    } //skip the door range contains non numeric components
                }
            }
        }

        if (CollectionUtils.isNotEmpty(addressPoints)) {
            for (AddressPoint addressPoint : addressPoints) {
                try {
                    Map<String, Set<Integer>> rangeNumbers = parseStringRange(docId, addressPoint.getHouseNumber(), addressPoint.getHouseNumber(), addressPoint.getParity(), cache);
                    mergeMap(rangeNumbers, termMap);
                } catch (NumberFormatException e) {
                }
            }
        }

        return generateNoneNumericDoorTerms(termMap);
    }

    /**
     * Unions each source set into the target set under the same key. A new key gets a TreeSet, so
     * generateDoorTerms later sees the bodies in ascending order.
     */
    private static void mergeMap(Map<String, Set<Integer>> source, Map<String, Set<Integer>> target) {
        for (String key : source.keySet()) {
            Set<Integer> exist = target.get(key);
            if (exist == null) {
                exist = new TreeSet<>();
                target.put(key, exist);
            }
            exist.addAll(source.get(key));
        }
    }

    /**
     * Folds each key's bodies into terms and puts the key in front of each, e.g. key "x#" with
     * bodies 21 to 29 gives "x#21-29". A null or empty map gives an immutable empty set.
     */
    private static Set<String> generateNoneNumericDoorTerms(Map<String, Set<Integer>> terms) {
        if (terms == null || terms.isEmpty()) {
            return Collections.emptySet();
        }

        Set<String> result = new TreeSet<>();
        for (String pattern : terms.keySet()) {
            for (String term : generateDoorTerms(terms.get(pattern))) {
                result.add(pattern + term);
            }
        }
        return result;
    }

    private static String getPattern(Door door) {
        // The key is the prefix name, a "#" mark, then the conjunction, sub and suffix names,
        // lowercased so doors differing only in case share one key. The body is left out, so doors
        // of the same shape pool their numbers.
        return StringUtils.lowerCase(door.getPrefixName() + "#" + door.getConjunctionName() + door.getSubName() + door.getSuffixName());
    }

    private static Map<String, Set<Integer>> parseStringRange(int docId, String start, String end, Parity parity, RegionStdCache cache) {
        Map<String, Set<Integer>> terms = new HashMap<>();
        if (start == null || end == null) {
            return terms;
        }

        // The start door alone decides both the Numeric check and the key; the end door is used
        // only for its body.
        Door door1 = cache.getStdDoorNumber(start);
        // Numeric doors are handled by the parseRange paths, so here they give an empty map.
        if (door1.getMatchedDoorNumber() != null && door1.getMatchedDoorNumber().getPattern().equals(DoorNumberPattern.Numeric)) {
            return terms;
        }

        String pattern = getPattern(door1);
        Set<Integer> bodyValues = terms.get(pattern);
        if (bodyValues == null) {
            bodyValues = new TreeSet<>();
            terms.put(pattern, bodyValues);
        }

        if (start.equals(end)) {
            // Integer.parseInt throws NumberFormatException on a non-integer body, and callers
            // catch it and skip this door. Unlike parseRange, this keeps a body with a leading
            // zero as its value.
            bodyValues.add(Integer.parseInt(door1.getBody()));
        } else {
            Door door2 = cache.getStdDoorNumber(end);
            // Both bodies go through parseRange, so a leading zero, a zero bound or a gap over
            // 1,000,000 gives no numbers for the range.
            List<Integer> bodyRanges = parseRange(docId, door1.getBody(), door2.getBody(), parity);
            bodyValues.addAll(bodyRanges);
        }

        return terms;
    }


    /**
     * Routes each range by how RegionStdCache standardizes its start. Numeric goes to parseRange
     * on the raw strings, and anything else goes to parseStringRange keyed by pattern; ranges with
     * an empty start are skipped. Both groups are folded and returned together in an unordered
     * HashSet.
     */
    public static Set<String> getDoorTermsFromDoorRanges(int docId, List<DoorRange> doorRanges, RegionStdCache cache) {
        Set<Integer> numbers = new TreeSet<>();
        Map<String, Set<Integer>> stringNumbers = new HashMap<>();
        for (DoorRange dr : doorRanges) {
            try {
                if (StringUtils.isNotEmpty(dr.getStart())) {
                    Door door = cache.getStdDoorNumber(dr.getStart());
                    if (door.getMatchedDoorNumber() != null && door.getMatchedDoorNumber().getPattern() == DoorNumberPattern.Numeric) {
                        List<Integer> rangeNumbers = parseRange(docId, dr.getStart(), dr.getEnd(), dr.getParity());
                        numbers.addAll(rangeNumbers);
                    } else {
                        Map<String, Set<Integer>> rangeNumbers = parseStringRange(docId, dr.getStart(), dr.getEnd(), dr.getParity(), cache);
                        mergeMap(rangeNumbers, stringNumbers);
                    }
                }
            } catch (NumberFormatException e) {
            } //skip the door range contains non numeric components
        }

        Set<String> result = new HashSet<>();
        result.addAll(generateDoorTerms(numbers));
        result.addAll(generateNoneNumericDoorTerms(stringNumbers));

        return result;
    }

    /**
     * Numeric-only variant for address points; each house number is a one-value range.
     */
    public static Set<String> getDoorTermsFromAddressPoints(int docId, List<AddressPoint> addressPoints) {
        Set<Integer> numbers = new TreeSet<>();
        for (AddressPoint addressPoint : addressPoints) {
            try {
                List<Integer> rangeNumbers = parseRange(docId, addressPoint.getHouseNumber(), addressPoint.getHouseNumber(), addressPoint.getParity());
                numbers.addAll(rangeNumbers);
            } catch (NumberFormatException e) {
            }
        }
        return generateDoorTerms(numbers);
    }

    /**
     * Splits values into plain numbers and numbers grouped by a leading non-digit prefix, folds
     * each group on its own, and puts the prefix in front of its terms. E.g. with prefixDoor set
     * and parity neither E nor O, "A10".."A18" gives prefix "A" and 10..18. That folds to "A10-18"
     * for the evens and to "A11", "A13", "A15", "A17" for the odds, since four odds do not fill a
     * 21-29 style block.
     */
    public static Set<String> getDoorTerms(int docId, List<DoorRange> doorRanges, boolean strickThrough, boolean prefixDoor) {

        TreeSet<Integer> numbers = new TreeSet<>();
        Map<String, List<Integer>> prefixNumbers = new HashMap<>();
        generateNumericDoorNumber(docId, doorRanges, strickThrough, prefixDoor, numbers, prefixNumbers);

        TreeSet<String> numberTerms = generateDoorTerms(numbers);

        Set<String> prefixTerms = new TreeSet<>();

        for (String prefix : prefixNumbers.keySet()) {
            // Copied into a TreeSet because the prefix's list can hold duplicates and is in input
            // order across ranges, while generateDoorTerms needs distinct ascending values.
            Set<Integer> prefixNumberSet = new TreeSet<>();
            prefixNumberSet.addAll(prefixNumbers.get(prefix));
            for (String suffix : generateDoorTerms(prefixNumberSet)) {
                prefixTerms.add(prefix + suffix);
            }
        }

        Set<String> result = new TreeSet<>();
        result.addAll(numberTerms);
        result.addAll(prefixTerms);

        return result;
    }

    /**
     * Same folding as getDoorTerms, with each address point's house number used as both ends.
     */
    public static Set<String> getDoorTermsFromAddressPoints(int docId, List<AddressPoint> addressPoints, boolean strickThrough, boolean prefixDoor) {

        TreeSet<Integer> numbers = new TreeSet<>();
        Map<String, List<Integer>> prefixNumbers = new HashMap<>();
        generateNumericDoorNumberFromAddressPoints(docId, addressPoints, strickThrough, prefixDoor, numbers, prefixNumbers);

        TreeSet<String> numberTerms = generateDoorTerms(numbers);

        Set<String> prefixTerms = new TreeSet<>();

        for (String prefix : prefixNumbers.keySet()) {
            Set<Integer> prefixNumberSet = new TreeSet<>();
            prefixNumberSet.addAll(prefixNumbers.get(prefix));
            for (String suffix : generateDoorTerms(prefixNumberSet)) {
                prefixTerms.add(prefix + suffix);
            }
        }
        Set<String> result = new TreeSet<>();
        result.addAll(numberTerms);
        result.addAll(prefixTerms);
        return result;
    }


    private static void generateNumericDoorNumber(int docId, List<DoorRange> doorRanges, boolean strickThrough, boolean prefixDoor, Set<Integer> numbers, Map<String,
            List<Integer>> prefixNumbers) {
        // Each range is tried in a fixed order: prefix handling first, then strike-through, then a
        // plain numeric range. The first handler that returns true claims the range, so it is
        // counted once.
        for (DoorRange dr : doorRanges) {
            String start = dr.getStart();
            String end = dr.getEnd();
            try {
                if (processPrefixDoor(docId, strickThrough, prefixDoor, prefixNumbers, dr.getParity(), start, end)) {
                    continue;
                }
                if (processStrikeDoor(docId, strickThrough, numbers, dr.getParity(), start, end)) {
                    continue;
                }
                List<Integer> rangeNumbers = parseRange(docId, start, end, dr.getParity());
                numbers.addAll(rangeNumbers);
            } catch (NumberFormatException e) {
            } //skip the door range contains non numeric components
        }
    }

    private static void generateNumericDoorNumberFromAddressPoints(int docId, List<AddressPoint> addressPoints, boolean strickThrough, boolean prefixDoor, Set<Integer> numbers, Map<String,
            List<Integer>> prefixNumbers) {
        for (AddressPoint ap : addressPoints) {
            String start = ap.getHouseNumber();
            String end = ap.getHouseNumber();
            try {
                if (processPrefixDoor(docId, strickThrough, prefixDoor, prefixNumbers, ap.getParity(), start, end)) {
                    continue;
                }
                if (processStrikeDoor(docId, strickThrough, numbers, ap.getParity(), start, end)) {
                    continue;
                }
                List<Integer> rangeNumbers = parseRange(docId, start, end, ap.getParity());
                numbers.addAll(rangeNumbers);
            } catch (NumberFormatException e) {
            } //skip the door range contains non numeric components
        }
    }

    private static boolean processStrikeDoor(int docId, boolean strickThrough, Set<Integer> numbers, Parity parity, String start, String end) {
        // Acts only when strickThrough is set and either bound has a hyphen after its first
        // character. Both bounds are then cut at the hyphen and the range is added, e.g.
        // "12-1".."16-2" gives 12 to 16. Otherwise it returns false so the caller falls through to
        // parseRange.
        if (strickThrough) {
            if (start.indexOf(STRIKE_THROUGH) > 0 || end.indexOf(STRIKE_THROUGH) > 0) {
                List<Integer> rangeNumbers = parseRangeWithStrikeThrough(docId, start, end, parity);
                numbers.addAll(rangeNumbers);
                return true;
            }
        }
        return false;
    }

    private static boolean processPrefixDoor(int docId, boolean strickThrough, boolean prefixDoor, Map<String, List<Integer>> prefixNumbers, Parity parity, String start, String
            end) {
        // When prefixDoor is set and both bounds contain a digit, this returns true and claims the
        // range, even when the range yields no numbers.
        if (prefixDoor) {
            // \D* may match nothing, so a plain "12" matches with an empty prefix. With prefixDoor
            // set, every pair of bounds that both contain a digit is handled here, and their terms
            // carry no prefix.
            Pattern p = Pattern.compile("^(\\D*)(\\d.*)");
            Matcher mStart = p.matcher(start);
            Matcher mEnd = p.matcher(end);

            if (mStart.find() && mEnd.find() && mStart.groupCount() >= 2 && mEnd.groupCount() >= 2) {
                String startPrefix = mStart.group(1);
                String startNumber = mStart.group(2);

                String endPrefix = mEnd.group(1);
                String endNumber = mEnd.group(2);
                // Bounds with different prefixes are dropped, yet true is still returned, so no
                // later handler parses them.
                if (!startPrefix.equals(endPrefix)) {
                    return true;
                }
                List<Integer> rangeNumbers;
                // The number part keeps everything from the first digit on, so "A12-3" gives
                // "12-3". With strickThrough it is cut to 12; otherwise toInt fails and the range
                // adds nothing.
                if (strickThrough) {
                    rangeNumbers = parseRangeWithStrikeThrough(docId, startNumber, endNumber, parity);
                } else {
                    rangeNumbers = parseRange(docId, startNumber, endNumber, parity);
                }

                // The first range for a prefix stores the list that parseRange returned, and later
                // ranges append to that same list.
                if (prefixNumbers.get(startPrefix) == null) {
                    prefixNumbers.put(startPrefix, rangeNumbers);
                } else {
                    prefixNumbers.get(startPrefix).addAll(rangeNumbers);
                }
                return true;
            }
        }
        return false;
    }

    private static List<Integer> parseRangeWithStrikeThrough(int docId, String start, String end, Parity parity) {
        // E.g. "12-1" and "18" give 12 and 18 before parseRange; a hyphen at index 0 is not cut.
        String startNo = start, endNo = end;
        if (start.indexOf(STRIKE_THROUGH) > 0) {
            startNo = start.substring(0, start.indexOf(STRIKE_THROUGH));
        }
        if (end.indexOf(STRIKE_THROUGH) > 0) {
            endNo = end.substring(0, end.indexOf(STRIKE_THROUGH));
        }
        return parseRange(docId, startNo, endNo, parity);
    }

    /**
     * Expands two bounds into the integers from the smaller to the larger. Null bounds, a leading
     * zero, a bound of 0 or a bound that is not an integer give an empty list.
     */
    private static List<Integer> parseRange(int docId, String start, String end, Parity parity) {

        List<Integer> numbers = new ArrayList<>();
        if (start == null || end == null) {
            return numbers;
        }

        if (start.startsWith("0") || end.startsWith("0")) {
            //skip with prefix 0, such as 00367
            return numbers;
        }
        // NumberUtils.toInt yields 0 for non-integer text instead of throwing, so a range with
        // any non-integer bound yields nothing.
        int nStart = NumberUtils.toInt(start);
        int nEnd = NumberUtils.toInt(end);
        if (nStart == 0 || nEnd == 0) {
            return numbers;
        }
        // Reversed bounds are swapped, e.g. "12".."4" with parity E gives 4, 6, 8, 10, 12.
        if (nStart > nEnd) {
            int swap = nStart;
            nStart = nEnd;
            nEnd = swap;
        }

        //use arithmetic progression to determine the door terms from ranges
        //if same number in the range,the range is invalid, just calculate this number
        if (nStart == nEnd) {
            if (nStart != 0) {
                numbers.add(nStart);
            }
        } else {
            int diff;
            // The step of 2 only skips every other number; the start decides which kind is
            // produced, e.g. "3".."10" with parity E gives 3, 5, 7, 9.
            if (parity == Parity.E || parity == Parity.O) {
                diff = 2;
            } else {
                diff = 1;
            }

            int gap = nEnd - nStart;
            // A range spanning more than 1,000,000 is logged with the document id and gives no
            // numbers, which bounds the list size.
            if (gap > 1000000) {
                logger.warn("Get too large range, will ignore the range");
                logger.warn("Doc id : " + docId + ", door range is : " + nStart + "--" + nEnd);
                return numbers;
            }

            for (int i = nStart; i <= nEnd; i = i + diff) {
                numbers.add(i);
            }
        }

        return numbers;
    }


    /**
     * Splits the numbers into evens and odds and scans each list, replacing a full aligned run
     * with one range term and writing the rest as single numbers. The block checks compare only
     * the value at a fixed offset. That finds a full run only because the input comes in ascending
     * order without duplicates, as each caller's TreeSet provides.
     */
    private static TreeSet<String> generateDoorTerms(Set<Integer> numbers) {
        TreeSet<String> result = new TreeSet<>();

        List<Integer> evens = new ArrayList<>();
        List<Integer> odds = new ArrayList<>();

        if (CollectionUtils.isEmpty(numbers)) {
            return result;
        }

        for (int n : numbers) {
            if (n % 2 == 0) {
                evens.add(n);
            } else {
                odds.add(n);
            }
        }

        // The even scan treats 2 as the start of the first block and writes that block as starting
        // at 0: 2..8 gives "0-8", and 2..98 gives "0-98".
        int beginOfDoorTerm = 2;

        //check even
        int maxIndex = evens.size();
        for (int i = 0; i < evens.size(); i++) {
            boolean hasFoundATerm = false;
            int n = evens.get(i);
            if (n == beginOfDoorTerm) {
                //check 0-98
                if (i + 48 < maxIndex && n + 96 == evens.get(i + 48)) {
                    // 49 distinct ascending evens running from 2 to 98 must be every even from 2
                    // to 98.
                    int upBoundTo100 = n + 96;
                    result.add(String.valueOf(0) + "-" + String.valueOf(upBoundTo100));
                    // Adding 48 here, plus the loop's i++, moves the index past the whole block.
                    i += 48;
                    hasFoundATerm = true;
                } else if (i + 3 < maxIndex && n + 6 == evens.get(i + 3)) {
                    //check 0-8
                    int upBoundTo10 = n + 6;
                    result.add(String.valueOf(0) + "-" + String.valueOf(upBoundTo10));
                    i += 3;
                    hasFoundATerm = true;
                }
            }

            if (!hasFoundATerm) {
                //check 400-498
                if (n % 100 == 0 && i + 49 < maxIndex && n + 98 == evens.get(i + 49)) {
                    // Needs 50 evens from a multiple of 100, e.g. 400 at index i and 498 at i+49
                    // gives "400-498". Failing that, a multiple of 10 with n+8 four places later
                    // gives a block like "20-28".
                    int upBound = n + 98;
                    result.add(String.valueOf(n) + "-" + String.valueOf(upBound));
                    i += 49;
                } else if (n % 10 == 0 && i + 4 < maxIndex && n + 8 == evens.get(i + 4)) {
                    //check 20-28
                    int upBound = n + 8;
                    result.add(String.valueOf(n) + "-" + String.valueOf(upBound));
                    i += 4;
                } else {
                    // Any value not starting a full block, e.g. 22 in 20, 22, 24, is written
                    // alone.
                    result.add(String.valueOf(n));
                }
            }
        }

        //check odd
        maxIndex = odds.size();
        // Odd blocks follow the same rules shifted by one: 50 odds from 401 to 499 give "401-499",
        // and five from 21 to 29 give "21-29". 1 has no special case and uses these ordinary
        // rules.
        for (int i = 0; i < odds.size(); i++) {
            boolean hasFoundATerm = false;
            int n = odds.get(i);
            //check 401-499
            if (n % 100 == 1 && i + 49 < maxIndex && n + 98 == odds.get(i + 49)) {
                int upBound = n + 98;
                result.add(String.valueOf(n) + "-" + String.valueOf(upBound));
                i += 49;
            } else if (n % 10 == 1 && i + 4 < maxIndex && n + 8 == odds.get(i + 4)) {
                //check 21-29
                int upBound = n + 8;
                result.add(String.valueOf(n) + "-" + String.valueOf(upBound));
                i += 4;
            } else {
                result.add(String.valueOf(n));
            }
        }
        return result;
    }
}
