/*
 * Represents languages as three-letter codes, using shared constants and a table that maps each
 * code to its instance. Class initialization loads the resource file into nameLangMap first and
 * then applies the hard-coded puts, so a hard-coded code replaces the same code read from the
 * resource. parse converts a name with LanguageCode.getISO6392BLanguageCode and looks the result
 * up in nameLangMap. Names not found there get a new instance, which is recorded in
 * userDefineLangMap under its lock. equals and hashCode use only the code string, while
 * isNoSpaceLanguage compares identity with constants.
 */
package com.fenvovel.address.common.datatype;

import com.fenvovel.search.commons.util.LanguageCode;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

/**
 * A class to represent languages
 * Used in address data, such as poi-name, address, etc
 */

public final class ACLanguage implements Serializable {

    /**
     * Fixed so serialized instances stay readable as long as the field layout is unchanged.
     */
    private static final long serialVersionUID = -5705098679936969745L;

    /**
     * Optional resource; each non-comment line supplies a code in its second comma-separated
     * field.
     */
    public static final String LANGUAGE_RESOURCE = "misc/common/aclanguage.txt";

    /**
     * Unknown, undefined ?
     */
    final static public ACLanguage UND = new ACLanguage("UND");

    /**
     * German
     */
    final static public ACLanguage GERMAN = new ACLanguage("GER");

    /**
     * English
     */
    final static public ACLanguage ENGLISH = new ACLanguage("ENG");

    /**
     * Portuguese
     */
    final static public ACLanguage PORTUGUESE = new ACLanguage("POR");

    /**
     * French
     */
    final static public ACLanguage FRENCH = new ACLanguage("FRE");

    /**
     * Spanish
     */
    final static public ACLanguage SPANISH = new ACLanguage("SPA");

    /**
     * Chinese
     */
    final static public ACLanguage CHINESE = new ACLanguage("CHI");

    /**
     * Italian
     */
    final static public ACLanguage ITALIAN = new ACLanguage("ITA");

    /**
     * THAI
     */
    final static public ACLanguage TAI = new ACLanguage("TAI");

    /**
     * DUTCH
     */
    final static public ACLanguage DUTCH = new ACLanguage("DUT");

    /**
     * DANISH
     */
    final static public ACLanguage DANISH = new ACLanguage("DAN");

    /**
     * NORWEGEAN
     */
    final static public ACLanguage NORWEGEAN = new ACLanguage("NOR");

    /**
     * FINISH
     */
    final static public ACLanguage FINISH = new ACLanguage("FIN");

    /**
     * SWEDISH
     */
    final static public ACLanguage SWEDISH = new ACLanguage("SWE");

    /**
     * GREEK
     */
    final static public ACLanguage GREEK = new ACLanguage("GRE");

    /**
     * CATALAN
     */
    final static public ACLanguage CATALAN = new ACLanguage("CAT");
    /**
     * BASQUE
     */
    final static public ACLanguage BASQUE = new ACLanguage("BAQ");
    /**
     * GALLEGAN
     */
    final static public ACLanguage GALLEGAN = new ACLanguage("GLG");
    /**
     * WELSH
     */
    final static public ACLanguage WELSH = new ACLanguage("WEL");
    /**
     * SLOVAK
     */
    final static public ACLanguage SLOVAK = new ACLanguage("SLO");
    /**
     * JAPANESE
     */
    final static public ACLanguage JAPANESE = new ACLanguage("JPN");
    /**
     * KOREAN
     */
    final static public ACLanguage KOREAN = new ACLanguage("KOR");
    /**
     * AYMARA
     */
    final static public ACLanguage AYMARA = new ACLanguage("AYM");
    /**
     * KARTVELIAN
     */
    final static public ACLanguage KARTVELIAN = new ACLanguage("KAT");
    /**
     * CZECH
     */
    final static public ACLanguage CZECH = new ACLanguage("CZE");

    /**
     * SERBO_CROATIAN
     */
    final static public ACLanguage SERBO_CROATIAN = new ACLanguage("SCR");

    /**
     * HUNGARIAN
     */
    final static public ACLanguage HUNGARIAN = new ACLanguage("HUN");

    /**
     * SLOVENIAN
     */
    final static public ACLanguage SLOVENIAN = new ACLanguage("SLV");

    /**
     * POLISH
     */
    final static public ACLanguage POLISH = new ACLanguage("POL");

