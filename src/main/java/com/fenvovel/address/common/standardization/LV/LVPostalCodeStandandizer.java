/*
 * Recognizes Latvian postal codes, with or without an LV prefix, and splits them into the
 * four-digit code and the prefix. initialize must compile the pattern before standardize is
 * called, because standardize uses the pattern directly.
 */
package com.fenvovel.address.common.standardization.LV;

import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.standardization.ComponentStandardizer;
import com.fenvovel.search.knowledge.KnowledgeRepository;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * @description: Postal code standardizer for Latvia
 */
public class LVPostalCodeStandandizer extends ComponentStandardizer {	

	public Pattern PATTERN_TOKEN_1_PS_0 = null;	

	public LVPostalCodeStandandizer() {
		super();
	}

	@Override
	public synchronized boolean initialize(KnowledgeRepository repo) {
		// Returns at once when init is already set; otherwise the base initialization runs, and
		// the null check below compiles the pattern only once.
		if (init) {
			return true;
		}

		super.initialize(repo);
		if (PATTERN_TOKEN_1_PS_0 != null ) {
			return true;
		}  	

		// Optional "LV" prefix with optional separator, followed by a four-digit code in the accepted ranges
		PATTERN_TOKEN_1_PS_0 = Pattern.compile("^((LV)([-|\\s]?))?((1)[0-9][0-9][0-9]|(2)[0-1][0-9][0-9]|(3)[0-4][0-9][0-9]|(3)[6-9][0-9][0-9]|(4)[0-8][0-9][0-9]|(5)[0-4][0-9][0-9]|(5)[6-7][0-9][0-9])$");
		return true;  	
	}

	@Override
	public PostalCode standardize(String value, boolean decompound) {
		// Null, empty and whitespace-only input all return null.
		if (StringUtils.isEmpty(value) || StringUtils.isBlank(value))
			return null;
		String code = "";
		String countryCode = "";
		if (decompound)
			value = cleanUp(value);
		Matcher m = null;
		String prefix = null;

		try {
			// Without an earlier initialize call the pattern is still null and this throws
			// NullPointerException. The pattern itself is case-sensitive.
			if ((m = PATTERN_TOKEN_1_PS_0.matcher(value)).matches()) {

				// Group 4 holds only the digits: "LV-1050" gives 1050, while "3550" fails to match
				// because 3500–3599 lies outside every range.
				code = m.group(4);

				// This is null when the input has no LV prefix, as in "1050".
				countryCode = m.group(2); // LV
			} else {
				return null;
			}
		} catch (IllegalStateException e) {
			return null;
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
		return new PostalCode(value, code, countryCode, prefix);
	}	
}
