/*
 * Reorders the candidate suggestions held in the context, in place, through a fixed chain of
 * passes. Features are generated for each item, the list is sorted with DistanceBandComparator,
 * and it is then spread across task types and across distance. Finally, selected items are moved
 * to the front. The later passes each pull items to the head, so their order decides precedence:
 * personalised items go first, nearby top admins are then put ahead of them, and important
 * airports are slotted in right after that leading run of admins.
 */
package com.fenvovel.onboard.onebox.unifiedautosuggest;

import com.fenvovel.onboard.commons.datatypes.ParserSource;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.unifiedautosuggest.config.AutosuggestConfig;
import com.fenvovel.onboard.search.wordsuggestion.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class RankingCommand
    extends AbstractCacheableCommand
{
    /**
     * Lists of this size or smaller are not diversified by type, and the exact-local search in
     * diversifyByDistance looks only at this many leading items.
     */
    private static final int RESULT_NUM_THRESHOLD = 5;

    /**
     * At most this many suggestions of one task type stay in the head block built by diversify.
     */
    private static final int MAX_NUM_IN_A_TYPE = 2;

    /**
     * 150 times the metres in a mile, about 241,401. getDistance values are compared against it
     * directly, so the two must share that unit.
     */
    private static final float FAR_DISTANCE = 150 * 1609.34F;

    /**
     * 25 miles in metres, about 40,234; a suggestion at or below this distance counts as local.
     */
    private static final float LOCAL_DISTANCE = 25 * 1609.34F;

    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
        throws SearchFlowException
    {
        List<Suggestion> suggestions = contextWrapper.getContext().getSuggestions();

        if (CollectionUtils.isEmpty(suggestions))
        {
            return;
        }

        createScoredSuggestions(suggestions);
        
        // Sorting happens after features are generated and before every pass below, so each pass
        // starts from the sorted order.
        Collections.sort(suggestions,new DistanceBandComparator());

        diversify(suggestions);

        diversifyByDistance(suggestions);

        boostP13NSuggestion(suggestions);

        String query = requestWrapper.getRequest().getQuery();
        boostNearByTopAdmin(query, suggestions);

        boostNearByImportantAirport(query, suggestions);
        
        // The list was reordered in place; storing it again keeps the context pointing at the
        // ranked list.
        contextWrapper.getContext().setSuggestions(suggestions);
    }

    /**
     * Moves each qualifying airport just behind the leading block of nearby top-admin suggestions.
     * Airports are handled from last to first and each is inserted at that boundary, so they keep
     * their relative order. With airports [p, q] and two leading admins, q goes to index 2 and
     * then p goes to index 2, giving admin, admin, p, q.
     */
    private void boostNearByImportantAirport(String query, List<Suggestion> suggestions)
    {
        if (! AutosuggestConfig.boostNearbyLandmarkAirport())
        {
            return ;
        }

        List<Suggestion> nearbyImportantAirports = getNearbyImportantAirport(query, suggestions);
        if (CollectionUtils.isNotEmpty(nearbyImportantAirports))
        {
            for (int i = nearbyImportantAirports.size() - 1; i >= 0; --i)
            {
                Suggestion airport = nearbyImportantAirports.get(i);
                int insertIndex = 0;
                // Finds the first position whose suggestion is not a top admin inside the nearby
                // radius. If every item qualifies, the index equals the list size and the airport
                // is appended.
                for (; insertIndex < suggestions.size(); ++insertIndex)
                {
                    Suggestion top = suggestions.get(insertIndex);
                    if (! top.isTopAdmin()
                        || ! (top.getDistance() < AutosuggestConfig.getNearbyTopAdminRadius()))
                    {
                        break;
                    }
                }

                suggestions.remove(airport);
                suggestions.add(insertIndex, airport);
            }
        }
    }

    /**
     * Collects the union of top-admin names from every top-admin suggestion inside the nearby
     * radius; these names are later matched against airport names.
     */
    private Set<String> getNearbyTopAdminNames(List<Suggestion> suggestions)
    {
        Set<String> nearbyTopAdminNames = new HashSet<>();
        for (Suggestion suggestion : suggestions)
        {
            if (suggestion.isTopAdmin()
                    && suggestion.getDistance() < AutosuggestConfig.getNearbyTopAdminRadius())
            {
                nearbyTopAdminNames.addAll(suggestion.getTopAdminNames());
            }
        }

        return nearbyTopAdminNames;
    }

    /**
     * Selects airport suggestions within the landmark-airport radius. An airport is added if one
     * of its names scores above 0.1 in a prefix match against the query, or if its airport names
     * contain a nearby top-admin name.
     */
    private List<Suggestion> getNearbyImportantAirport(String query,
        List<Suggestion> suggestions)
    {
        List<Suggestion> nearbyImportantAirport = new ArrayList<>();
        Set<String> topAdminNames = getNearbyTopAdminNames(suggestions);
        for (Suggestion suggestion : suggestions)
        {
            if (isNearbyImportantAirport(suggestion, topAdminNames)
                && suggestion.getDistance() < AutosuggestConfig.getNearbyLandmarkAirportRadius()) {
                Set<String> airportNames = suggestion.getAirportNames();
                for (String airportName : airportNames)
                {
                    double score = Util.calculatePrefixMatchScore(query, airportName);
                    if (score > 0.1)
                    {
                        nearbyImportantAirport.add(suggestion);
                        break;
                    }
                }

                if (containsTopAdminNameInName(airportNames, topAdminNames)) {
                    nearbyImportantAirport.add(suggestion);
                }
            }

        }

        return nearbyImportantAirport;
    }

    /**
     * Returns true as soon as any name contains any top-admin name as a substring; empty sets give
     * false, and StringUtils.contains gives false when either string is null.
     */
    private boolean containsTopAdminNameInName(Set<String> names, Set<String> topAdminNames)
    {
        for (String name : names)
        {
            for (String topAdminName : topAdminNames)
            {
                if (StringUtils.contains(name, topAdminName))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A suggestion qualifies if it is an airport and is either flagged as a landmark airport or
     * has a POI name that starts with or contains a nearby top-admin name.
     */
    private boolean isNearbyImportantAirport(Suggestion suggestion, Set<String> topAdminNames)
    {
        if (!suggestion.isAirport())
        {
            return false;
        }

        if (suggestion.isLandmarkAirport())
        {
            return true;
        }

        Set<String> poiNames = suggestion.getPoiNames();
        if (hasTopAdminNameAsPrefix(poiNames, topAdminNames))
        {
            return true;
        }

        if (containsTopAdminNameInName(poiNames, topAdminNames))
        {
            return true;
        }

        return false;
    }

    /**
     * Same scan as containsTopAdminNameInName, but it matches only at the start of each name.
     */
    private boolean hasTopAdminNameAsPrefix(Set<String> names, Set<String> topAdminNames)
    {
        for (String name : names)
        {
            for (String topAdminName : topAdminNames)
            {
                if (StringUtils.startsWith(name, topAdminName))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Moves nearby top admins whose names prefix-match the query to the front. Going from last to
     * first and inserting at index 0 keeps their relative order: for matches [x, y], y goes to 0
     * and then x goes to 0, giving x, y.
     */
    private void boostNearByTopAdmin(String query, List<Suggestion> suggestions)
    {
        if (!AutosuggestConfig.boostNearbyTopAdmin())
        {
            return;
        }

        List<Suggestion> nearbyTopAdmins = getNearbyTopAdmin(query, suggestions);
        if (CollectionUtils.isNotEmpty(nearbyTopAdmins))
        {
            for (int i = nearbyTopAdmins.size() - 1; i >= 0; --i)
            {
                Suggestion topAdmin = nearbyTopAdmins.get(i);

                suggestions.remove(topAdmin);

                suggestions.add(0, topAdmin);
            }
        }
    }

    /**
     * Only cities, localities and counties are checked, in that order of precedence; a top admin
     * that is none of these is skipped. A suggestion is added once, on the first of its names that
     * scores above 0.1.
     */
    private List<Suggestion> getNearbyTopAdmin(String query,
        List<Suggestion> suggestions)
    {
        List<Suggestion> nearbyTopAdmins = new ArrayList<>();

        for (Suggestion suggestion : suggestions)
        {
            if (suggestion.isTopAdmin()
                && suggestion.getDistance() < AutosuggestConfig
                    .getNearbyTopAdminRadius())
            {
                Set<String> names = null;
                if (suggestion.isCity())
                {
                    names = suggestion.getAllCityNames();
                }
                else if (suggestion.isLocality())
                {
                    names = suggestion.getAllLocalityNames();
                }
                else if (suggestion.isCounty())
                {
                    names = suggestion.getAllCountyNames();
                }

                if (null == names)
                {
                    continue;
                }

                for (String name : names)
                {
                    double score = Util.calculatePrefixMatchScore(query, name);
                    if (score > 0.1)
                    {
                        nearbyTopAdmins.add(suggestion);
                        break;
                    }
                }
            }
        }

        return nearbyTopAdmins;
    }


    /**
     * Lifts at most three personalised suggestions, the first three met in list order, to the
     * front and keeps their order: [a, p1, b, p2] becomes [p1, p2, a, b].
     */
    private void boostP13NSuggestion(List<Suggestion> suggestions)
    {
        List<Suggestion> rawP13nSuggestions = new ArrayList<>();
        for (Suggestion suggestion : suggestions)
        {
            if(suggestion.getParserSource() != null && suggestion.getParserSource().equals(ParserSource.P13N))
            {
                rawP13nSuggestions.add(suggestion);
            }
            // The check comes after the add, so the scan stops right after the third match.
            if(rawP13nSuggestions.size()>=3){
                break;
            }
        }

        for(Suggestion p13nSuggestion : rawP13nSuggestions){
            suggestions.remove(p13nSuggestion);
        }

        for (int i = rawP13nSuggestions.size()-1; i >=0 ;i--){
            suggestions.add(0,rawP13nSuggestions.get(i));
        }
    }

    /**
     * When all of the top three are far away and an exact-precision local suggestion is among the
     * first five, that suggestion moves to third place. It can only sit at index 3 or 4, so far,
     * far, far, local, x becomes far, far, local, far, x.
     */
    private void diversifyByDistance(List<Suggestion> suggestions)
    {
        // More than three items are needed so that index 2 is a valid target and a fourth item
        // exists to move.
        if (CollectionUtils.size(suggestions) <= 3)
        {
            return;
        }

        int maxNumConsideration = RESULT_NUM_THRESHOLD;

        int exactLocalIdx = -1;
        if (isTop3Faraway(suggestions) && hasExactLocallyInTopK(suggestions, maxNumConsideration))
        {
            exactLocalIdx = getExactLocalIdx(suggestions, maxNumConsideration);

            Suggestion localSuggestion = suggestions.remove(exactLocalIdx);

            suggestions.add(2, localSuggestion);
        }
    }

    private boolean hasExactLocallyInTopK(List<Suggestion> suggestions, int k)
    {
        int exactLocalIdx = getExactLocalIdx(suggestions, k);

        return exactLocalIdx >= 0;
    }

    /**
     * Returns the index of the first suggestion among the first k that is within LOCAL_DISTANCE
     * and has Exact precision, or -1 if there is none.
     */
    private int getExactLocalIdx(List<Suggestion> suggestions, int k)
    {
        int exactLocalIdx = -1;
        int maxNumConsideration = k;
        for (int i = 0; i < suggestions.size(); ++i)
        {
            if (i < maxNumConsideration)
            {
                Suggestion suggestion = suggestions.get(i);
                if (suggestion.getDistance() <= LOCAL_DISTANCE)
                {
                    if (suggestion.getFeatures().getPrecision() == Precision.Exact)
                    {
                        exactLocalIdx = i;
                        break;
                    }
                }
            }
            else
            {
                break;
            }
        }

        return exactLocalIdx;
    }
    
    /**
     * Returns true when each of the first three items is at least FAR_DISTANCE away; a list
     * shorter than three is checked only over the items it has.
     */
    private boolean isTop3Faraway(List<Suggestion> suggestions)
    {
        boolean farDistanceWithTop3 = true;
        for (int i = 0; i < 3 && i < suggestions.size(); ++i)
        {
            if (suggestions.get(i).getDistance() < FAR_DISTANCE)
            {
                farDistanceWithTop3 = false;
                break;
            }
        }
        
        return farDistanceWithTop3;
    }

    /**
     * A stable split by task type: the first two items of each type form a head block, and the
     * rest follow, both parts in their original order. Types A, A, A, B, A, C become A, A, B, C,
     * A, A. Because the type is a map key, a null type counts as a type of its own.
     */
    private void diversify(List<Suggestion> suggestions)
    {
        if (CollectionUtils.size(suggestions) <= RESULT_NUM_THRESHOLD)
        {
            return;
        }

        List<Suggestion> BucketHead = new ArrayList<>();
        List<Suggestion> outer = new ArrayList<>();
        Map<Object,Integer> numOfTypesInList = new HashMap<>();
        for (Suggestion suggestion : suggestions){
            Integer numbers = numOfTypesInList.get(suggestion.getTaskType());
            if(numbers == null){
                numOfTypesInList.put(suggestion.getTaskType(),1);
                BucketHead.add(suggestion);
            }else if(numbers<MAX_NUM_IN_A_TYPE){
                numOfTypesInList.put(suggestion.getTaskType(),numbers+1);

                BucketHead.add(suggestion);
            }
            else{
                outer.add(suggestion);
            }
        }

        suggestions.clear();

        suggestions.addAll(BucketHead);
        suggestions.addAll(outer);
    }




    /**
     * Calls FeatureUtils.generateFeatures on each suggestion before the list is sorted.
     */
    private void createScoredSuggestions(List<Suggestion> suggestions)
    {
        if (CollectionUtils.isEmpty(suggestions))
        {
            return;
        }

        for (Suggestion suggestion : suggestions)
        {
            FeatureUtils.generateFeatures(suggestion);
        }
    }
}
