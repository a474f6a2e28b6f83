/*
 * Picks one admin document from the locality search results and turns it into a locality address.
 * It reads the docs map and the special-area boundary from the shared RGC context, so the docs map
 * must already be filled by the search step. The first candidate whose stored default
 * latitude/longitude lies inside that boundary is handed to the normal address builder together
 * with the context's address list. Every entry in that list is then tagged as a locality.
 */
package com.fenvovel.onboard.search.rgc.commands;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.util.AreaPolygonUtil;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.GeoPolygon;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.unpacker.UnPackerFactory;
import com.fenvovel.onboard.search.address.commands.addressbuilder.AddressBuilder;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.rgc.datatype.RGCContext;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.rgc.datatype.RGCResponse;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;
import com.fenvovel.onboard.search.address.helper.StreetRegion;

import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;

public class RGCLocalityBuildCommand extends SearchFlowCommand<RGCRequest, RGCContext, RGCResponse> {
    @Override
    protected void doExecute(RequestWrapper<RGCRequest> requestWrapper, ContextWrapper<RGCContext> contextWrapper,
                             ResponseWrapper<RGCResponse> responseWrapper) throws SearchFlowException {
        GeoPolygon specialAreaAdminBoundary = contextWrapper.getContext().getSpecialAreaAdminBoundary();
        Map<StreetRegion, List<Integer>> docsMap = contextWrapper.getContext().getDocsMap();
        // Stays null when no candidate qualifies, and in that case the address list is left
        // untouched.
        Document doc = null;
        // "First" means first in the map's value order and then in each list's order, so which
        // document wins depends on how the search step ordered its results.
        for (List<Integer> docIds : docsMap.values()) {
            for (Integer docId : docIds) {
                // Ids are resolved through the admin searcher, the same searcher
                // RGCLocalitySearchCommand used to produce them, so ids and documents stay
                // consistent.
                Document document = AreaAddressSearcherFactory.getAddressAdminSearcher().getDocument(docId);
                // Documents without the stored lat/lon binary are skipped, because unpacking the
                // default lat/lon reads that stored value.
                if (null != document && null != document.getBinaryValue(AddressSchema.STR_STORED_LATLON.getField())) {
                    GeoCode latlon = UnPackerFactory.getUnPacker().unpackDefaultLatLon(document);
                    if (AreaPolygonUtil.getInstance().isInBoundary(latlon.getLatitude(), latlon.getLongitude(), specialAreaAdminBoundary)) {
                        doc = document;
                        // This break leaves only the inner loop; the null check below ends the
                        // outer loop.
                        break;
                    }
                }
            }
            // stop at the first document inside the special area boundary
            if (null != doc) {
                break;
            }
        }

        if (null != doc) {
            List<GeoCodedAddress> addressList = contextWrapper.getContext().getAddressList();
            // The list passed in is the context's own address list, so whatever the builder adds
            // lands directly in the context.
            AddressBuilder.normalBuilder.addAddress(doc, null, requestWrapper.getRequest().getLocale(),
                                                    requestWrapper.getRequest().getAddressDataSources(), "", addressList, null);
            // This tags every entry in the list, including any that were there before this command
            // ran.
            for (GeoCodedAddress geoCodedAddress : addressList) {
                geoCodedAddress.setAddressType(AddressType.LOCALITY);
            }
        }
    }
}
