/*
 * Routes text to the per-language Word2NumberTranslater held in a fixed map for English, Spanish,
 * French, Chinese and Korean, then joins the returned tokens back into one string. translate
 * chains the translators for a set of languages in the set's iteration order. numericWord2Number
 * uses the door-range-keeping path for a single language. A language with no translator, or a
 * translator that returns null, leaves the input unchanged.
 */
package com.fenvovel.commons.analyzers.number;

import com.fenvovel.onboard.commons.datatypes.Language;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class Text2NumberAdapter {
    
    private static final char DELIMITER = ' ';
    private static final String DELIMITER_EMPTY_STR = "";
    /**
     * Filled once in the static block and only read afterwards.
     */
    private static Map<Language, Word2NumberTranslater> mapping; 
    
    static {
        mapping = new HashMap<Language, Word2NumberTranslater>();
        mapping.put(Language.ENGLISH, Word2NumberTranslater.getInstance(Language.ENGLISH));
        mapping.put(Language.SPANISH, Word2NumberTranslater.getInstance(Language.SPANISH));
        mapping.put(Language.FRENCH, Word2NumberTranslater.getInstance(Language.FRENCH));
        mapping.put(Language.CHINESE, Word2NumberTranslater.getInstance(Language.CHINESE));
        mapping.put(Language.KOREAN, Word2NumberTranslater.getInstance(Language.KOREAN));
    }
    
    public static String translate(String input, Set<Language> languages) {
        String output = input;
        for(Language lang : languages) {
            // Each language works on the previous language's output.
            output = translate(output, lang);
        }
        
        return output;
    }
    
    /**
     * After Text2Number word translating, delimiter should be added,
     * save door range like "15/20", "15=20","15-20","15&20",etc.
     */
    public static String numericWord2Number(String input, Language language){
    	if (language == Language.CHINESE)
        {
    		// Chinese tokens are joined with no separator, while every other mapped language is
    		// joined with spaces.
    		return translateWithoutDelimiter(input, language);
        }
        else if (mapping.containsKey(language))
        {
        	return translateKeepingDoorRange(input, language);
        }
        else
        {
        	return input;
        }
    }
    
    private static String translate(String input, Language language) {
        Word2NumberTranslater translater = mapping.get(language);
        if(translater == null) {
            return input;
        }
        
        ArrayList<String> outputList = translater.translate(input);
        if(outputList == null) {
            return input;
        }
        String output = null;
        // Chinese and Korean output is joined with no space and other languages with a single
        // space, e.g. tokens 3 and apple give "3 apple".
        if(language == Language.CHINESE || language == Language.KOREAN) {
        	output = StringUtils.join(outputList, DELIMITER_EMPTY_STR);
        }else {
        	output = StringUtils.join(outputList, DELIMITER);
        }
        
        return output;
    }
    
    private static String translateKeepingDoorRange(String input, Language language) {
    	Word2NumberTranslater translater = mapping.get(language);
        
        // The translator is not null-checked here because numericWord2Number calls this only after
        // containsKey succeeded.
        ArrayList<String> outputList = translater.translateKeepingDoorRange(input);
        if(outputList == null) {
            return input;
        }
        String output = null;
        output = StringUtils.join(outputList, DELIMITER);
        
        return output;
    }
    
    private static String translateWithoutDelimiter(String input, Language language) {
    	Word2NumberTranslater translater = mapping.get(language);
        
        ArrayList<String> outputList = translater.translateKeepingDoorRange(input);
        if(outputList == null) {
            return input;
        }
        String output = null;
        // A null separator joins the tokens with nothing between them.
        output = StringUtils.join(outputList, null);
        
        return output;
    }
    
    /**
     * Returns null for a language outside the map.
     */
    public static Word2NumberTranslater getTranslater(Language language){
    	return mapping.get(language);
    }
}
