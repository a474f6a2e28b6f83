// Stand-in for the space id service (com.fenvovel.spaceid), which no registry serves: it gives
// the id of a map space (a region of a country, or a state) that published data is filed under.
package com.fenvovel.spaceid;

import java.text.Normalizer;
import java.util.Locale;

/** Makes space ids from a country (or region) name and a space (state or edition) name. */
public final class SpaceIdCreator {
    private static final SpaceIdCreator INSTANCE = new SpaceIdCreator();

    private SpaceIdCreator() {
    }

    public static SpaceIdCreator getInstance() {
        return INSTANCE;
    }

    /**
     * COUNTRY_SPACE in upper case, accents dropped and every run of other characters turned into
     * one underscore, for example ("usa", "New York") gives USA_NEW_YORK. A null or empty space
     * name gives the country part alone.
     */
    public String getSpaceCode(String country, String spaceName) {
        String c = normalize(country);
        String s = normalize(spaceName);
        if (s.isEmpty()) {
            return c;
        }
        return c.isEmpty() ? s : c + "_" + s;
    }

    private static String normalize(String text) {
        if (text == null) {
            return "";
        }
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return plain.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]+", "_").replaceAll("^_+|_+$", "");
    }
}
