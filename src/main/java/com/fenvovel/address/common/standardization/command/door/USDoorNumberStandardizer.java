/*
 * Splits a United States door number into a number, an alphabetic prefix and a suffix, and stores
 * the result as a Door on the StandardizeObject. The regular expressions come from one of two
 * places: initializePattern compiles them, and generatePatterns and getPatterns use that to write
 * them to a pattern file, or initialize reads them back from that file by name. standardize needs
 * the fields filled first. It lowercases the input, handles digit-only input directly, and sends
 * shapes missing from the repository's door pattern list to a numeric-word lookup. Otherwise it
 * tries the patterns in a fixed order.
 */
package com.fenvovel.address.common.standardization.command.door;

import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.address.common.standardization.command.AbstractStandardizer;
import com.fenvovel.address.common.standardization.command.enumeration.StandardizerName;
import com.fenvovel.address.common.standardization.model.StandardizeObject;
import com.fenvovel.address.common.util.PatternUtil;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * This class standardize door number for United States. 
 *
 */
public class USDoorNumberStandardizer extends AbstractStandardizer
{
	/** The name of this standardizer */
	public static final StandardizerName STANDARDIZER_NAME = StandardizerName.US_DOOR_NUMBER;
	
	/** Regular expression pattern for one token door number */
	public Pattern PATTERN_TOKEN_1_DOOR_0 = null;
	
	/** Regular expression pattern for two token door number */
	public Pattern PATTERN_TOKEN_2_DOOR_0 = null;
	/**
	 * Each two-token pattern is anchored at both ends and captures its two parts in groups 1 and
	 * 3, with the separator or slash in group 2; standardize relies on these group numbers.
	 */
	public Pattern PATTERN_TOKEN_2_DOOR_1 = null;
	public Pattern PATTERN_TOKEN_2_DOOR_2 = null;
	public Pattern PATTERN_TOKEN_2_DOOR_3 = null;
	public Pattern PATTERN_TOKEN_2_DOOR_4 = null;
	public Pattern PATTERN_TOKEN_2_DOOR_5 = null;
	public Pattern PATTERN_TOKEN_2_DOOR_6 = null;
	public Pattern PATTERN_TOKEN_2_DOOR_7 = null;
	public Pattern PATTERN_TOKEN_2_DOOR_8 = null;
	
	/** Regular expression pattern for three token door number */
	public Pattern PATTERN_TOKEN_3_DOOR_0 = null;
	
	/**
	 * Compiles the patterns, then writes them. writePattern goes through getPatterns, which
	 * compiles them once more.
	 */
	@Override
	public void generatePatterns(String writePath, boolean cleanup)
	{
		initializePattern();
		writePattern(writePath);
	}
	
	@Override
	protected boolean initializePattern()
	{
		// If the base class fails to set up, no field here is compiled and the caller gets false.
		if(!super.initializePattern())
			return false;
		
		// Matches digits, exactly one backslash, pipe or slash, then digits, so "1/2" fits. It
		// forms the third group of PATTERN_TOKEN_2_DOOR_4.
		String SLASH_SEPARATED_STREET_NUMBER = "(\\d+[\\\\|/]{1}\\d+)";
		//One token Regular Expression Pattern
		PATTERN_TOKEN_1_DOOR_0 = Pattern.compile("^(\\d+)$");
		//Two token Regular Expression Pattern
		PATTERN_TOKEN_2_DOOR_0 = Pattern.compile("^(\\d+)([\\s-,]?)([a-z]{2,3}|[a-z]|nw|ne|sw|se)$");
		PATTERN_TOKEN_2_DOOR_1 = Pattern.compile("^([a-z]{1,5})([\\s-,]?)(\\d+)$");
		PATTERN_TOKEN_2_DOOR_2 = Pattern.compile("^(\\d{1,5}[n|w|e|s|c|p|v|nw|ne|sw|se])([\\s-,]?)(\\d+)$");
		PATTERN_TOKEN_2_DOOR_3 = Pattern.compile("^((?:nw|ne|sw|se|n|w|e|s)\\d{1,4}\\s*\\-*(?:nw|ne|sw|se|n|w|e|s))([\\s-,]?)(\\d+)$");
		PATTERN_TOKEN_2_DOOR_4 = Pattern.compile("^(\\d+)([\\s-,]+)" + SLASH_SEPARATED_STREET_NUMBER + "$");
		PATTERN_TOKEN_2_DOOR_5 = Pattern.compile("^(\\d+)(\\\\|/)(\\d+)$");
		PATTERN_TOKEN_2_DOOR_6 = Pattern.compile("^(\\d+[a-z]?)([\\s-,]+)(\\d+[a-z]{0,2})$");
		PATTERN_TOKEN_2_DOOR_7 = Pattern.compile("^(\\d{1,5}\\s*-*[a-z]{1,2})([\\s-,]?)(\\d+)$");
		PATTERN_TOKEN_2_DOOR_8 = Pattern.compile("^([a-z]\\d{1,3})([\\s-,]+)(\\d+|[a-z])$");

		//Three token Regular Expression Pattern
		PATTERN_TOKEN_3_DOOR_0 = Pattern.compile("^([a-z])(\\d+)([a-z])$");//l16b

		return true;
	}
	
