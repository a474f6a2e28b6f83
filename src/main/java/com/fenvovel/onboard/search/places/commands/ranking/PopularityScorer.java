package com.fenvovel.onboard.search.places.commands.ranking;

import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.search.places.commands.ranking.utils.PopularityCalculator;

import java.util.HashMap;
import java.util.Map;

/**
 * Feeds the POI's NOCO, NOLP or NOFT vendor code (if it has one), brand and whether it is national
 * to PopularityCalculator. The web URL and the official multilingual brand name are always null.
 */
public class PopularityScorer implements Scorer{

    @Override
    public double score(POI poi, String keyword, String category) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("VENDOR_CODE", poi.getVendorCode() == null ? null : poi.getVendorCode().stream()
                .filter(code -> code.matches("(?i)NOCO|NOLP|NOFT")).findFirst().orElse(null));
        properties.put("chain_gather", poi.getBrandCode());
        properties.put("is_national", String.valueOf(PoiImportance.isNational(poi.getImportances())));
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
