/*
 * Recognizes route-number street text, such as a highway prefix followed by a number, and turns it
 * into a Street with normalized direction, prefix modifiers and suffix roots. The two regexes are
 * either compiled from the knowledge repository's highway prefix, suffix and prefix-as-suffix
 * alias lists (initializePattern, reached through generatePatterns and getPatterns) or loaded from
 * files under dataPath (initialize). standardize cleans and lowercases the input and tries
 * PREFIX_BODY, then BODY_PREFIX, in standardizeNumeric. Matched groups go to
 * constructRouteNumberStreet. If nothing matches, one numeric word is rewritten as digits and
 * matching is tried once more. The patterns live in public fields shared by every call, so one of
 * the two initializers must run before standardize.
 */
package com.fenvovel.address.common.standardization.command.routenumber;

import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.address.common.standardization.command.AbstractStandardizer;
import com.fenvovel.address.common.standardization.command.enumeration.StandardizerName;
import com.fenvovel.address.common.standardization.model.StandardizeObject;
import com.fenvovel.address.common.standardization.utils.StandardizerUtils;
import com.fenvovel.address.common.util.PatternUtil;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeType;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.CharUtils;
import org.apache.commons.lang.StringUtils;

public class RouteNumberStandardizer extends AbstractStandardizer
{

	public static final StandardizerName STANDARDIZER_NAME = StandardizerName.COMMON_ROUTE_NUMBER;

	public Pattern PREFIX_BODY;
	public Pattern BODY_PREFIX;

	public String HIGHWAY_BODY_DIGIT = "(\\d{1,5}|\\d{1,4}\\s\\d{1,3})";
	public String HIGHWAY_BODY_ALPHA = "([a-x]{1,2}|[a-w]{1,2}\\d{1,4}[a-w]{1,2})";
	public String HIGHWAY_BODY_ALPHA_DIGIT = "([a-w]\\d{1,4})";
	public String HIGHWAY_BODY_DIGIT_ALPHA = "(\\d{1,4}[a-w]{1,2}|\\d{1,3}th|\\d{1,3}\\p{Alpha}?\\s\\d{0,3}\\p{Alpha}?)";
	/**
	 * Joins the digit, alpha-digit and digit-alpha forms with the mixed alternative of
	 * HIGHWAY_BODY_ALPHA, but not its letters-only one, so a body made only of letters never
	 * matches.
	 */
	public String HIGHWAY_BODY = "(\\d{1,5}|\\d{1,4}\\s\\d{1,3}|[a-w]{1,2}\\d{1,4}[a-w]{1,2}|[a-w]\\d{1,4}|\\d{1,4}[a-w]{1,2}|\\d{1,3}th|\\d{1,3}\\p{Alpha}?\\s\\d{0,3}\\p{Alpha}?)";


	@Override
	public void generatePatterns(String dataPath, boolean isSimpleChinese)
	{
		// Patterns are rebuilt only when isSimpleChinese is true. The same flag reaches
		// getPatterns as reinit, so otherwise the fields already held are written as they are.
		if (isSimpleChinese)
			initializePattern();

		writePattern(dataPath, isSimpleChinese);
	}


	@Override
	protected boolean initializePattern()
	{
		if (!super.initializePattern())
			return false;

		// An empty capturing group, so the pattern keeps a group in this position when the alias
		// list is empty.
		String prefix = "()";
		if (!CollectionUtils.isEmpty(knowledgeRepository.getHighwayPrefixList()))
		{
			prefix = createPatternFromAliasContainers(knowledgeRepository.getHighwayPrefixList());
		}

		String suffix = "()";
		if (!CollectionUtils.isEmpty(knowledgeRepository.getHighwaySuffixList()))
		{
			suffix = createPatternFromAliasContainers(knowledgeRepository.getHighwaySuffixList());
		}

		String prefix_as_suffix = "()";
		if (!CollectionUtils.isEmpty(knowledgeRepository.getHighwayPrefixAsSuffixList()))
		{
			prefix_as_suffix = createPatternFromAliasContainers(knowledgeRepository.getHighwayPrefixAsSuffixList());
		}

		// Anchored at both ends: an optional leading prefix with a space, an optional direction, a
		// prefix, the body, an optional suffix, an optional trailing direction and an optional
		// second suffix slot.
		PREFIX_BODY = Pattern.compile(
				"^(" + prefix + "\\s)?" + PATTERN_DIRECTION + "?(\\s)?" + prefix + "(\\s)?" + HIGHWAY_BODY + "(\\s)?" + suffix + "?"
						+ "(\\s)?(\\s+" + PATTERN_DIRECTION + ")?" + "(\\s)?" + suffix + "?" + "$");
		// Number-first form: the body comes before at least one space and a prefix-as-suffix
		// alias.
		BODY_PREFIX = Pattern.compile("^" + PATTERN_DIRECTION + "?(\\s)?" + HIGHWAY_BODY + "(\\s)+" + prefix_as_suffix + "(\\s)?" + suffix
				+ "?(\\s)?" + "(\\s+" + PATTERN_DIRECTION + ")?(\\s)?" + suffix + "?" + "$");

		return true;
	}


