/*
 * Normalizes a state name by looking up the whole cleaned, lowercased input among the knowledge
 * repository's state aliases. It stores the root, or the original text when there is no match. It
 * uses no regex patterns, so pattern generation and retrieval do nothing.
 */
package com.fenvovel.address.common.standardization.command.state;

import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.command.AbstractStandardizer;
import com.fenvovel.address.common.standardization.command.enumeration.StandardizerName;
import com.fenvovel.address.common.standardization.model.StandardizeObject;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class CommonStateStandardizer extends AbstractStandardizer
{

	public static final StandardizerName STANDARDIZER_NAME = StandardizerName.COMMON_STATE;


	@Override
	public void generatePatterns(String dataPath, boolean isSimpleChinese)
	{

	}


	@Override
	public Map<String, Pattern> getPatterns(boolean reinit)
	{
		return new HashMap<>();
	}



	@Override
	public synchronized boolean initialize(KnowledgeRepository knowledgeRepository, String dataPath)
	{

		if (init)
			return true;

		super.initialize(knowledgeRepository, dataPath);

		return true;
	}


	@Override
	public void standardize(StandardizeObject standardizeObject)
	{
		String workingString = standardizeObject.getStandardizeString();

		if (StringUtils.isEmpty(workingString))
			return;

		String originalInput = workingString;

		if (StringUtils.isEmpty(workingString))
			return;

		if (null != standardizeObject.getLocale())
		{
			// The object's locale replaces the standardizer's own before lowercasing, so it also
			// affects later calls on this instance.
			resetLocale(standardizeObject.getLocale());
		}


		// Without cleanup, only hyphens are turned into spaces.
		if (standardizeObject.isCleanup())
		{
			workingString = cleanUp(workingString);
		}
		else
		{
			workingString = workingString.replace("-", " ");
		}

		String tuningString;
		if (null == locale)
			tuningString = workingString.toLowerCase(Locale.ROOT);
		else
			tuningString = workingString.toLowerCase(locale);

		// The lookup uses the whole string, so extra words around a state name miss. Any non-empty
		// input still gets a normalize name, built from the original text.
		RootAliasContainer r = knowledgeRepository.getStateRoot(tuningString);
		if (null != r)
			standardizeObject.setNormalizeName(new NormalizeName(originalInput, r.getRoot()));
		else
			standardizeObject.setNormalizeName(new NormalizeName(originalInput, originalInput));
	}

}
