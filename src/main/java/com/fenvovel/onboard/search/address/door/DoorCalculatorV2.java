/*
 * Resolves a queried door (house) number to the closest number indexed for a street, searching
 * address points and door ranges held in a list of DoorCollection objects and returning a
 * DoorMatchResult with the found number, location, gap and parity. The public entry normalizes the
 * query, tries the whole text, then for inputs like "12-14" tries each half, and writes the winner
 * back in the query's script. Each lookup cascades from the door's own pattern to fuzzy patterns
 * and then to fixed pattern codes, with pickBetterResult scoring every pair of candidates. Range
 * hits become a concrete number and location through interpolate.
 */
package com.fenvovel.onboard.search.address.door;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.onboard.commons.datatypes.AddressDataSource;
import com.fenvovel.onboard.commons.utils.ArabicNumberUtil;
import com.fenvovel.onboard.index.address.v2.AddressPoint;
import com.fenvovel.onboard.index.address.v2.DoorRange;
import com.fenvovel.onboard.index.address.v2.util.AddressPointCollection;
import com.fenvovel.onboard.index.address.v2.util.DoorCollection;
import com.fenvovel.onboard.index.address.v2.util.DoorRangeCollection;
import com.fenvovel.onboard.index.address.v2.util.DoorRangePack;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberPattern;
import com.fenvovel.query.knowledge.address.doornumber.MatchedDoorNumber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.lucene.search.spell.LevensteinDistance;
import org.apache.lucene.search.spell.StringDistance;

/********************************************************************
 * This class contains some static methods for matching and interpolating
 * the door number
 ********************************************************************/
public class DoorCalculatorV2 {

    /**
     * Pattern code used as the index key when a door has no recognised number pattern; also passed
     * explicitly as the last fallback in the lookup cascade.
     */
    private static final String DOOR_PATTERN_UNKNOWN = "UN";
    /**
     * Weight of every attribute in pickBetterResult: an exact attribute match adds 5, a mismatch
     * adds a value from -5 up to 0 depending on closeness, and parity adds plus or minus 5.
     */
    private static final int OTHER_SCORE = 5;

    /**
     * Korean and Latin spellings of the marker that preProcessQuery swaps into, and
     * postProcessResult swaps out of, Korean door numbers.
     */
    public static final String SAN_KOREAN = "산";
    public static final String SAN_ENGLISH = "San";
    /**
     * Used with String.matches on the lowercased input, so the whole text must be "san", optional
     * spaces, then digits: "San 12" qualifies, "San 12-1" does not.
     */
    public static final String SAN_DOOR_PATTERN = "(" + "san" + " *)\\d+";

    /**
     * Shared singleton that supplies every door ordering and distance used in this class.
     */
    private static DoorComparator comparator = DoorComparator.getComparator();

    /**
     * Characters that mark a queried span such as "12-14" or "12~14"; getMatchedDoor tries them in
     * this order.
     */
    private static char[] doorRangeConjunction = new char[] { '-', '~' };
    /**
     * First run of ASCII digits, used by stringToInt for text mixing letters and digits.
     */
    private static final Pattern DIGITALS = Pattern.compile("([0-9]+)");

    /**
     * Returns null for a null door or when nothing matches. The query is normalized first and its
     * whole text matched; only if that match is not an exact case-insensitive hit and the text
     * contains a range conjunction are the two halves matched separately. pickBetterResult then
     * chooses between the whole-text and half results before postProcessResult restores the
     * query's script.
     */
    public static DoorMatchResult getMatchedDoor(RegionStdCache stdCache,
                                                 List<DoorCollection> doorCollections,
                                                 List<AddressDataSource> dataSources,
                                                 Door door,
                                                 String streetName,
                                                 final Locale locale) {
        if (door == null) {
            return null;
        }
        // doorNumber below is the normalized text, so later comparisons with found numbers use
        // Western digits and the Korean marker rather than the raw input.
        Door queryDoor = preProcessQuery(door, stdCache, locale);
        final String doorNumber = queryDoor.getOriginalName();
        //match for whole string
        DoorMatchResult doorResult = getMatchedDoor(stdCache, doorCollections, doorNumber, dataSources, streetName);
        DoorMatchResult rangeResult = null;
        // Example: "12-14" with no exact hit for the whole text enters here; "12A", or an exact
        // hit for "12-14", skips the range logic entirely.
        if ((doorResult == null || !doorResult.getFound().equalsIgnoreCase(doorNumber))
                && StringUtils.containsAny(doorNumber, doorRangeConjunction)) {
            // Halves are used only when the part count is even and either no whole-text result
            // exists or the found door or the query has a blank sub name.
            for (final char doorRangeConj : doorRangeConjunction) {
                // StringUtils.split drops empty tokens, so "12--14" still yields two parts;
                // splitting on a conjunction that is absent yields one part and fails the
                // even-count check.
                final String[] subNumber = StringUtils.split(doorNumber, doorRangeConj);
                // condition 1: 2 or 4 split numbers e.g. Shenzhen 173东北230号, sub name is useless
                // condition 2: match start or end unmatched
                if (subNumber.length % 2 == 0 && (doorResult == null || StringUtils.isBlank(stdCache.getStdDoorNumber(doorResult.getFound()).getSubName())
                        || StringUtils.isBlank(stdCache.getStdDoorNumber(doorNumber).getSubName()))) {
                    // With two parts each half is one part; with four, the first and last two are
                    // rejoined with the same conjunction, e.g. "1-2-3-4" gives "1-2" and "3-4".
                    final String begin = (subNumber.length == 2 ? subNumber[0] : StringUtils.join(ArrayUtils.subarray(subNumber, 0, subNumber.length / 2), doorRangeConj)).trim();
                    final String end = (subNumber.length == 2 ? subNumber[1] : StringUtils.join(ArrayUtils.subarray(subNumber, subNumber.length / 2, subNumber.length), doorRangeConj)).trim();
                    // Both halves must parse as numbers and the begin door must not sort after the
                    // end door under the shared comparator, so "14-12" is not treated as a span.
                    if (NumberUtils.isNumber(begin) && NumberUtils.isNumber(end)
                            && comparator.compare(stdCache.getStdDoorNumber(begin), stdCache.getStdDoorNumber(end)) <= 0) {
                        // match door for start
                        if (doorResult != null && begin.equalsIgnoreCase(doorResult.getFound())) {
                            // The whole-text search already landed exactly on the begin number, so
                            // that result is reused without another lookup.
                            return doorResult;
                        }
                        DoorMatchResult beginResult = getMatchedDoor(stdCache, doorCollections, begin, dataSources, streetName);
                        // A begin match counts only if the found door lies between begin and end
                        // by comparator order; an exact begin hit ends the whole search.
                        if (beginResult != null
                                && comparator.compare(stdCache.getStdDoorNumber(begin), stdCache.getStdDoorNumber(beginResult.getFound())) <= 0
                                && comparator.compare(stdCache.getStdDoorNumber(end), stdCache.getStdDoorNumber(beginResult.getFound())) >= 0) {
                            rangeResult = beginResult;
                            if (rangeResult.getFound().equalsIgnoreCase(begin)) {
                                return rangeResult;
                            }
                        }
                        // match door for end
                        if (doorResult != null && end.equalsIgnoreCase(doorResult.getFound())) {
                            // Same reuse as for begin: the whole-text result already equals the
                            // end number.
                            return doorResult;
                        }
                        DoorMatchResult endResult = getMatchedDoor(stdCache, doorCollections, end, dataSources, streetName); // match door for end
                        // Same containment test for the end half; an exact end hit ends the whole
                        // search.
                        if (endResult != null
                                && comparator.compare(stdCache.getStdDoorNumber(end), stdCache.getStdDoorNumber(endResult.getFound())) >= 0
                                && comparator.compare(stdCache.getStdDoorNumber(begin), stdCache.getStdDoorNumber(endResult.getFound())) <= 0) {
                            rangeResult = endResult;
                            if (rangeResult.getFound().equalsIgnoreCase(end)) {
                                return rangeResult;
                            }
                        }
                        // deal with 4 digits caused by long door characters
                        if (beginResult != null && endResult != null) {
                            // Both halves matched inexactly: prefer the half whose found body
                            // keeps the parity of its queried body; if both or neither keep it,
                            // prefer the smaller numeric gap, begin winning ties. Example: "12-15"
                            // finding 14 and 13 keeps both parities with gaps 2 and 2, so 14 wins.
                            // Non-numeric bodies read as 0 through NumberUtils.toInt.
                            final int first = NumberUtils.toInt(stdCache.getStdDoorNumber(begin).getBody());
                            final int last = NumberUtils.toInt(stdCache.getStdDoorNumber(end).getBody());
                            final int beginNumber = NumberUtils.toInt(stdCache.getStdDoorNumber(beginResult.getFound()).getBody());
                            final int endNumber = NumberUtils.toInt(stdCache.getStdDoorNumber(endResult.getFound()).getBody());
                            final boolean hasBeginParity = first % 2 == beginNumber % 2;
                            final boolean hasEndParity = last % 2 == endNumber % 2;
                            if ((hasBeginParity && hasEndParity) || (!hasBeginParity && !hasEndParity)) {
                                rangeResult = Math.abs(first - beginNumber) <= Math.abs(last - endNumber) ?
                                        beginResult : endResult;
                            } else if (hasBeginParity) {
                                rangeResult = beginResult;
                            } else if (hasEndParity) {
                                rangeResult = endResult;
                            }
                        } else if (beginResult != null) { //begin matched
                            rangeResult = beginResult;
                        } else if (endResult != null) { //end matched
                            rangeResult = endResult;
                        }
                        // Any half match stops the loop, so the second conjunction is tried only
                        // when the first produced nothing usable.
                        if (beginResult != null || endResult != null) {
                            break;
                        }
                    }
                }
            }
        }
        // queryDoor, not the raw door, is the scoring reference, so candidates are compared
        // against the normalized number.
        DoorMatchResult result = pickBetterResult(queryDoor, doorResult, rangeResult, stdCache);

        // The raw door goes to postProcessResult so the Arabic-script check sees the text as the
        // user typed it.
        if (result != null) {
            //post deal with Arabic number
            result = postProcessResult(result, door, stdCache, locale);
        }
        return result;
    }