	@Override
	public Map<String, Pattern> getPatterns(boolean cleanup)
	{
		// Compiles afresh on every call. A failed base setup yields an empty map, not null.
		if(!initializePattern())
			return new HashMap<String, Pattern>();
		
		// The keys are the field names, the same strings initialize passes to
		// PatternUtil.getPattern, so both sides must change together.
		Map<String, Pattern> patterns = new HashMap<String, Pattern>();
		
		patterns.put("PATTERN_TOKEN_1_DOOR_0", PATTERN_TOKEN_1_DOOR_0);		
		patterns.put("PATTERN_TOKEN_2_DOOR_0", PATTERN_TOKEN_2_DOOR_0);
		patterns.put("PATTERN_TOKEN_2_DOOR_1", PATTERN_TOKEN_2_DOOR_1);
		patterns.put("PATTERN_TOKEN_2_DOOR_2", PATTERN_TOKEN_2_DOOR_2);
		patterns.put("PATTERN_TOKEN_2_DOOR_3", PATTERN_TOKEN_2_DOOR_3);
		patterns.put("PATTERN_TOKEN_2_DOOR_4", PATTERN_TOKEN_2_DOOR_4);
		patterns.put("PATTERN_TOKEN_2_DOOR_5", PATTERN_TOKEN_2_DOOR_5);
		patterns.put("PATTERN_TOKEN_2_DOOR_6", PATTERN_TOKEN_2_DOOR_6);
		patterns.put("PATTERN_TOKEN_2_DOOR_7", PATTERN_TOKEN_2_DOOR_7);
		patterns.put("PATTERN_TOKEN_2_DOOR_8", PATTERN_TOKEN_2_DOOR_8);
		patterns.put("PATTERN_TOKEN_3_DOOR_0", PATTERN_TOKEN_3_DOOR_0);
	
		return patterns;
	}
	
	/**
	 * This method will write all address patterns to a physical file.
	 */
	private void writePattern(String writePath)
	{
		PatternUtil.writePatternMap(this.getPatterns(true), writePath);
	}

