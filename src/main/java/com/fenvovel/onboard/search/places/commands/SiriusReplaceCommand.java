package com.fenvovel.onboard.search.places.commands;

import com.spatial4j.core.distance.DistanceUtils;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.config.AdaptiveRadiusConfig;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.searchers.SiriusSearcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Replaces candidates that carry a Sirius vendor id with the results of the Sirius searcher.
 */
public class SiriusReplaceCommand extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {

    /**
     * Holds the category of every Sirius constant. It is filled once in the static block below.
     * isSkipped uses it to skip requests whose expanded categories share none of these.
     */
    private static final Set<Integer> DYNAMIC_CATEGORIES = new HashSet<>();

    static {
        for (SiriusSearcher.Sirius sirius : SiriusSearcher.Sirius.values()) {
            DYNAMIC_CATEGORIES.add(sirius.getCategory());
        }
    }

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper,
                             ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {
        PlaceSearchContext context = contextWrapper.getContext();
        context.setCandidates(replace(requestWrapper.getRequest(), context.getCandidates(), context.getExpendedCatIds()));
    }

    /**
     * Candidates with no vendor id, or with none starting with SI of a searched category, are
     * copied to the result in input order. Candidates whose first such SI id parses are grouped
     * per Sirius constant and handed to that constant's search. Searcher results are appended
     * after the kept POIs, in Sirius enum order.
     */
    private List<POI> replace(PlaceSearchRequest request, List<POI> pois, Set<Integer> dynamicCatIds) {
        SiriusSearcher siriusSearcher = SearcherFactory.getSiriusSearcher();
        Map<SiriusSearcher.Sirius, Set<POI>> siriusPois = new EnumMap<SiriusSearcher.Sirius, Set<POI>>(SiriusSearcher.Sirius.class);
        List<POI> target = new ArrayList<POI>(pois.size());
        for (POI poi : pois) {
            Set<String> vendorIds = poi.getVendorId();
            if (vendorIds == null || vendorIds.size() <= 0) {
                target.add(poi);
                continue;
            }
            try {
                boolean siriusFound = false;
                for (String vendorId : vendorIds) {
                    if (vendorId.startsWith("SI")) { // SI means sirius
                        // one poi may have multi sirius id, process the first one whose category is searched
                        SiriusSearcher.Sirius sirius = SiriusSearcher.Sirius.valueOf(vendorId.substring(0, 4));
                        // valueOf takes the first four characters of the id. A shorter id or an
                        // unknown prefix throws a RuntimeException. The catch below prints it and
                        // moves on to the next POI.
                        if (!dynamicCatIds.contains(sirius.getCategory())) {
                            // only the searched categories are searched below, so this id cannot replace the POI
                            continue;
                        }
                        Set<POI> poiSet = siriusPois.get(sirius);
                        if (poiSet == null) {
                            // The TreeSet orders and deduplicates by getId(). Two POIs with the
                            // same vendor id keep only the first one added.
                            poiSet = new TreeSet<POI>(new Comparator<POI>() {

                                @Override
                                public int compare(POI o1, POI o2) {
                                    return o1.getId().compareTo(o2.getId());
                                }

                            });
                            siriusPois.put(sirius, poiSet);
                        }
                        // The id must be set before add, because the TreeSet places the POI by its
                        // id. Changing the id after insertion would leave it in the wrong
                        // position.
                        poi.setId(vendorId);
                        poiSet.add(poi);
                        // Only the first SI vendor id of a searched category is used.
                        siriusFound = true;
                        break;
                    }
                }
                if (!siriusFound) {
                    target.add(poi);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        // search one by one
        for (SiriusSearcher.Sirius sirius : SiriusSearcher.Sirius.values()) {
            // Only Sirius types whose category is among the expanded ids are searched.
            // siriusPois.get may return null when no candidate carried that type.
            if (dynamicCatIds.contains(sirius.getCategory())) {
                // A negative value means no effective radius is set yet. The value computed here
                // is stored on the request, so later Sirius types reuse it. For example,
                // radiusInMeter 5000 gives 5 km, which dist2Degrees turns into about 0.045
                // degrees.
                if (request.getEffectiveRadiusInDegree() < 0) {
                    double maxSecondRadiusInKM = AdaptiveRadiusConfig.getInstance().getMaxSecondRadiusInKM(Arrays.asList(sirius.getCategory()));
                    Double radiusInMeter = request.getRadiusInMeter();
                    if (radiusInMeter != null && radiusInMeter > 0.0) { // if user specify radius parameter, we always use user specified radius
                        maxSecondRadiusInKM = radiusInMeter / 1000.0;
                    }
                    request.setEffectiveRadiusInDegree(DistanceUtils.dist2Degrees(maxSecondRadiusInKM, DistanceUtils.EARTH_MEAN_RADIUS_KM));
                }
                target.addAll(siriusSearcher.search(request.getSearchLat(), request.getSearchLon(), request.getEffectiveRadiusInDegree(), sirius, siriusPois.get(sirius)));
            }
        }
        return target;
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper,
                                ResponseWrapper<PlaceSearchResponse> responseWrapper) {
        // Runs only for category searches. It needs an initialized Sirius searcher, the NA region,
        // and at least one expanded category that maps to a Sirius type.
        if (!contextWrapper.getContext().isCategorySearch()) {
            return true;
        }
        return !SearcherFactory.getSiriusSearcher().isInitialized() || !Region.is(Region.NA)
                || Collections.disjoint(DYNAMIC_CATEGORIES, contextWrapper.getContext().getExpendedCatIds());
    }

}
