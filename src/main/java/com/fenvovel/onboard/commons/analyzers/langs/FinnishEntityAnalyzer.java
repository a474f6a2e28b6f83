/*
 * Builds the Finnish entity analysis chains as a single shared instance that is created eagerly.
 * The constructor passes admin, admin-body, POI-name and address analyzers, in that order, to two
 * EntityAnalyzer objects held in indexAnalyzer and queryAnalyzer. The admin-body and POI-name
 * analyzers are shared, while the admin and address analyzers exist once per AnalyzerUseType.
 * Every chain lowercases, then applies FinnishLightStemFilter, then wraps the result in the
 * folding filter from AnalyzerUtil, so the stemmer always sees tokens before folding. Index and
 * query chains differ only in which body-pack filter ends them.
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
import org.apache.lucene.analysis.fi.FinnishLightStemFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

public class FinnishEntityAnalyzer extends QueryIndexAnalyzer {

    /**
     * Initialised with the class, so all chains below are constructed before the first getInstance
     * call returns.
     */
    private static FinnishEntityAnalyzer instance = new FinnishEntityAnalyzer();

    public static FinnishEntityAnalyzer getInstance() {
        return instance;
    }

    /**
     * Private, so callers must go through getInstance. Two admin analyzers and two address
     * analyzers are built because their last filter depends on the use type each one is given.
     */
    private FinnishEntityAnalyzer() {
        FinnishAdminBodyAnalyzer adminBodyAnalyzer = new FinnishAdminBodyAnalyzer();
        FinnishPoiNameAnalyzer poiNameAnalyzer = new FinnishPoiNameAnalyzer();
        FinnishAddressAnalyzer indexAddressAnalyzer = new FinnishAddressAnalyzer(AnalyzerUseType.Index);
        FinnishAdminAnalyzer indexAdminAnalyzer = new FinnishAdminAnalyzer(AnalyzerUseType.Index);
        indexAnalyzer = new EntityAnalyzer(indexAdminAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, indexAddressAnalyzer);

        FinnishAddressAnalyzer queryAddressAnalyzer = new FinnishAddressAnalyzer(AnalyzerUseType.Query);
        FinnishAdminAnalyzer queryAdminAnalyzer = new FinnishAdminAnalyzer(AnalyzerUseType.Query);
        queryAnalyzer = new EntityAnalyzer(queryAdminAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, queryAddressAnalyzer);
    }

    public static class FinnishPoiNameAnalyzer extends Analyzer {

        @Override
        protected TokenStreamComponents createComponents(String fieldName,
                                                         Reader reader) {
            // StandardTokenizer splits at word boundaries and drops punctuation, so "Helsingin
            // asema." gives "Helsingin" and "asema" before lowercasing.
            Tokenizer source = new StandardTokenizer(Version.LUCENE_45, reader);

            TokenStream filter = new LowerCaseFilter(Version.LUCENE_45, source);
            // The stemmer is applied first and the folding filter wraps it, so stemming works on
            // the lowercased Finnish letters such as ä and ö before the folding step receives the
            // tokens.
            filter = AnalyzerUtil.getICUFoldingFilter(new FinnishLightStemFilter(filter));

            return new TokenStreamComponents(source, filter);
        }

    }

    /**
     * A single instance goes into both EntityAnalyzer objects, so indexed and queried admin bodies
     * take the same query-side body-pack filter and PuncRemoverFilter.
     */
    public static class FinnishAdminBodyAnalyzer extends Analyzer {
        @Override
        protected TokenStreamComponents createComponents(String fieldName,
                                                         Reader reader) {
            Tokenizer source = new StandardTokenizer(Version.LUCENE_45, reader);

            TokenStream filter = new LowerCaseFilter(Version.LUCENE_45, source);
            filter = AnalyzerUtil.getICUFoldingFilter(new FinnishLightStemFilter(filter));
            filter = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(filter);

            // PuncRemoverFilter is the last stage, so it works on the tokens that the body-pack
            // query filter emits.
            filter = new PuncRemoverFilter(filter);
            return new TokenStreamComponents(source, filter);
        }
    }

    public static class FinnishAdminAnalyzer extends Analyzer {

        /**
         * Anything but Index, null included, sends tokens through the query-side body-pack filter.
         */
        AnalyzerUseType useType;

        public FinnishAdminAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String fieldName,
                                                         Reader reader) {
            Tokenizer source = new StandardTokenizer(Version.LUCENE_45, reader);
            TokenStream filter = new LowerCaseFilter(Version.LUCENE_45, source);
            filter = AnalyzerUtil.getICUFoldingFilter(new FinnishLightStemFilter(filter));

            // The body-pack filter comes last, after lowercasing, stemming and folding. It is the
            // only step where the index and query admin chains differ.
            if (AnalyzerUseType.Index == useType)
                filter = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(filter);
            else
                filter = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(filter);

            return new TokenStreamComponents(source, filter);
        }
    }

    public static class FinnishAddressAnalyzer extends Analyzer {

        AnalyzerUseType useType;

        public FinnishAddressAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String fieldName,
                                                         Reader reader) {
            // WhitespaceTokenizer leaves punctuation inside tokens, so a house number like "12-14"
            // stays one token. It is still stemmed and folded like the other Finnish chains.
            Tokenizer source = new WhitespaceTokenizer(Version.LUCENE_45, reader);
            TokenStream filter = new LowerCaseFilter(Version.LUCENE_45, source);
            filter = AnalyzerUtil.getICUFoldingFilter(new FinnishLightStemFilter(filter));

            if (AnalyzerUseType.Index == useType)
                filter = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(filter);
            else
                filter = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(filter);

            return new TokenStreamComponents(source, filter);
        }
    }
}