	@Override
	public synchronized boolean initialize(KnowledgeRepository kr, String resourcePath)
	{
		// Returns at once when init is already set, without reading the pattern file again.
		if(init == true)
			return true;
		
		// The door patterns are in the pattern map of the standardizer's folder, where
		// Standardizer.generatePatterns writes them with the admin and street patterns.
		String streetTypeFile = resourcePath;
		super.initialize(kr, streetTypeFile);					
			
		// Each pattern is looked up under its own field name in the file at resourcePath.
		PATTERN_TOKEN_1_DOOR_0 = PatternUtil.getPattern(streetTypeFile, "PATTERN_TOKEN_1_DOOR_0");
		PATTERN_TOKEN_2_DOOR_0 = PatternUtil.getPattern(streetTypeFile, "PATTERN_TOKEN_2_DOOR_0");
		PATTERN_TOKEN_2_DOOR_1 = PatternUtil.getPattern(streetTypeFile, "PATTERN_TOKEN_2_DOOR_1");
		PATTERN_TOKEN_2_DOOR_2 = PatternUtil.getPattern(streetTypeFile, "PATTERN_TOKEN_2_DOOR_2");
		PATTERN_TOKEN_2_DOOR_3 = PatternUtil.getPattern(streetTypeFile, "PATTERN_TOKEN_2_DOOR_3");
		PATTERN_TOKEN_2_DOOR_4 = PatternUtil.getPattern(streetTypeFile, "PATTERN_TOKEN_2_DOOR_4");
		PATTERN_TOKEN_2_DOOR_5 = PatternUtil.getPattern(streetTypeFile, "PATTERN_TOKEN_2_DOOR_5");
		PATTERN_TOKEN_2_DOOR_6 = PatternUtil.getPattern(streetTypeFile, "PATTERN_TOKEN_2_DOOR_6");
		PATTERN_TOKEN_2_DOOR_7 = PatternUtil.getPattern(streetTypeFile, "PATTERN_TOKEN_2_DOOR_7");
		PATTERN_TOKEN_2_DOOR_8 = PatternUtil.getPattern(streetTypeFile, "PATTERN_TOKEN_2_DOOR_8");
		PATTERN_TOKEN_3_DOOR_0 = PatternUtil.getPattern(streetTypeFile, "PATTERN_TOKEN_3_DOOR_0");

		return true;
	}
	
