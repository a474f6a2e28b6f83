/*
 * Parses Croatian postal codes into a PostalCode carrying the code and any prefix as the country
 * code. A code is five digits starting with 1 to 5, with an optional HR prefix. initialize
 * compiles the pattern once under the object's lock and must run before standardize. Blank or
 * non-matching input gives null.
 */
package com.fenvovel.address.common.standardization.HR;

import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.standardization.ComponentStandardizer;
import com.fenvovel.search.knowledge.KnowledgeRepository;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class HRPostalCodeStandandizer  extends ComponentStandardizer
{
    public Pattern PATTERN_TOKEN_1_PS_0 = null;

    @Override
    synchronized public boolean initialize(KnowledgeRepository repository)
    {
        if (init)
            return true;
        super.initialize(repository);

        if (PATTERN_TOKEN_1_PS_0 != null)
            return true;

        // For example, "HR-10000" gives group 2 "HR" and group 4 "10000"; for "21 000" the inner
        // separator stays inside group 4.
        PATTERN_TOKEN_1_PS_0 = Pattern.compile("^((HR)([-|\\s]?))?([1-5][0-9]([-|\\s]?)[0-9][0-9][0-9])$");

        return true;
    }

    @Override
    public PostalCode standardize(String input, boolean cleanup)
    {
        if (StringUtils.isEmpty(input) || StringUtils.isBlank(input))
            return null;

        String pcode = "";
        String iso_Country_Code = "";
        // No extension is parsed, so the PostalCode always gets null here.
        String extension = null;

        if (cleanup)
            input = cleanUp(input);

        Matcher m;
        try
        {
            if (!(m = PATTERN_TOKEN_1_PS_0.matcher(input)).matches())
                return null;

            // clean postal code
            pcode = m.group(4);
            // With no prefix, group 2 did not take part in the match, so the country code is null.
            iso_Country_Code = m.group(2);
        }
        catch (IllegalStateException ise)
        {
            return null;
        }
        catch (IndexOutOfBoundsException iae)
        {
            return null;
        }

        return new PostalCode(input, pcode, iso_Country_Code, extension);
    }
}
