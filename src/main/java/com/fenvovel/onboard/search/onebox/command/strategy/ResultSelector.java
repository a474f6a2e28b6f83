package com.fenvovel.onboard.search.onebox.command.strategy;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.helper.GeoCodedAddressComparator;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.onebox.OneboxResponse;
import com.fenvovel.onboard.search.onebox.OneboxResult;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Distance;
import com.fenvovel.onboard.search.onebox.aggregation.Importance;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.ResultConverting;
import com.fenvovel.onboard.search.onebox.config.OneboxConfig;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.ArrayUtils;

/**
 * @ClassName: ResultSelector
 * @Description: The job of ResultSelector is to order several ordered result lists so that combined from all
 *               result lists.
 *               It's very similar to merge sort. It use a sliding pointer to track the place in each result list.
 *               In every iteration it will select the best result from all the sliding positions of the lists. Once
 *               the best
 *               is identified, it will add it to the combined result and move the sliding pointer in that list.
 */
public class ResultSelector
{
    
    /**
     * The major function of selecting search results.
     * 
     * @param precision The expected precision of search results.
     * @param response The complete oneboxResponse.
     * @param mixedResultList The non-bucketed mixedResultList list.
     */
    public static void selectResults(Precision precision, OneboxResponse response, List<Result> mixedResultList)
    {
        if (mixedResultList == null || mixedResultList.isEmpty())
        {
            return;
        }
        // POI ids and address objects share this one set, and it spans all lists, so an item seen
        // in any earlier list is dropped.
        HashSet<Object> addedId = new HashSet<Object>();
        TreeSet<GeoCodedAddress> addedAddr = new TreeSet<GeoCodedAddress>(new GeoCodedAddressComparator());
        HashSet<TagCandidate> addedTags = new HashSet<TagCandidate>();
        // There is one cursor per list, and all start at 0.
        int[] currentIdx = new int[mixedResultList.size()];
        int bestIdx = 0;
        // Results are appended, so anything already in the response stays ahead of the merged
        // items.
        if (response.getOneboxResults() == null)
        {
            response.setOneboxResults(new ArrayList<OneboxResult>());
        }
        if (OneboxConfig.preferBestGroup())
        {
            // This takes the head of list 0 unconditionally, before any comparison, so the first
            // list's top item leads the output. If list 0 is empty or its head is a duplicate,
            // nothing is added, but its cursor still moves to 1.
            addResultItem(response, mixedResultList, currentIdx, bestIdx, addedId, addedAddr, addedTags);
        }
        while (hasResult(mixedResultList, currentIdx))
        {
            bestIdx = getBestResultIdx(mixedResultList, currentIdx);
            
            // A value of -1 means no list has a head that can be compared, yet hasResult may still
            // be true. For example, a POI list whose tag has an empty brand is counted by
            // resultSize but never by getBestResultIdx. Breaking here is what ends the loop in
            // that case.
            if (bestIdx >= 0 && bestIdx < currentIdx.length)
            {
                addResultItem(response, mixedResultList, currentIdx, bestIdx, addedId, addedAddr, addedTags);
            }
            else
            {
                break;
            }
            
        }
    }
    
