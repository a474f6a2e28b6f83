/*
 * Normalises the request into a TagQuery before searching, writing results back onto the request
 * and context. An untagged query gets a tag prefix chosen by intent. Coordinates found in the tag
 * query are copied onto the request. An exactly tagged query becomes the sole TagCandidate in the
 * context, replacing any candidates already there. The multibox flag is copied on every path.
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
import com.fenvovel.onboard.search.onebox.TagCandidate.GEOCODER;
import com.fenvovel.onboard.search.onebox.TagCandidate.PLACES;
import com.fenvovel.onboard.search.onebox.TagQuery;

import java.util.ArrayList;
import java.util.List;

public class QueryConversionCommand extends
        SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse> {

    @Override
    protected void doExecute(
            RequestWrapper<OneboxRequest> requestWrapper,
            ContextWrapper<OneboxContext> contextWrapper,
            ResponseWrapper<OneboxResponse> responseWrapper)
            throws SearchFlowException {
        OneboxContext context = contextWrapper.getContext();
        OneboxRequest request = requestWrapper.getRequest();        
        TagQuery tagQuery = request.getTagQuery();
        
        // A missing or empty tag query is rebuilt from the plain query string. Example: with
        // intent ONEBOX_ADDRESS, "main st" becomes Tag.ADDRESS + "=main st". Intents other than
        // address and place leave the text unprefixed.
        if(tagQuery == null || tagQuery.size() <= 0) {
            String query = request.getQuery();
            if(Intent.ONEBOX_ADDRESS.equals(request.getIntent())) {
                query = Tag.ADDRESS + "=" + query; 
            } else if(Intent.ONEBOX_PLACE.equals(request.getIntent())) {
                query = Tag.BRAND + "=" + query ;
            }
            
            tagQuery = new TagQuery(query);
            // The request's query is overwritten with the prefixed form, so later steps see the
            // same string the new TagQuery was built from.
            request.setQuery(query);
        }
     
        
        Double lat = tagQuery.getLat();
        Double lon = tagQuery.getLon();
        // Both coordinates must be present; if either is missing, the request's existing lat/lon
        // are kept.
        if(lat!=null && lon!=null){
        	request.setLat(lat);
        	request.setLon(lon);
        }
        
        // Each tag-query field is added under its name from the PLACES or GEOCODER enum. When the
        // query is not exactly tagged, the context's tag candidates are left untouched.
        if(tagQuery.isExactTagged()) {
            TagCandidate candidate = new TagCandidate();
            candidate.addTags(tagQuery.getBrand(), PLACES.BRAND.name());
            candidate.addTags(tagQuery.getCategoryID(), PLACES.CATEGORYID.name());
            candidate.addTags(tagQuery.getBrandID(), PLACES.BRANDID.name());
            candidate.addTags(tagQuery.getDoor(), GEOCODER.DOOR.name());
            candidate.addTags(tagQuery.getStreet(), GEOCODER.STREET.name());
            candidate.addTags(tagQuery.getNeighbourhood(), GEOCODER.NEIGHBOURHOOD.name());
            candidate.addTags(tagQuery.getCity(), GEOCODER.CITY.name());
            candidate.addTags(tagQuery.getState(), GEOCODER.STATE.name());
            candidate.addTags(tagQuery.getCountry(), GEOCODER.COUNTRY.name());
            candidate.addTags(tagQuery.getZip(), GEOCODER.ZIP.name());
            candidate.addTags(tagQuery.getLocality(), GEOCODER.LOCALITY.name());  
            candidate.addTags(tagQuery.getSubLocality(), GEOCODER.SUBLOCALITY.name()); 
            candidate.addTags(tagQuery.getCounty(), GEOCODER.COUNTY.name());
            candidate.addTags(tagQuery.getXstreet(), GEOCODER.XSTREET.name());
            candidate.setSource(tagQuery.getSource());
            List<TagCandidate> list = new ArrayList<TagCandidate>();
            list.add(candidate);
            context.setTagCandidates(list);            
        }
        
        // Runs on every path, including when the tag query was rebuilt above.
        request.setFromMultibox(tagQuery.fromMultibox()); 
        
    }

}
