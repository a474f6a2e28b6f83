/*
 * Orders candidate results with a cascade of comparison rules, writes that order back into the
 * caller's list, and returns the result with the best precision. The comparator tries, in turn:
 * exact important admin against anything else, local POI against far admin, precision, a CN/TW
 * tie-break through ResultSelector.betterThan, POI against full address when the tags differ by
 * one, importance guarded by distance, and finally distance. The public helpers are the building
 * blocks of these rules.
 */
package com.fenvovel.onboard.search.onebox.command.strategy;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.search.onebox.OneboxResult;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Distance;
import com.fenvovel.onboard.search.onebox.aggregation.Importance;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ResultRanker
{
    /**
     * Returned by tagDifferences when names disagree, so such pairs can never hit the diff == 1
     * rule.
     */
    private static final int MAX_DIFF = 100; // INF

    /*
        Assume input results are pre-filtered, and some of them may be same
     */
    public static Result rankResults(List<Result> results)
    {
        // Null or empty input returns null and leaves the list as it is.
        if (results == null || results.isEmpty())
        {
            return null;
        }
        
        // Arrays.sort on objects is stable, so results the comparator rates equal keep their input
        // order.
        Result[] resultArr = results.toArray(new Result[results.size()]);

        Arrays.sort(resultArr, new Comparator<Result>()
        {
            @Override
            public int compare(Result r1, Result r2)
            {
                // When only r1 is an exact important admin, r2 wins if r1 is foreign and r2 is a
                // good local result. Otherwise r1 wins if it is nearer than Farthest or r2 is
                // farther than Nearby. If neither case holds, for example r1 at Farthest and r2 at
                // Nearby, the later rules decide.
                if (ExactPreferredUtils.isExactImportantAdmin(r1) && !ExactPreferredUtils.isExactImportantAdmin(r2))
                {
                    if (ExactPreferredUtils.isForeignAdmin(r1) && isGoodLocalResult(r2))
                    {
                        return 1;
                    }
                    else if (r1.getDistance().better(Distance.Farthest) || !r2.getDistance().betterOrEquals(
                            Distance.Nearby))
                    {
                        return -1;
                    }
                }
                else if (ExactPreferredUtils.isExactImportantAdmin(r2) && !ExactPreferredUtils.isExactImportantAdmin(r1))
                {
                    if (ExactPreferredUtils.isForeignAdmin(r2) && isGoodLocalResult(r1))
                    {
                        return -1;
                    }
                    else if (r2.getDistance().better(Distance.Farthest) || !r1.getDistance().betterOrEquals(
                            Distance.Nearby))
                    {
                        return 1;
                    }
                }
                // A nearby place beats a far admin, checked in both directions before precision is
                // looked at.
                if (localPoiVsFarAdmin(r1, r2))
                {
                    return -1;
                }
                if (localPoiVsFarAdmin(r2, r1))
                {
                    return 1;
                }
                if (r1.getPrecision().better(r2.getPrecision()))
                {
                    return -1;
                }
                if (r2.getPrecision().better(r1.getPrecision()))
                {
                    return 1;
                }
                // Reached only when neither precision is better. The Region check is global, so it
                // depends on the configured region, not on the results. Once entered, it decides
                // the pair outright, and a 0 here skips every later rule.
                if ((Region.is(Region.CN) || Region.is(Region.TW)) && ((r1.getPrecision()
                        == Precision.Exact && r2.getPrecision() == Precision.Exact) || (
                               r1.getPrecision() == Precision.MediumExact && r2.getPrecision()
                                    == Precision.MediumExact)))
                {
                    OneboxResult obr1 = get1stOneboxResult(r1);
                    OneboxResult obr2 = get1stOneboxResult(r2);
                    if (ResultSelector.betterThan(obr1, obr2, r1.getTagCandidate(), r2.getTagCandidate()))
                    {
                        return -1;
                    }
                    if (ResultSelector.betterThan(obr2, obr1, r2.getTagCandidate(), r1.getTagCandidate()))
                    {
                        return 1;
                    }
                    return 0;
                }
                // Two results with the same names whose tags differ in exactly one position give
                // 1. For example, names ["Main St", "Springfield"] on both sides with one tag
                // different give diff 1, and the full address then beats the POI.
                int diff = tagDifferences(r1, r2);
                if (diff == 1)
                {
                    if (ExactPreferredUtils.isPOI(r1) && ExactPreferredUtils.isFullAddress(r2))
                    {
                        return 1;
                    }
                    if (ExactPreferredUtils.isPOI(r2) && ExactPreferredUtils.isFullAddress(r1))
                    {
                        return -1;
                    }
                }
                // Greater importance wins only if the result is not a far street-only match, is
                // nearer than Farthest, and the other is farther than Nearby; otherwise the
                // decision falls to plain distance.
                if (r1.getImportance().better(r2.getImportance()) && !farawayLandmarkFromStreet(r1))
                {
                    if (r1.getDistance().better(Distance.Farthest) && !r2.getDistance().betterOrEquals(Distance.Nearby))
                    {
                        return -1;
                    }
                }
                else if (r2.getImportance().better(r1.getImportance()) && !farawayLandmarkFromStreet(r2))
                {
                    if (r2.getDistance().better(Distance.Farthest) && !r1.getDistance().betterOrEquals(Distance.Nearby))
                    {
                        return 1;
                    }
                }
                // Distance is the last tie-break; equal distance leaves the pair at 0 and their
                // order to the stable sort.
                if (r1.getDistance().better(r2.getDistance()))
                {
                    return -1;
                }
                if (r2.getDistance().better(r1.getDistance()))
                {
                    return 1;
                }
                return 0;
            }
        });

        // The caller's list is rewritten in the sorted order.
        results.clear();
        // Starts from the first sorted result and is replaced only by a strictly better precision,
        // so ties keep the earliest one. Because the earlier rules can rank a lower-precision
        // result first, the returned result need not be the first element.
        Result bestResult = resultArr[0];
        for (Result r : resultArr)
        {
            results.add(r);
            if (r.getPrecision().better(bestResult.getPrecision()))
            {
                bestResult = r;
            }
        }
        return bestResult;
    }

    public static boolean isGoodLocalResult(Result r)
    {
        // True when any one of the three nearby checks holds.
        return ExactPreferredUtils.isNearyByImportantPOI(r) || ExactPreferredUtils.isNearybyExactAdmin(
                r) || ExactPreferredUtils.isNearByExactPOI(r);
    }

    public static boolean localPoiVsFarAdmin(Result r1, Result r2)
    {
        // Only admin results can be the far side of this rule.
        if (!ExactPreferredUtils.isAdmin(r2))
        {
            return false;
        }

        // A state needs stronger evidence: the place result must be Exact and Nearby, and the
        // state must be at Farthest.
        if (ExactPreferredUtils.isState(r2))
        {
            if (r1.getPlaceResponseWrapper() != null && r1.getDistance().equals(Distance.Nearby) && r1.getPrecision()
                    .equals(Precision.Exact) && r2.getGeocoderResponseWrapper() != null && Distance.Farthest.equals(
                    r2.getDistance()))
            {
                return true;
            }
        }
        else if (r1.getPlaceResponseWrapper() != null && r1.getDistance().equals(Distance.Nearby) && r1.getPrecision()
                .betterOrEquals(Precision.Medium) && r2.getGeocoderResponseWrapper() != null && Distance.FarAway
                .betterOrEquals(r2.getDistance()) && r2.getPrecision().betterOrEquals(Precision.MediumExact)
                && Importance.Important.better(r2.getImportance()))
        {
            return true;
        }

        return false;
    }

    public static boolean farawayLandmarkFromStreet(Result r)
    {
        boolean isStreetOnly = false;
        TagCandidate tc = r.getTagCandidate();
        // Street-only means the candidate has a street but no admin part.
        if (!tc.isStreetEmpty() && tc.isAdminEmpty())
        {
            isStreetOnly = true;
        }
        // FarAway.betterOrEquals(distance) holds when the result is FarAway or farther.
        if (Distance.FarAway.betterOrEquals(r.getDistance()) && isStreetOnly)
        {
            return true;
        }
        return false;
    }

    public static int tagDifferences(Result r1, Result r2)
    {
        // Name and tag lists are assumed to line up by index within each candidate.
        TagCandidate tc1 = r1.getTagCandidate(), tc2 = r2.getTagCandidate();
        int diff = 0;
        int i = 0, j = 0;
        // Walks both tag lists in step and stops at the shorter one, so extra trailing entries on
        // either side are not counted.
        while (i < tc1.getTag().size() && j < tc2.getTag().size())
        {
            // COUNTRY entries are skipped on each side independently, so one candidate may carry a
            // country the other lacks.
            if (tc1.getTag().get(i).equals(TagCandidate.GEOCODER.COUNTRY.name()))
            {
                i++;
                continue;
            }
            if (tc2.getTag().get(j).equals(TagCandidate.GEOCODER.COUNTRY.name()))
            {
                j++;
                continue;
            }
            // Names are compared ignoring case; any mismatch ends the walk with MAX_DIFF.
            if (!tc1.getName().get(i).equalsIgnoreCase(tc2.getName().get(j)))
            {
                return MAX_DIFF;
            }
            if (!tc1.getTag().get(i).equals(tc2.getTag().get(j)))
            {
                diff++;
            }
            i++;
            j++;
        }
        return diff;
    }

    private static OneboxResult get1stOneboxResult(Result r)
    {
        // Place results take precedence over geocoder results. The response and its first list
        // entry must exist, which holds for the Exact or MediumExact ties where this is called.
        OneboxResult obr = new OneboxResult();

        if (r.getPlaceResponseWrapper() != null)
        {
            obr.setPoi(r.getPlaceResponseWrapper().getResponse().getPois().get(0));
        }
        else if (r.getGeocoderResponseWrapper() != null)
        {
            obr.setAddress(r.getGeocoderResponseWrapper().getResponse().getAddresses().get(0));
        }
        return obr;
    }
}
