/*
 * Gives a suggestion a fixed bonus from the importance flags of its POI, read from a
 * DefaultRankDataProvider. Only the largest applicable bonus counts, so flags never add up.
 */
package com.fenvovel.onboard.search.autosuggest.rank.ranker;

import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.DataProvider;
import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.impl.DefaultRankDataProvider;

import java.util.List;

public class TopBrandRanker
        implements Ranker {
    public final static double TOP_BRAND_BONUS = 50.0;
    public final static double NO_BONUS = 0.0;
    public final static double PARENT_POI_BONUS = 10.0;

    @Override
    public double rank(DataProvider dataProvider) {
        if (dataProvider == null) {
            return NO_BONUS;
        }
        DefaultRankDataProvider provider = (DefaultRankDataProvider) dataProvider;
        double res = NO_BONUS;
        List<PoiImportance> importanceList = provider.getPoiImportance();
        if (importanceList != null && importanceList.size() > 0) {
            // Each flag can only raise res through Math.max, so a list with both TOPBRAND and
            // ParentPOI yields 50.0 and ParentPOI alone yields 10.0; other flags, or a null or
            // empty list, leave 0.0.
            for (PoiImportance importance : importanceList) {
                switch (importance){
                    case TOPBRAND:
                        res = Math.max(res, TOP_BRAND_BONUS);
                        break;
                    case ParentPOI:
                        res = Math.max(res, PARENT_POI_BONUS);
                        break;
                    default:
                }
            }
        }
        return res;
    }
}
