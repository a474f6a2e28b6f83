/*
 * Loads a code table once, in the static initializer, and answers lookups that turn a language
 * code, optionally qualified by a country, into its ISO 639-1, 639-2/T or 639-2/B form. Each
 * country-aware lookup first tries a "COUNTRY_LANG" key and falls back to the bare code; every key
 * is trimmed and uppercased before lookup. The String-locale variants first split the locale into
 * language and country with LocaleUtils. Unknown codes give null, and the maps are only written
 * during loading.
 */
package com.fenvovel.search.commons.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;

public class LanguageCode {

  private static Set<String> ISO_639_1 = new HashSet<String>();// Alpha 2 Set
  private static Set<String> ISO_639_2_B = new HashSet<String>();// Alpha 3 B Set
  private static Set<String> ISO_639_2_T = new HashSet<String>();// Alpha 3 T Set
  private static Set<String> ISO_639_3 = new HashSet<String>();

  /**
   * Each map turns any known code, or a "COUNTRY_ALPHA2" key, into one standard's form:
   * MAP_ISO_639_1 to alpha-2, MAP_ISO_639_2_T to the terminology code, MAP_ISO_639_2_B to the
   * bibliographic code; all keys are uppercase.
   */
  private static Map<String, String> MAP_ISO_639_2_B = new HashMap<String, String>();
  private static Map<String, String> MAP_ISO_639_2_T = new HashMap<String, String>();
  private static Map<String, String> MAP_ISO_639_1 = new HashMap<String, String>();

  private static final String SEPERAOR = "_";

