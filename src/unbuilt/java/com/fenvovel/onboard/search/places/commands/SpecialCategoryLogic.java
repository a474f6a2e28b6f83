/*
 * Rewrites query category confidences for the ford program in a region with a configured id list,
 * replacing each listed category by its parent categories. processSpecialCategory checks the
 * program name, case-insensitively, and the current region. It then hands the list to
 * changeToParentCategory, which builds and returns a new list and otherwise returns the input
 * unchanged.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.Category;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryConfidence;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class SpecialCategoryLogic {
    /**
     * Category ids to replace, per region; a region with no entry gets its list back untouched.
     */
    private static Map<Region,List<Integer>> REGION_SPECIAL_CATEGORY=new EnumMap<Region,List<Integer>>(Region.class);
    static {
        REGION_SPECIAL_CATEGORY.put(Region.NA, Arrays.asList(99));
        REGION_SPECIAL_CATEGORY.put(Region.EU, Arrays.asList(99, 101));
        REGION_SPECIAL_CATEGORY.put(Region.SA, Arrays.asList(99));
        REGION_SPECIAL_CATEGORY.put(Region.CN, Arrays.asList(1, 13, 66));
        REGION_SPECIAL_CATEGORY.put(Region.ANZ, Arrays.asList(99));
    }


    public List<CategoryConfidence> processSpecialCategory(List<CategoryConfidence> originCategoryConf) throws Exception {
        String  program = ServiceFactory.getIndexMetaInfoService().getProgram();
        if(  program.equalsIgnoreCase("ford") && REGION_SPECIAL_CATEGORY.containsKey(Region.getCurrentRegion())) {
            return changeToParentCategory(originCategoryConf,REGION_SPECIAL_CATEGORY.get(Region.getCurrentRegion()));
        }

            return originCategoryConf;
    }

    /**
     * Replaces the filtered categories by their parent categories.
     * @param processingCategoryConfidenceList categories to process
     * @param filterCategories category ids to replace by their parents
     * @return the processed category confidences
     * @throws Exception
     */
    private List<CategoryConfidence> changeToParentCategory(List<CategoryConfidence> processingCategoryConfidenceList, List<Integer> filterCategories) throws Exception {
        // Result keeps the input order, and each replaced entry expands in place into its parents.
        List<CategoryConfidence> newConfidenceList = new ArrayList<CategoryConfidence>();
        for (CategoryConfidence categoryConfidence : processingCategoryConfidenceList) {
            if (categoryConfidence.getCategory() != null && filterCategories.contains(categoryConfidence.getCategory().getCategoryId())
                    && categoryConfidence.getCategory().getParentIds() != null && categoryConfidence.getCategory().getParentIds().size() > 0) {
                // Set once any parent is added. If every parent id is null or resolves to no
                // category, the original confidence is kept.
                boolean guaranteed = false;
                for (Integer categoryId : categoryConfidence.getCategory().getParentIds()) {
                    if (categoryId != null) {
                        // One parent id may resolve to several categories. Each one becomes a
                        // confidence copying the original's confidence value, preferred flag and
                        // exact-match flag.
                        List<Category> parentCategories = SearcherFactory.getCategorySearcher().getCategoryByCategoryID( categoryId);
                        for (Category parentCategory : parentCategories) {
                            CategoryConfidence newConfidence = new CategoryConfidence(parentCategory, categoryConfidence.getConfidence());
                            newConfidence.setPreferred(categoryConfidence.isPreferred());
                            newConfidence.setExactMatch(categoryConfidence.isExactMatch());
                            newConfidenceList.add(newConfidence);
                            guaranteed = true;
                        }
                    }
                }
                if (!guaranteed) {
                    //origin category info handle
                    newConfidenceList.add(categoryConfidence);
                }
            } else {
                // Entries with a null category, an id not in the list, or no parent ids pass
                // through as the same object.
                newConfidenceList.add(categoryConfidence);
            }
        }
        return newConfidenceList;
    }

}
