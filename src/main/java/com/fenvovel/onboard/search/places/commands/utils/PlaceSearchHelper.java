/*
 * Enriches a single autosuggest POI with display data, and classifies a search response by its
 * query filters. decoratePlaceResultFromAutosuggest fills address lines, vendor attributes parsed
 * from the POI's Lucene document, a parent name looked up through the POI searcher and localized
 * category labels, and wraps any failure in SearchFlowException. The gas, parking and gas-brand
 * checks share one pattern: find the first filter of the wanted type, then test whether every
 * value in it parses to an id in the meta-search commander's configured set. isMergeSuggestion
 * combines those checks with the request's search mode.
 */
package com.fenvovel.onboard.search.places.commands.utils;

import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.datatypes.PlaceDataSource;
import com.fenvovel.onboard.commons.datatypes.QueryFilter;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.Doc2PoiHelper;
import com.fenvovel.onboard.commons.utils.MichelinAttributeConverter;
import com.fenvovel.onboard.commons.utils.WCityAttributeConverter;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.category.CategoryTreeInstance;
import com.fenvovel.onboard.search.places.commands.MetaSearchCommander;
import com.fenvovel.onboard.search.places.commands.PlaceDataSourceHelper;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.query.knowledge.address.DisplayFilter;
import com.fenvovel.query.knowledge.address.DisplayFormatter;
import com.fenvovel.search.commons.types.SearchMode;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;

public class PlaceSearchHelper {


    /**
     * Mutates poi in place. Every exception, checked or not, is rethrown as SearchFlowException
     * with an empty message, so callers only ever see that one type.
     */
    public static void decoratePlaceResultFromAutosuggest(POI poi, PlaceSearchRequest placeSearchRequest) throws SearchFlowException {


        // Caches parent id to parent name for this call only, so a parent id repeated within the
        // POI's own parent list is searched once; an empty string marks a parent that was not
        // found.
        Map<String,String> map = new HashMap<>();
        POISearcher poiSearcher = SearcherFactory.getPoiSearcher();
        try{

            // Address lines are built only when the request carries an address line format;
            // otherwise the POI keeps the address lines it already has.
            if (placeSearchRequest.getAddressLine() != null){
                try {
                    // The push/pop pair in try/finally keeps the STimer trace stack balanced even
                    // when formatting throws.
                    STimer.push("decoratePlaceResultFromAutosuggest-setAddressLines");
                    poi.setAddressLines(DisplayFormatter.getDisplayString(poi, placeSearchRequest.getLocale(),
                            DisplayFilter.buildFilter(placeSearchRequest.getAddressHiddenElement()), placeSearchRequest.getAddressLine(),
                            placeSearchRequest.getLocationContext(), placeSearchRequest.getLanguageContext()));
                    STimer.verbose("decoratePlaceResultFromAutosuggest-setAddressLines-poiid", poi.getId());
                } finally {
                    STimer.pop();
                }
            }

            Document document = poi.getDocument();
            // Vendor attributes come from stored document fields, so a POI without a backing
            // document skips both conversions.
            if(document!=null){
                List<PlaceDataSource> placeDataSources =  placeSearchRequest.getPlaceDataSources();
                // Without braces, each if guards only the try block that follows it, so the
                // Michelin and WCity conversions are gated independently by the request's data
                // sources.
                if (PlaceDataSourceHelper.isVendorValid(placeSearchRequest, placeDataSources, PlaceDataSource.HERE_MICH))
                try {
                    STimer.push("decoratePlaceResultFromAutosuggest-convertJson2Michellin");
                    poi.setMichelinAttributes(MichelinAttributeConverter.convertJsonStr2MichellinAttributes(
                            document.get("MICHELIN_ATTRIBUTES"), placeSearchRequest.getLocale(), document.get("COUNTRY")));
                    STimer.verbose("decoratePlaceResultFromAutosuggest-convertJson2Michellin-poiid", poi.getId());
                } finally {
                    STimer.pop();
                }
                if (PlaceDataSourceHelper.isVendorValid(placeSearchRequest, placeDataSources, PlaceDataSource.HERE_WCITY))
                try {
                    STimer.push("decoratePlaceResultFromAutosuggest-convertJson2WCity");
                    poi.setWcityAttributes(WCityAttributeConverter.convertJsonStr2WCityAttributes(
                            document.get("WCITY_ATTRIBUTES"), placeSearchRequest.getLocale(),document.get("COUNTRY")));
                    STimer.verbose("decoratePlaceResultFromAutosuggest-convertJson2WCity-poiid", poi.getId());
                } finally {
                    STimer.pop();
                }
            }

            if(poi.getParentIds() != null && poi.getParentIds().length >0){
                Doc2PoiHelper doc2PoiHelper = null;
                // Display languages from the language context take precedence over the plain
                // locale when naming the parent POIs.
                if(placeSearchRequest.getLanguageContext()!=null && !CollectionUtils.isEmpty(placeSearchRequest.getLanguageContext().getDisplayLanguages())){
                    doc2PoiHelper = new Doc2PoiHelper(placeSearchRequest.getLanguageContext());
                }else{
                    doc2PoiHelper = new Doc2PoiHelper(placeSearchRequest.getLocale());
                }
                for(String parentId : poi.getParentIds()){
                    if(!map.containsKey(parentId)){
                        // Only the first matching document is used to build the parent's name.
                        List<Document> documentList = poiSearcher.searchByPoiId(parentId);
                        if(CollectionUtils.isNotEmpty(documentList))
                            map.put(parentId, poiSearcher.retrievePoi(documentList.get(0), doc2PoiHelper).getName());
                        else
                            map.put(parentId, "");
                    }
                }
            }

            // the first parent with a non-empty name becomes the parent name
            if(poi.getParentIds()!=null && poi.getParentIds().length>0){
                // If no parent has a non-empty name, the POI's parent name is left untouched.
                for(String parentId : poi.getParentIds()){
                    if(map.containsKey(parentId) && StringUtils.isNotEmpty(map.get(parentId))){
                        poi.setParentName(map.get(parentId));
                        break;
                    }
                }
            }
            // Labels are rebuilt from the POI's current category ids in the request locale and
            // replace any existing categories.
            poi.setCategories(CategoryTreeInstance.CategoryTree.getPoiCategoryLabel(poi.getCategoryIds(),placeSearchRequest.getLocale()));

        } catch (IOException e) {
            throw new SearchFlowException(e, "");
        } catch (Exception e) {
            throw new SearchFlowException(e, "");
        }

    }

