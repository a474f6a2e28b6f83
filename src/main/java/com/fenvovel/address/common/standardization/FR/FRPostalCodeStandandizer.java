/*
 * Parses French postal codes into a five-digit main group and an optional four-digit sub part,
 * padding shorter digit runs with leading zeros. The initialize method compiles the two anchored
 * patterns once, and standardize depends on it because both pattern fields stay null until then.
 * The standardize method tries the two-part pattern first, then the bare pattern, and pads
 * whatever matched.
 */
package com.fenvovel.address.common.standardization.FR;

import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.standardization.ComponentStandardizer;
import com.fenvovel.search.knowledge.KnowledgeRepository;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class FRPostalCodeStandandizer extends ComponentStandardizer {
    // format: (4~5digits[space|dash|comma]2~4digits)
    public Pattern PATTERN_TOKEN_2_PS_0 = null;
    // format: (3~5digits)
    public Pattern PATTERN_TOKEN_1_PS_0 = null;

    private static final int standard_digit = 5;
    private static final int standard_sub = 4;

    @Override
    public synchronized boolean initialize(KnowledgeRepository repository) {
        if (init)
            return true;
        super.initialize(repository);
        if (PATTERN_TOKEN_2_PS_0 != null && PATTERN_TOKEN_1_PS_0 != null)
            return true;

        // The two-part pattern needs at least six digits in total, so it never overlaps the
        // three-to-five-digit bare pattern; for "123456" the greedy group backtracks to "1234" so
        // that the sub part gets "56".
        PATTERN_TOKEN_2_PS_0 = Pattern.compile("^(\\d{4,5})([\\s-,]?)(\\d{2,4})$");
        PATTERN_TOKEN_1_PS_0 = Pattern.compile("^\\d{3,5}$");
        return true;
    }
    
    /**
     * zip code start with numbers
     * 1. 3~5dig
     * 2. 4~5dig[space|-|,][2~4dig]
     */
    @Override
    public PostalCode standardize(String postalCode, boolean bCleanupFirst) {
        // The isBlank check also covers empty input, so blank or whitespace-only text yields null.
        if (StringUtils.isEmpty(postalCode) || StringUtils.isBlank(postalCode))
            return null;
        
        String group = "", sub = "";
        if (bCleanupFirst)
            postalCode = cleanUp(postalCode);
       
        Matcher m = null;
        try {
            if ((m = PATTERN_TOKEN_2_PS_0.matcher(postalCode)).matches()) {
                group = m.group(1);
                sub = m.group(3);
            } else if ((m = PATTERN_TOKEN_1_PS_0.matcher(postalCode)).matches()) {
                group = m.group(0);
            } else
                return null;
        } catch (IllegalStateException ise) {
            return null;
        } catch (IndexOutOfBoundsException e) { 
            return null;
        }

        // For example, "1234 56" becomes group "01234" and sub "0056", and "750" becomes "00750"
        // with an empty sub.
        if (group.length() < standard_digit)
            group = extend2Standard(group, standard_digit);
        // An empty sub part from the bare pattern stays empty rather than being padded to "0000".
        if (sub.length() > 0 && sub.length() < standard_sub)
            sub = extend2Standard(sub, standard_sub);
        
        // The stored original is the cleaned-up text when cleanup was requested, not the caller's
        // raw string.
        return new PostalCode(postalCode, group, sub);
    }
    
    /**
     * Prepends zeros until the word reaches extendTo; longer words come back unchanged and empty
     * input gives "".
     */
    private String extend2Standard(String word, int extendTo) {
        if (StringUtils.isEmpty(word))
            return "";
        
        StringBuilder bld = new StringBuilder(word);
        while (bld.length() < extendTo) {
            bld.insert(0, "0");
        }
        return bld.toString();
    }
}
