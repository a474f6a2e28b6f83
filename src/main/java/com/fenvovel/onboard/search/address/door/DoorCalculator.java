/*
 * Resolves a typed door number against door data unpacked from bytes and returns a DoorMatchResult
 * carrying the door name found, a geocode, a gap and a parity. The public entry unpacks the bytes
 * into pattern- and parity-keyed buckets, matches the whole name, and for inputs such as "10-20"
 * also matches each endpoint of the range. Each name is tried against address points and then door
 * ranges, first with its own pattern and then with fuzzy patterns. Each bucket search falls back
 * through pattern codes and parities. Competing candidates are settled by pickBetterResult's
 * field-by-field score, and the only shared state is the static comparator.
 */
package com.fenvovel.onboard.search.address.door;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.onboard.commons.datatypes.AddressDataSource;
import com.fenvovel.onboard.commons.utils.UnPacker;
import com.fenvovel.onboard.index.address.street.door.AddressPoint;
import com.fenvovel.onboard.index.address.street.door.DoorRange;
import com.fenvovel.onboard.index.address.utils.DoorRangeCollections;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberPattern;
import com.fenvovel.query.knowledge.address.doornumber.MatchedDoorNumber;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Every member is static and no instance state is kept, so the class is used without being
 * instantiated.
 */
public class DoorCalculator
{

    /**
     * One comparator serves the whole class: compare orders standardized Doors, and compareString
     * returns a signed value whose magnitude is used as the distance ("gap") between two door
     * bodies.
     */
    private static DoorComparator comparator = DoorComparator.getComparator();

    /**
     * Characters that can join the two ends of a range in the typed door name; each is tried in
     * this order when the name is split into a from and a to part.
     */
    private static char[] doorRangeConjunction = {'-', '~'};

    /**
     * Pattern code of the buckets searched when the input has no matched pattern, and the
     * last-resort bucket when a specific pattern finds nothing.
     */
    private static final String DOOR_PATTERN_UNKNOWN = "UN";

    /**
     * Weight of each of the five fields pickBetterResult scores, so a candidate's total lies
     * between -25 and 25.
     */
    private static final int OTHER_SCORE = 5;

    /**
     * First matches the whole typed name; if that is not an exact hit and the name looks like a
     * range, it matches the range's endpoints and reconciles the two answers. Returns null when
     * nothing is found in any enabled source.
     */
    public static DoorMatchResult getMatchedDoor(RegionStdCache regionStdCache, byte[] value,
            List<AddressDataSource> dataSources, Door door)
    {
        // A null door means there is nothing to match, and no unpacking is done.
        if (door == null) return null;
        String doorName = door.getOriginalName();
        // The packed value is decoded once into the nested bucket maps that DoorRangeCollections
        // serves by pattern code and parity.
        List<Map<String, List<DoorRange>>> matchedDoors = UnPacker.unpack_doornum(value, regionStdCache);
        DoorRangeCollections doorRangeCollections = new DoorRangeCollections(matchedDoors);
        DoorMatchResult result = getMatchedDoor(regionStdCache, doorRangeCollections, doorName, dataSources);
        DoorMatchResult betterResult = null;
        // An exact hit on the full name (ignoring case) ends the work; only a miss or an
        // approximate hit leads to trying the name as a range.
        if (result == null || !result.getFound().equalsIgnoreCase(doorName))
        {
            // Splitting is only tried when the name contains a conjunction character and the
            // sub-name of either the typed name or of what was found is blank; if both carry a
            // sub-name, the conjunction is taken as part of one door number rather than a range.
            if (StringUtils.containsAny(doorName, doorRangeConjunction) && (result == null
                    || StringUtils.isBlank(
                            regionStdCache.getStdDoorNumber(result.getFound()).getSubName())
                    || StringUtils.isBlank(regionStdCache.getStdDoorNumber(doorName).getSubName())))
            {
                for (char conjunction : doorRangeConjunction)
                {
                    String[] parts = StringUtils.split(doorName, conjunction);
                    // StringUtils.split treats adjacent separators as one and drops empty tokens,
                    // so "12-14" gives two parts; an odd count such as "1-2-3" cannot be halved
                    // evenly, and the next conjunction is tried instead.
                    if (parts.length % 2 != 0)
                    {
                        continue;
                    }
                    // With more than two parts, the first half is rejoined with the same
                    // conjunction, so "12-3-14-5" yields from "12-3" and to "14-5".
                    String fromDoorName = parts.length == 2 ? parts[0]
                            : StringUtils.join(ArrayUtils.subarray(parts, 0, parts.length / 2), conjunction);
                    fromDoorName = fromDoorName.trim();
                    String toDoorName = parts.length == 2 ? parts[1]
                            : StringUtils.join(
                                    ArrayUtils.subarray(parts, parts.length / 2, parts.length),conjunction);
                    toDoorName = toDoorName.trim();
                    String fromDoorSource = fromDoorName;
                    String toDoorSource = toDoorName;
                    // Only ascending or equal ranges are explored; when from sorts after to, this
                    // conjunction produces nothing and the loop moves on.
                    if (comparator.compare(regionStdCache.getStdDoorNumber(fromDoorName),
                            regionStdCache.getStdDoorNumber(toDoorName)) <= 0)
                    {
                        // If the whole-name search already landed on the from endpoint, that
                        // result is returned unchanged.
                        if (result != null && fromDoorSource.equalsIgnoreCase(result.getFound()))
                        {
                            return result;
                        }
                        // The endpoint searches run on a collection rebuilt from the same packed
                        // bytes rather than on the one used for the whole-name search.
                        matchedDoors = UnPacker.unpack_doornum(value, regionStdCache);
                        doorRangeCollections = new DoorRangeCollections(matchedDoors);
                        DoorMatchResult fromResult = getMatchedDoor(regionStdCache, doorRangeCollections,
                                fromDoorSource, dataSources);
                        // An endpoint match is kept only if its found door lies within from..to by
                        // the comparator; a hit outside the typed range is discarded.
                        if (fromResult == null
                                || comparator.compare(regionStdCache.getStdDoorNumber(fromDoorSource),
                                        regionStdCache.getStdDoorNumber(fromResult.getFound())) > 0
                                || comparator.compare(regionStdCache.getStdDoorNumber(toDoorSource),
                                        regionStdCache.getStdDoorNumber(fromResult.getFound())) < 0)
                        {
                            fromResult = null;
                        }
                        else
                        {
                            betterResult = fromResult;
                            // A from result that is exactly the from endpoint is returned at once,
                            // before the to endpoint is searched.
                            if (betterResult.getFound().equalsIgnoreCase(fromDoorName))
                            {
                                return betterResult;
                            }
                        }
                        // Same shortcut as for from: a whole-name result that equals the to
                        // endpoint wins.
                        if (result != null && toDoorSource.equalsIgnoreCase(result.getFound()))
                        {
                            return result;
                        }

                        DoorMatchResult toResult = getMatchedDoor(regionStdCache, doorRangeCollections,
                                toDoorSource, dataSources);
                        // Symmetric to the from check: the to match must not sort above to nor
                        // below from.
                        if (toResult == null
                                || comparator.compare(regionStdCache.getStdDoorNumber(toDoorSource),
                                        regionStdCache.getStdDoorNumber(toResult.getFound())) < 0
                                || comparator.compare(regionStdCache.getStdDoorNumber(fromDoorSource),
                                        regionStdCache.getStdDoorNumber(toResult.getFound())) > 0)
                        {
                            toResult = null;
                        }
                        else
                        {
                            betterResult = toResult;
                            if (betterResult.getFound().equalsIgnoreCase(toDoorName))
                            {
                                return betterResult;
                            }
                        }
                        // When both endpoints found something inside the range, the choice depends
                        // on whether each found body has the same parity as its own endpoint;
                        // fromParity actually holds the body of the to result.
                        if (fromResult != null && toResult != null)
                        {
                            int fromStartBody = NumberUtils
                                    .toInt(regionStdCache.getStdDoorNumber(fromDoorSource).getBody());
                            int fromEndBody = NumberUtils
                                    .toInt(regionStdCache.getStdDoorNumber(toDoorSource).getBody());
                            int fromBody = NumberUtils.toInt(regionStdCache.getStdDoorNumber(fromResult.getFound()).getBody());
                            int fromParity = NumberUtils
                                    .toInt(regionStdCache.getStdDoorNumber(toResult.getFound()).getBody());
                            // Example: for "10-20" with from found "11" and to found "18", from
                            // parity differs (10 vs 11) and to parity agrees (20 vs 18), so the to
                            // result is chosen.
                            boolean fromMatchParity = fromStartBody % 2 == fromBody % 2 ? true : false;
                            boolean toMatchParity = fromEndBody % 2 == fromParity % 2 ? true : false;
                            // When both agree or both disagree on parity, the one whose body is
                            // numerically closer to its endpoint wins; ties go to the from result,
                            // e.g. from found 12 (distance 2) beats to found 16 (distance 4).
                            if (fromMatchParity == toMatchParity)
                            {
                                if (Math.abs(fromStartBody - fromBody) <= Math.abs(fromEndBody - fromParity))
                                {
                                    betterResult = fromResult;
                                    break;
                                }
                                else
                                {
                                    betterResult = toResult;
                                    break;
                                }
                            }
                            // Exactly one side matches parity at this point; the else branch only
                            // reassigns the to result, which betterResult already holds from the
                            // to step above.
                            if (fromMatchParity)
                            {
                                betterResult = fromResult;
                                break;
                            }
                            else if (toMatchParity)
                            {
                                betterResult = toResult;
                            }
                            // Any decision in this block ends the conjunction loop.
                            break;

                        }
                        // With only one endpoint matched, that one is taken and the loop stops;
                        // when neither matched, the loop continues with the next conjunction.
                        if (fromResult != null)
                        {
                            betterResult = fromResult;
                            break;
                        }

                        if (toResult != null)
                        {
                            betterResult = toResult;
                            break;
                        }
                    }
                }
            }

        }

        // When both the whole-name result and an endpoint result exist, the scoring in
        // pickBetterResult decides between them, with the typed door as the reference.
        if (null == betterResult) return result;
        if (null == result) return betterResult;
        return pickBetterResult(door, result, betterResult, regionStdCache);
    }

