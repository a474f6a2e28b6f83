/*
 * Normalises the incoming request into a tag query before searching. When the request has no
 * usable tag query, one is parsed from the raw query text, prefixed by intent. The tag query's
 * coordinates then override the request's, and an exactly tagged query yields a single tag
 * candidate in the context.
 */
package com.fenvovel.onboard.search.onebox.command;

import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.onebox.OneboxContext;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.OneboxResponse;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.TagQuery;

import java.util.ArrayList;
import java.util.List;

public class QueryConversionCommand extends SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse> {

    @Override
    protected void doExecute(RequestWrapper<OneboxRequest> requestWrapper, ContextWrapper<OneboxContext> contextWrapper,
            ResponseWrapper<OneboxResponse> responseWrapper) throws SearchFlowException {
        OneboxContext context = contextWrapper.getContext();
        OneboxRequest request = requestWrapper.getRequest();
        TagQuery tagQuery = request.getTagQuery();
        // A tag query with size zero is treated the same as none, so the raw text is used.
        if (tagQuery == null || tagQuery.size() <= 0) {
            String query = request.getQuery();
            // For example, an address intent with text 'main st' becomes Tag.ADDRESS, '=', then
            // 'main st'; intents other than these two keep the text unchanged.
            if(Intent.ONEBOX_ADDRESS.equals(request.getIntent())){
                query = Tag.ADDRESS + "=" + query;
            }else if(Intent.ONEBOX_PLACE.equals(request.getIntent())){
                query = Tag.BRAND + "=" + query;
            }
            tagQuery = new TagQuery(query);
            // The request's query is replaced with the prefixed form, so later readers see the
            // tagged text.
            request.setQuery(query);
        }

        //set lat & lon
        Double lat = tagQuery.getLat();
        Double lon = tagQuery.getLon();
        // Both coordinates must be present; a query carrying only one leaves the request's
        // position unchanged.
        if (lat != null && lon != null) {
            request.setLat(lat);
            request.setLon(lon);
        }

        // When the query is not exactly tagged, the context's tag candidates are not touched here.
        if (tagQuery.isExactTagged()) {
            //set tag info
            TagCandidate tagCandidate = new TagCandidate();
            // Place fields and then geocoder fields are added, each under the name of its tag
            // constant, into one candidate that replaces any earlier candidate list.
            tagCandidate.addTags(tagQuery.getBrand(), TagCandidate.PLACES.BRAND.name());
            tagCandidate.addTags(tagQuery.getCategoryID(), TagCandidate.PLACES.CATEGORYID.name());
            tagCandidate.addTags(tagQuery.getBrandID(), TagCandidate.PLACES.BRANDID.name());

            tagCandidate.addTags(tagQuery.getDoor(), TagCandidate.GEOCODER.DOOR.name());
            tagCandidate.addTags(tagQuery.getStreet(), TagCandidate.GEOCODER.STREET.name());
            tagCandidate.addTags(tagQuery.getCity(), TagCandidate.GEOCODER.CITY.name());
            tagCandidate.addTags(tagQuery.getState(), TagCandidate.GEOCODER.STATE.name());
            tagCandidate.addTags(tagQuery.getCountry(), TagCandidate.GEOCODER.COUNTRY.name());
            tagCandidate.addTags(tagQuery.getZip(), TagCandidate.GEOCODER.ZIP.name());
            tagCandidate.addTags(tagQuery.getLocality(), TagCandidate.GEOCODER.LOCALITY.name());
            tagCandidate.addTags(tagQuery.getCounty(), TagCandidate.GEOCODER.COUNTY.name());
            tagCandidate.addTags(tagQuery.getXstreet(), TagCandidate.GEOCODER.XSTREET.name());
            List<TagCandidate> tagCandidates = new ArrayList<TagCandidate>();
            tagCandidates.add(tagCandidate);
            context.setTagCandidates(tagCandidates);
        }
    }
}
