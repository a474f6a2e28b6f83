/*
 * Turns document ids found by an earlier search into city-level addresses in the context. For each
 * index area it loads the first listed document from the street searcher and builds a rich address
 * and a standardised address trimmed to city level. When more than one area is present, it also
 * attaches the distance from the search point to the nearest door range or pack shape in that
 * document. The distance helpers unpack the stored address points and door ranges, then scan them
 * while honouring ids that earlier collections marked as deleted.
 */
package com.fenvovel.onboard.search.rgc.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.helper.GisHelper;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.utils.Doc2GeocodedAddressHelper;
import com.fenvovel.onboard.commons.utils.Doc2RichAddressHelper;
import com.fenvovel.onboard.commons.utils.unpacker.UnPackerFactory;
import com.fenvovel.onboard.index.address.helper.OfficialLanguageHelper;
import com.fenvovel.onboard.index.address.v2.DoorRange;
import com.fenvovel.onboard.index.address.v2.util.DoorCollection;
import com.fenvovel.onboard.index.address.v2.util.DoorRangeCollection;
import com.fenvovel.onboard.index.address.v2.util.DoorRangePack;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.onboard.search.address.helper.StreetRegion;
import com.fenvovel.onboard.search.address.helper.StreetRegionConfigHelper;
import com.fenvovel.onboard.search.rgc.RGCUtil;
import com.fenvovel.onboard.search.rgc.datatype.RGCContext;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.rgc.datatype.RGCResponse;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;
import com.fenvovel.onboard.search.searchers.AreaStreetSearcher;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.document.Document;

/**
 * 1. get address list by docs map
 * 2. If there is more than 1 docs in docs map, set address distance
 */
public class RGCCityStreetBuildCommand extends SearchFlowCommand<RGCRequest, RGCContext, RGCResponse> {

    @Override
    protected boolean isSkipped(RequestWrapper<RGCRequest> requestWrapper, ContextWrapper<RGCContext> contextWrapper,
                                ResponseWrapper<RGCResponse> responseWrapper) {

        // Skipped once any addresses exist, so results from an earlier step are not mixed with
        // these.
        return !CollectionUtils.isEmpty(contextWrapper.getContext().getAddressList());
    }

    @Override
    protected void doExecute(RequestWrapper<RGCRequest> requestWrapper, ContextWrapper<RGCContext> contextWrapper,
                             ResponseWrapper<RGCResponse> responseWrapper) throws SearchFlowException {
        
        // A null map means no ids were produced, and the step adds nothing.
        Map<IndexArea, List<Integer>> docIdMap = contextWrapper.getContext().getDocIdMap();

        if (docIdMap == null) {
            return;
        }

        for (Map.Entry<IndexArea, List<Integer>> docEntry : docIdMap.entrySet()) {

            List<Integer> ids = docEntry.getValue();
            Iterator<Integer> iter = ids.iterator();

			// only the first doc id of each area is used
			if (iter.hasNext()) {
                // An area with an empty id list adds no address.
                int id = iter.next();

                AreaStreetSearcher streetSearcher = AreaAddressSearcherFactory.getStreetSearcher();
				Document document = streetSearcher.getDocument(docEntry.getKey(), id);

				GeoCodedAddress address = new GeoCodedAddress();
                // Text fields are read in the request locale, and the new address takes the id of
                // the rich address.
                RichAddress richAddress = Doc2RichAddressHelper.getRichAddress(document, requestWrapper.getRequest().getLocale());
                address.setRichAddress(richAddress);
                address.setId(richAddress.getId());

                // Display languages depend on both the request locale and the country read from
                // the document.
                List<String> displayLanguages = RGCUtil.getDisplayLanguages(requestWrapper.getRequest().getLocale(), richAddress.getCountry());
                final StdAddress stdAddress = new StdAddress(richAddress, null, displayLanguages, requestWrapper.getRequest().getAddressDataSources());
                // The standard address is typed CITY and its street, door and locality are
                // cleared, so street-level parts are dropped even though the document came from
                // the street index.
                stdAddress.setType(AddressType.CITY.toString()); 
                stdAddress.setStreet(null);
                stdAddress.setDoor(null);
                stdAddress.setLocality(null);
                address.setAddress(stdAddress );
                address.setAddressType(AddressType.CITY);

                // The check counts areas, not ids. Two areas give each of their addresses a
                // distance, while one area with three ids gives a single address and no distance.
                if (docIdMap.size() > 1) { //if there is more than 1 doc, set address's distance

                    double distance = getDistance(requestWrapper, address.getAddress().getCountry(), document);
                    address.setDistance(distance);
                }
                // Addresses are appended in the map's iteration order.
                contextWrapper.getContext().addAddress(address);
			}
        }
    }