    /**
     * Matches one door name against the enabled sources: address points first, then door ranges,
     * each using the pattern the standardizer assigned to the name; only if no zero-gap answer
     * emerges are the fuzzy patterns for the name tried. Each new candidate is folded into the
     * best so far by pickBetterResult.
     */
    private static DoorMatchResult getMatchedDoor(RegionStdCache regionStdCache,
            DoorRangeCollections doorRangeCollections, String doorName, List<AddressDataSource> dataSources)
    {
        Door userInputDoor = regionStdCache.getStdDoorNumber(doorName);
        DoorMatchResult addressPointResult = null;
        // An address-point hit whose name equals the typed name exactly returns immediately,
        // skipping range lookups.
        if (dataSources.contains(AddressDataSource.HERE_ADDRESS_POINT))
        {
            addressPointResult = getMatchedAddressPoint(regionStdCache, doorRangeCollections, userInputDoor,
                    userInputDoor.getMatchedDoorNumber());
            if (addressPointResult != null && addressPointResult.getFound().equalsIgnoreCase(userInputDoor.getOriginalName()))
            {
                return addressPointResult;
            }
        }

        DoorMatchResult doorRangeResult = null;
        if (dataSources.contains(AddressDataSource.HERE_ADDRESS_RANGE))
        {
            // The range candidate is weighed against the address-point candidate here, so
            // doorRangeResult already holds the better of the two when range data is enabled.
            doorRangeResult = pickBetterResult(userInputDoor, addressPointResult, getMatchedDoorRange(
                    regionStdCache, doorRangeCollections, userInputDoor, userInputDoor.getMatchedDoorNumber()),
                    regionStdCache);
        }
        // This second merge makes the result come from address points alone when range data is
        // disabled; when both are enabled it repeats the comparison already done.
        DoorMatchResult betterResult = pickBetterResult(userInputDoor, addressPointResult, doorRangeResult,
                regionStdCache);
        // A gap of 0 means the body was found (in a point or inside a range), so the fuzzy
        // patterns are not consulted.
        if (betterResult != null && betterResult.getGap() == 0)
        {
            return betterResult;
        }
        // Fuzzy patterns are fetched once and reused for both sources; an empty or null list
        // leaves betterResult as it is.
        List<MatchedDoorNumber> fuzzyMatchedDoorPatterns = regionStdCache.getFuzzyMatchedDoorPatterns(doorName);
        if (dataSources.contains(AddressDataSource.HERE_ADDRESS_POINT))
        {
            if (CollectionUtils.isNotEmpty(fuzzyMatchedDoorPatterns))
            {
                for (MatchedDoorNumber matchedDoorNumber : fuzzyMatchedDoorPatterns)
                {
                    // Each fuzzy pattern's address-point match competes with the running best, so
                    // later patterns only replace it when they score higher.
                    betterResult = pickBetterResult(userInputDoor, betterResult, getMatchedAddressPoint(regionStdCache,
                            doorRangeCollections, userInputDoor, matchedDoorNumber), regionStdCache);
                }
            }
            // A zero gap from address points ends the search before fuzzy door ranges are tried.
            if (betterResult != null && betterResult.getGap() == 0)
            {
                return betterResult;
            }
        }
        // Fuzzy range matches are folded in last; whatever survives is returned, which may still
        // have a nonzero gap or be null.
        if (dataSources.contains(AddressDataSource.HERE_ADDRESS_RANGE))
        {
            if (CollectionUtils.isNotEmpty(fuzzyMatchedDoorPatterns))
            {
                for (MatchedDoorNumber matchedDoorNumber : fuzzyMatchedDoorPatterns)
                {
                    betterResult = pickBetterResult(userInputDoor, betterResult, getMatchedDoorRange(regionStdCache,
                            doorRangeCollections, userInputDoor, matchedDoorNumber), regionStdCache);
                }
            }
        }

        return betterResult;
    }

