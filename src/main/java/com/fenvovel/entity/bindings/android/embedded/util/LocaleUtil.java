/*
 * Converts between locale strings and Locale objects: it derives a default language-country tag
 * from a point's country, and it parses tags split on '-' or '_'.
 */
package com.fenvovel.entity.bindings.android.embedded.util;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.entity.bindings.android.embedded.util.rgc.QuickRgcHelper;
import com.fenvovel.entity.service.model.common.GeoPoint;
import com.fenvovel.onboard.commons.utils.OfficialLanguageUtil;
import com.fenvovel.search.commons.util.LanguageCode;

import java.util.Collection;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class LocaleUtil {
    
    /**
     * Falls back to "en-US" when there is no point, the point resolves to no country, the country
     * lists no official language, or either ISO-2 code is empty. Otherwise the first listed language is used,
     * lower-cased, joined by "-" to the upper-cased country.
     */
    public static String getDefaultLocale(GeoPoint location) {
        String locale = "en-US";
        
        // Reverse geocoding is skipped for a null point.
        ACCountry country = location == null ? null : QuickRgcHelper.quickRGC(location);
        if(country != null) {
            String countryCode = country.getIso3Name();
            Collection<String> officialLanguages = OfficialLanguageUtil.getOfficialLanguages(countryCode);
            if(officialLanguages != null && officialLanguages.size() > 0) {
                // Only the first official language the collection iterates is used, so the result
                // depends on that collection's order.
                String officialLanguage = officialLanguages.iterator().next();
                String iso2LanguageCode = LanguageCode.getISO2LanguageCode(officialLanguage);
                String iso2CountryCode = country.getIso2Name();
                
                if (StringUtils.isNotEmpty(iso2LanguageCode) && StringUtils.isNotEmpty(iso2CountryCode)){
                    locale = iso2LanguageCode.toLowerCase() + "-" + iso2CountryCode.toUpperCase();
                }
            }
        }
        
        return locale;
    }

    /**
     * Returns null for empty input or for fewer than two or more than three parts; "en-US" gives
     * language en and country US, while "zh_Hant_TW" puts the middle part in the variant field.
     */
    public static Locale getLocale(String string) {
        if(StringUtils.isEmpty(string)) {
            return null;
        }
        // Hyphens become underscores so both separators split alike; split drops trailing empty
        // parts, so "en-" has one part and yields null.
        string = string.replaceAll("-", "_");
        String[] splits = string.split("_");
        if(splits.length < 2 || splits.length > 3) {
            return null;
        }
        
        String language = "";
        String country = "";
        String variant = "";
        if(splits.length == 2) {
            language = splits[0];
            country = splits[1];
        } else if(splits.length == 3) {
            language = splits[0];
            variant = splits[1];
            country = splits[2];
        }
        
        return new Locale(language, country, variant);
    }

}
