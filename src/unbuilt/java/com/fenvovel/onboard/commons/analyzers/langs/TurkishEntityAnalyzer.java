/*
 * Builds one shared Turkish analyzer pair from four Lucene sub-analyzers. The index-side and
 * query-side EntityAnalyzer both get the same admin-body and POI-name analyzers. Each gets its own
 * admin and address analyzer, built for its use type. Every sub-analyzer lower-cases with Turkish
 * casing rules, applies the Turkish Snowball stemmer, then ICU folding. The use type decides
 * whether the index or query body-pack filter comes last. The admin-body analyzer always uses the
 * query filter followed by punctuation removal, and the address analyzer splits on whitespace only
 * and runs a dash filter before stemming.
 */
package com.fenvovel.onboard.commons.analyzers.langs;

import com.fenvovel.address.common.analyzer.filter.BodyPackIndexFilterFactory;
import com.fenvovel.address.common.analyzer.filter.BodyPackQueryFilterFactory;
import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.commons.analyzers.AnalyzerUtil;
import com.fenvovel.onboard.commons.analyzers.filters.PuncRemoverFilter;
import com.fenvovel.onboard.commons.analyzers.filters.TurkishDashSymbolFilter;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.tr.TurkishLowerCaseFilter;
import org.apache.lucene.util.Version;

/**
 * Entity Analyzer for Turkish
 *
 */

public class TurkishEntityAnalyzer extends QueryIndexAnalyzer {
    /**
     * Created eagerly when the class loads. Together with the private constructor, this makes
     * getInstance return the same object every time.
     */
    private static TurkishEntityAnalyzer instance = new TurkishEntityAnalyzer();

    public static TurkishEntityAnalyzer getInstance() {
        return instance;
    }

    private TurkishEntityAnalyzer() {
        // These two analyzers do not depend on the use type, so one instance of each is passed to
        // both the index and the query EntityAnalyzer.
        TurkishAdminBodyAnalyzer adminBodyAnalyzer = new TurkishAdminBodyAnalyzer();
        TurkishPoiNameAnalyzer poiNameAnalyzer = new TurkishPoiNameAnalyzer();
        TurkishAddressAnalyzer indexAddressAnalzyer = new TurkishAddressAnalyzer(AnalyzerUseType.Index);
        TurkishAdminAnalyzer indexAdminAnalyzer = new TurkishAdminAnalyzer(AnalyzerUseType.Index);
        indexAnalyzer = new EntityAnalyzer(indexAdminAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, indexAddressAnalzyer);

        TurkishAddressAnalyzer queryAddressAnalyzer = new TurkishAddressAnalyzer(AnalyzerUseType.Query);
        TurkishAdminAnalyzer queryAdminAnalyzer = new TurkishAdminAnalyzer(AnalyzerUseType.Query);
        queryAnalyzer = new EntityAnalyzer(queryAdminAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, queryAddressAnalyzer);
    }

    public static class TurkishPoiNameAnalyzer extends Analyzer {
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            final Tokenizer source = new StandardTokenizer(Version.LUCENE_45, reader);

            TokenStream tok = new TurkishLowerCaseFilter(source);
            // Stemming runs before ICU folding, so the Turkish stemmer still sees letters such as
            // ç, ş, ğ and ı before folding strips their diacritics.
            tok = AnalyzerUtil.<TokenStream>getICUFoldingFilter(AnalyzerUtil.getSnowballPorterFilterFactory("Turkish").create(tok));

            return new TokenStreamComponents(source, tok);
        }
    }

    public static class TurkishAdminBodyAnalyzer extends Analyzer {
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            final Tokenizer source = new StandardTokenizer(Version.LUCENE_45, reader);

            TokenStream tok = new TurkishLowerCaseFilter(source);
            tok = AnalyzerUtil.<TokenStream>getICUFoldingFilter(AnalyzerUtil.getSnowballPorterFilterFactory("Turkish").create(tok));
            // This analyzer uses the query-side body-pack filter for index and query alike, since
            // one instance serves both. Punctuation is removed last.
            tok = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(tok);
            tok = new PuncRemoverFilter(tok);

            return new TokenStreamComponents(source, tok);
        }
    }

    public static class TurkishAdminAnalyzer extends Analyzer {
        AnalyzerUseType useType;

        public TurkishAdminAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String s, Reader reader) {
            final Tokenizer source = new StandardTokenizer(Version.LUCENE_45, reader);
            TokenStream tok = new TurkishLowerCaseFilter(source);
            tok = AnalyzerUtil.<TokenStream>getICUFoldingFilter(AnalyzerUtil.getSnowballPorterFilterFactory("Turkish").create(tok));
            // Only Index selects the index filter. Any other value, including null, falls through
            // to the query filter.
            if (AnalyzerUseType.Index == useType) {
                tok = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(tok);
            } else {
                tok = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(tok);
            }
            return new TokenStreamComponents(source, tok);
        }
    }

    public static class TurkishAddressAnalyzer extends Analyzer {
        AnalyzerUseType useType;

        public TurkishAddressAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String s, Reader reader) {
            // A whitespace tokenizer keeps dashes and other punctuation inside tokens. That lets
            // TurkishDashSymbolFilter see them after lower-casing and before stemming.
            final Tokenizer source = new WhitespaceTokenizer(Version.LUCENE_45, reader);
            TokenStream tok = new TurkishLowerCaseFilter(source);
            tok = new TurkishDashSymbolFilter(tok);
            tok = AnalyzerUtil.<TokenStream>getICUFoldingFilter(AnalyzerUtil.getSnowballPorterFilterFactory("Turkish").create(tok));
            if (AnalyzerUseType.Index == useType) {
                tok = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(tok);
            } else {
                tok = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(tok);
            }
            return new TokenStreamComponents(source, tok);
        }
    }
}
