/*
 * Builds the French analyzer chains and wires them into the index-time and query-time
 * EntityAnalyzer objects held by one eagerly created instance. The constructor makes one
 * admin-body and one POI-name analyzer and passes both to both EntityAnalyzer objects. The admin
 * and address analyzers are built once per AnalyzerUseType, so only their body pack filter
 * differs. Each nested analyzer assembles its chain in createComponents, which Lucene calls when
 * it needs a new token stream; the tokenizer given as source is the one fed new input, and the
 * last filter is what callers read.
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
 * Holds the French index-time and query-time EntityAnalyzer pair, built once when the class is first
 * loaded.
 */
public class FrenchEntityAnalyzer extends QueryIndexAnalyzer {
    /**
     * Articles and particles that ElisionFilter strips before an apostrophe, e.g. "l'avenue" becomes "avenue".
     * Matching ignores case.
     */
    public static final CharArraySet DEFAULT_ARTICLES = CharArraySet.unmodifiableSet(
            new CharArraySet(Version.LUCENE_45, Arrays.asList("l", "m", "t", "qu", "n", "s", "j", "d", "c", "jusqu", "quoiqu", "lorsqu", "puisqu"), true));

    /**
     * Static fields initialize in textual order, so DEFAULT_ARTICLES is already set when this
     * runs; the JVM does this once, and every getInstance caller gets this same object.
     */
    private static FrenchEntityAnalyzer instance = new FrenchEntityAnalyzer();

    public static FrenchEntityAnalyzer getInstance() {
        return instance;
    }

    /**
     * The admin body and POI name analyzers are shared by index and query; the admin and address
     * analyzers differ by the body pack filter of their use type.
     */
    private FrenchEntityAnalyzer() {
        // One object of each of these goes into both EntityAnalyzer objects, so editing either
        // chain changes indexing and querying at the same time.
        Analyzer adminBodyAnalyzer = new FrenchAdminBodyAnalyzer();
        Analyzer poiNameAnalyzer = new FrenchPoiNameAnalyzer();

        Analyzer adminAnalyzer = new FrenchAdminAnalyzer(AnalyzerUseType.Index);
        Analyzer addressAnalyzer = new FrenchAddressAnalyzer(AnalyzerUseType.Index);
        // Fills the inherited field; both calls pass admin, admin body, POI name and address in
        // that order.
        indexAnalyzer = new EntityAnalyzer(adminAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, addressAnalyzer);

        // The local variables are reused, so from here on the index-time analyzers are reachable
        // only through indexAnalyzer.
        adminAnalyzer = new FrenchAdminAnalyzer(AnalyzerUseType.Query);
        addressAnalyzer = new FrenchAddressAnalyzer(AnalyzerUseType.Query);
        queryAnalyzer = new EntityAnalyzer(adminAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, addressAnalyzer);
    }

    /**
     * Standard tokens, lower-cased and stemmed; folding runs after the stemmer, so the stemmer
     * sees the accented forms.
     */
    public static class FrenchPoiNameAnalyzer extends Analyzer {

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            final Tokenizer in = new StandardTokenizer(Version.LUCENE_45, reader);
            TokenStream result = new LowerCaseFilter(Version.LUCENE_45, in);
            // Elision runs before the stemmer, so "l'avenue" reaches it as "avenue"; because the
            // set ignores case, this match does not depend on the lowercasing above.
            result = new ElisionFilter(result, DEFAULT_ARTICLES);
            // A new factory is made each time a chain is built; lowercasing comes first because
            // Snowball stemmers expect lower-case input.
            result = AnalyzerUtil.getSnowballPorterFilterFactory("French").create(result);
            result = AnalyzerUtil.getICUFoldingFilter(result);
            return new TokenStreamComponents(in, result);
        }
    }

    public static class FrenchAdminBodyAnalyzer extends Analyzer {

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            final Tokenizer in = new StandardTokenizer(Version.LUCENE_45, reader);
            TokenStream result = new LowerCaseFilter(Version.LUCENE_45, in);
            result = new ElisionFilter(result, DEFAULT_ARTICLES);
            result = AnalyzerUtil.getSnowballPorterFilterFactory("French").create(result);
            result = AnalyzerUtil.getICUFoldingFilter(result);
            // The query pack filter is used even for indexing, since this single object serves
            // both EntityAnalyzer objects.
            result = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(result);
            // Punctuation is removed after packing, so the pack filter still sees it; the admin
            // and address chains have no such step.
            result = new PuncRemoverFilter(result);
            return new TokenStreamComponents(in, result);
        }
    }

    public static class FrenchAdminAnalyzer extends Analyzer {
        /**
         * Set once by the constructor and read on every createComponents call, so it decides the
         * pack filter of each chain this analyzer builds.
         */
        AnalyzerUseType useType;

        public FrenchAdminAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            final Tokenizer in = new StandardTokenizer(Version.LUCENE_45, reader);
            TokenStream result = new LowerCaseFilter(Version.LUCENE_45, in);
            result = new ElisionFilter(result, DEFAULT_ARTICLES);
            result = AnalyzerUtil.getSnowballPorterFilterFactory("French").create(result);
            result = AnalyzerUtil.getICUFoldingFilter(result);
            // Only Index selects the index pack filter; Query and null both take the else branch.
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
    public static class FrenchAddressAnalyzer extends Analyzer {
        AnalyzerUseType useType;

        public FrenchAddressAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            // Splitting only at white space keeps "l'avenue" or "12-14" as one token, and as no
            // ElisionFilter follows, the article is not stripped from "l'avenue" here.
            final Tokenizer in = new WhitespaceTokenizer(Version.LUCENE_45, reader);
            TokenStream result = new LowerCaseFilter(Version.LUCENE_45, in);
            result = AnalyzerUtil.getICUFoldingFilter(result);
            // Same use-type split as the admin analyzer: anything but Index, null included, gets
            // the query pack filter.
            if (AnalyzerUseType.Index == useType) {
                result = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(result);
            } else {
                result = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(result);
            }
            return new TokenStreamComponents(in, result);
        }
    }
}
