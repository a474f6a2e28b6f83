/*
 * Recognises postal strings of exactly three letters, checked after uppercasing, and turns them
 * into PostalCode values. initialize compiles the pattern once and must run before standardize,
 * which would otherwise dereference a null pattern.
 */
package com.fenvovel.address.common.standardization.MT;

import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.standardization.ComponentStandardizer;
import com.fenvovel.search.knowledge.KnowledgeRepository;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class MTPostalCodeStandandizer extends ComponentStandardizer{

    public Pattern PATTERN_TOKEN_1_PS_0 = null;

    @Override
    public synchronized boolean initialize(KnowledgeRepository repository){

        // Returns early once the inherited init flag is set; synchronized keeps concurrent first
        // calls from compiling the pattern twice.
        if(init){
            return true;
        }
        super.initialize(repository);

        if(PATTERN_TOKEN_1_PS_0 != null){
            return true;}

            // exactly three uppercase letters
            PATTERN_TOKEN_1_PS_0 = Pattern.compile("^([A-Z]{3})$");


        return true;
    }

    @Override
    public PostalCode standardize(String postalString, boolean normalize)
    {
        // Null, empty or whitespace-only input yields null before any cleanup runs.
        if(StringUtils.isEmpty(postalString)
                || StringUtils.isBlank(postalString))
        {
            return null;
        }

        String index = "";
        String po = "";
        String pcx = "";

        if(normalize){
            postalString = cleanUp(postalString);
        }

        // Example: "abc" becomes "ABC", matches, and yields PostalCode("abc", "ABC", ""), while
        // "ab1" or "abcd" fail and return null.
        String upperString = postalString.toUpperCase();
         Matcher m = null;
        try {
            // matched on the uppercased text, original text is kept in the result
            m = PATTERN_TOKEN_1_PS_0.matcher(upperString);
            if(!m.matches())
                return null;
            po = m.group(1);
        } catch(IllegalStateException e) {

            return null;
        } catch(IndexOutOfBoundsException ex) {
            return null;
        }
        return new PostalCode(postalString, po, pcx);
    }
}
