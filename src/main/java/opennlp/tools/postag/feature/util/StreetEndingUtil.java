package opennlp.tools.postag.feature.util;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onebox.parser.knowledge.StreetTypeAndDirections;

import java.util.Collections;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * Finds the street ending of a word: the longest street type of the country (and language) that
 * is written attached to the end of the word after a non-empty body, e.g. "路" in "中山路".
 */
public class StreetEndingUtil
{
	private final StreetTypeAndDirections streetTypes;

	/**
	 * @param language null looks the street types up by country only
	 */
	public StreetEndingUtil(ACCountry country, ACLanguage language)
	{
		this.streetTypes = new StreetTypeAndDirections(Collections.singletonList(country), language);
	}

	/**
	 * @return the street ending in lower case, or null when the word has none
	 */
	public String getStreetEnding(String word)
	{
		if (StringUtils.isBlank(word))
		{
			return null;
		}
		String body = streetTypes.getConcatenatedStreetBody(word);
		if (body == null)
		{
			return null;
		}
		String lowered = word.toLowerCase(Locale.ROOT).trim();
		return lowered.substring(body.length());
	}
}
