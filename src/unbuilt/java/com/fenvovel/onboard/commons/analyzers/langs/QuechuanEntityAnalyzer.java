/*
 * Builds one shared Quechuan QueryIndexAnalyzer with an index-side and a query-side
 * EntityAnalyzer, each combining admin, body, POI and address analyzers. The body and POI
 * analyzers are shared by both sides. The admin and address analyzers are built once per use type
 * and differ only in the BodyPack filter that ends their chain. No chain here stems. The POI
 * analyzer keeps the whole input as a single lowercased token. The body analyzer has no
 * punctuation-removal step.
 */
package com.fenvovel.onboard.commons.analyzers.langs;

import com.fenvovel.address.common.analyzer.filter.BodyPackIndexFilterFactory;
import com.fenvovel.address.common.analyzer.filter.BodyPackQueryFilterFactory;
import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.commons.analyzers.AnalyzerUtil;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.KeywordTokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

/**
 * Entity analyzers for Quechuan
 */
public class QuechuanEntityAnalyzer extends QueryIndexAnalyzer
{
    /**
     * Created during class initialization, so getInstance returns an already built object.
     */
    private static QuechuanEntityAnalyzer instance = new QuechuanEntityAnalyzer();

    public static QuechuanEntityAnalyzer getInstance()
    {
        return instance;
    }

    private QuechuanEntityAnalyzer()
    {
        // Independent of use type, so one instance of each serves both EntityAnalyzers.
        QuechuanAdminBodyAnalyzer bodyAnalyzer = new QuechuanAdminBodyAnalyzer();
        QuechuanPoiNameAnalyzer   poiAnalyzer  = new QuechuanPoiNameAnalyzer();

        QuechuanAddressAnalyzer indexAddressAnalyzer = new QuechuanAddressAnalyzer(AnalyzerUseType.Index);
        QuechuanAdminAnalyzer   indexAdminAnalyzer   = new QuechuanAdminAnalyzer(AnalyzerUseType.Index);
        // Arguments go in the order admin, body, POI, address; the query side repeats that order.
        indexAnalyzer =
                new EntityAnalyzer(indexAdminAnalyzer,
                        bodyAnalyzer,
                        poiAnalyzer,
                        indexAddressAnalyzer);

        QuechuanAddressAnalyzer queryAddressAnalyzer = new QuechuanAddressAnalyzer(AnalyzerUseType.Query);
        QuechuanAdminAnalyzer   queryAdminAnalyzer   = new QuechuanAdminAnalyzer(AnalyzerUseType.Query);
        queryAnalyzer =
                new EntityAnalyzer(queryAdminAnalyzer,
                        bodyAnalyzer,
                        poiAnalyzer,
                        queryAddressAnalyzer);
    }

    /**
     * Quechuan Poi Name Analyzer
     */
    public static class QuechuanPoiNameAnalyzer extends Analyzer
    {

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader)
        {
            // KeywordTokenizer emits the entire input as one token, so "Plaza de Armas" becomes
            // the single token "plaza de armas" after lowercasing.
            KeywordTokenizer tokenizer = new KeywordTokenizer(reader);
            // Only lowercasing follows: no ICU folding, so accented characters in POI names are
            // kept as they are.
            TokenStream      ts        = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
            return new TokenStreamComponents(tokenizer, ts);
        }
    }

    /**
     * Quechuan Admin Body Analyzer
     */
    public static class QuechuanAdminBodyAnalyzer extends Analyzer
    {

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader)
        {
            // StandardTokenizer splits on Unicode word boundaries and drops most punctuation.
            StandardTokenizer tokenizer = new StandardTokenizer(Version.LUCENE_45, reader);
            TokenStream       ts        = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
            // With no stemmer, folding follows lowercasing directly.
            ts = AnalyzerUtil.getICUFoldingFilter(ts);
            // The chain ends with the query-side BodyPack filter, whichever EntityAnalyzer this
            // shared instance sits in.
            ts = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(ts);
            return new TokenStreamComponents(tokenizer, ts);
        }
    }

    /**
     * Quechuan Admin Analyzer
     */
    public static class QuechuanAdminAnalyzer extends Analyzer
    {
        /**
         * Fixed by the constructor; it selects the BodyPack filter in createComponents.
         */
        AnalyzerUseType useType;

        public QuechuanAdminAnalyzer(AnalyzerUseType useType)
        {
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader)
        {
            StandardTokenizer tokenizer = new StandardTokenizer(Version.LUCENE_45, reader);
            TokenStream       ts        = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
            ts = AnalyzerUtil.getICUFoldingFilter(ts);
            // Only Index picks the index filter; Query, or any other value including null, gets
            // the query filter.
            if (AnalyzerUseType.Index == useType)
            {
                ts = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(ts);
            }
            else
            {
                ts = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(ts);
            }
            return new TokenStreamComponents(tokenizer, ts);
        }
    }

    /**
     * Quechuan Address Analyzer
     */
    public static class QuechuanAddressAnalyzer extends Analyzer
    {
        AnalyzerUseType useType;

        public QuechuanAddressAnalyzer(AnalyzerUseType useType)
        {
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader)
        {
            // Whitespace splitting keeps tokens like 5-7 whole before lowercasing and folding.
            WhitespaceTokenizer tokenizer = new WhitespaceTokenizer(Version.LUCENE_45, reader);
            TokenStream         ts        = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
            ts = AnalyzerUtil.getICUFoldingFilter(ts);
            // Same index/query switch as the admin analyzer.
            if (AnalyzerUseType.Index == useType)
            {
                ts = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(ts);
            }
            else
            {
                ts = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(ts);
            }
            return new TokenStreamComponents(tokenizer, ts);
        }
    }
}
