package com.fenvovel.onboard.commons.utils;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.search.commons.util.LanguageCode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The utility class for language related functions
 * 
 */
public class LanguageUtil {

    /**
     * Matches only when every character is ASCII; an empty string matches. A null argument throws
     * NullPointerException.
     */
    private static Pattern asciiPattern = Pattern.compile("^\\p{ASCII}*$");

    public LanguageUtil() {
    }

    public static String getTaiWanLanguage() {
        return ACLanguage.CHOLON.toString();
    }

    public static boolean isAsciiString(String str) {
        return asciiPattern.matcher(str).matches();
    }

    /**
     * Builds the display languages for rich attributes.
     * @param locale
     * @param countryIso3Code
     * @return an ordered language list: 
     *         1. the locale language (if a locale is given) 
     *         2. English 
     *         3. the official languages of the country.
     */
    public static List<String> getRichAttributeDisplayLanguage(Locale locale, String countryIso3Code) {
        // LinkedHashSet keeps the order locale, English, official and drops repeats. For example,
        // locale en with official [eng, fre] gives [eng, fre].
        Set<String> languages = new LinkedHashSet<>();
        if (locale != null) {
            languages.add(LanguageCode.getISO6392BLanguageCode(locale.getLanguage()));
        }
        languages.add(ACLanguage.ENGLISH.getLanguage());
        languages.addAll(OfficialLanguageUtil.getOfficialLanguages(countryIso3Code));
        return new ArrayList<>(languages);
    }
}