    /**
     * Returns a standardized door with Arabic-script digits converted to Western digits, or, in
     * the Korean region, with the Latin "san" and following spaces replaced by the Korean marker
     * ("San 12" becomes "산12"); any other door is returned as given.
     */
    private static Door preProcessQuery(Door door, RegionStdCache stdCache, final Locale locale) {
        if (ArabicNumberUtil.isArabicNumber(door.getOriginalName())) {
            door = stdCache.getStdDoorNumber(ArabicNumberUtil.arabicChars2Number(door.getOriginalName()));
        } else if (Region.is(Region.KR) && door.getOriginalName().toLowerCase().matches(SAN_DOOR_PATTERN)) {
            door = stdCache.getStdDoorNumber(door.getOriginalName().toLowerCase().replaceAll(SAN_ENGLISH.toLowerCase() + " *", SAN_KOREAN));
        }
        return door;
    }

    /**
     * Reverses preProcessQuery on the result: for an Arabic-script query the found number is
     * written back in Arabic-script digits, and in the Korean region an English locale gets the
     * Korean marker replaced by "San" with no space. Each case builds a new result keeping
     * location, gap and parity, with the query's original text, and re-derives the matched pattern
     * by standardizing the rewritten number. A null locale skips the Korean step.
     */
    private static DoorMatchResult postProcessResult(DoorMatchResult result, final Door door,
                                                     RegionStdCache stdCache, final Locale locale) {
        //post deal with Arabic number
        if (ArabicNumberUtil.isArabicNumber(door.getOriginalName())) {
            result = new DoorMatchResult(door.getOriginalName(),
                    ArabicNumberUtil.number2ArabicChars(result.getFound()), result.getSource(), result.getLocation(),
                    result.getDisplayLocation(), result.getGap(), result.getDoorParity());
            result.setMatched(stdCache.getStdDoorNumber(result.getFound()).getMatchedDoorNumber());
        } else if (Region.is(Region.KR) && locale != null && ACLanguage.ENGLISH.equals(ACLanguage.parse(locale.getLanguage()))) {
            result = new DoorMatchResult(door.getOriginalName(), result.getFound().replaceAll(SAN_KOREAN, SAN_ENGLISH), result.getSource(), result.getLocation(),
                    result.getDisplayLocation(), result.getGap(), result.getDoorParity());
            result.setMatched(stdCache.getStdDoorNumber(result.getFound()).getMatchedDoorNumber());
        }

        return result;
    }

    /**
     * Runs the lookup cascade for one number: address points then door ranges with the
     * standardized door's own pattern, then every fuzzy pattern for the text, then the fixed
     * Numeric and "UN" pattern codes. Each stage returns early on an exact case-insensitive hit,
     * and candidates within a stage are merged with pickBetterResult. dataSources decides which
     * index kinds are searched at all.
     */
    private static DoorMatchResult getMatchedDoor(RegionStdCache stdCache,
                                                  List<DoorCollection> doorCollections,
                                                  String doorNumber,
                                                  List<AddressDataSource> dataSources,
                                                  String streetName) {
        Door standardDoor = stdCache.getStdDoorNumber(doorNumber);//don't change the standard door, it will be wrongly cached in the standardDoors
        DoorMatchResult result = null;
        // Points are tried first, and an exact point hit returns without consulting ranges.
        if (dataSources.contains(AddressDataSource.HERE_ADDRESS_POINT)) {
            result = getMatchedAddressPoint(stdCache, doorCollections, standardDoor, standardDoor.getMatchedDoorNumber(), streetName);
            if (result != null && result.getFound().equalsIgnoreCase(standardDoor.getOriginalName())) {
                return result;
            }
        }
        // The range candidate is merged with any point candidate rather than replacing it.
        if (dataSources.contains(AddressDataSource.HERE_ADDRESS_RANGE)) {
            result = pickBetterResult(standardDoor, result,
                    getMatchedDoorRange(stdCache, doorCollections, standardDoor, standardDoor.getMatchedDoorNumber(), streetName), stdCache);
        }
        // A non-exact result from the first two stages is kept and keeps competing with the fuzzy
        // candidates below.
        if (result != null && result.getFound().equalsIgnoreCase(standardDoor.getOriginalName())) {
            return result;
        }
        List<MatchedDoorNumber> matchedDoorPatterns = stdCache.getFuzzyMatchedDoorPatterns(doorNumber);//when fuzzy number != matched number's fuzzy part,, can't find in cache

        if (dataSources.contains(AddressDataSource.HERE_ADDRESS_POINT)) {
            if (CollectionUtils.isNotEmpty(matchedDoorPatterns)) {
                for (MatchedDoorNumber matched : matchedDoorPatterns) {
                    result = pickBetterResult(standardDoor, result,
                            getMatchedAddressPoint(stdCache, doorCollections, standardDoor, matched, streetName), stdCache);
                }
            }
            // After fuzzy point matching, a zero gap is good enough to return before any fuzzy
            // range search.
            if (result != null && result.getGap() == 0) {
                return result;
            }
        }
        if (dataSources.contains(AddressDataSource.HERE_ADDRESS_RANGE)) {
            if (CollectionUtils.isNotEmpty(matchedDoorPatterns)) {
                for (MatchedDoorNumber matched : matchedDoorPatterns) {
                    result = pickBetterResult(standardDoor, result,
                            getMatchedDoorRange(stdCache, doorCollections, standardDoor, matched, streetName), stdCache);
                }
            }
        }
        // Any candidate from the pattern-based stages wins over the fixed-code fallbacks below,
        // even with a non-zero gap.
        if (result != null) {
            return result;
        }
        //match points
        if (dataSources.contains(AddressDataSource.HERE_ADDRESS_POINT)) {
            // Fixed-code point fallback: a candidate is accepted only if its parity equals the
            // parity of the query body, a non-numeric body counting as 0 and so even. Without a
            // recognised pattern the Numeric bucket is searched with no MatchedDoorNumber, so the
            // plain body is the key.
            if (standardDoor.getMatchedDoorNumber() == null) {
                result = getMatchedAddressPointByPatternCode(stdCache, doorCollections, standardDoor, DoorNumberPattern.Numeric.getCode(), null, streetName);
                if (result != null && getParity(NumberUtils.toInt(standardDoor.getBody())).equals(result.getDoorParity())) {
                    return result;
                }
            } else {
                // For a non-numeric pattern the Numeric bucket is tried before the "UN" bucket,
                // still passing the matched pattern so its sequential part stays the search key.
                if (!standardDoor.getMatchedDoorNumber().getPattern().getCode().equals(DoorNumberPattern.Numeric.getCode())) {//Matcher pattern is not Numeric
                    DoorMatchResult subNumericPointResult = getMatchedAddressPointByPatternCode(stdCache, doorCollections, standardDoor, DoorNumberPattern.Numeric.getCode(), standardDoor.getMatchedDoorNumber(), streetName);
                    if (subNumericPointResult != null && getParity(NumberUtils.toInt(standardDoor.getBody())).equals(subNumericPointResult.getDoorParity())) {
                        return subNumericPointResult;
                    }
                }
                result = getMatchedAddressPointByPatternCode(stdCache, doorCollections, standardDoor, DOOR_PATTERN_UNKNOWN, standardDoor.getMatchedDoorNumber(), streetName);//doorPattern = "UN"
                if (result != null && getParity(NumberUtils.toInt(standardDoor.getBody())).equals(result.getDoorParity())) {
                    return result;
                }
            }
        }
        //match door range
        if (dataSources.contains(AddressDataSource.HERE_ADDRESS_RANGE)) {
            // Range fallback mirrors the point fallback above, including the parity check.
            if (standardDoor.getMatchedDoorNumber() == null) {
                result = getMatchedDoorRange(stdCache, doorCollections, standardDoor, DoorNumberPattern.Numeric.getCode(), standardDoor.getMatchedDoorNumber(), streetName);
                if (result != null && getParity(NumberUtils.toInt(standardDoor.getBody())).equals(result.getDoorParity())) {
                    return result;
                }
            } else {
                if (!standardDoor.getMatchedDoorNumber().getPattern().getCode().equals(DoorNumberPattern.Numeric.getCode())) {//Matcher pattern is not Numeric
                    DoorMatchResult subNumericRangeResult = getMatchedDoorRange(stdCache, doorCollections, standardDoor, DoorNumberPattern.Numeric.getCode(), standardDoor.getMatchedDoorNumber(), streetName);
                    if (subNumericRangeResult != null && getParity(NumberUtils.toInt(standardDoor.getBody())).equals(subNumericRangeResult.getDoorParity())) {
                        return subNumericRangeResult;
                    }
                }
                // Unlike the other fallbacks, the final "UN" range candidate is returned whatever
                // its parity.
                result = getMatchedDoorRange(stdCache, doorCollections, standardDoor, DOOR_PATTERN_UNKNOWN, standardDoor.getMatchedDoorNumber(), streetName); //pattern = "UN"
                if (result != null) {
                    return result;
                }
            }
        }
        // May be null, or the last candidate tried even though its parity differed from the
        // query's.
        return result;
    }

