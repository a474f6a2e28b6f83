/*
 * Builds one shared Polish QueryIndexAnalyzer with an index-side and a query-side EntityAnalyzer,
 * each made of admin, body, POI and address analyzers. The body and POI analyzers are shared by
 * both sides. The admin and address analyzers exist once per use type and differ only in which
 * BodyPack filter closes the chain. None of the chains here stem; they lowercase and ICU-fold. The
 * POI analyzer is the PolishPoiAnalyzer class from the parent package rather than a nested class.
 */
package com.fenvovel.onboard.commons.analyzers.langs;

import com.fenvovel.address.common.analyzer.filter.BodyPackIndexFilterFactory;
import com.fenvovel.address.common.analyzer.filter.BodyPackQueryFilterFactory;
import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.commons.analyzers.AnalyzerUtil;
import com.fenvovel.onboard.commons.analyzers.PolishPoiAnalyzer;
import com.fenvovel.onboard.commons.analyzers.filters.PuncRemoverFilter;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

/**
 * Entity analyzers for polish
 *
 */
public class PolishEntityAnalyzer extends QueryIndexAnalyzer
{
    /**
     * Built eagerly when the class initializes, so getInstance only returns the finished object.
     */
    private static PolishEntityAnalyzer instance = new PolishEntityAnalyzer();

    public static PolishEntityAnalyzer getInstance()
    {
        return instance;
    }

    private PolishEntityAnalyzer()
    {
        // Shared by both EntityAnalyzers because neither analyzer takes a use type.
        PolishAdminBodyAnalyzer bodyAnalyzer = new PolishAdminBodyAnalyzer();
        PolishPoiAnalyzer       poiAnalyzer  = new PolishPoiAnalyzer();

        PolishAddressAnalyzer indexAddressAnalyzer = new PolishAddressAnalyzer(AnalyzerUseType.Index);
        PolishAdminAnalyzer   indexAdminAnalyzer   = new PolishAdminAnalyzer(AnalyzerUseType.Index);
        // Argument order is admin, body, POI, address, matching the query-side construction below.
        indexAnalyzer =
                new EntityAnalyzer(indexAdminAnalyzer,
                        bodyAnalyzer,
                        poiAnalyzer,
                        indexAddressAnalyzer);

        PolishAddressAnalyzer queryAddressAnalyzer = new PolishAddressAnalyzer(AnalyzerUseType.Query);
        PolishAdminAnalyzer   queryAdminAnalyzer   = new PolishAdminAnalyzer(AnalyzerUseType.Query);
        queryAnalyzer =
                new EntityAnalyzer(queryAdminAnalyzer,
                        bodyAnalyzer,
                        poiAnalyzer,
                        queryAddressAnalyzer);
    }

    /**
     * Polish AdminBody Analyzer
     */
    public static class PolishAdminBodyAnalyzer extends Analyzer
    {

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader)
        {
            // StandardTokenizer drops most punctuation, while the address analyzer's whitespace
            // split keeps it inside tokens.
            StandardTokenizer tokenizer = new StandardTokenizer(Version.LUCENE_45, reader);
            TokenStream       ts        = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
            // With no stemmer, folding follows lowercasing directly.
            ts = AnalyzerUtil.getICUFoldingFilter(ts);
            // The query-side BodyPack filter is used here whichever EntityAnalyzer holds this
            // instance.
            ts = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(ts);
            // Punctuation removal runs last, after the BodyPack filter.
            ts = new PuncRemoverFilter(ts);
            return new TokenStreamComponents(tokenizer, ts);
        }
    }

    /**
     * Polish Admin Analyzer
     */
    public static class PolishAdminAnalyzer extends Analyzer
    {
        /**
         * Fixed at construction; it chooses between the two BodyPack filters in createComponents.
         */
        AnalyzerUseType useType;

        public PolishAdminAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader)
        {
            StandardTokenizer tokenizer = new StandardTokenizer(Version.LUCENE_45, reader);
            TokenStream       ts        = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
            ts = AnalyzerUtil.getICUFoldingFilter(ts);
            // Only Index selects the index filter; Query, or any other value including null, gets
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
     * Polish Address Analyzer
     */
    public static class PolishAddressAnalyzer extends Analyzer
    {
        AnalyzerUseType useType;

        public PolishAddressAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader)
        {
            // Whitespace splitting keeps tokens such as 12/14 intact for the BodyPack filter.
            WhitespaceTokenizer tokenizer = new WhitespaceTokenizer(Version.LUCENE_45, reader);
            TokenStream         ts        = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
            ts = AnalyzerUtil.getICUFoldingFilter(ts);
            if (AnalyzerUseType.Index == useType) {
                ts = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(ts);
            } else {
                ts = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(ts);
            }
            return new TokenStreamComponents(tokenizer, ts);
        }
    }
}
