/*
 * Accepts a Chinese postal code only when the whole input, cleaned up if asked, is a run of
 * digits. The result keeps that string as both name and body, with an empty floor, and any other
 * input gives null.
 */
package com.fenvovel.address.common.standardization.CN;

import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.standardization.ComponentStandardizer;
import com.fenvovel.search.knowledge.KnowledgeRepository;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class CNPostalCodeStandandizer extends ComponentStandardizer {
    
    public Pattern PATTERN_TOKEN_1_PS_0 = null;
    
    @Override
    public synchronized boolean initialize(KnowledgeRepository knowledgeRepository) {
        if (init) {
            return true;
        }
        super.initialize(knowledgeRepository);
        // The pattern is set only here, so initialize must run before standardize.
        PATTERN_TOKEN_1_PS_0 = Pattern.compile("^(\\d+)$");
        return true;
    }

    @Override
    public PostalCode standardize(String nameString, boolean needCleanUp) {
        if (StringUtils.isEmpty(nameString) || StringUtils.isBlank(nameString)) {
            return null;
        }
        String name = nameString;
        String body = "";
        String floor = "";
        if (needCleanUp) {
            name = cleanUp(name);
        }

        try {
            Matcher matcher;
            // Without cleanup, 100080 gives body 100080, while 100 080 or 100-080 returns null.
            if ((matcher = PATTERN_TOKEN_1_PS_0.matcher(name)).matches()) {
                body = matcher.group(1);
            } else {
                return null;
            }
        } catch (IllegalStateException e) {
            return null;
        } catch (IndexOutOfBoundsException e) {
            return null;
        }

        return new PostalCode(name, body, floor);
    }
}
