/*
 * Swaps candidate POIs that carry Sirius vendor ids for POIs returned by the Sirius searcher. A
 * candidate is pulled out when one of its vendor ids belongs to the configured band and to a
 * searched category. It is then renamed to that vendor id and grouped by Sirius type. All other
 * candidates are kept in their order. Then, for each Sirius type of the configured band whose
 * category is searched, the searcher's results, given that type's pulled POIs, are appended. The
 * command runs only for category searches, or likely ones, with an initialised searcher and at
 * least one searched Sirius category.
 */
package com.fenvovel.onboard.search.places.commands;

import com.spatial4j.core.distance.DistanceUtils;
import com.fenvovel.entity.service.model.v4.SiriusType;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.commands.utils.PlaceSearchContextHelper;
import com.fenvovel.onboard.search.places.config.AdaptiveRadiusConfig;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.onboard.search.searchers.SiriusSearcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class SiriusReplaceCommand extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>
{
    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper,
                             ContextWrapper<PlaceSearchContext> contextWrapper,
                             ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {
        PlaceSearchContext context = contextWrapper.getContext();
        List<POI> candidates = context.getCandidates();
        // The context's candidate list is replaced by a new list, not changed in place.
        context.setCandidates(replace(requestWrapper.getRequest(), candidates, PlaceSearchContextHelper.getSearchCategoryIdList(contextWrapper.getContext())));
    }

    private List<POI> replace(PlaceSearchRequest request, List<POI> candidates, Collection<Integer> searchCategories) {
        SiriusSearcher siriusSearcher = SearcherFactory.getSiriusSearcher();

        EnumMap<SiriusSearcher.Sirius, Set<POI>> siriusDbPoisMap = new EnumMap<>(SiriusSearcher.Sirius.class);
        List<POI> result = new ArrayList<>(candidates.size());
        for (POI poi : candidates) {
            Set<String> vendorIds = poi.getVendorId();
            boolean minable = false;
            if (vendorIds != null && vendorIds.size() > 0) {
                try {
                    for (String vendorId : vendorIds) {

                        // The first four characters of the id name the Sirius constant.
                        if (vendorId.startsWith("SI") || vendorId.startsWith("SH")) {

                            // A shorter id or an unknown constant name throws here. The catch
                            // below then ends the scan for this POI, which stays in the result
                            // unless an earlier id already matched.
                            SiriusSearcher.Sirius sirius = SiriusSearcher.Sirius.valueOf(vendorId.substring(0, 4));

                            // Only a type of the searched categories is searched below, so only such an id
                            // can replace the POI.
                            if (((ServiceFactory.getSiriusType() == SiriusType.HIGH_BAND && SiriusSearcher.Sirius.isHighBand(sirius))
                                    || (ServiceFactory.getSiriusType() == SiriusType.LOW_BAND && SiriusSearcher.Sirius.isLowBand(sirius)))
                                    && searchCategories.contains(sirius.getCategory())) {
                                Set<POI> siriusDbPois = siriusDbPoisMap.get(sirius);
                                if (siriusDbPois == null) {
                                    // Orders by id and treats equal ids as one element, so a
                                    // second POI renamed to an id already in the set is not added.
                                    // That POI is still left out of the result.
                                    siriusDbPois = new TreeSet<>(new Comparator<POI>() {

                                        @Override
                                        public int compare(POI o1, POI o2) {
                                            return o1.getId().compareTo(o2.getId());
                                        }

                                    });
                                    siriusDbPoisMap.put(sirius, siriusDbPois);
                                }
                                // Only after the id is overwritten with the vendor id can the
                                // id-ordered set compare the POI.
                                poi.setId(vendorId);
                                siriusDbPois.add(poi);
                                minable = true;
                                // Stops at the first qualifying vendor id, so a POI joins at most
                                // one Sirius group.
                                break;
                            }

                        }
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            if (!minable) {
                result.add(poi);
            }
        }

        Set<SiriusSearcher.Sirius> sirii = SiriusSearcher.Sirius.getLowBandSet();
        if (ServiceFactory.getSiriusType() == SiriusType.HIGH_BAND) {
            sirii = SiriusSearcher.Sirius.getHighBandSet();
        }
        for (SiriusSearcher.Sirius sirius : sirii) {
            // POIs are pulled out only for a Sirius whose category is searched.
            if (searchCategories.contains(sirius.getCategory())) {
                // Computed once: the result is stored on the request, so later Sirius types reuse
                // the first type's radius. For example, a request radius of 5000 m overrides the
                // configured maximum and gives 5 km, which becomes 5 / 6371 radians, about 0.045
                // degrees.
                if (request.getEffectiveRadiusInDegree() < 0) {
                    double searchRadiusInKM = AdaptiveRadiusConfig.getInstance().getMaxSecondRadiusInKM(Arrays.asList(sirius.getCategory()));
                    Double searchRadiusInMeter = request.getRadiusInMeter();
                    if (searchRadiusInMeter != null && searchRadiusInMeter > 0)
                        searchRadiusInKM = searchRadiusInMeter / 1000.0;
                    request.setEffectiveRadiusInDegree(DistanceUtils.dist2Degrees(searchRadiusInKM, DistanceUtils.EARTH_MEAN_RADIUS_KM));
                }
                try {
                    STimer.push("sirius-search");
                    // The map may hold no set for this Sirius type, in which case null is passed.
                    result.addAll(siriusSearcher.search(request.getSearchLat(), request.getSearchLon(), request.getEffectiveRadiusInDegree(), sirius, siriusDbPoisMap.get(sirius)));
                } catch (Exception e) {
                    // The error is recorded under a pushed timer that is popped right away. The
                    // finally block then pops "sirius-search", so both pushes are matched on every
                    // path.
                    STimer.push("sirius-search-exception");
                    STimer.error("sirius-search-exception", e.getMessage());
                    STimer.pop();
                    e.printStackTrace();
                } finally {
                    STimer.pop();
                }
            }
        }

        return result;
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
                                ContextWrapper<PlaceSearchContext> contextWrapper,
                                ResponseWrapper<PlaceSearchResponse> responseWrapper) {
        if (!isCategorySearch(contextWrapper.getContext()))
            return true;
        if (!SearcherFactory.getSiriusSearcher().isInitialized())
            return true;
        // Skips when no searched category id is a Sirius category.
        return Collections.disjoint(SiriusIDHelper.DYNAMIC_CATEGORIES, PlaceSearchContextHelper.getSearchCategoryIdList(contextWrapper.getContext()));
    }

    private boolean isCategorySearch(PlaceSearchContext context) {
        return context.isCategorySearch() || (context.getQueryIdentifier() != null && context.getQueryIdentifier().mightBeCategorySearch());
    }
}
