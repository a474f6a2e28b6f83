/*
 * Resolves the admin part of a multibox street, intersection or place query to a location, then
 * narrows the suggestion context to that place. isSkipped runs first and lets the command go ahead
 * only in that one case. doExecute sends the joined admin text to the admin search near the
 * request's anchor point and uses only the first address returned. It stores that address's
 * coordinates as the context's admin center. When the address also has a country, it rebuilds the
 * context's language list from that country and the request locale.
 */
package com.fenvovel.onboard.search.wordsuggestion.commands.suggest;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.LanguageContextHelper;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.api.OneboxSearchAPI;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.onboard.search.wordsuggestion.util.QueryUtils;
import com.fenvovel.onboard.search.wordsuggestion.util.Util;
import com.fenvovel.onebox.parser.datatypes.MultiboxAdminType;
import com.fenvovel.search.commons.util.LanguageCode;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ChangeAnchorPointCommand extends
        SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse> {

    @Override
    protected boolean isSkipped(RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper,
            ResponseWrapper<WordSuggestionResponse> responseWrapper) {
        WordSuggestionRequest request = requestWrapper.getRequest();
        WordSuggestionContext context = contextWrapper.getContext();
        boolean isMultiQuery = QueryUtils.isMultiBoxQuery(request.getQuery());
        String adminQuery = Util.joinSentenceForQuery(context.getMultiBoxQuery().getAdminQuery());
        Intent intent = request.getIntent();

        // All three conditions must hold for the command to run: the query is a multibox query,
        // the intent is street, intersection or place, and the joined admin part is not empty;
        // every other case is skipped.
        if ((isMultiQuery)
                && (intent.equals(Intent.STREET) || intent.equals(Intent.INTERSECTION) || intent
                        .equals(Intent.PLACE))) {
            if (adminQuery.isEmpty()) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void doExecute(RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper,
            ResponseWrapper<WordSuggestionResponse> responseWrapper) throws SearchFlowException {
        WordSuggestionRequest request = requestWrapper.getRequest();
        WordSuggestionContext context = contextWrapper.getContext();
        // The admin text is joined the same way isSkipped joined it. A null or empty result list
        // returns early and leaves the context untouched.
        List<GeoCodedAddress> geoList = OneboxSearchAPI.searchAdmin(
                Util.joinSentenceForQuery(context.getMultiBoxQuery().getAdminQuery()),
                request.getAnchorPoint(), 1, MultiboxAdminType.AdminWithWhatWhere);
        if (geoList == null || geoList.isEmpty()) {
            return;
        }
        GeoCodedAddress addr = geoList.get(0);
        if (null != addr) {
            GeoCode location = addr.getLocation();
            if (null != location) {
                // The admin center is set even when the address or its country is missing, so the
                // language update below can fail without undoing it.
                context.setAdminCenter(new GeoPoint(location.getLatitude(), location
                        .getLongitude()));

                StdAddress address = addr.getAddress();
                if (null != address) {
                    Locale locale = request.getLocale();
                    ACCountry country = address.getCountry();
                    if (null != country) {
                        // The language context comes from the request locale and the country's
                        // ISO3 name; a null result keeps the current language list.
                        LanguageContext languageContext = LanguageContextHelper
                                .generateLanguageContext(locale, country.getIso3Name());
                        if (null != languageContext) {
                            updateLangContext(context, languageContext, locale);
                        }
                    }
                }
            }
        }
    }

    /**
     * Languages are collected in priority order: primary, primary transliterated, the locale's
     * three-letter code, then secondary. The LinkedHashSet keeps the first position and drops
     * repeats, so primary [DEU], locale code "eng" and secondary [deu, fra] give [deu, eng, fra].
     */
    private void updateLangContext(WordSuggestionContext context, LanguageContext languageContext,
            Locale locale) {
        Set<String> langSet = new LinkedHashSet<String>();
        addLangauge(langSet, languageContext.getPrimaryLanguages());
        addLangauge(langSet, languageContext.getPrimaryTransliterateLanguages());
        String t3Locale = LanguageCode.getISO6392TLanguageCodeFromLocale(locale);
        if (null != t3Locale) {
            langSet.add(t3Locale.toLowerCase(Locale.ROOT));
        }
        addLangauge(langSet, languageContext.getSecondaryLanguages());
        // An empty set leaves the existing language list in place rather than clearing it.
        if (!langSet.isEmpty()) {
            context.clearLangList();
            for (String lang : langSet) {
                context.addLanguage(lang);
            }
        }
    }

    /**
     * Each entry is lowercased with Locale.ROOT, so case variants collapse in the set and the
     * result does not depend on the default locale.
     */
    private void addLangauge(Set<String> langSet, List<String> langList) {
        for (String lang : langList) {
            langSet.add(lang.toLowerCase(Locale.ROOT));
        }
    }

}
