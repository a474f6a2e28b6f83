/*
 * Splits a US postal code into a five-digit main part and an optional four-digit extension,
 * left-padding short parts with zeros, and returns them in a PostalCode. initialize compiles two
 * patterns once. standardize tries the two-part pattern before the single-part one and keeps the
 * raw value as the prefix when neither matches.
 */
package com.fenvovel.address.common.standardization.US;

import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.standardization.ComponentStandardizer;
import com.fenvovel.search.knowledge.KnowledgeRepository;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class USPostalCodeStandandizer extends ComponentStandardizer
{
    public Pattern PATTERN_TOKEN_2_PS_0 = null;
    public Pattern PATTERN_TOKEN_1_PS_0 = null;
    private static final int standard_digit = 5;
    private static final int standard_sub = 4;
    
    @Override
    public synchronized boolean initialize(KnowledgeRepository knowledgeRepository)
    {
        if (init == true)
        {
            return true;
        }
        
        super.initialize(knowledgeRepository);
        
        // Skips compiling when both patterns already exist, even if the init flag was not set.
        if ((PATTERN_TOKEN_2_PS_0 != null) && (PATTERN_TOKEN_1_PS_0 != null))
        {
            return true;
        }
        
        // With no separator, greedy matching gives the first group five digits, so 123456789
        // splits as 12345 and 6789.
        PATTERN_TOKEN_2_PS_0 = Pattern.compile("^(\\d{4,5})([\\s-,]?)(\\d{2,4})$");
        PATTERN_TOKEN_1_PS_0 = Pattern.compile("^\\d{3,5}$");
        
        return true;
    }
    
    @Override
    public PostalCode standardize(String value, boolean needCleanUp)
    {
        if (StringUtils.isEmpty(value) || StringUtils.isBlank(value))
        {
            return null;
        }
        
        String postalPrefix = "";
        String postalSuffix = "";
        
        if (needCleanUp == true)
        {
            value = cleanUp(value);
        }
        
        Matcher matcher = null;
        
        try
        {
            // Matching runs on value as given, after optional cleanUp, with no lowercasing.
            if ((matcher = PATTERN_TOKEN_2_PS_0.matcher(value)).matches())
            {
                postalPrefix = matcher.group(1);
                postalSuffix = matcher.group(3);
            }
            else if ((matcher = PATTERN_TOKEN_1_PS_0.matcher(value)).matches())
            {
                postalPrefix = matcher.group(0);
            }
            
        }
        catch (IllegalStateException e)
        {
            return null;
        }
        catch (IndexOutOfBoundsException e)
        {
            return null;
        }
        
        // Only non-empty parts are padded: 2134-56 becomes 02134 and 0056, and 123 becomes 00123.
        if (postalPrefix.length() < standard_digit)
        {
            postalPrefix = extend2Standard(postalPrefix, standard_digit);
        }
        
        if ((postalSuffix.length() > 0) && (postalSuffix.length() < standard_sub))
        {
            postalSuffix = extend2Standard(postalSuffix, standard_sub);
        }
        
        // This is reached when neither pattern matched, because extend2Standard returns empty for
        // an empty prefix. The whole value is then kept as the prefix, with an empty suffix.
        if (StringUtils.isEmpty(postalPrefix))
        {
            postalPrefix = value;
        }
        
        return new PostalCode(value, postalPrefix, postalSuffix);
    }
    
    /**
     * Prepends zeros until code reaches standardLen. Codes already that long or longer are
     * returned unchanged.
     */
    private String extend2Standard(String code, int standardLen)
    {
        if (StringUtils.isEmpty(code))
        {
            return "";
        }
        
        StringBuilder sb = new StringBuilder(code);
        
        while (sb.length() < standardLen)
        {
            sb.insert(0, '0');
        }
        
        return sb.toString();
    }
    
}
