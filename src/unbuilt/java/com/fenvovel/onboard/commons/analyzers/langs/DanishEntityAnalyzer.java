/*
 * Builds the Danish entity analysis chains as a single shared instance that is created eagerly.
 * The constructor hands admin, admin-body, POI-name and address analyzers, in that order, to two
 * EntityAnalyzer objects stored in indexAnalyzer and queryAnalyzer. The admin-body and POI-name
 * instances are shared, while the admin and address analyzers are built once for Index and once
 * for Query. The POI-name, admin-body and admin chains lowercase, apply the stemmer that
 * AnalyzerUtil's snowball-porter factory gives for "Danish", then apply the AnalyzerUtil folding
 * filter. The address chain skips stemming.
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

public class DanishEntityAnalyzer extends QueryIndexAnalyzer {

    /**
     * Assigned only here during class initialisation, so getInstance always returns this one
     * object.
     */
    private static DanishEntityAnalyzer instance = new DanishEntityAnalyzer();

    public static DanishEntityAnalyzer getInstance() {
        return instance;
    }

    /**
     * Private, leaving getInstance as the only access. The stemmer factory is not created here;
     * each createComponents call requests its own from AnalyzerUtil.
     */
    private DanishEntityAnalyzer() {
        DanishAdminBodyAnalyzer adminBodyAnalyzer = new DanishAdminBodyAnalyzer();
        DanishPoiNameAnalyzer poiNameAnalyzer = new DanishPoiNameAnalyzer();
        DanishAdminAnalyzer indexAdminAnalyzer = new DanishAdminAnalyzer(AnalyzerUseType.Index);
        DanishAddressAnalyzer indexAddressAnalyzer = new DanishAddressAnalyzer(AnalyzerUseType.Index);
        indexAnalyzer = new EntityAnalyzer(indexAdminAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, indexAddressAnalyzer);

        DanishAdminAnalyzer queryAdminAnalyzer = new DanishAdminAnalyzer(AnalyzerUseType.Query);
        DanishAddressAnalyzer queryAddressAnalyzer = new DanishAddressAnalyzer(AnalyzerUseType.Query);
        queryAnalyzer = new EntityAnalyzer(queryAdminAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, queryAddressAnalyzer);
    }

    public static class DanishPoiNameAnalyzer extends Analyzer {
        @Override
        protected TokenStreamComponents createComponents(String field,
                                                         Reader reader) {
            Tokenizer source = new StandardTokenizer(Version.LUCENE_45, reader);

            TokenStream filter = new LowerCaseFilter(Version.LUCENE_45, source);
            // Stemming is applied before folding, so the stemmer receives lowercased tokens that
            // still carry their Danish letters.
            filter = AnalyzerUtil.getICUFoldingFilter(AnalyzerUtil.getSnowballPorterFilterFactory("Danish").create(filter));

            return new TokenStreamComponents(source, filter);
        }

    }

    public static class DanishAdminBodyAnalyzer extends Analyzer {
        @Override
        protected TokenStreamComponents createComponents(String field,
                                                         Reader reader) {
            // StandardTokenizer drops punctuation between words, e.g. "Nørre Allé," yields "Nørre"
            // and "Allé", which are then lowercased, stemmed and folded.
            Tokenizer source = new StandardTokenizer(Version.LUCENE_45, reader);

            TokenStream filter = new LowerCaseFilter(Version.LUCENE_45, source);
            filter = AnalyzerUtil.getICUFoldingFilter(AnalyzerUtil.getSnowballPorterFilterFactory("Danish").create(filter));
            // The query-side body-pack filter is used for both sides because this single instance
            // serves both EntityAnalyzer objects. PuncRemoverFilter then works on its output.
            filter = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(filter);

            filter = new PuncRemoverFilter(filter);
            return new TokenStreamComponents(source, filter);
        }
    }

    public static class DanishAdminAnalyzer extends Analyzer {

        /**
         * Any value other than Index, null included, picks the query-side body-pack filter.
         */
        AnalyzerUseType useType;

        public DanishAdminAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String field,
                                                         Reader reader) {
            Tokenizer source = new StandardTokenizer(Version.LUCENE_45, reader);

            TokenStream filter = new LowerCaseFilter(Version.LUCENE_45, source);
            filter = AnalyzerUtil.getICUFoldingFilter(AnalyzerUtil.getSnowballPorterFilterFactory("Danish").create(filter));

            // This is the only step that differs between the index and query admin chains;
            // everything before it is identical.
            if (AnalyzerUseType.Index == useType)
                filter = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(filter);
            else
                filter = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(filter);

            return new TokenStreamComponents(source, filter);
        }
    }

    public static class DanishAddressAnalyzer extends Analyzer {
        AnalyzerUseType useType;

        public DanishAddressAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String field,
                                                         Reader reader) {
            // Whitespace splitting keeps tokens such as "12A" or "3-5" intact instead of breaking
            // them at punctuation.
            Tokenizer source = new WhitespaceTokenizer(Version.LUCENE_45, reader);

            TokenStream filter = new LowerCaseFilter(Version.LUCENE_45, source);
            // Unlike the other Danish chains, this one has no stemmer before folding, so address
            // tokens reach the body-pack filter unstemmed.
            filter = AnalyzerUtil.getICUFoldingFilter(filter);

            if (AnalyzerUseType.Index == useType)
                filter = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(filter);
            else
                filter = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(filter);

            return new TokenStreamComponents(source, filter);
        }
    }
}
