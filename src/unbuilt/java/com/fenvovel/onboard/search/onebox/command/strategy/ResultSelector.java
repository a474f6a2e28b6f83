package com.fenvovel.onboard.search.onebox.command.strategy;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.OneboxResponse;
import com.fenvovel.onboard.search.onebox.OneboxResult;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Distance;
import com.fenvovel.onboard.search.onebox.aggregation.Importance;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.ResultConverting;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;

/**
 * Decide the list of results should return to client.
 */
public class ResultSelector
{
    /**
     * Select the best results and convert it into response format. 
     * Input should have been re-ranked, best result first.
     * 
     * @param bestExist
     * @param bestBrand
     * @param response
     * @param results
     */
    public static void selectResults(Precision bestExist, Precision bestBrand, OneboxResponse response,
            List<Result> results)
    {
        // A null or empty input leaves the response untouched.
        if (results == null || results.isEmpty()) {
            return;
        }
        // The first result is always kept, and filtering only happens when there is more than one
        // result.
        if (results.size() > 1) {
            List<Result> keptResults = new ArrayList<Result>();
            // add first result to keptResults as 1st kept
            keptResults.add(results.get(0));
            for (int i = 1; i < results.size(); i++) {
                // China keeps medium-exact or better results, and medium ones when the best
                // precision isn't exact or the source is szm
                if (Region.getCurrentRegion() == Region.CN) {
                    // The && binds tighter than the ||. A result is kept if its precision is not
                    // worse than bestBrand, or is at least MediumExact, or is at least Medium when
                    // bestExist is not Exact or the source is "szm".
                    if (!bestBrand.better(results.get(i).getPrecision())
                            || !Precision.MediumExact.better(results.get(i).getPrecision())
                            || (!bestExist.equals(Precision.Exact)
                                    || results.get(i).getTagCandidate().getSource().equalsIgnoreCase("szm"))
                            && !Precision.Medium.better(results.get(i).getPrecision())) {
                        keptResults.add(results.get(i));
                    }
                    // The Chinese filter is the only filter for Chinese results, so the rules
                    // below never apply to them.
                    continue;
                }

                // keep results which are not worse than the best precision
                if (!bestExist.better(results.get(i).getPrecision())) {
                    keptResults.add(results.get(i));
                    continue;
                }

                // For single token POI, like "Hilton", we should keep it.
                if (ExactPreferredUtils.singleTokenGoodPOI(results.get(i))) {
                    keptResults.add(results.get(i));
                    continue;
                }
                
                //keep medium admin for EXACT address
                if(farawayAdminVsLocalStreet(keptResults, results.get(i))) {
                    // add medium admin
                    keptResults.add(results.get(i));
                    continue;
                }
            }
            // The caller's list is replaced in place with the kept results, still in ranked order.
            results.clear();
            results.addAll(keptResults);
        }

        // This holds POI ids and address objects, so the same item reached through two candidates
        // is emitted once. addTagCandidate reports each candidate to the response only once.
        Set<Object> onboxResultDedup = new HashSet<Object>();// to remove duplicates
        Set<TagCandidate> addTagCandidate = new HashSet<TagCandidate>();
        // topIdxes[i] is the next unread item of results.get(i). Every cursor starts at 0.
        int[] topIdxes = new int[results.size()];
        // response to client
        if (response.getOneboxResults() == null) {
            response.setOneboxResults(new ArrayList<OneboxResult>());
        }

                             
        // Outside China the first ranked result is added directly
        if (Region.getCurrentRegion() != Region.CN) {
            // highest precision result
            addResultItem(response, results, topIdxes, 0, onboxResultDedup, addTagCandidate);
        }

        // will stop when no idx +1
        while (hasResult(results, topIdxes)) {
            // choose best result_i: doesn't consider the tag priority,choose next better result
            int bestIdx = getBestResultIdx(results, topIdxes);
            // getBestResultIdx returns -1 when items remain but none is eligible by brand, for
            // example POI items under a brandless candidate. Breaking here stops the loop
            // repeating without progress.
            if (bestIdx >= 0 && bestIdx < topIdxes.length) {
                addResultItem(response, results, topIdxes, bestIdx, onboxResultDedup, addTagCandidate);
            } else {
                break;
            }
        }
    }

