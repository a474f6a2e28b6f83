package com.fenvovel.onboard.search.onebox.command.strategy;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.OneboxResult;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Distance;
import com.fenvovel.onboard.search.onebox.aggregation.Importance;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Decide the order of candidates.
 */
public class ResultRanker
{
    // returned by tagDifferences when the tag names don't match
    private static final int MAX_DIFF = 100;

    /**
     * Rank the result. The returned ranked results will be in order of best result
     * to worst result.
     * <p>
     * For example: [cafe bucks, home, redmond] -> home, cafe buck, redmond. 
     * @param results
     * @return the best result's precision
     */
    public static Precision rankResults(List<Result> results)
    {
        // The list is sorted as an array and copied back. Arrays.sort on objects is stable, so
        // results that compare equal keep their incoming order.
        Result[] sortedResultsArray = results.toArray(new Result[results.size()]);
        Arrays.sort(sortedResultsArray, new Comparator<Result>() {
            @Override
            public int compare(Result r1, Result r2)
            {
                // Exact & important admin should be the first priority.
                if (ExactPreferredUtils.isExactImportantAdmin(r1) && 
                        !ExactPreferredUtils.isExactImportantAdmin(r2)) {
                    // An exact, important admin outranks everything else, including the local-POI
                    // rule and higher precision.
                    return -1;
                } else if (ExactPreferredUtils.isExactImportantAdmin(r2) && 
                        !ExactPreferredUtils.isExactImportantAdmin(r1)) {
                    return 1;
                }
                // a local poi result should be ranked higher than far admin result
                if (localPoiVsFarAdmin(r1, r2)) {
                    return -1;
                } else if (localPoiVsFarAdmin(r2, r1)) {
                    return 1;
                }

                // Second priority to Exactly match
                if (r1.getPrecision().better(r2.getPrecision())) {
                    return -1;
                } else if (r2.getPrecision().better(r1.getPrecision())) {
                    return 1;
                } 
                
                // if precision equals
                // in China two exact results are compared by their first items
                if(Region.getCurrentRegion() == Region.CN 
                    && r1.getPrecision() == Precision.Exact 
                    && r2.getPrecision() == Precision.Exact){
                    // A tie from betterThan returns 0, which keeps the input order.
                    if(ResultSelector.betterThan(get1stOneboxResult(r1), get1stOneboxResult(r2), r1.getTagCandidate(), r2.getTagCandidate())){
                        return -1;
                    }else if(ResultSelector.betterThan(get1stOneboxResult(r2), get1stOneboxResult(r1), r2.getTagCandidate(), r1.getTagCandidate())){
                        return 1;
                    }else {
                        return 0;
                    }
                }
                
                // when only one tag differs, the full address goes before the POI
                int diffCount = tagDifferences(r1, r2);
                if (diffCount == 1) {
                    if (ExactPreferredUtils.isPOI(r1) && ExactPreferredUtils.isFullAddress(r2)) {
                        return 1;
                    } else if (ExactPreferredUtils.isPOI(r2) && ExactPreferredUtils.isFullAddress(r1)) {
                       return -1;
                    }
                }
               

                // Then importance
                if (r1.getImportance().better(r2.getImportance()) && !farawayLandmarkFromStreet(r1)) {
                    return -1;
                } else if (r2.getImportance().better(r1.getImportance()) && !farawayLandmarkFromStreet(r2)) {
                    return 1;
                } 

                // put within search area as higher rank
                if (r1.isWithinArea() && !r2.isWithinArea()) {
                    return -1;
                } else if (!r1.isWithinArea() && r2.isWithinArea()) {
                    return 1;
                } 
                
                // Returning 0 keeps the input order because the sort is stable.
                return 0;
            }
        });
        // The caller's list is rewritten in place.
        results.clear();

        // re-fill the sorted results -- best first
        Precision bestPrecision = Precision.NoResult;
        for (Result r : sortedResultsArray) {
            results.add(r);
            if (r.getPrecision().better(bestPrecision)) {
                bestPrecision = r.getPrecision();
            }
        }
        return bestPrecision;
    }
    
