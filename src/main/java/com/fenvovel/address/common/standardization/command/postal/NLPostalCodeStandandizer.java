/*
 * Recognises codes of digits optionally followed by letters, and stores a PostalCode split into
 * the numeric part, the letter part and a region code. initialize compiles two patterns once per
 * instance and must come before standardize. standardize tries digits-plus-letters first, then
 * digits alone. Anything else leaves the StandardizeObject unchanged.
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
 * It is postal code standardizer for Netherland(NL).
 * 
 * 
 * 
 */
public class NLPostalCodeStandandizer extends AbstractStandardizer
{
    public static final StandardizerName STANDARDIZER_NAME = StandardizerName.NL_POSTAL_CODE;
    public Pattern PATTERN_TOKEN_1_PS_0 = null;
    /**
     * Null until initialize; only PATTERN_TOKEN_1_PS_0 is checked there before both patterns are
     * compiled.
     */
    public Pattern PATTERN_TOKEN_2_PS_0 = null;

    @Override
    public void generatePatterns(String regionName, boolean streetStandardization)
    {
        // do nothing for this standardizer.
    }

    @Override
    public Map<String, Pattern> getPatterns(boolean streetStandardization)
    {
        // Returns a new empty map on each call.
        return new HashMap<String, Pattern>();
    }

    @Override
    public synchronized boolean initialize(KnowledgeRepository knowledgeRepository, String regionName)
    {
        // The inherited init flag stops a repeat of the setup.
        if (init)
        {
            return true;
        }
        super.initialize(knowledgeRepository, regionName);
        // Both patterns are assigned in the same call, so checking the first one is enough to skip
        // recompiling.
        if (PATTERN_TOKEN_1_PS_0 != null)
        {
            return true;
        }
        // Any number of digits, at most one whitespace, hyphen or comma, then one or more letters,
        // with no length limit; e.g. "1012 AB" or "1012AB".
        PATTERN_TOKEN_1_PS_0 = Pattern.compile("^((\\d+)([\\s-,]?)(\\p{Alpha}+))$");
        // Digits only, of any length.
        PATTERN_TOKEN_2_PS_0 = Pattern.compile("^(\\d+)$");
        return true;
    }

    @Override
    public void standardize(StandardizeObject standardizeObject)
    {
        String zipCodeString = standardizeObject.getStandardizeString();
        // isBlank covers null, empty and whitespace-only input.
        if (StringUtils.isEmpty(zipCodeString) || StringUtils.isBlank(zipCodeString))
        {
            return;
        }
        Matcher matchZipCode = null;
        String postalCode = "";
        String zipCodeSuffCode = "";
        String zipCodeRegionCode = null;

        // do clean up when needs.
        if (standardizeObject.isCleanup())
        {
            zipCodeString = cleanUp(zipCodeString);
        }

        try
        {
            if ((matchZipCode = PATTERN_TOKEN_1_PS_0.matcher(zipCodeString)).matches())
            {
                // "1012 AB" gives postal code 1012, suffix AB and region code 1012.
                postalCode = matchZipCode.group(2);
                zipCodeSuffCode = matchZipCode.group(4);
                zipCodeRegionCode = postalCode;
            }
            else if ((matchZipCode = PATTERN_TOKEN_2_PS_0.matcher(zipCodeString)).matches())
            {
                // Digits only: the suffix stays empty and the region code stays null.
                postalCode = matchZipCode.group(1);
            }
            else
            {
                // No match, so nothing is set.
                return;
            }

        }
        catch (IllegalStateException e)
        {
            // Matcher errors return without changing the object.
            return;
        }
        catch (IndexOutOfBoundsException e)
        {
            return;
        }

        // set standardized zipcode for standardizeObject.
        PostalCode zipCode = new PostalCode(zipCodeString, postalCode, zipCodeSuffCode, zipCodeRegionCode);
        // The arguments are the string, postal code, suffix and region code, in that order; the
        // string is the cleaned input, not reformatted.
        standardizeObject.setNormalizeName(zipCode);

    }

}
