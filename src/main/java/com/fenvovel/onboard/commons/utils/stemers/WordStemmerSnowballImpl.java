/*
 * Stems English, Spanish and French terms with Snowball stemmers through one shared instance. Each
 * language has its own ThreadLocal, so every thread lazily builds and then reuses a private
 * stemmer per language. stem picks the ThreadLocal and a new wrapper by language, and only
 * initialises and stores that wrapper when the thread has none yet. Other languages and stemming
 * exceptions yield the empty string.
 */
package com.fenvovel.onboard.commons.utils.stemers;

import com.fenvovel.onboard.commons.datatypes.Language;

import org.tartarus.snowball.ext.EnglishStemmer;
import org.tartarus.snowball.ext.FrenchStemmer;
import org.tartarus.snowball.ext.SpanishStemmer;

public class WordStemmerSnowballImpl extends WordStemmer {

    /**
     * Created when the class loads; the private constructor keeps it the only instance.
     */
    private final static WordStemmerSnowballImpl instance = new WordStemmerSnowballImpl();
    
    public static WordStemmer getInstance(){
        return instance;
    }
    
    /**
     * Snowball stemmers hold the current term as state, so each thread keeps its own wrapper per
     * language.
     */
    private ThreadLocal<StemmerWrapper> en_stemer_Local = new ThreadLocal<>();
    private ThreadLocal<StemmerWrapper> spn_stemer_Local = new ThreadLocal<>();
    private ThreadLocal<StemmerWrapper> fr_stemer_Local = new ThreadLocal<>();

    private WordStemmerSnowballImpl(){

    }

    /**
     * init must run before stem, because stem uses the stemmer that init creates.
     */
    private interface StemmerWrapper {
        void init();
        String stem(String term);
    }

    private static class EnglishStemerWrapper implements StemmerWrapper{
        private EnglishStemmer stemmer;

        @Override
        public void init() {
            stemmer = new EnglishStemmer();
        }

        @Override
        public String stem(String term) {
            stemmer.setCurrent(term);
            stemmer.stem();
            return stemmer.getCurrent();
        }
    }

    private static class SpanishStemerWrapper implements StemmerWrapper{
        private org.tartarus.snowball.ext.SpanishStemmer stemmer;

        @Override
        public void init() {
            stemmer = new SpanishStemmer();
        }

        @Override
        public String stem(String term) {
            stemmer.setCurrent(term);
            stemmer.stem();
            return stemmer.getCurrent();
        }
    }

    private static class FrenchStemerWrapper implements StemmerWrapper{
        private FrenchStemmer stemmer;

        @Override
        public void init() {
            stemmer = new FrenchStemmer();
        }

        @Override
        public String stem(String term) {
            stemmer.setCurrent(term);
            stemmer.stem();
            return stemmer.getCurrent();
        }
    }
    
    @Override
    public String stem(String term, Language lang) {
        StemmerWrapper stemer = null;
        // Empty string is returned for unsupported languages, including a null lang, and when
        // stemming throws.
        String stem = "";
        ThreadLocal<StemmerWrapper> local = null;
        StemmerWrapper stemmerWrapper = null;
        if(lang == Language.ENGLISH){
            local = en_stemer_Local;
            // A wrapper is built on every call, but it is kept only when this thread has none for
            // the language yet.
            stemmerWrapper = new EnglishStemerWrapper();
        }else if(lang == Language.SPANISH){
            local = spn_stemer_Local;
            stemmerWrapper = new SpanishStemerWrapper();
        }else if(lang == Language.FRENCH){
            local = fr_stemer_Local;
            stemmerWrapper = new FrenchStemerWrapper();
        }else{
            return stem;
        }
        
        stemer = local.get();
        if(stemer == null){
            // First call for this language on this thread: initialise the new wrapper and cache
            // it, so later calls reuse it.
            stemer = stemmerWrapper; 
            stemmerWrapper.init();
            local.set(stemer);
        }
        // Exceptions are printed and swallowed, leaving the result as the empty string.
        try{
            stem = stemer.stem(term);
        }catch(Exception e){
            e.printStackTrace();
        }
        
        return stem;
    }
    
    
}
