/*
 * Splits a generic numeric postal code into a main part and an optional suffix and stores them on
 * the StandardizeObject as a PostalCode. After initialize compiles the two patterns, standardize
 * tries the two-part form and then a lone number of three to five digits. Otherwise it keeps the
 * whole text as the main part, so every non-blank input yields a PostalCode.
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

public class CommonPostalCodeStandandizer  extends AbstractStandardizer{
    public final static StandardizerName STANDARDIZER_NAME = StandardizerName.COMMON_POSTAL_CODE;
    public Pattern PATTERN_TOKEN_2_PS_0 = null;
    public Pattern PATTERN_TOKEN_1_PS_0 = null;
    private final static int standard_digit = 5;
    private final static int standard_sub   = 4;
    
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
        if (PATTERN_TOKEN_2_PS_0 != null && PATTERN_TOKEN_1_PS_0 != null){
            return true;
        }
       
        // The first group is greedy but backtracks: "123456" with no separator gives "1234" and
        // "56", because the suffix needs at least two digits.
        PATTERN_TOKEN_2_PS_0 = Pattern.compile("^(\\d{4,5})([\\s-,]?)(\\d{2,4})$");
        PATTERN_TOKEN_1_PS_0 = Pattern.compile("^\\d{3,5}$");
        return true;
    }
    
    @Override
    public void standardize(StandardizeObject normalizeObject) {
           
            String addressName = normalizeObject.getStandardizeString();
            
            if(StringUtils.isEmpty(addressName) || StringUtils.isBlank(addressName)){
                return;
            }
            
            String tmp  = "";
            String digit= "";
            String sub  = "";
            
            tmp  = addressName;
            if(normalizeObject.isCleanup()==true){
                tmp = this.cleanUp(tmp);
            }
            try {
                Matcher matcher = PATTERN_TOKEN_2_PS_0.matcher(tmp);
                // Example: "123456789" gives digit "12345" and sub "6789".
                if (matcher.matches()) {
                	digit  = matcher.group(1);
                    sub  = matcher.group(3);
                }
                else{
                    // Example: "750" gives digit "750" with sub empty. Nothing is padded here.
                    Matcher matcher1 = PATTERN_TOKEN_1_PS_0.matcher(tmp);
                    if (matcher1.matches()){  
                    	digit=matcher1.group(0);                      
                    }
                }
            }
            catch(IllegalStateException e){
                return;
            }
            catch(IndexOutOfBoundsException e){
                return;
            }
            
            // Fallback for text neither pattern accepts. For example, "AB12" with cleanup off sets
            // digit to "AB12" and leaves sub empty.
            if(StringUtils.isEmpty(digit)) {
            	digit = tmp;
            }
            
            
            PostalCode postalCode = new PostalCode(tmp, digit, sub);
            
            normalizeObject.setNormalizeName(postalCode);
            
            return;
    }
}
