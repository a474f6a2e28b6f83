/*
 * Extracts the four-digit number from Argentine postal codes and stores a PostalCode on the
 * StandardizeObject. It accepts either bare digits or a letter, four digits and three letters.
 * After initialize compiles both patterns, standardize tries the bare form and then the full form.
 * If neither matches it falls back to the whole text, so any non-blank input yields a PostalCode.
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

public class ARPostalCodeStandandizer  extends AbstractStandardizer{
    public final static StandardizerName STANDARDIZER_NAME = StandardizerName.AR_POSTAL_CODE;
    public Pattern PATTERN_TOKEN_FULL_PS = null;
    public Pattern PATTERN_TOKEN_NUMBER_PS = null;
    
    
    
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
        // Both patterns must already exist to skip compiling. If either is missing, both are
        // compiled again.
        if (PATTERN_TOKEN_FULL_PS != null && PATTERN_TOKEN_NUMBER_PS != null){
            return true;
        }
       
        PATTERN_TOKEN_NUMBER_PS = Pattern.compile("^\\d{4}$"); 
        // Without flags, \p{Alpha} matches only ASCII letters, in either case.
        PATTERN_TOKEN_FULL_PS = Pattern.compile("^(\\p{Alpha})(\\d{4})(\\p{Alpha}{3})$");
       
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
                if(normalizeObject.isCleanup()==true){
                    tmp = this.cleanUp(tmp);
                }
                try{
                    Matcher matcher = null;                    
                    matcher = PATTERN_TOKEN_NUMBER_PS.matcher(tmp);
                    // Example: "1425" matches as a whole, so zip is "1425".
                    if (matcher.matches()) {
                       zip = matcher.group(0);                      
                    } 
                    else{
                        // Example: "C1425DKA" gives zip "1425". The letters are dropped from zip
                        // but kept in tmp.
                        Matcher matcher2 = PATTERN_TOKEN_FULL_PS.matcher(tmp);
                        if(matcher2.matches()){ 
                            zip = matcher2.group(2);
                        }
                    }
                }
                catch(IllegalStateException e){                   
                    return;
                }
                catch(IndexOutOfBoundsException e){
                    return;
                }
            }            
            // When neither pattern matched, zip takes the whole text. For example, "1425 CABA"
            // with cleanup off gives zip "1425 CABA".
            if(StringUtils.isEmpty(zip)){
                zip = tmp;
            }
            // prefix is always empty here.
            PostalCode postalCode = new PostalCode(tmp, zip, prefix);
            normalizeObject.setNormalizeName(postalCode);
            
            return;
    }
}
