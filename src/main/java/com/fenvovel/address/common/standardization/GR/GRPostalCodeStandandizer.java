/*
 * Parses Greek postal codes of three digits then two digits into a PostalCode whose code is the
 * first three digits and whose extension is the last two. initialize compiles the pattern once
 * under the object's lock and must run before standardize, which uses that pattern. Blank input,
 * or text that does not match the whole pattern, gives null.
 */
package com.fenvovel.address.common.standardization.GR;

import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.standardization.ComponentStandardizer;
import com.fenvovel.search.knowledge.KnowledgeRepository;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class GRPostalCodeStandandizer extends ComponentStandardizer
{
    public Pattern PATTERN_TOKEN_1_PS_0 = null;

    @Override
    synchronized public boolean initialize(KnowledgeRepository repository)
    {
        // Returns at once when the inherited init flag is already set, so repeated calls do no
        // work.
        if (init)
            return true;
        super.initialize(repository);

        if (PATTERN_TOKEN_1_PS_0 != null)
            return true;
        
        // Three digits, an optional separator run, two digits: "104 31" and "10431" both
        // give code "104", extension "31".
        PATTERN_TOKEN_1_PS_0 = Pattern.compile("^(\\d{3})([\\s-,]*)(\\d{2})$");

        return true;
    }

    @Override
    public PostalCode standardize(String input, boolean cleanup)
    {
        // Null, empty and whitespace-only input all give null.
        if(StringUtils.isEmpty(input) || StringUtils.isBlank(input))
            return null;
        
        String pcode ="";
        String extension = "";
        if (cleanup)
            input = cleanUp(input);

        Matcher m;
        try
        {
            // matches() needs the whole string to fit, so extra characters such as a trailing
            // letter give null.
            if (!(m = PATTERN_TOKEN_1_PS_0.matcher(input)).matches())
                return null;

            // clean postal code
            pcode = m.group(1);

            extension = m.group(3);
        }
        catch (IllegalStateException ise)
        {
            return null;
        }
        catch (IndexOutOfBoundsException iae)
        {
            return null;
        }

        // When cleanup is true, the stored input is the cleaned text rather than the caller's
        // string.
        return new PostalCode(input, pcode, extension);
    }
}
