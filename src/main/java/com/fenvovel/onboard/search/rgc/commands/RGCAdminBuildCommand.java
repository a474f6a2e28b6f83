/*
 * Builds admin-boundary addresses from the documents that the preceding search put in the
 * context's docs map. It uses the boundary test inherited from RGCCityBuildCommand and keeps each
 * document whose boundary contains the search point. Those documents become GeoCodedAddress
 * entries, which are ordered and appended to the context's address list. The two comparators set
 * the order: higher address-type rank first, then nearer to the search point within one type.
 */
package com.fenvovel.onboard.search.rgc.commands;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.helper.GisHelper;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.commands.addressbuilder.AddressBuilder;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.rgc.datatype.RGCContext;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.rgc.datatype.RGCResponse;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.document.Document;

public class RGCAdminBuildCommand extends RGCCityBuildCommand {
    @Override
    protected boolean isSkipped(RequestWrapper<RGCRequest> requestWrapper,
            ContextWrapper<RGCContext> contextWrapper, ResponseWrapper<RGCResponse> responseWrapper) {
        // Runs only when the search found documents and some nearby country has admin boundaries.
        // This replaces the parent's skip rule without calling it, so an existing address list
        // does not stop this command.
        return hasNoSearchResult(contextWrapper) || hasNoAdminBoundary(contextWrapper);
    }

    private boolean hasNoAdminBoundary(ContextWrapper<RGCContext> contextWrapper) {
        return CollectionUtils.isEmpty(contextWrapper.getContext().getNearbyCountriesWithAdminBoundary());
    }

    private boolean hasNoSearchResult(ContextWrapper<RGCContext> contextWrapper) {
        return contextWrapper.getContext().getDocsMap() == null || contextWrapper.getContext().getDocsMap().isEmpty();
    }

    @Override
    protected void doExecute(RequestWrapper<RGCRequest> requestWrapper, ContextWrapper<RGCContext> contextWrapper,
            ResponseWrapper<RGCResponse> responseWrapper) throws SearchFlowException {
        Collection<List<Integer>> arrays = contextWrapper.getContext().getDocsMap().values();
        Document document = null;
        RGCRequest request = requestWrapper.getRequest();
        List<GeoCodedAddress> addressList = new ArrayList<GeoCodedAddress>();
        // Every doc id in every docs-map group is checked. Documents with no stored boundary
        // (NO_BOUNDARY) are dropped just like those outside it, with no nearest-document fallback
        // as in the parent.
        for (List<Integer> list : arrays) {
            for (Integer i : list) {
                document = AreaAddressSearcherFactory.getAddressAdminSearcher().getDocument(i);
                BoundaryCheckResult checkResult = isInBoundary(requestWrapper.getRequest(), document);
                if (BoundaryCheckResult.IN_BOUNDARY == checkResult) {
                    AddressBuilder.normalBuilder.addAddress(document, null, request.getLocale(), request
                            .getAddressDataSources(), "", addressList, null);
                }
            }
        }
        if (CollectionUtils.isEmpty(addressList)) {
            return;
        }
        // Collections.sort is stable. The second sort calls addresses of different types equal, so
        // it keeps the rank order from the first sort and only reorders addresses of one type by
        // distance.
        Collections.sort(addressList, new AdminTypeComparator());
        Collections.sort(addressList, new AdminDistanceComparator(request));
        contextWrapper.getContext().getAddressList().addAll(addressList);

    }

    /**
     * Sorts by descending rank. An address of rank 5 comes before one of rank 2, because 2 - 5 is
     * negative.
     */
    public class AdminTypeComparator implements Comparator<GeoCodedAddress> {
        @Override
        public int compare(GeoCodedAddress o1, GeoCodedAddress o2) {
            return o2.getAddressType().getRank() - o1.getAddressType().getRank();
        }
    }
    
    public class AdminDistanceComparator implements Comparator<GeoCodedAddress> {
        private RGCRequest request;
        private AdminDistanceComparator(RGCRequest request) {
            this.request = request;
        }
        @Override
        public int compare(GeoCodedAddress o1, GeoCodedAddress o2) {
            // The search point is rebuilt on every comparison from the request this comparator
            // holds.
            GeoCode searchPoint = new GeoCode(request.getSearchLat(), request.getSearchLon());
            if (o1.getAddressType() == o2.getAddressType()) {
                double distanceA = GisHelper.distance(searchPoint, o1.getLocation());
                double distanceB = GisHelper.distance(searchPoint, o2.getLocation());
                return distanceA<distanceB ? -1 : (distanceA==distanceB ? 0:1); 
            } else {
                return 0;
            }
        }
    }
}
