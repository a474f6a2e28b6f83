package com.fenvovel.onboard.search.places.config;

import com.fenvovel.entity.service.model.v4.PlaceFilter;

import java.util.List;
import java.util.Map;

/**
 * Place filter setting interface which define the search filter string.
 */
public interface PlaceFilterSetting {

    /**
     * Get general place filter list need to add in filter string
     * @return general place filters
     */
    List<PlaceFilter> getGeneralPlaceFilterList();

    /**
     * Get category based place filters list need to add in filter string
     * @return category based place filters list
     */
    List<CategoryBasedPlaceFilter> getCategoryBasedPlaceFilterList();

    /**
     * Get place ids need to be excluded from place results
     *
     * @return place ids excluded from results
     */
    List<String> getExcludePlaceIdList();

    /**
     * Get place ids need to be included from place results
     *
     * @return place ids included in results
     */
    List<String> getIncludePlaceIdList();

    /**
     * Get category and excluded place ids map
     *
     * @return <category, filtered excludePlaceIdList>
     */
    Map<String, List<String>> getCategoryExcludeMap();
}
