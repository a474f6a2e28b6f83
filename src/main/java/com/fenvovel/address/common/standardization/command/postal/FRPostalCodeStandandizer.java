/*
 * Parses numeric postal codes, zero-pads them to fixed widths and stores them on the
 * StandardizeObject as a PostalCode. After initialize compiles the two patterns, standardize tries
 * the two-part form and then a lone number of three to five digits. When neither matches it
 * returns without storing anything. The main part is left-padded to five digits, and a non-empty
 * suffix to four, through extend2Standard.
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

public class FRPostalCodeStandandizer extends AbstractStandardizer {
    
    public final static StandardizerName STANDARDIZER_NAME = StandardizerName.FR_POSTAL_CODE;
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
       
        // Greedy matching with backtracking: "123456" splits into "1234" and "56", because the
        // suffix needs at least two digits.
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
            
            String digit = "";
            String sub = "";
            
            String tmp  = addressName;
            {
                if(normalizeObject.isCleanup()==true){
                    tmp = this.cleanUp(tmp);
                }
                try{
                    Matcher matcher = null;
                    
                    matcher = PATTERN_TOKEN_2_PS_0.matcher(tmp);
                    if (matcher.matches()) {
                        digit = matcher.group(1);
                        sub  = matcher.group(3);
                    }
                    else{
                        Matcher matcher2 = PATTERN_TOKEN_1_PS_0.matcher(tmp);
                        if(matcher2.matches()){
                            digit=matcher2.group(0);
                        }
                        else{
                            // There is no whole-text fallback, so unmatched text leaves the object
                            // untouched.
                            return;
                        }
                    }
                    // Example: "7500" matches the single pattern and becomes "07500", and "123456"
                    // gives "01234".
                    if(digit.length() < standard_digit){
                        digit = this.extend2Standard(digit, standard_digit);
                    }
                    
                    // An empty sub stays empty and is not padded to "0000". A sub of "56" becomes
                    // "0056".
                    if(sub.length()>0 && sub.length() < standard_sub){
                        sub = this.extend2Standard(sub, standard_sub);
                    }
                    
                }
                catch(IllegalStateException e){
                    return;
                }
                catch(IndexOutOfBoundsException e){
                    return;
                }
            }
            
            // tmp keeps the unpadded text, while digit and sub hold the padded forms.
            PostalCode postalCode = new PostalCode(tmp, digit, sub);
           
            normalizeObject.setNormalizeName(postalCode);
            
            return;
    }
    
    /**
     * Left-pads value with zeros to the given width. Empty or null input returns an empty string,
     * and values already at least that long come back unchanged.
     */
    private String extend2Standard(String value, int standard){
        if(StringUtils.isEmpty(value)){
            return "";
        }
        
        StringBuilder builder = new StringBuilder(value);
        // Each pass adds one leading zero: "750" with width 5 becomes "0750", then "00750".
        while(builder.length() < standard){
            builder.insert(0, "0");
        }
        return builder.toString();
    }
}
