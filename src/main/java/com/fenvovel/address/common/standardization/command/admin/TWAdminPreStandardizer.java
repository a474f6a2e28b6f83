/*
 * Passes the raw input through LanguageConverter.convertToTraditionalChinese and stores the result
 * as the standardize string, which standardizers such as the KR and TH ones read before falling
 * back to the input.
 */
package com.fenvovel.address.common.standardization.command.admin;

import com.fenvovel.address.common.standardization.command.AbstractStandardizer;
import com.fenvovel.address.common.standardization.command.enumeration.StandardizerName;
import com.fenvovel.address.common.standardization.model.StandardizeObject;
import com.fenvovel.search.commons.language.LanguageConverter;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * TW standardizer pre standardizer used for admin.
 * <p>
 *     <li>Convert simplified chinese to traditional chinese.</li>
 * </p>
 *
 */

public class TWAdminPreStandardizer extends AbstractStandardizer {
    public static final StandardizerName STANDARDIZER_NAME = StandardizerName.TW_ADMIN_PRE;

    @Override
    public void standardize(StandardizeObject obj) {
        String input = obj.getInput();
        // Null or empty input leaves the standardize string as it was.
        if (StringUtils.isNotEmpty(input)) {
            input = LanguageConverter.convertToTraditionalChinese(input);
            obj.setStandardizeString(input);
        }
    }

    /**
     * Holds no patterns, so nothing is generated and getPatterns returns an empty map.
     */
    @Override
    public void generatePatterns(String dir, boolean kr) {

    }

    @Override
    public Map<String, Pattern> getPatterns(boolean kr) {
        return new HashMap<String, Pattern>();
    }
}
