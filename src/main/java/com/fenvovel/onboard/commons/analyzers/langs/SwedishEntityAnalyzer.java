/*
 * Supplies the Swedish entity analyzer singleton, whose private constructor combines four nested
 * Lucene analyzers into one EntityAnalyzer for indexing and one for querying. The admin-body and
 * POI-name analyzers are single objects shared by both sides; the admin and address analyzers
 * exist once per AnalyzerUseType. Every chain lowercases, applies SwedishLightStemFilter and then
 * ICU folding. The admin and address chains append the BodyPack filter for their use type, while
 * the admin-body chain always appends the query-side one and then PuncRemoverFilter. Obtain it
 * with getInstance() and select a side with getAnalyzer(type).
 */
package com.fenvovel.onboard.commons.analyzers.langs;

import com.fenvovel.address.common.analyzer.filter.BodyPackIndexFilterFactory;
import com.fenvovel.address.common.analyzer.filter.BodyPackQueryFilterFactory;
import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.commons.analyzers.filters.PuncRemoverFilter;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.icu.ICUFoldingFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.sv.SwedishLightStemFilter;
import org.apache.lucene.util.Version;

public class SwedishEntityAnalyzer extends QueryIndexAnalyzer {

    /**
     * Initialised with the class, so every getInstance() call returns this same fully built
     * object.
     */
    private static SwedishEntityAnalyzer instance = new SwedishEntityAnalyzer();

    public static SwedishEntityAnalyzer getInstance() {
        return instance;
    }

    private SwedishEntityAnalyzer() {
        Analyzer adminBodyAnalyzer = new SwedishAdminBodyAnalyzer();
        Analyzer poiNameAnalyzer = new SwedishPoiNameAnalyzer();
        Analyzer addressIndexAnalyzer = new SwedishAddressAnalyzer(AnalyzerUseType.Index);
        Analyzer adminIndexAnalyzer = new SwedishAdminAnalyzer(AnalyzerUseType.Index);
        indexAnalyzer = new EntityAnalyzer(adminIndexAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, addressIndexAnalyzer);

        Analyzer addressQueryAnalyzer = new SwedishAddressAnalyzer(AnalyzerUseType.Query);
        Analyzer adminQueryAnalyzer = new SwedishAdminAnalyzer(AnalyzerUseType.Query);
        // Same body and POI analyzers as the index pairing; only the admin and address analyzers
        // switch to their Query variants.
        queryAnalyzer = new EntityAnalyzer(adminQueryAnalyzer , adminBodyAnalyzer , poiNameAnalyzer, addressQueryAnalyzer);
    }

    public static class SwedishPoiNameAnalyzer extends Analyzer {
        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            // Splits on Unicode word boundaries, dropping punctuation, then stems each word. No
            // BodyPack stage follows for POI names.
            Tokenizer source = new StandardTokenizer(Version.LUCENE_45, reader);
            TokenStream filter = new LowerCaseFilter(Version.LUCENE_45, source);

            // Stemming precedes folding so that å, ä and ö are still present when suffixes are
            // matched; folding first would turn them into a and o.
            filter = new SwedishLightStemFilter(filter);
            filter = new ICUFoldingFilter(filter);
            return new TokenStreamComponents(source, filter);
        }
    }


    public static class SwedishAdminBodyAnalyzer extends Analyzer {
        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            Tokenizer source = new StandardTokenizer(Version.LUCENE_45, reader);
            TokenStream filter = new LowerCaseFilter(Version.LUCENE_45, source);
            filter = new SwedishLightStemFilter(filter);
            filter = new ICUFoldingFilter(filter);
            // The admin-body chain always takes the query-side BodyPack filter, then
            // PuncRemoverFilter on its output.
            filter = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(filter);
            filter = new PuncRemoverFilter(filter);
            return new TokenStreamComponents(source, filter);
        }
    }


    public static class SwedishAdminAnalyzer extends Analyzer {
        AnalyzerUseType useType;

        public SwedishAdminAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            Tokenizer source = new StandardTokenizer(Version.LUCENE_45, reader);
            TokenStream filter = new LowerCaseFilter(Version.LUCENE_45, source);
            filter = new SwedishLightStemFilter(filter);
            filter = new ICUFoldingFilter(filter);
            // Only Index selects the index filter; anything else, null included, takes the query
            // filter.
            if(AnalyzerUseType.Index == useType){
                filter = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(filter);
            }else{
                filter = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(filter);
            }
            return new TokenStreamComponents(source, filter);
        }
    }

    public static class SwedishAddressAnalyzer extends Analyzer {
        AnalyzerUseType useType;
        public SwedishAddressAnalyzer(AnalyzerUseType useType){
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            // Whitespace tokenizing keeps trailing punctuation, so "Storgatan 12A," yields
            // "storgatan" and "12a," before stemming.
            Tokenizer source = new WhitespaceTokenizer(Version.LUCENE_45, reader);
            TokenStream filter = new LowerCaseFilter(Version.LUCENE_45, source);
            filter = new SwedishLightStemFilter(filter);
            filter = new ICUFoldingFilter(filter);
            if(AnalyzerUseType.Index == useType){
                filter = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(filter);
            }else{
                filter = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(filter);
            }
            return new TokenStreamComponents(source, filter);
        }
    }

}
