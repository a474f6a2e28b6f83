/*
 * Splits a street string into a prefix street type, a body and a suffix street type using one
 * combined regular expression. The pattern is either built from the repository's street prefix and
 * suffix alias lists (initializeCountryPattern) or loaded by country (initializeCountry), and
 * addCountryPatterns publishes it under the same key. standardizeCountryStreetName needs one of
 * those initializers to have run first.
 */
package com.fenvovel.address.common.standardization.command.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.standardization.command.enumeration.StandardizerName;
import com.fenvovel.address.common.util.PatternUtil;
import com.fenvovel.search.knowledge.KnowledgeRepository;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;

public class AEStreetStandardizer extends CommonStreetStandardizer
{
	public static final StandardizerName			STANDARDIZER_NAME					= StandardizerName.AE_STREET;

	/**
	 * Stays null until an initializer runs; while it is null, every street comes back as an empty
	 * StreetItem.
	 */
	public Pattern									PATTERN_PRE_TYPE_BODY_SUF_TYPE;

	@Override
	protected StreetItem standardizeCountryStreetName(ACCountry country,
			ACLanguage language, String originalName, String standardizeString)
	{
		StreetItem streetItem = new StreetItem();
		Matcher matcher;

		// A string that does not match the whole pattern also yields an empty StreetItem rather
		// than null.
		if (PATTERN_PRE_TYPE_BODY_SUF_TYPE != null
			&& (matcher = PATTERN_PRE_TYPE_BODY_SUF_TYPE
					.matcher(standardizeString)).matches())
		{
			// Groups 2 and 4 are the separator runs, so 1, 3 and 5 are prefix, body and suffix,
			// provided each inserted piece contributes exactly one capture group.
			streetItem.setBody(matcher.group(3));
			streetItem.setPreType(matcher.group(1));
			streetItem.setSufType(matcher.group(5));
		}
		return streetItem;
	}


	@Override
	protected void initializeCountryPattern(KnowledgeRepository repository)
	{
		// An empty capture group keeps the group numbering intact when the repository has no
		// prefix aliases.
		String patternPreType = "()";

		if (!CollectionUtils.isEmpty(repository.getStreetPrefixList()))
		{
			patternPreType = createPatternFromAliasContainers(repository.getStreetPrefixList());
		}

		String patternSufType = "()";
		if (!CollectionUtils.isEmpty(repository.getStreetSuffixList()))
		{
			patternSufType = createPatternFromAliasContainers(repository.getStreetSuffixList());
		}

		PATTERN_PRE_TYPE_BODY_SUF_TYPE = Pattern
				.compile("^" + patternPreType + "([\\s-,]+)"
					+ PATTERN_STREET_NAME + "([\\s-,]+)" + patternSufType + "$");

	}
	@Override
	protected void addCountryPatterns(Map< String , Pattern > patternsMap)
	{
		patternsMap.put("PATTERN_PRE_TYPE_BODY_SUF_TYPE",
				PATTERN_PRE_TYPE_BODY_SUF_TYPE);
	}
	@Override
	protected void initializeCountry(KnowledgeRepository repository,
			String country)
	{
		PATTERN_PRE_TYPE_BODY_SUF_TYPE = PatternUtil.getPattern(country,
				"PATTERN_PRE_TYPE_BODY_SUF_TYPE");
	}
}