    /**
     * Finds the address point for the typed door within one bucket; expects the list sorted by
     * door body in comparator order, and expects every element to be an AddressPoint, since each
     * is cast to reach its nav and display points. Returns null for an empty list or when no point
     * passes checkPoint.
     */
    private static DoorMatchResult getMatchedAddressPoint(List<DoorRange> addressPoints, Door userInputDoor,
            RegionStdCache regionStdCache, MatchedDoorNumber fuzzyMatch)
    {
        if (CollectionUtils.isEmpty(addressPoints))
        {
            return null;
        }
        int minGap = Integer.MAX_VALUE;
        Door foundDoor = null;
        GeoCode navPoint = null, displayPoint = null;
        Parity foundParity = null;
        int low = 0;
        int high = addressPoints.size() - 1;
        int middle;
        int middleIndex = -1;
        // Binary search on the body of each point's start; it stops at the first point with an
        // equal body, which need not be the first of several points sharing that body.
        while (low >= 0 && high < addressPoints.size() && high - low >= 0)
        {
            middle = low + ((high - low) / 2);
            DoorRange middlePoint = addressPoints.get(middle);
            /*
             * load it to memory cache is a good idea
             */
            Door middleDoor = regionStdCache.getStdDoorNumber(middlePoint.getStart());
            // Only bodies are compared here; prefixes, suffixes and sub-names are judged later by
            // checkPoint.
            int compareResult = comparator.compareString(userInputDoor.getBody(), middleDoor.getBody());
            if (compareResult == 0)
            {
                /*
                 * found this point
                 */
                middleIndex = middle;
                break;

            }
            else if (compareResult > 0)
            {
                // on right
                low = middle + 1;
            }
            else
            {
                // on left
                high = middle - 1;
            }
        }
        // Equal bodies exist, so minGap is fixed at 0 and the neighbours sharing that body are
        // scanned to find one whose other parts also match.
        if (middleIndex >= 0)
        {
            minGap = 0;
            boolean fuzzyMathFound = false;
            // Walks right from the hit while bodies stay equal, recording each point, and stops
            // early at the first one checkPoint accepts.
            for (int i = middleIndex; i < addressPoints.size(); i++)
            {
                AddressPoint addressPoint = (AddressPoint) addressPoints.get(i);
                /*
                 * load it to memory cache is a good idea
                 */
                Door matchDoor = regionStdCache.getStdDoorNumber(addressPoint.getStart());
                Boolean fuzzyMatched = checkPoint(matchDoor, userInputDoor, regionStdCache, fuzzyMatch);
                // Since minGap is 0, any nonzero comparison means the body changed and the run of
                // equal bodies has ended.
                if (Math.abs(comparator.compareString(userInputDoor.getBody(), matchDoor.getBody())) > minGap)
                {
                    break;
                }
                foundDoor = matchDoor;
                navPoint = addressPoint.getNavPoint();
                displayPoint = addressPoint.getDisplayPoint();

                foundParity = getParity(NumberUtils.toInt(matchDoor.getBody()));
                // The point is recorded before this test, so without any checkPoint success the
                // last equal-body point visited is still returned with gap 0.
                if (fuzzyMatched)
                {
                    fuzzyMathFound = true;
                    break;
                }

            }
            // The left side is scanned only when the right-hand scan found no point accepted by
            // checkPoint; it overwrites the recorded point each step and stops at the first
            // acceptance.
            if (foundDoor == null || !fuzzyMathFound)
            {

                for (int i = middleIndex - 1; i >= 0; i--)
                {
                    AddressPoint addressPoint = (AddressPoint) addressPoints.get(i);
                    /*
                     * load it to memory cache is a good idea
                     */
                    Door matchDoor = regionStdCache.getStdDoorNumber(addressPoint.getStart());
                    Boolean fuzzyMatched = checkPoint(matchDoor, userInputDoor, regionStdCache, fuzzyMatch);
                    if (Math.abs(comparator.compareString(userInputDoor.getBody(), matchDoor.getBody())) > minGap)
                    {
                        break;
                    }
                    foundDoor = matchDoor;
                    navPoint = addressPoint.getNavPoint();
                    displayPoint = addressPoint.getDisplayPoint();

                    foundParity = getParity(NumberUtils.toInt(matchDoor.getBody()));
                    if (fuzzyMatched)
                    {
                        break;
                    }
                }
            }
        }
        else
        {
            // After a failed search low is high + 1, and both are clamped into the list; e.g. in a
            // 5-item list low 5 and high 4 become 4 and 4, while low 3 and high 2 give startIndex
            // 3 + (2 - 3) / 2 = 3 under integer division.
            int lowIndex = low < 0 ? 0 : (low >= addressPoints.size() ? addressPoints.size() - 1 : low);
            int highIndex = high < 0 ? 0 : high >= addressPoints.size() ? addressPoints.size() - 1 : high;
            int startIndex = lowIndex + (highIndex - lowIndex) / 2;

            // Walks left from startIndex; a point is taken only if checkPoint accepts it and its
            // gap beats the best so far.
            for (int i = startIndex; i >= 0; i--)
            {
                AddressPoint addressPoint = (AddressPoint) addressPoints.get(i);
                /*
                 * load it to memory cache is a good idea
                 */
                Door matchDoor = regionStdCache.getStdDoorNumber(addressPoint.getStart());
                int gap = Math.abs(comparator.compareString(userInputDoor.getBody(), matchDoor.getBody()));
                // Equal gaps neither replace the best nor stop the scan, so the first accepted
                // point at a given distance wins.
                if (gap < minGap)
                {
                    Boolean match = checkPoint(matchDoor, userInputDoor, regionStdCache, fuzzyMatch);
                    if (match == Boolean.TRUE)
                    {
                        minGap = gap;
                        foundDoor = matchDoor;
                        navPoint = addressPoint.getNavPoint();
                        displayPoint = addressPoint.getDisplayPoint();
                        foundParity = getParity(NumberUtils.toInt(matchDoor.getBody()));
                    }

                }
                else if (gap > minGap)
                {
                    // Once a point is farther away than the best accepted one, points further on
                    // are assumed no closer, which relies on the list order; before any acceptance
                    // minGap is Integer.MAX_VALUE, so this never fires.
                    break;
                }
            }
            // The right-hand walk shares minGap with the left-hand one, so it must beat the
            // closest point already found on the left.
            for (int i = startIndex + 1; i < addressPoints.size(); i++)
            {
                AddressPoint addressPoint = (AddressPoint) addressPoints.get(i);
                /*
                 * load it to memory cache is a good idea
                 */
                Door matchDoor = regionStdCache.getStdDoorNumber(addressPoint.getStart());
                int gap = Math.abs(comparator.compareString(userInputDoor.getBody(), matchDoor.getBody()));
                if (gap < minGap)
                {
                    Boolean match = checkPoint(matchDoor, userInputDoor, regionStdCache, fuzzyMatch);
                    if (match == Boolean.TRUE)
                    {
                        minGap = gap;
                        foundDoor = matchDoor;
                        navPoint = addressPoint.getNavPoint();
                        displayPoint = addressPoint.getDisplayPoint();
                        foundParity = getParity(NumberUtils.toInt(matchDoor.getBody()));
                    }

                }
                else if (gap > minGap)
                {
                    break;
                }
            }
        }
        // The gap in the result is 0 for an equal body, otherwise the smallest comparator distance
        // among accepted points.
        if (foundDoor != null)
        {
            return new DoorMatchResult(userInputDoor.getOriginalName(), foundDoor.getOriginalName(),
                    DoorMatchResult.Source.ADDRESS_POINT, navPoint, displayPoint, minGap, foundParity);
        }
        else
        {
            return null;
        }
    }

