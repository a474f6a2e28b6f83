/*
 * Chooses which place suggestions to keep and tags each kept one with a task type, or, for
 * category results, an importance level. selectSuggestionList first sorts candidates by distance
 * and kind through addProminentPois. Only when the query is longer than two characters and fewer
 * than three were kept does it widen the search, in a fixed order: adaptive radius, national
 * landmarks in the request's country and then the context's other countries, far-away places by
 * country, far-away popular places, and landmark name prefix matching. Every step appends to one
 * shared selected list, which later steps use both to skip chosen candidates and to decide whether
 * to stop. selectCategoryPlaceSuggestionList takes a shorter path: nearby places, then the
 * adaptive radius, each given an importance.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.commons;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.commons.knowledge.InsensitiveCategoryHelper;
import com.fenvovel.onboard.commons.utils.Doc2PoiHelper;
import com.fenvovel.onboard.search.autosuggest.datatypes.Component;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.onebox.aggregation.Importance;
import com.fenvovel.onboard.search.places.config.AdaptiveRadiusConfig;
import com.fenvovel.onboard.search.places.config.PlaceRadiusConfig;
import com.fenvovel.onboard.search.unifiedautosuggest.places.policy.PlaceSuggestionCommandPolicy;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedQueryHelper;
import com.fenvovel.onboard.search.wordsuggestion.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class AdaptivePlaceSugSelector {
    /**
     * Stop threshold for the widening steps: with a value of 1, once the other-country landmark
     * step has run, any non-empty selection ends the search.
     */
    private static final int LANDMARK_AMBIGUITY_NUM = 1;
    private static final int POPULAR_POI_AMBIGUITY_NUM = 3;
    /**
     * Selection size that counts as enough: below it the widening steps run, and a single-term
     * country lookup with more than this many matches is cut down to one.
     */
    private static final int ENOUGH_DOC_NUM = 3;
    /**
     * Checked by includeFarawayPopularPlace against the whole selected list, so that method adds
     * at most one candidate per call.
     */
    private static final int FAR_AWAY_POPULAR_POI_LIMIT = 1;
    /**
     * Number of distinct countries includeFarawayPlace may draw candidates from before it stops.
     */
    private static final int FAR_AWAY_POI_COUNTRY_LIMIT = 1;
    private static final int FAR_AWAY_UNIQUE_POI_COUNT = 1;
    private static final int MIN_QUERY_LENGTH_FOR_NAME_MATCHING = 3;
    /**
     * Lowest prefix match score at which a landmark name counts as matching the query.
     */
    private static final double PREFIX_NAME_MATCH_SCORE = 0.6d;
    /**
     * Distance limits for landmarks by their highest importance level, chosen in
     * getMaxDistanceByImportance and compared against the suggestion's distance.
     */
    private static final double NATIONAL_MAX_RADIUS_IN_METER = 804500.00d;
    private static final double STATE_MAX_RADIUS_IN_METER = 482700.00d;
    private static final double CITY_MAX_RADIUS_IN_METER = 160900.00d;
    
    
    /**
     * Same as the four-argument overload with no tagged query; in selectFarawayPopularPlace a null
     * query always takes the includeFarawayPopularPlace branch.
     */
    public static List<Suggestion> selectSuggestionList(SuggestionRequest sugReq, SuggestionContext context, List<Suggestion> sugPlaceList) {
        return selectSuggestionList(sugReq, context, sugPlaceList, null);
    }
    
    /**
     * Keeps nearby places first, in input order, then adds further places that fall within their
     * adaptive radius; only importances are set here, not task types.
     */
    public static List<Suggestion> selectCategoryPlaceSuggestionList(SuggestionRequest sugReq, SuggestionContext context, List<Suggestion> sugPlaceList) {
        if(CollectionUtils.isEmpty(sugPlaceList)) {
            return Collections.emptyList();
        }
        List<Suggestion> selectedSugPlaceList = new ArrayList<Suggestion>(sugPlaceList.size());
        for(Suggestion sug : sugPlaceList) {
            // Nearby cutoff: the radius config is scaled by 1000 to the distance unit, the same
            // test isLocal uses.
            if(sug.getDistance() <= PlaceRadiusConfig.NEARBY_MAX_RADIUS * 1000) {
                setCategoryPlaceSugImportance(sug);
                selectedSugPlaceList.add(sug);
            }
        }
        // Runs after the nearby pass so that its contains check skips places already kept.
        selectCategoryPlaceSugsWithinAdaptiveRadius(sugPlaceList, selectedSugPlaceList);
        return selectedSugPlaceList;
    }
    
    /**
     * Picks the highest level that applies, national before landmark before prominent; a place
     * matching none keeps whatever importance it already had.
     */
    private static void setCategoryPlaceSugImportance(Suggestion sugPlace) {
        if(PoiImportance.isNational(sugPlace.getPlace().getImportances())) {
            sugPlace.getFeatures().setImportance(Importance.Important);
        } else if(PoiImportance.isLandmark(sugPlace.getPlace().getImportances())) {
            sugPlace.getFeatures().setImportance(Importance.MediumImportant);
        }  else if(isProminentPOI(sugPlace)){
            sugPlace.getFeatures().setImportance(Importance.LessImportant);
        }
    }
    
    /**
     * Select categoryPlaceSug within adaptive radius.
     * 
     * @param sugPlaceList
     * @param selectedSugPlaceList
     */
    private static void selectCategoryPlaceSugsWithinAdaptiveRadius(List<Suggestion> sugPlaceList, List<Suggestion> selectedSugPlaceList) {
        // Each unselected place gets two chances: a landmark-importance place within its
        // importance radius (strict less-than), and otherwise any place within its category radius
        // (less-than-or-equal). A landmark too far for its importance radius still falls through
        // to the category check.
        for(Suggestion sugPlace : sugPlaceList) {
            if(selectedSugPlaceList.contains(sugPlace)) {
                continue;
            }
            if(PoiImportance.hasImportance(PoiImportance.LANDMARK_IMPORTANCE_LIST, sugPlace.getPlace().getImportances())) {
                double radiusByImportance = getMaxDistanceByImportance(sugPlace.getPlace().getImportances());
                if(sugPlace.getDistance() < radiusByImportance) {
                    setCategoryPlaceSugImportance(sugPlace);
                    selectedSugPlaceList.add(sugPlace);
                    continue;
                }
            }
            double radiusByCategory = getMaxRadiusByCategory(sugPlace);
            if(sugPlace.getDistance() <= radiusByCategory) {
                setCategoryPlaceSugImportance(sugPlace);
                selectedSugPlaceList.add(sugPlace);
            }
        }
    }
    
    /**
     * Collect local places and far-away airports, parent POIs first.
     * @param sugReq
     * @param context
     * @param sugPlaceList
     * @param ftQuery
     * @return
     */
    private static List<Suggestion> addProminentPois(SuggestionRequest sugReq, SuggestionContext context, List<Suggestion> sugPlaceList, FieldTaggedQuery ftQuery) {
        List<Suggestion> selectedDocSuggestionList = new ArrayList<Suggestion>(sugPlaceList.size());
        List<Suggestion> localLandmark = new ArrayList<Suggestion>();
        List<Suggestion> localPopularPOI = new ArrayList<Suggestion>();
        List<Suggestion> localNonPopularPlace = new ArrayList<Suggestion>();

        List<Suggestion> localAirport = new ArrayList<Suggestion>();
        List<Suggestion> airport = new ArrayList<Suggestion>();
        
        // Each suggestion lands in at most one bucket: a local place is a landmark, else a
        // prominent POI, else an airport, else a plain local place, so a local airport that is
        // also a landmark is tagged LANDMARK_LOCAL. A non-local place is kept only if it is an
        // airport.
        for(Suggestion sug : sugPlaceList) {
            if(isLocal(sug)) {
                if(isLandmark(sug)) {
                    sug.setTaskType(TaskType.LANDMARK_LOCAL);
                    localLandmark.add(sug);
                } else if(isProminentPOI(sug)) {
                    sug.setTaskType(TaskType.NEARBY_POPULAR_POI);
                    localPopularPOI.add(sug);
                } else {
                    if(isAirport(sug)) {
                        sug.setTaskType(TaskType.AIRPORT_LOCAL);
                        localAirport.add(sug);
                    } else {
                        sug.setTaskType(TaskType.BRAND_LOCAL);
                        localNonPopularPlace.add(sug);
                    }
                    
                }
            } else {
                if(isAirport(sug)) {
                    airport.add(sug);
                    sug.setTaskType(TaskType.LANDMARK_GLOBAL);
                } 
            }
        }
        
        // Top-level parent POIs of every bucket come first, bucket by bucket, then addSugs appends
        // the rest in the same bucket order, skipping those already added. Example: local
        // landmarks [L1, L2 parent] and far airports [X parent] give [L2, X, L1].
        addParentSugs(selectedDocSuggestionList, localAirport);
        addParentSugs(selectedDocSuggestionList, localLandmark);
        addParentSugs(selectedDocSuggestionList, localPopularPOI);
        addParentSugs(selectedDocSuggestionList, localNonPopularPlace);
        addParentSugs(selectedDocSuggestionList, airport);
        
        addSugs(selectedDocSuggestionList, localAirport);
        addSugs(selectedDocSuggestionList, localLandmark);
        addSugs(selectedDocSuggestionList, localPopularPOI);
        addSugs(selectedDocSuggestionList, localNonPopularPlace);
        addSugs(selectedDocSuggestionList, airport);
        
        return selectedDocSuggestionList;
    }

    public static List<Suggestion> selectSuggestionList(SuggestionRequest sugReq, SuggestionContext context, List<Suggestion> sugPlaceList, FieldTaggedQuery ftQuery) {
        if(CollectionUtils.isEmpty(sugPlaceList)) {
            return Collections.emptyList();
        }
        List<Suggestion> selectedDocSuggestionList = addProminentPois(sugReq, context, sugPlaceList, ftQuery);
        // Widening runs only for queries longer than two characters, measured untrimmed, when the
        // local pass kept fewer than three; otherwise the local result is returned as is.
        if(sugReq.getQuery().length() > 2 && selectedDocSuggestionList.size() < ENOUGH_DOC_NUM) {
            selectSugsWithinAdaptiveRadius(sugPlaceList, selectedDocSuggestionList);
            ACCountry lastACCountry = null;
            if(sugReq.getLocationContext() != null && sugReq.getLocationContext().getAcCountry() != null) {
                lastACCountry = sugReq.getLocationContext().getAcCountry();
            }
            
            // Distinct context countries other than the request's own country, which is compared
            // by reference; with no request country every context country is kept.
            List<ACCountry> otherCountryList = new ArrayList<ACCountry>();
            List<ACCountry> countryList = context.getCountries(); 
            if(countryList != null) {
                for(ACCountry country: countryList) {
                    if(!otherCountryList.contains(country) && country != lastACCountry) {
                        otherCountryList.add(country);
                    }
                }
            }

            List<String> countryCodeList = new ArrayList<String>();
            if(lastACCountry != null) {
                // getLandmarkPOIsInCountry only collects unselected candidates; they are appended
                // to the selection here.
                selectedDocSuggestionList.addAll(getLandmarkPOIsInCountry(sugReq, context, sugPlaceList, selectedDocSuggestionList, Arrays.asList(lastACCountry), PoiImportance.NATIONAL_LANDMARK_IMPORTANCE_LIST));
            }
            // After the home-country landmarks the bar is three, but after the other-country
            // landmarks it drops to one, so from that point any selection at all ends the search.
            if(selectedDocSuggestionList.size() >= ENOUGH_DOC_NUM) {
                return selectedDocSuggestionList;
            }
            if(CollectionUtils.isNotEmpty(otherCountryList)) {
                selectedDocSuggestionList.addAll(getLandmarkPOIsInCountry(sugReq, context, sugPlaceList, selectedDocSuggestionList, otherCountryList, PoiImportance.NATIONAL_LANDMARK_IMPORTANCE_LIST));
            }
            if(selectedDocSuggestionList.size() >= LANDMARK_AMBIGUITY_NUM) {
                return selectedDocSuggestionList;
            }
            
            //stop if there are already at least 3 local place suggestions
            if(hasLocalPlaceSug(sugReq, context)) {
                return selectedDocSuggestionList;
            }
            
            // Reached only when nothing is selected yet and the places component holds fewer than
            // three local-task results; the home-country far-away step also needs a request
            // country and a multi-term query.
            if(lastACCountry != null && context.getDictBasedQueryUnderstanding().hasMultipleTerm()) {
                selectFarawayPlaceByCountry(sugReq, context, sugPlaceList, selectedDocSuggestionList, Arrays.asList(lastACCountry), ftQuery);
            }
            if(selectedDocSuggestionList.size() >= LANDMARK_AMBIGUITY_NUM) {
                return selectedDocSuggestionList;
            }
            if(CollectionUtils.isNotEmpty(otherCountryList)) {
                selectFarawayPlaceByCountry(sugReq, context, sugPlaceList, selectedDocSuggestionList, otherCountryList, ftQuery);
            }
            if(selectedDocSuggestionList.size() >= LANDMARK_AMBIGUITY_NUM) {
                return selectedDocSuggestionList;
            }
            // Last resort over the whole candidate list; name matching then runs whatever this
            // step added.
            selectFarawayPopularPlace(sugReq, context, sugPlaceList, selectedDocSuggestionList, ftQuery);
            
            selectByNameMatching(sugReq, context, sugPlaceList, selectedDocSuggestionList);
        }
        return selectedDocSuggestionList;
    }

    /**
     * Select place by name prefix matching
     * @param sugReq
     * @param context
     * @param sugPlaceList
     * @param selectedDocSuggestionList
     */
    private static void selectByNameMatching(SuggestionRequest sugReq, SuggestionContext context, List<Suggestion> sugPlaceList, List<Suggestion> selectedDocSuggestionList) {
        // The length check uses the untrimmed query, while matching uses the trimmed one.
        if(sugReq.getQuery().length() < MIN_QUERY_LENGTH_FOR_NAME_MATCHING) {
            return;
        }
        String query = StringUtils.trim(sugReq.getQuery());
        for(Suggestion sugPlace: sugPlaceList) {
            // Only candidates with a place and a landmark importance are tested against their
            // names, and each match gets its task type from setTaskType.
            if(null != sugPlace && sugPlace.getPlace()!=null) {
                if(PoiImportance.isLandmark(sugPlace.getPlace().getImportances()) && nameMatch(query, sugPlace)){
                    setTaskType(sugPlace);
                    selectedDocSuggestionList.add(sugPlace);
                }
            }
        }
    }

    /**
     * True as soon as any non-empty name from the place document reaches the prefix threshold;
     * false when none does, including when there are no names.
     */
    private static boolean nameMatch(String query, Suggestion sugPlace) {
        Set<String> allNames = new Doc2PoiHelper().getAllNamesForRanking(sugPlace.getPlace().getDocument());
        for(String name: allNames) {
            if(StringUtils.isEmpty(name)) {
                continue;
            }
            double prefixScore = Util.calculatePrefixMatchScore(query, name);
            if(prefixScore >= PREFIX_NAME_MATCH_SCORE) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Select POIs located in the given countries.
     * The candidates are POIs other than the selected POIs
     * 
     * 
     * @param sugReq
     * @param context
     * @param sugPlaceList
     * @param selectedDocSuggestionList
     * @param countryList
     * @param ftQuery
     */
    public static void selectFarawayPlaceByCountry(SuggestionRequest sugReq, SuggestionContext context, List<Suggestion> sugPlaceList, List<Suggestion> selectedDocSuggestionList, List<ACCountry> countryList, FieldTaggedQuery ftQuery) {
        // Two phases over the given countries: prominent POIs first, then every other place there.
        // The second lookup runs after the first phase's additions, so those are excluded from it.
        List<Suggestion> faraWayProminentPOIList = getProminentPOIsInCountry(sugReq, context, sugPlaceList, selectedDocSuggestionList, countryList);
        // With an admin tag in the query each phase's candidates are all appended; otherwise they
        // are filtered through selectFarawayPopularPlace.
        if(TaggedQueryHelper.containsAdmin(ftQuery)) {
            selectedDocSuggestionList.addAll(faraWayProminentPOIList);
        } else {
            selectFarawayPopularPlace(sugReq, context, faraWayProminentPOIList, selectedDocSuggestionList, ftQuery);
        }
        
        List<Suggestion> candidates = getPOIsInCountry(sugReq, context, sugPlaceList, selectedDocSuggestionList, countryList);
        if(TaggedQueryHelper.containsAdmin(ftQuery)) {
            selectedDocSuggestionList.addAll(candidates);
        } else {
            selectFarawayPopularPlace(sugReq, context, candidates, selectedDocSuggestionList, ftQuery);
        }
    }
    
    /**
     * Select far-away popular place for admin + poi query.
     * Return far-away top place for admin + address query.
     */
    public static void selectFarawayPopularPlace(SuggestionRequest sugReq, SuggestionContext context, List<Suggestion> sugPlaceList, List<Suggestion> selectedDocSuggestionList, FieldTaggedQuery ftQuery) {
        // Does nothing for single-term queries.
        if(context.getDictBasedQueryUnderstanding().hasMultipleTerm()) {
            // With more than one field tag the country-limited includeFarawayPlace is used, though
            // for a local query only when there is at most one candidate; with no tagged query or
            // a single tag, includeFarawayPopularPlace adds at most one place.
            if(ftQuery != null && ftQuery.getFieldTagList().size() > 1) {
                if(!ftQuery.isLocal() || sugPlaceList.size() <= 1) {
                    includeFarawayPlace(sugReq, context, selectedDocSuggestionList, sugPlaceList);
                }
            } else {
                includeFarawayPopularPlace(sugReq, context, selectedDocSuggestionList, sugPlaceList);
            }
        }
    }

    /**
     * Select suggestion within adaptive radius.
     * 
     * @param sugPlaceList
     * @param selectedDocSuggestionList
     */
    private static void selectSugsWithinAdaptiveRadius(List<Suggestion> sugPlaceList, List<Suggestion> selectedDocSuggestionList) {
        // Same two-chance test as the category variant, but it sets task types instead of
        // importances: LANDMARK_GLOBAL for the importance-radius case, and NEARBY_POPULAR_POI or
        // BRAND_LOCAL for the category-radius case.
        for(Suggestion sugPlace : sugPlaceList) {
            if(selectedDocSuggestionList.contains(sugPlace)) {
                continue;
            }
            if(PoiImportance.hasImportance(PoiImportance.LANDMARK_IMPORTANCE_LIST, sugPlace.getPlace().getImportances())) {
                double radiusByImportance = getMaxDistanceByImportance(sugPlace.getPlace().getImportances());
                if(sugPlace.getDistance() < radiusByImportance) {
                    selectedDocSuggestionList.add(sugPlace);
                    sugPlace.setTaskType(TaskType.LANDMARK_GLOBAL);
                    continue;
                }
            }
            double radiusByCategory = getMaxRadiusByCategory(sugPlace);
            if(sugPlace.getDistance() <= radiusByCategory) {
                if(isProminentPOI(sugPlace)) {
                    sugPlace.setTaskType(TaskType.NEARBY_POPULAR_POI);
                } else {
                    sugPlace.setTaskType(TaskType.BRAND_LOCAL);
                }
                selectedDocSuggestionList.add(sugPlace);
            }
        }
    }
    
    /**
     * Gets the max adaptive radius of the place's categories.
     * 
     * @param sugPlace
     */
    private static double getMaxRadiusByCategory(Suggestion sugPlace) {
        // A place without categories gets radius 0, so it passes the category check only at
        // distance 0 or less.
        if(sugPlace.getPlace().getCategoryIds() == null || sugPlace.getPlace().getCategoryIds().length == 0) {
            return 0;
        }
        List<Integer> categoryIdList = new ArrayList<Integer>();
        for(int categoryId : sugPlace.getPlace().getCategoryIds()) {
            categoryIdList.add(categoryId);
        }
        // The config gives one radius in kilometres for the whole category list, and multiplying
        // by 1000 converts it; for example 2.5 becomes 2500.
        return AdaptiveRadiusConfig.getInstance().getMaxSecondRadiusInKM(categoryIdList) * 1000;
    }

    /**
     * Gets the max distance by importance.
     * 
     * @param importances
     * @return
     */
    private static double getMaxDistanceByImportance(PoiImportance[] importances) {
        // Three passes give national priority over state over city regardless of array order; for
        // example [CITY, STATE] yields the state radius. Null or none of the three yields 0, which
        // the callers' strict less-than check cannot pass for a non-negative distance.
        if(importances != null) {
            for(PoiImportance poiImportance : importances) {
                if(PoiImportance.NATIONAL.equals(poiImportance)) {
                    return NATIONAL_MAX_RADIUS_IN_METER;
                }
            }
            
            for(PoiImportance poiImportance : importances) {
                if(PoiImportance.STATE.equals(poiImportance)) {
                    return STATE_MAX_RADIUS_IN_METER;
                }
            }
            
            for(PoiImportance poiImportance : importances) {
                if(PoiImportance.CITY.equals(poiImportance)) {
                    return CITY_MAX_RADIUS_IN_METER;
                }
            }
        }
        return 0;
    }

    /**
     * If the POI is within the nearby radius.
     * 
     * @param sugPlace
     * @return
     */
    private static boolean isLocal(Suggestion sugPlace) {
        if(sugPlace.getDistance() <= PlaceRadiusConfig.NEARBY_MAX_RADIUS * 1000) {
            return true;
        }
        return false;
    }
    
    private static boolean isLandmark(Suggestion sugPlace) {
        return PoiImportance.isLandmark(sugPlace.getPlace().getImportances());
    }
    
    /**
     * An airport is recognised either by its importance or by a non-empty airport code.
     */
    private static boolean isAirport(Suggestion sugPlace) {
        if(PoiImportance.isAirport(sugPlace.getPlace().getImportances())) {
            return true;
        } 
        if(StringUtils.isNotEmpty(sugPlace.getPlace().getAirportCode())) {
            return true;
        }
        return false;
    }
    
    /**
     * Needs a popular-category importance, and a place in the park category never counts even when
     * it has one.
     */
    private static boolean isProminentPOI(Suggestion sugPlace) {
        if(!hasImportance(PoiImportance.POPULARCATEGORY_IMPORTANCE_LIST, sugPlace.getPlace().getImportances())) {
            return false;
        }
        if(sugPlace.getPlace().getCategoryIds() != null) {
            for(int categoryId: sugPlace.getPlace().getCategoryIds()) {
                if(categoryId == InsensitiveCategoryHelper.PARK_CATEGORY) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Adds only top-level parent POIs and does not check for duplicates, so it runs before
     * addSugs, whose contains check then skips what it added.
     */
    private static void addParentSugs(List<Suggestion> sugs, List<Suggestion> newSugs) {
        for(Suggestion sug: newSugs) {
            if(isParentPOI(sug.getPlace())){
                sugs.add(sug);
            } 
        }
    }
    
    /**
     * Appends in order, skipping suggestions already present by equals; each added item costs a
     * scan of the list.
     */
    private static void addSugs(List<Suggestion> sugs, List<Suggestion> newSugs) {
        for(Suggestion sug: newSugs) {
            if(!sugs.contains(sug)) {
                sugs.add(sug);
            }
        }
    }
    
    private static List<Suggestion> getLandmarkPOIsInCountry(SuggestionRequest sugReq, SuggestionContext context, List<Suggestion> sugPlaceList, List<Suggestion> selectedDocSuggestionList, List<ACCountry> countryList, List<PoiImportance> pImportances) {
        List<Suggestion> countryLandmarkList = new ArrayList<Suggestion>();
        if(CollectionUtils.isNotEmpty(countryList)) {
            for(Suggestion sug : sugPlaceList) {
                // A candidate must be unselected, lie in one of the countries after its country
                // code is parsed, and hold an importance from the given list; its task type is set
                // at once, even if it is dropped below.
                if(!selectedDocSuggestionList.contains(sug) && countryList.contains(ACCountry.parseBasicCountry(sug.getPlace().getCountry()))) {
                    if(hasImportance(pImportances, sug.getPlace().getImportances())) {
                        countryLandmarkList.add(sug);
                        setTaskType(sug);
                    }
                }
            }
        }
        // Multi-term queries, and single-term queries with at most three matches, keep every
        // match; a single-term query with more than three keeps only one, preferring a parent.
        // Example: five matches with the third a parent yields [third].
        if(context.getDictBasedQueryUnderstanding().hasMultipleTerm() || countryLandmarkList.size() <= ENOUGH_DOC_NUM) {
            return countryLandmarkList;
        }

        if(countryLandmarkList.size() > LANDMARK_AMBIGUITY_NUM){
            countryLandmarkList = preferParentPois(countryLandmarkList);
        }
        
        return countryLandmarkList;
    }
    
    /*
     * if query is single term and more than 3 prominent POIs are in the given countries,
     * keep only one of them, preferring a parent POI
     */
    private static List<Suggestion> getProminentPOIsInCountry(SuggestionRequest sugReq, SuggestionContext context, List<Suggestion> sugPlaceList, List<Suggestion> selectedDocSuggestionList, List<ACCountry> countryList) {
        List<Suggestion> countryPOIList = new ArrayList<Suggestion>();
        if(CollectionUtils.isNotEmpty(countryList)) {
            for(Suggestion sug : sugPlaceList) {
                if(!selectedDocSuggestionList.contains(sug) && countryList.contains(ACCountry.parseBasicCountry(sug.getPlace().getCountry()))) {
                    if(isProminentPOI(sug)){
                        countryPOIList.add(sug);
                        setTaskType(sug);
                    }
                }
            }
        }
        if(context.getDictBasedQueryUnderstanding().hasMultipleTerm() || countryPOIList.size() <= ENOUGH_DOC_NUM) {
            return countryPOIList;
        }

        if(countryPOIList.size() > LANDMARK_AMBIGUITY_NUM){
            countryPOIList = preferParentPois(countryPOIList);
        }
        
        return countryPOIList;
    }
    
    /**
     * Returns a one-element list: the first top-level parent POI, or else the first suggestion.
     * The input must not be empty, which callers ensure by calling it only with more than three
     * items.
     */
    private static List<Suggestion> preferParentPois(List<Suggestion> docSugs) {
        List<Suggestion> chainPOIList = new ArrayList<Suggestion>();
        for(Suggestion sug: docSugs) {
            if(isParentPOI(sug.getPlace())){
                chainPOIList.add(sug);
                return chainPOIList;
            } 
        }
        chainPOIList.add(docSugs.get(0));
        return chainPOIList;
    }
    
    /**
     * Takes every unselected place in the countries, with no importance check, and tags each
     * BRAND_GLOBAL; the include methods may later overwrite that tag through setTaskType.
     */
    private static List<Suggestion> getPOIsInCountry(SuggestionRequest sugReq, SuggestionContext context, List<Suggestion> sugPlaceList, List<Suggestion> selectedDocSuggestionList, List<ACCountry> countryList) {
        List<Suggestion> countryPOIList = new ArrayList<Suggestion>();
        if(CollectionUtils.isNotEmpty(countryList)) {
            for(Suggestion sug : sugPlaceList) {
                if(!selectedDocSuggestionList.contains(sug) && countryList.contains(ACCountry.parseBasicCountry(sug.getPlace().getCountry()))) {
                    sug.setTaskType(TaskType.BRAND_GLOBAL);
                    countryPOIList.add(sug);
                }
            }
        }
        return countryPOIList;
    }

    /**
     * Top-level parent: parent importance and no parent ids of its own.
     */
    private static boolean isParentPOI(POI poi) {
        if(PoiImportance.isParent(poi.getImportances())) {
            if(poi.getParentIds() == null || poi.getParentIds().length == 0){
                return true;
            }
        } 
        return false;
    }
    
    private static boolean hasImportance(List<PoiImportance> importanceList,
            PoiImportance[] importances) {
    	return PoiImportance.hasImportance(importanceList, importances);
    }


    /**
     * Acts only for multi-term queries with at most three candidates. Because the limit is checked
     * against the whole selected list, it adds at most one unselected candidate.
     */
    private static void includeFarawayPopularPlace(SuggestionRequest sugReq, SuggestionContext context, List<Suggestion> selectedDocSuggestionList, List<Suggestion> candidates) {
        if(context.getDictBasedQueryUnderstanding().hasMultipleTerm() && candidates.size() <= ENOUGH_DOC_NUM) {
            for(Suggestion sug : candidates) {
                if(!selectedDocSuggestionList.contains(sug)) {
                    setTaskType(sug);
                    selectedDocSuggestionList.add(sug);
                    if(selectedDocSuggestionList.size() >= FAR_AWAY_POPULAR_POI_LIMIT) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Order matters: national landmark importance wins over popular category, and anything else
     * becomes BRAND_GLOBAL.
     */
    private static void setTaskType(Suggestion sug) {
        if(hasImportance(PoiImportance.NATIONAL_LANDMARK_IMPORTANCE_LIST, sug.getPlace().getImportances())) {
            sug.setTaskType(TaskType.LANDMARK_GLOBAL);
        } else if(hasImportance(PoiImportance.POPULARCATEGORY_IMPORTANCE_LIST, sug.getPlace().getImportances())) {
            sug.setTaskType(TaskType.FARAWAY_POPULAR_POI);
        } else {
            sug.setTaskType(TaskType.BRAND_GLOBAL);
        }
    }

    /**
     * Adds unselected candidates in order until one from a second country appears;
     * already-selected ones are skipped and their country is not counted. Example: countries US,
     * US, CA add the first two and stop at the third.
     */
    private static void includeFarawayPlace(SuggestionRequest sugReq, SuggestionContext context, List<Suggestion> selectedDocSuggestionList, List<Suggestion> candidates) {
        Set<String> countrySet = new HashSet<String>();
        for(Suggestion sug : candidates) {
            if(!selectedDocSuggestionList.contains(sug)) {
                countrySet.add(sug.getPlace().getCountry());
                if(countrySet.size() > FAR_AWAY_POI_COUNTRY_LIMIT) {
                    return;
                }
                setTaskType(sug);
                selectedDocSuggestionList.add(sug);
            }
        }
    }

    /**
     * Counts results already in the context for the places component with local task types; three
     * or more means enough local suggestions.
     */
    private static boolean hasLocalPlaceSug(SuggestionRequest sugReq, SuggestionContext context) {
        int placeAcCount = SuggestionCommandPolicyHelper.getResultCount(context, Component.PLACES, PlaceSuggestionCommandPolicy.LOCAL_TASKTYPE_LIST);
        return placeAcCount >= ENOUGH_DOC_NUM;
    }

}
