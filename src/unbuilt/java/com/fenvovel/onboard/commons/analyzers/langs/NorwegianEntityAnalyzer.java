/*
 * Builds one shared Norwegian QueryIndexAnalyzer whose index and query EntityAnalyzers each
 * combine an admin, body, POI and address analyzer. The body and POI analyzers are single
 * instances shared by both sides. The admin and address analyzers are built once per use type and
 * differ only in whether the BodyPack index or query filter ends their chain. Every chain
 * lowercases, applies Norwegian light stemming, then ICU folding from AnalyzerUtil. Addresses are
 * split on whitespace, while the other analyzers use StandardTokenizer.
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
import org.apache.lucene.analysis.no.NorwegianLightStemFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

/**
 * Entity analyzers for norwegian
 *
 */
public class NorwegianEntityAnalyzer extends QueryIndexAnalyzer
{
    /**
     * Created eagerly during class initialization, so all eight analyzers are built once, before
     * the first getInstance call returns.
     */
    private static NorwegianEntityAnalyzer instance = new NorwegianEntityAnalyzer();

    public static NorwegianEntityAnalyzer getInstance()
    {
        return instance;
    }

    private NorwegianEntityAnalyzer()
    {
        // These two do not depend on use type, so the same instances go into both EntityAnalyzers
        // below.
        NorwegianAdminBodyAnalyzer bodyAnalyzer = new NorwegianAdminBodyAnalyzer();
        NorwegianPoiNameAnalyzer   poiAnalyzer  = new NorwegianPoiNameAnalyzer();

        NorwegianAddressAnalyzer indexAddressAnalyzer = new NorwegianAddressAnalyzer(AnalyzerUseType.Index);
        NorwegianAdminAnalyzer   indexAdminAnalyzer   = new NorwegianAdminAnalyzer(AnalyzerUseType.Index);
        // Arguments go in the order admin, body, POI, address, and the query-side construction
        // below keeps the same order.
        indexAnalyzer =
                new EntityAnalyzer(indexAdminAnalyzer,
                        bodyAnalyzer,
                        poiAnalyzer,
                        indexAddressAnalyzer);

        NorwegianAddressAnalyzer queryAddressAnalyzer = new NorwegianAddressAnalyzer(AnalyzerUseType.Query);
        NorwegianAdminAnalyzer   queryAdminAnalyzer   = new NorwegianAdminAnalyzer(AnalyzerUseType.Query);
        queryAnalyzer =
                new EntityAnalyzer(queryAdminAnalyzer,
                        bodyAnalyzer,
                        poiAnalyzer,
                        queryAddressAnalyzer);
    }

    /**
     * Norwegian Poi Name Analyzer
     */
    public static class NorwegianPoiNameAnalyzer extends Analyzer
    {

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader)
        {
            // StandardTokenizer splits on Unicode word boundaries and drops most punctuation.
            StandardTokenizer tokenizer = new StandardTokenizer(Version.LUCENE_45, reader);
            TokenStream       ts        = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
            // Stemming follows lowercasing because Lucene's light stemmers expect lowercase input.
            ts = new NorwegianLightStemFilter(ts);
            // Folding runs after stemming, so the stemmer still sees the unfolded Norwegian
            // letters.
            ts = AnalyzerUtil.getICUFoldingFilter(ts);
            // The tokenizer is passed as the source so Lucene can hand it a new Reader when the
            // components are reused; ts is the end of the chain.
            return new TokenStreamComponents(tokenizer, ts);
        }
    }

    /**
     * Norwegian Admin Body Analyzer
     */
    public static class NorwegianAdminBodyAnalyzer extends Analyzer
    {

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader)
        {
            StandardTokenizer tokenizer = new StandardTokenizer(Version.LUCENE_45, reader);
            TokenStream       ts        = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
            ts = new NorwegianLightStemFilter(ts);
            ts = AnalyzerUtil.getICUFoldingFilter(ts);
            // The body analyzer always uses the query-side BodyPack filter, even inside the index
            // EntityAnalyzer.
            ts = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(ts);
            // Punctuation is removed only after the BodyPack filter has seen the tokens.
            ts = new PuncRemoverFilter(ts);
            return new TokenStreamComponents(tokenizer, ts);
        }
    }

    /**
     * Norwegian Admin Analyzer
     */
    public static class NorwegianAdminAnalyzer extends Analyzer
    {
        /**
         * Set once in the constructor and read on every createComponents call to pick the BodyPack
         * filter.
         */
        AnalyzerUseType useType;

        public NorwegianAdminAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader)
        {
            StandardTokenizer tokenizer = new StandardTokenizer(Version.LUCENE_45, reader);
            TokenStream       ts        = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
            ts = new NorwegianLightStemFilter(ts);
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
     * Norwegian Address Analyzer
     */
    public static class NorwegianAddressAnalyzer extends Analyzer
    {
        AnalyzerUseType useType;

        public NorwegianAddressAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader)
        {
            // Splitting on whitespace only keeps house numbers such as 12B or 5-7 as single
            // tokens.
            WhitespaceTokenizer tokenizer = new WhitespaceTokenizer(Version.LUCENE_45, reader);
            TokenStream         ts        = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
            ts = new NorwegianLightStemFilter(ts);
            ts = AnalyzerUtil.getICUFoldingFilter(ts);
            // Same index/query choice as the admin analyzer: only Index selects the index filter.
            if (AnalyzerUseType.Index == useType) {
                ts = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(ts);
            } else {
                ts = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(ts);
            }
            return new TokenStreamComponents(tokenizer, ts);
        }
    }
}
