/*
 * Before the French street patterns run, this step replaces every apostrophe in the standardize
 * string with a space. It needs no patterns or repository data, so its pattern methods are empty
 * and initialize always reports success.
 */
package com.fenvovel.address.common.standardization.command.street;

import com.fenvovel.address.common.standardization.command.AbstractStreetStandardizer;
import com.fenvovel.address.common.standardization.command.enumeration.StandardizerName;
import com.fenvovel.address.common.standardization.model.StandardizeObject;
import com.fenvovel.search.knowledge.KnowledgeRepository;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * FRStreetPreStandardizer<br>
 * <b>Description:</b><br>
 * This class will replace each "'" in the input string with a space, for example: AV JEAN'MOULIN as input becomes AV JEAN MOULIN<br>
 */
public class FRStreetPreStandardizer extends AbstractStreetStandardizer
{
	public static final StandardizerName STANDARDIZER_NAME = StandardizerName.FR_STREET_PRE;

	@Override
	public void standardize(StandardizeObject standObj)
	{
		String st = standObj.getStandardizeString();
		String fr = st;
		// A null or empty string is written back unchanged.
		if (StringUtils.isNotEmpty(st))
		{
			// The replacement is done per character, so two adjacent apostrophes become two
			// spaces; nothing collapses them here.
			fr = st.replaceAll("'", " ");
		}

		standObj.setStandardizeString(fr);
	}

	@Override
	public void generatePatterns(String country, boolean reloadFlag)
	{}

	/**
	 * A new empty map is returned on every call, so callers see no patterns for this step.
	 */
	@Override
	public Map< String , Pattern > getPatterns(boolean reloadFlag)
	{
		return new HashMap< String , Pattern >();
	}

	/**
	 * There is no knowledge to load, so this returns true without touching the repository.
	 */
	@Override
	public synchronized boolean initialize(KnowledgeRepository repository, String country)
	{
		return true;
	}
}
