/*
 * Recognises postcodes made of a leading letters-digits-letter block and an optional trailing
 * part, and stores a PostalCode built from those parts. initialize compiles four anchored patterns
 * once per instance. standardize must run after initialize, because the pattern fields start as
 * null. standardize tries the patterns in a fixed order and stops at the first match: block with
 * separator and one digit, block with separator and digit plus two letters, block alone, then
 * block joined directly to digit plus two letters. Input that matches none leaves the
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
 * It is postal code standardizer for Great Britain.
 * 
 */
public class GBPostalCodeStandandizer extends AbstractStandardizer
{
    public static final StandardizerName STANDARDIZER_NAME = StandardizerName.GB_POSTAL_CODE;
    /**
     * Each instance has its own pattern fields, null until initialize compiles them. \p{Alpha}
     * here matches ASCII letters of either case only, and no upper-casing is done.
     */
    public Pattern PATTERN_TOKEN_1_PS_0 = null;
    public Pattern PATTERN_TOKEN_2_PS_0 = null;
    public Pattern PATTERN_TOKEN_3_PS_0 = null;
    public Pattern PATTERN_TOKEN_4_PS_0 = null;

    @Override
    public void generatePatterns(String regionName, boolean streetStandardization)
    {
        // do nothing for this standardizer.
    }

    @Override
    public Map<String, Pattern> getPatterns(boolean streetStandardization)
    {
        // Returns a new empty map on each call; this standardizer keeps no named pattern table.
        return new HashMap<String, Pattern>();
    }

    @Override
    public synchronized boolean initialize(KnowledgeRepository knowledgeRepository, String regionName)
    {
        // The inherited init flag ends the call before the parent setup and pattern compilation
        // run again.
        if (init)
        {
            return true;
        }
        super.initialize(knowledgeRepository, regionName);
        // Once the first two patterns exist, compilation is skipped; the method returns true on
        // every path.
        if (PATTERN_TOKEN_2_PS_0 != null && PATTERN_TOKEN_1_PS_0 != null)
        {
            return true;
        }
        // Group 1 is the leading block: letters, optional digits, optional letter (e.g. SW1A).
        // Group 4 is a run of whitespace, hyphens or commas, and group 5 a single digit.
        PATTERN_TOKEN_1_PS_0 = Pattern.compile("^(\\p{Alpha}+(\\d+)?(\\p{Alpha})?)([\\s-,]+)(\\d)$");
        // Same leading block and separator; group 5 holds a digit plus two letters, split into
        // group 6 (the digit) and group 7 (the letters).
        PATTERN_TOKEN_2_PS_0 = Pattern.compile("^(\\p{Alpha}+(\\d+)?(\\p{Alpha})?)([\\s-,]+)((\\d)(\\p{Alpha}{2}))$");
        PATTERN_TOKEN_3_PS_0 = Pattern.compile("^(\\p{Alpha}+(\\d+)?(\\p{Alpha})?)$");
        // With no separator, backtracking splits "SW1A1AA" into group 1 = SW1A, group 4 = 1AA and
        // group 5 = 1.
        PATTERN_TOKEN_4_PS_0 = Pattern.compile("^(\\p{Alpha}+(\\d+)?(\\p{Alpha})?)((\\d)(\\p{Alpha}{2}))$");
        return true;
    }

    @Override
    public void standardize(StandardizeObject standardizeObject)
    {
        String zipCodeString = standardizeObject.getStandardizeString();
        // isBlank already covers null, empty and whitespace-only input, and any of these leaves
        // the object untouched.
        if (StringUtils.isEmpty(zipCodeString) || StringUtils.isBlank(zipCodeString))
        {
            return;
        }

        Matcher matchZipCode = null;
        String code = "";
        String zipCodePrefix = "";

        // do clean up when needs.
        if (standardizeObject.isCleanup())
        {
            zipCodeString = cleanUp(zipCodeString);
        }

        String zipCodeRegionCode = null;

        try
        {
            // E.g. "SW1A 1" gives prefix SW1A, code 1 and region code "SW1A 1".
            if ((matchZipCode = PATTERN_TOKEN_1_PS_0.matcher(zipCodeString)).matches())
            {
                zipCodePrefix = matchZipCode.group(1);
                code = matchZipCode.group(5);
                zipCodeRegionCode = zipCodePrefix + " " + code;
            }
            else if ((matchZipCode = PATTERN_TOKEN_2_PS_0.matcher(zipCodeString)).matches())
            {
                zipCodePrefix = matchZipCode.group(1);
                code = matchZipCode.group(5);
                // For "SW1A 1AA" the code is 1AA, while the region code keeps only the digit:
                // "SW1A 1".
                zipCodeRegionCode = zipCodePrefix + " " + matchZipCode.group(6);
            }
            else if ((matchZipCode = PATTERN_TOKEN_3_PS_0.matcher(zipCodeString)).matches())
            {
                // Block alone: the code stays empty and the region code stays null.
                zipCodePrefix = matchZipCode.group(1);
            }
            else if ((matchZipCode = PATTERN_TOKEN_4_PS_0.matcher(zipCodeString)).matches())
            {
                zipCodePrefix = matchZipCode.group(1);
                code = matchZipCode.group(4);
                // The region code gets a blank inserted even though the input had none, e.g. "SW1A
                // 1".
                zipCodeRegionCode = zipCodePrefix + " " + matchZipCode.group(5);
            }
            else
            {
                // No pattern matched, so nothing is set on the object.
                return;
            }

        }
        catch (IllegalStateException e)
        {
            // Matcher errors end the call quietly and leave the object as it was.
            return;
        }
        catch (IndexOutOfBoundsException e)
        {
            return;
        }

        // set standardized zipcode for standardizeObject.
        PostalCode zipCode = new PostalCode(zipCodeString, zipCodePrefix, code, zipCodeRegionCode);
        // The PostalCode keeps the input as cleaned, not reformatted, next to the prefix, code and
        // region code.
        standardizeObject.setNormalizeName(zipCode);

    }

}
