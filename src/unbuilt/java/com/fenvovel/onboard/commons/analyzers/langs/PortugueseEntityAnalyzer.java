/*
 * Builds one shared Portuguese QueryIndexAnalyzer pairing an index-side and a query-side
 * EntityAnalyzer of admin, body, POI and address analyzers. The body and POI analyzers are single
 * instances used by both sides. The admin and address analyzers are created per use type and
 * differ only in the final BodyPack filter. Every chain lowercases, stems and then ICU-folds. POI
 * names get the minimal stemmer while the other three analyzers use the light stemmer, so POI
 * tokens keep more of their endings.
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
import org.apache.lucene.analysis.pt.PortugueseLightStemFilter;
import org.apache.lucene.analysis.pt.PortugueseMinimalStemFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

/**
 * Entity analyzers for Portuguese
 *
 */
public class PortugueseEntityAnalyzer extends QueryIndexAnalyzer
{
    /**
     * Eager initialization: every analyzer is constructed once, during class loading.
     */
    private static PortugueseEntityAnalyzer instance = new PortugueseEntityAnalyzer();

    public static PortugueseEntityAnalyzer getInstance()
    {
        return instance;
    }

    private PortugueseEntityAnalyzer()
    {
        // Neither analyzer varies by use type, so both EntityAnalyzers share these instances.
        PortugueseAdminBodyAnalyzer bodyAnalyzer = new PortugueseAdminBodyAnalyzer();
        PortuguesePoiNameAnalyzer   poiAnalyzer  = new PortuguesePoiNameAnalyzer();

        PortugueseAddressAnalyzer indexAddressAnalyzer = new PortugueseAddressAnalyzer(AnalyzerUseType.Index);
        PortugueseAdminAnalyzer   indexAdminAnalyzer   = new PortugueseAdminAnalyzer(AnalyzerUseType.Index);
        // Arguments go in the order admin, body, POI, address; the query side repeats that order.
        indexAnalyzer =
                new EntityAnalyzer(indexAdminAnalyzer,
                        bodyAnalyzer,
                        poiAnalyzer,
                        indexAddressAnalyzer);

        PortugueseAddressAnalyzer queryAddressAnalyzer = new PortugueseAddressAnalyzer(AnalyzerUseType.Query);
        PortugueseAdminAnalyzer   queryAdminAnalyzer   = new PortugueseAdminAnalyzer(AnalyzerUseType.Query);
        queryAnalyzer =
                new EntityAnalyzer(queryAdminAnalyzer,
                        bodyAnalyzer,
                        poiAnalyzer,
                        queryAddressAnalyzer);
    }

    /**
     * Portuguese Poi Name Analyzer
     */
    public static class PortuguesePoiNameAnalyzer extends Analyzer
    {
        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader)
        {
            // StandardTokenizer splits on Unicode word boundaries and discards most punctuation.
            StandardTokenizer tokenizer = new StandardTokenizer(Version.LUCENE_45, reader);
            TokenStream       ts        = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
            // The minimal stemmer mainly strips plural endings, which is less than the light
            // stemmer used elsewhere in this class removes.
            ts = new PortugueseMinimalStemFilter(ts);
            // Folding comes after stemming so the stemmer still sees accented letters such as ã or
            // ç.
            ts = AnalyzerUtil.getICUFoldingFilter(ts);
            // The tokenizer is the source, so a reused component can be given a new Reader; ts is
            // the end of the chain.
            return new TokenStreamComponents(tokenizer, ts);
        }
    }

    /**
     * Portuguese Admin Body Analyzer
     */
    public static class PortugueseAdminBodyAnalyzer extends Analyzer
    {
        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader)
        {
            StandardTokenizer tokenizer = new StandardTokenizer(Version.LUCENE_45, reader);
            TokenStream       ts        = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
            // Light stemming runs on lowercased tokens, as the stemmer expects lowercase input.
            ts = new PortugueseLightStemFilter(ts);
            ts = AnalyzerUtil.getICUFoldingFilter(ts);
            // Always the query-side BodyPack filter, even within the index EntityAnalyzer.
            ts = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(ts);
            // Punctuation is removed last, after the BodyPack filter has processed the tokens.
            ts = new PuncRemoverFilter(ts);
            return new TokenStreamComponents(tokenizer, ts);
        }
    }

    /**
     * Portuguese Admin Analyzer
     */
    public static class PortugueseAdminAnalyzer extends Analyzer
    {
        /**
         * Set once by the constructor and used on each createComponents call to choose the
         * BodyPack filter.
         */
        AnalyzerUseType useType;

        public PortugueseAdminAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader)
        {
            StandardTokenizer tokenizer = new StandardTokenizer(Version.LUCENE_45, reader);
            TokenStream       ts        = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
            ts = new PortugueseLightStemFilter(ts);
            ts = AnalyzerUtil.getICUFoldingFilter(ts);
            // Only Index picks the index filter; Query, or any other value including null, gets
            // the query filter.
            if (AnalyzerUseType.Index == useType) {
                ts = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(ts);
            } else {
                ts = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(ts);
            }
            return new TokenStreamComponents(tokenizer, ts);
        }
    }

    /**
     * Portuguese Address Analyzer
     */
    public static class PortugueseAddressAnalyzer extends Analyzer
    {
        AnalyzerUseType useType;

        public PortugueseAddressAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader)
        {
            // Whitespace splitting keeps house numbers like 12-A as one token, where
            // StandardTokenizer would split them.
            WhitespaceTokenizer tokenizer = new WhitespaceTokenizer(Version.LUCENE_45, reader);
            TokenStream         ts        = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
            ts = new PortugueseLightStemFilter(ts);
            ts = AnalyzerUtil.getICUFoldingFilter(ts);
            // Same index/query switch as the admin analyzer.
            if (AnalyzerUseType.Index == useType) {
                ts = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(ts);
            } else {
                ts = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(ts);
            }
            return new TokenStreamComponents(tokenizer, ts);
        }
    }
}
