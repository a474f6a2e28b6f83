// Stand-in for the geocoding DB reader library (com.fenvovel.search.geocoding.db), which no registry serves:
// readers of the legacy compact address and admin-center tables over JDBC to PostgreSQL.
package com.fenvovel.search.geocoding.db.datatype;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A country of the geocoding tables, known by its ISO 3166 alpha-2 and alpha-3 codes. */
public final class TnGeoCountry {
    private static final Map<String, TnGeoCountry> CACHE = new ConcurrentHashMap<>();

    private final String iso2Name;
    private final String iso3Name;

    private TnGeoCountry(String iso2Name, String iso3Name) {
        this.iso2Name = iso2Name;
        this.iso3Name = iso3Name;
    }

    /** Parses an alpha-2 or alpha-3 code in any case; unknown or null text gives null. */
    public static TnGeoCountry parse(String code) {
        if (code == null) {
            return null;
        }
        String key = code.trim().toUpperCase(Locale.ROOT);
        TnGeoCountry cached = CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        for (String iso2 : Locale.getISOCountries()) {
            String iso3;
            try {
                iso3 = new Locale("", iso2).getISO3Country();
            } catch (java.util.MissingResourceException e) {
                continue;
            }
            if (iso2.equals(key) || iso3.equalsIgnoreCase(key)) {
                TnGeoCountry country = new TnGeoCountry(iso2, iso3.toUpperCase(Locale.ROOT));
                CACHE.put(key, country);
                return country;
            }
        }
        return null;
    }

    public String getIso2Name() {
        return iso2Name;
    }

    public String getIso3Name() {
        return iso3Name;
    }

    @Override
    public String toString() {
        return iso3Name;
    }
}
