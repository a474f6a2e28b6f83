/*
 * Defines a fixed set of country constants and resolves text to them. Each private constructor
 * call runs while the class initializes and registers the new country in three places: COUNTRIES,
 * CODE_MAP under its codes, and NAME_MAP under its upper-cased names and aliases.
 * parseBasicCountry, parse and valueOf later only read these maps. Registration follows field
 * order, so a constant's position decides which country owns a contested key. Language codes stay
 * as text until getLanguages first parses them, and readResolve maps a deserialized copy back to
 * the registered constant.
 */
package com.fenvovel.address.common.datatype;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A country (or a country-like area with its own address data) as used in address data: ISO2 and
 * ISO3 codes, an English name, aliases, and the official languages in order of preference (the
 * first one is the default language of the country).
 * <p>
 * Instances are the constants below; equality and hash use the ISO3 code only.
 * <ul>
 * <li>{@link #parseBasicCountry(String)} takes a country code (ISO3, ISO2 or constant name) and
 * knows only the basic countries; index-only areas such as KORSUB are left out.</li>
 * <li>{@link #parse(String)} also accepts the English name and the aliases of every country.</li>
 * </ul>
 * Both return null for null, blank or unknown text.
 */
public final class ACCountry implements Serializable {

    /**
     * Changing this value makes Java deserialization throw InvalidClassException for streams
     * written with the old value.
     */
    private static final long serialVersionUID = 4113384618731266071L;

    /** every country, in declaration order */
    private static final List<ACCountry> COUNTRIES = new ArrayList<ACCountry>();

    /** upper-cased ISO3, ISO2 and constant name -> country */
    private static final Map<String, ACCountry> CODE_MAP = new LinkedHashMap<String, ACCountry>();

    /** upper-cased name and aliases -> country */
    private static final Map<String, ACCountry> NAME_MAP = new LinkedHashMap<String, ACCountry>();

    /**
     * The three registries must stay declared above this first constant. Static fields initialize
     * in source order, so a constructor that ran before them would hit a null map and fail class
     * initialization.
     */
    public static final ACCountry US = new ACCountry("US", "US", "USA", "United States", "ENG", "UNITED STATES OF AMERICA,AMERICA,U.S.A.,U.S.", true);
    public static final ACCountry CANADA = new ACCountry("CANADA", "CA", "CAN", "Canada", "ENG,FRE", "", true);
    public static final ACCountry MEXICO = new ACCountry("MEXICO", "MX", "MEX", "Mexico", "SPA", "MEXICO", true);
    public static final ACCountry PUERTORICO = new ACCountry("PUERTORICO", "PR", "PRI", "Puerto Rico", "ENG,SPA", "", true);
    public static final ACCountry VIRGINISLANDS = new ACCountry("VIRGINISLANDS", "VI", "VIR", "Virgin Islands", "ENG", "UNITED STATES VIRGIN ISLANDS,US VIRGIN ISLANDS", true);
    public static final ACCountry CHINA = new ACCountry("CHINA", "CN", "CHN", "China", "CHI,ENG", "PEOPLE'S REPUBLIC OF CHINA,中国", true);
    public static final ACCountry TAIWAN = new ACCountry("TAIWAN", "TW", "TWN", "Taiwan", "CHT,ENG", "台湾,臺灣", true);
    public static final ACCountry HONG_KONG = new ACCountry("HONG_KONG", "HK", "HKG", "Hong Kong", "CHI,ENG", "", true);
    public static final ACCountry MACAU = new ACCountry("MACAU", "MO", "MAC", "Macau", "CHI,POR", "MACAO", true);
    public static final ACCountry SOUTH_KOREA = new ACCountry("SOUTH_KOREA", "KR", "KOR", "South Korea", "KOR,ENG", "KOREA,REPUBLIC OF KOREA,대한민국,한국", true);
    /**
     * The only constant with basic set to false. parse and valueOf find it by "KORSUB" or "KRSUB",
     * while parseBasicCountry returns null for both.
     */
    public static final ACCountry KORSUB = new ACCountry("KORSUB", "KRSUB", "KORSUB", "South Korea Old Address", "KOR,ENG", "", false);
    /**
     * Each listed alias resolves through parse to this constant; for example, parse("scotland")
     * gives GB.
     */
    public static final ACCountry GB = new ACCountry("GB", "GB", "GBR", "United Kingdom", "ENG", "GREAT BRITAIN,UK,U.K.,ENGLAND,SCOTLAND,WALES,NORTHERN IRELAND", true);
    public static final ACCountry FRANCE = new ACCountry("FRANCE", "FR", "FRA", "France", "FRE", "", true);
    public static final ACCountry GERMANY = new ACCountry("GERMANY", "DE", "DEU", "Germany", "GER", "DEUTSCHLAND", true);
    public static final ACCountry ITALY = new ACCountry("ITALY", "IT", "ITA", "Italy", "ITA", "ITALIA", true);
    public static final ACCountry SPAIN = new ACCountry("SPAIN", "ES", "ESP", "Spain", "SPA,CAT", "ESPANA,ESPAÑA", true);
    public static final ACCountry PORTUGAL = new ACCountry("PORTUGAL", "PT", "PRT", "Portugal", "POR", "", true);
    public static final ACCountry NETHERLANDS = new ACCountry("NETHERLANDS", "NL", "NLD", "Netherlands", "DUT", "NEDERLAND,HOLLAND,THE NETHERLANDS", true);
    public static final ACCountry BELGIUM = new ACCountry("BELGIUM", "BE", "BEL", "Belgium", "DUT,FRE,GER", "BELGIE,BELGIQUE", true);
    public static final ACCountry LUXEMBOURG = new ACCountry("LUXEMBOURG", "LU", "LUX", "Luxembourg", "GER,FRE", "", true);
    public static final ACCountry DENMARK = new ACCountry("DENMARK", "DK", "DNK", "Denmark", "DAN,GER", "DANMARK", true);
    public static final ACCountry POLAND = new ACCountry("POLAND", "PL", "POL", "Poland", "POL", "POLSKA", true);
    public static final ACCountry AUSTRIA = new ACCountry("AUSTRIA", "AT", "AUT", "Austria", "GER", "OSTERREICH,ÖSTERREICH", true);
    public static final ACCountry SWITZERLAND = new ACCountry("SWITZERLAND", "CH", "CHE", "Switzerland", "GER,FRE,ITA", "SCHWEIZ,SUISSE,SVIZZERA", true);
    public static final ACCountry LIECHTENSTEIN = new ACCountry("LIECHTENSTEIN", "LI", "LIE", "Liechtenstein", "GER", "", true);
    public static final ACCountry IRELAND = new ACCountry("IRELAND", "IE", "IRL", "Ireland", "ENG,GLE", "EIRE", true);
    public static final ACCountry MONACO = new ACCountry("MONACO", "MC", "MCO", "Monaco", "FRE,ITA", "", true);
    public static final ACCountry SAN_MARINO = new ACCountry("SAN_MARINO", "SM", "SMR", "San Marino", "ITA", "", true);
    public static final ACCountry VATICAN = new ACCountry("VATICAN", "VA", "VAT", "Vatican City", "ITA", "HOLY SEE,VATICAN", true);
    public static final ACCountry NORWAY = new ACCountry("NORWAY", "NO", "NOR", "Norway", "NOR", "NORGE", true);
    public static final ACCountry SWEDEN = new ACCountry("SWEDEN", "SE", "SWE", "Sweden", "SWE,FIN", "SVERIGE", true);
    public static final ACCountry FINLAND = new ACCountry("FINLAND", "FI", "FIN", "Finland", "FIN,SWE", "SUOMI", true);
    public static final ACCountry GREECE = new ACCountry("GREECE", "GR", "GRC", "Greece", "GRE,GRX", "ELLADA", true);
    public static final ACCountry TURKEY = new ACCountry("TURKEY", "TR", "TUR", "Turkey", "TUR,RUS", "TURKIYE,TÜRKIYE", true);
    public static final ACCountry ROMANIA = new ACCountry("ROMANIA", "RO", "ROU", "Romania", "RUM", "", true);
    public static final ACCountry RUSSIA = new ACCountry("RUSSIA", "RU", "RUS", "Russia", "RUS,RUX", "RUSSIAN FEDERATION", true);
    public static final ACCountry CZECH_REPUBLIC = new ACCountry("CZECH_REPUBLIC", "CZ", "CZE", "Czech Republic", "CZE", "CZECHIA", true);
    public static final ACCountry MONTENEGRO = new ACCountry("MONTENEGRO", "ME", "MNE", "Montenegro", "MNE", "", true);
    public static final ACCountry GIBRALTAR = new ACCountry("GIBRALTAR", "GI", "GIB", "Gibraltar", "ENG", "", true);
    public static final ACCountry MALTA = new ACCountry("MALTA", "MT", "MLT", "Malta", "MLT", "", true);
    public static final ACCountry ISLE_OF_MAN = new ACCountry("ISLE_OF_MAN", "IM", "IMN", "Isle of Man", "ENG", "", true);
    public static final ACCountry ICELAND = new ACCountry("ICELAND", "IS", "ISL", "Iceland", "ICE", "", true);
    public static final ACCountry ANDORRA = new ACCountry("ANDORRA", "AD", "AND", "Andorra", "CAT", "", true);
    public static final ACCountry BELARUS = new ACCountry("BELARUS", "BY", "BLR", "Belarus", "BEL,RUS,BEX", "", true);
    public static final ACCountry HUNGARY = new ACCountry("HUNGARY", "HU", "HUN", "Hungary", "HUN", "MAGYARORSZAG", true);
    public static final ACCountry SLOVAKIA = new ACCountry("SLOVAKIA", "SK", "SVK", "Slovakia", "SLO,SLK", "", true);
    public static final ACCountry CROATIA = new ACCountry("CROATIA", "HR", "HRV", "Croatia", "SCR", "HRVATSKA", true);
    public static final ACCountry BULGARIA = new ACCountry("BULGARIA", "BG", "BGR", "Bulgaria", "BUL,BUX", "", true);
    public static final ACCountry SLOVENIA = new ACCountry("SLOVENIA", "SI", "SVN", "Slovenia", "SLV", "", true);
    public static final ACCountry SERBIA = new ACCountry("SERBIA", "RS", "SRB", "Serbia", "SRB,SCX", "", true);
    public static final ACCountry LITHUANIA = new ACCountry("LITHUANIA", "LT", "LTU", "Lithuania", "LIT", "", true);
    public static final ACCountry LATVIA = new ACCountry("LATVIA", "LV", "LVA", "Latvia", "LAV", "", true);
    public static final ACCountry ESTONIA = new ACCountry("ESTONIA", "EE", "EST", "Estonia", "EST", "", true);
    public static final ACCountry ALBANIA = new ACCountry("ALBANIA", "AL", "ALB", "Albania", "ALB", "", true);
    public static final ACCountry FORMER_YUGOSLAV_REPUBLIC_OF_MACEDONIA = new ACCountry("FORMER_YUGOSLAV_REPUBLIC_OF_MACEDONIA", "MK", "MKD", "Macedonia", "MKD,MAX", "NORTH MACEDONIA,FORMER YUGOSLAV REPUBLIC OF MACEDONIA", true);
    public static final ACCountry MOLDOVA = new ACCountry("MOLDOVA", "MD", "MDA", "Moldova", "MOL,MOX", "", true);
    public static final ACCountry UKRAINE = new ACCountry("UKRAINE", "UA", "UKR", "Ukraine", "UKR,UKX,RUX", "", true);
    public static final ACCountry BOSNIA_HERZEGOVINA = new ACCountry("BOSNIA_HERZEGOVINA", "BA", "BIH", "Bosnia and Herzegovina", "BOS,HRV,SRB,SCX,BOX", "BOSNIA HERZEGOVINA,BOSNIA", true);
    public static final ACCountry CYPRUS = new ACCountry("CYPRUS", "CY", "CYP", "Cyprus", "GRE,TUR,GRX", "", true);
    public static final ACCountry NORTHERN_CYPRUS = new ACCountry("NORTHERN_CYPRUS", "NC", "NCY", "Northern Cyprus", "GRE,TUR,GRX", "", true);
    /**
     * The constant name and ISO3 are the same text here. The check before the constant-name put
     * finds the key already held by this country, so nothing changes.
     */
    public static final ACCountry CUN = new ACCountry("CUN", "CU", "CUN", "Cyprus UN Buffer Zone", "GRE,TUR,GRX", "", true);
    public static final ACCountry BSB = new ACCountry("BSB", "BS", "BSB", "British Sovereign Base Areas", "GRE,TUR,GRX", "", true);
    public static final ACCountry GEORGIA = new ACCountry("GEORGIA", "GE", "GEO", "Georgia", "KAT", "", true);
    public static final ACCountry KAZAKHSTAN = new ACCountry("KAZAKHSTAN", "KZ", "KAZ", "Kazakhstan", "KAZ,RUS,KAT", "", true);
    public static final ACCountry BRAZIL = new ACCountry("BRAZIL", "BR", "BRA", "Brazil", "POR", "BRASIL", true);
    public static final ACCountry ARGENTINA = new ACCountry("ARGENTINA", "AR", "ARG", "Argentina", "SPA", "", true);
    public static final ACCountry CHILE = new ACCountry("CHILE", "CL", "CHL", "Chile", "SPA", "", true);
    public static final ACCountry URUGUAY = new ACCountry("URUGUAY", "UY", "URY", "Uruguay", "SPA", "", true);
    public static final ACCountry COLOMBIA = new ACCountry("COLOMBIA", "CO", "COL", "Colombia", "SPA", "", true);
    public static final ACCountry VENEZUELA = new ACCountry("VENEZUELA", "VE", "VEN", "Venezuela", "SPA", "", true);
    public static final ACCountry PERU = new ACCountry("PERU", "PE", "PER", "Peru", "SPA", "", true);
    public static final ACCountry PARAGUAY = new ACCountry("PARAGUAY", "PY", "PRY", "Paraguay", "SPA,GRN", "", true);
    public static final ACCountry PANAMA = new ACCountry("PANAMA", "PA", "PAN", "Panama", "SPA", "", true);
    public static final ACCountry FRENCH_GUIANA = new ACCountry("FRENCH_GUIANA", "GF", "GUF", "French Guiana", "FRE", "", true);
    public static final ACCountry GUADELOUPE = new ACCountry("GUADELOUPE", "GP", "GLP", "Guadeloupe", "FRE", "", true);
    public static final ACCountry MARTINIQUE = new ACCountry("MARTINIQUE", "MQ", "MTQ", "Martinique", "FRE", "", true);
    public static final ACCountry SAINT_MARTIN = new ACCountry("SAINT_MARTIN", "MF", "MAF", "Saint Martin", "FRE", "", true);
    public static final ACCountry SAINT_BARTHELEMY = new ACCountry("SAINT_BARTHELEMY", "BL", "BLM", "Saint Barthelemy", "FRE", "", true);
    public static final ACCountry NETHERLANDS_ANTILLES = new ACCountry("NETHERLANDS_ANTILLES", "AN", "ANT", "Netherlands Antilles", "DUT", "", true);
    public static final ACCountry AUSTRALIA = new ACCountry("AUSTRALIA", "AU", "AUS", "Australia", "ENG", "", true);
    public static final ACCountry NEW_ZEALAND = new ACCountry("NEW_ZEALAND", "NZ", "NZL", "New Zealand", "ENG", "", true);
    public static final ACCountry EGYPT = new ACCountry("EGYPT", "EG", "EGY", "Egypt", "ARA,ARE", "", true);
    public static final ACCountry SOUTH_AFRICA = new ACCountry("SOUTH_AFRICA", "ZA", "ZAF", "South Africa", "ENG", "", true);
    public static final ACCountry BOTSWANA = new ACCountry("BOTSWANA", "BW", "BWA", "Botswana", "ENG", "", true);
    public static final ACCountry NAMIBIA = new ACCountry("NAMIBIA", "NA", "NAM", "Namibia", "ENG", "", true);
    public static final ACCountry LESOTHO = new ACCountry("LESOTHO", "LS", "LSO", "Lesotho", "ENG", "", true);
    public static final ACCountry SWAZILAND = new ACCountry("SWAZILAND", "SZ", "SWZ", "Swaziland", "ENG", "ESWATINI", true);
    public static final ACCountry BAHRAIN = new ACCountry("BAHRAIN", "BH", "BHR", "Bahrain", "ARA,ARE", "", true);
    public static final ACCountry JORDAN = new ACCountry("JORDAN", "JO", "JOR", "Jordan", "ARA,ARE", "", true);
    public static final ACCountry OMAN = new ACCountry("OMAN", "OM", "OMN", "Oman", "ARA,ARE", "", true);
    public static final ACCountry KUWAIT = new ACCountry("KUWAIT", "KW", "KWT", "Kuwait", "ARA,ARE", "", true);
    public static final ACCountry LEBANON = new ACCountry("LEBANON", "LB", "LBN", "Lebanon", "ARA,FRE,ARE", "", true);
    public static final ACCountry QATAR = new ACCountry("QATAR", "QA", "QAT", "Qatar", "ARA,ARE", "", true);
    public static final ACCountry SAUDI_ARABIA = new ACCountry("SAUDI_ARABIA", "SA", "SAU", "Saudi Arabia", "ARA,ARE", "", true);
    public static final ACCountry UNITED_ARAB_EMIRATES = new ACCountry("UNITED_ARAB_EMIRATES", "AE", "ARE", "United Arab Emirates", "ARA,ARE", "UAE", true);
    public static final ACCountry ISRAEL = new ACCountry("ISRAEL", "IL", "ISR", "Israel", "ARA,RUS,HEB,ARE,RUX,HEX,ENG", "", true);
    public static final ACCountry SINGAPORE = new ACCountry("SINGAPORE", "SG", "SGP", "Singapore", "ENG", "", true);
    public static final ACCountry PHILIPPINES = new ACCountry("PHILIPPINES", "PH", "PHL", "Philippines", "ENG", "", true);
    public static final ACCountry THAILAND = new ACCountry("THAILAND", "TH", "THA", "Thailand", "THA,ENG", "", true);
    public static final ACCountry MALAYSIA = new ACCountry("MALAYSIA", "MY", "MYS", "Malaysia", "MAY,ENG", "", true);
    public static final ACCountry INDONESIA = new ACCountry("INDONESIA", "ID", "IDN", "Indonesia", "IND,ENG", "", true);
    public static final ACCountry INDIA = new ACCountry("INDIA", "IN", "IND", "India", "HIN,ENG", "", true);
    public static final ACCountry BRUNEI_DARUSSALAM = new ACCountry("BRUNEI_DARUSSALAM", "BN", "BRN", "Brunei Darussalam", "MAY,ENG", "BRUNEI", true);

    /**
     * Stored in CODE_MAP as written, without upper-casing. It must stay upper-case, because
     * lookupCode upper-cases its input and would otherwise never match it.
     */
    private final String constantName;
    private final String iso2Name;
    private final String iso3Name;
    private final String name;
    /**
     * Comma-separated codes in preference order; the first becomes getLanguages().get(0), the
     * country's default.
     */
    private final String languageCodes;
    /** parsed from languageCodes on first use, so that loading the countries needs no language data */
    private transient volatile List<ACLanguage> languages;
    /**
     * An immutable list with repeats removed: ISO3, ISO2, upper-cased name, spaced constant name
     * and aliases, in that order. getAlias returns it directly.
     */
    private final List<String> aliases;
    /**
     * Read only by parseBasicCountry.
     */
    private final boolean basic;

    /**
     * Private, so the constants are the only instances apart from deserialized copies, which
     * readResolve swaps back. The registration side effects run during class initialization, which
     * the JVM completes before other threads can use the class, so the unsynchronized maps are
     * filled without races.
     */
    private ACCountry(String constantName, String iso2Name, String iso3Name, String name, String languageCodes,
                      String aliasNames, boolean basic) {
        this.constantName = constantName;
        this.iso2Name = iso2Name;
        this.iso3Name = iso3Name;
        this.name = name;
        this.basic = basic;

        this.languageCodes = languageCodes;

        // The LinkedHashSet drops repeats but keeps the order of first insertion. For GERMANY the
        // constant name equals the upper-cased name, so the list is DEU, DE, GERMANY, DEUTSCHLAND.
        Set<String> names = new LinkedHashSet<String>();
        names.add(iso3Name);
        names.add(iso2Name);
        names.add(name.toUpperCase(Locale.ROOT));
        // Gives the spaced form, for example HONG KONG from HONG_KONG, which parse can then match
        // as a name.
        names.add(constantName.replace('_', ' '));
        // Splitting an empty alias string yields one empty element, which the emptiness check
        // skips. Aliases are stored trimmed.
        for (String alias : aliasNames.split(",")) {
            if (!alias.trim().isEmpty()) {
                names.add(alias.trim());
            }
        }
        this.aliases = Collections.unmodifiableList(new ArrayList<String>(names));

        COUNTRIES.add(this);
        // The ISO3 put is unconditional, so a later country with the same ISO3 would take this
        // key. The ISO2 and constant-name puts below only fill free keys, so the earliest declared
        // country keeps those.
        CODE_MAP.put(iso3Name.toUpperCase(Locale.ROOT), this);
        if (!CODE_MAP.containsKey(iso2Name.toUpperCase(Locale.ROOT))) {
            CODE_MAP.put(iso2Name.toUpperCase(Locale.ROOT), this);
        }
        if (!CODE_MAP.containsKey(constantName)) {
            CODE_MAP.put(constantName, this);
        }
        // NAME_MAP is also first-wins. Keys are upper-cased here, so mixed-case input still
        // matches; for example, parse("españa") becomes ESPAÑA and finds SPAIN.
        for (String alias : this.aliases) {
            String key = alias.toUpperCase(Locale.ROOT);
            if (!NAME_MAP.containsKey(key)) {
                NAME_MAP.put(key, this);
            }
        }
    }

    public String getIso2Name() {
        return iso2Name;
    }

    public String getIso3Name() {
        return iso3Name;
    }

    /**
     * English name of the country
     */
    public String getName() {
        return name;
    }

    /**
     * Official languages, the default language first.
     */
    public List<ACLanguage> getLanguages() {
        // Reads the volatile field once into a local, so the null check and the return see the
        // same value. Two threads may both build the list on first use. Each gets a list with the
        // same content, built from languageCodes alone, and the last write stays.
        List<ACLanguage> result = languages;
        if (result == null) {
            List<ACLanguage> langs = new ArrayList<ACLanguage>();
            for (String code : languageCodes.split(",")) {
                if (!code.trim().isEmpty()) {
                    // Each trimmed code goes through ACLanguage.parse, which gives a non-null
                    // instance for any non-null code. For example, CANADA's "ENG,FRE" gives a
                    // two-entry list with the ENG entry first.
                    langs.add(ACLanguage.parse(code.trim()));
                }
            }
            result = Collections.unmodifiableList(langs);
            languages = result;
        }
        return result;
    }

    /**
     * The region whose country list holds this country, or null when no region lists it.
     */
    public Region getRegion() {
        // A linear scan in Region.values() order, so when two regions list the same country the
        // first one wins. contains relies on equals, so any instance with the same ISO3 matches. A
        // region with a null list is skipped.
        for (Region region : Region.values()) {
            List<ACCountry> countries = region.getCountryList();
            if (countries != null && countries.contains(this)) {
                return region;
            }
        }
        return null;
    }

    /**
     * Country by code: ISO3, ISO2 or constant name, in any case. Index-only areas are left out.
     */
    public static ACCountry parseBasicCountry(String code) {
        // For example, "krsub" finds KORSUB through its ISO2 key but yields null because KORSUB is
        // not basic, while " de" finds GERMANY after trimming.
        ACCountry country = lookupCode(code);
        if (country == null || !country.basic) {
            return null;
        }
        return country;
    }

    /**
     * Country by code (ISO3, ISO2, constant name), English name or alias, in any case.
     */
    public static ACCountry parse(String string) {
        // Codes are tried first, so a code always wins over a name or alias with the same text.
        // For "hong kong", CODE_MAP holds only HONG_KONG, so the lookup falls through to NAME_MAP,
        // where the spaced constant name finds HONG_KONG.
        ACCountry country = lookupCode(string);
        if (country != null) {
            return country;
        }
        // Needed because lookupCode also returns null for null input. Blank text reaches NAME_MAP
        // as an empty key, which no country registers, so the result is null.
        if (string == null) {
            return null;
        }
        return NAME_MAP.get(string.trim().toUpperCase(Locale.ROOT));
    }

    /**
     * Like Enum.valueOf: the constant name or a code of a country; unknown text throws
     * IllegalArgumentException.
     */
    public static ACCountry valueOf(String name) {
        // Unlike parse, this method rejects names and aliases but accepts non-basic areas.
        // valueOf("KORSUB") succeeds, valueOf("Deutschland") throws, and blank text throws
        // IllegalArgumentException, not NullPointerException.
        if (name == null) {
            throw new NullPointerException("Name is null");
        }
        ACCountry country = lookupCode(name);
        if (country == null) {
            throw new IllegalArgumentException("No ACCountry " + name);
        }
        return country;
    }

    public static Iterator<ACCountry> getCountries() {
        // The view makes Iterator.remove throw UnsupportedOperationException. Iteration follows
        // declaration order and includes KORSUB.
        return Collections.unmodifiableList(COUNTRIES).iterator();
    }

    /**
     * Codes, name and aliases of a country (ISO3 first)
     */
    public static List<String> getAlias(ACCountry country) {
        // Null gives an empty immutable list instead of null, so callers can loop over the result
        // without a check.
        if (country == null) {
            return Collections.emptyList();
        }
        return country.aliases;
    }

    private static ACCountry lookupCode(String code) {
        // Trims before the lookup, so " usa " resolves to US, and null or blank text never reaches
        // the map.
        if (code == null || code.trim().isEmpty()) {
            return null;
        }
        return CODE_MAP.get(code.trim().toUpperCase(Locale.ROOT));
    }

    private Object readResolve() throws ObjectStreamException {
        // Swaps a deserialized copy for the registered constant with the same ISO3, so == checks
        // hold and the constant's cached languages are reused. When no constant owns that ISO3,
        // the copy is kept.
        ACCountry country = CODE_MAP.get(iso3Name.toUpperCase(Locale.ROOT));
        return country != null ? country : this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof ACCountry) {
            // Compares ISO3 only, matching hashCode, so a deserialized copy equals its constant
            // even when readResolve kept the copy.
            return iso3Name.equals(((ACCountry) o).iso3Name);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return iso3Name.hashCode();
    }

    @Override
    public String toString() {
        // Gives the ISO3, for example "USA" for US, and valueOf of that string resolves back
        // through the ISO3 key.
        return iso3Name;
    }
}
