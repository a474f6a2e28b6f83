/*
 * Recognizes postal codes written as two digits, a hyphen and three digits, and splits them into
 * prefix and suffix. The pattern field starts null and is compiled once by the synchronized
 * initialize, so initialize must run before standardize. Blank or non-matching input yields null.
 */
package com.fenvovel.address.common.standardization.PL;

import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.standardization.ComponentStandardizer;
import com.fenvovel.search.knowledge.KnowledgeRepository;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class PLPostalCodeStandandizer extends ComponentStandardizer
{
	public Pattern PATTERN_TOKEN_1_PS_0 = null; //digit 5			
	@Override
	public synchronized boolean initialize(final KnowledgeRepository kr)
	{
		if (init)
			return true;

		super.initialize(kr);

		if (PATTERN_TOKEN_1_PS_0 != null)
		{
			return true;
		}

		// The hyphen is required: for example "12-345" gives group 2 "12" and group 5 "345", while
		// "12345" does not match.
		PATTERN_TOKEN_1_PS_0 = Pattern.compile("^((\\d{2})([\\s-,]?)-([\\s-,]?)(\\d{3}))$"); //digit 5
		return true;
	}

	@Override
	public PostalCode standardize(String s, boolean cleanup)
	{
		if (StringUtils.isEmpty(s) || StringUtils.isBlank(s))
			return null;

		String prefix = "";
		String suffix = "";

		if (cleanup)
		{
			s = cleanUp(s);
		}
		
		try {
			Matcher matcher = PATTERN_TOKEN_1_PS_0.matcher(s);	
			if(!matcher.matches())return null;
			
			prefix = matcher.group(2);
            suffix = matcher.group(5);
            
			
		} catch (IllegalStateException e) {
			return null;
		} catch (IndexOutOfBoundsException e)
		{
			return null;
		}
		
		// The PostalCode keeps the possibly cleaned-up string, not the caller's original text.
		return new PostalCode(s, prefix, suffix);
	}
}
