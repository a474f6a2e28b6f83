/*
 * Recognises Andorran postal codes, the letters AD followed by three digits, and stores them on
 * the StandardizeObject as a PostalCode. initialize must run before standardize because it
 * compiles the single pattern that standardize uses. Text that does not match leaves the object
 * untouched.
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

public class ADPostalCodeStandandizer extends AbstractStandardizer {    
    public final static StandardizerName STANDARDIZER_NAME = StandardizerName.AD_POSTAL_CODE;    
    /**
     * Compiled by initialize and null until then.
     */
    public Pattern PATTERN_TOKEN_1_PS_0 = null;
    
    
    
    @Override
    public void generatePatterns(String baseFolder, boolean isFromCS) {}

    @Override
    public Map<String, Pattern> getPatterns(boolean useLocalMode) {
        return new HashMap<String,Pattern>();
    }
    
    @Override
    public synchronized boolean initialize(KnowledgeRepository kry, String pattern_local_path) {
        // Returns early when the inherited init flag is already set, which skips pattern setup.
        if(init){
            return true;
        }
        super.initialize(kry, pattern_local_path);
        // Keeps a pattern that is already compiled, so repeated calls compile it only once.
        if (PATTERN_TOKEN_1_PS_0 != null){
            return true;
        }
       
        PATTERN_TOKEN_1_PS_0 = Pattern.compile("^(AD)(\\d{3})$"); 
       
        return true;
    }
    
    @Override
    public void standardize(StandardizeObject normalizeObject) {        
            String addressName = normalizeObject.getStandardizeString();
            
            if(StringUtils.isEmpty(addressName) || StringUtils.isBlank(addressName)){
                return;
            }
            
            String prefix = "";
            String zip = "";
            
            String tmp  = addressName;
            {
                // When cleanup is requested, matching runs on the cleaned text, and that same text
                // becomes the PostalCode's first argument.
                if(normalizeObject.isCleanup()==true){
                    tmp = this.cleanUp(tmp);
                }
                try{
                    Matcher matcher = null;                    
                    matcher = PATTERN_TOKEN_1_PS_0.matcher(tmp);
                    // The match is exact and case-sensitive: "AD500" gives zip "500", while
                    // "ad500" or "AD5000" return with no postal code set.
                    if (!matcher.matches()) {
                        return;
                    }
                    else{
                        zip = matcher.group(2);                
                    } 
                    
                }
                catch(IllegalStateException e){                   
                    // An error while reading a group ends the step with nothing stored, the same
                    // as a non-match.
                    return;
                }
                catch(IndexOutOfBoundsException e){
                    return;
                }
            }                
            // prefix stays empty, so the result carries only the full text and the three digits.
            PostalCode postalCode = new PostalCode(tmp, zip, prefix);
            normalizeObject.setNormalizeName(postalCode);        
            return;
    }
}
