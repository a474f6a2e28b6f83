/*
 * Builds the Dutch entity analysis chains as a single shared instance that is created eagerly. The
 * constructor gives admin, admin-body, POI-name and address analyzers, in that order, to two
 * EntityAnalyzer objects kept in indexAnalyzer and queryAnalyzer. The admin-body and POI-name
 * analyzers are shared by both, while the admin and address analyzers exist once per
 * AnalyzerUseType. The POI-name, admin-body and admin chains lowercase, run the stemmer from
 * AnalyzerUtil's snowball-porter factory for "Dutch", then fold. The address chain only lowercases
 * and folds before its use-type-dependent body-pack filter.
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

public class DutchEntityAnalyzer extends QueryIndexAnalyzer {

    /**
     * Built during class initialisation and never reassigned, so every getInstance call shares
     * this object and its chains.
     */
    private static DutchEntityAnalyzer instance = new DutchEntityAnalyzer();

    public static DutchEntityAnalyzer getInstance() {
        return instance;
    }

    /**
     * Private, so getInstance is the only entry point. Each createComponents method below asks
     * AnalyzerUtil for a fresh "Dutch" stemmer factory rather than sharing one built here.
     */
    private DutchEntityAnalyzer() {
        DutchAdminBodyAnalyzer adminBodyAnalyzer = new DutchAdminBodyAnalyzer();
        DutchPoiNameAnalyzer poiNameAnalyzer = new DutchPoiNameAnalyzer();
        DutchAdminAnalyzer indexAdminAnalyzer = new DutchAdminAnalyzer(AnalyzerUseType.Index);
        DutchAddressAnalyzer indexAddressAnalyzer = new DutchAddressAnalyzer(AnalyzerUseType.Index);
        indexAnalyzer = new EntityAnalyzer(indexAdminAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, indexAddressAnalyzer);

        DutchAdminAnalyzer queryAdminAnalyzer = new DutchAdminAnalyzer(AnalyzerUseType.Query);
        DutchAddressAnalyzer queryAddressAnalyzer = new DutchAddressAnalyzer(AnalyzerUseType.Query);
        queryAnalyzer = new EntityAnalyzer(queryAdminAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, queryAddressAnalyzer);
    }

    public static class DutchPoiNameAnalyzer extends Analyzer {
        @Override
        protected TokenStreamComponents createComponents(String field,
                                                         Reader reader) {
            Tokenizer source = new StandardTokenizer(Version.LUCENE_45, reader);

            TokenStream filter = new LowerCaseFilter(Version.LUCENE_45, source);
            // Folding wraps the stemmed stream, so the Dutch stemmer works on lowercased tokens
            // that have not yet been folded.
            filter = AnalyzerUtil.getICUFoldingFilter(AnalyzerUtil.getSnowballPorterFilterFactory("Dutch").create(filter));

            return new TokenStreamComponents(source, filter);
        }

    }

    public static class DutchAdminBodyAnalyzer extends Analyzer {
        @Override
        protected TokenStreamComponents createComponents(String field,
                                                         Reader reader) {
            // StandardTokenizer splits on word boundaries and discards punctuation, so "Den Haag,"
            // yields "Den" and "Haag".
            Tokenizer source = new StandardTokenizer(Version.LUCENE_45, reader);

            TokenStream filter = new LowerCaseFilter(Version.LUCENE_45, source);
            filter = AnalyzerUtil.getICUFoldingFilter(AnalyzerUtil.getSnowballPorterFilterFactory("Dutch").create(filter));
            // Both sides get the query-side body-pack filter because one instance is shared by
            // both EntityAnalyzer objects. PuncRemoverFilter then runs on that filter's output.
            filter = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(filter);

            filter = new PuncRemoverFilter(filter);
            return new TokenStreamComponents(source, filter);
        }
    }

    public static class DutchAdminAnalyzer extends Analyzer {

        /**
         * Only Index selects the index-side body-pack filter; any other value, null included,
         * falls to the query side.
         */
        AnalyzerUseType useType;

        public DutchAdminAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String field,
                                                         Reader reader) {
            Tokenizer source = new StandardTokenizer(Version.LUCENE_45, reader);

            TokenStream filter = new LowerCaseFilter(Version.LUCENE_45, source);
            filter = AnalyzerUtil.getICUFoldingFilter(AnalyzerUtil.getSnowballPorterFilterFactory("Dutch").create(filter));

            // The last filter is the single difference between the index and query admin chains.
            if (AnalyzerUseType.Index == useType)
                filter = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(filter);
            else
                filter = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(filter);

            return new TokenStreamComponents(source, filter);
        }
    }

    public static class DutchAddressAnalyzer extends Analyzer {
        AnalyzerUseType useType;

        public DutchAddressAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String field,
                                                         Reader reader) {
            // WhitespaceTokenizer keeps punctuation within tokens, so "10-12" or "2e" remain
            // single tokens.
            Tokenizer source = new WhitespaceTokenizer(Version.LUCENE_45, reader);

            TokenStream filter = new LowerCaseFilter(Version.LUCENE_45, source);
            // No stemmer runs here, in contrast to the other Dutch chains, so address tokens are
            // only lowercased and folded before the body-pack filter.
            filter = AnalyzerUtil.getICUFoldingFilter(filter);

            if (AnalyzerUseType.Index == useType)
                filter = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(filter);
            else
                filter = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(filter);

            return new TokenStreamComponents(source, filter);
        }
    }
}
