/*
 * Recognizes postal codes made of three digits and two digits with any run of separators between
 * them, and splits them into a prefix and a code. Call initialize to compile the pattern before
 * calling standardize.
 */
package com.fenvovel.address.common.standardization.SE;

import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.standardization.ComponentStandardizer;
import com.fenvovel.search.knowledge.KnowledgeRepository;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class SEPostalCodeStandandizer extends ComponentStandardizer {

	/**
	 * Stays null until initialize runs, and standardize depends on it.
	 */
	public Pattern PATTERN_TOKEN_1_PS_0 = null;

	public SEPostalCodeStandandizer() {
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
		// Three digits, zero or more separators, two digits
		PATTERN_TOKEN_1_PS_0 = Pattern.compile("^(\\d{3})([\\s-,]*)(\\d{2})$");

		return true;
	}

	@Override
	public PostalCode standardize(String text, boolean isClean) {
		if (StringUtils.isEmpty(text) || StringUtils.isBlank(text)) {
			return null;
		}
		String code = "";
		String prefix = "";
		if (isClean == true) {
			text = cleanUp(text);
		}
		try {
			Matcher matcher = PATTERN_TOKEN_1_PS_0.matcher(text);
			if (matcher.matches() == true) {
				prefix = matcher.group(1);
				code = matcher.group(3);
			} else return null;
		} catch(IllegalStateException e) {
			// Either matcher exception is handled the same way as a non-match.
			return null;
		} catch(IndexOutOfBoundsException e) {
			return null;
		}
		// The stored text is the cleaned form when isClean is true.
		return new PostalCode(text, prefix, code);
	}
}
