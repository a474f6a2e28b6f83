/*
 * Recognises four-digit codes in listed ranges, optionally preceded by an LV marker and a
 * separator, and stores a PostalCode. initialize compiles the pattern once per instance and must
 * run before standardize. Strings outside the ranges, or with any other text, leave the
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
 * It is postal code standardizer for Latvia(LV).
 * 
 * 
 * 
 */
public class LVPostalCodeStandandizer extends AbstractStandardizer
{
    public static final StandardizerName STANDARDIZER_NAME = StandardizerName.LV_POSTAL_CODE;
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
        // Accepted codes are 1000-1999, 2000-2199, 3000-3499, 3600-3999, 4000-4899, 5000-5499 and
        // 5600-5799, so 3550 fails. The LV marker is case-sensitive and may be followed by one
        // hyphen, bar or whitespace. Group 4 is the whole four-digit code.
        PATTERN_TOKEN_1_PS_0 = Pattern
                .compile("^((LV)([-|\\s]?))?((1)[0-9][0-9][0-9]|(2)[0-1][0-9][0-9]|(3)[0-4][0-9][0-9]|(3)[6-9][0-9][0-9]|(4)[0-8][0-9][0-9]|(5)[0-4][0-9][0-9]|(5)[6-7][0-9][0-9])$");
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
                // The digits fill the prefix argument and the LV marker fills the postal code
                // argument; "LV-1050" gives prefix 1050 and postal code LV.
                zipCodePrefix = matchZipCode.group(4);
                // Without the LV marker, group 2 is null and that null is passed on.
                postalCode = matchZipCode.group(2);
            }
            else
            {
                // Unmatched input sets nothing.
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
        PostalCode zipCode = new PostalCode(zipCodeString, zipCodePrefix, postalCode, zipCodeRegionCode);
        // The region code is null on every match.
        standardizeObject.setNormalizeName(zipCode);

    }

}
