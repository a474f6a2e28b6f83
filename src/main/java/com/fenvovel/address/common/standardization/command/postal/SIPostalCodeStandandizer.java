/*
 * Recognises a four-digit postal code that may be preceded by the letters SI and one separator,
 * and stores it on the standardize object as a PostalCode. initialize compiles the only pattern
 * and must run before standardize. standardize optionally cleans the input and matches the whole
 * string. On a match it sets the normalized name; otherwise it leaves the object unchanged.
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

public class SIPostalCodeStandandizer extends AbstractStandardizer
{

    public static final StandardizerName STANDARDIZER_NAME = StandardizerName.SI_POSTAL_CODE;

    /**
     * Null until initialize compiles it, so calling standardize first throws a
     * NullPointerException.
     */
    public Pattern PATTERN_TOKEN_1_PS_0                      = null;

    @Override
    public void generatePatterns(String outPath, boolean loadFromExisting)
    {
    }

    @Override
    public Map<String, Pattern> getPatterns(boolean loadFromExisting)
    {
        return new HashMap<>();
    }

    @Override
    public synchronized boolean initialize(KnowledgeRepository knowledgeRepository, String resourcePath)
    {
        if (init)
        {
            return true;
        }
        super.initialize(knowledgeRepository, resourcePath);
        // A pattern compiled by an earlier call is kept rather than rebuilt.
        if (PATTERN_TOKEN_1_PS_0 != null)
        {
            return true;
        }

        // Group 2 holds SI, group 3 the optional dash, bar or whitespace, and group 4 the four
        // digits, whose first digit is 1 to 9.
        PATTERN_TOKEN_1_PS_0 = Pattern.compile("^((SI)([-|\\s]?))?([1-9]\\d{3,3})$");
        return true;
    }

    @Override
    public void standardize(StandardizeObject object)
    {

        String normalizedName = "";
        String input = object.getStandardizeString();

        if (StringUtils.isEmpty(input) || StringUtils.isBlank(input))
        {
            return;
        }

        String code = "";
        String countryCode = "";

        if (object.isCleanup())
        {
            normalizedName = cleanUp(input);
        } else
        {
            normalizedName = input;
        }

        try
        {
            Matcher matcher = PATTERN_TOKEN_1_PS_0.matcher(normalizedName);
            if (matcher.matches())
            {
                code = matcher.group(4);
                // For SI-1000 this gives code 1000 and countryCode SI. For a bare 1000 the
                // optional group does not take part, so countryCode is null.
                countryCode = matcher.group(2);
            } else
            {
                return;
            }
        } catch (IllegalStateException e)
        {
            return;
        } catch (IndexOutOfBoundsException e)
        {
            return;
        }

        PostalCode postalCode = new PostalCode(normalizedName, code, countryCode, null);
        object.setNormalizeName(postalCode);

        return;
    }
}