    /**
     * Faraway admin result e.g. New York State which has EXACT precision
     * and local street result, e.g. an address 230 New York State Road
     * 
     * @param geoRes
     * @param result
     * @return true if result is a street address and geoRes contains an admin result
     */
   
    private static boolean farawayAdminVsLocalStreet(List<Result> geoRes, Result result)
    {
        if (result.getPrecision().betterOrEquals(Precision.MediumExact)
                && result.getGeocoderResponseWrapper() != null
                && ((GeoCodedAddress) ((GeoCodingResponse) result.getGeocoderResponseWrapper().getResponse())
                        .getAddresses().get(0)).getAddressType() == AddressType.STREET
                && ExactPreferredUtils.containsAdminResult(geoRes)) {
            return true;
        }
        return false;
    }

    /**
     * Add the specific result item into the response.
     * 
     * @param response
     * @param results
     * @param topIdxes
     * @param bestIdx
     * @param dedup
     * @param addTagCandidate
     */
    private static void addResultItem(OneboxResponse response, List<Result> results, int[] topIdxes, int bestIdx,
            Set<Object> dedup, Set<TagCandidate> addTagCandidate)
    {
        // The post-increment consumes the item before any check. A duplicate or out-of-range item
        // is dropped, not retried.
        int topIdx = topIdxes[bestIdx]++;
        Result bestResult = results.get(bestIdx);

        // POIs take precedence. A place wrapper with its cursor past the end falls through to the
        // address branch.
        if (bestResult.getPlaceResponseWrapper() != null
                && bestResult.getPlaceResponseWrapper().getResponse() != null
                && ((PlaceSearchResponse) bestResult.getPlaceResponseWrapper().getResponse()).getPois() != null
                && topIdx < ((PlaceSearchResponse) bestResult.getPlaceResponseWrapper().getResponse()).getPois()
                        .size()) {
            POI poi = ((PlaceSearchResponse) bestResult.getPlaceResponseWrapper().getResponse()).getPois()
                    .get(topIdx);
            // POIs are deduplicated by the id that getPoiId returns, not by object.
            if (dedup.contains(ExactPreferredUtils.getPoiId(poi.getId()))) {
                return;
            }
            dedup.add(ExactPreferredUtils.getPoiId(poi.getId()));

            if (!addTagCandidate.contains(bestResult.getTagCandidate())) {
                addTagCandidate.add(bestResult.getTagCandidate());
                response.addTagCandidateInUse(bestResult.getTagCandidate());
            }

            response.getOneboxResults().add(ResultConverting.createPOI(poi));
            // hasMore is only ever set here, never cleared. Any contributing response that has
            // more items turns it on.
            if (((PlaceSearchResponse) bestResult.getPlaceResponseWrapper().getResponse()).hasMore()) {
                response.setHasMore(true);
            }
        } else if (bestResult.getGeocoderResponseWrapper() != null
                && bestResult.getGeocoderResponseWrapper().getResponse() != null
                && ((GeoCodingResponse) bestResult.getGeocoderResponseWrapper().getResponse())
                        .getAddresses() != null
                && topIdx < ((GeoCodingResponse) bestResult.getGeocoderResponseWrapper().getResponse())
                        .getAddresses().size()) {
            GeoCodedAddress address = ((GeoCodingResponse) bestResult.getGeocoderResponseWrapper()
                    .getResponse()).getAddresses().get(topIdx);
            if (dedup.contains(address)) {
                return;
            }
            dedup.add(address);

            if (!addTagCandidate.contains(bestResult.getTagCandidate())) {
                addTagCandidate.add(bestResult.getTagCandidate());
                response.addTagCandidateInUse(bestResult.getTagCandidate());
            }

            response.getOneboxResults().add(ResultConverting.createAddress(address));
            if (((GeoCodingResponse) bestResult.getGeocoderResponseWrapper().getResponse()).isHasMore()) {
                response.setHasMore(true);
            }
        }
        return;
    }

