package com.fenvovel.address.common.standardization.command.door;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.command.AbstractStandardizer;

import java.util.Locale;

/**
 * DoorNumberStandardizer APIs
 *
 */
public abstract  class DoorNumberStandardizer extends AbstractStandardizer
{
	/** Country */
	protected ACCountry country;

	/**
	 * Replaces the numeric body of a door number with the given replacement.
	 * @param source Door number to rewrite
	 * @param replacement Text that takes the place of the numeric body
	 * @return Rewritten door number
	 */
	public abstract String replaceBody(String source, String replacement);
	
	/**
	 * Checks input string format and returns whether is supported pattern or not.
	 * @param inputForCheck Input string for check
	 * @return Return true if it is a supported regular expression format, otherwise return false.
	 */
	protected abstract boolean isSupportedPattern(String inputForCheck);
	
	/**
	 * Optionally cleans up the input string and lower-cases it with the standardizer locale,
	 * or Locale.ROOT when no locale is set.
	 * @param standardizeString Input string
	 * @param cleanup Whether to clean up the input string first
	 * @return Cleaned, lower-cased string
	 */
	protected String cleanup(String standardizeString, boolean cleanup)
	{
		if (cleanup)
			standardizeString = this.cleanUp(standardizeString);
		
		if (this.locale == null)
			standardizeString = standardizeString.toLowerCase(Locale.ROOT);
		else
			standardizeString = standardizeString.toLowerCase(this.locale);
		
		return standardizeString;
	}
	
	public void setCountry(ACCountry country)
	{
		this.country = country;
	}

	public ACCountry getCountry()
	{
		return country;
	}
}
