package com.fenvovel.onboard.search.places.commands.ranking;

import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.search.places.commands.ranking.utils.PopularityCalculator;

import java.util.HashMap;
import java.util.Map;

/**
 * Feeds the POI's vendor, brand and first importance to PopularityCalculator. The web URL and the
 * official multilingual brand name are always null.
 */
public class PopularityScorer implements Scorer{

    @Override
    public double score(POI poi, String keyword, String category) {
        Map<String, String> properties = new HashMap<>();
        properties.put("VENDOR_CODE", poi.getVendorCode());
        properties.put("chain_gather", poi.getBrandCode());
        properties.put("is_national", poi.getImportances()!=null ? poi.getImportances()[0].name(): null);
        properties.put("WEB_URL", null);
        properties.put("MULTILANG_BRAND_NAME_OFFICIAL", null);
        double popularity = PopularityCalculator.getPopularity(properties);
        return popularity;
    }

    @Override
    public int getVersion() {
        // The version is fixed at 0.
        int version = 0;
        return version;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }
}
