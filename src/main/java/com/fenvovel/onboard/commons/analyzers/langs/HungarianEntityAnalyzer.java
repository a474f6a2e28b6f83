/*
 * Builds the Hungarian analyzer chains and wires them into the index-time and query-time
 * EntityAnalyzer objects of one eagerly created instance. The admin-body and POI-name analyzers
 * are single objects passed to both EntityAnalyzer objects. The admin and address analyzers are
 * built once per AnalyzerUseType, so their chains differ only in the body pack filter. The POI,
 * admin-body and admin chains split with StandardTokenizer, lowercase, apply the filter that
 * AnalyzerUtil's Snowball factory returns for "Hungarian", then ICU-fold; the address chain splits
 * at white space and skips that step.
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
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

/**
 * Holds the Hungarian index-time and query-time EntityAnalyzer pair, built once when the class is first
 * loaded.
 */
public class HungarianEntityAnalyzer extends QueryIndexAnalyzer {
    /**
     * Set during class initialization, so these analyzer objects are built once; getInstance
     * always returns this object.
     */
    private static HungarianEntityAnalyzer instance = new HungarianEntityAnalyzer();

    public static HungarianEntityAnalyzer getInstance() {
        return instance;
    }

    /**
     * The admin body and POI name analyzers are shared by index and query; the admin and address
     * analyzers differ by the body pack filter of their use type.
     */
    private HungarianEntityAnalyzer() {
        // Passing these same two objects to both EntityAnalyzer objects means a chain change here
        // affects indexing and querying together.
        Analyzer adminBodyAnalyzer = new HungarianAdminBodyAnalyzer();
        Analyzer poiNameAnalyzer = new HungarianPoiNameAnalyzer();

        Analyzer adminAnalyzer = new HungarianAdminAnalyzer(AnalyzerUseType.Index);
        Analyzer addressAnalyzer = new HungarianAddressAnalyzer(AnalyzerUseType.Index);
        indexAnalyzer = new EntityAnalyzer(adminAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, addressAnalyzer);

        // Reassigning the locals leaves the index-time admin and address analyzers reachable only
        // through indexAnalyzer.
        adminAnalyzer = new HungarianAdminAnalyzer(AnalyzerUseType.Query);
        addressAnalyzer = new HungarianAddressAnalyzer(AnalyzerUseType.Query);
        queryAnalyzer = new EntityAnalyzer(adminAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, addressAnalyzer);
    }

    /**
     * Standard tokens, lower-cased and stemmed; folding runs after the stemmer, so the stemmer
     * sees the accented forms.
     */
    public static class HungarianPoiNameAnalyzer extends Analyzer {

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            final Tokenizer in = new StandardTokenizer(Version.LUCENE_45, reader);
            // Lowercasing precedes the stemmer because Snowball stemmers expect lower-case input;
            // "Budapesti" would otherwise reach it capitalised.
            TokenStream result = new LowerCaseFilter(Version.LUCENE_45, in);
            // A new factory is created each time Lucene builds this chain, and create wraps the
            // lower-cased stream.
            result = AnalyzerUtil.getSnowballPorterFilterFactory("Hungarian").create(result);
            result = AnalyzerUtil.getICUFoldingFilter(result);
            return new TokenStreamComponents(in, result);
        }
    }

    public static class HungarianAdminBodyAnalyzer extends Analyzer {

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            final Tokenizer in = new StandardTokenizer(Version.LUCENE_45, reader);
            TokenStream result = new LowerCaseFilter(Version.LUCENE_45, in);
            result = AnalyzerUtil.getSnowballPorterFilterFactory("Hungarian").create(result);
            result = AnalyzerUtil.getICUFoldingFilter(result);
            // The query pack filter is applied even for indexing, because this one object serves
            // both EntityAnalyzer objects.
            result = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(result);
            // Punctuation removal follows packing, so the pack filter still sees punctuation; the
            // admin and address chains have no such step.
            result = new PuncRemoverFilter(result);
            return new TokenStreamComponents(in, result);
        }
    }

    public static class HungarianAdminAnalyzer extends Analyzer {
        /**
         * Set once by the constructor and read on each createComponents call, so it fixes the pack
         * filter of every chain this analyzer builds.
         */
        AnalyzerUseType useType;

        public HungarianAdminAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            final Tokenizer in = new StandardTokenizer(Version.LUCENE_45, reader);
            TokenStream result = new LowerCaseFilter(Version.LUCENE_45, in);
            result = AnalyzerUtil.getSnowballPorterFilterFactory("Hungarian").create(result);
            result = AnalyzerUtil.getICUFoldingFilter(result);
            // Only Index selects the index pack filter; Query and null both fall to the else
            // branch.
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
    public static class HungarianAddressAnalyzer extends Analyzer {
        AnalyzerUseType useType;

        public HungarianAddressAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            // With white-space splitting, "12/A" stays one token, and since no stemmer follows,
            // street words are only lower-cased and folded before packing.
            final Tokenizer in = new WhitespaceTokenizer(Version.LUCENE_45, reader);
            TokenStream result = new LowerCaseFilter(Version.LUCENE_45, in);
            result = AnalyzerUtil.getICUFoldingFilter(result);
            // As in the admin analyzer, any use type other than Index, null included, gets the
            // query pack filter.
            if (AnalyzerUseType.Index == useType) {
                result = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(result);
            } else {
                result = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(result);
            }
            return new TokenStreamComponents(in, result);
        }
    }
}
