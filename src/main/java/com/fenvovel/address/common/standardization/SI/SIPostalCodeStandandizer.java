/*
 * Recognizes Slovenian postal codes: four digits with a non-zero first digit, optionally led by
 * "SI" and at most one separator. The result is a PostalCode holding the digits and the captured
 * country prefix. Call initialize to compile the pattern before standardize runs.
 */
package com.fenvovel.address.common.standardization.SI;

import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.standardization.ComponentStandardizer;
import com.fenvovel.search.knowledge.KnowledgeRepository;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class SIPostalCodeStandandizer extends ComponentStandardizer {

    /**
     * Stays null until initialize runs, and standardize depends on it.
     */
    public Pattern PATTERN_TOKEN_1_PS_0 = null;
    public SIPostalCodeStandandizer() {
	}
    @Override
    public synchronized boolean initialize(KnowledgeRepository repository) {
        if (init == true) {
            return true;
        }
        super.initialize(repository);
        if (PATTERN_TOKEN_1_PS_0 != null) {
            return true;
        }
        // Optional "SI" prefix with separator, then four digits not starting with 0
        PATTERN_TOKEN_1_PS_0 = Pattern.compile("^((SI)([-|\\s]?))?([1-9]\\d{3,3})$");

        return true;
    }    
    @Override
    public PostalCode standardize(String text, boolean isClean) {
		if (StringUtils.isEmpty(text) || StringUtils.isBlank(text)) {
			return null;
		}
		String code = "";
		String countryIso2 = "";
		// Always passed to PostalCode as null.
		String countrySendEmbedtag = null;
		if (isClean == true) {
			text = cleanUp(text);
		}
		try {
			Matcher matcher = PATTERN_TOKEN_1_PS_0.matcher(text);
			if (matcher.matches() == true) {
				code = matcher.group(4);
				countryIso2 = matcher.group(2);
			} else return null;
		} catch(IllegalStateException e) {
			// Either matcher exception is handled the same way as a non-match.
			return null;
		} catch(IndexOutOfBoundsException e) {
			return null;
		}
		// Carries the cleaned text when isClean is true.
		return new PostalCode(text, code, countryIso2, countrySendEmbedtag);
    	
    }
}
