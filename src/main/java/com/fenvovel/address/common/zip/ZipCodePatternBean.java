/*
 * Holds one postal-code pattern and its settings as raw strings, filled by the pattern config
 * handler. These are the regex, a length list, a separator position, and comma-separated group
 * indexes for the body, other body, sub and prefix parts. rewriteZipTerm produces spacing variants
 * of a term around the separator position, and compileZipPatternWithNormalization compiles the
 * regex.
 */
package com.fenvovel.address.common.zip;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class ZipCodePatternBean {
    private String patternName;
    private String patternValue;
    /**
     * Comma-separated integers; isZipCodeLengthValid reads only the first one, as a minimum
     * length.
     */
    private String length;
    /**
     * A single integer giving the position in a term where a space or dash separator goes.
     */
    private String spaceIndex;
    private String bodyIndexes;
    private String otherBodyIndexes;
    private String subIndexes;
    private String prefixIndexes;
    
    
    
    public String getPatternName() {
        return patternName;
    }
    public void setPatternName(String patternName) {
        this.patternName = patternName;
    }
    public String getPatternValue() {
        return patternValue;
    }
    public void setPatternValue(String patternValue) {
        this.patternValue = patternValue;
    }
    public String getLength() {
        return length;
    }
    public void setLength(String length) {
        this.length = length;
    }
    public String getSpaceIndex() {
        return spaceIndex;
    }
    public void setSpaceIndex(String spaceIndex) {
        this.spaceIndex = spaceIndex;
    }
    public String getBodyIndexes() {
        return bodyIndexes;
    }
    public void setBodyIndexes(String bodyIndexes) {
        this.bodyIndexes = bodyIndexes;
    }
    public String getSubIndexes() {
        return subIndexes;
    }
    public void setSubIndexes(String subIndexs) {
        this.subIndexes = subIndexs;
    }
    public String getPrefixIndexes() {
        return prefixIndexes;
    }
    public String getOtherBodyIndexes() {
        return otherBodyIndexes;
    }
    public void setOtherBodyIndexes(String otherBodyIndexes) {
        this.otherBodyIndexes = otherBodyIndexes;
    }
    public void setPrefixIndexes(String prefixIndexs) {
        this.prefixIndexes = prefixIndexs;
    }
    
    /**
     * Rewrite terms once identified as a possible zip code.
     * @param term
     * @return
     */
    public List<String> rewriteZipTerm(String term){
        // Needs a separator position and a term longer than position + 1. With spaceIndex 3, "AB1
        // 2CD" gives "AB1-2CD" and "AB12CD"; "AB1-2CD" gives "AB1 2CD" and "AB12CD"; "AB12CD"
        // gives "AB1 2CD" and "AB1-2CD". Otherwise it returns null, not an empty list.
        if(StringUtils.isNotEmpty(spaceIndex) && term.length()>(Integer.parseInt(spaceIndex) + 1)){
            int index = Integer.parseInt(spaceIndex);
            List<String> res = new ArrayList<>();
            if( term.charAt(index) == ' '){
                res.add(term.substring(0, index) + '-' + term.substring(index + 1));
                res.add(term.substring(0, index) + term.substring(index + 1));
            }else if(term.charAt(index) == '-') {
                res.add(term.substring(0, index) + ' ' + term.substring(index + 1));
                res.add(term.substring(0, index) + term.substring(index + 1));
            }else{
                res.add(term.substring(0, index) + ' ' + term.substring(index));
                res.add(term.substring(0, index) + '-' + term.substring(index));
            }
            return res;
        }
        return null;
    }
    
    public Pattern compileZipPatternWithNormalization(){
        // Compiled as written with no flags, so matching is case-sensitive, and compiled anew on
        // each call.
        return Pattern.compile(patternValue);
    }

}