    /**
     * Finds the best point in one list, which must be sorted by body under
     * comparator.compareString for the binary search to hold. The key is the fuzzy sequential part
     * when a pattern is given, otherwise the body, and points whose identifier is in
     * deletedIdentifiers are ignored. The result's gap is the best absolute compareString value
     * found, 0 when an equal body exists, and its matched pattern is set to
     * matchedSequentialNumber.
     */
    private static DoorMatchResult getMatchedAddressPoint(List<AddressPoint> addressPoints,
                                                          Door inputDoor,
                                                          RegionStdCache stdCache,
                                                          MatchedDoorNumber matchedSequentialNumber,
                                                          List<String> deletedIdentifiers) {
        if (CollectionUtils.isEmpty(addressPoints)) {
            return null;
        }
        // Integer.MAX_VALUE means no candidate yet, so the first acceptable point in the miss
        // branch always replaces it.
        int score = Integer.MAX_VALUE;
        Door result = null;
        GeoCode navLoc = null;
        GeoCode disLoc = null;
        Parity parity = null;

        String queryNumber = matchedSequentialNumber != null ? matchedSequentialNumber.getSequentialPart() : inputDoor.getBody();
        int start = 0, end = addressPoints.size() - 1, find = -1;
        // Binary search for any point with an equal body; on a miss, start and end are left on
        // either side of where the key would sit.
        while (start >= 0 && end < addressPoints.size() && end - start >= 0) {
            int middle = start + (end - start) / 2;
            Door tempDoor = stdCache.getStdDoorNumber(addressPoints.get(middle).getHouseNumber());
            int compareResult = comparator.compareString(queryNumber, tempDoor.getBody());
            if (compareResult == 0) {
                find = middle;
                break;
            } else if (compareResult > 0) {
                start = middle + 1;
            } else {
                end = middle - 1;
            }
        }
        // Equal bodies can sit on both sides of the hit, since the search stops at whichever equal
        // point it probes first.
        if (find >= 0) {
            score = 0;
            boolean inRange = false;
            // Forward scan over points with the same body (score is 0, so only a zero distance
            // passes): each is merged with pickBetterResult, and the scan stops at the first point
            // checkPoint accepts or at the first different body.
            for (int i = find; i < addressPoints.size(); i++) {
                AddressPoint point = addressPoints.get(i);
                if (deletedIdentifiers.contains(point.getIdentifier())) {
                    continue;
                }
                Door tempDoor = stdCache.getStdDoorNumber(point.getHouseNumber());
                boolean exactMatched = checkPoint(tempDoor, inputDoor, stdCache, matchedSequentialNumber);

                if (Math.abs(comparator.compareString(queryNumber, tempDoor.getBody())) <= score) {
                    DoorMatchResult middleResult = pickBetterResult(inputDoor,
                            result == null ? null : new DoorMatchResult(inputDoor.getOriginalName(),
                                    result.getOriginalName(), DoorMatchResult.Source.ADDRESS_POINT, navLoc, disLoc, score, parity),
                            new DoorMatchResult(inputDoor.getOriginalName(),
                                    tempDoor.getOriginalName(), DoorMatchResult.Source.ADDRESS_POINT, point.getNavPoint(),
                                    point.getDisplayPoint(), score, getParity(NumberUtils.toInt(tempDoor.getBody()))), stdCache);
                    // The running best is kept as separate fields, so it is rebuilt as a
                    // DoorMatchResult for each comparison.
                    result = stdCache.getStdDoorNumber(middleResult.getFound());
                    navLoc = middleResult.getLocation();
                    disLoc = middleResult.getDisplayLocation();
                    parity = middleResult.getDoorParity();
                    if (!exactMatched) {
                        continue;
                    } else {
                        inRange = true;
                    }
                }
                break;
            }
            // if the other face's door still has possible to be better, then compare it
            if (result == null || !inRange) {
                // The backward scan covers equal bodies listed before the hit and runs only when
                // no forward point was accepted by checkPoint.
                for (int j = find - 1; j >= 0; j--) {
                    AddressPoint point = addressPoints.get(j);
                    if (deletedIdentifiers.contains(point.getIdentifier())) {
                        continue;
                    }
                    Door tempDoor = stdCache.getStdDoorNumber(point.getHouseNumber());
                    boolean exactMatched = checkPoint(tempDoor, inputDoor, stdCache, matchedSequentialNumber);
                    if (Math.abs(comparator.compareString(queryNumber, tempDoor.getBody())) <= score) {
                        DoorMatchResult middleResult = pickBetterResult(inputDoor,
                                result == null ? null : new DoorMatchResult(inputDoor.getOriginalName(),
                                        result.getOriginalName(), DoorMatchResult.Source.ADDRESS_POINT, navLoc, disLoc, score, parity),
                                new DoorMatchResult(inputDoor.getOriginalName(),
                                        tempDoor.getOriginalName(), DoorMatchResult.Source.ADDRESS_POINT, point.getNavPoint(),
                                        point.getDisplayPoint(), score, getParity(NumberUtils.toInt(tempDoor.getBody()))), stdCache);
                        result = stdCache.getStdDoorNumber(middleResult.getFound());
                        navLoc = middleResult.getLocation();
                        disLoc = middleResult.getDisplayLocation();
                        parity = middleResult.getDoorParity();
                        if (!exactMatched) {
                            continue;
                        } else {
                            break;
                        }
                    }
                    break;
                }
            }
        } else {
            // Miss: clamp the bounds into the list and start from the midpoint between them.
            // Example: bodies 2, 4, 6, 8 and key 5 end the search with start 2 and end 1, and
            // integer division gives middle 2 + (-1)/2 = 2.
            int length = addressPoints.size();
            int begin = start < 0 ? 0 : (start >= length ? length - 1 : start);
            int last = end < 0 ? 0 : (end >= length ? length - 1 : end);
            int middle = begin + (last - begin) / 2;
            int compareResult;

            // Walk downward keeping only strictly closer points that checkPoint accepts, and stop
            // once the distance grows past the best so far; rejected points at an equal or smaller
            // distance are passed over without stopping.
            for (int i = middle; i >= 0; i--) {
                AddressPoint point = addressPoints.get(i);
                if (deletedIdentifiers.contains(point.getIdentifier())) {
                    continue;
                }
                Door tempDoor = stdCache.getStdDoorNumber(point.getHouseNumber());
                compareResult = Math.abs(comparator.compareString(queryNumber, tempDoor.getBody()));
                if (compareResult < score && checkPoint(tempDoor, inputDoor, stdCache, matchedSequentialNumber) == Boolean.TRUE) {
                    score = compareResult;
                    result = tempDoor;
                    navLoc = point.getNavPoint();
                    disLoc = point.getDisplayPoint();
                    parity = getParity(NumberUtils.toInt(tempDoor.getBody()));
                } else if (compareResult > score) {
                    break;
                }
            }

            // Same walk upward from the next index; only a strictly smaller distance replaces the
            // downward winner.
            for (int i = middle + 1; i < addressPoints.size(); i++) {
                AddressPoint point = addressPoints.get(i);
                if (deletedIdentifiers.contains(point.getIdentifier())) {
                    continue;
                }
                Door tempDoor = stdCache.getStdDoorNumber(point.getHouseNumber());
                compareResult = Math.abs(comparator.compareString(queryNumber, tempDoor.getBody()));
                if (compareResult < score && checkPoint(tempDoor, inputDoor, stdCache, matchedSequentialNumber) == Boolean.TRUE) {
                    score = compareResult;
                    result = tempDoor;
                    navLoc = point.getNavPoint();
                    disLoc = point.getDisplayPoint();
                    parity = getParity(NumberUtils.toInt(tempDoor.getBody()));
                } else if (compareResult > score) {
                    break;
                }
            }
        }
        if (result != null) {
            DoorMatchResult doorMatchResult = new DoorMatchResult(inputDoor.getOriginalName(),
                    result.getOriginalName(), DoorMatchResult.Source.ADDRESS_POINT, navLoc, disLoc, score, parity);
            doorMatchResult.setMatched(matchedSequentialNumber);
            return doorMatchResult;
        }
        return null;
    }

