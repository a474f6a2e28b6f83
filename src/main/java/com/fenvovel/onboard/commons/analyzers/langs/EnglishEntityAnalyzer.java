/*
 * Builds the English entity analysis chains as a single shared instance that is created eagerly.
 * The private constructor makes four Lucene analyzers, one per role, and passes them in admin,
 * admin-body, POI-name, address order to two EntityAnalyzer objects stored in indexAnalyzer and
 * queryAnalyzer. The POI-name and admin-body analyzers are shared by both sides. The admin and
 * address analyzers are built once per AnalyzerUseType, so indexed text ends in the body-pack
 * index filter and query text ends in the body-pack query filter. Every nested chain lowercases
 * and ASCII-folds its tokens; the chains differ in their tokenizer and trailing filters.
 */
package com.fenvovel.onboard.commons.analyzers.langs;

import com.fenvovel.address.common.analyzer.filter.BodyPackIndexFilterFactory;
import com.fenvovel.address.common.analyzer.filter.BodyPackQueryFilterFactory;
import com.fenvovel.address.common.analyzer.filter.USBodyPostFilterFactory;
import com.fenvovel.onboard.commons.datatypes.Language;
import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.commons.analyzers.tokenizers.CosePreprocessTokenizer;

import java.io.Reader;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.en.KStemFilter;
import org.apache.lucene.analysis.miscellaneous.ASCIIFoldingFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

public class EnglishEntityAnalyzer extends QueryIndexAnalyzer {

    /**
     * Created during class initialisation, so the constructor and every nested analyzer it builds
     * have already run by the time getInstance can return.
     */
    private static EnglishEntityAnalyzer instance = new EnglishEntityAnalyzer();

    public static EnglishEntityAnalyzer getInstance() {
        return instance;
    }

    /**
     * Private, so getInstance is the only access. One admin-body object and one POI-name object go
     * into both EntityAnalyzer instances, because their chains read no use type. Only the admin
     * and address analyzers are duplicated.
     */
    private EnglishEntityAnalyzer() {
        EnglishAdminBodyAnalyzer adminBodyAnalyzer = new EnglishAdminBodyAnalyzer();
        EnglishPoiNameAnalyzer poiNameAnalyzer = new EnglishPoiNameAnalyzer();
        EnglishAddressAnalyzer indexAddressAnalyzer = new EnglishAddressAnalyzer(AnalyzerUseType.Index);
        EnglishAdminAnalyzer indexAdminAnalyzer = new EnglishAdminAnalyzer(AnalyzerUseType.Index);
        indexAnalyzer = new EntityAnalyzer(indexAdminAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, indexAddressAnalyzer);

        EnglishAddressAnalyzer queryAddressAnalyzer = new EnglishAddressAnalyzer(AnalyzerUseType.Query);
        EnglishAdminAnalyzer queryAdminAnalyzer = new EnglishAdminAnalyzer(AnalyzerUseType.Query);
        queryAnalyzer = new EntityAnalyzer(queryAdminAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, queryAddressAnalyzer);
    }

    public static class EnglishPoiNameAnalyzer extends Analyzer {

        @Override
        protected TokenStreamComponents createComponents(String fieldName,
                                                         Reader reader) {
            // The preprocessing tokenizer gets a set holding only Language.ENGLISH. Folding and
            // lowercasing then act on its output, e.g. "Café" becomes "Cafe" and then "cafe".
            Tokenizer source = new CosePreprocessTokenizer(reader, new HashSet<Language>(Arrays.asList(Language.ENGLISH)));
            TokenStream filter = new ASCIIFoldingFilter(source);
            filter = new LowerCaseFilter(Version.LUCENE_45, filter);
            // KStem runs last, after folding and lowercasing, so with the flag on, "Stations" is
            // reduced through "stations" to "station".
            if (POI_NEED_STEMMING)
                filter = new KStemFilter(filter);
            return new TokenStreamComponents(source, filter);
        }

    }

    /**
     * One instance serves both EntityAnalyzer objects, so indexed and queried admin bodies always
     * pass through the same query-side body-pack filter and come out as identical tokens.
     */
    public static class EnglishAdminBodyAnalyzer extends Analyzer {
        @Override
        protected TokenStreamComponents createComponents(String fieldName,
                                                         Reader reader) {
            // StandardTokenizer splits on Unicode word boundaries and drops punctuation, so "St.
            // Louis" yields "St" and "Louis" before lowercasing.
            Tokenizer source = new StandardTokenizer(Version.LUCENE_45, reader);
            TokenStream filter = new LowerCaseFilter(Version.LUCENE_45, source);
            filter = new ASCIIFoldingFilter(filter);

            filter = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(filter);
            return new TokenStreamComponents(source, filter);
        }
    }

    public static class EnglishAdminAnalyzer extends Analyzer {

        /**
         * Any value other than Index, null included, selects the query-side body-pack filter in
         * createComponents.
         */
        AnalyzerUseType useType;

        public EnglishAdminAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String fieldName,
                                                         Reader reader) {
            Tokenizer source = new StandardTokenizer(Version.LUCENE_45, reader);
            TokenStream filter = new LowerCaseFilter(Version.LUCENE_45, source);
            filter = new ASCIIFoldingFilter(filter);
            // US-specific body post filter
            filter = new USBodyPostFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(filter);

            // The body-pack filter runs after lowercasing, folding and the US post filter, so it
            // sees normalised tokens. The index and query variants of this analyzer differ only in
            // this step.
            if (AnalyzerUseType.Index == useType)
                filter = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(filter);
            else
                filter = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(filter);

            return new TokenStreamComponents(source, filter);
        }
    }

    /**
     * Same chain as EnglishAdminAnalyzer except for the tokenizer, which splits on whitespace
     * only.
     */
    public static class EnglishAddressAnalyzer extends Analyzer {

        AnalyzerUseType useType;

        public EnglishAddressAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String fieldName,
                                                         Reader reader) {
            // WhitespaceTokenizer keeps punctuation inside tokens, so "12-14 Main St." yields
            // "12-14", "Main" and "St.". StandardTokenizer would instead split "12-14" and drop
            // the period.
            Tokenizer source = new WhitespaceTokenizer(Version.LUCENE_45, reader);
            TokenStream filter = new LowerCaseFilter(Version.LUCENE_45, source);
            filter = new ASCIIFoldingFilter(filter);
            // US-specific body post filter
            filter = new USBodyPostFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(filter);

            if (AnalyzerUseType.Index == useType)
                filter = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(filter);
            else
                filter = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(filter);

            return new TokenStreamComponents(source, filter);
        }
    }
}
