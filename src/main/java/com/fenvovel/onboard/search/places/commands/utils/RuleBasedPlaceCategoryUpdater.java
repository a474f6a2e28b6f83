/*
 * Applies configured category-exclusion rules to a POI whose first category id is treated as
 * primary. getRuleBasedExcludeCategoryList finds the secondary ids whose exclude list in the place
 * filter setting names that primary id. needExcludeFromResult tells whether any of those ids was
 * searched for, and updatePOICategoryWithExcludedCatList strips them from the POI.
 */
package com.fenvovel.onboard.search.places.commands.utils;

import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class RuleBasedPlaceCategoryUpdater {


    // secondary categories whose exclude list contains the POI's primary category
    public static List<Integer> getRuleBasedExcludeCategoryList(POI poi){
        // Every settings level is null-checked, and a POI with fewer than two category ids has no
        // secondaries, so these cases yield an empty list. E.g. ids [100, 200, 300] with map
        // {"200": ["100"]} give [200]; keys and values are compared as decimal strings.
        if(ServiceFactory.getSettingFactory()!=null && ServiceFactory.getSettingFactory().getPlaceFilterSetting()!=null &&
        ServiceFactory.getSettingFactory().getPlaceFilterSetting().getCategoryExcludeMap()!=null && poi.getCategoryIds()!=null && poi.getCategoryIds().length>1){

            Map<String, List<String>> categoryExcludeMap=  ServiceFactory.getSettingFactory().getPlaceFilterSetting().getCategoryExcludeMap();
            List<Integer> excludeCategoryList = new ArrayList<>();
            String primaryCategory = String.valueOf(poi.getCategoryIds()[0]);

            for(int i=1; i<poi.getCategoryIds().length;i++){
                if(categoryExcludeMap.containsKey(String.valueOf(poi.getCategoryIds()[i]))){
                    if(categoryExcludeMap.get(String.valueOf(poi.getCategoryIds()[i])).contains(primaryCategory)){
                        excludeCategoryList.add(poi.getCategoryIds()[i]);
                    }
                }
            }

           return excludeCategoryList;
        }else{
            return Collections.emptyList();
        }
    }

    /**
     * True when the two lists share any id; an empty or null list on either side gives false.
     */
    public static boolean needExcludeFromResult(List<Integer> excludeCategoryList, Collection<Integer> searchCategoryList){
        if(CollectionUtils.isNotEmpty(excludeCategoryList) && CollectionUtils.isNotEmpty(searchCategoryList)){
            for(Integer catId : excludeCategoryList){
                if(searchCategoryList.contains(catId)){
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Rebuilds the id array in its original order, e.g. [100, 200, 300] minus [200] becomes [100,
     * 300]. Neither the POI's category ids nor excludeCategoryList may be null, since both are
     * dereferenced directly.
     */
    public static void updatePOICategoryWithExcludedCatList(POI poi, List<Integer> excludeCategoryList){

        List<Integer> resultCategoryList = new ArrayList<>();

        for(int catId : poi.getCategoryIds()){
            if(!excludeCategoryList.contains(catId)){
                resultCategoryList.add(catId);
            }
        }

        int[] catIds = new int[resultCategoryList.size()];

        for(int i=0;i<resultCategoryList.size();i++){
            catIds[i] = resultCategoryList.get(i);
        }

        poi.setCategoryIds(catIds);

    }

}
