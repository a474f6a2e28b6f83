/*
 * First command of the multibox flow. It checks that the wrappers and the request exist, validates
 * the request, builds the suggestion context, and installs it together with an empty response for
 * later commands to fill. The context receives the countries at the user's coordinates, index-area
 * filters derived from the request's country filter, and an ordered language set. When the request
 * carries no language context, one is generated from the user location, locale and query text and
 * stored back on the request, so later commands see the same one.
 */
package com.fenvovel.onboard.search.autosuggest.commands.multibox;

import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.entity.service.model.common.policy.CountryFilter;
import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.CountryHelper;
import com.fenvovel.onboard.commons.utils.LanguageContextHelper;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionContext;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionResponse;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;
import com.fenvovel.search.commons.util.LanguageCode;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.lucene.queryparser.classic.ParseException;

public class InitializeMultiboxRequestCommand extends SearchFlowCommand<MultiboxSuggestionRequest, MultiboxSuggestionContext, MultiboxSuggestionResponse> {
    @Override
    protected void doExecute(RequestWrapper<MultiboxSuggestionRequest> req,
                            ContextWrapper<MultiboxSuggestionContext> context,
                            ResponseWrapper<MultiboxSuggestionResponse> resp)
                                throws SearchFlowException {
        // Both checks throw before any state is written, so the context and response wrappers stay
        // untouched.
        if (null == req || null == context || null == resp) {
            throw new SearchFlowException("wrapper is null","");
        }

        if (null == req.getRequest()) {
            throw new SearchFlowException("request is null","");
        }

        MultiboxSuggestionRequest request = req.getRequest();
        request.validateRequest();
        // The context is built before its languages are added, and it is set on the wrapper only
        // once complete.
        MultiboxSuggestionContext suggestionContext = createContext(req);
        setLanguages(request,suggestionContext);
        context.setContext(suggestionContext);
        resp.setResponse(new MultiboxSuggestionResponse());
    }

    private void setLanguages(MultiboxSuggestionRequest request, MultiboxSuggestionContext context) {
        Locale locale = request.getLocale();
        LanguageContext languageContext = request.getLanguageContext();
        if (null == languageContext) {
            languageContext = LanguageContextHelper.generateLanguageContext(
                    request.getUserLocation(), locale, request.getQuery(), null);
            request.setLanguageContext(languageContext);
        }

        // LinkedHashSet keeps insertion order and drops repeats, so the locale's default code
        // stays first and a language that appears in several groups is kept once, at its first
        // position.
        Set<String> languages = new LinkedHashSet<>();
        String defaultLangCode = LanguageCode.getISO6392BLanguageCodeFromLocale(locale);
        if(null != defaultLangCode) {
            languages.add(defaultLangCode.toLowerCase());
        }
        addLangauge(languages, languageContext.getPrimaryLanguages());
        addLangauge(languages, languageContext.getPrimaryTransliterateLanguages());
        addLangauge(languages, languageContext.getSecondaryLanguages());
        context.setLanguages(languages);
    }

    /**
     * Lower-cases each entry and lets the set absorb duplicates, so ENG and eng end up as a single
     * entry.
     */
    private void addLangauge(Set<String> target, Collection<String> source) {
        for(String language : source) {
            target.add(language.toLowerCase());
        }
    }

    private MultiboxSuggestionContext createContext(RequestWrapper<MultiboxSuggestionRequest> req) {
        final MultiboxSuggestionRequest request = req.getRequest();
        MultiboxSuggestionContext context = new MultiboxSuggestionContext();
        GeoCode geoCode = new GeoCode(req.getRequest().getUserLat(), req.getRequest().getUserLon());
        List<ACCountry> countries = CountryHelper.getCountryList(geoCode);
        // A null country list becomes an empty one, so the context never holds null countries.
        if (countries == null) {
            countries = Collections.emptyList();
        }
        context.setCountries(countries);

        final CountryFilter countryFilter = request.getCountryFilter();
        try {
            // Index areas combine the request's country filter with the user's coordinates; if
            // parsing or loading fails, setIndexAreas is not called.
            final List<IndexArea> adminAreas = SuggestionQueryHelper.getIndexAreaFilter(countryFilter, context.getAdminArea(), request.getUserLat(), request.getUserLon());
            context.setIndexAreas(adminAreas);
        } catch (ParseException pe) {
            // exception parsing index areas: resume without filter
        } catch (IOException e) {
            // exception loading index areas: resume without filter
        }
        return context;
    }
}
