/*
 * Builds a single Swedish entity analyzer with separate index and query wrappers, each given four
 * analyzers in the order admin, admin body, POI name, address. Each chain tokenizes, lower-cases,
 * runs Lucene's light Swedish stemmer and then ICU folding. Admin and address add an index or
 * query body-pack filter based on their use type. Admin body and POI name carry no use type, so a
 * single instance of each is shared by both wrappers, and admin body always uses query-side
 * packing plus punctuation removal.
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
import org.apache.lucene.analysis.sv.SwedishLightStemFilter;
import org.apache.lucene.util.Version;

/**
 * Addres use whitespace analyzer
 * Admin and Admin body will apply body pack filter when query/index
 * Poi name use standard analyzer
 */
public class SwedishEntityAnalyzer extends QueryIndexAnalyzer{

    /**
     * Initialized once with the class, so every getInstance call returns this object.
     */
    private static SwedishEntityAnalyzer instance = new SwedishEntityAnalyzer();
    
    public static SwedishEntityAnalyzer getInstance() {
        return instance;
    }
    
    private SwedishEntityAnalyzer() {
        // Shared by both wrappers, since neither analyzer depends on the use type.
        SwedishAdminBodyAnalyzer adminBodyAnalyzer = new SwedishAdminBodyAnalyzer();
        SwedishPoiNameAnalyzer poiNameAnalyzer = new SwedishPoiNameAnalyzer();
        SwedishAddressAnalyzer addressIndexAnalyzer = new SwedishAddressAnalyzer(AnalyzerUseType.Index);
        SwedishAdminAnalyzer adminIndexAnalyzer = new SwedishAdminAnalyzer(AnalyzerUseType.Index);
        // The query wrapper below keeps this same slot order so index and query fields correspond.
        indexAnalyzer = new EntityAnalyzer(adminIndexAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, addressIndexAnalyzer);
        
        SwedishAddressAnalyzer addressQueryAnalyzer = new SwedishAddressAnalyzer(AnalyzerUseType.Query);
        SwedishAdminAnalyzer adminQueryAnalyzer = new SwedishAdminAnalyzer(AnalyzerUseType.Query);
        queryAnalyzer = new EntityAnalyzer(adminQueryAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, addressQueryAnalyzer);
    }
    
    public static class SwedishPoiNameAnalyzer extends Analyzer {

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            StandardTokenizer tokenizer = new StandardTokenizer(Version.LUCENE_45, reader);
            LowerCaseFilter filter = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
            // Folding wraps the stemmer, so stemming sees lower-cased text that still has its
            // diacritics. Reversing the two would change what the stemmer receives.
            TokenStream icuFoldingFilter = AnalyzerUtil.getICUFoldingFilter(new SwedishLightStemFilter(filter));
            
            // The tokenizer is the component source that Lucene resets with each new reader on
            // reuse. Consumers read the folded stream.
            return new TokenStreamComponents(tokenizer, icuFoldingFilter);
        }
        
    }
    
    public static class SwedishAdminBodyAnalyzer extends Analyzer {

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            StandardTokenizer tokenizer = new StandardTokenizer(Version.LUCENE_45, reader);
            LowerCaseFilter filter = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
            TokenStream icuFoldingFilter = AnalyzerUtil.getICUFoldingFilter(new SwedishLightStemFilter(filter));
            
            // Query-side body packing is used even on the index side, so admin body tokens come
            // out the same when indexing and querying.
            TokenStream stream = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(icuFoldingFilter);
            // Punctuation is removed last, after body packing.
            PuncRemoverFilter puncRemoverFilter = new PuncRemoverFilter(stream);
            
            return new TokenStreamComponents(tokenizer, puncRemoverFilter);
        }
        
    }
    
    public static class SwedishAdminAnalyzer extends Analyzer {
        
        /**
         * Checked in createComponents. Index chooses the index filter; every other value, null
         * included, chooses the query filter.
         */
        AnalyzerUseType useType;
        
        public SwedishAdminAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }
        
        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            StandardTokenizer tokenizer = new StandardTokenizer(Version.LUCENE_45, reader);
            LowerCaseFilter filter = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
            TokenStream icuFoldingFilter = AnalyzerUtil.getICUFoldingFilter(new SwedishLightStemFilter(filter));
            
            TokenStream stream;
            // This branch alone separates the index and query admin instances built in the outer
            // constructor.
            if (AnalyzerUseType.Index == useType) {
                stream = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(icuFoldingFilter);
            } else {
                stream = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(icuFoldingFilter);
            }
            
            return new TokenStreamComponents(tokenizer, stream);
        }
        
    }
    
    public static class SwedishAddressAnalyzer extends Analyzer {
        
        AnalyzerUseType useType;
        
        public SwedishAddressAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            // Splits only on whitespace, so "Kungsg. 12B" yields "Kungsg." and "12B" before
            // lower-casing, with punctuation left attached.
            WhitespaceTokenizer tokenizer = new WhitespaceTokenizer(Version.LUCENE_45, reader);
            LowerCaseFilter filter = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
            TokenStream icuFoldingFilter = AnalyzerUtil.getICUFoldingFilter(new SwedishLightStemFilter(filter));
            
            TokenStream stream;
            // Same switch as the admin analyzer: Index uses index-side body packing and anything
            // else uses query-side.
            if (AnalyzerUseType.Index == useType) {
                stream = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(icuFoldingFilter);
            } else {
                stream = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(icuFoldingFilter);
            }
            
            return new TokenStreamComponents(tokenizer, stream);
        }
        
    }
}