    /**
     * Chooses the index bucket from the matched pattern's code, or "UN" when there is no pattern,
     * and delegates.
     */
    private static DoorMatchResult getMatchedAddressPoint(RegionStdCache stdCache,
                                                          List<DoorCollection> doorCollections,
                                                          Door matchingDoor,
                                                          MatchedDoorNumber matchedDoor,
                                                          String streetName) {
        String doorPattern = DOOR_PATTERN_UNKNOWN;
        if (matchedDoor != null) {
            //use pattern code based on  matchedDoor rather than DOOR_PATTERN_UNKNOWN,to match for address point firstly
            doorPattern = matchedDoor.getPattern().getCode();
        }
        return getMatchedAddressPointByPatternCode(stdCache, doorCollections, matchingDoor, doorPattern, matchedDoor, streetName);
    }

    /**
     * Searches every DoorCollection in list order. Within each, the query's parity is tried before
     * the opposite one, and the opposite is skipped once any candidate exists. A known street id
     * restricts the search to that street's list; otherwise every street's list for the pattern
     * and parity is searched. An exact hit returns at once; other candidates are merged across
     * collections with pickBetterResult.
     */
    private static DoorMatchResult getMatchedAddressPointByPatternCode(RegionStdCache stdCache,
                                                                       List<DoorCollection> doorCollections,
                                                                       Door matchingDoor,
                                                                       String doorPattern,
                                                                       MatchedDoorNumber matchedDoor,
                                                                       String streetName) {
        // Parity comes from the fuzzy sequential part when present, else the body; getParity
        // yields only O or E, so the second parity tried is always the other one.
        Parity expectedParity = getParity(matchedDoor != null ?
                NumberUtils.toInt(matchedDoor.getSequentialPart()) : NumberUtils.toInt(matchingDoor.getBody()));

        DoorMatchResult result = null;
        List<String> allDeletedIdentifiers = new ArrayList<String>();
        for (DoorCollection dc : doorCollections) {
            AddressPointCollection apc = dc.getAddressPoints();
            for (Parity parity : new Parity[] { expectedParity, getOppositeParity(expectedParity) }) {
                if (apc.getAllStreetNameIds().contains(streetName)) {
                    List<AddressPoint> points = apc.getAddressPoints(streetName, doorPattern, parity);
                    if (CollectionUtils.isNotEmpty(points)) {
                        DoorMatchResult middleResult = getMatchedAddressPoint(points, matchingDoor, stdCache, matchedDoor, allDeletedIdentifiers);
                        if (middleResult != null) {
                            if (middleResult.getFound().equalsIgnoreCase(matchingDoor.getOriginalName())) {
                                return middleResult;
                            }
                            result = pickBetterResult(matchingDoor, result, middleResult, stdCache);
                        }
                    }
                } else {
                    Collection<List<AddressPoint>> pointList = apc.getAddressPoints(doorPattern, parity).values(); // existed in pack
                    for (List<AddressPoint> points : pointList) {
                        DoorMatchResult middleResult = getMatchedAddressPoint(points, matchingDoor, stdCache, matchedDoor, allDeletedIdentifiers);
                        if (middleResult != null) {
                            if (middleResult.getFound().equalsIgnoreCase(matchingDoor.getOriginalName())) {
                                return middleResult;
                            }
                            result = pickBetterResult(matchingDoor, result, middleResult, stdCache);
                        }
                    }
                }
                if (result != null) {
                    break;
                }
            }
            // Deleted ids are gathered only after a collection is searched, so they hide points in
            // collections later in the list, not in the one that lists them.
            allDeletedIdentifiers.addAll(apc.getDeletedIds());
        }
        return result;
    }