    /**
     * Chooses which address-point buckets to search and in what order, returning the first
     * non-null result; for a pattern code such as X that is neither numeric nor unknown the order
     * is X same parity, X opposite, Numeric same, Numeric opposite, then unknown same and
     * opposite.
     */
    private static DoorMatchResult getMatchedAddressPoint(RegionStdCache regionStdCache,
            DoorRangeCollections doorRangeCollections, Door userInputDoor, MatchedDoorNumber fuzzyMatch)
    {
        String doorNumberPattern = DOOR_PATTERN_UNKNOWN;
        if (fuzzyMatch != null)
        {
            doorNumberPattern = fuzzyMatch.getPattern().getCode();
        }
        // The parity comes from the body read as an int; a body that does not parse reads as 0 and
        // so counts as even.
        Parity userInputParity = getParity(NumberUtils.toInt(userInputDoor.getBody()));
        DoorMatchResult fuzzyMatchResult = getMatchedAddressPoint(
                doorRangeCollections.getAddressPoints(doorNumberPattern, userInputParity), userInputDoor, regionStdCache,
                fuzzyMatch);
        if (fuzzyMatchResult != null)
        {
            return fuzzyMatchResult;
        }

        // The opposite-parity bucket is tried next, since a door may be recorded on the other
        // side's list.
        DoorMatchResult matchResult = getMatchedAddressPoint(
                doorRangeCollections.getAddressPoints(doorNumberPattern, getOppositeParity(userInputParity)),
                userInputDoor, regionStdCache, fuzzyMatch);
        if (matchResult != null)
        {
            return matchResult;
        }
        // Unknown-pattern input goes on to the numeric buckets; a numeric pattern skips them here
        // because they were just searched above.
        if (doorNumberPattern.equals(DOOR_PATTERN_UNKNOWN))
        {

            matchResult = getMatchedAddressPoint(
                    doorRangeCollections.getAddressPoints(DoorNumberPattern.Numeric.getCode(),
                            userInputParity),
                    userInputDoor, regionStdCache, fuzzyMatch);
            if (matchResult != null)
            {
                return matchResult;
            }

            matchResult = getMatchedAddressPoint(
                    doorRangeCollections.getAddressPoints(DoorNumberPattern.Numeric.getCode(),
                            getOppositeParity(userInputParity)),
                    userInputDoor, regionStdCache, fuzzyMatch);
            if (matchResult != null)
            {
                return matchResult;
            }
        }
        else if (!doorNumberPattern.equals(DoorNumberPattern.Numeric.getCode()))
        {
            matchResult = getMatchedAddressPoint(
                    doorRangeCollections.getAddressPoints(DoorNumberPattern.Numeric.getCode(),
                            userInputParity),
                    userInputDoor, regionStdCache, fuzzyMatch);
            if (matchResult != null)
            {
                return matchResult;
            }

            matchResult = getMatchedAddressPoint(
                    doorRangeCollections.getAddressPoints(DoorNumberPattern.Numeric.getCode(),
                            getOppositeParity(userInputParity)),
                    userInputDoor, regionStdCache, fuzzyMatch);
            if (matchResult != null)
            {
                return matchResult;
            }
        }
        // The unknown-pattern buckets are the final fallback for every input pattern.
        matchResult = getMatchedAddressPoint(
                doorRangeCollections.getAddressPoints(DOOR_PATTERN_UNKNOWN, userInputParity),
                userInputDoor, regionStdCache, fuzzyMatch);
        if (matchResult != null)
        {
            return matchResult;
        }

        matchResult = getMatchedAddressPoint(
                doorRangeCollections.getAddressPoints(DOOR_PATTERN_UNKNOWN, getOppositeParity(userInputParity)),
                userInputDoor, regionStdCache, fuzzyMatch);
        if (matchResult != null)
        {
            return matchResult;
        }

        return null;
    }

