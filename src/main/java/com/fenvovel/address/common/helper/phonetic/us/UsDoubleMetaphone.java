package com.fenvovel.address.common.helper.phonetic.us;

import com.fenvovel.address.common.helper.phonetic.AbstractDoubleMetaphone;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.language.DoubleMetaphone;
import org.apache.commons.lang.StringUtils;

/**
 * Double metaphone keys for English (US) names, built on the commons-codec encoder.
 */
public class UsDoubleMetaphone extends AbstractDoubleMetaphone {

    private final DoubleMetaphone encoder;

    public UsDoubleMetaphone(int maxLength) {
        super(maxLength);
        encoder = new DoubleMetaphone();
        encoder.setMaxCodeLen(maxLength);
    }

    /**
     * The primary key, then the alternate key when it differs; no key for blank text.
     */
    @Override
    public String[] generateKeys(String value) {
        if (StringUtils.isBlank(value)) {
            return EMPTY_KEYS;
        }
        List<String> keys = new ArrayList<String>(2);
        String primary = encoder.doubleMetaphone(value, false);
        String alternate = encoder.doubleMetaphone(value, true);
        if (StringUtils.isNotEmpty(primary)) {
            keys.add(primary);
        }
        if (StringUtils.isNotEmpty(alternate) && !keys.contains(alternate)) {
            keys.add(alternate);
        }
        return keys.toArray(new String[keys.size()]);
    }

    /**
     * The primary key; null for blank text.
     */
    @Override
    public String generateKey(final String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        return encoder.doubleMetaphone(value, false);
    }
}
