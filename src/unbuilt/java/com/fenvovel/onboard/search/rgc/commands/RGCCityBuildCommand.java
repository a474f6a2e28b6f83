/*
 * Turns the admin document ids found by the city search into a city address in the context. It
 * walks every doc id in the context's docs map and loads each admin document. The first document
 * whose boundary contains the search point wins at once. Otherwise the document whose stored point
 * is nearest to the search point is kept. The chosen document is passed with the context's address
 * list to the address builder, and every address in that list is then typed as a city. Boundaries
 * come from stored binary fields as outer and inner rings. A point counts as inside when it lies
 * in some outer ring and in no inner ring.
 */
package com.fenvovel.onboard.search.rgc.commands;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.helper.GisHelper;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.GeoPolygon;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.UnPacker;
import com.fenvovel.onboard.index.address.utils.ByteArray;
import com.fenvovel.onboard.search.address.commands.addressbuilder.AddressBuilder;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.rgc.datatype.RGCContext;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.rgc.datatype.RGCResponse;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.util.BytesRef;

/**
 * Description: the command is to build address in response
 */
public class RGCCityBuildCommand
        extends SearchFlowCommand<RGCRequest, RGCContext, RGCResponse> {

    @Override
    protected boolean isSkipped(RequestWrapper<RGCRequest> request,
            ContextWrapper<RGCContext> context,
            ResponseWrapper<RGCResponse> response) {
        // Runs only while the address list is null or empty, so this step does not overwrite
        // addresses found earlier.
        return !(context.getContext().getAddressList() == null ||
                context.getContext().getAddressList().isEmpty());
    }

    @Override
    protected void doExecute(RequestWrapper<RGCRequest> request,
            ContextWrapper<RGCContext> context,
            ResponseWrapper<RGCResponse> response) throws SearchFlowException {
        GeoCode searchGeoCode = new GeoCode(request.getRequest().getSearchLat(),
                request.getRequest().getSearchLon());

        // The map is used without a null check, so a docs map must be set on the context before
        // this step. Only its values are read, not its keys.
        Map<String, Set<Integer>> docsMap = context.getContext().getDocsMap();
        Document document = null;
        // Starting at Double.MAX_VALUE lets the first document with a stored point and a finite
        // distance become the nearest candidate.
        double mindis = Double.MAX_VALUE;

        // With no entries there is nothing to choose, and the address list is left as it was.
        if (docsMap.size() < 1) {
            return;
        }
        RGCRequest req = request.getRequest();

        // The label lets a boundary hit leave both loops at once, because a containing city beats
        // any nearer candidate.
        outer:
        for (Set<Integer> docIds : docsMap.values()) {
            for (int docId : docIds) {
                // Ids are resolved against the admin searcher, and a missing document is skipped.
                Document doc = AddressSearcherFactory.getAddressAdminSearcher().getDocument(docId);
                if (doc == null) {
                    continue;
                }

                // if inside the city then pick the city. return
                if (isInBoundary(req, doc)) {
                    document = doc;
                    break outer;
                }
                // A document without a stored lat/lon can win only by containment and is left out
                // of the distance comparison.
                if (doc.getBinaryValue(AddressSchema.STR_STORED_LATLON.getField()) == null) {
                    continue;
                }

                GeoCode geo = UnPacker.unpack_geocode(doc);
                double dist = GisHelper.distance(geo, searchGeoCode);
                // The strict less-than keeps the earlier document on a tie, so the iteration order
                // of the map and its sets decides ties.
                if (dist < mindis) {
                    document = doc;
                    mindis = dist;
                }

            }
        }
        // When no document contained the point and none had a stored point, nothing is built.
        if (null != document) {
            List<GeoCodedAddress> addresses = context.getContext().getAddressList();
            AddressBuilder.normalBuilder
                    .addAddress(document, null, req.getLocale(), req.getAddressDataSources(), "",
                            addresses, null);
            for (GeoCodedAddress address : addresses) {
                // set type as city
                address.setAddressType(AddressType.CITY);
            }
        }
    }

    // detect if req center is inside city
    private boolean isInBoundary(RGCRequest req, Document doc) {
        // getGeoPolygon returns null when a field is absent, and isContained treats null like an
        // empty list, so a document with no outer ring is never inside.
        List<GeoPolygon> outers = getGeoPolygon(doc, AddressSchema.STR_ADMIN_BOUNDARY_OUTER);
        List<GeoPolygon> inners = getGeoPolygon(doc, AddressSchema.STR_ADMIN_BOUNDARY_INNER);

        return isContained(outers, inners,
                new GeoPoint(req.getSearchLat(), req.getSearchLon()));
    }

    /**
     * Example: a point inside an outer ring and also inside an inner ring, that is a hole, gives
     * two true and four true, so the result is false.
     */
    private boolean isContained(List<GeoPolygon> outerPolygons,
            List<GeoPolygon> innerPolygons, GeoPoint point) {
        boolean two = isContained(outerPolygons, point);
        boolean four = isContained(innerPolygons, point);
        return two && !four;
    }

    /**
     * Returns true at the first polygon that contains the point; a null or empty list gives false.
     */
    private boolean isContained(List<GeoPolygon> geoPolygons, GeoPoint point) {
        if (CollectionUtils.isNotEmpty(geoPolygons)) {
            for (GeoPolygon geoPolygon : geoPolygons) {
                if (geoPolygon.contains(point)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each stored value is one ring, decoded as consecutive int pairs read as latitude then
     * longitude until the bytes run out. The ints go to GeoPoint with no scaling here. A missing
     * field yields null rather than an empty list.
     */
    private List<GeoPolygon> getGeoPolygon(Document doc, AddressSchema schema) {
        List<GeoPolygon> geoPolygons = new java.util.ArrayList<>();
        BytesRef[] values = doc.getBinaryValues(schema.getField());

        if (values == null || values.length < 1) {
            return null;
        }
        for (BytesRef value : values) {
            byte[] bytes = value.bytes;

            ByteArray read = new ByteArray(bytes);

            List<GeoPoint> points = new ArrayList<>();
            while (read.hasRemaining()) {
                int lat = read.readInt();
                int lon = read.readInt();
                points.add(new GeoPoint(lat, lon));
            }
            GeoPolygon polygon = new GeoPolygon(points);
            geoPolygons.add(polygon);
        }

        return geoPolygons;
    }
}
