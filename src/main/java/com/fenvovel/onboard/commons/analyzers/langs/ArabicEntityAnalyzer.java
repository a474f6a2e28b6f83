/*
 * Builds the Arabic pair of entity analyzers and keeps it as one eagerly created singleton. The
 * private constructor assembles an index-side and a query-side EntityAnalyzer from four per-field
 * analyzers. The admin-body and POI-name analyzers are single objects shared by both sides, while
 * the admin and address analyzers are built twice, once per AnalyzerUseType. Each per-field chain
 * runs a tokenizer, Arabic normalization and Arabic stemming, then either ICU folding or a
 * body-pack filter.
 */
package com.fenvovel.onboard.commons.analyzers.langs;

import com.fenvovel.address.common.analyzer.filter.BodyPackIndexFilterFactory;
import com.fenvovel.address.common.analyzer.filter.BodyPackQueryFilterFactory;
import com.fenvovel.onboard.commons.datatypes.Language;
import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.commons.analyzers.AnalyzerUtil;
import com.fenvovel.onboard.commons.analyzers.tokenizers.CosePreprocessTokenizer;

import java.io.Reader;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.ar.ArabicNormalizationFilter;
import org.apache.lucene.analysis.ar.ArabicStemFilter;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

/**
 * Class to annotate and analyzer arabic entity data
 *
 */
public class ArabicEntityAnalyzer extends QueryIndexAnalyzer {

    /**
     * Created during class initialization, and the constructor is private, so getInstance always
     * returns this one object.
     */
    private static ArabicEntityAnalyzer instance = new ArabicEntityAnalyzer();

    public static ArabicEntityAnalyzer getInstance() {
        return instance;
    }

    private ArabicEntityAnalyzer() {

        // Each of these is built once and handed to both EntityAnalyzers, so index and query text
        // for these fields pass through identical chains. The admin-body chain uses the query-side
        // body-pack filter whichever side it serves.
        Analyzer adminBodyAnalyzer = new ArabicAdminBodyAnalyzer();
        Analyzer poiNameAnalyzer = new ArabicPoiNameAnalyzer();

        Analyzer addressAnalyzer = new ArabicAddressAnalyzer(AnalyzerUseType.Index);
        Analyzer adminAnalyzer = new ArabicAdminAnalyzer(AnalyzerUseType.Index);
        indexAnalyzer = new EntityAnalyzer(adminAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, addressAnalyzer);

        // The locals are reassigned only after indexAnalyzer has captured the Index-type objects,
        // so the query side gets its own Query-type instances and the index side is left
        // unchanged.
        addressAnalyzer = new ArabicAddressAnalyzer(AnalyzerUseType.Query);
        adminAnalyzer = new ArabicAdminAnalyzer(AnalyzerUseType.Query);
        queryAnalyzer = new EntityAnalyzer(adminAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, addressAnalyzer);
    }


    public static class ArabicPoiNameAnalyzer extends Analyzer {

        @Override
        protected TokenStreamComponents createComponents(String s, Reader reader) {
            // Unlike the other Arabic chains, the POI name chain starts from the project
            // tokenizer, given a set holding only Language.ENGLISH. It ends with ICU folding
            // instead of a body-pack filter.
            final Tokenizer in = new CosePreprocessTokenizer(reader, new HashSet<Language>(Arrays.asList(Language.ENGLISH)));
            // Normalization runs before stemming, so spelling variants of a letter are unified
            // before ArabicStemFilter strips affixes and end in the same stem.
            TokenStream result = new ArabicNormalizationFilter(in);
            result = new ArabicStemFilter(result);
            //unicode folding
            result = AnalyzerUtil.getICUFoldingFilter(result);
            return new TokenStreamComponents(in, result);
        }
    }

    public static class ArabicAdminBodyAnalyzer extends Analyzer {

        @Override
        protected TokenStreamComponents createComponents(String s, Reader reader) {
            final Tokenizer in = new StandardTokenizer(Version.LUCENE_45, reader);
            TokenStream result = new ArabicNormalizationFilter(in);
            result = new ArabicStemFilter(result);
            //bodyPackfilter
            result = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(result);
            return new TokenStreamComponents(in, result);
        }
    }

    public static class ArabicAdminAnalyzer extends Analyzer {
        /**
         * Read when createComponents builds a chain. Index selects the index body-pack factory,
         * and any other value gets the query one.
         */
        AnalyzerUseType useType;

        public ArabicAdminAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String s, Reader reader) {
            final Tokenizer in = new StandardTokenizer(Version.LUCENE_45, reader);
            TokenStream result = new ArabicNormalizationFilter(in);
            result = new ArabicStemFilter(result);
            //bodyPackfilter
            if (AnalyzerUseType.Index == useType) {
                result = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(result);
            } else {
                result = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(result);
            }
            return new TokenStreamComponents(in, result);
        }
    }

    public static class ArabicAddressAnalyzer extends Analyzer {
        AnalyzerUseType useType;

        public ArabicAddressAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String s, Reader reader) {
            // Splitting only on whitespace keeps punctuation inside address tokens, whereas the
            // admin chains use StandardTokenizer.
            final Tokenizer in = new WhitespaceTokenizer(Version.LUCENE_45, reader);
            TokenStream result = new ArabicNormalizationFilter(in);
            result = new ArabicStemFilter(result);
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
