/*
 * Maps language code strings onto the constants below, with UKN as the result for blank or
 * unmatched input.
 */
package com.fenvovel.onboard.commons.datatypes;

import org.apache.commons.lang.StringUtils;

public enum TransLangCode {
    HEX, VIX, AZX, ENG, GEX, HIX, BGX, KAX, BEX, BOX, BUX, POR, CZX, ESX, GRX, HUX, KOX, LAX, LIX, MAX, MLX, MNX, MOX, POX, RMX, RUX, SRX, SLX, SIX, SCX, THE, TUX, UKX, MRX, GJX, TMX, ASX, KNX, MYX, ORX, PNX, TLX, PYN, SZM, UKN;

    public static TransLangCode parse(String langCode) {
        if (StringUtils.isBlank(langCode)) {
            return UKN;
        }
        // Case-insensitive scan in declaration order, so "eng" or "Eng" yields ENG.
        for (TransLangCode lang : TransLangCode.values()) {
            if (StringUtils.equalsIgnoreCase(langCode, lang.name())) {
                return lang;
            }
        }
        return UKN;
    }
}
