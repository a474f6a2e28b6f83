/*
 * Builds a single Russian entity analyzer that pairs an index wrapper with a query wrapper, each
 * with four analyzers in a fixed slot order. Every nested chain tokenizes, lower-cases, applies
 * Lucene's light Russian stemmer and then ICU folding. Admin and address append an index or query
 * body-pack filter according to their use type. Admin body uses the query filter followed by
 * punctuation removal for both wrappers, and it is shared with the POI analyzer across sides.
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
import org.apache.lucene.analysis.ru.RussianLightStemFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

/**
 * Addres use whitespace analyzer
 * Admin and Admin body will apply body pack filter when query/index
 * Poi name use standard analyzer
 */
public class RussianEntityAnalyzer extends QueryIndexAnalyzer{

    /**
     * Eager singleton: the constructor runs once at class initialization and getInstance hands out
     * that object.
     */
    private static RussianEntityAnalyzer instance = new RussianEntityAnalyzer();
    
    public static RussianEntityAnalyzer getInstance() {
        return instance;
    }
    
    private RussianEntityAnalyzer() {
        // These two have no use type, so the same instances go into both wrappers below.
        RussianAdminBodyAnalyzer adminBodyAnalyzer = new RussianAdminBodyAnalyzer();
        RussianPoiNameAnalyzer poiNameAnalyzer = new RussianPoiNameAnalyzer();
        RussianAddressAnalyzer addressIndexAnalyzer = new RussianAddressAnalyzer(AnalyzerUseType.Index);
        RussianAdminAnalyzer adminIndexAnalyzer = new RussianAdminAnalyzer(AnalyzerUseType.Index);
        // Slots are admin, admin body, POI name, address. The query wrapper repeats this order.
        indexAnalyzer = new EntityAnalyzer(adminIndexAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, addressIndexAnalyzer);
        
        RussianAddressAnalyzer addressQueryAnalyzer = new RussianAddressAnalyzer(AnalyzerUseType.Query);
        RussianAdminAnalyzer adminQueryAnalyzer = new RussianAdminAnalyzer(AnalyzerUseType.Query);
        queryAnalyzer = new EntityAnalyzer(adminQueryAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, addressQueryAnalyzer);
    }
    
    public static class RussianPoiNameAnalyzer extends Analyzer {

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            StandardTokenizer tokenizer = new StandardTokenizer(Version.LUCENE_45, reader);
            LowerCaseFilter filter = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
            // The stemmer gets lower-cased but still unfolded text, because ICU folding wraps the
            // stem filter rather than preceding it.
            TokenStream icuFoldingFilter = AnalyzerUtil.getICUFoldingFilter(new RussianLightStemFilter(filter));
            
            // The tokenizer is returned as the source so Lucene can reset it with a new reader
            // when these components are reused.
            return new TokenStreamComponents(tokenizer, icuFoldingFilter);
        }
        
    }
    
    public static class RussianAdminBodyAnalyzer extends Analyzer {

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            StandardTokenizer tokenizer = new StandardTokenizer(Version.LUCENE_45, reader);
            LowerCaseFilter filter = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
            TokenStream icuFoldingFilter = AnalyzerUtil.getICUFoldingFilter(new RussianLightStemFilter(filter));
            
            // Query-side body packing is applied here no matter which wrapper uses this analyzer,
            // keeping index and query admin body tokens consistent.
            TokenStream stream = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(icuFoldingFilter);
            // Strips punctuation after body packing, as the final stage of the chain.
            PuncRemoverFilter puncRemoverFilter = new PuncRemoverFilter(stream);
            
            return new TokenStreamComponents(tokenizer, puncRemoverFilter);
        }
        
    }
    
    public static class RussianAdminAnalyzer extends Analyzer {
        
        /**
         * Consulted in createComponents. Only Index selects the index filter; Query, null or any
         * other value falls to the query branch.
         */
        AnalyzerUseType useType;
        
        public RussianAdminAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }
        
        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            StandardTokenizer tokenizer = new StandardTokenizer(Version.LUCENE_45, reader);
            LowerCaseFilter filter = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
            TokenStream icuFoldingFilter = AnalyzerUtil.getICUFoldingFilter(new RussianLightStemFilter(filter));
            
            TokenStream stream;
            // The chosen filter is the only step that differs between the index and query admin
            // instances.
            if (AnalyzerUseType.Index == useType) {
                stream = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(icuFoldingFilter);
            } else {
                stream = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(icuFoldingFilter);
            }
            
            return new TokenStreamComponents(tokenizer, stream);
        }
        
    }
    
    public static class RussianAddressAnalyzer extends Analyzer {
        
        AnalyzerUseType useType;
        
        public RussianAddressAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            // Whitespace-only splitting keeps punctuation on tokens: "ул. Ленина 5" becomes "ул.",
            // "Ленина" and "5" before lower-casing.
            WhitespaceTokenizer tokenizer = new WhitespaceTokenizer(Version.LUCENE_45, reader);
            LowerCaseFilter filter = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
            TokenStream icuFoldingFilter = AnalyzerUtil.getICUFoldingFilter(new RussianLightStemFilter(filter));
            
            TokenStream stream;
            // Mirrors the admin analyzer: Index gives index-side body packing and any other value
            // gives query-side.
            if (AnalyzerUseType.Index == useType) {
                stream = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(icuFoldingFilter);
            } else {
                stream = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(icuFoldingFilter);
            }
            
            return new TokenStreamComponents(tokenizer, stream);
        }
        
    }
}