    /**
     * Searches one bucket of door ranges; a numeric start on the first range sends the whole list
     * to the binary search, otherwise ranges are scanned in order, expecting them sorted ascending
     * by start. An in-range hit gives gap 0; otherwise the nearest endpoint of a range whose
     * labels match is returned.
     */
    private static DoorMatchResult getMatchedDoorRange(List<DoorRange> addressPoints, Door userInputDoor,
            RegionStdCache regionStdCache, MatchedDoorNumber fuzzyMatch)
    {
        if (CollectionUtils.isEmpty(addressPoints))
        {
            return null;
        }
        // Only the first element is inspected, so the list is taken to be all numeric or all
        // non-numeric.
        if (StringUtils.isNotBlank(addressPoints.get(0).getStart()) && StringUtils.isNumeric(addressPoints.get(0).getStart()))
        {
            return binarySearchInDoorRanges(addressPoints, userInputDoor, regionStdCache);
        }
        int minGap = Integer.MAX_VALUE;
        Door foundDoor = null;
        GeoCode geoCodePoint = null;
        Parity foundParity = null;
        for (DoorRange range : addressPoints)
        {
            Door fromDoor = regionStdCache.getStdDoorNumber(range.getStart());
            Door toDoor = regionStdCache.getStdDoorNumber(range.getEnd());
            int fromCompare = comparator.compareString(userInputDoor.getBody(), fromDoor.getBody());
            int toCompare = comparator.compareString(userInputDoor.getBody(), toDoor.getBody());
            boolean fuzzyMatched = false;
            // With a fuzzy pattern, a range counts as matching only if its start has the same
            // pattern and the same prefix and suffix once the fuzzy part is removed; a start
            // without a matched pattern never matches.
            if (fuzzyMatch != null && fuzzyMatch.isFuzzy())
            {
                if (fromDoor.getMatchedDoorNumber() != null)
                {
                    if (fuzzyMatch.getPattern() == fromDoor.getMatchedDoorNumber().getPattern())
                    {

                        fuzzyMatched = StringUtils.equalsIgnoreCase(fuzzyMatch.getPrefixWithoutFuzzyPart(),
                                fuzzyMatch.getPrefixWithoutFuzzyPart(fromDoor.getOriginalName()))
                                && StringUtils.equalsIgnoreCase(fuzzyMatch.getSuffixWithoutFuzzyPart(),
                                        fuzzyMatch.getSuffixWithoutFuzzyPart(fromDoor.getOriginalName()))
                                                ? true : false;
                    }
                }
            }
            else
            {
                // Without a fuzzy pattern, prefix, suffix, sub-name and conjunction must all agree
                // ignoring case, where two nulls count as equal.
                fuzzyMatched = StringUtils.equalsIgnoreCase(userInputDoor.getPrefixName(), fromDoor.getPrefixName())
                        && StringUtils.equalsIgnoreCase(userInputDoor.getSuffixName(), fromDoor.getSuffixName())
                        && StringUtils.equalsIgnoreCase(userInputDoor.getSubName(), fromDoor.getSubName())
                        && StringUtils.equalsIgnoreCase(userInputDoor.getConjunctionName(),
                                fromDoor.getConjunctionName())
                                        ? true : false;
            }
            // The typed body lies between this range's start and end by the comparator.
            if (fromCompare >= 0 && toCompare <= 0)
            {
                /*
                 * here we get matched
                 */
                minGap = 0;
                String doorBody = userInputDoor.getBody();
                // If the range's parity does not fit the numeric body, the body is moved to a
                // neighbour of the right parity: first one lower, else one higher, e.g. 4 in an
                // odd range 4..9 becomes 5. If neither fits, as in an odd range 4..4, this range
                // is skipped.
                if (!typeMatchParity(userInputDoor, range.getParity()) && StringUtils.isNotBlank(userInputDoor.getBody())
                        && StringUtils.isNumeric(userInputDoor.getBody()))
                {
                    Integer realValue = NumberUtils.toInt(userInputDoor.getBody()) - 1;
                    if (comparator.compareString(realValue.toString(), fromDoor.getBody()) < 0)
                    {
                        realValue = NumberUtils.toInt(userInputDoor.getBody()) + 1;
                        if (comparator.compareString(realValue.toString(), toDoor.getBody()) > 0)
                        {
                            continue;
                        }
                    }
                    doorBody = realValue.toString();
                }
                // For a purely numeric typed name the body is rewritten without leading zeros,
                // e.g. "007" becomes "7".
                if (NumberUtils.isNumber(userInputDoor.getOriginalName()))
                {
                    doorBody = String.valueOf(NumberUtils.toInt(doorBody));
                }
                // The found door reuses the range start's name with its body swapped for the
                // chosen body, so prefixes and suffixes come from the data rather than from the
                // typed name.
                foundDoor = regionStdCache
                        .getStdDoorNumber(regionStdCache.getStandardizer().replaceDoorNumberBody(fromDoor.getOriginalName(), doorBody));
                // The position is interpolated from the typed body, not from a parity-adjusted
                // one.
                geoCodePoint = calGeoCode(range.getPointRange().getStart(), range.getPointRange().getEnd(),
                        NumberUtils.toInt(fromDoor.getBody()),
                        NumberUtils.toInt(toDoor.getBody()), NumberUtils.toInt(userInputDoor.getBody()));
                foundParity = range.getParity();
                // A label mismatch keeps this hit as a fallback but goes on looking for an
                // in-range range whose labels also match; a later in-range hit overwrites it.
                if (!fuzzyMatched)
                {
                    continue;
                }
                break;
            }
            else
            {
                // Out-of-range ranges count only when their labels match; a non-matching one is
                // skipped before the early-exit check below.
                if (!fuzzyMatched)
                {
                    continue;
                }
                // Distance to the nearer end; the end is chosen only when it is strictly nearer
                // than the start, so ties favour the start.
                int gap = Math.min(Math.abs(fromCompare), Math.abs(toCompare));
                if (gap < minGap)
                {
                    foundDoor = regionStdCache.getStdDoorNumber(
                            Math.abs(fromCompare) > Math.abs(toCompare) ? range.getEnd() : range.getStart());
                    geoCodePoint = Math.abs(fromCompare) > Math.abs(toCompare) ? range.getPointRange().getEnd()
                            : range.getPointRange().getStart();
                    foundParity = range.getParity();
                    minGap = gap;
                }

            }
            // Once a range starts after the typed body, later ranges start even further away in
            // sorted order, so the scan stops.
            if (fromCompare < 0)
            {
                break;
            }
        }
        if (foundDoor != null)
        {
            return new DoorMatchResult(userInputDoor.getOriginalName(), foundDoor.getOriginalName(),
                    DoorMatchResult.Source.DOOR_RANGE, geoCodePoint, null, minGap,foundParity);
        }
        else
        {
            return null;
        }
    }