    /**
     * because may have two face door ranges, just get the closest one, the second match the one in door face
     */
    private static DoorMatchResult getMatchedDoorRange(List<DoorRange> rangeList,
                                                       Door door,
                                                       RegionStdCache stdCache,
                                                       MatchedDoorNumber matchedDoor) {
        if (CollectionUtils.isEmpty(rangeList)) {
            return null;
        }
        // Search key: the fuzzy sequential part when a pattern is given, otherwise the body.
        String queryBody = matchedDoor != null ? matchedDoor.getSequentialPart() : door.getBody();
        String first = rangeList.get(0).getStart();
        DoorMatchResult result = null;
        // A start of digits only on the first range selects the numeric binary search, which
        // relies on ranges sorted by numeric start.
        if (StringUtils.isNotBlank(first) && StringUtils.isNumeric(first)) {
            result = binarySearchInDoorRanges(rangeList, door, queryBody, stdCache);
            if (result != null) {
                result.setMatched(matchedDoor);
            }
            return result;
        }
        // Linear scan for other lists. A range containing the key resets the candidates to score
        // 0, and one whose start and end both pass isPrefixAndSuffixMatched becomes the only
        // candidate and ends the scan. A range outside the key counts only when its start passes
        // that check, scored by its nearer endpoint.
        int score = Integer.MAX_VALUE;
        List<DoorRange> matched = new ArrayList<DoorRange>();
        for (DoorRange range : rangeList) {
            Door startDoor = stdCache.getStdDoorNumber(range.getStart());
            Door endDoor = stdCache.getStdDoorNumber(range.getEnd());
            int startResult = comparator.compareString(queryBody, startDoor.getBody());
            int endResult = comparator.compareString(queryBody, endDoor.getBody());
            boolean startMatched = isPrefixAndSuffixMatched(door, matchedDoor, startDoor);
            boolean endMatched = isPrefixAndSuffixMatched(door, matchedDoor, endDoor);
            if (startResult >= 0 && endResult <= 0) {
                if (score > 0) {
                    matched.clear();
                    score = 0;
                }
                if (!startMatched || !endMatched) {
                    matched.add(range);
                } else {
                    matched.clear();
                    matched.add(range);
                    break;
                }
            } else if (startMatched) {
                int tempScore = Math.min(Math.abs(startResult), Math.abs(endResult));
                if (tempScore < score) {
                    matched.clear();
                    score = tempScore;
                }
                if (tempScore <= score) {
                    matched.add(range);
                }
                // The scan stops at the first such range that starts after the key, relying on the
                // list's ascending order.
                if (startResult < 0) {
                    break;
                }
            }
        }
        // Every tied candidate is interpolated and the best interpolation is kept.
        if (matched.size() > 0) {
            for (DoorRange range : matched) {
                result = pickBetterResult(door, result, interpolate(range, door, stdCache), stdCache);
            }
        }
        if (result != null) {
            result.setMatched(matchedDoor);
        }
        return result;
    }

    /**
     * check whether prefix, suffix, sub name and conjunction name match
     */
    private static boolean isPrefixAndSuffixMatched(Door inputDoor, MatchedDoorNumber matchedDoor, Door stdDoor) {
        boolean prefixAndSuffixMatched = false;
        // Fuzzy mode compares against the query's pattern: the standardized door must carry the
        // same pattern object, and a door with no pattern fails.
        if (matchedDoor != null && matchedDoor.isFuzzy()) {
            if (stdDoor.getMatchedDoorNumber() != null && matchedDoor.getPattern() == stdDoor.getMatchedDoorNumber().getPattern()) {
                prefixAndSuffixMatched = StringUtils.equalsIgnoreCase(matchedDoor.getPrefixWithoutFuzzyPart(), matchedDoor.getPrefixWithoutFuzzyPart(stdDoor.getOriginalName()))
                        && StringUtils.equalsIgnoreCase(matchedDoor.getSuffixWithoutFuzzyPart(), matchedDoor.getSuffixWithoutFuzzyPart(stdDoor.getOriginalName()));
            }
        } else { //just compare without account for fuzzy
            // StringUtils.equalsIgnoreCase treats two nulls as equal, so a part missing on both
            // sides matches.
            prefixAndSuffixMatched = StringUtils.equalsIgnoreCase(inputDoor.getPrefixName(), stdDoor.getPrefixName())
                    && StringUtils.equalsIgnoreCase(inputDoor.getSuffixName(), stdDoor.getSuffixName())
                    && StringUtils.equalsIgnoreCase(inputDoor.getSubName(), stdDoor.getSubName())
                    && StringUtils.equalsIgnoreCase(inputDoor.getConjunctionName(), stdDoor.getConjunctionName());
        }
        return prefixAndSuffixMatched;
    }

    /**
     * Chooses the bucket from the matched pattern's code, or "UN" when there is none, and
     * delegates.
     */
    public static DoorMatchResult getMatchedDoorRange(RegionStdCache stdCache,
                                                      List<DoorCollection> doorCollections,
                                                      Door door,
                                                      MatchedDoorNumber matchedDoor,
                                                      String streetName) {
        String doorPattern = DOOR_PATTERN_UNKNOWN;
        if (matchedDoor != null) {
            //use pattern code based on  MatchedDoor rather than DOOR_PATTERN_UNKNOWN,to match for door range firstly
            doorPattern = matchedDoor.getPattern().getCode();
        }
        return getMatchedDoorRange(stdCache, doorCollections, door, doorPattern, matchedDoor, streetName);
    }

