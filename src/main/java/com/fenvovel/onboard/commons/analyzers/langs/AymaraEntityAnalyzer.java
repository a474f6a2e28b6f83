/*
 * Builds one shared pair of Lucene analyzers for Aymara entity text, one for indexing and one for
 * querying. The private constructor puts four per-field analyzers into an EntityAnalyzer for each
 * side. The admin-body and POI-name analyzers are shared by both sides, while the admin and
 * address analyzers are built twice, once per use type. Each per-field analyzer builds its chain
 * in createComponents: a tokenizer, then lowercasing, then ICU folding and a body-pack filter in
 * every chain except the POI-name one. The index and query sides differ only in which body-pack
 * filter factory ends the admin and address chains.
 */
package com.fenvovel.onboard.commons.analyzers.langs;

import com.fenvovel.address.common.analyzer.filter.BodyPackIndexFilterFactory;
import com.fenvovel.address.common.analyzer.filter.BodyPackQueryFilterFactory;
import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.commons.analyzers.AnalyzerUtil;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.KeywordTokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

public class AymaraEntityAnalyzer extends QueryIndexAnalyzer {

    /**
     * Built eagerly when the class loads; all callers share one index analyzer and one query
     * analyzer.
     */
    private static AymaraEntityAnalyzer instance = new AymaraEntityAnalyzer();

    /**
     * Returns the instance built at class load, so the constructor has always run before any
     * caller reaches this.
     */
    public static AymaraEntityAnalyzer getInstance() {
        return instance;
    }

    private AymaraEntityAnalyzer() {

        // The body and POI analyzers take no use type, so the same objects are reused in the query
        // EntityAnalyzer below.
        Analyzer adminBodyAnalyzer = new AymaraAdminBodyAnalyzer();
        Analyzer poiNameAnalyzer = new AymaraPoiNameAnalyzer();

        Analyzer addressAnalyzer = new AymaraAddressAnalyzer(AnalyzerUseType.Index);
        Analyzer adminAnalyzer = new AymaraAdminAnalyzer(AnalyzerUseType.Index);
        // The analyzers go in the order admin, admin body, POI name, address, and the query
        // EntityAnalyzer below uses the same order.
        indexAnalyzer = new EntityAnalyzer(adminAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, addressAnalyzer);

        // Assigning new objects to these locals leaves indexAnalyzer holding the index-type
        // analyzers it was already given.
        addressAnalyzer = new AymaraAddressAnalyzer(AnalyzerUseType.Query);
        adminAnalyzer = new AymaraAdminAnalyzer(AnalyzerUseType.Query);
        queryAnalyzer = new EntityAnalyzer(adminAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, addressAnalyzer);
    }


    public static class AymaraPoiNameAnalyzer extends Analyzer {

        @Override
        protected TokenStreamComponents createComponents(String s, Reader reader) {
            // The whole POI name becomes a single lowercased token. With no ICU folding here,
            // accented and unaccented spellings give different tokens.
            final Tokenizer in = new KeywordTokenizer(reader);
            return new TokenStreamComponents(in, new LowerCaseFilter(Version.LUCENE_45, in));
        }
    }

    /**
     * Without a use type, admin body text always ends in the query body-pack filter, on both the
     * index and query sides.
     */
    public static class AymaraAdminBodyAnalyzer extends Analyzer {

        @Override
        protected TokenStreamComponents createComponents(String s, Reader reader) {
            final Tokenizer in = new StandardTokenizer(Version.LUCENE_45, reader);
            TokenStream result = new LowerCaseFilter(Version.LUCENE_45, in);
            // Folding runs after lowercasing and before the body-pack filter, so that filter only
            // sees lowercased, folded text.
            result = AnalyzerUtil.getICUFoldingFilter(result);
            //bodyPackfilter
            result = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(result);
            return new TokenStreamComponents(in, result);
        }
    }

    public static class AymaraAdminAnalyzer extends Analyzer {
        /**
         * Only Index selects the index body-pack filter; Query, null or any other value falls
         * through to the query filter.
         */
        AnalyzerUseType useType;

        public AymaraAdminAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String s, Reader reader) {
            // StandardTokenizer splits on word boundaries and drops most punctuation, unlike the
            // whitespace split used for addresses.
            final Tokenizer in = new StandardTokenizer(Version.LUCENE_45, reader);
            TokenStream result = new LowerCaseFilter(Version.LUCENE_45, in);
            result = AnalyzerUtil.getICUFoldingFilter(result);
            //bodyPackfilter
            if (AnalyzerUseType.Index == useType) {
                result = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(result);
            } else {
                result = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(result);
            }
            return new TokenStreamComponents(in, result);
        }
    }

    /**
     * Same chain as AymaraAdminAnalyzer, including the use-type choice of closing filter, except
     * for the tokenizer.
     */
    public static class AymaraAddressAnalyzer extends Analyzer {
        AnalyzerUseType useType;

        public AymaraAddressAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String s, Reader reader) {
            // Address text is split on whitespace only, and it gets no stemming, same as admin.
            final Tokenizer in = new WhitespaceTokenizer(Version.LUCENE_45, reader);
            TokenStream result = new LowerCaseFilter(Version.LUCENE_45, in);
            result = AnalyzerUtil.getICUFoldingFilter(result);
            //bodyPackfilter
            if (AnalyzerUseType.Index == useType) {
                // The index-side filter closes the chain only for the object built with Index,
                // which is the one passed to indexAnalyzer.
                result = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(result);
            } else {
                result = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(result);
            }
            return new TokenStreamComponents(in, result);
        }
    }
}