    /**
     * TURKISH
     */
    final static public ACLanguage TURKISH = new ACLanguage("TUR");

    /**
     * RUSSIAN
     */
    final static public ACLanguage RUSSIAN = new ACLanguage("RUS");

    /**
     * Sirmauri
     */
    final static public ACLanguage SIRMAURI = new ACLanguage("SRX");
    /**
     * Gaelic
     */
    final static public ACLanguage GAELIC = new ACLanguage("GLE");

    /**
     * Nupode Huitoto
     */
    final static public ACLanguage NUPODE_HUITOTO = new ACLanguage("HUX");

    /**
     * Sumau
     */
    final static public ACLanguage SUMAU = new ACLanguage("SIX");

    /**
     * Polabian
     */
    final static public ACLanguage POLABIAN = new ACLanguage("POX");

    /**
     * Tuxinawa
     */
    final static public ACLanguage TUXINAWA = new ACLanguage("TUX");

    /**
     * Czech
     */
    final static public ACLanguage CZX = new ACLanguage("CZX");

    /**
     * RUX
     */
    final static public ACLanguage RUX = new ACLanguage("RUX");

    /**
     * MOX
     */
    final static public ACLanguage MOX = new ACLanguage("MOX");
    /**
     * SLX
     */
    final static public ACLanguage SLX = new ACLanguage("SLX");
    /**
     * GRX
     */
    final static public ACLanguage GRX = new ACLanguage("GRX");
    /**
     * HEX
     */
    final static public ACLanguage HEX = new ACLanguage("HEX");

    /**
     * ALBANIA
     */
    final static public ACLanguage ALBANIA = new ACLanguage("ALB");

    /**
     * BOSINAN
     */
    final static public ACLanguage BOSINAN = new ACLanguage("BOS");

    /**
     * BULGARIAN
     */
    final static public ACLanguage BULGARIAN = new ACLanguage("BUL");

    /**
     * CROATIAN
     */
    final static public ACLanguage CROATIAN = new ACLanguage("SCR");

    /**
     * ESTONIAN
     */
    final static public ACLanguage ESTONIAN = new ACLanguage("EST");

    /**
     * MACEDONIAN
     */
    final static public ACLanguage MACEDONIAN = new ACLanguage("MAC");

    /**
     * LATVIAN
     */
    final static public ACLanguage LATVIAN = new ACLanguage("LAV");

    /**
     * LITHUANIAN
     */
    final static public ACLanguage LITHUANIAN = new ACLanguage("LIT");

    /**
     * MALTESE
     */
    final static public ACLanguage MALTESE = new ACLanguage("MLT");

    /**
     * Montenegrin
     */
    final static public ACLanguage MNE = new ACLanguage("MNE");

    /**
     * ROMANIAN
     */
    final static public ACLanguage ROMANIAN = new ACLanguage("RUM");

    /**
     * SERBIAN
     */
    final static public ACLanguage SERBIAN = new ACLanguage("SRB");

    /**
     * ROMAM
     * Romany
     */
    final static public ACLanguage ROMAM = new ACLanguage("RMX");
    /**
     * BUAMU
     */
    final static public ACLanguage BUAMU = new ACLanguage("BOX");

    /**
     * BOGHOM
     */
    final static public ACLanguage BOGHOM = new ACLanguage("BUX");

    /**
     * ESX
     */
    final static public ACLanguage ESX = new ACLanguage("ESX");

    /**
     * TIWA
     */
    final static public ACLanguage TIWA = new ACLanguage("LAX");

    /**
     * LIABUKU
     */
    final static public ACLanguage LIABUKU = new ACLanguage("LIX");
    /**
     * MALAY
     */
    final static public ACLanguage MALAY = new ACLanguage("MAX");

    /**
     * MALFAXAL
     */
    final static public ACLanguage MALFAXAL = new ACLanguage("MLX");

    /**
     * MANIKION
     */
    final static public ACLanguage MANIKION = new ACLanguage("MNX");

    /**
     * SICEL
     */
    final static public ACLanguage SICEL = new ACLanguage("SCX");

    /**
     * UKRAINIAN
     */
    final static public ACLanguage UKRAINIAN = new ACLanguage("UKR");
    /**
     * UKX
     */
    final static public ACLanguage UKX = new ACLanguage("UKX");

    /**
     * MOLDOVAN
     * Moldovan is a dialect of Romanian
     */
    final static public ACLanguage MOLDOVAN = new ACLanguage("MOL");

