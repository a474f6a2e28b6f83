package com.fenvovel.address.common.standardization.command.street;

import com.fenvovel.address.common.standardization.command.AbstractStreetStandardizer;
import com.fenvovel.address.common.standardization.command.enumeration.StandardizerName;
import com.fenvovel.address.common.standardization.model.StandardizeObject;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * ESStreetPreStandardizer<br>
 * <b>Description:</b><br>
 * This class will convert a word-initial d' into "de " and drop a trailing apostrophe<br>
 */
public class ESStreetPreStandardizer extends AbstractStreetStandardizer
{
	public static final StandardizerName STANDARDIZER_NAME = StandardizerName.ES_STREET_PRE;

	@Override
	public void standardize(StandardizeObject standObj)
	{
		String st = standObj.getStandardizeString();
		String es = st;
		if (StringUtils.isNotEmpty(st))
		{
			es = cleanupESSpeicalChar(st);
		}

		standObj.setStandardizeString(es);
	}


	@Override
	public void generatePatterns(String country, boolean reloadFlag)
	{}


	@Override
	public Map< String , Pattern > getPatterns(
			boolean ALL_NEEDED_PATTERNS_FOR_TEST)
	{
		return new HashMap< String , Pattern >();
	}

	private String cleanupESSpeicalChar(String st)
	{

		char[] chars = st.toCharArray();
		StringBuffer sb = new StringBuffer();

		// The loop stops one short so chars[i + 1] is always in range; the last character is
		// handled after it. 39 is the apostrophe and 32 the space.
		for (int i = 0; i < chars.length - 1; i++)
		{
			// d' at the start of the string
			if (i == 0 && 'd' == chars[i] && 39 == chars[i + 1])
			{
				sb.append("de ");
				// Skips the apostrophe. For example "calle d'Or'" becomes "calle de Or".
				i++;
			}
			// d' right after a space
			else if (i > 0 && 32 == chars[i - 1] && 'd' == chars[i]
					&& 39 == chars[i + 1])
			{
				sb.append("de ");
				i++;
			}
			else
			{
				sb.append(chars[i]);
			}
		}
		// append the last character unless it is an apostrophe
		if (chars.length > 0 && chars[chars.length - 1] != 39)
		{
			sb.append(chars[chars.length - 1]);
		}
		return sb.toString();
	}
}
