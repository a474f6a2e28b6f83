/*
 * Resolves category ids at class load by looking up English alias terms through the category
 * searcher, keeping each in a static field with a fixed fallback when the lookup fails or finds
 * nothing. Field initializers and the static block run in textual order, so PARKING, GAS and
 * AIRPORT are set first. The block then fills the rest, including gas chain ids derived from
 * GAS_CATEGORY.
 */
package com.fenvovel.onboard.commons.knowledge;

import com.fenvovel.onboard.commons.datatypes.Category;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class InsensitiveCategoryHelper
{
    /**
     * Each of these collections holds exactly one id: the first match or the fallback.
     */
    public static final Collection<Integer> PARKING_CATEGORY = getParkingCategoryId();
    public static final Collection<Integer> GAS_CATEGORY = getGasCategoryId();
    public static final Collection<Integer> GAS_BRNAD;
    public static final int REST_AREA_CATEGORY;
    public static int AIRPORT_CATEGORY = getAirportCategoryId();
    public static int UNIVERSITY_CATEGORY;
    public static int HAMLET_CATEGORY;
    public static int CITY_CENTER_CATEGORY;
    public static int PARK_CATEGORY;

    static
    {
        REST_AREA_CATEGORY = getRestAreaCategoryId();
        UNIVERSITY_CATEGORY = getUniversityCategoryId();
        HAMLET_CATEGORY = getHamletCategoryId();
        CITY_CENTER_CATEGORY = getCityCenterCategoryId();
        PARK_CATEGORY = getParkCategoryId();
        // Depends on GAS_CATEGORY already being set, which its earlier field initializer
        // guarantees.
        GAS_BRNAD = SearcherFactory.getCategorySearcher().getChainIdsByCategoryIds(GAS_CATEGORY);
    }
    
    private static int getAirportCategoryId()
    {
        // getCategoryIdByLabel always returns a one-element list, so next() cannot fail here.
        return getCategoryIdByLabel("airport", 588).iterator().next();
    }
    
    private static Collection<Integer> getGasCategoryId()
    {
        return getCategoryIdByLabel("gas" , 811);
    }
    
    private static Collection<Integer> getParkingCategoryId()
    {
        return getCategoryIdByLabel("parking" , 600);
    }
    
    private static int getRestAreaCategoryId()
    {
        return getCategoryIdByLabel("rest area" , 776).iterator().next();
    }
    
    /**
     * With -1 as the fallback, a failed lookup leaves -1 in the field rather than a real category
     * id.
     */
    private static int getUniversityCategoryId()
    {
        return getCategoryIdByLabel("college", -1).iterator().next();
    }
    
    private static int getHamletCategoryId()
    {
        return getCategoryIdByLabel("hamlet" , -1).iterator().next();
    }
    
    private static int getCityCenterCategoryId()
    {
        return getCategoryIdByLabel(new String[]{"city center", "city centre"}, -1).iterator().next();
    }
    
    private static int getParkCategoryId()
    {
        return getCategoryIdByLabel("park", -1).iterator().next();
    }
    
    /**
     * Any exception from the searcher is swallowed and treated like an empty result, and only the
     * first returned category counts; e.g. "airport" with no match gives [588].
     */
    public static Collection<Integer> getCategoryIdByLabel(String label , int defaultValue)
    {
        List<Category> categories = null;
        try
        {
            categories = SearcherFactory.getCategorySearcher().getCategoryByAliasTerm(label, Arrays.asList("ENG"));
        }
        catch (Exception ex){}
        
        if(CollectionUtils.isNotEmpty(categories))
        {
            return Arrays.asList(categories.get(0).getCategoryId());
        }
        
        return Arrays.asList(defaultValue);
    }
    
    /**
     * Labels are tried in order and the first with a match wins; if "city center" finds nothing,
     * "city centre" is tried, and if both miss the list holds the default.
     */
    public static Collection<Integer> getCategoryIdByLabel(String[] labels , int defaultValue)
    {
        for(String label:labels)
        {
            List<Category> categories = null;
            try
            {
                categories = SearcherFactory.getCategorySearcher().getCategoryByAliasTerm(label, Arrays.asList("ENG"));
            }
            catch (Exception ex){}
           
           if(CollectionUtils.isNotEmpty(categories))
           {
               return Arrays.asList(categories.get(0).getCategoryId());
           }
        }
        
        return Arrays.asList(defaultValue);
    }
}