    /**
     * Returns the smallest distance from the search point to any door-range or pack shape stored
     * in the document.
     */
    private double getDistance(RequestWrapper<RGCRequest> requestWrapper, ACCountry country, Document document) {

        // Double.MAX_VALUE remains the result when the document unpacks to no door collections,
        // which marks it as farther than any measured address.
        double distance = Double.MAX_VALUE;
        GeoCode c = new GeoCode(requestWrapper.getRequest().getSearchLat(), requestWrapper.getRequest().getSearchLon());
        // The region cache is picked by the country and its official language, and it is used to
        // unpack the document's packed data.
        String defaultCacheLanguage = OfficialLanguageHelper.getOfficialLanguage(country);
        RegionStdCache stdCache = StdCacheManager.getRegionCache(country, defaultCacheLanguage);
        String stateName = Doc2GeocodedAddressHelper.getStateName(document, null);
        // For countries configured as sub-regions, the state name is replaced by the country's
        // ISO2 code.
        if (StreetRegionConfigHelper.isCountrySubRegion(country.getIso2Name())) {
            stateName = country.getIso2Name();
        }
        StreetRegion streetRegion = new StreetRegion(country.getIso2Name(), stateName);

        // unpack address points && door ranges in docs.
        List<DoorCollection> doorCollections = UnPackerFactory.getUnPacker().unpackAddressPointsAndDoorRange(document, stdCache);

        List<DoorRangeCollection> doorRangeCollections = new ArrayList<DoorRangeCollection>();
        // Only the door ranges of each collection are kept, and their order is preserved because
        // deletions found in one collection apply to the collections after it.
        for (DoorCollection doorCollection : doorCollections) {

            doorRangeCollections.add(doorCollection.getDoorRanges());
        }

        if (CollectionUtils.isNotEmpty(doorRangeCollections)) {
            distance = getNearestDistance(c, doorRangeCollections);
        }

        return distance;
    }

    /**
     * Scans every pack of every collection in order and keeps the smallest shape distance to the
     * search point.
     */
    private double getNearestDistance(GeoCode c, List<DoorRangeCollection> doorRanges) {

        // Starts at Double.MAX_VALUE so the first measured distance always replaces it; with no
        // packs at all, this value is returned.
        double distance = Double.MAX_VALUE;

        Set<String> deleteIds = new HashSet<String>();
        for (DoorRangeCollection drc : doorRanges) {

            for (DoorRangePack drp : drc.getPacks()) {

                // A pack whose identifier an earlier collection marked as deleted is not measured.
                if (deleteIds.contains(drp.getIdentifier())) {
                    continue;
                }

                double shapeDistance = 0;

                // Without pack shape points, each door range is measured on its own shape;
                // otherwise only the pack shape is measured and its door ranges are ignored.
                if (drp.getShapePoints() == null || CollectionUtils.isEmpty(drp.getShapePoints().getPoints())) {

                    /*calculate every door range distance*/
                    for (DoorRange doorRange : drp.getAllDoorRanges()) {

                        shapeDistance = GisHelper.distance(doorRange.getShapePoints().minDistPointTo(c), c);

                        // Ties also replace the minimum, which leaves the same value either way.
                        if (shapeDistance <= distance) {

                            distance = shapeDistance;
                        }
                    }

                } else {

                    /*distance to the pack shape*/
                    shapeDistance = GisHelper.distance(drp.getShapePoints().minDistPointTo(c), c);

                    if (shapeDistance <= distance) {

                        distance = shapeDistance;
                    }
                }
            }

            // Deleted ids are added only after this collection's own packs are scanned, so they
            // affect later collections and never the one that lists them. For example, if the
            // first collection deletes pack A, then A in the second collection is skipped, but A
            // in the first is still measured.
            deleteIds.addAll(drc.getDeletedIds());
        }

        return distance;
    }

    private String getKey(GeoCode posSearc, GeoCode centerGeo) {
		StringBuilder keyBuilder = new StringBuilder();
		if (posSearc.getLatitude() > centerGeo.getLatitude() || posSearc.getLongitude() > centerGeo.getLongitude()) {
			keyBuilder.append(posSearc.getLatitude()).append(posSearc.getLongitude()).append(centerGeo.getLatitude()).append(centerGeo.getLongitude());
		} else {
			keyBuilder.append(centerGeo.getLatitude()).append(centerGeo.getLongitude()).append(posSearc.getLatitude()).append(posSearc.getLongitude());
		}

		return keyBuilder.toString();
	}
}
