/*
 * Defines the stemming contract: subclasses stem one term for a language, and the array overload
 * applies it to each term, keeping positions.
 */
package com.fenvovel.onboard.commons.utils.stemers;

import com.fenvovel.onboard.commons.datatypes.Language;

public abstract class WordStemmer {
    public abstract String stem(String term, Language lang);

    /**
     * Returns the shared Snowball singleton, never the Porter implementation.
     */
    public static WordStemmer getInstance(){
        return WordStemmerSnowballImpl.getInstance();
    }
    
    public String[] stem(String[] term, Language lang){
        String[] stems = new String[term.length];
        for(int i=0;i<term.length;i++){
            stems[i] = stem(term[i], lang);
        }
        return stems;
    }
}