	@Override
	public Map<String, Pattern> getPatterns(boolean reinit)
	{
		// A failed rebuild yields an empty map, so writePattern writes nothing.
		if (reinit)
			if (!initializePattern())
				return new HashMap<>();

		Map<String, Pattern> patterns = new HashMap<>();

		patterns.put("PREFIX_BODY", PREFIX_BODY);
		patterns.put("BODY_PREFIX", BODY_PREFIX);

		return patterns;
	}


	private void writePattern(String dataPath, boolean reinit)
	{
		Map<String, Pattern> map = getPatterns(reinit);

		for (Map.Entry<String, Pattern> entry : map.entrySet())
			PatternUtil.writePattern(entry.getValue(), dataPath, entry.getKey());
	}



	@Override
	public synchronized boolean initialize(KnowledgeRepository knowledgeRepository, String dataPath)
	{

		// Repeated calls are no-ops once the patterns are loaded; synchronized keeps two threads
		// from loading them at once.
		if (init)
			return true;

		super.initialize(knowledgeRepository, dataPath);

		// Reads the files writePattern stored under the same keys, instead of compiling from the
		// repository.
		PREFIX_BODY = PatternUtil.getPattern(dataPath, "PREFIX_BODY");
		BODY_PREFIX = PatternUtil.getPattern(dataPath, "BODY_PREFIX");

		init = true;
		return true;
	}


	private Street standardizeNumeric(String standardizeString, String workingString)
	{
		Street street = null;
		
		String direction = "";
		String prefix = "";
		String value = "";
		String suffix = "";
		String suffixDirection = "";
		String value1 = "";
		String pointDirection = "";
		
		Matcher matcher;
		// The group indexes below depend on the layout of PREFIX_BODY. Changing the regex, or the
		// number of groups that PATTERN_DIRECTION or createPatternFromAliasContainers yields,
		// shifts them.
		if((matcher = PREFIX_BODY.matcher(workingString)).find())
		{
			// Group 2 sits inside the optional leading prefix-and-space group and is kept apart
			// from the main prefix in group 5.
			pointDirection = StringUtils.isNotEmpty(matcher.group(2)) ? matcher.group(2) : "";
			direction = StringUtils.isEmpty(matcher.group(3)) ? "" : matcher.group(3);
			prefix = matcher.group(5);
			value = matcher.group(7);
			suffix = StringUtils.isEmpty(matcher.group(9)) ? "" : matcher.group(9);
			suffixDirection = StringUtils.isEmpty(matcher.group(12)) ? "" : matcher.group(12);
			// When the first suffix slot is empty, the slot after the trailing direction is used
			// instead.
			if(suffix.isEmpty())
			{
				suffix = StringUtils.isEmpty(matcher.group(14)) ? "" : matcher.group(14);
			}
			
			// A body that is itself a street suffix alias is not treated as a route number.
			if(KnowledgeHelper.isAliasContainerListContains(knowledgeRepository.getStreetSuffixList(), value))
			{
				return null;
			}
		}
		else if((matcher = BODY_PREFIX.matcher(workingString)).find())
		{
			direction = StringUtils.isEmpty(matcher.group(1)) ? "" : matcher.group(1);
			value = matcher.group(3);
			prefix = matcher.group(5);
			suffix = StringUtils.isEmpty(matcher.group(7)) ? "" : matcher.group(7);
			suffixDirection = StringUtils.isEmpty(matcher.group(10)) ? "" : matcher.group(10);
			if(suffix.isEmpty())
			{
				suffix = StringUtils.isEmpty(matcher.group(12)) ? "" : matcher.group(12);
			}
		}
		
		// value is still empty when neither pattern matched. Either check returns null, which
		// sends standardize to its fallback.
		if(value == null) 
			return null;
		
		if(value.isEmpty())
		{
			return null;
		}
		
		street = constructRouteNumberStreet(standardizeString, value, direction, pointDirection, prefix, suffixDirection, suffix);
		
		return street;
	}
	
