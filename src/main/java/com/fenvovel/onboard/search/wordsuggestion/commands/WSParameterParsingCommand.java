/*
 * Turns a validated request into search state on the WordSuggestionContext. doExecute first stores
 * the geohashes around the anchor point. It then builds the ordered list of languages the searcher
 * supports, and finally wraps the query together with the request's country, if any, in a WSQuery.
 * The command depends on WSRequestValidator having already set the context and rejected requests
 * with no anchor point or locale. parseLocale may also write a generated LanguageContext back onto
 * the request.
 */
package com.fenvovel.onboard.search.wordsuggestion.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.LanguageContextHelper;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.searchers.WordSuggestionSearcher;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSQuery;
import com.fenvovel.onboard.search.wordsuggestion.util.GeoHashSorter;
import com.fenvovel.search.commons.util.LanguageCode;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class WSParameterParsingCommand
        extends
        SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse> {

    @Override
    protected void doExecute(
            RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper,
            ResponseWrapper<WordSuggestionResponse> responseWrapper)
            throws SearchFlowException {
        WordSuggestionRequest request = requestWrapper.getRequest();
        WordSuggestionContext context = contextWrapper.getContext();
        // Nothing here checks the anchor point or locale for null; these calls rely on the
        // validator having rejected such requests earlier.
        parseLocation(request, context);
        parseLocale(request, context);
        parseQuery(request, context);

    }

    /**
     * The country stays null when the request has no LocationContext, and WSQuery is built with
     * that null.
     */
    private void parseQuery(WordSuggestionRequest request,
            WordSuggestionContext context) {
        String query = request.getQuery();
        ACCountry acCountry = null;
        LocationContext locationContext = request.getLocationContext();
        if (null != locationContext) {
            acCountry = locationContext.getAcCountry();
        }
        context.setQuery(new WSQuery(query, acCountry));

    }

    /**
     * Fetches the adjacent geohashes for the anchor, passing 4 to the helper. It orders them with
     * GeoHashSorter relative to the same anchor and adds them to the context in that sorted order.
     */
    private void parseLocation(WordSuggestionRequest request,
            WordSuggestionContext context) {
        GeoPoint anchorPoint = request.getAnchorPoint();
        List<String> geoHashList = GeohashHelper.getAdjacentGeohashes(
                anchorPoint.getLat(), anchorPoint.getLon(), 4);
        GeoHashSorter geohashSorter = new GeoHashSorter(request.getAnchorPoint());
        List<String> geohashes = geohashSorter.sort(geoHashList);
        for (String geohash : geohashes) {
            context.addGeoHash(geohash);
        }
    }

    /**
     * Lowercases every code, so codes that differ only in case collapse into one entry of the set
     * and are compared in lowercase against the searcher's set.
     */
    private void addLangauge(Set<String> langSet, List<String> languages) {
        for (String language : languages) {
            langSet.add(language.toLowerCase());
        }
    }

    /**
     * Builds a priority-ordered language set: primary languages, then primary transliterate
     * languages, then the locale's ISO 639-2/T code, then secondary languages. A LinkedHashSet
     * keeps each code at its first position and drops repeats. Only codes in the searcher's
     * language set reach the context. For example, primary [ENG], locale code "fra" and secondary
     * [eng, spa] give eng, fra, spa; if the searcher supports eng and spa only, the context
     * receives eng and then spa.
     */
    private void parseLocale(WordSuggestionRequest request,
            WordSuggestionContext context) {
        GeoPoint anchorPoint = request.getAnchorPoint();
        Locale locale = request.getLocale();
        LanguageContext languageContext = request.getLanguageContext();
        // A missing context is generated from the anchor, locale and query and stored back on the
        // request, so later code sees the same context.
        if (null == languageContext) {
            languageContext = LanguageContextHelper.generateLanguageContext(
                    new GeoCode(anchorPoint.getLat(), anchorPoint.getLon()),
                    locale, request.getQuery(), null);
            request.setLanguageContext(languageContext);
        }
        Set<String> languages = new LinkedHashSet<String>();
        addLangauge(languages, languageContext.getPrimaryLanguages());
        addLangauge(languages, languageContext.getPrimaryTransliterateLanguages());
        languages.add(
                LanguageCode.getISO6392TLanguageCodeFromLocale(locale).toLowerCase());
        addLangauge(languages, languageContext.getSecondaryLanguages());
        WordSuggestionSearcher wordSuggestionSearcher =
                SearcherFactory.getWordSuggestionSearcher();
        Set<String> localeList = wordSuggestionSearcher.getLangSet();
        for (String language : languages) {
            if (localeList.contains(language)) {
                context.addLanguage(language);
            }
        }

    }
}
