/*
 * Recognises codes of two digits, a hyphen and three digits, allowing one extra separator on
 * either side of the hyphen, and stores a PostalCode from the two digit groups. initialize
 * compiles the pattern once per instance and must run first. Unmatched input leaves the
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
 * It is postal code standardizer for Poland(PL).
 * 
 * 
 * 
 */
public class PLPostalCodeStandandizer extends AbstractStandardizer
{
    public static final StandardizerName STANDARDIZER_NAME = StandardizerName.PL_POSTAL_CODE;
    /**
     * Null until initialize compiles it; each instance has its own.
     */
    public Pattern PATTERN_TOKEN_1_PS_0 = null;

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
        if (PATTERN_TOKEN_1_PS_0 != null)
        {
            return true;
        }
        // The hyphen between groups 3 and 4 is literal and required, so "00 950" and "00950" fail.
        // "00-950" matches with groups 3 and 4 empty, and "00 - 950" uses both.
        PATTERN_TOKEN_1_PS_0 = Pattern.compile("^((\\d{2})([\\s-,]?)-([\\s-,]?)(\\d{3}))$");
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
        String postalCode = "";

        // do clean up when needs.
        if (standardizeObject.isCleanup())
        {
            zipCodeString = cleanUp(zipCodeString);
        }

        try
        {
            if ((matchZipCode = PATTERN_TOKEN_1_PS_0.matcher(zipCodeString)).matches())
            {
                // "00-950" gives prefix 00 and postal code 950.
                zipCodePrefix = matchZipCode.group(2);
                postalCode = matchZipCode.group(5);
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
        PostalCode zipCode = new PostalCode(zipCodeString, zipCodePrefix, postalCode);
        // The string kept is the cleaned input, separators and all.
        standardizeObject.setNormalizeName(zipCode);

    }

}
