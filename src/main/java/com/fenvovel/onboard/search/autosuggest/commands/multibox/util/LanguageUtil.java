/*
 * Builds LanguageContext values for a locale from the country behind a street region or an index
 * area. Each build goes through LanguageContextHelper with that country; index areas supply the
 * ISO3 name of their countries.
 */
package com.fenvovel.onboard.search.autosuggest.commands.multibox.util;

import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexCountry;
import com.fenvovel.onboard.commons.utils.LanguageContextHelper;
import com.fenvovel.onboard.search.address.helper.StreetRegion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;

public class LanguageUtil {

    /**
     * Takes the country straight from the region instead of from an index area's country list.
     */
    @Deprecated
    public static LanguageContext getLanguageContextFromRegion(StreetRegion region, Locale locale) {
        return LanguageContextHelper.generateLanguageContext(locale, region.getCountry());
    }

    public static LanguageContext getLanguageContextFromIndexArea(IndexArea indexArea, Locale locale) {
        // Only the area's first country is used, so its country list must hold at least one entry,
        // since get(0) is called without a check.
        return LanguageContextHelper.generateLanguageContext(locale, indexArea.getIndexCountryList().get(0).getCountry().getIso3Name());
    }


    /**
     * Gives one context per country, in list order. A null or empty country list yields an empty
     * list rather than an exception.
     */
    public static List<LanguageContext> getLanguageContextListFromIndexArea(IndexArea indexArea, Locale locale) {
        List<LanguageContext> languageContexts = new ArrayList<>();
        List<IndexCountry> indexCountries = indexArea.getIndexCountryList();
        if (CollectionUtils.isNotEmpty(indexCountries)) {
            for (IndexCountry indexCountry : indexCountries) {
                languageContexts.add(LanguageContextHelper.generateLanguageContext(locale, indexCountry.getCountry().getIso3Name()));
            }
        }
        return languageContexts;
    }
}