    /**
     * The function is for adding result items into the mixed response list.
     * It includes deduping, and marks the response as "HasMore" if more results remain.
     * 
     * @param response The expected oneboxResponse.
     * @param mixedResultList The mixedResultList list for choosing the best.
     * @param currentIdx The array of currentIdx in each ordered result list.
     * @param bestIdx The selected best result.
     * @param addedId The place ids used for deduping, they should be filled when the result is selected.
     * @param addedAddr The addresses used for deduping, they should be filled when the result is selected.
     * @param addedTags The tags of candidates, they should be filled when the result is selected.
     */
    private static void addResultItem(OneboxResponse response, List<Result> mixedResultList, int[] currentIdx, int bestIdx, Set<Object> addedId,
        Set<GeoCodedAddress> addedAddr, Set<TagCandidate> addedTags)
    {
        // Post-increment consumes the slot before any dedupe check, so a duplicate still advances
        // this list's cursor. Without that, a skipped duplicate would be offered again forever.
        int j = currentIdx[bestIdx]++;
        
        Result result = mixedResultList.get(bestIdx);
        if (result.getPlaceResponseWrapper() != null && result.getPlaceResponseWrapper().getResponse() != null
            && result.getPlaceResponseWrapper().getResponse().getPois() != null
            && j < result.getPlaceResponseWrapper().getResponse().getPois().size())
        {
            
            PlaceSearchResponse poiResponse = result.getPlaceResponseWrapper().getResponse();
            POI poi = poiResponse.getPois().get(j);
            
            // Ids are normalised through ExactPreferredUtils.getPoiId first, so two raw ids that
            // map to the same value count as one POI.
            if (!addedId.add(ExactPreferredUtils.getPoiId(poi.getId())))
            {
                return;
            }
            
            // A tag is recorded once, on the first result from that candidate that passes dedupe.
            if (!addedTags.contains(result.getTagCandidate()))
            {
                addedTags.add(result.getTagCandidate());
                response.addTagCandidateInUse(result.getTagCandidate());
            }
            response.getOneboxResults().add(ResultConverting.createPOI(poi));
            // The flag is sticky: it is set to true here and never cleared, so one list with more
            // results marks the whole response.
            if (poiResponse.hasMore())
            {
                response.setHasMore(true);
            }
            // Each POI added overwrites this flag, so the last POI added decides it.
            response.setPersonalized(poiResponse.isPersonalized());
        }
        else if (result.getGeocoderResponseWrapper() != null
            && result.getGeocoderResponseWrapper().getResponse() != null
            && result.getGeocoderResponseWrapper().getResponse().getAddresses() != null
            && j < result.getGeocoderResponseWrapper().getResponse().getAddresses().size())
        {
            GeoCodedAddress addr =
                result.getGeocoderResponseWrapper().getResponse().getAddresses().get(j);
            // Addresses are deduped twice: by equality in addedId and by GeoCodedAddressComparator
            // in addedAddr. Because of short-circuiting, addedAddr is only filled when the addedId
            // insert succeeds.
            if (!addedId.add(addr) || !addedAddr.add(addr))
            {
                return;
            }
            if (!addedTags.contains(result.getTagCandidate()))
            {
                addedTags.add(result.getTagCandidate());
                response.addTagCandidateInUse(result.getTagCandidate());
            }
            response.getOneboxResults().add(ResultConverting.createAddress(addr));
            if (result.getGeocoderResponseWrapper().getResponse().isHasMore())
            {
                response.setHasMore(true);
            }
        }
        else if (result.getSuggestions() != null && j < result.getSuggestions().size())
        {
            Suggestion suggestion = result.getSuggestions().get(j);
            POI place = suggestion.getPlace();
            GeoCodedAddress addr = suggestion.getAddress();
            // A place takes priority over an address in the same suggestion. With neither, nothing
            // is added, but the cursor has still moved.
            if (place != null)
            {
                if (!addedId.add(ExactPreferredUtils.getPoiId(place.getId())))
                {
                    return;
                }
                response.getOneboxResults().add(ResultConverting.createPOI(place, suggestion.getFeatures()));
            }
            else if (addr != null)
            {
                if (!addedId.add(addr) || !addedAddr.add(addr))
                {
                    return;
                }
                response.getOneboxResults().add(ResultConverting.createAddress(addr, suggestion.getFeatures()));
            }
            
            // This only says more suggestions follow j in this list, not that any of them will
            // survive dedupe.
            if (j < result.getSuggestions().size() - 1)
            {
                response.setHasMore(true);
            }
        }
    }
    
