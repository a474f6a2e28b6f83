/*
 * Stems terms with one Porter stemmer created per instance, ignoring the language argument, so
 * every term gets the same English rules.
 */
package com.fenvovel.onboard.commons.utils.stemers;

import com.fenvovel.onboard.commons.datatypes.Language;

import org.tartarus.snowball.ext.PorterStemmer;

public class WordStemmerPorterImpl extends WordStemmer {
    private PorterStemmer stemmer;
    public WordStemmerPorterImpl(){
        stemmer = new PorterStemmer();
    }
    
    @Override
    public String stem(String term, Language lang) {
        // The stemmer holds the term between setCurrent and getCurrent, so concurrent calls on one
        // instance would share that state.
        stemmer.setCurrent(term);
        stemmer.stem();
        return stemmer.getCurrent();
    }

}
