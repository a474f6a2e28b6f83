/*
 * Prepares a fresh suggestion context and an empty response at the start of a request. It finds
 * candidate countries from the user's coordinates, derives a language context for the request when
 * none was sent, and flattens it into the context's language list, which a CN region setting then
 * overrides by locale and query script. The request itself is changed, so later commands see the
 * derived language context.
 */
package com.fenvovel.onboard.onebox.unifiedautosuggest;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.AcronymHelper;
import com.fenvovel.onboard.commons.utils.CountryHelper;
import com.fenvovel.onboard.commons.utils.LanguageContextHelper;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.search.commons.util.LanguageCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class InitializeContext extends SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse> {

    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {

        SuggestionContext context = new SuggestionContext();
        SuggestionRequest request = requestWrapper.getRequest();
        String query = request.getQuery();
        // The new context is installed before it is filled, so each later set call below writes
        // into the installed object; any context an earlier command left is replaced.
        contextWrapper.setContext(context);

        List<ACCountry> countryList;

        countryList =
                CountryHelper.getCountryList(new GeoCode(requestWrapper.getRequest().getUserLat(),
                        requestWrapper.getRequest().getUserLon()));
        // A null country list is stored as an empty list, so later checks and readers need no null
        // test.
        if (countryList == null) {
            countryList = Collections.emptyList();
        }
        context.setCountries(countryList);

        // A language context already on the request is used as sent; only a missing one is
        // derived, preferring the location context's country, then the first coordinate-derived
        // country, then the locale's language alone.
        if (request.getLanguageContext() == null) {
            LanguageContext languageContext = null;
            if (request.getLocationContext() != null) {
                languageContext =
                        LanguageContextHelper.generateLanguageContext(request.getLocale(),
                                request.getLocationContext().getAcCountry().getIso3Name());
            } else {
                if (CollectionUtils.isNotEmpty(countryList)) {
                    languageContext =
                            LanguageContextHelper.generateLanguageContext(request.getLocale(),
                                    countryList.get(0).getIso3Name());
                } else {
                    // With no country to go by, only the primary languages are set, holding the
                    // locale's language as converted by LanguageCode.
                    languageContext = new LanguageContext();
                    languageContext.setPrimaryLanguages(Arrays.asList(LanguageCode
                            .getISO6392BLanguageCode(request.getLocale().getLanguage())));
                }

            }
            request.setLanguageContext(languageContext);
        }

        // Primary languages come before secondary ones in the resulting list.
        List<String> languages = new ArrayList<String>();
        languages.addAll(request.getLanguageContext().getPrimaryLanguages());
        languages.addAll(request.getLanguageContext().getSecondaryLanguages());
        context.setLanguages(languages);

        /**
         * Configure the language based on the country of China
         */
        if (Region.is(Region.CN)) {
            // Inside the CN region the derived languages are discarded and exactly one code is
            // kept: an English locale decides first; otherwise a query with Latin letters but no
            // ideographs gets its own code, and every other query gets the third.
            if (request.getLocale().getLanguage().equals("en")) {
                context.setLanguages(Arrays.asList("ENG"));
            } else if (AcronymHelper.containsAlphabetic(query)
                    && !AcronymHelper.containsIdeoGraphs(query)) {
                context.setLanguages(Arrays.asList("SZM"));
            } else {
                context.setLanguages(Arrays.asList("CHI"));
            }
        }

        // An empty response is installed here so later commands have one to fill.
        SuggestionResponse response = new SuggestionResponse();
        responseWrapper.setResponse(response);
    }

}