    /**
     * ICELANDIC
     */
    final static public ACLanguage ICELANDIC = new ACLanguage("ICE");

    /**
     * BELARUSIAN
     */
    final static public ACLanguage BELARUSIAN = new ACLanguage("BEL");

    /**
     * ARABIC
     */
    final static public ACLanguage ARABIC = new ACLanguage("ARA");

    /**
     * Western Arrernte
     */
    final static public ACLanguage WESTERN_ARRERNTE = new ACLanguage("ARE");

    /**
     * Jur Modo
     */
    final static public ACLanguage JUR_MODO = new ACLanguage("BEX");

    /**
     * Cholon
     */
    final static public ACLanguage CHOLON = new ACLanguage("CHT");

    /**
     * Hindi
     */
    final static public ACLanguage HINDI = new ACLanguage("HIN");

    /**
     * Hixkaryana
     */
    final static public ACLanguage HIXKARYANA = new ACLanguage("HIX");

    /**
     * Indonesian
     */
    final static public ACLanguage INDONESIAN = new ACLanguage("IND");

    /**
     * Kao
     */
    final static public ACLanguage KAO = new ACLanguage("KAX");

    /**
     * Kazakh
     */
    final static public ACLanguage KAZAKH = new ACLanguage("KAZ");

    /**
     * THAI
     */
    final static public ACLanguage THAI = new ACLanguage("THA");

    /**
     * Malay
     */
    final static public ACLanguage MELAYU = new ACLanguage("MAY");

    /**
     * HEBREW
     */
    final static public ACLanguage HEBREW = new ACLanguage("HEB");

    /**
     * ARMENIAN
     */
    final static public ACLanguage ARMENIAN = new ACLanguage("ARM");

    /**
     * AZERBAIJANI
     */
    final static public ACLanguage AZERBAIJANI = new ACLanguage("AZE");
    /**
     * FAROESE
     */
    final static public ACLanguage FAROESE = new ACLanguage("FAO");
    /**
     * GREENLANDIC
     */
    final static public ACLanguage GREENLANDIC = new ACLanguage("KAL");
    /**
     * KYRGYZ
     */
    final static public ACLanguage KYRGYZ = new ACLanguage("KIR");
    /**
     * TAJIKI
     */
    final static public ACLanguage TAJIKI = new ACLanguage("TGK");
    /**
     * TURKMEN
     */
    final static public ACLanguage TURKMEN = new ACLanguage("TUK");
    /**
     * UZBEK
     */
    final static public ACLanguage UZBEK = new ACLanguage("UZB");

    /**
     * Creoles and pidgins
     */
    final static public ACLanguage CREOLES_AND_PIDGINS = new ACLanguage("CPE");

    /**
     * The code this instance stands for. It is also what toString returns, so equals, hashCode and
     * toLocale all depend on it.
     */
    private String language = null;
    /**
     * Written only during class initialization, by loadLanguageFromResource and the static block.
     * After that the shown code only reads it, so it needs no lock. When a key is put twice, the
     * later put wins.
     */
    private final static Map<String, ACLanguage> nameLangMap = new HashMap<String, ACLanguage>();
    /**
     * Collects instances made by parse for names missing from nameLangMap. All access goes through
     * a synchronized block on this map.
     */
    private static Map<String, ACLanguage> userDefineLangMap = new HashMap<String, ACLanguage>();

