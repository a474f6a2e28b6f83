/*
 * Builds the Irish analysis chains for four kinds of entity text and bundles them into two
 * EntityAnalyzer objects, one for indexing and one for querying, reached through one shared
 * instance. Admin, admin body and POI name text go through StandardTokenizer, Irish lower-casing,
 * article elision, the Irish Snowball stemmer and folding. Address text skips elision and
 * stemming. The two bundles differ only in their admin and address analyzers, which pick the index
 * or the query body pack filter from their use type.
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
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.ga.IrishLowerCaseFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.util.CharArraySet;
import org.apache.lucene.analysis.util.ElisionFilter;
import org.apache.lucene.util.Version;

/**
 * Holds the Irish index-time and query-time EntityAnalyzer pair, built once when the class is first
 * loaded.
 */
public class IrishEntityAnalyzer extends QueryIndexAnalyzer {
    /**
     * Articles and particles that ElisionFilter strips before an apostrophe, e.g. "d'fhan" becomes "fhan".
     * Matching ignores case.
     */
    public static final CharArraySet DEFAULT_ARTICLES = CharArraySet.unmodifiableSet(
            new CharArraySet(Version.LUCENE_45, Arrays.asList("d", "m", "b"), true));

    /**
     * Created during class initialization, so the analyzers are built once and getInstance hands
     * back this same object on every call.
     */
    private static IrishEntityAnalyzer instance = new IrishEntityAnalyzer();

    public static IrishEntityAnalyzer getInstance() {
        return instance;
    }

    /**
     * The admin body and POI name analyzers are shared by index and query; the admin and address
     * analyzers differ by the body pack filter of their use type.
     */
    private IrishEntityAnalyzer() {
        // These two instances go into both bundles. Lucene analyzers keep their components per
        // thread, so sharing an instance does not share one token stream between callers.
        Analyzer adminBodyAnalyzer = new IrishAdminBodyAnalyzer();
        Analyzer poiNameAnalyzer = new IrishPoiNameAnalyzer();

        Analyzer adminAnalyzer = new IrishAdminAnalyzer(AnalyzerUseType.Index);
        Analyzer addressAnalyzer = new IrishAddressAnalyzer(AnalyzerUseType.Index);
        // Arguments go in the order admin, admin body, POI name, address, and the query bundle
        // below keeps that order.
        indexAnalyzer = new EntityAnalyzer(adminAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, addressAnalyzer);

        // The locals now point to new query-type analyzers, and the index bundle built above is
        // left unchanged.
        adminAnalyzer = new IrishAdminAnalyzer(AnalyzerUseType.Query);
        addressAnalyzer = new IrishAddressAnalyzer(AnalyzerUseType.Query);
        queryAnalyzer = new EntityAnalyzer(adminAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, addressAnalyzer);
    }

    /**
     * Standard tokens, lower-cased and stemmed; folding runs after the stemmer, so the stemmer
     * sees the accented forms.
     */
    public static class IrishPoiNameAnalyzer extends Analyzer {

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            // The tokenizer is passed to TokenStreamComponents as the source, which lets Lucene
            // reset it with a new Reader when it reuses the components.
            final Tokenizer in = new StandardTokenizer(Version.LUCENE_45, reader);
            // Besides lower-casing, this filter inserts a hyphen after an initial n or t that
            // comes before an upper-case vowel, so "nAthair" becomes "n-athair". The stemmer
            // expects lower-case input, which is why this step comes first.
            TokenStream result = new IrishLowerCaseFilter(in);
            // Elision comes before stemming so that the article is already gone from the word the
            // stemmer sees.
            result = new ElisionFilter(result, DEFAULT_ARTICLES);
            result = AnalyzerUtil.getSnowballPorterFilterFactory("Irish").create(result);
            result = AnalyzerUtil.getICUFoldingFilter(result);
            return new TokenStreamComponents(in, result);
        }
    }

    /**
     * Runs the POI name chain, then the query body pack filter, then PuncRemoverFilter. It uses
     * the query filter even inside the index bundle, because one instance serves both bundles.
     */
    public static class IrishAdminBodyAnalyzer extends Analyzer {

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            final Tokenizer in = new StandardTokenizer(Version.LUCENE_45, reader);
            TokenStream result = new IrishLowerCaseFilter(in);
            result = new ElisionFilter(result, DEFAULT_ARTICLES);
            result = AnalyzerUtil.getSnowballPorterFilterFactory("Irish").create(result);
            result = AnalyzerUtil.getICUFoldingFilter(result);
            result = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(result);
            result = new PuncRemoverFilter(result);
            return new TokenStreamComponents(in, result);
        }
    }

    public static class IrishAdminAnalyzer extends Analyzer {
        AnalyzerUseType useType;

        public IrishAdminAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            final Tokenizer in = new StandardTokenizer(Version.LUCENE_45, reader);
            TokenStream result = new IrishLowerCaseFilter(in);
            result = new ElisionFilter(result, DEFAULT_ARTICLES);
            result = AnalyzerUtil.getSnowballPorterFilterFactory("Irish").create(result);
            result = AnalyzerUtil.getICUFoldingFilter(result);
            // Only Index selects the index filter. Query or any other value, null included, falls
            // through to the query filter.
            if (AnalyzerUseType.Index == useType) {
                result = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(result);
            } else {
                result = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(result);
            }
            return new TokenStreamComponents(in, result);
        }
    }

    /**
     * Addresses are split at white space only and not stemmed.
     */
    public static class IrishAddressAnalyzer extends Analyzer {
        AnalyzerUseType useType;

        public IrishAddressAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            // Splitting only at white space keeps punctuation inside a token, so "d'fhan," stays a
            // single token.
            final Tokenizer in = new WhitespaceTokenizer(Version.LUCENE_45, reader);
            // This chain has no ElisionFilter, so an elided article stays attached to its word.
            TokenStream result = new IrishLowerCaseFilter(in);
            result = AnalyzerUtil.getICUFoldingFilter(result);
            if (AnalyzerUseType.Index == useType) {
                result = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(result);
            } else {
                result = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(result);
            }
            return new TokenStreamComponents(in, result);
        }
    }
}
