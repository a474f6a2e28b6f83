/*
 * Builds the Greek analyzer chains and wires them into the index-time and query-time
 * EntityAnalyzer objects of one eagerly created instance. The admin-body and POI-name analyzers
 * are single objects shared by both EntityAnalyzer objects. The admin and address analyzers are
 * built once per AnalyzerUseType and differ only in the body pack filter. Every chain lowercases
 * with GreekLowerCaseFilter, which also strips Greek accents and turns final sigma into σ, and all
 * chains but the address one then apply GreekStemFilter.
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
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.el.GreekLowerCaseFilter;
import org.apache.lucene.analysis.el.GreekStemFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

/**
 * Holds the Greek index-time and query-time EntityAnalyzer pair, built once when the class is first
 * loaded.
 */
public class GreekEntityAnalyzer extends QueryIndexAnalyzer {
    /**
     * Created once during class initialization; getInstance hands every caller this same object.
     */
    private static GreekEntityAnalyzer instance = new GreekEntityAnalyzer();

    public static GreekEntityAnalyzer getInstance() {
        return instance;
    }

    /**
     * The admin body and POI name analyzers are shared by index and query; the admin and address
     * analyzers differ by the body pack filter of their use type.
     */
    private GreekEntityAnalyzer() {
        // These two objects go into both EntityAnalyzer objects, so a change to either chain
        // alters indexing and querying together.
        Analyzer adminBodyAnalyzer = new GreekAdminBodyAnalyzer();
        Analyzer poiNameAnalyzer = new GreekPoiNameAnalyzer();

        Analyzer adminAnalyzer = new GreekAdminAnalyzer(AnalyzerUseType.Index);
        Analyzer addressAnalyzer = new GreekAddressAnalyzer(AnalyzerUseType.Index);
        indexAnalyzer = new EntityAnalyzer(adminAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, addressAnalyzer);

        // The locals are reused, so the index-time analyzers stay reachable only through
        // indexAnalyzer.
        adminAnalyzer = new GreekAdminAnalyzer(AnalyzerUseType.Query);
        addressAnalyzer = new GreekAddressAnalyzer(AnalyzerUseType.Query);
        queryAnalyzer = new EntityAnalyzer(adminAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, addressAnalyzer);
    }

    /**
     * Standard tokens, lower-cased and stemmed; folding runs after the stemmer, so the stemmer
     * sees the accented forms.
     */
    public static class GreekPoiNameAnalyzer extends Analyzer {

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            final Tokenizer in = new StandardTokenizer(Version.LUCENE_45, reader);
            // This must come before GreekStemFilter, which expects lower-cased, accent-free input
            // with final sigma folded; a plain LowerCaseFilter would leave the tonos on "Οδός".
            TokenStream result = new GreekLowerCaseFilter(Version.LUCENE_45, in);
            result = new GreekStemFilter(result);
            // Folding comes last, so it works on the stemmed terms rather than the raw words.
            result = AnalyzerUtil.getICUFoldingFilter(result);
            return new TokenStreamComponents(in, result);
        }
    }

    public static class GreekAdminBodyAnalyzer extends Analyzer {

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            final Tokenizer in = new StandardTokenizer(Version.LUCENE_45, reader);
            TokenStream result = new GreekLowerCaseFilter(Version.LUCENE_45, in);
            result = new GreekStemFilter(result);
            result = AnalyzerUtil.getICUFoldingFilter(result);
            // The query pack filter is used for indexing too, because this single object serves
            // both EntityAnalyzer objects.
            result = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(result);
            // Punctuation is dropped after packing, so the pack filter still sees it; the admin
            // and address chains lack this step.
            result = new PuncRemoverFilter(result);
            return new TokenStreamComponents(in, result);
        }
    }

    public static class GreekAdminAnalyzer extends Analyzer {
        /**
         * Set once by the constructor and read on each createComponents call, so it decides which
         * pack filter every chain built here gets.
         */
        AnalyzerUseType useType;

        public GreekAdminAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            final Tokenizer in = new StandardTokenizer(Version.LUCENE_45, reader);
            TokenStream result = new GreekLowerCaseFilter(Version.LUCENE_45, in);
            result = new GreekStemFilter(result);
            result = AnalyzerUtil.getICUFoldingFilter(result);
            // Only Index picks the index pack filter; Query and null both take the else branch.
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
    public static class GreekAddressAnalyzer extends Analyzer {
        AnalyzerUseType useType;

        public GreekAddressAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            // White-space splitting keeps tokens such as "12-14" whole, and no stemmer follows, so
            // house numbers and street words reach the pack filter changed only by lowercasing and
            // folding.
            final Tokenizer in = new WhitespaceTokenizer(Version.LUCENE_45, reader);
            // GreekLowerCaseFilter still strips accents here, so accented and unaccented spellings
            // of a Greek street name give the same token even before folding.
            TokenStream result = new GreekLowerCaseFilter(Version.LUCENE_45, in);
            result = AnalyzerUtil.getICUFoldingFilter(result);
            // Anything but Index, null included, gets the query pack filter.
            if (AnalyzerUseType.Index == useType) {
                result = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(result);
            } else {
                result = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(result);
            }
            return new TokenStreamComponents(in, result);
        }
    }
}
