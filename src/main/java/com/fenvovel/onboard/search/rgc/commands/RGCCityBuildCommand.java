/*
 * Chooses one city document from the search hits and adds it to the context's address list as a
 * CITY address. Each hit gets a point-in-polygon check against its stored outer and inner boundary
 * rings. A hit that contains the search point wins at once; otherwise the hit nearest to the point
 * by its stored lat/lon is kept as a fallback. The boundary helpers are protected so
 * RGCAdminBuildCommand can reuse them.
 */
package com.fenvovel.onboard.search.rgc.commands;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.helper.GisHelper;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.util.BytesRef;

public class RGCCityBuildCommand extends SearchFlowCommand<RGCRequest, RGCContext, RGCResponse> {

    @Override
    protected boolean isSkipped(RequestWrapper<RGCRequest> requestWrapper,
            ContextWrapper<RGCContext> contextWrapper, ResponseWrapper<RGCResponse> responseWrapper) {
        // Skips when earlier steps already produced addresses, so this command runs only while the
        // list is null or empty.
        if (contextWrapper.getContext().getAddressList()!= null && !contextWrapper.getContext().getAddressList().isEmpty()) {
            return true;
        }
        return false;
    }

    @Override
    protected void doExecute(RequestWrapper<RGCRequest> requestWrapper, ContextWrapper<RGCContext> contextWrapper,
            ResponseWrapper<RGCResponse> responseWrapper) throws SearchFlowException {
        RGCRequest request = requestWrapper.getRequest();
        GeoCode searchLatLon = new GeoCode(requestWrapper.getRequest().getSearchLat(), requestWrapper.getRequest()
                .getSearchLon());
        Map<StreetRegion, List<Integer>> checkDocs = contextWrapper.getContext().getDocsMap();
        Document destDoc = null;
        Document pathDoc = null;
        double distance = 0D;
        // This starts at Double.MAX_VALUE so the first fallback candidate always becomes the
        // nearest. It is shared across all groups and is not reset for each group.
        double minDis = Double.MAX_VALUE;

        if (checkDocs.size() < 1) {
            return;
        }
        // Groups are visited in the map's iteration order. The first in-boundary document ends
        // both loops and replaces any fallback chosen before it.
        for (List<Integer> docIds : checkDocs.values()) {
            boolean findOut = false;
            for (int docId : docIds) {
                Document doc = AreaAddressSearcherFactory.getAddressAdminSearcher().getDocument(docId);
                if (doc == null) {
                    continue;
                }

                BoundaryCheckResult checkResult = isInBoundary(request, doc);
                if (BoundaryCheckResult.IN_BOUNDARY.equals(checkResult)) {
                    destDoc = doc;
                    findOut = true;
                    break;
                }
                else if (BoundaryCheckResult.OUT_BOUNDARY.equals(checkResult) && Region.is(Region.CN)) {
                    continue;
                } else {

                    // This branch is reached for NO_BOUNDARY documents, and for OUT_BOUNDARY ones
                    // outside CN. A document without a stored lat/lon cannot be measured and is
                    // skipped.
                    BytesRef ref = doc.getBinaryValue(AddressSchema.STR_STORED_LATLON.getField());
                    if (ref == null) {
                        continue;
                    }
                    pathDoc = doc;
                    GeoCode geo = UnPackerFactory.getUnPacker().unpackDefaultLatLon(pathDoc);
                    distance = GisHelper.distance(geo, searchLatLon);
                    if (distance < minDis) {
                        destDoc = pathDoc;
                        minDis = distance;
                    }
                }
            }

            if (findOut) {
                break;
            }
        }

        if (null != destDoc) {
            List<GeoCodedAddress> addressList = contextWrapper.getContext().getAddressList();
            AddressBuilder.normalBuilder.addAddress(destDoc, null, request.getLocale(), request.getAddressDataSources(),
                    "", addressList, null);
            // Marks every address in the list as CITY. When the list started empty, that covers
            // only what the call above added.
            for (GeoCodedAddress address : addressList) {
                address.setAddressType(AddressType.CITY);
            }
        }

    }



    /**
     * Returns NO_BOUNDARY only when neither outer nor inner rings are stored. A document with only
     * inner rings is OUT_BOUNDARY, because the point then lies in no outer ring.
     */
    protected BoundaryCheckResult isInBoundary(RGCRequest request, Document doc) {
        List<GeoPolygon> outerBoundarys = getGeoPolygon(doc, AddressSchema.STR_ADMIN_BOUNDARY_OUTER);
        List<GeoPolygon> innerBoundarys = getGeoPolygon(doc, AddressSchema.STR_ADMIN_BOUNDARY_INNER);
        if (CollectionUtils.isEmpty(outerBoundarys) && CollectionUtils.isEmpty(innerBoundarys)) {
            return BoundaryCheckResult.NO_BOUNDARY;
        }
        return isContained(outerBoundarys, innerBoundarys, new GeoPoint(request.getSearchLat(), request.getSearchLon()));
    }

    private BoundaryCheckResult isContained(List<GeoPolygon> outerBoundarys, List<GeoPolygon> innerBoundarys,
            GeoPoint node) {
        boolean isContainedOut = isContained(outerBoundarys, node);
        boolean isContainedInner = isContained(innerBoundarys, node);
        // The point must be inside an outer ring and outside every inner ring. A point inside an
        // outer ring but also inside an inner hole gives OUT_BOUNDARY.
        if (isContainedOut && !isContainedInner) {
            return BoundaryCheckResult.IN_BOUNDARY;
        } else {
            return BoundaryCheckResult.OUT_BOUNDARY;
        }
    }

    private boolean isContained(List<GeoPolygon> list, GeoPoint node) {
        if (CollectionUtils.isNotEmpty(list)) {
            for (GeoPolygon polygon : list) {
                if (polygon.contains(node)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null, not an empty list, when the field has no values. Each stored binary value
     * unpacks into one polygon.
     */
    protected List<GeoPolygon> getGeoPolygon(Document doc, AddressSchema schema) {
        BytesRef[] values = doc.getBinaryValues(schema.getField());
        if (values == null || values.length < 1) {
            return null;
        }
        List<GeoPolygon> polygonList = new ArrayList<GeoPolygon>();
        for (BytesRef v : values) {
            ArrayList<GeoPolygon> lineSegmentb = new ArrayList<GeoPolygon>();
            byte[] b = v.bytes;
            polygonList.add(UnPackerFactory.getUnPacker().unpackGeoPolygon(b));
        }
        return polygonList;
    }

    protected enum BoundaryCheckResult {
        IN_BOUNDARY,
        OUT_BOUNDARY,
        NO_BOUNDARY
    }
}