    /**
     * Picks the door-range buckets to search for one pattern; within each pattern the same-parity
     * bucket is merged with the M and U buckets until a zero gap appears, and the opposite parity
     * is tried only if all three give nothing. After the input's own pattern, unknown input falls
     * back to numeric buckets and any other input to unknown buckets.
     */
    public static DoorMatchResult getMatchedDoorRange(RegionStdCache regionStdCache,
            DoorRangeCollections doorRangeCollections, Door userInputDoor, MatchedDoorNumber patternMatch)
    {
        String doorNumberPattern = DOOR_PATTERN_UNKNOWN;
        if (patternMatch != null)
        {
            doorNumberPattern = patternMatch.getPattern().getCode();
        }
        // A non-numeric body parses as 0 here, so it is looked up in the even bucket first.
        Parity userInputParity = getParity(NumberUtils.toInt(userInputDoor.getBody()));
        DoorMatchResult fuzzyMatchResult = getMatchedDoorRange(
                doorRangeCollections.getDoorRanges(doorNumberPattern, userInputParity), userInputDoor, regionStdCache,
                patternMatch);
        // M and U buckets are consulted only while there is no exact in-range hit, and each is
        // weighed against the current answer by score.
        if (fuzzyMatchResult == null || fuzzyMatchResult.getGap() > 0)
        {
            fuzzyMatchResult = pickBetterResult(userInputDoor, fuzzyMatchResult,
                    getMatchedDoorRange(doorRangeCollections.getDoorRanges(doorNumberPattern, Parity.M), userInputDoor,
                            regionStdCache, patternMatch),
                    regionStdCache);
        }
        if (fuzzyMatchResult == null || fuzzyMatchResult.getGap() > 0)
        {
            fuzzyMatchResult = pickBetterResult(userInputDoor, fuzzyMatchResult,
                    getMatchedDoorRange(doorRangeCollections.getDoorRanges(doorNumberPattern, Parity.U), userInputDoor,
                            regionStdCache, patternMatch),
                    regionStdCache);
        }
        if (fuzzyMatchResult != null)
        {
            return fuzzyMatchResult;
        }

        // Opposite parity is a last resort for the input's own pattern, reached only when the
        // same, M and U buckets all came back empty.
        DoorMatchResult matchResult = getMatchedDoorRange(
                doorRangeCollections.getDoorRanges(doorNumberPattern, getOppositeParity(userInputParity)),
                userInputDoor, regionStdCache, patternMatch);
        if (matchResult != null)
        {
            return matchResult;
        }
        // Unknown-pattern input moves on to the numeric buckets; a numeric or other specific
        // pattern moves on to the unknown buckets instead.
        if (doorNumberPattern.equals(DOOR_PATTERN_UNKNOWN))
        {

            matchResult = getMatchedDoorRange(
                    doorRangeCollections.getDoorRanges(DoorNumberPattern.Numeric.getCode(), userInputParity),
                    userInputDoor, regionStdCache, patternMatch);
            if (matchResult == null || matchResult.getGap() > 0)
            {
                matchResult = pickBetterResult(userInputDoor, matchResult, getMatchedDoorRange(
                        doorRangeCollections.getDoorRanges(DoorNumberPattern.Numeric.getCode(), Parity.M),
                        userInputDoor, regionStdCache,
                        patternMatch), regionStdCache);
            }
            if (matchResult == null || matchResult.getGap() > 0)
            {
                matchResult = pickBetterResult(userInputDoor, matchResult, getMatchedDoorRange(
                        doorRangeCollections.getDoorRanges(DoorNumberPattern.Numeric.getCode(), Parity.U),
                        userInputDoor, regionStdCache,
                        patternMatch), regionStdCache);
            }
            if (matchResult != null)
            {
                return matchResult;
            }

            // The opposite-parity numeric bucket is returned as is, possibly null.
            return getMatchedDoorRange(
                    doorRangeCollections.getDoorRanges(DoorNumberPattern.Numeric.getCode(),
                            getOppositeParity(userInputParity)),
                    userInputDoor, regionStdCache, patternMatch);
        }
        else
        {
            matchResult = getMatchedDoorRange(
                    doorRangeCollections.getDoorRanges(DOOR_PATTERN_UNKNOWN, userInputParity),
                    userInputDoor, regionStdCache, patternMatch);
            if (matchResult == null || matchResult.getGap() > 0)
            {
                matchResult = pickBetterResult(userInputDoor, matchResult, getMatchedDoorRange(
                        doorRangeCollections.getDoorRanges(DOOR_PATTERN_UNKNOWN, Parity.M),
                        userInputDoor, regionStdCache,
                        patternMatch), regionStdCache);
            }
            if (matchResult == null || matchResult.getGap() > 0)
            {
                matchResult = pickBetterResult(userInputDoor, matchResult, getMatchedDoorRange(
                        doorRangeCollections.getDoorRanges(DOOR_PATTERN_UNKNOWN, Parity.U),
                        userInputDoor, regionStdCache,
                        patternMatch), regionStdCache);
            }
            if (matchResult != null)
            {
                return matchResult;
            }
            // Final fallback for a specific pattern; its result, possibly null, is the method's
            // answer.
            return getMatchedDoorRange(
                    doorRangeCollections.getDoorRanges(DOOR_PATTERN_UNKNOWN,
                            getOppositeParity(userInputParity)),
                    userInputDoor, regionStdCache, patternMatch);
        }

    }

