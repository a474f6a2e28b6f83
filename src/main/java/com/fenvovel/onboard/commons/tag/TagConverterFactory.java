/*
 * Routes decoding through a sample instance's decode, so one generic method parses any Converter
 * type.
 */
package com.fenvovel.onboard.commons.tag;

public class TagConverterFactory {
    /**
     * v only picks the implementation; neither Tag.decode nor TagQ.decode reads its state.
     */
    public static <T extends Converter<T>> T decode (String encoded, T v) {
        return v.decode (encoded);
    }

    public static Tag decodeTag (String s) {
        // Goes through Tag.decode, so unmatched text gives null, not UNKNOWN.
        return decode (s, Tag.UNKNOWN);
    }

    public static TagQ decodeTagQ (String s) {
        // Never returns null: null or empty input yields an empty TagQ.
        return decode (s, new TagQ ());
    }
}
