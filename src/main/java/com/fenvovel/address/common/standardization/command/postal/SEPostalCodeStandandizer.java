/*
 * Recognises five-digit codes written as three digits and two digits, separated or not, and stores
 * a PostalCode of the two groups. initialize compiles both patterns once per instance and must run
 * first. standardize tries the separated form before the compact one, and rewrites compact input
 * into blank-separated form. Anything else leaves the StandardizeObject unchanged.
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
 * It is postal code standardizer for Sweden(SE).
 * 
 * 
 */
public class SEPostalCodeStandandizer extends AbstractStandardizer
{
    public static final StandardizerName STANDARDIZER_NAME = StandardizerName.SE_POSTAL_CODE;
    /**
     * Separated form; null until initialize compiles it.
     */
    public Pattern PATTERN_TOKEN_1_PS_0 = null;
    /**
     * Compact form; null until initialize compiles it.
     */
    public Pattern PATTERN_TOKEN_1_PS_1 = null;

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
        // At least one whitespace, hyphen or comma must sit between the groups.
        PATTERN_TOKEN_1_PS_0 = Pattern.compile("^(\\d{3})([\\s-,]+)(\\d{2})$");
        // No separator at all: exactly five digits.
        PATTERN_TOKEN_1_PS_1 = Pattern.compile("^(\\d{3})(\\d{2})$");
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
        String zipCodePrefix = "";
        String zipCodeSuffCode = "";

        // do clean up when needs.
        if (standardizeObject.isCleanup())
        {
            zipCodeString = cleanUp(zipCodeString);
        }

        try
        {
            if ((matchZipCode = PATTERN_TOKEN_1_PS_0.matcher(zipCodeString)).matches())
            {
                // "114-55" gives prefix 114 and suffix 55, and the string stays "114-55".
                zipCodePrefix = matchZipCode.group(1);
                zipCodeSuffCode = matchZipCode.group(3);
            }
            else if ((matchZipCode = PATTERN_TOKEN_1_PS_1.matcher(zipCodeString)).matches())
            {
                // "11455" gives prefix 114 and suffix 55.
                zipCodePrefix = matchZipCode.group(1);
                zipCodeSuffCode = matchZipCode.group(2);
                // rewrite the compact form as two blank-separated groups
                zipCodeString = zipCodePrefix + " " + zipCodeSuffCode;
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
        PostalCode zipCode = new PostalCode(zipCodeString, zipCodePrefix, zipCodeSuffCode);
        // Only compact input is reformatted before it is stored; separated input is kept as
        // written.
        standardizeObject.setNormalizeName(zipCode);

    }

}
