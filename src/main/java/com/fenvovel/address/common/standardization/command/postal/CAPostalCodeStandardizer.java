/*
 * Validates Canadian postal codes and splits them into a leading letter-digit-letter part (fsa)
 * and a trailing digit-letter-digit part (ldu). After initialize compiles the two patterns,
 * standardize upper-cases the text and tries the full code, then the three-character fsa alone. It
 * rejects the result if it contains a listed letter. Only accepted codes are stored on the
 * StandardizeObject as a PostalCode.
 */
package com.fenvovel.address.common.standardization.command.postal;

import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.standardization.command.AbstractStandardizer;
import com.fenvovel.address.common.standardization.command.enumeration.StandardizerName;
import com.fenvovel.address.common.standardization.model.StandardizeObject;
import com.fenvovel.search.knowledge.KnowledgeRepository;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class CAPostalCodeStandardizer  extends AbstractStandardizer{
    public final static StandardizerName STANDARDIZER_NAME = StandardizerName.CA_POSTAL_CODE;
    public Pattern PATTERN_TOKEN_2_PS_0 = null;
    public Pattern PATTERN_TOKEN_1_PS_0 = null;
    /**
     * Any of these letters in fsa or ldu makes standardize return without storing a code.
     */
    private final static char[] invalidChar = new char[] {'D','F','I','O','Q','U'};
    
    @Override
    public void generatePatterns(String baseFolder, boolean isFromCS) {}

    @Override
    public Map<String, Pattern> getPatterns(boolean useLocalMode) {
        return new HashMap<String,Pattern>();
    }
    
    @Override
    public synchronized boolean initialize(KnowledgeRepository kry, String localPath) {
        if(init){
            return true;
        }
        super.initialize(kry, localPath);
        if (PATTERN_TOKEN_2_PS_0 != null && PATTERN_TOKEN_1_PS_0 != null){
            return true;
        }
       
        // The two halves may be joined directly or by one optional separator character, as in
        // "K1A0B1" or "K1A 0B1".
        PATTERN_TOKEN_2_PS_0 = Pattern.compile("^(\\p{Alpha}\\d\\p{Alpha})([\\s-,]?)(\\d\\p{Alpha}\\d)$");
        PATTERN_TOKEN_1_PS_0 = Pattern.compile("^\\p{Alpha}\\d\\p{Alpha}$");
        return true;
    }
    
    @Override
    public void standardize(StandardizeObject normalizeObject) {
           
            String addressName = normalizeObject.getStandardizeString();
            
            if(StringUtils.isEmpty(addressName)||StringUtils.isBlank(addressName)){
                return;
            }
            
            String tmp  = "";
            String fsa  = "";
            String ldu  = "";
            String first= "";
            
            tmp  = addressName;
            if(normalizeObject.isCleanup()==true){
                tmp = this.cleanUp(tmp);
            }
            // Upper-casing happens before matching so that the letter check, which lists only
            // upper-case letters, also catches lower-case input. For example, "d1a 0b1" becomes
            // "D1A 0B1" and is then rejected.
            tmp=tmp.toUpperCase(Locale.ROOT);
            try {
                Matcher matcher = PATTERN_TOKEN_2_PS_0.matcher(tmp);
                // Example: "K1A 0B1" gives fsa "K1A" and ldu "0B1", and first is a copy of fsa.
                if (matcher.matches()) {
                    fsa  = matcher.group(1);
                    ldu  = matcher.group(3);
                    first = fsa;
                }
                else{
                    // Example: "K1A" alone gives fsa "K1A" with ldu and first left empty. Anything
                    // else returns with nothing stored.
                    Matcher matcher1 = PATTERN_TOKEN_1_PS_0.matcher(tmp);
                    if (matcher1.matches()){  
                        fsa=matcher1.group(0);                      
                    }
                    else{                        
                        return;
                    }
                }
                // An empty ldu contains none of the letters, so codes with only an fsa pass the
                // second check.
                if(StringUtils.containsAny(fsa, invalidChar)){
                    return;
                }
                if(StringUtils.containsAny(ldu, invalidChar)){
                    return;
                }
            }
            catch(IllegalStateException e){
                return;
            }
            catch(IndexOutOfBoundsException e){
                return;
            }
                       
            // The stored text is the upper-cased form, not the original input.
            PostalCode postalCode = new PostalCode(tmp, fsa, ldu, first);
            normalizeObject.setNormalizeName(postalCode);
            
            return;
    }
}
