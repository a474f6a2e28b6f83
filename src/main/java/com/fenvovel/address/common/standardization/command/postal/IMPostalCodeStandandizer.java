/*
 * Recognises codes made of IM plus one or two digits, a separator, a digit and optionally two
 * letters, and stores a PostalCode. Matching runs on an upper-cased copy, so lower-case input is
 * accepted. The PostalCode keeps the string as it stood before upper-casing. initialize compiles
 * the pattern once per instance and must come first; unmatched input leaves the StandardizeObject
 * unchanged.
 */
package com.fenvovel.address.common.standardization.command.postal;

import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.standardization.command.AbstractStandardizer;
import com.fenvovel.address.common.standardization.command.enumeration.StandardizerName;
import com.fenvovel.address.common.standardization.model.StandardizeObject;
import com.fenvovel.search.knowledge.KnowledgeRepository;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * It is postal code standardizer for Isle of Man(IM).
 * 
 * 
 * 
 */
public class IMPostalCodeStandandizer extends AbstractStandardizer
{
    public static final StandardizerName STANDARDIZER_NAME = StandardizerName.IM_POSTAL_CODE;
    /**
     * Null until initialize compiles it.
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
        // Returns a fresh empty map on each call.
        return new HashMap<String, Pattern>();
    }

    @Override
    public synchronized boolean initialize(KnowledgeRepository knowledgeRepository, String regionName)
    {
        // The inherited init flag ends the call early.
        if (init)
        {
            return true;
        }
        super.initialize(knowledgeRepository, regionName);
        if (PATTERN_TOKEN_1_PS_0 != null)
        {
            return true;
        }
        // Group 2 is IM plus its digits and group 3 a required run of whitespace, hyphens or
        // commas. Group 4 is one digit and group 5 the optional two letters.
        PATTERN_TOKEN_1_PS_0 = Pattern.compile("^((IM\\d{1,2})([\\s-,]+)(\\d)(\\p{Alpha}{2})?)$");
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
        // Never reassigned, so the PostalCode always gets an empty postal code.
        String postalCode = "";

        // do clean up when needs.
        if (standardizeObject.isCleanup())
        {
            zipCodeString = cleanUp(zipCodeString);
        }

        // match on the upper-cased form, keep the original string in the result
        String upperZipCodeString = zipCodeString.toUpperCase(Locale.ROOT);

        try
        {
            // E.g. "im2 1aa" upper-cases to "IM2 1AA" and matches.
            if ((matchZipCode = PATTERN_TOKEN_1_PS_0.matcher(upperZipCodeString)).matches())
            {
                // The prefix joins group 2 and group 4 with no blank, so "IM2 1AA" gives IM21; the
                // trailing letters are dropped.
                zipCodePrefix = matchZipCode.group(2) + matchZipCode.group(4);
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
        // The first argument is the cleaned but not upper-cased string, e.g. "im2 1aa".
        standardizeObject.setNormalizeName(zipCode);

    }

}
