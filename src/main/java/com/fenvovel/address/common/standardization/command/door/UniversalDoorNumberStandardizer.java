/*
 * Splits a door number into runs of digits, separator symbols and other characters, and works on
 * those runs. standardize takes the first digit run as the sequential number and the second as the
 * address number, and gathers non-digit runs before, between and after them into prefix, middle
 * and suffix parts trimmed of edge symbols. replaceBody swaps the first digit run for a
 * replacement and rejoins the runs.
 */
package com.fenvovel.address.common.standardization.command.door;

import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.standardization.model.StandardizeObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * This is a universal door number standardizer.
 * It splits a door number into digit, symbol and other segments.
 *
 */
public class UniversalDoorNumberStandardizer extends DoorNumberStandardizer
{

	private static char[] DIGITS = { 
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
	/**
	 * Separator characters; besides punctuation and space they include CJK door and building
	 * markers, which removeSymbol trims from part edges.
	 */
	private static char[] SYMBOLS = { 
		'(', ')', '-', '/', '\\', '~', ' ', '.', '号', '弄', '幢', '室','栋' };
	@Override
	public String replaceBody(String source, String replacement)
	{
		List<String> segments = getSegments(source);
		for (int i = 0; i < segments.size(); i++ ) {
			// Only the first digit run is replaced, e.g. "a12-3" with "X" gives runs
			// "a","12","-","3" and then "aX-3"; input is not lower-cased here.
			int fristCharType = getCharType(segments.get(i).charAt(0));
			if (DIGIT == fristCharType ) {
				segments.set(i, replacement);
				break;
			}
		}
		String newSegment = "";
		for (int i = 0; i < segments.size(); i++ ) {
			newSegment += segments.get(i);
		}
		return newSegment;
	}
	@Override
	public void standardize(StandardizeObject so)
	{
		String standardizeString = so.getStandardizeString();
		
		if(StringUtils.isEmpty(standardizeString) || StringUtils.isBlank(standardizeString))
			return;

		// Segmenting works on the cleaned, lower-cased text, while the Door below keeps the
		// original string.
		List<String> segments = this.getSegments(cleanup(standardizeString, so.isCleanup()));
		
		String sequentialNumber = "";
		String addressNumber = "";
		String prefixPart = "";
		String suffixPart = "";
		String midffixPart = "";
		// Trace for "12-3A" without cleanup: runs "12","-","3","a" give sequential "12", middle
		// "-", address "3", suffix "a"; trimming then empties the middle.
		for (int i = 0; i < segments.size(); i++) {
			int type = getCharType(segments.get(i).charAt(0));
			if (!(DIGIT == type))
			{
				if(StringUtils.isEmpty(sequentialNumber))
					prefixPart += segments.get(i);
				else if(StringUtils.isEmpty(addressNumber))
					midffixPart += segments.get(i);
				else
					suffixPart += segments.get(i);
			}
			if (DIGIT == type)
			{
				
				if(StringUtils.isEmpty(sequentialNumber)){
					sequentialNumber = segments.get(i);
				}else if(StringUtils.isEmpty(addressNumber)){
					addressNumber = segments.get(i);
				}
				else
				{
					// Digit runs after the second go into the suffix along with any text around
					// them.
					suffixPart += segments.get(i);
				}
			}
		}
		prefixPart = removeSymbol(prefixPart);
		midffixPart = removeSymbol(midffixPart);
		suffixPart = removeSymbol(suffixPart);
		
		// With a single digit run, trailing text lands in the middle part and is moved to the
		// suffix, so "12B" yields sequential "12" and suffix "b".
		if( StringUtils.isEmpty(suffixPart) && StringUtils.isNotEmpty(midffixPart) 
				&& StringUtils.isEmpty(addressNumber))
		{
			suffixPart = midffixPart;
			midffixPart = "";
		}
		
		so.setNormalizeName(new Door(standardizeString, sequentialNumber, 
				addressNumber, prefixPart, suffixPart, midffixPart));
	}

	

	@Override
	public void generatePatterns(String writePath, boolean cleanup)
	{
	}

	@Override
	public Map<String, Pattern> getPatterns(boolean cleanup)
	{
		return new HashMap<String, Pattern>();
	}

	private List<String> getSegments(String input)
	{
		List<String> segments = new ArrayList<String>();
		StringBuilder segment = null;
		// Zero matches no character type, so the first character opens a new segment.
		int currentType = 0;
		for (char c : input.toCharArray()) {
			int charType = getCharType(c);
			if (charType != currentType) {
				if (null != segment) {
					segments.add(segment.toString());
				}
				segment = new StringBuilder();
				currentType = charType;
			}
			segment.append(c);
		}
		segments.add(segment.toString());
		return segments;
	}
	
	private String removeSymbol(String segment)
	{
		if(StringUtils.isEmpty(segment))
			return segment;
		int beginIndex = 0, endIndex = segment.length();
		
		for(int i = 0; i < segment.length(); i++)
		{
			char c = segment.charAt(i);
			if(ArrayUtils.contains(SYMBOLS, c))
				
				beginIndex = i + 1;
			else break;
		}
		for(int i = segment.length() - 1; i >= 0; i--)
		{
			char c = segment.charAt(i);
			if(ArrayUtils.contains(SYMBOLS, c))
				
				endIndex = i;
			else break;
		}
		
		// An all-symbol part leaves beginIndex at the length and endIndex at 0, so "-" becomes "";
		// inner symbols, as in "a-b", are kept.
		if(beginIndex > segment.length() - 1 || endIndex <= 0)
			return "";
		
		return segment.substring(beginIndex, endIndex);
	}

	private static final char  DIGIT =  1;
	private static final char  SYMBOL =  2;
	private static final char  OTHER = 3;
	private char getCharType(char in)
	{
		if (ArrayUtils.contains(DIGITS, in)) {
			return DIGIT;
		} else if(ArrayUtils.contains(SYMBOLS, in)) {
			return SYMBOL;
		}
		return OTHER;
	}

	@Override
	protected boolean isSupportedPattern(String inputForCheck)
	{	
		return true;
	}	
	
}
