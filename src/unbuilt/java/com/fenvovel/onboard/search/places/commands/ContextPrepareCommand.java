/*
 * Prepares the request's language settings and the Doc2PoiHelper stored in the place search
 * context. A language context is generated from the search point, locale and query when the
 * request lacks display languages, has no POI ID and has a locale. The helper is then built from
 * the language context when that has display languages, and otherwise from the locale. It receives
 * the query text except for category and chain-ID searches. A non-blank POI ID marks the helper as
 * built by POI info.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.Doc2PoiHelper;
import com.fenvovel.onboard.commons.utils.LanguageContextHelper;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * <code>ContextPrepareCommand</code> is to prepare necessary context field based on input request.
 *
 */
public class ContextPrepareCommand extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> request,
            ContextWrapper<PlaceSearchContext> contextWrapper,
            ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {
        PlaceSearchRequest placeSearchRequest = request.getRequest();
        PlaceSearchContext context = contextWrapper.getContext();
        // category and chain searches build the Doc2PoiHelper without the query
        boolean defaultPOI=false;
        if(context.isCategorySearch()||context.isChainIdSearch())
            defaultPOI=true;
        // generate LanguageContext if necessary
        if ( (placeSearchRequest.getLanguageContext() == null || CollectionUtils.isEmpty(placeSearchRequest.getLanguageContext().getDisplayLanguages())) && StringUtils.isBlank(placeSearchRequest.getPoiId()) && placeSearchRequest.getLocale() != null ) {
            GeoCode locationGeoCode = new GeoCode(placeSearchRequest.getSearchLat(),  placeSearchRequest.getSearchLon());
            placeSearchRequest.setLanguageContext(LanguageContextHelper.generateLanguageContext(locationGeoCode, placeSearchRequest.getLocale(), placeSearchRequest.getQuery(), null));
        }

        // get Doc2PoiHelper
        Doc2PoiHelper doc2PoiHelper;
        // This branch is still reached when no context could be generated, for example when a POI
        // ID is present or the locale is null.
        if(placeSearchRequest.getLanguageContext() == null || CollectionUtils.isEmpty(placeSearchRequest.getLanguageContext().getDisplayLanguages())) {
            if(defaultPOI)
                doc2PoiHelper =new Doc2PoiHelper(placeSearchRequest.getLocale());
            else
                doc2PoiHelper =new Doc2PoiHelper(placeSearchRequest.getLocale(), placeSearchRequest.getQuery(), placeSearchRequest.getUserOrigQuery());
        } else {
            if(defaultPOI)
                doc2PoiHelper =new Doc2PoiHelper(placeSearchRequest.getLanguageContext());
            else
                doc2PoiHelper = new Doc2PoiHelper(placeSearchRequest.getLanguageContext(), placeSearchRequest.getQuery(), placeSearchRequest.getUserOrigQuery());

        }
        if(StringUtils.isNotBlank(placeSearchRequest.getPoiId())) {
            doc2PoiHelper.setByPoiInfo(true);
        }
        contextWrapper.getContext().setDoc2PoiHelper(doc2PoiHelper);
    }
}