    /**
     * local poi is ranked higher than an admin result which is very far from current location
     * 
     * @param r1
     * @param r2
     * @return true - r1 should be ranked before r2
     */
    public static boolean localPoiVsFarAdmin(Result r1, Result r2)
    {
        // The rule only applies when r2 is an admin.
        if (!ExactPreferredUtils.isAdmin(r2)) {
            return false;
        }
        // different han admin have different precision/distance/importance
        if (ExactPreferredUtils.isState(r2)) {
            // for state, exact is enough
            if (r1.getPlaceResponseWrapper() != null
                    && r1.getDistance().equals(Distance.Nearby)
                    && r1.getPrecision().equals(Precision.Exact)
                    && r2.getGeocoderResponseWrapper() != null
                    && Distance.Farthest.equals(r2.getDistance())) {
                return true;
            }
        } else {
            if (r1.getPlaceResponseWrapper() != null
                    && r1.getDistance().equals(Distance.Nearby)
                    && r1.getPrecision().betterOrEquals(Precision.Medium)
                    && r2.getGeocoderResponseWrapper() != null
                    && Distance.FarAway.betterOrEquals(r2.getDistance())
                    && r2.getPrecision().betterOrEquals(Precision.MediumExact)
                    && Importance.Important.better(r2.getImportance())) {
                return true;
            }
        }
        return false;
    }

   
    
    /**
     * If we have tag: street and faraway landmark results in the same time, we will put the landmark
     * to last because user typed street. 
     * For example, HAN found South Logan Street, Sherman Canyon Road ok for input "SOUTH LOGAN STREET SHERMAN CANYON ROAD"
     * 
     * @param result
     * @return true - this result is faraway landmark and street result
     */
    public static boolean farawayLandmarkFromStreet(Result result)
    {
        int tagDiff = 0;
        TagCandidate tc = result.getTagCandidate();

        // Street-only means the candidate has a street tag and no admin tag.
        boolean hasStreet = !tc.isStreetEmpty() && tc.isAdminEmpty();

        // This matches FarAway or any farther distance.
        if (Distance.FarAway.betterOrEquals(result.getDistance()) && hasStreet) {
            return true;
        }
        return false;
    }
    
    /**
     * Calculate how many tags are different at the same positions, skipping country tags.
     * If the names at a position don't match, MAX_DIFF is returned.
     * 
     * @param r1
     * @param r2
     * @return tag difference.
     */
    public  static int tagDifferences(Result r1, Result r2)
    {
        TagCandidate tc1 = r1.getTagCandidate();
        TagCandidate tc2 = r2.getTagCandidate();
        int different = 0;
        int i = 0, j = 0;
        // Country tags are skipped on each side independently so the other tags stay aligned. For
        // example, [COUNTRY, CITY] against [CITY] compares CITY with CITY. Tags beyond the shorter
        // list are not counted.
        while (i < tc1.getTag().size() && j < tc2.getTag().size()) {
            if (tc1.getTag().get(i).equals(TagCandidate.GEOCODER.COUNTRY.name())) {
                i++;
                continue;
            } else if (tc2.getTag().get(j).equals(TagCandidate.GEOCODER.COUNTRY.name())) {
                j++;
                continue;
            } 
            // Names are compared ignoring case, and the first mismatch ends the comparison.
            if(!tc1.getName().get(i).equalsIgnoreCase(tc2.getName().get(j))){
                return MAX_DIFF;
            }

            if (!tc1.getTag().get(i).equals(tc2.getTag().get(j))) {
                different++;
            }
            i++;
            j++;
        }
        return different;
    }
    
    /**
     * Utility to get OneboxResult from Result.
     * For example, get first POI is the POI list is not empty, otherwise get 1st address.
     * 
     * @param result
     * @return OneboxResult
     */
    private static OneboxResult get1stOneboxResult(Result result)
    {
        // When neither wrapper is present the OneboxResult is left empty. Otherwise the first POI
        // or address must exist.
        OneboxResult oneboxResult = new OneboxResult();
        if (result.getPlaceResponseWrapper() != null) {
            oneboxResult.setPoi(((PlaceSearchResponse) result.getPlaceResponseWrapper().getResponse())
                    .getPois().get(0));
        } else if (result.getGeocoderResponseWrapper() != null) {
            oneboxResult.setAddress(((GeoCodingResponse) result.getGeocoderResponseWrapper().getResponse())
                    .getAddresses().get(0));
        }
        return oneboxResult;
    }
}
