/*
 * Supplies category terms for the geohash counting. Each row's category field is split on "``"
 * into ids, and each id is widened with the parent ids listed for it in the default category
 * hierarchy.
 */
package com.fenvovel.onboard.index.knowledge.statistics;

import com.fenvovel.onboard.commons.datatypes.Category;
import com.fenvovel.onboard.index.knowledge.CategoryRepository;
import com.fenvovel.onboard.search.places.category.CategoryHierarchy;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class CategoryLocationStat extends EntityLocationStat{
    CategoryRepository categoryRepository;

    public CategoryLocationStat(String keyField, CategoryRepository categoryRepository) {
        super(keyField);
        this.categoryRepository = categoryRepository;
    }

    @Override
    public String[] getKeyTerms(String src) {
        if(src != null){
            String[] temp = StringUtils.splitByWholeSeparatorPreserveAllTokens(src, "``");
            // Collecting into a set counts each id once per row, even if it repeats or is also a
            // parent. For example, "5``9", where category 9 lists parents [1, 2], yields {5, 9, 1,
            // 2}.
            Set<String> terms = new HashSet<>();
            Collections.addAll(terms, temp);
            //get the parent category ids of the category
            Map<Integer, Category> categoryInfos = categoryRepository.getCategoryInfo().get(CategoryHierarchy.DEFAULT.getHierarchyId());
            for(String t : temp) {
                // Each token must parse as an integer, or Integer.valueOf throws
                // NumberFormatException and ends the scan; ids absent from the hierarchy are kept
                // but not widened.
                Category category = categoryInfos.get(Integer.valueOf(t));
                if(category != null && category.getParentIds() != null) {
                    for(Integer id : category.getParentIds()) {
                        terms.add(String.valueOf(id));
                    }
                }
            }
            return terms.toArray(new String[terms.size()]);
        }else{
            return new String[0];
        }
    }
}