    /**
     * Binary search over ranges with numeric starts and ends, expecting them sorted and
     * non-overlapping; non-numeric values parse as 0. It returns the containing range with gap 0,
     * or else the nearest endpoint among the last probed range and its two neighbours.
     */
    private static DoorMatchResult binarySearchInDoorRanges(List<DoorRange> addressPoints, Door userInputDoor,
            RegionStdCache regionStdCache)
    {
        int minGap = Integer.MAX_VALUE;
        Door foundDoor = null;
        DoorMatchResult.Source source = null;
        GeoCode geoCodePoint = null;
        Parity foundParity = null;
        int middle = -1;
        int low = 0;
        int high = addressPoints.size() - 1;
        DoorRange midNum = null;
        Integer startNum = null;
        Integer endNum = null;
        int fromCompare = 0;
        int toCompare = 0;
        // The loop ends on the first range containing the body, or when low passes high, leaving
        // midNum as the last range probed.
        while (low >= 0 && high < addressPoints.size() && high - low >= 0)
        {
            middle = low + ((high - low) / 2);
            midNum = addressPoints.get(middle);
            startNum = NumberUtils.toInt(midNum.getStart());
            endNum = NumberUtils.toInt(midNum.getEnd());
            fromCompare = NumberUtils.toInt(userInputDoor.getBody()) - startNum;
            toCompare = NumberUtils.toInt(userInputDoor.getBody()) - endNum;
            if (fromCompare >= 0 && toCompare <= 0)
            {
                break;
            }
            else if (fromCompare > 0)
            {
                // on right
                low = middle + 1;
            }
            else
            {
                // on left
                high = middle - 1;
            }
        }
        // midNum stays null only for an empty list, which the caller has already excluded.
        if (midNum != null)
        {
            // Example: ranges 1-9, 11-19, 21-29 and body 10 probe 11-19 then 1-9 and stop there;
            // 1-9 gives gap 1 at end "9", and neighbour 11-19 also has gap 1 but does not beat it,
            // so "9" is kept.
            if (!(fromCompare >= 0 && toCompare <= 0))
            {
                int gap = Math.min(Math.abs(fromCompare), Math.abs(toCompare));
                if (gap < minGap)
                {
                    foundDoor = regionStdCache.getStdDoorNumber(
                            Math.abs(fromCompare) > Math.abs(toCompare) ? midNum.getEnd() : midNum.getStart());
                    geoCodePoint = Math.abs(fromCompare) > Math.abs(toCompare) ? midNum.getPointRange().getEnd()
                            : midNum.getPointRange().getStart();
                    source = DoorMatchResult.Source.DOOR_RANGE;
                    minGap = gap;
                    foundParity = midNum.getParity();
                }
                // The left neighbour replaces the current choice only with a strictly smaller gap.
                if (middle - 1 >= 0)
                {
                    midNum = addressPoints.get(middle - 1);
                    startNum = NumberUtils.toInt(midNum.getStart());
                    endNum = NumberUtils.toInt(midNum.getEnd());
                    fromCompare = NumberUtils.toInt(userInputDoor.getBody()) - startNum;
                    toCompare = NumberUtils.toInt(userInputDoor.getBody()) - endNum;
                    gap = Math.min(Math.abs(fromCompare), Math.abs(toCompare));
                    if (gap < minGap)
                    {
                        foundDoor = regionStdCache.getStdDoorNumber(
                                Math.abs(fromCompare) > Math.abs(toCompare) ? midNum.getEnd() : midNum.getStart());
                        geoCodePoint = Math.abs(fromCompare) > Math.abs(toCompare) ? midNum.getPointRange().getEnd()
                                : midNum.getPointRange().getStart();
                        source = DoorMatchResult.Source.DOOR_RANGE;
                        minGap = gap;
                        foundParity = midNum.getParity();
                    }
                }
                // The right neighbour is checked last, so on equal gaps the probed range and then
                // the left neighbour win.
                if (middle + 1 < addressPoints.size())
                {
                    midNum = addressPoints.get(middle + 1);
                    startNum = NumberUtils.toInt(midNum.getStart());
                    endNum = NumberUtils.toInt(midNum.getEnd());
                    fromCompare = NumberUtils.toInt(userInputDoor.getBody()) - startNum;
                    toCompare = NumberUtils.toInt(userInputDoor.getBody()) - endNum;
                    gap = Math.min(Math.abs(fromCompare), Math.abs(toCompare));
                    if (gap < minGap)
                    {
                        foundDoor = regionStdCache.getStdDoorNumber(
                                Math.abs(fromCompare) > Math.abs(toCompare) ? midNum.getEnd() : midNum.getStart());
                        geoCodePoint = Math.abs(fromCompare) > Math.abs(toCompare) ? midNum.getPointRange().getEnd()
                                : midNum.getPointRange().getStart();
                        source = DoorMatchResult.Source.DOOR_RANGE;
                        minGap = gap;
                        foundParity = midNum.getParity();
                    }
                }
            }
            else
            {
                // Same parity adjustment as the linear scan, except that a range with no fitting
                // neighbour makes the whole search return null instead of moving on.
                minGap = 0;
                String doorBody = userInputDoor.getBody();
                Door fromDoor = regionStdCache.getStdDoorNumber(midNum.getStart());
                if (!typeMatchParity(userInputDoor, midNum.getParity()) && StringUtils.isNotBlank(userInputDoor.getBody())
                        && StringUtils.isNumeric(userInputDoor.getBody()))
                {
                    Integer realValue = NumberUtils.toInt(userInputDoor.getBody()) - 1;
                    if (comparator.compareString(realValue.toString(), String.valueOf(startNum)) < 0)
                    {
                        realValue = NumberUtils.toInt(userInputDoor.getBody()) + 1;
                        if (comparator.compareString(realValue.toString(), String.valueOf(endNum)) > 0)
                        {
                            return null;
                        }
                    }
                    doorBody = realValue.toString();
                }
                if (NumberUtils.isNumber(userInputDoor.getOriginalName()))
                {
                    doorBody = String.valueOf(NumberUtils.toInt(doorBody));
                }
                foundDoor = regionStdCache
                        .getStdDoorNumber(regionStdCache.getStandardizer().replaceDoorNumberBody(fromDoor.getOriginalName(), doorBody));
                // Interpolation uses the parsed start and end numbers and the typed body.
                geoCodePoint = calGeoCode(midNum.getPointRange().getStart(), midNum.getPointRange().getEnd(),
                        startNum, endNum, NumberUtils.toInt(userInputDoor.getBody()));
                source = DoorMatchResult.Source.DOOR_RANGE;
                foundParity = midNum.getParity();
            }
        }
        if (foundDoor != null)
        {
            return new DoorMatchResult(userInputDoor.getOriginalName(), foundDoor.getOriginalName(), source, geoCodePoint,
                    null, minGap,foundParity);
        }
        else
        {
            return null;
        }
    }

    /**
     * Places a door number on the segment between two geocodes by linear interpolation of latitude
     * and longitude; an endpoint number returns that endpoint object itself.
     */
    public static GeoCode calGeoCode(GeoCode start, GeoCode end, int fromBody, int toBody, int objectBody)
    {
        if (fromBody == objectBody)
        {
            return start;
        }
        if (toBody == objectBody)
        {
            return end;
        }
        double latDiff = end.getLatitude() - start.getLatitude();
        double lonDiff = end.getLongitude() - start.getLongitude();
        // Both coordinate differences being 0 means start and end coincide, so start is returned
        // without computing a factor.
        if (latDiff == lonDiff && Double.compare(latDiff, 0) == 0)
        {
            return start;
        }
        // Example: bodies 10 to 20, object 15, start (0,0) and end (1,2) give factor 0.5 and the
        // point (0.5,1).
        double factor = (double) (objectBody - fromBody) / (toBody - fromBody);
        double comLat = start.getLatitude() + latDiff * factor;
        double comLon = start.getLongitude() + lonDiff * factor;
        return new GeoCode(comLat, comLon);
    }