	@Override
	public void standardize(StandardizeObject so)
	{
		String standardizeString = so.getStandardizeString();
		
		// Empty or blank input returns without setting a normalized name on the object.
		if(StringUtils.isEmpty(standardizeString) || StringUtils.isBlank(standardizeString))
			return;
		
		if(so.isCleanup()) standardizeString = this.cleanUp(standardizeString);
		String lowerCaseOfTheStandardizeString = null;
		// With no locale, Locale.ROOT keeps lowercasing independent of the default locale. The
		// patterns match lowercase letters only.
		if(so.getLocale() == null) 
			lowerCaseOfTheStandardizeString = standardizeString.toLowerCase(Locale.ROOT);
		else
			lowerCaseOfTheStandardizeString = standardizeString.toLowerCase(so.getLocale());
		
		String addressNumber = "";
		String addressNumberPrefix = "";
		String addressNumberSuffix = "";
		
		// Digit-only input skips all pattern matching. It passes through
		// removeLeadingZeroForNumber and is stored with an empty prefix and suffix.
		if(StringUtils.isNumeric(lowerCaseOfTheStandardizeString))
		{
			addressNumber = StringHelper.removeLeadingZeroForNumber(lowerCaseOfTheStandardizeString);
			so.setNormalizeName(new Door(standardizeString, addressNumber, "", 
					addressNumberPrefix, addressNumberSuffix, ""));
			return;
		}
		
		// The lowercased input is turned into a shape string, which must appear in the
		// repository's door pattern list before any regex is tried.
		String normalizedForCheck = StringHelper.createUSDoorPattern(
				lowerCaseOfTheStandardizeString);
		
		boolean match = KnowledgeHelper.isAliasContainerListContains(
				knowledgeRepository.getDoorPatternList(), normalizedForCheck);
		
		//not a known door pattern: fall back to a numeric alias of the word, if any
		if(!match)
		{
			RootAliasContainer containers = knowledgeRepository.getNumericWordRoot(lowerCaseOfTheStandardizeString);
			
			if(containers != null)
			{
				// The first purely numeric alias becomes the number, so alias order decides the
				// result. With no container or no numeric alias, the Door below is still set, with
				// an empty number.
				for(Alias alias : containers.getAliasList())
				{
					if(StringUtils.isNumeric(alias.getAliasName()))
					{
						so.setNormalizeName(new Door(standardizeString, alias.getAliasName(), "", 
								addressNumberPrefix, addressNumberSuffix, ""));
						return ;
					}
				}
			}
			so.setNormalizeName(new Door(standardizeString, addressNumber, "",
					addressNumberPrefix, addressNumberSuffix, ""));
			return;
		}
				
		
		Matcher m = null;
		try{	
			// The first pattern that matches the whole string wins, so reordering the branches
			// changes results. "3609b" fails the digit-only pattern, and PATTERN_TOKEN_2_DOOR_0
			// then gives number 3609 and suffix b. "apt 12" falls through to
			// PATTERN_TOKEN_2_DOOR_1 and gives prefix apt and number 12.
			if ((m = PATTERN_TOKEN_1_DOOR_0.matcher(lowerCaseOfTheStandardizeString)).matches())
				addressNumber = m.group(0);
			// e.g. 42e, 
			else if((m = PATTERN_TOKEN_2_DOOR_0.matcher(lowerCaseOfTheStandardizeString)).matches())
			{
				addressNumber = m.group(1);
				addressNumberSuffix = m.group(3);
			}
			else if((m = PATTERN_TOKEN_2_DOOR_1.matcher(lowerCaseOfTheStandardizeString)).matches())
			{
				addressNumberPrefix = m.group(1);
				addressNumber = m.group(3);
			}
			else if((m = PATTERN_TOKEN_2_DOOR_2.matcher(lowerCaseOfTheStandardizeString)).matches())
			{
				addressNumberPrefix = m.group(1);
				addressNumber = m.group(3);
			}
			else if((m = PATTERN_TOKEN_2_DOOR_3.matcher(lowerCaseOfTheStandardizeString)).matches())
			{
				addressNumberPrefix = m.group(1);
				addressNumber = m.group(3);
			}
			else if((m = PATTERN_TOKEN_2_DOOR_4.matcher(lowerCaseOfTheStandardizeString)).matches())
			{
				// For "12 1/2" no earlier pattern fits, so the number is 12 and the suffix is 1/2.
				addressNumber = m.group(1);
				addressNumberSuffix = m.group(3);
			}
			else if((m = PATTERN_TOKEN_2_DOOR_5.matcher(lowerCaseOfTheStandardizeString)).matches())
			{
				// 420/25 
				addressNumber = m.group(1);
				// Group 2 is the slash itself, so the part after the slash becomes the suffix:
				// number 420, suffix 25.
				addressNumberSuffix = m.group(3);
			}
			else if((m = PATTERN_TOKEN_2_DOOR_6.matcher(lowerCaseOfTheStandardizeString)).matches())
			{
				// Here the first token becomes the prefix and the second the number, so "12a 5b"
				// gives prefix 12a and number 5b.
				addressNumberPrefix = m.group(1);
				addressNumber = m.group(3);
			}
			else if((m = PATTERN_TOKEN_2_DOOR_7.matcher(lowerCaseOfTheStandardizeString)).matches())
			{
				addressNumberPrefix = m.group(1);
				addressNumber = m.group(3);
			}
			else if((m = PATTERN_TOKEN_2_DOOR_8.matcher(lowerCaseOfTheStandardizeString)).matches())
			{
				addressNumberPrefix = m.group(1);
				addressNumber = m.group(3);
			}
			else if((m = PATTERN_TOKEN_3_DOOR_0.matcher(lowerCaseOfTheStandardizeString)).matches())
			{
				// "a13b" fits none of the two-token patterns, because PATTERN_TOKEN_2_DOOR_8 needs
				// a separator before the last part. Here it gives prefix a, number 13 and suffix
				// b.
				addressNumberPrefix = m.group(1);
				addressNumber = m.group(2);
				addressNumberSuffix = m.group(3);
			}
			else
				addressNumber = lowerCaseOfTheStandardizeString;
			// Runs after every branch, including the fallback that keeps the whole lowercased
			// string as the number.
			addressNumber = StringHelper.removeLeadingZeroForNumber(addressNumber);
		}
		catch(IllegalStateException ex){
			return;
		}
		catch(IndexOutOfBoundsException ex2){
			return;
		}
		
		// The Door keeps the string as given or as cleaned up, not the lowercased form used for
		// matching.
		so.setNormalizeName(new Door(standardizeString, addressNumber, "", 
				addressNumberPrefix, addressNumberSuffix, ""));
		return;
	}
}
