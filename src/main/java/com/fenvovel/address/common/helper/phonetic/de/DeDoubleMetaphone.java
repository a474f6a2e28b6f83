package com.fenvovel.address.common.helper.phonetic.de;

import com.fenvovel.address.common.helper.phonetic.AbstractDoubleMetaphone;

import org.apache.commons.codec.language.ColognePhonetic;
import org.apache.commons.lang.StringUtils;

/**
 * Phonetic keys for German names: the Cologne phonetic code (Koelner Phonetik, from commons-codec),
 * cut to the maximum key length. German has one key per name.
 */
public class DeDoubleMetaphone extends AbstractDoubleMetaphone {

    private final ColognePhonetic encoder = new ColognePhonetic();

    public DeDoubleMetaphone(int maxLength) {
        super(maxLength);
    }

    @Override
    public String[] generateKeys(String value) {
        String key = generateKey(value);
        if (StringUtils.isEmpty(key)) {
            return EMPTY_KEYS;
        }
        return new String[] {key};
    }

    /**
     * The key of the name; null for blank text.
     */
    @Override
    public String generateKey(final String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        String key = encoder.colognePhonetic(value);
        if (key != null && key.length() > maxLength) {
            key = key.substring(0, maxLength);
        }
        return key;
    }
}