  static {
    // A failed read is printed and leaves only the entries added so far, so later codes look up as
    // null.
    InputStream in = null;
    try {
      in = SearchResourceLoader.getResourceAsStream("search/languageCode.txt");
      List<String> languages = IOUtils.readLines(in);
      for (String language : languages) {
        // Blank lines and lines starting with "#" are skipped before any uppercasing.
        if (StringUtils.isEmpty(language) || language.startsWith("#")) {
          continue;
        }
        // Each line is "codes|countries": the codes part lists alpha-2, 639-2/T, 639-2/B and
        // optionally 639-3, comma-separated, and the optional countries part is a comma list; a
        // line with more than one "|" is treated as having no countries.
        String[] parts = StringUtils.upperCase(language).split("\\|");
        // languageCodes holds the country entries; without a country part it holds one empty entry
        // so the loop runs once with no country.
        String[] languageCodes = new String[1];
        String iso6391 = "", iso6392t = "", iso6392b = "", iso6393 = "";
		String languageCode = parts[0];
        String country = "";
        if (parts.length == 2) {
          country = StringUtils.upperCase(parts[1]);
          languageCodes = country.split(",");
        } else {
          languageCodes[0] = "";
        }
        // The same codes are registered once per country, so a line such as "DE,DEU,GER|DE,AT"
        // makes the keys DE_DE and AT_DE map to DE, DEU and GER in the three maps; later lines
        // overwrite entries with the same key.
        for (int i = 0; i < languageCodes.length; i++) {
          country = languageCodes[i];
          String[] parts2 = StringUtils.upperCase(languageCode).split(",");
          // Lines with fewer than three codes add nothing.
          if (parts2.length < 3) {
            continue;
          }
          iso6391 = parts2[0];
          iso6392t = parts2[1];
          iso6392b = parts2[2];
          // Country-qualified keys and the three-letter-to-alpha-2 entries exist only when alpha-2
          // is present; with no country the unique key is the alpha-2 code itself, so a bare
          // alpha-2 maps to itself only from lines without a country part.
          if (StringUtils.isNotEmpty(iso6391)) {
            ISO_639_1.add(iso6391);
            MAP_ISO_639_1.put(getUniqueKey(country, iso6391), iso6391);
            MAP_ISO_639_1.put(iso6392t, iso6391);
            MAP_ISO_639_1.put(iso6392b, iso6391);
            MAP_ISO_639_2_T.put(getUniqueKey(country, iso6391), iso6392t);
            MAP_ISO_639_2_B.put(getUniqueKey(country, iso6391), iso6392b);
          }
          // Both three-letter codes map to each other in the T and B maps, so either form converts
          // to the other.
          ISO_639_2_T.add(iso6392t);
          ISO_639_2_B.add(iso6392b);
          MAP_ISO_639_2_T.put(iso6392t, iso6392t);
          MAP_ISO_639_2_T.put(iso6392b, iso6392t);
          MAP_ISO_639_2_B.put(iso6392t, iso6392b);
          MAP_ISO_639_2_B.put(iso6392b, iso6392b);
          // A fourth code maps to the other three forms from the same line.
          if (parts2.length > 3) {
            iso6393 = parts2[3];
            ISO_639_3.add(iso6393);
            MAP_ISO_639_1.put(iso6393, iso6391);
            MAP_ISO_639_2_T.put(iso6393, iso6392t);
            MAP_ISO_639_2_B.put(iso6393, iso6392b);
          }
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      IOUtils.closeQuietly(in);
    }
  }


  /**
   * Accepts a code of any form, or an already built "COUNTRY_LANG" key, with no country fallback.
   */
  public static String getISO2LanguageCode(String language) {
    return getLanguageCode(language, MAP_ISO_639_1);
  }

  /**
   * Example: ("de", " at ") builds "at_de", looked up as "AT_DE"; when that gives null or empty,
   * the bare "de" is tried.
   */
  public static String getISO2LanguageCode(String language, String country) {
    String lang = getLanguageCode(getUniqueKey(StringUtils.trim(country), language), MAP_ISO_639_1);
    if (StringUtils.isEmpty(lang)) {
      return getISO2LanguageCode(language);
    }
    return lang;
  }


  public static String getISO6392BLanguageCode(String language) {
    return getLanguageCode(language, MAP_ISO_639_2_B);
  }

  /**
   * Same country-first lookup with fallback, against the bibliographic map.
   */
  public static String getISO6392BLanguageCode(String language, String country) {
    String lang =
        getLanguageCode(getUniqueKey(StringUtils.trim(country), language), MAP_ISO_639_2_B);
    if (StringUtils.isEmpty(lang)) {
      return getISO6392BLanguageCode(language);
    }
    return lang;
  }

  public static String getISO6392TLanguageCode(String language) {
    return getLanguageCode(language, MAP_ISO_639_2_T);
  }

  /**
   * Same country-first lookup with fallback, against the terminology map.
   */
  public static String getISO6392TLanguageCode(String language, String country) {
    String lang =
        getLanguageCode(getUniqueKey(StringUtils.trim(country), language), MAP_ISO_639_2_T);
    if (StringUtils.isEmpty(lang)) {
      return getISO6392TLanguageCode(language);
    }
    return lang;
  }


  /**
   * A null or unknown key gives null.
   */
  private static String getLanguageCode(String language, Map<String, String> codes) {
    String lang = null;
    language = StringUtils.upperCase(StringUtils.trim(language));
    if (codes.containsKey(language)) {
      lang = codes.get(language);
    }
    return lang;
  }

  /**
   * Example: "en-us" parses to language "EN" and country "US", so "US_EN" is tried first, then
   * "EN".
   */
  public static String getISO2LanguageCodeFromLocale(String locale) {
    // Get language from locale
    String language = getLanguageFromLocale(locale);

    // Get country from locale
    String country = getCountryFromLocale(locale);

    String iso2Language = getUniqueKey(country, language);
    iso2Language = getISO2LanguageCode(iso2Language);

    // If the locale cannot be parsed, both parts are null, the key is null, and the result is
    // null.
    if (StringUtils.isEmpty(iso2Language)) {
      return getISO2LanguageCode(language);
    } else {
      return iso2Language;
    }
  }

  /**
   * An empty or null country leaves the language as the whole key, matching the table keys of
   * lines without countries.
   */
  private static String getUniqueKey(String country, String language) {
    if (StringUtils.isEmpty(country)) {
      return language;
    }
    StringBuffer key = new StringBuffer();
    key.append(country).append(SEPERAOR).append(language);
    return key.toString();
  }

  /**
   * The locale must not be null; language "de" with country "AT" gives key "AT_de", uppercased to
   * "AT_DE" during lookup, then falls back to "de".
   */
  public static String getISO2LanguageCodeFromLocale(Locale locale) {
    // Get country from locale
    String country = StringUtils.trim(locale.getCountry());

    String iso2Language = getUniqueKey(country, locale.getLanguage());
    iso2Language = getISO2LanguageCode(iso2Language);

    if (StringUtils.isEmpty(iso2Language)) {
      return getISO2LanguageCode(locale.getLanguage());
    } else {
      return iso2Language;
    }
  }

  /**
   * Same flow as the String alpha-2 variant, ending in the bibliographic map.
   */
  public static String getISO6392BLanguageCodeFromLocale(String locale) {
    // Get language from locale
    String language = getLanguageFromLocale(locale);

    // Get country from locale
    String country = getCountryFromLocale(locale);

    String iso2Language = getUniqueKey(country, language);
    iso2Language = getISO6392BLanguageCode(iso2Language);

    if (StringUtils.isEmpty(iso2Language)) {
      return getISO6392BLanguageCode(language);
    } else {
      return iso2Language;
    }
  }

  public static String getISO6392BLanguageCodeFromLocale(Locale locale) {
    // Get country from locale
    String country = StringUtils.trim(locale.getCountry());

    String iso2Language = getUniqueKey(country, locale.getLanguage());
    iso2Language = getISO6392BLanguageCode(iso2Language);

    if (StringUtils.isEmpty(iso2Language)) {
      return getISO6392BLanguageCode(locale.getLanguage());
    } else {
      return iso2Language;
    }
  }

  /**
   * Same flow as the String alpha-2 variant, ending in the terminology map.
   */
  public static String getISO6392TLanguageCodeFromLocale(String locale) {
    // Get language from locale
    String language = getLanguageFromLocale(locale);

    // Get country from locale
    String country = getCountryFromLocale(locale);

    String iso2Language = getUniqueKey(country, language);
    iso2Language = getISO6392TLanguageCode(iso2Language);

    if (StringUtils.isEmpty(iso2Language)) {
      return getISO6392TLanguageCode(language);
    } else {
      return iso2Language;
    }
  }

  public static String getISO6392TLanguageCodeFromLocale(Locale locale) {
    // Get country from locale
    String country = StringUtils.trim(locale.getCountry());

    String iso2Language = getUniqueKey(country, locale.getLanguage());
    iso2Language = getISO6392TLanguageCode(iso2Language);

    if (StringUtils.isEmpty(iso2Language)) {
      return getISO6392TLanguageCode(locale.getLanguage());
    } else {
      return iso2Language;
    }
  }

  /**
   * Turns "-" into "_" and cases the parts as LocaleUtils expects, so "EN-us" becomes "en_US"
   * and a lone "EN" becomes "en". Unparsable input, including null, returns null instead of
   * throwing.
   */
  private static String getLanguageFromLocale(String locale) {
    locale = StringUtils.defaultString(locale);

    // Fix locale
    locale = locale.replaceAll("\\-", "\\_");
    // Only an index of 0, as in "_US", leaves the string uncased.
    int index = locale.indexOf("_");
    locale = (index > 0 ? StringUtils.lowerCase(locale.substring(0, index))
        + StringUtils.upperCase(locale.substring(index))
        : index < 0 ? StringUtils.lowerCase(locale) : locale);

    try {
      // The language comes back uppercased, e.g. "EN", to match the table keys.
      return StringUtils.upperCase(StringUtils.trim(LocaleUtils.toLocale(locale).getLanguage()));
    } catch (IllegalArgumentException e) {

    }
    return null;
  }

  private static String getCountryFromLocale(String locale) {
    locale = StringUtils.defaultString(locale);

    // Fix locale
    locale = locale.replaceAll("\\-", "\\_");
    int index = locale.indexOf("_");
    // Unlike getLanguageFromLocale, a string without "_" is passed to LocaleUtils uncased.
    locale = (index > 0 ? StringUtils.lowerCase(locale.substring(0, index))
        + StringUtils.upperCase(locale.substring(index)) : locale);

    try {
      // A locale without a country yields an empty string here, which getUniqueKey treats as no
      // country.
      return StringUtils.upperCase(StringUtils.trim(LocaleUtils.toLocale(locale).getCountry()));
    } catch (IllegalArgumentException e) {

    }
    return null;
  }

}