    /**
     * Private, so new instances come only from the constants, parse and the resource loader. It
     * must not touch the maps, because the constants above are built before the maps exist.
     */
    private ACLanguage(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Returns null only for a null name; any other name yields an instance, either a shared one or
     * a newly made one.
     */
    public static ACLanguage parse(String string) {
        if (null == string) {
            return null;
        }
        // The converted code is the lookup key, so an alias that LanguageCode maps to a known code
        // resolves to the same shared constant.
        String isoCode = LanguageCode.getISO6392BLanguageCode(string);
        ACLanguage language = nameLangMap.get(isoCode);
        // The second lookup and the insert happen under one lock, so two threads cannot both enter
        // this branch for the same map at once.
        if(language == null){
            synchronized (userDefineLangMap) {
                language = userDefineLangMap.get(isoCode);
                if(language == null){
                    // The new instance wraps the name as given, not the converted code, so its
                    // toString and equality follow the caller's string.
                    language = new ACLanguage(string);
                    userDefineLangMap.put(string, language);
                }
            }
        }
        return language;
    }

    static {
        // Loading the resource first means every put below overrides a resource entry with the
        // same code. Resource-only codes stay as plain instances.
        loadLanguageFromResource();

        // Several constants are registered under more than one code; here GERMAN answers to both
        // "GER" and "DEU".
        nameLangMap.put("GER", GERMAN);
        nameLangMap.put("DEU", GERMAN);
        nameLangMap.put("ENG", ENGLISH);
        nameLangMap.put("POR", PORTUGUESE);
        nameLangMap.put("FRE", FRENCH);
        nameLangMap.put("FRA", FRENCH);
        nameLangMap.put("SPA", SPANISH);
        nameLangMap.put("CHI", CHINESE);
        nameLangMap.put("ITA", ITALIAN);
        nameLangMap.put("TAI", TAI);
        nameLangMap.put("DUT", DUTCH);
        nameLangMap.put("DAN", DANISH);
        nameLangMap.put("NOR", NORWEGEAN);
        nameLangMap.put("FIN", FINISH);
        nameLangMap.put("SWE", SWEDISH);
        nameLangMap.put("GRE", GREEK);
        // GRX is mapped again further down to the GRX constant, and that later put wins, so "GRX"
        // resolves to GRX, not GREEK.
        nameLangMap.put("GRX", GREEK);
        nameLangMap.put("GRT", GREEK);
        nameLangMap.put("CAT", CATALAN);
        nameLangMap.put("BAQ", BASQUE);
        nameLangMap.put("GLG", GALLEGAN);
        nameLangMap.put("WEL", WELSH);
        nameLangMap.put("SLO", SLOVAK);
        // Likewise, the later SLX put replaces this one, so "SLX" resolves to the SLX constant.
        nameLangMap.put("SLX", SLOVAK);
        nameLangMap.put("JPN", JAPANESE);
        nameLangMap.put("KOR", KOREAN);
        nameLangMap.put("AYM", AYMARA);
        nameLangMap.put("KAT", KARTVELIAN);
        nameLangMap.put("CZE", CZECH);
        nameLangMap.put("CZX", CZX);
        // "SCR" is put again below with CROATIAN, which wins. Both constants hold "SCR", so
        // CROATIAN.equals(SERBO_CROATIAN) is true and their hash codes match.
        nameLangMap.put("SCR", SERBO_CROATIAN);
        nameLangMap.put("SRX", SIRMAURI);
        nameLangMap.put("HUN", HUNGARIAN);
        nameLangMap.put("HUX", NUPODE_HUITOTO);
        nameLangMap.put("GLE", GAELIC);
        nameLangMap.put("SIX", SUMAU);
        nameLangMap.put("SLV", SLOVENIAN);
        nameLangMap.put("POL", POLISH);
        nameLangMap.put("POX", POLABIAN);
        nameLangMap.put("TUX", TUXINAWA);
        nameLangMap.put("TUR", TURKISH);
        nameLangMap.put("RUX", RUX);
        nameLangMap.put("RUS", RUSSIAN);
        nameLangMap.put("ALB", ALBANIA);
        nameLangMap.put("BOS", BOSINAN);
        nameLangMap.put("BUL", BULGARIAN);
        nameLangMap.put("SCR", CROATIAN);
        nameLangMap.put("EST", ESTONIAN);
        nameLangMap.put("MAC", MACEDONIAN);
        nameLangMap.put("LAV", LATVIAN);
        nameLangMap.put("LIT", LITHUANIAN);
        nameLangMap.put("MLT", MALTESE);
        nameLangMap.put("MNE", MNE);
        nameLangMap.put("RUM", ROMANIAN);
        nameLangMap.put("RON", ROMANIAN);
        nameLangMap.put("SRB", SERBIAN);
        nameLangMap.put("SRP", SERBIAN);
        nameLangMap.put("RMX", ROMAM);
        nameLangMap.put("BOX", BUAMU);
        nameLangMap.put("BUX", BOGHOM);
        nameLangMap.put("ESX", ESX);
        nameLangMap.put("LAX", TIWA);
        nameLangMap.put("LIX", LIABUKU);
        nameLangMap.put("MAX", MALAY);
        nameLangMap.put("MLX", MALFAXAL);
        nameLangMap.put("MNX", MANIKION);
        nameLangMap.put("SCX", SICEL);
        nameLangMap.put("UKR", UKRAINIAN);
        nameLangMap.put("UKX", UKX);
        nameLangMap.put("MOL", MOLDOVAN);
        nameLangMap.put("ICE", ICELANDIC);
        nameLangMap.put("BEL", BELARUSIAN);
        nameLangMap.put("ARA", ARABIC);
        nameLangMap.put("ARE", WESTERN_ARRERNTE);
        nameLangMap.put("BEX", JUR_MODO);
        nameLangMap.put("CHT", CHOLON);
        nameLangMap.put("HIN", HINDI);
        nameLangMap.put("HIX", HIXKARYANA);
        nameLangMap.put("IND", INDONESIAN);
        nameLangMap.put("KAX", KAO);
        nameLangMap.put("KAZ", KAZAKH);
        // THA and TAI are separate keys for separate constants, THAI and TAI, and those two are
        // not equal.
        nameLangMap.put("THA", THAI);
        nameLangMap.put("MAY", MELAYU);


        nameLangMap.put("HEB", HEBREW);
        nameLangMap.put("MOX", MOX);
        nameLangMap.put("SLX", SLX);
        nameLangMap.put("GRX", GRX);
        nameLangMap.put("HEX", HEX);

        nameLangMap.put("ARM", ARMENIAN);
        // Two codes lead to ARMENIAN, which keeps its own code "ARM".
        nameLangMap.put("HYE", ARMENIAN);
        nameLangMap.put("AZE", AZERBAIJANI);

        nameLangMap.put("FAO", FAROESE);
        nameLangMap.put("KAL", GREENLANDIC);
        nameLangMap.put("KIR", KYRGYZ);
        nameLangMap.put("TGK", TAJIKI);
        nameLangMap.put("TUK", TURKMEN);
        nameLangMap.put("UZB", UZBEK);

        nameLangMap.put("CPE", CREOLES_AND_PIDGINS);

    }

    /**
     * Adds one plain instance per resource line. A missing resource only prints a message, and the
     * hard-coded table is still built afterwards.
     */
    private static void loadLanguageFromResource() {
        // try-with-resources closes the stream, and with it the reader's source, even when parsing
        // throws.
        try (InputStream is = SearchResourceLoader.getResourceAsStream(LANGUAGE_RESOURCE)) {
            if (is != null) {
                InputStreamReader reader = new InputStreamReader(is,"utf-8");
                LineIterator lines = new LineIterator(reader);
                while (lines.hasNext()) {
                    String line = lines.next();
                    // Lines starting with "#" are comments, and empty lines are skipped.
                    if (!StringUtils.startsWith(line, "#") && !StringUtils.isEmpty(line)) {
                        // For example, the line "x,ABC" adds the key "ABC" for a new instance
                        // whose code is "ABC". A line with no comma throws here.
                        nameLangMap.put(line.split(",")[1], new ACLanguage(line.split(",")[1]));
                    }
                }
            } else {
                System.out.println("Load language resource fail...");
            }
        } catch (Exception e) {
            System.out.println("Please check your language resource format...");
        }
    }

    /**
     * Keeps the order and size of the input. A null element gives a null entry, and a null list
     * throws when iterated.
     */
    public static List<ACLanguage> parse(List<String> stringList){
        List<ACLanguage> languageList = new ArrayList<ACLanguage>();
        for (String langString : stringList ){
            languageList.add(parse(langString));
        }
        return languageList;
    }
    /**
     * Compares only the code strings, so an instance from parse or the resource with code "ENG"
     * equals ENGLISH. A null or foreign object gives false.
     */
    public boolean equals(Object o) {
        if (null != o && o instanceof ACLanguage) {
            return this.toString().equals(((ACLanguage) o).toString());
        }
        return false;
    }

    /**
     * Built from the same string as equals, so equal instances always hash alike in maps and sets.
     */
    public int hashCode() {
        return this.toString().hashCode();
    }

    public String toString() {
        return language;
    }

    /**
     * An empty code gives null rather than a Locale. Otherwise the two-letter code from
     * LanguageCode is used when one is found.
     */
    public Locale toLocale() {
        if(StringUtils.isEmpty(language)){
            return null;
        }
        String locale = LanguageCode.getISO2LanguageCode(language);
        // for safe consider, so return language  if locale is null
        return new Locale(locale == null ? language : locale);
    }

    /**
     * Uses ==, so only the exact constant objects CHINESE, CHOLON and KOREAN return true.
     */
    public boolean isNoSpaceLanguage() {
        return this == CHINESE
                || this == CHOLON
                || this == KOREAN;
    }
}
