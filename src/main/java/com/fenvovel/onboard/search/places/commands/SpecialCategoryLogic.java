/*
 * Maps selected category ids to their parent categories for the current region before category
 * search. A static table, filled at class load, lists the special category ids for each region;
 * the China and Taiwan entries depend on the index program name. processSpecialCategory rewrites
 * only for the two programs named there and only when the current region has an entry, and
 * otherwise returns the input list as is. changeToParentCategory builds a new list in input order,
 * where one matching category may become several parent entries.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.Category;
import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryConfidence;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SpecialCategoryLogic {
    /**
     * Region to special category ids; the values are fixed at class load.
     */
    private static Map<Region, List<Integer>> REGION_SPECIAL_CATEGORY = new EnumMap<>(Region.class);

    static {
        REGION_SPECIAL_CATEGORY.put(Region.NA, Arrays.asList(99));
        REGION_SPECIAL_CATEGORY.put(Region.EU, Arrays.asList(99,101));
        REGION_SPECIAL_CATEGORY.put(Region.SA,Arrays.asList(99));

        // The index program is read once during class loading, so the China and Taiwan entries
        // depend on that service being available then.
        String program = ServiceFactory.getIndexMetaInfoService().getProgram().toLowerCase(Locale.ROOT);
        if(program.equals("ford")) {
            REGION_SPECIAL_CATEGORY.put(Region.CN, Arrays.asList(1, 13, 66));
            REGION_SPECIAL_CATEGORY.put(Region.TW, Arrays.asList(1,13,116,118));
        }else if(program.equals("yangzi")){
            REGION_SPECIAL_CATEGORY.put(Region.CN,Arrays.asList(811,240,1106,248,569,1521,605));
        }
        REGION_SPECIAL_CATEGORY.put(Region.ANZ,Arrays.asList(99));
    }

    /**
     * Returns the live map itself, not a copy.
     */
    public static Map<Region, List<Integer>> getRegionSpecialCategory(){
        return REGION_SPECIAL_CATEGORY;
    }

    public List<CategoryConfidence> processSpecialCategory(List<CategoryConfidence> categoryConfidences) throws Exception {
        // The program name is fetched again on every call.
        String program = ServiceFactory.getIndexMetaInfoService().getProgram().toLowerCase(Locale.ROOT);
        if (!program.equals("ford") && !program.equals("yangzi"))
            return categoryConfidences;
        if (REGION_SPECIAL_CATEGORY.containsKey(Region.getCurrentRegion())) {
            return changeToParentCategory(categoryConfidences, REGION_SPECIAL_CATEGORY.get(Region.getCurrentRegion()));
        }
        return categoryConfidences;
    }

    private List<CategoryConfidence> changeToParentCategory(List<CategoryConfidence> categoryConfidences, List<Integer> categories) throws Exception {
        List<CategoryConfidence> newCategoryConfidences = new ArrayList<>();
        for(CategoryConfidence categoryConfidence : categoryConfidences){
            // A confidence is rewritten only if it has a category, that category id is in the
            // region's list, and it has at least one parent id; every other confidence is copied
            // through unchanged.
            if(categoryConfidence.getCategory()!=null&&categories.contains(categoryConfidence.getCategory().getCategoryId())&&categoryConfidence.getCategory().getParentIds()!=null&&categoryConfidence.getCategory().getParentIds().size()>0){
                boolean get = false;
                Set<Integer> parentIds = categoryConfidence.getCategory().getParentIds();
                // In strict-admin mode only direct parents are used instead of all parents.
                if(FeatureManager.isStrictAdmin()) {
                    parentIds = categoryConfidence.getCategory().getDirectParentIds();
                }
                for(Integer parentId : parentIds){
                    if(parentId!=null) {
                        for (Category parent : SearcherFactory.getCategorySearcher().getCategoryByCategoryID(parentId)) {
                            // Each parent found inherits the child's confidence, preferred flag
                            // and exact-match flag, so one child can expand into several entries.
                            CategoryConfidence parentConfidence = new CategoryConfidence(parent, categoryConfidence.getConfidence());
                            parentConfidence.setPreferred(categoryConfidence.isPreferred());
                            parentConfidence.setExactMatch(categoryConfidence.isExactMatch());
                            newCategoryConfidences.add(parentConfidence);
                            get = true;
                        }
                    }
                }
                // If no parent category resolves, the original confidence is kept so the category
                // is not lost.
                if(!get){
                    newCategoryConfidences.add(categoryConfidence);
                }
            }else{
                newCategoryConfidences.add(categoryConfidence);
            }
        }
        return newCategoryConfidences;
    }

}
