/*
 * Validates Canadian-format postal codes and splits them into a letter-digit-letter first part and
 * a digit-letter-digit second part; a first half on its own is also accepted. Input is optionally
 * cleaned, uppercased and matched against two patterns compiled by initialize. A match whose parts
 * contain any excluded letter is rejected with null.
 */
package com.fenvovel.address.common.standardization.CA;

import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.standardization.ComponentStandardizer;
import com.fenvovel.search.knowledge.KnowledgeRepository;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class CAPostalCodeStandardizer extends ComponentStandardizer {
    public Pattern PATTERN_TOKEN_2_PS_0 = null;
    public Pattern PATTERN_TOKEN_1_PS_0 = null;
    /**
     * A code is rejected when either part contains any of these letters.
     */
    private final static char[] invalidChar = { 'D', 'F', 'I', 'O', 'Q', 'U' };

    @Override
    public synchronized boolean initialize(KnowledgeRepository knowledgeRepository) {
        if (init == true) {
            return true;
        }
        super.initialize(knowledgeRepository);
        // Patterns that are already compiled are kept, so a repeated setup does not recompile
        // them.
        if (PATTERN_TOKEN_2_PS_0 != null && PATTERN_TOKEN_1_PS_0 != null) {
            return true;
        }
        // A full code with at most one separator, e.g. K1A 0B1 gives K1A and 0B1.
        PATTERN_TOKEN_2_PS_0 = Pattern.compile("^(\\p{Alpha}\\d\\p{Alpha})([\\s-,]?)(\\d\\p{Alpha}\\d)$");
        // The first half alone, e.g. K1A, which leaves the second part empty.
        PATTERN_TOKEN_1_PS_0 = Pattern.compile("^\\p{Alpha}\\d\\p{Alpha}$");
        return true;
    }

    @Override
    public PostalCode standardize(String origPostalCode, boolean isCleanUp) {
        if (StringUtils.isEmpty(origPostalCode) || StringUtils.isBlank(origPostalCode)) {
            return null;
        }
        String postalCode = origPostalCode;
        String firstPart = "";
        String secondPart = "";
        if (isCleanUp == true) {
            postalCode = cleanUp(postalCode);
        }
        // Uppercasing lets the uppercase excluded-letter check catch lowercase input, e.g. d1a
        // becomes D1A and is rejected.
        String inUpperCase = postalCode.toUpperCase();
        try {
            Matcher matcher = PATTERN_TOKEN_2_PS_0.matcher(inUpperCase);
            if (matcher.matches()) {
                firstPart = matcher.group(1);
                secondPart = matcher.group(3);
            } else {
                matcher = PATTERN_TOKEN_1_PS_0.matcher(inUpperCase);
                if (matcher.matches()) {
                    firstPart = matcher.group(0);
                } else {
                    // Text fitting neither shape gives null.
                    return null;
                }
            }
            // if the invalid character exists, postal code will be null
            if (StringUtils.containsAny(firstPart, invalidChar)) {
                return null;
            }
            // An empty second part contains nothing, so a code with only the first half passes
            // this check.
            if (StringUtils.containsAny(secondPart, invalidChar)) {
                return null;
            }
        } catch (IllegalStateException ise) {
            return null;
        } catch (IndexOutOfBoundsException ioobe) {
            return null;
        }
        // The stored full value is the uppercased text with its separator kept, e.g. K1A 0B1.
        return new PostalCode(inUpperCase, firstPart, secondPart);
    }

}
