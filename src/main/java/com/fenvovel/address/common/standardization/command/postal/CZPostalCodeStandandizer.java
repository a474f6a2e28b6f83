/*
 * Turns a five-digit code, optionally split after its third digit, into a PostalCode whose full
 * text always has one space between the groups. initialize must run before standardize, because
 * the pattern field starts null and is compiled there under the instance lock. standardize
 * optionally cleans the input, matches it, and writes the result onto the object only on a match.
 * Blank input, a failed match or a caught exception all return with the object untouched.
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
 * Accepts three digits, an optional separator and two digits.
 */
public class CZPostalCodeStandandizer extends AbstractStandardizer {   

    public final static StandardizerName STANDARDIZER_NAME = StandardizerName.CZ_POSTAL_CODE;    
    public Pattern PATTERN_TOKEN_1_PS_0 = null;
    @Override
    public void generatePatterns(String baseFolder, boolean isFromCS) {}

    @Override
    public Map<String, Pattern> getPatterns(boolean useLocalMode) {
        return new HashMap<String,Pattern>();
    }
    
    @Override
    public synchronized boolean initialize(KnowledgeRepository kry, String pattern_local_path) {
        // A repeated call returns here once init is set; otherwise the base class is initialized
        // before this class builds its own pattern.
        if(init){
            return true;
        }
        super.initialize(kry, pattern_local_path);
        // If init is still false but the pattern already exists, this check keeps it from being
        // compiled again.
        if (PATTERN_TOKEN_1_PS_0 != null){
            return true;
        }
       
        // The separator is one optional whitespace, hyphen or comma, so "11000", "110 00" and
        // "110-00" all match.
        PATTERN_TOKEN_1_PS_0 = Pattern.compile("^(\\d{3})([\\s-,]?)(\\d{2})$"); 
       
        return true;
    }
    
    @Override
    public void standardize(StandardizeObject normalizeObject) {
            
            String addressName = normalizeObject.getStandardizeString();
            
            // isBlank also covers null and empty, so null, empty and whitespace-only input all
            // leave the object unchanged.
            if(StringUtils.isEmpty(addressName) || StringUtils.isBlank(addressName)){
                return;
            }
            
            String updatedToken = "";
            String prifix = "";
            String suffix = "";
            String oriAddressName=addressName;
            
            {
                String tmp  = addressName;
                // Cleanup runs before matching, so the pattern sees the cleaned text.
                if(normalizeObject.isCleanup()==true){
                    tmp = this.cleanUp(tmp);
                }
                try{
                    Matcher matcher = null;                    
                    matcher = PATTERN_TOKEN_1_PS_0.matcher(tmp);
                    if (!matcher.matches()) {
                        return;
                    }
                    else{
                        // The separator in group 2 is dropped. For "110,00", prifix is "110" and
                        // suffix is "00".
                        prifix = matcher.group(1);
                        suffix  = matcher.group(3);
                        // Output is rebuilt with a single space between the groups: "110-00" and
                        // "11000" both become "110 00".
                        updatedToken = prifix+" "+suffix;                
                    } 
                    
                }
                catch(IllegalStateException e){                   
                    return;
                }
                catch(IndexOutOfBoundsException e){
                    return;
                }
            }                
            // Unlike the other postal standardizers here, the first argument is the rebuilt "ddd
            // dd" token, not the cleaned input.
            PostalCode postalCode = new PostalCode(updatedToken, prifix, suffix);
            // This is reached only after a successful match, so a PostalCode is never set from
            // unmatched input.
            normalizeObject.setNormalizeName(postalCode);        
            return;
    }
}
