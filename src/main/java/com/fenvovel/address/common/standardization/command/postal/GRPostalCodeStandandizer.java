/*
 * Recognises five-digit codes written as three digits and two digits, and stores a PostalCode
 * holding the two groups. standardize first rewrites an unseparated code into blank-separated form
 * using the static PATTERN_SEPARATOR_DISPOSE. It then parses the result with the instance pattern
 * compiled by initialize, which must have run first. Input that fits neither form leaves the
 * StandardizeObject unchanged.
 */
package com.fenvovel.address.common.standardization.command.postal;

import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.standardization.command.AbstractStandardizer;
import com.fenvovel.address.common.standardization.command.enumeration.StandardizerName;
import com.fenvovel.address.common.standardization.model.StandardizeObject;
import com.fenvovel.search.knowledge.KnowledgeRepository;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * It is postal code standardizer for Greece(GR).
 * 
 * 
 * 
 */
public class GRPostalCodeStandandizer extends AbstractStandardizer
{
    public static final StandardizerName STANDARDIZER_NAME = StandardizerName.GR_POSTAL_CODE;
    /**
     * Null until initialize compiles it; each instance has its own.
     */
    public Pattern PATTERN_TOKEN_1_PS_0 = null;
    /**
     * Static and compiled at class load. The optional single separator lets it match both "10558"
     * and "105 58".
     */
    public static final Pattern PATTERN_SEPARATOR_DISPOSE = Pattern.compile("^(\\d{3})([\\s-,]?)(\\d{2})$");
    public static final String BLANK_SYMBOL = " ";

    @Override
    public void generatePatterns(String regionName, boolean streetStandardization)
    {
        // do nothing for this standardizer.
    }

    @Override
    public Map<String, Pattern> getPatterns(boolean streetStandardization)
    {
        // Returns a fresh empty map per call; no named patterns are kept.
        return new HashMap<String, Pattern>();
    }

    @Override
    public synchronized boolean initialize(KnowledgeRepository knowledgeRepository, String regionName)
    {
        // The inherited init flag skips the parent setup and compilation once it is set.
        if (init)
        {
            return true;
        }
        super.initialize(knowledgeRepository, regionName);
        // The pattern is compiled at most once per instance, and true is returned on every path.
        if (PATTERN_TOKEN_1_PS_0 != null)
        {
            return true;
        }

        // Requires at least one separator character between the groups, which is why unseparated
        // input is rewritten first.
        PATTERN_TOKEN_1_PS_0 = Pattern.compile("^(\\d{3})([\\s-,]+)(\\d{2})$");
        return true;
    }

    @Override
    public void standardize(StandardizeObject standardizeObject)
    {
        String zipCodeString = standardizeObject.getStandardizeString();
        // isBlank alone covers null, empty and whitespace-only strings.
        if (StringUtils.isEmpty(zipCodeString) || StringUtils.isBlank(zipCodeString))
        {
            return;
        }
        Matcher matchZipCode = null;
        String postalCode = "";
        String zipCodeSuffCode = "";
        // do clean up when needs.
        if (standardizeObject.isCleanup())
        {
            zipCodeString = cleanUp(zipCodeString);
        }

        // insert a blank between the two digit groups when no separator is given
        matchZipCode = PATTERN_SEPARATOR_DISPOSE.matcher(zipCodeString);
        if (null != matchZipCode)
        {
            if (matchZipCode.matches())
            {
                // Group 2 is empty only when the digits are adjacent; an existing separator, as in
                // "105-58", is left as it is.
                if (StringUtils.isEmpty(matchZipCode.group(2)))
                {
                    // E.g. "10558" becomes "105 58", and the PostalCode keeps that rewritten
                    // string.
                    zipCodeString = matchZipCode.group(1) + BLANK_SYMBOL + matchZipCode.group(3);
                }
            }
        }

        try
        {
            // "105 58" gives postal code 105 and suffix 58.
            if ((matchZipCode = PATTERN_TOKEN_1_PS_0.matcher(zipCodeString)).matches())
            {
                postalCode = matchZipCode.group(1);
                zipCodeSuffCode = matchZipCode.group(3);
            }
            else
            {
                // No match, so nothing is set.
                return;
            }
        }
        catch (IllegalStateException e)
        {
            // Matcher errors end the call without changing the object.
            return;
        }
        catch (IndexOutOfBoundsException e)
        {
            return;
        }

        // set standardized zipcode for standardizeObject.
        standardizeObject.setNormalizeName(new PostalCode(zipCodeString, postalCode, zipCodeSuffCode));

    }

}
