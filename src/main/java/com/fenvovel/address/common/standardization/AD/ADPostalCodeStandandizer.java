/*
 * Accepts an Andorran postal code only in the exact form AD plus three digits. The pattern is
 * compiled once in initialize, which must run before standardize because the pattern field stays
 * null until then. standardize optionally cleans the input, matches it whole, and returns a
 * PostalCode that pairs the full code with its three digits.
 */
package com.fenvovel.address.common.standardization.AD;

import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.standardization.ComponentStandardizer;
import com.fenvovel.search.knowledge.KnowledgeRepository;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class ADPostalCodeStandandizer extends ComponentStandardizer {

    /**
     * This reg finds AD followed by three digits, e.g. AD040
     */
    public Pattern PATTERN_TOKEN_1_PS_0 = null;

    /**
     * Returns early when init is already set, so repeat calls skip both the base setup and the
     * compile.
     */
    @Override
    public synchronized boolean initialize(KnowledgeRepository kr) {
        if (init) {
            return true;
        }

        super.initialize(kr);

        // Guards against recompiling when the pattern already exists even though init was not set.
        if (PATTERN_TOKEN_1_PS_0 != null) {
            return true;
        }

        // The anchors force a whole-string match: "AD040" matches with group 2 "040", while
        // "AD0400", "ad040" or " AD040" do not.
        PATTERN_TOKEN_1_PS_0 = Pattern.compile("^(AD)(\\d{3})$");

        return true;
    }

    @Override
    public PostalCode standardize(String zip,boolean needClean) {
        // isBlank already covers null and empty input, so any null, empty or whitespace-only code
        // yields null.
        if (StringUtils.isEmpty(zip) || StringUtils.isBlank(zip)) {
            return null;
        }

        String zip4 = "";
        String statePostalCode = "";
        if (needClean) {
            zip = cleanUp(zip);
        }
        // Keeps the whole cleaned code, because zip is overwritten with the digits alone.
        String zipString = zip;
        Matcher m1 = PATTERN_TOKEN_1_PS_0.matcher(zipString);
        try {
            if (m1.matches()) {
                zip = m1.group(2);
            }else {
                return null;
            }
        }catch (IllegalStateException e){
            return null;
        }catch (IndexOutOfBoundsException e){
            return null;
        }
        // For "AD040" this builds PostalCode("AD040", "040", ""), and the third part is always
        // empty.
        return new PostalCode(zipString, zip, zip4);
    }
}
