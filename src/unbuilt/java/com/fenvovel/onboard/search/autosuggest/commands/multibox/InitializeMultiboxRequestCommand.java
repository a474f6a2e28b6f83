/*
 * First command of the multibox flow. It turns the raw "TAG=value;TAG=value" query into request
 * fields, checks that an intent is set, and has the request derive its multibox type. It then
 * creates a context holding the countries at the user's location and installs an empty response.
 * Any invalid input stops the flow with an InvalidRequestException before the context or response
 * exist.
 */
package com.fenvovel.onboard.search.autosuggest.commands.multibox;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.InvalidRequestException;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.CountryHelper;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionContext;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionResponse;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class InitializeMultiboxRequestCommand extends SearchFlowCommand<MultiboxSuggestionRequest,MultiboxSuggestionContext, MultiboxSuggestionResponse> {

    /**
     * Holds the names of every Tag constant and is built once, at class load. Parsing uses it as a
     * case-sensitive whitelist of keys, so "street=..." is rejected even though the later branch
     * comparisons ignore case.
     */
    private static Set<String> multiboxTags = new HashSet<>();
    static {
        for(Tag tag : Tag.values()) multiboxTags.add(tag.name());
    }


    /**
     * Parsing and validation come first, so a rejected request throws before any context or
     * response is created.
     */
    @Override
    protected void doExecute(RequestWrapper<MultiboxSuggestionRequest> requestWrapper, ContextWrapper<MultiboxSuggestionContext> contextWrapper, ResponseWrapper<MultiboxSuggestionResponse> responseWrapper) throws SearchFlowException {

        parseTheRequest(requestWrapper);
        setIntent(requestWrapper);
        setMultiboxType(requestWrapper);
        contextWrapper.setContext(createContext(requestWrapper));
        responseWrapper.setResponse(new MultiboxSuggestionResponse()); //Initiate response
    }

    /**
     * setMultiboxType on the request picks the type from its own state. A null result means the
     * parsed parts form no supported combination.
     */
    private void setMultiboxType(RequestWrapper<MultiboxSuggestionRequest> requestWrapper) throws SearchFlowException {
        MultiboxSuggestionRequest request = requestWrapper.getRequest();
        request.setMultiboxType();
        if (request.getMultiboxEnumType() == null) {
            throw new InvalidRequestException("Combination is not valid " + request.getQuery());
        }
    }


    private void setIntent(RequestWrapper<MultiboxSuggestionRequest> requestWrapper) throws SearchFlowException {
        MultiboxSuggestionRequest request = requestWrapper.getRequest();
        // The intent must be one of the Intent constants. A null intent is not in that list, so a
        // missing intent is rejected.
        if( !( Arrays.asList(Intent.values()).contains(request.getIntent()))){
            throw new InvalidRequestException("Intent is not set! Cannot proceed!");
        }
    }

    private static MultiboxSuggestionContext createContext(RequestWrapper<MultiboxSuggestionRequest> requestWrapper) {
        MultiboxSuggestionContext context = new MultiboxSuggestionContext();
        // The countries come from the user's coordinates. A null list is replaced by an empty one,
        // so later readers of the context never see null.
        List<String> countries = CountryHelper.getCountryList(new GeoCode(requestWrapper.getRequest().getUserLat(), requestWrapper.getRequest().getUserLon()));
        if ( countries == null ) {
            countries = Collections.emptyList();
        }
        context.setCountries(countries);
        return context;
    }

    /**
     * Splits the query on ';' and each pair on '='. For example, "STREET=main
     * st;ADMIN=springfield" sets street "main st" and admin "springfield". StringUtils.split drops
     * empty tokens, so a trailing ';' is ignored. "STREET=" yields one part, and a value
     * containing '=' yields three, so both are rejected. When a tag repeats, the last value wins.
     */
    private void parseTheRequest(RequestWrapper<MultiboxSuggestionRequest> requestWrapper) throws SearchFlowException {
        MultiboxSuggestionRequest request = requestWrapper.getRequest();
        String query = request.getQuery();
        if ( StringUtils.isEmpty(query) ) {
            throw new InvalidRequestException("Query is null/empty! Cannot proceed!");
        }

        for (String requestTagPair : StringUtils.split(query, ';')) {
            String[] keyValue = StringUtils.split(requestTagPair, '=');
            if (keyValue.length != 2 || !multiboxTags.contains(keyValue[0])) {
                throw new InvalidRequestException("Unidentified tag / Wrong pattern for " + requestTagPair);
            }

            // collapse runs of whitespace into a single space
            keyValue[1] = keyValue[1].replaceAll("\\s+"," ");

            // BRAND is stored as the place. Whitelisted tags without a branch below fall through
            // to the final exception.
            if(StringUtils.equalsIgnoreCase(keyValue[0], Tag.ADMIN.name())) {
                request.setAdmin(keyValue[1]);
            }else if(StringUtils.equalsIgnoreCase(keyValue[0], Tag.STREET.name())){
                request.setStreet(keyValue[1]);
            }else if(StringUtils.equalsIgnoreCase(keyValue[0], Tag.DOOR.name())){
                request.setDoor(keyValue[1]);
            }else if(StringUtils.equalsIgnoreCase(keyValue[0], Tag.FTAG.name())){
                request.setFtag(keyValue[1]);
            }else if(StringUtils.equalsIgnoreCase(keyValue[0], Tag.XSTREET.name())){
                request.setXStreet(keyValue[1]);
            }else if(StringUtils.equalsIgnoreCase(keyValue[0], Tag.BRAND.name())){
                request.setPlace(keyValue[1]);
            }else{
                throw new InvalidRequestException("Unidentified tag " + keyValue[0]);
            }
        }
    }
}