    /**
     * Only the first category-type filter is examined; the method returns as soon as it meets one.
     * It is true only when that filter has values, the configured gas category set is non-empty
     * and every value is in it; e.g. values ["7850"] with gas ids {7850, 7851} give true, while
     * ["7850", "100"] give false. A non-numeric value makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static boolean isGasSearch(PlaceSearchResponse placeSearchResponse) {
        MetaSearchCommander metaSearchCommander = ServiceFactory.getPlaceSearchService().getMetaSearchCommander();
        if (placeSearchResponse.getQueryFilter() != null && placeSearchResponse.getQueryFilter().size() > 0) {
            for (QueryFilter queryFilter : placeSearchResponse.getQueryFilter()){
                if (queryFilter.getType() == QueryFilter.QueryFilterType.category) {
                    Collection<Integer> gasCatIds = metaSearchCommander.getGasCategoryIds();
                    List<String> gasFilterCatStr = queryFilter.getValues();
                    if (CollectionUtils.isNotEmpty(gasFilterCatStr) && CollectionUtils.isNotEmpty(gasCatIds)) {
                        for (String gasCatStr : gasFilterCatStr) {
                            if (!gasCatIds.contains(Integer.parseInt(gasCatStr))) {
                               return false;
                            }
                        }
                        return true;
                    }

                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Same rule as isGasSearch, applied to the configured parking category ids.
     */
    public static boolean isParkingSearch(PlaceSearchResponse placeSearchResponse) {
        MetaSearchCommander metaSearchCommander = ServiceFactory.getPlaceSearchService().getMetaSearchCommander();
        if (placeSearchResponse.getQueryFilter() != null
                && placeSearchResponse.getQueryFilter().size() > 0) {
            for (QueryFilter queryFilter : placeSearchResponse.getQueryFilter()) {
                if (queryFilter.getType() == QueryFilter.QueryFilterType.category) {
                    Collection<Integer> parkingCatIds = metaSearchCommander
                            .getParkingCategoryIds();
                    List<String> parkingFilterCatStr = queryFilter.getValues();
                    if (CollectionUtils.isNotEmpty(parkingFilterCatStr)
                            && CollectionUtils.isNotEmpty(parkingCatIds)) {
                        for (String parkingCatStr : parkingFilterCatStr) {
                            if (!parkingCatIds.contains(Integer.parseInt(parkingCatStr))) {
                                return false;
                            }
                        }
                        return true;
                    }
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Same rule as isGasSearch, but for the first brand-type filter checked against the configured
     * gas brand ids.
     */
    private static boolean isGasBrandSearch(PlaceSearchResponse placeSearchResponse) {
        MetaSearchCommander metaSearchCommander = ServiceFactory.getPlaceSearchService().getMetaSearchCommander();
        if (placeSearchResponse.getQueryFilter() != null
                && placeSearchResponse.getQueryFilter().size() > 0) {
            for (QueryFilter queryFilter : placeSearchResponse.getQueryFilter()) {
                if (queryFilter.getType() == QueryFilter.QueryFilterType.brand) {
                    Collection<Integer> gasBrandIds = metaSearchCommander.getGasBrandIds();
                    List<String> gasFilterBrandStr = queryFilter.getValues();
                    if (CollectionUtils.isNotEmpty(gasFilterBrandStr)
                            && CollectionUtils.isNotEmpty(gasBrandIds)) {
                        for (String gasBrandStr : gasFilterBrandStr) {
                            if (!gasBrandIds.contains(Integer.parseInt(gasBrandStr))) {
                                return false;
                            }
                        }
                        return true;
                    }

                    return false;
                }
            }
        }
        return false;
    }

    public static boolean isMergeSuggestion(final PlaceSearchRequest psr, final PlaceSearchResponse psrs) {

        // Operator precedence groups this as (Cloud mode and a gas or parking search) or a
        // gas-brand search. A gas-brand search therefore disables merging in every search mode,
        // while gas and parking searches disable it only in Cloud mode.
        if (psr.getSearchMode() == SearchMode.Cloud && (isGasSearch(psrs) || isParkingSearch(psrs)) || isGasBrandSearch(psrs)) {
            return false;
        } else {
            return true;
        }

    }


}
