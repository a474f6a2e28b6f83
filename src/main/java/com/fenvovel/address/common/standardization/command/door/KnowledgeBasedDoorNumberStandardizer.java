/*
 * Standardizes door numbers from the country's door number pattern knowledge, falling back to an
 * internal universal standardizer when no pattern applies. standardize(so) uses the match already
 * carried by the object, or else an exact match, and the two-argument overload builds a Door from
 * it or delegates to the fallback. replaceBody tries an exact match, then a fuzzy one, and only
 * then the fallback.
 */
package com.fenvovel.address.common.standardization.command.door;

import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.standardization.command.enumeration.StandardizerName;
import com.fenvovel.address.common.standardization.model.StandardizeObject;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberPattern;
import com.fenvovel.query.knowledge.address.doornumber.MatchedDoorNumber;
import com.fenvovel.search.knowledge.KnowledgeRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Door number standardizer backed by door number pattern knowledge,
 * falling back to the universal door number standardizer when no pattern matches.
 *
 */
public class KnowledgeBasedDoorNumberStandardizer extends DoorNumberStandardizer
{
	/** Standardizer name */
	public static final StandardizerName STANDARDIZER_NAME = StandardizerName.KNOWLEDGE_BASED_DOOR_NUMBER;
	
	/**
	 * Fallback for input with no pattern match; it is initialized together with this standardizer
	 * and only ever sees a copy of the input object.
	 */
	private UniversalDoorNumberStandardizer universalStandardizer = new UniversalDoorNumberStandardizer();

	@Override
	public void generatePatterns(String writePath, boolean isGenerate)
	{
	}

	@Override
	public Map<String, Pattern> getPatterns(boolean isGenerate)
	{
		return new HashMap<String, Pattern>();
	}
	
	@Override
	public String replaceBody(String source, String replacement)
	{
		// An exact match wins; only when there is none is the first fuzzy match used, in the order
		// the knowledge returns them.
		MatchedDoorNumber matchedDN = DoorNumberPattern.getExactMatchedDoorPattern(source, this.country);
		
		if(matchedDN == null)
		{
			List<MatchedDoorNumber> result = DoorNumberPattern.getFuzzyMatchedDoorPatterns(source, this.country);
			
			if(CollectionUtils.isNotEmpty(result))
				matchedDN = result.iterator().next();
		}
		
		if(matchedDN != null)
		{
			String prefix = matchedDN.getPrefix();
			String suffix = matchedDN.getSuffix();
			// Keeps the matched prefix and suffix around the replacement, so prefix "a", suffix
			// "b" and replacement "X" give "aXb".
			return prefix + replacement + suffix;
		}
		
		return universalStandardizer.replaceBody(source, replacement);
	}

	@Override
	protected boolean isSupportedPattern(String inputForCheck)
	{
		//door number knowledge will always standardized with knowledge information.
		return false;
	}
	@Override
	public synchronized boolean initialize(KnowledgeRepository kr, String resourcePath)
	{
		// If the base initialization fails, the fallback is left uninitialized and false is
		// returned.
		boolean b = super.initialize(kr, resourcePath);
		if(b)
			b = universalStandardizer.initialize(kr, resourcePath);
		return b;
	}

	public NormalizeName standardize(StandardizeObject so, MatchedDoorNumber matchedNumber)
	{
		String standardizeString = so.getStandardizeString();
		
		NormalizeName result = null;
		String sequentialPart = "";
		String addressNumber = "";
        String addressNumberSuffix = "";
        String prefix = "";
        String suffix = "";
        
		if(matchedNumber != null)
		{
			sequentialPart = matchedNumber.getSequentialPart();
			prefix = matchedNumber.getPrefix();
			suffix = matchedNumber.getSuffix();
			// Address number and its suffix stay empty on this path; the matched pattern supplies
			// only the sequential part, prefix and suffix.
			result = new Door(standardizeString, sequentialPart, addressNumber, 
							prefix, suffix, addressNumberSuffix, matchedNumber);
		}else{
			// The fallback writes its result into this fresh object, so the caller's object is not
			// changed here.
			StandardizeObject nSo = StandardizeObject.createInstance(
					so.getCountry(), standardizeString, so.getLocale(), so.isCleanup());
			universalStandardizer.standardize(nSo);
			result = (Door) nSo.getNormalizeName();
		}
		return result;
	}

	@Override
	public void standardize(StandardizeObject so)
	{
		String standardizeString = so.getStandardizeString();
		
		MatchedDoorNumber matchedNumber = so.getMatchedDoorNumber();
		
		// Unlike replaceBody, no fuzzy lookup is tried; without an exact match the fallback
		// standardizer decides.
		if(matchedNumber == null)
		{
			matchedNumber = DoorNumberPattern.getExactMatchedDoorPattern(standardizeString, country);
		}
		so.setNormalizeName(standardize(so, matchedNumber));
	}
}
