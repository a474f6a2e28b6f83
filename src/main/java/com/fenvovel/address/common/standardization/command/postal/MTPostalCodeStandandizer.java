/*
 * Recognises a code of exactly three letters in either case, and stores it upper-cased as the
 * prefix of a PostalCode. Matching runs on an upper-cased copy, while the PostalCode keeps the
 * string as it was before upper-casing. initialize compiles the pattern once per instance and must
 * precede standardize; any other input leaves the StandardizeObject unchanged.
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
 * It is postal code standardizer for Malta(MT).
 * 
 * 
 * 
 */
public class MTPostalCodeStandandizer extends AbstractStandardizer
{
    public static final StandardizerName STANDARDIZER_NAME = StandardizerName.MT_POSTAL_CODE;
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
        // Only A to Z count, so digits, spaces or accented letters fail; upper-casing first is
        // what lets lower-case input through.
        PATTERN_TOKEN_1_PS_0 = Pattern.compile("^([A-Z]{3})$");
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
        // Never reassigned, so the postal code passed on is empty.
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
            // E.g. "abc" is matched as "ABC".
            if ((matchZipCode = PATTERN_TOKEN_1_PS_0.matcher(upperZipCodeString)).matches())
            {
                // Group 1 is the whole upper-cased string.
                zipCodePrefix = matchZipCode.group(1);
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
        // The first argument keeps the text before upper-casing, e.g. "abc", while the prefix is
        // "ABC".
        standardizeObject.setNormalizeName(zipCode);

    }

}
