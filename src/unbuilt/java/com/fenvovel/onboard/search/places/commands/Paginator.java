/*
 * Cuts the requested page out of the candidates or groups already held in the context and fills in
 * display data for that page. The response status is set to successful first, so it holds even
 * when the method returns early. Page bounds are relative to the context's candidate start index.
 * For plain POI results, each POI on the page gets a display address, Michelin and WCity
 * attributes from its stored document, and a parent name and category labels. Lookup failures in
 * those last two steps become SearchFlowException.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.MichelinAttributeConverter;
import com.fenvovel.onboard.commons.utils.WCityAttributeConverter;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.category.CategoryTreeInstance;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.query.knowledge.address.DisplayFormatter;
import com.fenvovel.search.commons.util.LanguageCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;

/**
 * Pagination if no category search.
 * 
 */
public class Paginator extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {

    /**
     * Searcher taken from SearcherFactory when the command is created; it is used to look up
     * parent POIs by id.
     */
    POISearcher poiSearcher = SearcherFactory.getPoiSearcher();

    @Override
	protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper,
			ContextWrapper<PlaceSearchContext> contextWrapper,
			ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {

		PlaceSearchRequest request = requestWrapper.getRequest();
		PlaceSearchResponse response = responseWrapper.getResponse();
		PlaceSearchContext context = contextWrapper.getContext();

		response.setStatus(PlaceSearchResponse.Status.SUCCESSFUL);

		// category_search candidates pagination have been done.
		if (request.isExitCategorySearch()) {
			return;
		}

		// Example: startIndex 20, candidate start 10 and number 5 give the slice [10, 15) of the
		// held list.
		int beginIndex = request.getStartIndex() - context.getCandidateStartIndex();
		int endIndex = beginIndex + request.getNumber();

		if (request.isGroup()) {
			List groups = context.getGroups();
			// If the start is past the last group, an empty list is returned. Otherwise the end is
			// clamped to the group count, so a short last page is allowed.
			if (groups == null || beginIndex >= groups.size()) {
				response.setGroups(new ArrayList<>(0));
			} else {
				response.setGroups(groups.subList(beginIndex, Math.min(endIndex, groups.size())));
			}
		} else {
			// Clamping the end to the candidate count means beginIndex >= endIndex covers both an
			// empty list and a start past the end.
			endIndex = (endIndex > context.getCandidates().size()) ? context.getCandidates().size() : endIndex;

			if (beginIndex >= endIndex) {
				response.setPois(new ArrayList<POI>());
				// An empty page returns before parent names and category labels are set.
				return;
			}
			// hasMore is only ever set to true, and only when candidates remain after this page.
			if (context.getCandidates().size() > endIndex) {
				response.setHasMore(true);
			}
			// subList is a view over the context's candidate list, so the POIs changed below are
			// the same objects held in the context.
			response.setPois(context.getCandidates().subList(beginIndex, endIndex));

			for (POI poi : response.getPois()) {
				poi.setDisplayAddress(
						DisplayFormatter.getDisplayString(poi, request.getLocale(), request.getLanguageContext()));
				Document doc = poi.getDocument();
				String languageType = "";
				if (request.getLocale() != null) {
					// The locale's language is converted to an ISO 639-2/B code. Without a locale
					// an empty language type is passed to the converters.
					languageType = LanguageCode.getISO6392BLanguageCode(request.getLocale().getLanguage());
				}
				// Attributes are read from the stored document fields only when the POI carries a
				// document.
				if (doc != null) {
					poi.setMichelinAttributes(MichelinAttributeConverter
							.convertJsonStr2MichellinAttributes(doc.get("MICHELIN_ATTRIBUTES"), languageType));
					poi.setWcityAttributes(WCityAttributeConverter
							.convertJsonStr2WCityAttributes(doc.get("WCITY_ATTRIBUTES"), languageType));

				}
			}

            setParentName(request, response, context);
            setCategoryLabel(request, response, context);

		}
    }

    private void setParentName(PlaceSearchRequest request, PlaceSearchResponse response, PlaceSearchContext context)
            throws SearchFlowException {
        try {
            // The map caches one name per parent id across the whole page, so each distinct parent
            // is looked up once. Ids that are not found map to "" so they are not searched again.
            Map<String, String> pidNameMap = new HashMap<String, String>();
            if (CollectionUtils.isNotEmpty(response.getPois())) {
                for (POI poi : response.getPois()) {
                    if (poi.getParentIds() != null && poi.getParentIds().length > 0) {
                        for (String pid : poi.getParentIds()) {
                            if (!pidNameMap.containsKey(pid)) {
                                List<Integer> hits = poiSearcher.searchByPoiId(pid);
                                if (CollectionUtils.isNotEmpty(hits)) {
                                    // Only the first hit for a parent id is used.
                                    POI parent = poiSearcher.retrievePoi(hits.get(0), context.getDoc2PoiHelper());
                                    pidNameMap.put(pid, parent.getName());
                                } else {
                                    pidNameMap.put(pid, "");
                                }
                            }

                        }
                    }
                }
                // Each POI gets the name of the first parent id, in its own order, that has a
                // non-empty name. POIs with no named parent keep their existing parent name.
                for (POI poi : response.getPois()) {
                    if (poi.getParentIds() != null && poi.getParentIds().length > 0) {
                        for (String pid : poi.getParentIds()) {
                            if (pidNameMap.containsKey(pid) && StringUtils.isNotEmpty(pidNameMap.get(pid))) {
                                poi.setParentName(pidNameMap.get(pid));
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure while looking up parents is wrapped with an empty message and stops the
            // flow.
            throw new SearchFlowException(ex, "");
        }
    }

    private void setCategoryLabel(PlaceSearchRequest request, PlaceSearchResponse response, PlaceSearchContext context)
            throws SearchFlowException {
        try {
            if (CollectionUtils.isNotEmpty(response.getPois())) {
                for (POI poi : response.getPois()) {
                    // Each POI's categories are replaced with labels from the category tree for
                    // its category ids in the request locale.
                    poi.setCategories(CategoryTreeInstance.CategoryTree.getPoiCategoryLabel(poi.getCategoryIds(), request.getLocale()));
                }
            }
        } catch (Exception e) {
            throw new SearchFlowException(e, "");
        }
    }
}
