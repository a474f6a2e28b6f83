/*
 * Builds the Catalan pair of entity analyzers as one eagerly created singleton. The index-side and
 * query-side EntityAnalyzers share one admin-body and one POI-name analyzer, and each side gets
 * its own admin and address analyzers built with the matching AnalyzerUseType. The POI, admin-body
 * and admin chains lowercase, strip elided articles, apply the Catalan Snowball stemmer and fold
 * with ICU, while the address chain skips elision and stemming. Every chain except the POI one
 * ends with a body-pack filter, and the admin-body chain adds PuncRemoverFilter after it.
 */
package com.fenvovel.onboard.commons.analyzers.langs;

import com.fenvovel.address.common.analyzer.filter.BodyPackIndexFilterFactory;
import com.fenvovel.address.common.analyzer.filter.BodyPackQueryFilterFactory;
import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.commons.analyzers.AnalyzerUtil;
import com.fenvovel.onboard.commons.analyzers.filters.PuncRemoverFilter;

import java.io.Reader;
import java.util.Arrays;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.util.CharArraySet;
import org.apache.lucene.analysis.util.ElisionFilter;
import org.apache.lucene.util.Version;

public class CatalanEntityAnalyzer extends QueryIndexAnalyzer {

    /**
     * Article letters removed by ElisionFilter, matched ignoring case. For example, the token
     * l'estació loses its l' prefix and reaches the stemmer as estació.
     */
    public static final CharArraySet DEFAULT_ARTICLES = CharArraySet.unmodifiableSet(
            new CharArraySet(Version.LUCENE_CURRENT,
                    Arrays.asList("d", "l", "m", "n", "s", "t"), true));
    /**
     * Created at class initialization. The constructor is private, so this is the only instance
     * getInstance hands out.
     */
    private static CatalanEntityAnalyzer instance = new CatalanEntityAnalyzer();

    public static CatalanEntityAnalyzer getInstance() {
        return instance;
    }

    private CatalanEntityAnalyzer() {

        // Shared by both EntityAnalyzers, so these two fields are analyzed the same way at index
        // and query time.
        Analyzer adminBodyAnalyzer = new CatalanAdminBodyAnalyzer();
        Analyzer poiNameAnalyzer = new CatalanPoiNameAnalyzer();

        Analyzer adminAnalyzer = new CatalanAdminAnalyzer(AnalyzerUseType.Index);
        Analyzer addressAnalyzer = new CatalanAddressAnalyzer(AnalyzerUseType.Index);
        indexAnalyzer = new EntityAnalyzer(adminAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, addressAnalyzer);

        // Reassigning the locals after indexAnalyzer is built gives the query side separate
        // Query-type analyzers and leaves the index side's objects as they were.
        adminAnalyzer = new CatalanAdminAnalyzer(AnalyzerUseType.Query);
        addressAnalyzer = new CatalanAddressAnalyzer(AnalyzerUseType.Query);
        queryAnalyzer = new EntityAnalyzer(adminAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, addressAnalyzer);
    }


    public static class CatalanPoiNameAnalyzer extends Analyzer {

        @Override
        protected TokenStreamComponents createComponents(String s, Reader reader) {
            final Tokenizer in = new StandardTokenizer(Version.LUCENE_45, reader);
            // Lowercasing precedes the Snowball stemmer, which expects lowercase input.
            TokenStream result = new LowerCaseFilter(Version.LUCENE_45, in);
            result = new ElisionFilter(result, DEFAULT_ARTICLES);
            // A new stemmer factory is requested each time components are built. The stemmer name
            // passed in is the Snowball language name.
            result = AnalyzerUtil.getSnowballPorterFilterFactory("Catalan").create(result);
            //unicode folding
            result = AnalyzerUtil.getICUFoldingFilter(result);
            return new TokenStreamComponents(in, result);
        }
    }

    public static class CatalanAdminBodyAnalyzer extends Analyzer {

        @Override
        protected TokenStreamComponents createComponents(String s, Reader reader) {
            final Tokenizer in = new StandardTokenizer(Version.LUCENE_45, reader);
            TokenStream result = new LowerCaseFilter(Version.LUCENE_45, in);
            result = new ElisionFilter(result, DEFAULT_ARTICLES);
            result = AnalyzerUtil.getSnowballPorterFilterFactory("Catalan").create(result);
            // Folding comes after stemming, so the stemmer still sees the accented forms. After
            // that, the query body-pack filter runs, and PuncRemoverFilter runs last on its
            // output.
            result = AnalyzerUtil.getICUFoldingFilter(result);
            //bodyPackfilter
            result = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(result);
            //remove punc
            result = new PuncRemoverFilter(result);
            return new TokenStreamComponents(in, result);
        }
    }

    public static class CatalanAdminAnalyzer extends Analyzer {
        /**
         * Checked when a chain is built. Index picks the index body-pack factory, and any other
         * value picks the query one.
         */
        AnalyzerUseType useType;

        public CatalanAdminAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String s, Reader reader) {
            final Tokenizer in = new StandardTokenizer(Version.LUCENE_45, reader);
            TokenStream result = new LowerCaseFilter(Version.LUCENE_45, in);
            result = new ElisionFilter(result, DEFAULT_ARTICLES);
            result = AnalyzerUtil.getSnowballPorterFilterFactory("Catalan").create(result);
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

    public static class CatalanAddressAnalyzer extends Analyzer {
        AnalyzerUseType useType;

        public CatalanAddressAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String s, Reader reader) {
            // Address text is split only on whitespace and only lowercased and folded. With no
            // elision or stemming, a token such as l'estació keeps its article attached.
            final Tokenizer in = new WhitespaceTokenizer(Version.LUCENE_45, reader);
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
}