    /**
     * Searches every pack of every DoorCollection, first actual ranges and, unless an exact hit
     * turned up, logical ranges. Parities are tried as query parity, M, P, U, then the opposite
     * parity only while nothing has been found. Packs whose identifier was deleted by an earlier
     * collection are skipped. An exact case-insensitive hit returns immediately; other candidates
     * are merged with pickBetterResult, the running result carrying over between packs and
     * collections.
     */
    public static DoorMatchResult getMatchedDoorRange(final RegionStdCache stdCache,
                                                      List<DoorCollection> doorCollections,
                                                      Door door,
                                                      String doorPattern,
                                                      MatchedDoorNumber matchedDoor,
                                                      String streetName) {
        Parity expectedParity = getParity(matchedDoor != null ?
                NumberUtils.toInt(matchedDoor.getSequentialPart()) : NumberUtils.toInt(door.getBody()));
        DoorMatchResult result = null;
        List<String> allDeletedIdentifiers = new ArrayList<String>();
        for (DoorCollection dc : doorCollections) {
            DoorRangeCollection doorRanges = dc.getDoorRanges();
            for (DoorRangePack pack : doorRanges.getPacks()) {
                if (allDeletedIdentifiers.contains(pack.getIdentifier())) {
                    continue;
                }
                Set<String> streetIds = pack.getAllStreetNameIds();
                //regardless the parity of the sequential doors, calculate both opposite and same parity for matching
                List<Parity> parities = new ArrayList<Parity>();
                parities.add(expectedParity);
                parities.add(Parity.M);
                parities.add(Parity.P);
                parities.add(Parity.U);
                parities.add(getOppositeParity(expectedParity));
                // Orders ranges by standardized start, then end, under the shared door ordering,
                // so the linear scan's early stop sees ascending starts in mixed-parity lists.
                final Comparator<DoorRange> byStartAndEnd = new Comparator<DoorRange>() {

                    @Override
                    public int compare(DoorRange o1, DoorRange o2) {
                        Door startDoor1 = stdCache.getStdDoorNumber(o1.getStart());
                        Door startDoor2 = stdCache.getStdDoorNumber(o2.getStart());
                        int compare = DoorComparator.getComparator().compare(startDoor1, startDoor2);
                        if (compare == 0) {
                            Door endDoor1 = stdCache.getStdDoorNumber(o1.getEnd());
                            Door endDoor2 = stdCache.getStdDoorNumber(o2.getEnd());
                            return DoorComparator.getComparator().compare(endDoor1, endDoor2);
                        }
                        return compare;
                    }

                };
                for (Parity parity : parities) {
                    // The opposite parity is a last resort, skipped whenever an earlier parity
                    // produced a candidate.
                    if (parity == getOppositeParity(expectedParity) && result != null) {
                        break;
                    }
                    if (streetIds.contains(streetName)) {
                        List<DoorRange> doorRangeList = pack.getActualDoorRanges(streetName, doorPattern, parity);
                        if (CollectionUtils.isNotEmpty(doorRangeList)) {
                            // O and E lists are used in the order the pack supplies them; only M,
                            // P and U lists are sorted here, in place.
                            if (parity == Parity.M || parity == Parity.P || parity == Parity.U) {
                                Collections.sort(doorRangeList, byStartAndEnd);
                            }
                            DoorMatchResult middleResult = getMatchedDoorRange(doorRangeList, door, stdCache, matchedDoor);
                            // The new candidate goes first, so on a score tie it wins when its
                            // pattern is known and not fuzzy, otherwise the previous result stays.
                            result = pickBetterResult(door, middleResult, result, stdCache);
                            if (result != null && result.getFound().equalsIgnoreCase(door.getOriginalName())) {
                                return result;
                            }
                        }
                    } else {
                        // Street not indexed in this pack: every street's list for the pattern and
                        // parity is searched.
                        Collection<List<DoorRange>> rangeCollection = pack.getActualDoorRanges(doorPattern, parity).values();
                        for (List<DoorRange> doorRangeList : rangeCollection) {
                            if (CollectionUtils.isNotEmpty(doorRangeList)) {
                                if (parity == Parity.M || parity == Parity.P || parity == Parity.U) {
                                    Collections.sort(doorRangeList, byStartAndEnd);
                                }
                                DoorMatchResult middleResult = getMatchedDoorRange(doorRangeList, door, stdCache, matchedDoor);
                                result = pickBetterResult(door, middleResult, result, stdCache);
                                if (result != null && result.getFound().equalsIgnoreCase(door.getOriginalName())) {
                                    return result;
                                }
                                // A zero gap stops the scan of further street lists for this
                                // parity, but the parity loop continues.
                                if (result != null && result.getGap() == 0) {
                                    break;
                                }
                            }
                        }
                    }
                }
                //start to get logical result
                if (result == null || !result.getFound().equalsIgnoreCase(door.getOriginalName())) {
                    // Logical ranges use the same parity order, early exits and merging as the
                    // actual ranges above.
                    for (Parity parity : parities) {
                        if (parity == getOppositeParity(expectedParity) && result != null) {
                            break;
                        }
                        if (streetIds.contains(streetName)) {
                            List<DoorRange> doorRangeList = pack.getLogicalDoorRanges(streetName, doorPattern, parity);
                            if (CollectionUtils.isNotEmpty(doorRangeList)) {
                                if (parity == Parity.M || parity == Parity.P || parity == Parity.U) {
                                    Collections.sort(doorRangeList, byStartAndEnd);
                                }
                                DoorMatchResult middleResult = getMatchedDoorRange(doorRangeList, door, stdCache, matchedDoor);
                                result = pickBetterResult(door, middleResult, result, stdCache);
                                if (result != null && result.getFound().equalsIgnoreCase(door.getOriginalName())) {
                                    return result;
                                }
                            }
                        } else {
                            Collection<List<DoorRange>> rangeCollection = pack.getLogicalDoorRanges(doorPattern, parity).values();
                            for (List<DoorRange> doorRangeList : rangeCollection) {
                                if (CollectionUtils.isNotEmpty(doorRangeList)) {
                                    if (parity == Parity.M || parity == Parity.P || parity == Parity.U) {
                                        Collections.sort(doorRangeList, byStartAndEnd);
                                    }
                                    DoorMatchResult middleResult = getMatchedDoorRange(doorRangeList, door, stdCache, matchedDoor);
                                    result = pickBetterResult(door, middleResult, result, stdCache);
                                    if (result != null && result.getFound().equalsIgnoreCase(door.getOriginalName())) {
                                        return result;
                                    }
                                    if (result != null && result.getGap() == 0) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

            }
            // As for points, deleted pack ids affect only collections later in the list.
            allDeletedIdentifiers.addAll(doorRanges.getDeletedIds());
        }
        return result;
    }

    /**
     * Finds the range whose numeric start and end contain the key, relying on ascending,
     * non-overlapping numeric ranges; every value goes through NumberUtils.toInt, so non-numeric
     * text reads as 0. The caller guarantees a non-empty list.
     */
    private static DoorMatchResult binarySearchInDoorRanges(List<DoorRange> rangeList, Door door, String queryBody, RegionStdCache stdCache) {
        int score = Integer.MAX_VALUE;
        DoorRange matched = null;
        Integer start = null, end = null, middle = -1, compareResult = 0, beginGap = 0, endGap = 0;
        int begin = 0;
        int last = rangeList.size() - 1;
        DoorRange tempRange = null;
        while (begin >= 0 && last < rangeList.size() && last >= begin) {
            middle = begin + (last - begin) / 2;
            tempRange = rangeList.get(middle);
            start = NumberUtils.toInt(tempRange.getStart());
            end = NumberUtils.toInt(tempRange.getEnd());
            beginGap = NumberUtils.toInt(queryBody) - start;
            endGap = NumberUtils.toInt(queryBody) - end;
            if (beginGap >= 0 && endGap <= 0) { //match
                break;
            }
            if (beginGap > 0) {
                begin = middle + 1;
            } else {
                last = middle - 1;
            }
        }
        // Example: ranges 1-9, 11-19, 21-29 and key 10 probe 11-19 then 1-9 and stop; 1-9 scores 1
        // and 11-19 also scores 1 but does not replace it, so interpolate returns "9" with gap 1.
        if (tempRange != null) {
            // Miss: score the last probed range and its two neighbours by the nearer endpoint,
            // keeping the earliest checked on ties.
            if (!(beginGap >= 0 && endGap <= 0)) {//not match
                compareResult = Math.min(Math.abs(beginGap), Math.abs(endGap));
                if (compareResult < score) {
                    score = compareResult;
                    matched = tempRange;
                }
                if (middle - 1 >= 0) {
                    DoorRange previousTempRange = rangeList.get(middle - 1);
                    start = NumberUtils.toInt(previousTempRange.getStart());
                    end = NumberUtils.toInt(previousTempRange.getEnd());
                    beginGap = NumberUtils.toInt(queryBody) - start;
                    endGap = NumberUtils.toInt(queryBody) - end;
                    compareResult = Math.min(Math.abs(beginGap), Math.abs(endGap));
                    if (compareResult < score) {
                        score = compareResult;
                        matched = previousTempRange;
                    }
                }
                if (middle + 1 < rangeList.size()) {
                    DoorRange nextTempRange = rangeList.get(middle + 1);
                    start = NumberUtils.toInt(nextTempRange.getStart());
                    end = NumberUtils.toInt(nextTempRange.getEnd());
                    beginGap = NumberUtils.toInt(queryBody) - start;
                    endGap = NumberUtils.toInt(queryBody) - end;
                    compareResult = Math.min(Math.abs(beginGap), Math.abs(endGap));
                    if (compareResult < score) {
                        score = compareResult;
                        matched = nextTempRange;
                    }
                }
            } else {
                // Hit: the probed range contains the key.
                matched = tempRange;
            }
        }
        return matched != null ? interpolate(matched, door, stdCache) : null;
    }

    /**
     * to check whether the door in cache equals the query door or matches its prefix and suffix
     */
    private static Boolean checkPoint(Door doorInCache, Door door, RegionStdCache stdCache, MatchedDoorNumber matchedDoor) {
        // A full-name match ignoring case, such as "123A" against "123a", is accepted before the
        // part-by-part check.
        if (doorInCache.getOriginalName().equalsIgnoreCase(door.getOriginalName())) { //such as 123A in us
            return true;
        }
        if (isPrefixAndSuffixMatched(door, matchedDoor, doorInCache)) {
            return true;
        }
        return false;
    }

    /**
     * Swaps O and E; M, P, U and null come back unchanged.
     */
    private static Parity getOppositeParity(Parity targetParity) {

        if (Parity.O == targetParity) {
            return Parity.E;
        } else if (Parity.E == targetParity) {
            return Parity.O;
        }
        return targetParity;
    }

    /**
     * Classifies by remainder: odd positives give O, while zero, even numbers and negative odd
     * numbers (remainder -1) give E.
     */
    private static Parity getParity(int i) {
        Parity result;
        if (i % 2 == 1) {
            result = Parity.O;
        } else {
        	result = Parity.E;
        }
        return result;
    }

    /**
     * <p>
     * Get string score
     * </p>
     */
    private static double getStringScore(String str1, String str2, int coefficient) {
        // Returns the coefficient for strings equal after trimming, null read as empty; otherwise
        // -(coefficient × (1 − similarity)), where Lucene's LevensteinDistance gives 1 minus edits
        // over the longer length. Example with 5: "AB" vs "AC" has similarity 0.5 and scores -2.5;
        // "A" vs "B" scores -5.
        str1 = str1 == null ? "" : str1.trim();
        str2 = str2 == null ? "" : str2.trim();
        if (str1.equals(str2)) {
            return coefficient;
        }
        StringDistance distance = new LevensteinDistance();
        return -(coefficient - distance.getDistance(str1, str2) * coefficient);
    }

    /**
     * <p>
     * Get number score
     * </p>
     */
    private static double getNumberScore(String str1, String str2, int coefficient) {
        // Both strings all digits: equal values score the coefficient, others -coefficient × |a −
        // b| / max(|a|, |b|), so with 5, "10" vs "12" gives -5 × 2/12 ≈ -0.83. Blank or signed
        // text falls back to getStringScore, and NumberUtils.toInt yields 0 for digit strings too
        // long for an int.
        if (StringUtils.isNotBlank(str1) && StringUtils.isNumeric(str1) && StringUtils.isNotBlank(str2) && StringUtils.isNumeric(str2)) {
            int firstNum = NumberUtils.toInt(str1);
            int secondNum = NumberUtils.toInt(str2);
            if (firstNum == secondNum) {
                return coefficient;
            }
            // The divisor is non-zero here because equal values, including two zeros, already
            // returned.
            double relativeDifference = Math.abs((double) (firstNum - secondNum) / Math.max(Math.abs(firstNum), Math.abs(secondNum)));
            return -relativeDifference * coefficient;
        } else {
            return getStringScore(str1, str2, coefficient);
        }
    }

    // To judge whether given body type can match input parity
    private static boolean typeMatchParity(Door doorSeq, Parity parity) {
        // E and O test the body's remainder, while M, P and U accept any body; a null parity
        // accepts none. A non-numeric body reads as 0 and so fits E.
        if (parity == null)
            return false;
        boolean flag = false;
        int body = NumberUtils.toInt(doorSeq.getBody());
        try {
            switch (parity) {
            case E:
                if (body % 2 == 0)
                    flag = true;
                break;
            case O:
                if (body % 2 > 0)
                    flag = true;
                break;
            case M:
                flag = true;
                break;
            case P:
            case U:
                flag = true;
                break;
            default:
                break;
            }
        } catch (NumberFormatException e) {
            flag = false;
        }
        return flag;
    }

    /**
     * Chooses between two candidates for the query door. A null side loses, and a found number
     * equal to the query's original name wins, the first candidate checked first. Otherwise each
     * candidate gets five attribute scores plus a parity score, each weighted by OTHER_SCORE, and
     * the higher total wins.
     */
    private static DoorMatchResult pickBetterResult(Door door, DoorMatchResult firstResult, DoorMatchResult secondResult, RegionStdCache stdCache) {
        if (firstResult == null) {
            return secondResult;
        }
        if (secondResult == null) {
            return firstResult;
        }
        //find precisely matched result first
        if (firstResult.getFound().equalsIgnoreCase(door.getOriginalName())) {
            return firstResult;
        }
        if (secondResult.getFound().equalsIgnoreCase(door.getOriginalName())) {
            return secondResult;
        }
        Door firstDoor = stdCache.getStdDoorNumber(firstResult.getFound());
        Door secondDoor = stdCache.getStdDoorNumber(secondResult.getFound());

        double firstDoorScore = 0;
        double secondDoorScore = 0;
        // An empty or non-integer query body parses as 0, which gives even parity.
        Parity expectedParity = getParity(NumberUtils.toInt(door.getBody()));
        // The fuzzy branch applies only when this candidate's pattern is fuzzy and the two found
        // bodies differ; it compares the fuzzy sequential part with the found body, and prefix and
        // suffix with the fuzzy part removed, instead of the query's own parts.
        if (firstResult.getMatched() != null && firstResult.getMatched().isFuzzy() && !(firstDoor.getBody().equalsIgnoreCase(secondDoor.getBody()))) {
            firstDoorScore += getNumberScore(firstResult.getMatched().getSequentialPart(), firstDoor.getBody(), OTHER_SCORE);
            firstDoorScore += getNumberScore(door.getSubName(), firstDoor.getSubName(), OTHER_SCORE);
            firstDoorScore += getStringScore(firstResult.getMatched().getPrefixWithoutFuzzyPart(), firstResult.getMatched().getPrefixWithoutFuzzyPart(firstDoor.getOriginalName()), OTHER_SCORE);
            firstDoorScore += getStringScore(door.getConjunctionName(), firstDoor.getConjunctionName(), OTHER_SCORE);
            firstDoorScore += getStringScore(firstResult.getMatched().getSuffixWithoutFuzzyPart(), firstResult.getMatched().getSuffixWithoutFuzzyPart(firstDoor.getOriginalName()), OTHER_SCORE);
            // Parity earns +5 when it equals the query's or is M, and -5 otherwise.
            if (firstResult.getDoorParity() != expectedParity && firstResult.getDoorParity() != Parity.M) {
                firstDoorScore -= OTHER_SCORE;
            } else {
                firstDoorScore += OTHER_SCORE;
            }
        } else {
            // Example, assuming "12A" standardizes to body 12 with suffix A: query "12" against
            // "12A" of parity E scores 5 + 5 + 5 + 5 − 5 + 5 = 20, while "14" of parity E scores
            // −0.71 + 5 + 5 + 5 + 5 + 5 ≈ 24.29, so "14" wins.
            firstDoorScore += getNumberScore(door.getBody(), firstDoor.getBody(), OTHER_SCORE);
            firstDoorScore += getNumberScore(door.getSubName(), firstDoor.getSubName(), OTHER_SCORE);
            firstDoorScore += getStringScore(door.getPrefixName(), firstDoor.getPrefixName(), OTHER_SCORE);
            firstDoorScore += getStringScore(door.getConjunctionName(), firstDoor.getConjunctionName(), OTHER_SCORE);
            firstDoorScore += getStringScore(door.getSuffixName(), firstDoor.getSuffixName(), OTHER_SCORE);
            if (firstResult.getDoorParity() != expectedParity && firstResult.getDoorParity() != Parity.M) {
                firstDoorScore -= OTHER_SCORE;
            } else {
                firstDoorScore += OTHER_SCORE;
            }
        }

        // Same as above, continue to add other attributes weight:
        if (secondResult.getMatched() != null && secondResult.getMatched().isFuzzy() && !(firstDoor.getBody().equalsIgnoreCase(secondDoor.getBody()))) {
            secondDoorScore += getNumberScore(secondResult.getMatched().getSequentialPart(), secondDoor.getBody(), OTHER_SCORE);
            secondDoorScore += getNumberScore(door.getSubName(), secondDoor.getSubName(), OTHER_SCORE);
            secondDoorScore += getStringScore(secondResult.getMatched().getPrefixWithoutFuzzyPart(), secondResult.getMatched().getPrefixWithoutFuzzyPart(secondDoor.getOriginalName()), OTHER_SCORE);
            secondDoorScore += getStringScore(door.getConjunctionName(), secondDoor.getConjunctionName(), OTHER_SCORE);
            secondDoorScore += getStringScore(secondResult.getMatched().getSuffixWithoutFuzzyPart(), secondResult.getMatched().getSuffixWithoutFuzzyPart(secondDoor.getOriginalName()), OTHER_SCORE);
            if (secondResult.getDoorParity() != expectedParity && secondResult.getDoorParity() != Parity.M) {
                secondDoorScore -= OTHER_SCORE;
            } else {
                secondDoorScore += OTHER_SCORE;
            }
        } else {
            secondDoorScore += getNumberScore(door.getBody(), secondDoor.getBody(), OTHER_SCORE);
            secondDoorScore += getNumberScore(door.getSubName(), secondDoor.getSubName(), OTHER_SCORE);
            secondDoorScore += getStringScore(door.getPrefixName(), secondDoor.getPrefixName(), OTHER_SCORE);
            secondDoorScore += getStringScore(door.getConjunctionName(), secondDoor.getConjunctionName(), OTHER_SCORE);
            secondDoorScore += getStringScore(door.getSuffixName(), secondDoor.getSuffixName(), OTHER_SCORE);
            if (secondResult.getDoorParity() != expectedParity && secondResult.getDoorParity() != Parity.M) {
                secondDoorScore -= OTHER_SCORE;
            } else {
                secondDoorScore += OTHER_SCORE;
            }
        }

        // Compare the total scores of the two door numbers
        if (firstDoorScore > secondDoorScore) {
            return firstResult;
        } else if (firstDoorScore == secondDoorScore) {
            // On a tie the first candidate wins only if its pattern is known and not fuzzy;
            // otherwise the second wins.
            if (firstResult.getMatched() != null && !firstResult.getMatched().isFuzzy()) {
                return firstResult;
            } else {
                return secondResult;
            }
        } else {
            return secondResult;
        }
    }

    /**
     * Turns a range and a query door into one concrete match. Inside the range it builds the
     * query's number in the start door's format and interpolates a location along the range's
     * shape points; outside, it returns the nearer endpoint with the distance as gap. It returns
     * null when no number of the range's parity fits, or when the ends differ in body and in
     * prefix or suffix and the query lies strictly between them. The display location is always
     * null.
     */
    private static DoorMatchResult interpolate(DoorRange range, Door door, RegionStdCache stdCache) {
        final Door startDoor = stdCache.getStdDoorNumber(range.getStart());
        final Door endDoor = stdCache.getStdDoorNumber(range.getEnd());
        int start = NumberUtils.toInt(startDoor.getBody());
        int end = NumberUtils.toInt(endDoor.getBody());
        String interStartStr = null;
        String interEndStr = null;
        String inputStr = null;
        boolean prefixCompare = false;
        // When start, end and query share one body and pattern, the range spans letters rather
        // than numbers, e.g. 12A to 12D; the differing prefix or suffix becomes the interpolation
        // axis, and the suffix wins if both differ.
        if (StringUtils.equals(startDoor.getBody(), endDoor.getBody()) && StringUtils.equals(startDoor.getBody(), door.getBody())
                && door.getMatchedDoorNumber() != null && startDoor.getMatchedDoorNumber() != null
                && door.getMatchedDoorNumber().getPattern().equals(startDoor.getMatchedDoorNumber().getPattern())) {
            if (!StringUtils.equals(startDoor.getPrefixName(), endDoor.getPrefixName())) {
                interStartStr = startDoor.getPrefixName();
                interEndStr = endDoor.getPrefixName();
                inputStr = door.getPrefixName();
                prefixCompare = true;
            }
            if (!StringUtils.equals(startDoor.getSuffixName(), endDoor.getSuffixName())) {
                interStartStr = startDoor.getSuffixName();
                interEndStr = endDoor.getSuffixName();
                inputStr = door.getSuffixName();
            }
        }
        // Letters map through stringToInt, so A to D becomes 65 to 68 and a query letter C gives
        // 67.
        if (StringUtils.isNotEmpty(interStartStr) && StringUtils.isNotEmpty(interEndStr)) {
            start = stringToInt(interStartStr);
            end = stringToInt(interEndStr);
        }
        int input = inputStr == null ? NumberUtils.toInt(door.getBody()) : stringToInt(inputStr);

        // Ranges may be stored high-to-low, so gaps are measured against the smaller and larger
        // end.
        int beginGap = input - Math.min(start, end);
        int endGap = input - Math.max(start, end);
        String foundResult = null;
        int gap = 0;
        GeoCode navLoc = null;
        if (beginGap >= 0 && endGap <= 0) {
            if (StringUtils.equals(startDoor.getBody(), endDoor.getBody())
                    || (StringUtils.equals(startDoor.getPrefixName(), endDoor.getPrefixName())
                    && StringUtils.equals(startDoor.getSuffixName(), endDoor.getSuffixName()))) {
                Integer interpolation = 0;
                String toFill = inputStr != null ? inputStr : door.getBody();
                // A numeric query whose parity the range does not allow moves to the number below,
                // or above if below falls before the start; if that also passes the end, no number
                // fits. Example: even range 10 to 20 with query 15 gives 14, and query 11 gives
                // 10.
                if (interStartStr == null && !typeMatchParity(door, range.getParity())) {//the range parity is not matched with current value
                    interpolation = NumberUtils.toInt(door.getBody()) - 1;
                    if (comparator.compareString(interpolation.toString(), startDoor.getBody()) < 0) {
                        interpolation = NumberUtils.toInt(door.getBody()) + 1;
                        if (comparator.compareString(interpolation.toString(), endDoor.getBody()) > 0) {
                        	return null;//can't be used anymore
                        }
                    }
                    toFill = interpolation.toString();
                }
                DoorNumberPattern rangePattern = DoorNumberPattern.Numeric;
                // Numeric ranges drop leading zeros; other patterns copy the start's padding:
                // equal-length ends pad to that length ("001" to "099" with 5 gives "005"),
                // otherwise the start's leading zeros precede the number ("01" with 7 gives "07").
                if (rangePattern.getCode().equals(range.getPattern())) { // remove leading zeros
                    toFill = toFill.replaceAll("^0+", "");
                } else if (startDoor.getBody().startsWith("0")) {
                    if (startDoor.getBody().length() == endDoor.getBody().length()) {
                        while (toFill.length() < startDoor.getBody().length()) {
                            toFill = "0" + toFill;
                        }
                    } else {
                        toFill = startDoor.getBody().replaceAll("^(0+)(.*)", "$1" + NumberUtils.toInt(toFill));
                    }
                }

                if (inputStr == null) {
                    // The found text comes from the standardizer applied to the start door's
                    // original name and the fill, and the fill's value positions the location
                    // between start and end.
                    foundResult = stdCache.getStandardizer().replaceDoorNumberBody(startDoor.getOriginalName(), toFill);
                    navLoc = range.getShapePoints().interpolate(start, end, NumberUtils.toInt(toFill));
                } else {
                    // Letter ranges rebuild the name from the start door's body and the query's
                    // letter, and interpolate the location on the letter codes.
                    if (prefixCompare) {
                        foundResult = toFill + startDoor.getBody() + startDoor.getSuffixName();
                    } else {
                        foundResult = startDoor.getPrefixName() + startDoor.getBody() + toFill;
                    }
                    navLoc = range.getShapePoints().interpolate(start, end, stringToInt(toFill));
                }
            } else if (beginGap == 0 || endGap == 0) {
                // Ends that differ in format: only a query equal to one end can be answered, with
                // that end's text and shape point.
                if (beginGap == 0) {
                    foundResult = range.getStart();
                    navLoc = range.getShapePoints().getStart();
                } else {
                    foundResult = range.getEnd();
                    navLoc = range.getShapePoints().getEnd();
                }
            } else {
            	return null;
            }
        } else {
            // Outside the range: the nearer end wins, the start on ties, and the distance to it
            // becomes the gap.
            if (Math.abs(beginGap) <= Math.abs(endGap)) {
                foundResult = range.getStart();
                navLoc = range.getShapePoints().getStart();
            } else {
                foundResult = range.getEnd();
                navLoc = range.getShapePoints().getEnd();
            }
            gap = Math.min(Math.abs(beginGap), Math.abs(endGap));
        }
        return new DoorMatchResult(door.getOriginalName(),
                foundResult, DoorMatchResult.Source.DOOR_RANGE, navLoc, null, gap, range.getParity());
    }

    /**
     * Maps a door part to a number for interpolation: all-digit text gives its value, a single
     * other character its uppercase char code ("b" gives 66), longer text its first digit run
     * ("B12C" gives 12), and text with no digits gives -1.
     */
    private static int stringToInt(String str) {
        String string = str.toUpperCase(Locale.ROOT);
        int h = 0;
        if (StringUtils.isNumeric(string)) {
            h = NumberUtils.toInt(string);
        } else if (string.length() == 1) {
            h = string.charAt(0);
        } else {
            Matcher digitals = DIGITALS.matcher(string);
            if (digitals.find()) {
                h = NumberUtils.toInt(digitals.group(1));
            } else {
                h = -1;
            }
        }
        return h;
    }

}
