/*
 * Builds the Italian analysis chains for admin, admin body, POI name and address text, and packs
 * them into an index-time and a query-time EntityAnalyzer held by one shared instance. Every chain
 * except the address chain runs standard tokenizing, lower-casing, elision of the listed Italian
 * articles, the Italian Snowball stemmer and folding. The address chain splits at white space and
 * only lower-cases and folds. The admin and address analyzers take a use type that chooses between
 * the index and the query body pack filter, and this is the only difference between the two
 * bundles.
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

/**
 * Holds the Italian index-time and query-time EntityAnalyzer pair, built once when the class is first
 * loaded.
 */
public class ItalianEntityAnalyzer extends QueryIndexAnalyzer {
    /**
     * Articles and particles that ElisionFilter strips before an apostrophe, e.g. "dell'arte" becomes "arte".
     * Matching ignores case.
     */
    public static final CharArraySet DEFAULT_ARTICLES = CharArraySet.unmodifiableSet(
            new CharArraySet(Version.LUCENE_45, Arrays.asList("c", "l", "all", "dall", "dell", "nell", "sull", "coll", "pell", "gl", "agl", "dagl", "degl", "negl", "sugl", "un", "m", "t", "s", "v", "d"), true));

    /**
     * Initialized with the class, so every getInstance call returns this one object and its two
     * bundles are never rebuilt.
     */
    private static ItalianEntityAnalyzer instance = new ItalianEntityAnalyzer();

    public static ItalianEntityAnalyzer getInstance() {
        return instance;
    }

    /**
     * The admin body and POI name analyzers are shared by index and query; the admin and address
     * analyzers differ by the body pack filter of their use type.
     */
    private ItalianEntityAnalyzer() {
        // The same admin body and POI name instances go into both bundles. Lucene keeps components
        // per thread, so concurrent callers do not share a stream.
        Analyzer adminBodyAnalyzer = new ItalianAdminBodyAnalyzer();
        Analyzer poiNameAnalyzer = new ItalianPoiNameAnalyzer();

        Analyzer adminAnalyzer = new ItalianAdminAnalyzer(AnalyzerUseType.Index);
        Analyzer addressAnalyzer = new ItalianAddressAnalyzer(AnalyzerUseType.Index);
        // The constructor order is admin, admin body, POI name, address, and the query bundle must
        // use the same order.
        indexAnalyzer = new EntityAnalyzer(adminAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, addressAnalyzer);

        // The locals are reassigned to fresh query-type analyzers, and the index bundle already
        // built is left unchanged.
        adminAnalyzer = new ItalianAdminAnalyzer(AnalyzerUseType.Query);
        addressAnalyzer = new ItalianAddressAnalyzer(AnalyzerUseType.Query);
        queryAnalyzer = new EntityAnalyzer(adminAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, addressAnalyzer);
    }

    /**
     * Standard tokens, lower-cased and stemmed; folding runs after the stemmer, so the stemmer
     * sees the accented forms.
     */
    public static class ItalianPoiNameAnalyzer extends Analyzer {

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            // StandardTokenizer keeps a word with an inner apostrophe, such as "l'aquila", as one
            // token, which lets the elision step see it whole.
            final Tokenizer in = new StandardTokenizer(Version.LUCENE_45, reader);
            // The Snowball stemmer expects lower-case input, so lower-casing has to come before
            // it.
            TokenStream result = new LowerCaseFilter(Version.LUCENE_45, in);
            // This strips a listed article together with its apostrophe, so "l'aquila" becomes
            // "aquila" before it reaches the stemmer.
            result = new ElisionFilter(result, DEFAULT_ARTICLES);
            result = AnalyzerUtil.getSnowballPorterFilterFactory("Italian").create(result);
            result = AnalyzerUtil.getICUFoldingFilter(result);
            return new TokenStreamComponents(in, result);
        }
    }

    /**
     * Same chain as the POI name analyzer, followed by the query body pack filter and then
     * PuncRemoverFilter. The query filter is used even in the index bundle, since one instance is
     * shared by both bundles.
     */
    public static class ItalianAdminBodyAnalyzer extends Analyzer {

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            final Tokenizer in = new StandardTokenizer(Version.LUCENE_45, reader);
            TokenStream result = new LowerCaseFilter(Version.LUCENE_45, in);
            result = new ElisionFilter(result, DEFAULT_ARTICLES);
            result = AnalyzerUtil.getSnowballPorterFilterFactory("Italian").create(result);
            result = AnalyzerUtil.getICUFoldingFilter(result);
            result = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(result);
            // PuncRemoverFilter comes last, so it works on what the body pack filter emits.
            result = new PuncRemoverFilter(result);
            return new TokenStreamComponents(in, result);
        }
    }

    /**
     * Shares the POI name chain, then adds a body pack filter chosen by useType.
     */
    public static class ItalianAdminAnalyzer extends Analyzer {
        AnalyzerUseType useType;

        public ItalianAdminAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            final Tokenizer in = new StandardTokenizer(Version.LUCENE_45, reader);
            TokenStream result = new LowerCaseFilter(Version.LUCENE_45, in);
            result = new ElisionFilter(result, DEFAULT_ARTICLES);
            result = AnalyzerUtil.getSnowballPorterFilterFactory("Italian").create(result);
            result = AnalyzerUtil.getICUFoldingFilter(result);
            // The comparison is by identity with Index. Query, null or any other value takes the
            // query branch.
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
    public static class ItalianAddressAnalyzer extends Analyzer {
        AnalyzerUseType useType;

        public ItalianAddressAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            // Splitting only at white space keeps apostrophes and punctuation inside tokens, so
            // "dell'arte," stays one token.
            final Tokenizer in = new WhitespaceTokenizer(Version.LUCENE_45, reader);
            // No elision runs here, so an article joined by an apostrophe stays part of the token.
            TokenStream result = new LowerCaseFilter(Version.LUCENE_45, in);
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