	protected Street constructRouteNumberStreet(String standardizeString, String value, String direction, String pointDirection, 
			String prefix, String suffixDirection, String suffix){
		RootAliasContainer directionR = knowledgeRepository.getDirectionRoot(direction);
		RootAliasContainer suffixDirectionR = knowledgeRepository.getDirectionRoot(suffixDirection);
		
		List<RootAliasContainer> prefixR = knowledgeRepository.getMultiRoots(prefix, KnowledgeType.HIGHWAY_PREFIX_TYPE);
		List<RootAliasContainer> suffixRs = knowledgeRepository.getMultiRoots(suffix, KnowledgeType.HIGHWAY_SUFFIX_TYPE);
		// A direction with no known root keeps its raw text.
		direction = directionR == null?direction:directionR.getRoot();
		if(suffixDirectionR != null){
			suffixDirection = suffixDirectionR.getRoot();
		}else{
			// a trailing n/s/e/w after a plain number is treated as the suffix direction
			char lastDir = value.charAt(value.length() - 1);
			// Example: value "95n" ends in 'n' and "95" is numeric. If "n" has a direction root,
			// that root becomes suffixDirection and value becomes "95". The last character is read
			// before the length test, so callers must pass a non-empty value, as
			// standardizeNumeric does.
			if(value.length() > 1 && (lastDir == 'n' || lastDir == 's' || lastDir == 'e' || lastDir == 'w')){
				String val = value.substring(0, value.length() - 1);
				if(StringUtils.isNumeric(val)){
					suffixDirectionR = knowledgeRepository.getDirectionRoot(Character.toString(lastDir));
					if(suffixDirectionR != null){
						suffixDirection = suffixDirectionR.getRoot();
						value = val;
					}
				}
			}
		}
		
		List<String> modifiers = StandardizerUtils.getStreetUnitRootList(prefixR, prefix);
		List<String> suffixRsList = new ArrayList<String>();
		if (CollectionUtils.isNotEmpty(suffixRs))
		{
			for (RootAliasContainer suffixR : suffixRs)
			{
				// Suffix roots that are also prefix-as-suffix roots are dropped from the suffix
				// list.
				if (knowledgeRepository.getHighwayPrefixAsSuffixRoot(suffixR.getRoot()) == null)
				{
					suffixRsList.add(suffixR.getRoot());
				}
			}
		}
		else
		{
			// With no roots found, the raw suffix text, which may be empty, is the single entry.
			suffixRsList.add(suffix);
		}
		
		String streetName = StringHelper.replaceOrderNumber(value);
		// If the number text is itself a direction alias, its root becomes the street name.
		RootAliasContainer r = knowledgeRepository.getDirectionRoot(streetName);
		if(null != r)
		{
			streetName = r.getRoot();
		}
		Street street = new Street(standardizeString, streetName, direction, modifiers, suffixDirection, suffixRsList, "", true, streetName, prefix, suffix);
		if(StringUtils.isNotEmpty(pointDirection))
			street.setMinorOriginalName(pointDirection);
		
		return street;
	}


	private boolean findNumeric(String workingString)
	{
		for (int i = 0; i < workingString.length(); i++)
		{
			if (CharUtils.isAsciiNumeric(workingString.charAt(i)))
				return true;
		}

		return false;
	}


	private String replaceAlphabetNumber(String workingString)
	{
		// Returns on the first word that has a numeric-word root with an all-digit alias, so at
		// most one word is converted.
		String[] words = StringUtils.split(workingString, " ");

		for (String word : words)
		{
			RootAliasContainer r = knowledgeRepository.getNumericWordRoot(word);
			if(null == r)
				continue;

			for (Alias alias : r.getAliasList())
			{
				if (StringUtils.isNumeric(alias.getAliasName()))
				{

					return workingString.replace(word, alias.getAliasName());

				}
			}

		}
		// An empty result tells standardize there is nothing to retry.
		return "";
	}


	@Override
	public void standardize(StandardizeObject standardizeObject)
	{
		String originalInput = standardizeObject.getStandardizeString();
		String lowercase;

		if (locale == null)
			lowercase = originalInput.toLowerCase(Locale.ROOT);
		else
			lowercase = originalInput.toLowerCase(locale);

		String regex = "[\\.\\\\/-]";




		// Example: "I-95 N." is lowercased to "i-95 n.". The dot and hyphen become spaces, any "#"
		// is removed and runs of spaces collapse, giving "i 95 n".
		String workingString = StringUtils.remove(lowercase.replaceAll(regex, " "), "#").replaceAll("\\s+", " ").trim();

		Street street = standardizeNumeric(originalInput, workingString);
		if (street != null)
		{
			standardizeObject.setNormalizeName(street);
			return;
		}

		// If neither pass builds a street, the normalize name of standardizeObject is left
		// untouched.
		String newString = replaceAlphabetNumber(workingString);
		if (StringUtils.isNotEmpty(newString))
		{
			street = standardizeNumeric(originalInput, newString);
			if (street != null)
			{
				standardizeObject.setNormalizeName(street);
				return;
			}
		}
		
	}
}
