/*
 * An eagerly created PopularityByTime singleton whose data resource name comes from the config key
 * "timecontext_placecategory". When that value is blank, nothing is loaded and every lookup
 * returns 0.
 */
package com.fenvovel.onboard.search.places.context.rulebased;

import com.fenvovel.onboard.commons.config.SearchConfig;
import com.fenvovel.onboard.search.places.context.PopularityByTime;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import org.apache.commons.lang.StringUtils;

/**
 * RuleBasedCategoryPopularityByTime
 *
 */
public class RuleBasedCategoryPopularityByTime extends PopularityByTime{
    /**
     * Built during class initialization, so the data loads on first use of the class.
     */
    private static RuleBasedCategoryPopularityByTime instance = new RuleBasedCategoryPopularityByTime();

    public static RuleBasedCategoryPopularityByTime getInstance(){
        return instance;
    }

    private RuleBasedCategoryPopularityByTime(){
        loadPopularity();
    }

    private void loadPopularity(){
        String file = SearchConfig.getConf().getString("timecontext_placecategory");
        // isNotBlank is false for null, empty or whitespace-only values, and those skip loading.
        if(StringUtils.isNotBlank(file)){
            this.loadFromInputStream(SearchResourceLoader.getResourceAsStream(file));
        }
    }
}
