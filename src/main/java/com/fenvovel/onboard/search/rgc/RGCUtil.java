/*
 * Holds a process-wide response cache for reverse geocoding requests and builds the ordered list
 * of display languages for a browser locale and country. The cache is a bounded concurrent map
 * keyed by request, so equal requests share one entry. Its weighted capacity is 2, so with the
 * library's default weigher at most two responses are kept, and least recently used entries are
 * evicted.
 */
package com.fenvovel.onboard.search.rgc;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.utils.LanguageContextHelper;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.rgc.datatype.RGCResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.collections4.CollectionUtils;

public final class RGCUtil {
    /*
        cache the rgc response for the same request.
     */
    private static ConcurrentMap<RGCRequest, RGCResponse> rgcCache = new ConcurrentLinkedHashMap.Builder<RGCRequest, RGCResponse>()
            .maximumWeightedCapacity(2)
            .build();

    /**
     * Returns the shared cache itself, so callers read and write entries through it.
     */
    public static ConcurrentMap<RGCRequest, RGCResponse> getRgcCache() {
        return rgcCache;
    }

    /**
     * Display languages from the language context win when present. Otherwise the country's
     * searched languages are used, preceded by the browser locale's language when a locale is
     * given. Example: empty context languages, locale fr and searched languages [en] give [fr,
     * en]. Duplicates are kept, and country must not be null because its ISO3 name is read first.
     */
    public static List<ACLanguage> getDisplayLanguages(Locale browserLocale, ACCountry country) {
        LanguageContext languageContext = LanguageContextHelper.generateLanguageContext(browserLocale, country.getIso3Name());
        List<String> languages = null;
        List<ACLanguage> displayLanguages = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(languageContext.getDisplayLanguages())) {
            languages = languageContext.getDisplayLanguages();
        } else {
            languages = LanguageConfigHelper.getSearchedLanguage(country);
            // only add browser locale when the language context has no display languages.
            if (browserLocale != null) {
                displayLanguages.add(ACLanguage.parse(browserLocale.getLanguage()));
            }
        }
        // Appends after any browser entry, so the browser language stays first.
        for (String language : languages) {
            ACLanguage l = ACLanguage.parse(language);
            displayLanguages.add(l);
        }
        return displayLanguages;
    }
}
