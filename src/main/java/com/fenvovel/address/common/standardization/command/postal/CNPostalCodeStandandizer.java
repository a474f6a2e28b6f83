/*
 * Accepts a postal code made only of digits and stores it on the StandardizeObject as a
 * PostalCode. initialize compiles the digit pattern and must run before standardize. Text
 * containing any non-digit character leaves the object untouched.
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

public class CNPostalCodeStandandizer extends AbstractStandardizer{
    public final static StandardizerName STANDARDIZER_NAME = StandardizerName.CN_POSTAL_CODE;
    public Pattern PATTERN_TOKEN_1_PS_0 = null;
   
    @Override
    public void generatePatterns(String baseFolder, boolean isFromCS) {}

    @Override
    public Map<String, Pattern> getPatterns(boolean useLocalMode) {
        return new HashMap<String,Pattern>();
    }
    
    @Override
    public synchronized boolean initialize(KnowledgeRepository kry, String pattern_local_path) {
        if(init){
            return true;
        }
        super.initialize(kry, pattern_local_path);
       
        // There is no null check before compiling, so every call that gets past the init check
        // compiles the pattern again.
        PATTERN_TOKEN_1_PS_0 = Pattern.compile("^(\\d+)$"); 
       
        return true;
    }
    
    @Override
    public void standardize(StandardizeObject normalizeObject) {           
            String addressName = normalizeObject.getStandardizeString();
           
            if(StringUtils.isEmpty(addressName) || StringUtils.isBlank(addressName)){
                return;
            }
            
            String updatedToken = "";
            String postalcode = "";
            String prifix = "";
           
            String tmp  = addressName;
            if(normalizeObject.isCleanup()==true){
                tmp = this.cleanUp(tmp);
            }
            try{
                Matcher matcher = null;                    
                matcher = PATTERN_TOKEN_1_PS_0.matcher(tmp);
                // Any number of digits is accepted: "100000" gives "100000", and so would "1" or a
                // twenty-digit run. "10000A" returns with nothing stored.
                if (!matcher.matches()) {
                    return;
                }
                else{
                    postalcode = matcher.group(1);      
                } 
            }
            catch(IllegalStateException e){                   
                // A failed group read is handled the same as a non-match.
                return;
            }
            catch(IndexOutOfBoundsException e){
            	return;
            }
            
            
            // updatedToken is never changed, so the third argument is always empty.
            PostalCode postalCode = new PostalCode(tmp, postalcode, updatedToken);
            normalizeObject.setNormalizeName(postalCode);        
            return;
     }
}
