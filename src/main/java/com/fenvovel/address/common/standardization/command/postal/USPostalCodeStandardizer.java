/*
 * Splits a postal code into a base code and an optional sub code, zero-pads both, and stores them
 * on the standardize object as a PostalCode. initialize compiles two patterns, and standardize
 * tries them in order: first base plus sub code, then a lone code. Any non-blank input ends with a
 * PostalCode being set, because an unmatched input becomes the code itself.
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

public class USPostalCodeStandardizer extends AbstractStandardizer
{

    public static final StandardizerName STANDARDIZER_NAME     = StandardizerName.US_POSTAL_CODE;

    /**
     * Four or five digits, an optional separator, then two to four digits. Both patterns stay null
     * until initialize runs.
     */
    public Pattern                       PATTERN_TOKEN_2_PS_0  = null;

    public Pattern                       PATTERN_TOKEN_1_PS_0  = null;

    private static final int             standard_digit        = 5;
    private static final int             standard_sub          = 4;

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

        // Compilation is skipped only when both patterns already exist.
        if (PATTERN_TOKEN_2_PS_0 != null && PATTERN_TOKEN_1_PS_0 != null)
        {
            return true;
        }
        PATTERN_TOKEN_2_PS_0 = Pattern.compile("^(\\d{4,5})([\\s-,]?)(\\d{2,4})$");
        PATTERN_TOKEN_1_PS_0 = Pattern.compile("^\\d{3,5}$");
        return true;
    }

    /*
     * Splits the input into a base code and an optional sub code, left-padding each with zeros to the standard
     * length. Falls back to the whole input as the code when nothing matches.
     */
    @Override
    public void standardize(StandardizeObject object)
    {
        String input = object.getStandardizeString();
        String normalizedName = "";
        String code = "";
        String subCode = "";
        if (StringUtils.isEmpty(input) || StringUtils.isBlank(input))
        {
            return;
        }

        if (object.isCleanup())
        {
            normalizedName = cleanUp(input);
        } else
        {
            normalizedName = input;
        }

        try
        {
            Matcher matcher = PATTERN_TOKEN_2_PS_0.matcher(normalizedName);

            // Greedy matching backtracks when needed. 123456 cannot keep five base digits, because
            // one digit is too few for the sub code, so it splits as 1234 and 56. Padding later
            // turns these into 01234 and 0056.
            if (matcher.matches())
            {
                code = matcher.group(1);
                subCode = matcher.group(3);

            } else
            {
                matcher = PATTERN_TOKEN_1_PS_0.matcher(normalizedName);
                if (matcher.matches())
                {
                    // Group 0 is the whole match, so 2134 becomes the code and is padded to 02134
                    // below. With no match, code stays empty.
                    code = matcher.group(0);

                }
            }
        } catch (IllegalStateException e)
        {
            return;
        } catch (IndexOutOfBoundsException e)
        {
            return;
        }

        // An empty code also passes this test, but extend2Standard returns it empty, and the
        // fallback below then replaces it.
        if (code.length() < standard_digit)
        {
            code = extend2Standard(code, standard_digit);
        }

        if (subCode.length() > 0 && subCode.length() < standard_sub)
        {
            subCode = extend2Standard(subCode, standard_sub);
        }

        // Reached only when neither pattern matched, so the unpadded normalized string becomes the
        // code with an empty sub code.
        if (StringUtils.isEmpty(code))
        {
            code = normalizedName;
        }
        PostalCode postalCode = new PostalCode(normalizedName, code, subCode);
        object.setNormalizeName(postalCode);
        return;

    }

    /**
     * Prepends zeros until the string has size characters, so 12 with size 4 gives 0012. Longer
     * strings come back unchanged, and empty input returns an empty string.
     */
    private String extend2Standard(String code, int size)
    {
        if (StringUtils.isEmpty(code))
        {
            return "";
        }
        StringBuilder extended = new StringBuilder(code);

        while (extended.length() < size)
        {
            extended.insert(0, "0");
        }
        return extended.toString();
    }
}