    /**
     * Accepts a candidate door for the typed one: an identical name (ignoring case) always passes,
     * otherwise the same label tests as the linear range scan apply. Returns the boxed constants,
     * so the callers' identity test against Boolean.TRUE works.
     */
    private static Boolean checkPoint(Door matchDoor, Door userInputDoor,
            RegionStdCache regionStdCache, MatchedDoorNumber fuzzyMatch)
    {
        if (matchDoor.getOriginalName().equalsIgnoreCase(userInputDoor.getOriginalName()))
        {
            return true;
        }

        boolean fuzzyMatched = false;
        // A fuzzy pattern requires the candidate to carry the same pattern object, then equal
        // prefix and suffix once the fuzzy part is cut from each.
        if (fuzzyMatch != null && fuzzyMatch.isFuzzy())
        {
            if (matchDoor.getMatchedDoorNumber() != null)
            {
                if (fuzzyMatch.getPattern() == matchDoor.getMatchedDoorNumber().getPattern())
                {

                    fuzzyMatched = StringUtils.equalsIgnoreCase(fuzzyMatch.getPrefixWithoutFuzzyPart(),
                            fuzzyMatch.getPrefixWithoutFuzzyPart(matchDoor.getOriginalName()))
                            && StringUtils.equalsIgnoreCase(fuzzyMatch.getSuffixWithoutFuzzyPart(),
                                    fuzzyMatch.getSuffixWithoutFuzzyPart(matchDoor.getOriginalName())) ? true
                                            : false;
                }
            }
        }
        else
        {
            // Without a fuzzy pattern, all four labels must agree ignoring case, with null equal
            // to null.
            fuzzyMatched = StringUtils.equalsIgnoreCase(userInputDoor.getPrefixName(), matchDoor.getPrefixName())
                    && StringUtils.equalsIgnoreCase(userInputDoor.getSuffixName(), matchDoor.getSuffixName())
                    && StringUtils.equalsIgnoreCase(userInputDoor.getSubName(), matchDoor.getSubName())
                    && StringUtils.equalsIgnoreCase(userInputDoor.getConjunctionName(),
                            matchDoor.getConjunctionName()) ? true : false;
        }
        if (fuzzyMatched)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Swaps odd and even; M, U and null come back unchanged, so those buckets are searched twice
     * by callers.
     */
    private static Parity getOppositeParity(Parity parity)
    {
        if (Parity.O == parity)
        {
            return Parity.E;
        }
        else if (Parity.E == parity)
        {
            return Parity.O;
        }
        else
        {
            return parity;
        }
    }

    /**
     * Only a positive odd number gives O; zero, even and negative odd numbers give E.
     */
    private static Parity getParity(int number)
    {
        if (number % 2 == 1)
        {
            return Parity.O;
        }
        return Parity.E;
    }

    /**
     * Tells whether a body's number fits a range's parity: E needs even, O needs a positive odd
     * value, M accepts anything, and null or any other parity fails.
     */
    private static boolean typeMatchParity(Door userInputDoor, Parity parity)
    {
        if (parity == null)
        {
            return false;
        }
        // The body is read with a default of 0 when it does not parse, so a non-numeric body
        // counts as even.
        int value = NumberUtils.toInt(userInputDoor.getBody());
        try
        {
            switch (parity)
            {
                case E:
                    if (value % 2 == 0)
                    {
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                case O:
                    if (value % 2 > 0)
                    {
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                case M:
                    return true;
            }
        }
        catch (NumberFormatException e)
        {
            return false;
        }
        // Reached for parities without a case, such as U, which therefore never fit.
        return false;
    }

    /**
     * Chooses between two candidates for the same typed door: a null side loses, an exact name
     * match wins (first checked before second), and otherwise the higher total score wins, with
     * ties going to first.
     */
    private static DoorMatchResult pickBetterResult(Door inputDoor, DoorMatchResult first, DoorMatchResult second,
            RegionStdCache regionStdCache)
    {
        if (first == null)
            return second;
        if (second == null)
            return first;
        if (first.getFound().equalsIgnoreCase(inputDoor.getOriginalName()))
            return first;
        if (second.getFound().equalsIgnoreCase(inputDoor.getOriginalName()))
            return second;
        // Both found names are re-standardized so their parts can be compared field by field with
        // the typed door.
        Door firstFound = regionStdCache.getStdDoorNumber(first.getFound());
        Door secondFound = regionStdCache.getStdDoorNumber(second.getFound());
        double firstScore = 0, secondScore = 0;
        // Body and sub-name are scored as numbers when both sides are digits; prefix, conjunction
        // and suffix are scored as strings, each field worth up to OTHER_SCORE.
        firstScore = firstScore + getNumberScore(inputDoor.getBody(), firstFound.getBody(), OTHER_SCORE);
        firstScore = firstScore + getNumberScore(inputDoor.getSubName(), firstFound.getSubName(), OTHER_SCORE);
        firstScore = firstScore + getStringScore(inputDoor.getPrefixName(), firstFound.getPrefixName(), OTHER_SCORE);
        firstScore = firstScore
                + getStringScore(inputDoor.getConjunctionName(), firstFound.getConjunctionName(), OTHER_SCORE);
        firstScore = firstScore + getStringScore(inputDoor.getSuffixName(), firstFound.getSuffixName(), OTHER_SCORE);

        secondScore = secondScore + getNumberScore(inputDoor.getBody(), secondFound.getBody(), OTHER_SCORE);
        secondScore = secondScore + getNumberScore(inputDoor.getSubName(), secondFound.getSubName(), OTHER_SCORE);
        secondScore = secondScore + getStringScore(inputDoor.getPrefixName(), secondFound.getPrefixName(), OTHER_SCORE);
        secondScore = secondScore
                + getStringScore(inputDoor.getConjunctionName(), secondFound.getConjunctionName(), OTHER_SCORE);
        secondScore = secondScore + getStringScore(inputDoor.getSuffixName(), secondFound.getSuffixName(), OTHER_SCORE);

        // Example: for body 10, a candidate 12 scores -(2/12)*5 = -0.83 and a candidate 8 scores
        // -(2/10)*5 = -1.0, so 12 wins when other fields tie.
        if (firstScore >= secondScore)
        {
            return first;
        }
        return second;
    }

    /**
     * Scores two digit-only strings by relative distance, giving maxScore when equal and otherwise
     * a penalty scaled by the larger magnitude; anything non-numeric is scored as a string.
     */
    private static double getNumberScore(String userInput, String candidate, int maxScore)
    {
        if (StringUtils.isNotBlank(userInput) && StringUtils.isNumeric(userInput) && StringUtils.isNotBlank(candidate)
                && StringUtils.isNumeric(candidate))
        {
            // isNumeric admits only digits, so values are non-negative; a digit string too large
            // for an int parses as the default 0.
            int head = NumberUtils.toInt(userInput);
            int tail = NumberUtils.toInt(candidate);
            if (head == tail)
            {
                return maxScore;
            }
            // The penalty lies in (0, maxScore], reaching the full -maxScore when one side is 0,
            // e.g. 0 vs 5 gives -5; equal zeros returned earlier, so the divisor is never 0.
            return -Math.abs((double) (head - tail) / Math.max(Math.abs(head), Math.abs(tail))) * maxScore;
        }
        else
        {
            return getStringScore(userInput, candidate, maxScore);
        }
    }

    /**
     * Scores a string field: missing on either side is neutral, equal earns maxScore, and any
     * difference costs maxScore.
     */
    private static double getStringScore(String userInput, String candidate, int maxScore)
    {
        String head = userInput == null ? "" : userInput.trim();
        String tail = candidate == null ? "" : candidate.trim();
        // A blank on either side scores 0 so that a field absent from the input or the candidate
        // neither helps nor hurts.
        if (head.equals("") || tail.equals(""))
            return 0;
        // The comparison is exact and case-sensitive after trimming, unlike the case-insensitive
        // label tests elsewhere.
        if (head.equals(tail))
        {
            return maxScore;
        }
        return -maxScore;
    }
}
