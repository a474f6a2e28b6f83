/*
 * Splits British postal codes into an outward group, an inward sub part and a space-joined form,
 * using four anchored patterns tried in a fixed order. The initialize method compiles the patterns
 * once, and standardize relies on them being set.
 */
package com.fenvovel.address.common.standardization.GB;

import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.standardization.ComponentStandardizer;
import com.fenvovel.search.knowledge.KnowledgeRepository;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class GBPostalCodeStandandizer extends ComponentStandardizer {

    public Pattern PATTERN_TOKEN_1_PS_0 = null;
    // for postal code has prefix.[space][number][char]
    // e.g.M1 1AA
    public Pattern PATTERN_TOKEN_2_PS_0 = null;
    // prefix only, e.g. M1
    public Pattern PATTERN_TOKEN_3_PS_0 = null;
    public Pattern PATTERN_TOKEN_4_PS_0 = null;

    @Override
    public synchronized boolean initialize(KnowledgeRepository repository) {
        if (init)
            return true;
        super.initialize(repository);
        if (PATTERN_TOKEN_2_PS_0 != null && PATTERN_TOKEN_1_PS_0 != null)
            return true;

        // A letter prefix with optional digits and letter, then separators and one digit: "M1 1"
        // gives group "M1", sub "1" and joined "M1 1".
        PATTERN_TOKEN_1_PS_0 = Pattern.compile("^(\\p{Alpha}+(\\d+)?(\\p{Alpha})?)([\\s-,]+)(\\d)$");
        // "M1 1AA" gives group "M1", sub "1AA", and a joined form holding only the inward digit,
        // "M1 1".
        PATTERN_TOKEN_2_PS_0 = Pattern.compile("^(\\p{Alpha}+(\\d+)?(\\p{Alpha})?)([\\s-,]+)((\\d)(\\p{Alpha}{2}))$");
        // A prefix alone, such as "M1", gives an empty sub and a null joined form.
        PATTERN_TOKEN_3_PS_0 = Pattern.compile("^(\\p{Alpha}+(\\d+)?(\\p{Alpha})?)$");
        // With no separator, "M11AA" backtracks until the prefix is "M1", giving sub "1AA" and
        // joined "M1 1".
        PATTERN_TOKEN_4_PS_0 = Pattern.compile("^(\\p{Alpha}+(\\d+)?(\\p{Alpha})?)((\\d)(\\p{Alpha}{2}))$");
        return true;
    }

    @Override
    public PostalCode standardize(String postalCode, boolean bCleanupFirst) {
        // The isBlank check also covers empty input, so blank text yields null.
        if (StringUtils.isEmpty(postalCode) || StringUtils.isBlank(postalCode))
            return null;

        String group = "", sub = "";
        if (bCleanupFirst) {
            postalCode = cleanUp(postalCode);
        }

        String junctionPostalCode = null;
        Matcher m = null;
        try {
            if ((m = PATTERN_TOKEN_1_PS_0.matcher(postalCode)).matches()) {
                group = m.group(1);
                sub = m.group(5);
                // The joined form always uses a single space, whatever separators the input had.
                junctionPostalCode = group + " " + sub;
            } else if ((m = PATTERN_TOKEN_2_PS_0.matcher(postalCode)).matches()) {
                group = m.group(1);
                sub = m.group(5);
                junctionPostalCode = group + " " + m.group(6);
            } else if ((m = PATTERN_TOKEN_3_PS_0.matcher(postalCode)).matches()) {
                group = m.group(1);
            } else if ((m = PATTERN_TOKEN_4_PS_0.matcher(postalCode)).matches()) {
                group = m.group(1);
                sub = m.group(4);
                junctionPostalCode = group + " " + m.group(5);
            } else
                return null;

        } catch (IllegalStateException ise) {
            return null;
        } catch (IndexOutOfBoundsException e) {
            return null;
        }

        // The joined form stays null when only a prefix matched.
        return new PostalCode(postalCode, group, sub, junctionPostalCode);
    }
}