    /**
     * Whether still has result.
     * @param topIdxes same index as results
     */
    private static boolean hasResult(List<Result> results, int[] topIdxes)
    {
        for (int i = 0; i < topIdxes.length; i++) {
            // There is a result while any cursor is below its result's item count from len.
            if (topIdxes[i] < len(results.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Number of result
     * @param results
     * @return
     */
    private static int len(Result results)
    {
        if (results == null) {
            return 0;
        } else if (results.getPlaceResponseWrapper() != null
                && results.getPlaceResponseWrapper().getResponse() != null
                && ((PlaceSearchResponse) results.getPlaceResponseWrapper().getResponse()).getPois() != null) {
            return ((PlaceSearchResponse) results.getPlaceResponseWrapper().getResponse()).getPois().size();
        } else if (results.getGeocoderResponseWrapper() != null
                && results.getGeocoderResponseWrapper().getResponse() != null
                && ((GeoCodingResponse) results.getGeocoderResponseWrapper().getResponse()).getAddresses() != null) {
            return ((GeoCodingResponse) results.getGeocoderResponseWrapper().getResponse()).getAddresses().size();
        }
        return 0;
    }

    /**
     * Select the best result index from one.
     * @param results
     * @param topIdxes
     * @return 
     */
    private static int getBestResultIdx(List<Result> results, int[] topIdxes)
    {
        int bestResultIdx = -1;

        OneboxResult bestRes = null;
        Result bestTc = null;

        for (int i = 0; i < topIdxes.length; i++) {
            Result r = results.get(i);
            OneboxResult resi = null;
            // Eligibility depends on the brand tag. Branded candidates offer only POIs, and
            // brandless candidates offer only addresses.
            boolean hasPoi = !r.getTagCandidate().isBrandEmpty()
                    && r.getPlaceResponseWrapper() != null
                    && r.getPlaceResponseWrapper().getResponse() != null
                    && ((PlaceSearchResponse) r.getPlaceResponseWrapper().getResponse()).getPois() != null
                    && topIdxes[i] < ((PlaceSearchResponse) r.getPlaceResponseWrapper().getResponse()).getPois()
                            .size();
            boolean hasAddress = r.getTagCandidate().isBrandEmpty()
                    && r.getGeocoderResponseWrapper() != null
                    && r.getGeocoderResponseWrapper().getResponse() != null
                    && ((GeoCodingResponse) r.getGeocoderResponseWrapper().getResponse()).getAddresses() != null
                    && topIdxes[i] < ((GeoCodingResponse) r.getGeocoderResponseWrapper().getResponse())
                            .getAddresses().size();
            if (hasPoi || hasAddress) {
                if (hasPoi) {
                    resi = ResultConverting.createPOI(((PlaceSearchResponse) r.getPlaceResponseWrapper()
                            .getResponse()).getPois().get(topIdxes[i]));
                } else {
                    resi = ResultConverting.createAddress(((GeoCodingResponse) r
                            .getGeocoderResponseWrapper().getResponse()).getAddresses().get(topIdxes[i]));
                }

                // Only a strictly better item replaces the current best, so ties keep the
                // earlier-ranked result.
                if (bestRes == null) {
                    //take the first results non-null as best
                    bestRes = resi;
                    bestResultIdx = i;
                    bestTc = r;
                } else if (betterThan(resi, bestRes, r.getTagCandidate(), bestTc.getTagCandidate())) {
                    bestRes = resi;
                    bestResultIdx = i;
                }
            }
        }
        return bestResultIdx;
    }
    
    /**
     * Compare two results by relevance, distance and importance.
     * 
     * @param result1
     * @param result2
     * @param tag1
     * @param tag2
     * @return true - result1 wins
     */
    public static boolean betterThan(OneboxResult result1, OneboxResult result2, TagCandidate tag1, TagCandidate tag2)
    {
        boolean isAdmin1 = false;
        boolean isAdmin2 = false;
        Precision p1 = Precision.NoResult;
        Precision p2 = Precision.NoResult;
        Distance d1 = Distance.NoResult;
        Distance d2 = Distance.NoResult;
        Importance i1 = Importance.NoResult;
        Importance i2 = Importance.NoResult;

        if (result1.getPoi() != null) {
            p1 = result1.getPoi().getQuantizedRelevance();
            // A POI is always scored on the POI distance scale.
            isAdmin1 = false;// no matter what, we treat POI as POI specific distance.
            d1 = DistanceScorer.getInstance().getDistance(result1.getPoi().getDistance4Ranking(), isAdmin1);
            i1 = result1.getPoi().getQuantizedImportance();
        } else {
            AddressType addressType = result1.getAddress().getAddressType();
            // Street and cross-street addresses use the POI distance scale. Every other address
            // type is treated as an admin.
            if (AddressType.CROSS_STREET.equals(addressType) || AddressType.STREET.equals(addressType)) {
                isAdmin1 = false;// street addresses are scored with POI distance.
            } else {
                isAdmin1 = true;
            }
            p1 = result1.getAddress().getPrecision(null);
            d1 = DistanceScorer.getInstance().getDistance(result1.getAddress().getDistance(), isAdmin1);
            i1 = result1.getAddress().getImportance();
        }

        if (result2.getPoi() != null) {
            p2 = result2.getPoi().getQuantizedRelevance();
            isAdmin2 = false;
            d2 = DistanceScorer.getInstance().getDistance(result2.getPoi().getDistance4Ranking(), isAdmin2);
            i2 = result2.getPoi().getQuantizedImportance();
        } else {
            AddressType addressType = result2.getAddress().getAddressType();
            if (AddressType.CROSS_STREET.equals(addressType) || AddressType.STREET.equals(addressType)) {
                isAdmin2 = false;
            } else {
                isAdmin2 = true;
            }
            p2 = result2.getAddress().getPrecision(null);
            d2 = DistanceScorer.getInstance().getDistance(result2.getAddress().getDistance(), isAdmin2);
            i2 = result2.getAddress().getImportance();
        }

        // Two admins match neither branch and return false, so neither wins.
        if (!isAdmin1 && !isAdmin2) {
            return betterThan(p1, d1, i1, p2, d2, i2, result1, result2, isAdmin1, isAdmin2, tag1, tag2);
        } else if((isAdmin1 && !isAdmin2) || (!isAdmin1 && isAdmin2)) {
            // exactly one of the results is an admin
            return betterThan_OneIsAdmin(p1, d1, i1, p2, d2, i2, result1, result2);
        }
        return false;
    }
    
    /**
     * Return TRUE if result1 is better than other, where exactly one of them is an admin
     * 
     * @param p1 P1
     * @param d1 D1
     * @param i1 I1
     * @param p2 P2
     * @param d2 D2
     * @param i2 I2
     * @param result1 result1
     * @param other result2
     * @return true
     */
    private static boolean betterThan_OneIsAdmin(Precision p1, Distance d1, Importance i1, Precision p2, Distance d2,
            Importance i2, OneboxResult result1, OneboxResult other)
    {
        // In China, when either side is Exact, the combined score is skipped and precision
        // decides.
        if(Region.getCurrentRegion()==Region.CN && (p1 == Precision.Exact || p2 == Precision.Exact)){
            // In China an exact result skips the combined score and is decided by precision below
        } else {

            // A higher sum wins. For example, scores 2+1+2=5 beat 3+1+0=4 even though the first
            // result has lower precision.
            int precisionPlusDistance1 = p1.getScore() + d1.getScore() + i1.getScore();
            int precisionPlusDistance2 = p2.getScore() + d2.getScore() + i2.getScore();
            if (precisionPlusDistance1 > precisionPlusDistance2) {
                return true;
            } else if (precisionPlusDistance2 > precisionPlusDistance1) {
                return false;
            }
        }
        
        // On an equal sum, precision and then importance decide. Distance is not consulted again,
        // and a full tie returns false.
        if (p1.better(p2)) {
            return true;
        } else if (p2.better(p1)) {
            return false;
        } else if (i1.better(i2)) {
            return true;
        } else if (i2.better(i1)) {
            return false;
        }
        return false;
    }

    /**
     * Compare two results where neither is an admin
     * 
     * @param p1
     * @param d1
     * @param i1
     * @param p2
     * @param d2
     * @param i2
     * @param result1
     * @param other
     * @param isAdmin1
     * @param isAdmin2
     * @return true if result1 is better than the other
     */
    private static boolean betterThan(Precision p1, Distance d1, Importance i1,
            Precision p2, Distance d2, Importance i2,
            OneboxResult result1, OneboxResult other,
            boolean isAdmin1, boolean isAdmin2,
            TagCandidate tag1, TagCandidate tag2)
    {
        // extended tag: singleTokenGoodPOI
        if (Region.getCurrentRegion() != Region.CN
                &&ExactPreferredUtils.singleTokenGoodPOI(p1, tag1, d1)) {
            // The boost only affects this comparison and leaves the POI itself unchanged.
            p1 = ExactPreferredUtils.increasePrecision(p1);
        }
        if (p1.better(p2)) {
            return true;
        } else if (p2.better(p1)) {
            return false;
        }

        // In China two exact results are compared by distance weighted with importance
        if (Region.getCurrentRegion() == Region.CN && p1 == Precision.Exact) {
            // Here both results are Exact, because neither precision was better. The lower
            // weighted distance wins, and a tie returns false.
            return getDistanceImportanceScore(result1) < getDistanceImportanceScore(other);
        }

        // Outside China importance decides next
        if (Region.getCurrentRegion() != Region.CN) {
            if (i1.better(i2)) {
                return true;
            }
            else if (i2.better(i1)) {
                return false;
            }
        }

        // The raw distance comes from the POI's ranking distance or the address distance.
        double res_dis_POI = result1.getPoi() != null ? result1.getPoi().getDistance4Ranking() : result1
                .getAddress().getDistance();
        double other_dis_POI = other.getPoi() != null ? other.getPoi().getDistance4Ranking() : other.getAddress()
                .getDistance();
        // A lower distance score is better.
        double res_dis_ADD = DistanceScorer.getInstance().score(res_dis_POI, isAdmin1);
        double other_dis_ADD = DistanceScorer.getInstance().score(other_dis_POI, isAdmin2);
        if (res_dis_ADD < other_dis_ADD) {
            return true;
        } else if (res_dis_ADD > other_dis_ADD) {
            return false;
        }
        // On an equal score, China falls back to raw distance. Equal distances return false.
        if (Region.getCurrentRegion() == Region.CN) {
            return res_dis_POI < other_dis_POI;
        }
        // here we are sure to return false
        return false;
    }

    /**
     * Distance weighted by importance, lower is better
     * @param result
     * @return
     */
    private static double getDistanceImportanceScore(OneboxResult result)
    {
        // A result with neither a POI nor an address scores MAX_VALUE, so it loses every
        // comparison.
        double score = Double.MAX_VALUE;

        if (result.getPoi() != null) {
            score = result.getPoi().getDistance4Ranking();
            PoiImportance[] importances = result.getPoi().getImportances();
            if (ArrayUtils.contains(importances, PoiImportance.NATIONAL)
                    || ArrayUtils.contains(importances, PoiImportance.AIRPORT)) {
                // National and airport POIs score 0 at any distance, so they are never beaten by
                // another result.
                score *= 0;
            } else if (ArrayUtils.contains(importances, PoiImportance.POPULARCATEGORY)) {
                // For example, a popular-category POI at distance 10 scores 2.5, while an address
                // at 10 scores 5.
                score *= 0.25;
            }
        } else if (result.getAddress() != null) {
            score = result.getAddress().getDistance();
            score *= 0.5;
        }
        return score;
    }
}
