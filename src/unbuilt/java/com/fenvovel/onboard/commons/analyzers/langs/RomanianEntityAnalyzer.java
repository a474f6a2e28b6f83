/*
 * Builds a single Romanian entity analyzer made of an index-side and a query-side wrapper, each
 * holding four Lucene analyzers. Every nested analyzer runs its tokenizer, lower-casing, Romanian
 * Snowball stemming and ICU folding, in that order. Admin and address then add the index or query
 * body-pack filter picked by their use type. Admin body always takes the query filter plus
 * punctuation removal, so only admin and address differ between the wrappers.
 */
package com.fenvovel.onboard.commons.analyzers.langs;

import com.fenvovel.address.common.analyzer.filter.BodyPackIndexFilterFactory;
import com.fenvovel.address.common.analyzer.filter.BodyPackQueryFilterFactory;
import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.commons.analyzers.AnalyzerUtil;
import com.fenvovel.onboard.commons.analyzers.filters.PuncRemoverFilter;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

/**
 * Addres use whitespace analyzer
 * Admin and Admin body will apply body pack filter when query/index
 * Poi name use standard analyzer
 */
public class RomanianEntityAnalyzer extends QueryIndexAnalyzer{

    /**
     * Built during class initialization, so the constructor's work happens once and getInstance
     * returns the same object each time.
     */
    private static RomanianEntityAnalyzer instance = new RomanianEntityAnalyzer();
    
    public static RomanianEntityAnalyzer getInstance() {
        return instance;
    }
    
    private RomanianEntityAnalyzer() {
        // Admin body and POI analyzers take no use type, so one instance of each serves both
        // wrappers.
        RomanianAdminBodyAnalyzer adminBodyAnalyzer = new RomanianAdminBodyAnalyzer();
        RomanianPoiNameAnalyzer poiNameAnalyzer = new RomanianPoiNameAnalyzer();
        RomanianAddressAnalyzer addressIndexAnalyzer = new RomanianAddressAnalyzer(AnalyzerUseType.Index);
        RomanianAdminAnalyzer adminIndexAnalyzer = new RomanianAdminAnalyzer(AnalyzerUseType.Index);
        // Slot order is admin, admin body, POI name, address, the same as in the query wrapper
        // below.
        indexAnalyzer = new EntityAnalyzer(adminIndexAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, addressIndexAnalyzer);
        
        RomanianAddressAnalyzer addressQueryAnalyzer = new RomanianAddressAnalyzer(AnalyzerUseType.Query);
        RomanianAdminAnalyzer adminQueryAnalyzer = new RomanianAdminAnalyzer(AnalyzerUseType.Query);
        queryAnalyzer = new EntityAnalyzer(adminQueryAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, addressQueryAnalyzer);
    }
    
    public static class RomanianPoiNameAnalyzer extends Analyzer {

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            StandardTokenizer tokenizer = new StandardTokenizer(Version.LUCENE_45, reader);
            LowerCaseFilter filter = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
            // Lower-casing runs before the Snowball stemmer and folding runs after it, so the
            // stemmer sees text that still has its diacritics. Moving folding earlier changes what
            // the stemmer receives.
            TokenStream icuFoldingFilter = AnalyzerUtil.getICUFoldingFilter(AnalyzerUtil.getSnowballPorterFilterFactory("Romanian").create(filter));
            
            // The tokenizer is the source that Lucene resets with each new reader when it reuses
            // these components. The folded stream is the end that consumers read.
            return new TokenStreamComponents(tokenizer, icuFoldingFilter);
        }
        
    }
    
    public static class RomanianAdminBodyAnalyzer extends Analyzer {

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            StandardTokenizer tokenizer = new StandardTokenizer(Version.LUCENE_45, reader);
            LowerCaseFilter filter = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
            TokenStream icuFoldingFilter = AnalyzerUtil.getICUFoldingFilter(AnalyzerUtil.getSnowballPorterFilterFactory("Romanian").create(filter));
            
            // Uses the query-side body-pack filter although this analyzer also sits in the index
            // wrapper, so indexed and queried admin body text pass through the same chain.
            TokenStream stream = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(icuFoldingFilter);
            // Punctuation removal runs last, on tokens that have already been through body
            // packing.
            PuncRemoverFilter puncRemoverFilter = new PuncRemoverFilter(stream);
            
            return new TokenStreamComponents(tokenizer, puncRemoverFilter);
        }
        
    }
    
    public static class RomanianAdminAnalyzer extends Analyzer {
        
        /**
         * Read when components are created. Any value other than Index, including null, selects
         * the query filter.
         */
        AnalyzerUseType useType;
        
        public RomanianAdminAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }
        
        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            StandardTokenizer tokenizer = new StandardTokenizer(Version.LUCENE_45, reader);
            LowerCaseFilter filter = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
            TokenStream icuFoldingFilter = AnalyzerUtil.getICUFoldingFilter(AnalyzerUtil.getSnowballPorterFilterFactory("Romanian").create(filter));
            
            TokenStream stream;
            // This branch is the only difference between the index and query instances built in
            // the outer constructor.
            if (AnalyzerUseType.Index == useType) {
                stream = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(icuFoldingFilter);
            } else {
                stream = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(icuFoldingFilter);
            }
            
            return new TokenStreamComponents(tokenizer, stream);
        }
        
    }
    
    public static class RomanianAddressAnalyzer extends Analyzer {
        
        AnalyzerUseType useType;
        
        public RomanianAddressAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            // Splits on whitespace only, so punctuation stays attached. "Str. Mihai-Viteazu 5"
            // yields "Str.", "Mihai-Viteazu" and "5" before lower-casing.
            WhitespaceTokenizer tokenizer = new WhitespaceTokenizer(Version.LUCENE_45, reader);
            LowerCaseFilter filter = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
            TokenStream icuFoldingFilter = AnalyzerUtil.getICUFoldingFilter(AnalyzerUtil.getSnowballPorterFilterFactory("Romanian").create(filter));
            
            TokenStream stream;
            // Same switch as the admin analyzer: Index picks the index-side body-pack filter and
            // anything else picks the query-side one.
            if (AnalyzerUseType.Index == useType) {
                stream = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(icuFoldingFilter);
            } else {
                stream = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(icuFoldingFilter);
            }
            
            return new TokenStreamComponents(tokenizer, stream);
        }
        
    }
}