    /**
     * If there're any results remaining.
     * 
     * @param mixedResultList The list for choosing the best.
     * @param currentIdx The array of currentIdx in each ordered result list.
     * @return True If there exist at least one more result item, otherwise false.
     */
    private static boolean hasResult(List<Result> mixedResultList, int[] currentIdx)
    {
        for (int i = 0; i < currentIdx.length; i++)
        {
            // resultSize checks the sources in the same order as addResultItem: places, then
            // geocoder, then suggestions.
            if (currentIdx[i] < resultSize(mixedResultList.get(i)))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * The size of the result.
     * 
     * @param result
     * @return The number of items contained in the result.
     */
    private static int resultSize(Result result)
    {
        // A null result counts as an empty list.
        if (result == null)
        {
            return 0;
        }
        else if (result.getPlaceResponseWrapper() != null && result.getPlaceResponseWrapper().getResponse() != null
            && result.getPlaceResponseWrapper().getResponse().getPois() != null)
        {
            return result.getPlaceResponseWrapper().getResponse().getPois().size();
        }
        else if (result.getGeocoderResponseWrapper() != null && result.getGeocoderResponseWrapper().getResponse() != null
            && result.getGeocoderResponseWrapper().getResponse().getAddresses() != null)
        {
            return result.getGeocoderResponseWrapper().getResponse().getAddresses().size();
        }
        else if (result.getSuggestions() != null && !result.getSuggestions().isEmpty())
        {
            return result.getSuggestions().size();
        }
        return 0;
    }
    
    /**
     * Get the best result from the mixedResultList result.
     * For each list, take the item at its current index.
     * Choose the best one among all the lists.
     * 
     * @param mixedResultList The list
     * @param currentIdx The current idx list.
     */
    private static int getBestResultIdx(List<Result> mixedResultList, int[] currentIdx)
    {
        // This stays -1 when no list has a comparable head.
        int bestIdx = -1;
        OneboxResult best = null;
        Result bestResult = null;
        OneboxResult newResult = null;
        Result currentResult = null;
        boolean hasPoi = false;
        boolean hasAddr = false;
        for (int i = 0; i < currentIdx.length; i++)
        {
            currentResult = mixedResultList.get(i);
            // A POI list is only comparable when its tag carries a brand. A geocoder list is only
            // comparable when the brand is empty. Suggestions are checked whatever the tag.
            hasPoi =
                currentResult.getTagCandidate() != null && !currentResult.getTagCandidate().isBrandEmpty()
                    && currentResult.getPlaceResponseWrapper() != null
                    && currentResult.getPlaceResponseWrapper().getResponse() != null
                    && currentResult.getPlaceResponseWrapper().getResponse().getPois() != null
                    && currentIdx[i] < currentResult.getPlaceResponseWrapper().getResponse()
                        .getPois().size();
            hasAddr =
                currentResult.getTagCandidate() != null && currentResult.getTagCandidate().isBrandEmpty()
                    && currentResult.getGeocoderResponseWrapper() != null
                    && currentResult.getGeocoderResponseWrapper().getResponse() != null
                    && currentResult.getGeocoderResponseWrapper().getResponse().getAddresses() != null
                    && currentIdx[i] < currentResult.getGeocoderResponseWrapper().getResponse()
                        .getAddresses().size();
            
            boolean hasPOIFromSuggestion = hasPOIFromSuggestion(currentResult.getSuggestions(), currentIdx[i]);
            boolean hasAddressFromSuggestion = hasAddressFromSuggestion(currentResult.getSuggestions(), currentIdx[i]);
            
            if (!hasPoi && !hasAddr && !hasPOIFromSuggestion && !hasAddressFromSuggestion)
            {
                continue;
            }
            if (hasPoi)
            {
                newResult =
                    ResultConverting.createPOI(currentResult.getPlaceResponseWrapper()
                        .getResponse().getPois().get(currentIdx[i]));
            }
            else if (hasAddr)
            {
                newResult =
                    ResultConverting.createAddress(currentResult.getGeocoderResponseWrapper()
                        .getResponse().getAddresses().get(currentIdx[i]));
            }
            else if (hasPOIFromSuggestion)
            {
                newResult =
                    ResultConverting.createPOI(currentResult.getSuggestions().get(currentIdx[i]).getPlace(),
                        currentResult.getSuggestions().get(currentIdx[i]).getFeatures());
            }
            else if (hasAddressFromSuggestion)
            {
                newResult =
                    ResultConverting.createAddress(currentResult.getSuggestions().get(currentIdx[i]).getAddress(),
                        currentResult.getSuggestions().get(currentIdx[i]).getFeatures());
            }
            
            if (best == null)
            {
                best = newResult;
                bestIdx = i;
                bestResult = currentResult;
            }
            else
            {
                // The new item must be strictly better to replace the current best. On a tie, the
                // list with the lower index keeps the slot. The cursors are passed so the admin
                // comparison can decay by position.
                if (betterThan(newResult, best, currentResult.getTagCandidate(), bestResult.getTagCandidate(), currentIdx[i],
                    currentIdx[bestIdx]))
                {
                    best = newResult;
                    bestIdx = i;
                    bestResult = currentResult;
                }
            }
        }
        return bestIdx;
    }
    
    /**
     * If there exists address from suggestion list.
     * 
     * @param suggestions The list of suggestions.
     * @param index The index of suggestion to be checked.
     * @return True if the suggestion contains address.
     */
    private static boolean hasAddressFromSuggestion(List<Suggestion> suggestions, int index)
    {
        if (suggestions != null && index < suggestions.size())
        {
            return suggestions.get(index).getAddress() != null ? true : false;
        }
        return false;
    }
    
    /**
     * If there exists poi from suggestion list.
     * 
     * @param suggestions The list of suggestions.
     * @param index The index of suggestion to be checked.
     * @return True if the suggestion contains poi.
     */
    private static boolean hasPOIFromSuggestion(List<Suggestion> suggestions, int index)
    {
        if (suggestions != null && index < suggestions.size())
        {
            return suggestions.get(index).getPlace() != null ? true : false;
        }
        return false;
    }
    
    /**
     * If result a is better than result b or not, with both taken at index 0.
     * 
     * @param a The result item.
     * @param b The other result item.
     * @param aTag The TagCandidate used for getting place.
     * @param bTag The other TagCandidate used for getting place.
     * @return True If a is better. False otherwise.
     */
    public static boolean betterThan(OneboxResult a, OneboxResult b, TagCandidate aTag, TagCandidate bTag)
    {
        // Index 0 for both sides means the admin score is not decayed.
        return betterThan(a, b, aTag, bTag, 0, 0);
    }
    
    /**
     * Compare two items.
     * 
     * @param a First Item.
     * @param b The other item.
     * @param aTag The TagCandidate for get OneboxResult a.
     * @param bTag The TagCandidate for get OneboxResult b.
     * @param idxOfa The index of a.
     * @param idxOfb The index of b;
     * @return True If a is better. False otherwise.
     */
    public static boolean betterThan(OneboxResult a, OneboxResult b, TagCandidate aTag, TagCandidate bTag, int idxOfa,
        int idxOfb)
    {
        // rule 0: exact brand match
        if (OneboxConfig.preferNameExactTop())
        {
            // Exact pure-brand POIs win outright unless the other side is itself a pure brand or a
            // pure admin tag. A missing tag, as on a suggestion result, is neither.
            if (aTag != null && aTag.isPureBrand() && a.getPoi().getQuantizedRelevance() == Precision.Exact)
            {
                if (bTag == null || !bTag.isPureBrand() && !bTag.isPureAdmin())
                {
                    return true;
                }
            }
            if (bTag != null && bTag.isPureBrand() && b.getPoi().getQuantizedRelevance() == Precision.Exact)
            {
                if (aTag == null || !aTag.isPureBrand() && !aTag.isPureAdmin())
                {
                    return false;
                }
            }
        }
        
        Precision aPrecision = Precision.NoResult;
        Precision bPrecision = Precision.NoResult;
        Distance aDistance = Distance.NoResult;
        Distance bDistance = Distance.NoResult;
        Importance aImportance = Importance.NoResult;
        Importance bImportance = Importance.NoResult;
        boolean aAdmin = false;
        boolean bAdmin = false;
        
        // rule 1: if features are attached, use the scoring they provide
        if (a.getFeatures() != null)
        { // if calculated and attached, use it
            aPrecision = a.getFeatures().getPrecision();
            aDistance = a.getFeatures().getDistance();
            aImportance = a.getFeatures().getImportance();
        }
        else
        {
            if (a.getPoi() != null)
            { // poi
                aPrecision = a.getPoi().getQuantizedRelevance();
                aDistance = DistanceScorer.getInstance().getDistance(a.getPoi().getDistance4Ranking(), false);
                aImportance = a.getPoi().getQuantizedImportance();
            }
            else
            { // addr
                AddressType type = a.getAddress().getAddressType();
                // Anything other than a street or cross street counts as admin. POIs, and results
                // with attached features, always stay non-admin.
                aAdmin = !(AddressType.CROSS_STREET.equals(type) || AddressType.STREET.equals(type));
                aPrecision = a.getAddress().getPrecision(null);
                aDistance = DistanceScorer.getInstance().getDistance(a.getAddress().getDistance(), aAdmin);
                aImportance = a.getAddress().getImportance();
            }
        }
        if (b.getFeatures() != null)
        {
            bPrecision = b.getFeatures().getPrecision();
            bDistance = b.getFeatures().getDistance();
            bImportance = b.getFeatures().getImportance();
        }
        else
        {
            if (b.getPoi() != null)
            { // poi
                bPrecision = b.getPoi().getQuantizedRelevance();
                bDistance = DistanceScorer.getInstance().getDistance(b.getPoi().getDistance4Ranking(), false);
                bImportance = b.getPoi().getQuantizedImportance();
            }
            else
            { // address
                AddressType type = b.getAddress().getAddressType();
                bAdmin = !(AddressType.CROSS_STREET.equals(type) || AddressType.STREET.equals(type));
                bPrecision = b.getAddress().getPrecision(null);
                bDistance = DistanceScorer.getInstance().getDistance(b.getAddress().getDistance(), bAdmin);
                bImportance = b.getAddress().getImportance();
            }
        }
        
        // if both is admin (city/state) result:
        if (aAdmin && bAdmin)
        {
            // With two admin results, a never wins, so the earlier list keeps the slot.
            return false;
        }
        
        // exactly one of them is admin
        if (aAdmin && !bAdmin || !aAdmin && bAdmin)
        {
            return betterThan_OneIsAdmin(aPrecision, aDistance, aImportance, bPrecision, bDistance, bImportance,
                a, b, idxOfa, idxOfb);
        }
        
        // both is poi or address
        return betterThan(aPrecision, aDistance, aImportance, bPrecision, bDistance, bImportance, a, b, aAdmin, bAdmin,
            aTag, bTag);
    }
    
    /**
     * Compares two items when exactly one of them is an admin result.
     * It will compare by the combined score of precision, distance and importance, decayed by index, first.
     * If tied, then with Precision, and Importance.
     * Then with geo absolute distance.
     * 
     * @param aPrecision Precision for a.
     * @param aDistance Distance for a.
     * @param aImportance Importance for a.
     * @param bPrecision Precision for b.
     * @param bDistance Distance for b.
     * @param bImportance Importance for b.
     * @param a The First Item.
     * @param b The other Item.
     * @param idxOfa The index of a.
     * @param idxOfb The index of b.
     * @return True If a is better. False otherwise.
     */
    private static boolean betterThan_OneIsAdmin(Precision aPrecision, Distance aDistance, Importance aImportance,
        Precision bPrecision, Distance bDistance, Importance bImportance, OneboxResult a, OneboxResult b,
        int idxOfa, int idxOfb)
    {
        double aDistScore = (double) aPrecision.getScore() + aDistance.getScore() + aImportance.getScore();
        double bDistScore = (double) bPrecision.getScore() + bDistance.getScore() + bImportance.getScore();
        // Higher is better on this path. Each step down a list multiplies the score by 0.96; for
        // example, a sum of 10 at index 5 becomes 10 × 0.96^5 ≈ 8.15.
        aDistScore *= Math.pow(0.96, idxOfa);
        bDistScore *= Math.pow(0.96, idxOfb);
        
        if (OneboxConfig.preferExactAdmin())
        {
            // An exact admin address wins before any score is compared. Because a is checked
            // first, a wins when both qualify.
            if (aPrecision.equals(Precision.Exact) && a.getAddress() != null
                && AddressType.isAdmin(a.getAddress().getAddressType()))
            {
                return true;
            }
            if (bPrecision.equals(Precision.Exact) && b.getAddress() != null
                && AddressType.isAdmin(b.getAddress().getAddressType()))
            {
                return false;
            }
        }
        
        if (aDistScore > bDistScore)
        {
            return true;
        }
        else if (aDistScore < bDistScore)
        {
            return false;
        }
        
        if (aPrecision.better(bPrecision))
        {
            return true;
        }
        else if (bPrecision.better(aPrecision))
        {
            return false;
        }
        
        if (aImportance.better(bImportance))
        { // more important
            return true;
        }
        else if (bImportance.better(aImportance))
        { // more important
            return false;
        }
        
        double aAbsoluteDistance = getAbsoluteDistance(a);
        double bAbsoluteDistance = getAbsoluteDistance(b);
        // Double.MAX_VALUE marks a result with no location. The distance tie-break only applies
        // when both have one; otherwise b is kept.
        if (aAbsoluteDistance != Double.MAX_VALUE && bAbsoluteDistance != Double.MAX_VALUE)
        {
            if (aAbsoluteDistance < bAbsoluteDistance)
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * The absolute distance of this result, or Double.MAX_VALUE if it has none.
     * 
     * @param oneboxResult the result object.
     * @return the absolute distance from the current location.
     */
    private static double getAbsoluteDistance(OneboxResult oneboxResult)
    {
        double absoluteDistance = Double.MAX_VALUE;
        if (oneboxResult.getAddress() != null)
        {
            absoluteDistance = oneboxResult.getAddress().getDistance();
        }
        else if (oneboxResult.getPoi() != null)
        {
            absoluteDistance = oneboxResult.getPoi().getDistance();
        }
        return absoluteDistance;
    }
    
    /**
     * Compares two items when neither of them is an admin result, typically poi and address, or two poi items.
     * 
     * @param aPrecision Precision for a.
     * @param aDistance Distance for a.
     * @param aImportance Importance for a.
     * @param bPrecision Precision for b.
     * @param bDistance Distance for b.
     * @param bImportance Importance for b.
     * @param a The First Item.
     * @param b The other Item.
     * @param aAdmin If the a is admin.
     * @param bAdmin IF the b is admin.
     * @param aTag The TagCandidate used to get a.
     * @param bTag The TagCandidate used to get b.
     * @return True If a is better. False otherwise.
     */
    private static boolean betterThan(Precision aPrecision, Distance aDistance, Importance aImportance,
        Precision bPrecision, Distance bDistance, Importance bImportance, OneboxResult a, OneboxResult b,
        boolean aAdmin, boolean bAdmin, TagCandidate aTag, TagCandidate bTag)
    {
        double aAbsoluteDistance = Double.MAX_VALUE;
        double bAbsoluteDistance = Double.MAX_VALUE;
        
        // single token query boost for a good place
        // not applied in China & Taiwan
        if (!Region.is(Region.CN) && !Region.is(Region.TW) && ExactPreferredUtils.singleTokenGoodPOI(aPrecision, aTag, aDistance))
        {
            aPrecision = ExactPreferredUtils.increasePrecision(aPrecision);
        }
        if (!Region.is(Region.CN) && !Region.is(Region.TW) && ExactPreferredUtils.singleTokenGoodPOI(bPrecision, bTag, bDistance))
        {
            bPrecision = ExactPreferredUtils.increasePrecision(bPrecision);
        }
        
        // prefer more precise result (exact match)
        if (aPrecision.better(bPrecision))
        {
            return true;
        }
        else if (bPrecision.better(aPrecision))
        {
            return false;
        }
        
        // precision is equal
        // in China & Taiwan, break tie based on importance + distance
        // other regions compare importance first
        if (Region.is(Region.CN) || Region.is(Region.TW))
        {
            // Lower importance-weighted distance wins. If the condition fails, the comparison
            // falls through to the distance score below.
            if (aPrecision == Precision.Exact || aPrecision == Precision.MediumExact || aPrecision == bPrecision)
            {
                return (getDistanceImportanceScore(a) < getDistanceImportanceScore(b));
            }
        }
        else
        {
            if (aTag != null && bTag != null)
            {
                // both have tags: prefer the more important one
                // does not apply to China & Taiwan
                if (aImportance.better(bImportance))
                { // more important
                    return true;
                }
                
                if (bImportance.better(aImportance))
                { // more important
                    return false;
                }
            }
            else
            {
                // if one of them has no tag,
                // check if the distance is controlled to a medium/close enough
                // then choose the importance
                if (aTag == null)
                {
                    // When one side has no tag, importance only helps that tagless side, and only
                    // if it is at least MediumNear.
                    if (aDistance.betterOrEquals(Distance.MediumNear))
                    {
                        if (aImportance.better(bImportance))
                        {
                            return true;
                        }
                    }
                }
                else
                {
                    if (bDistance.betterOrEquals(Distance.MediumNear))
                    {
                        if (bImportance.better(aImportance))
                        {
                            return false;
                        }
                    }
                }
            }
        }
        
        // POIs use their ranking distance and addresses their plain distance. At this step a lower
        // DistanceScorer score wins, unlike the admin path, where a higher sum wins.
        aAbsoluteDistance = a.getPoi() != null ? a.getPoi().getDistance4Ranking() : a.getAddress().getDistance();
        bAbsoluteDistance = b.getPoi() != null ? b.getPoi().getDistance4Ranking() : b.getAddress().getDistance();
        double aScore = DistanceScorer.getInstance().score(aAbsoluteDistance, aAdmin);
        double bScore = DistanceScorer.getInstance().score(bAbsoluteDistance, bAdmin);
        if (aScore < bScore)
        {
            return true;
        }
        else if (aScore > bScore)
        {
            return false;
        }
        else
        {
            // NB. in China and Taiwan region, if scores are tie, select the closer one
            if (Region.is(Region.CN) || Region.is(Region.TW))
            {
                // On an equal score, a wins when it is not farther, including at equal distance.
                return aAbsoluteDistance <= bAbsoluteDistance ? true : false;
            }
            else
            {
                // Returning false keeps b, which was selected earlier.
                return false; // keep previous ranking
            }
        }
    }
    
    /**
     * Get the distance weighted by importance; lower is better.
     * 
     * @param result The result.
     * @return the importance-weighted distance score.
     */
    private static double getDistanceImportanceScore(OneboxResult result)
    {
        double distance = Double.MAX_VALUE;
        if (result.getPoi() != null)
        {
            distance = result.getPoi().getDistance4Ranking();
            // give priority to national place
            if (ArrayUtils.contains(result.getPoi().getImportances(), PoiImportance.NATIONAL)
                || ArrayUtils.contains(result.getPoi().getImportances(), PoiImportance.AIRPORT))
            {
                // National and airport POIs rank as distance 0, so they beat any finite distance.
                distance = 0 * distance;
            }
            else if (ArrayUtils.contains(result.getPoi().getImportances(), PoiImportance.POPULARCATEGORY))
            {
                // Popular-category POIs count at a quarter of their distance. For example, 8000
                // becomes 2000, which still loses to an address at 3000, scored as 1500.
                distance = 0.25 * distance;
            }
        }
        else if (result.getAddress() != null)
        {
            // Addresses count at half their distance.
            distance = result.getAddress().getDistance() * 0.5;
        }
        return distance;
    }
    
}
