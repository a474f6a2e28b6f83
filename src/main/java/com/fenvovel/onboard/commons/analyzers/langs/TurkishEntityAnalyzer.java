/*
 * Builds one shared pair of Turkish entity analyzers, one for indexing and one for queries, each
 * an EntityAnalyzer made from an admin, an admin-body, a POI-name and an address analyzer. The
 * body and POI-name analyzers are the same instances in both pairs. The admin and address
 * analyzers are built twice and differ only in whether the body pack index or query filter ends
 * their chain. Every chain applies Turkish lowercasing, then the Turkish filter from
 * AnalyzerUtil's Snowball Porter factory, then ICU folding, before any body-pack or punctuation
 * step.
 */
package com.fenvovel.onboard.commons.analyzers.langs;

import com.fenvovel.address.common.analyzer.filter.BodyPackIndexFilterFactory;
import com.fenvovel.address.common.analyzer.filter.BodyPackQueryFilterFactory;
import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.commons.analyzers.AnalyzerUtil;
import com.fenvovel.onboard.commons.analyzers.filters.PuncRemoverFilter;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.icu.ICUFoldingFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.tr.TurkishLowerCaseFilter;
import org.apache.lucene.util.Version;

/**
 * This analyzer is used for turkish language.
 */
public class TurkishEntityAnalyzer extends QueryIndexAnalyzer{
    
    /**
     * Created eagerly when the class loads; the constructor is private, so getInstance is the only
     * way to reach the analyzers.
     */
    private static TurkishEntityAnalyzer instance = new TurkishEntityAnalyzer();

    public static TurkishEntityAnalyzer getInstance() {
        return instance;
    }

    /**
     * Fills the inherited indexAnalyzer and queryAnalyzer fields; the argument order admin, body,
     * POI name, address is the same in both EntityAnalyzer calls and must stay so.
     */
    private TurkishEntityAnalyzer() {
        TurkishAdminBodyAnalyzer bodyAnalyzer = new TurkishAdminBodyAnalyzer();
        TurkishPoiNameAnalyzer poiNameAnalyzer = new TurkishPoiNameAnalyzer();
        TurkishAddressAnalyzer indexAddressAnalyzer = new TurkishAddressAnalyzer(AnalyzerUseType.Index);
        TurkishAdminAnalyzer indexAdminAnalyzer = new TurkishAdminAnalyzer(AnalyzerUseType.Index);
        indexAnalyzer = new EntityAnalyzer(indexAdminAnalyzer,bodyAnalyzer,poiNameAnalyzer,indexAddressAnalyzer);
        TurkishAddressAnalyzer queryAddressAnalyzer = new TurkishAddressAnalyzer(AnalyzerUseType.Query);
        TurkishAdminAnalyzer queryAdminAnalyzer = new TurkishAdminAnalyzer(AnalyzerUseType.Query);
        queryAnalyzer = new EntityAnalyzer(queryAdminAnalyzer,bodyAnalyzer,poiNameAnalyzer,queryAddressAnalyzer);
    }
    
    /**
     * The POI-name chain stops after ICU folding, with no body-pack or punctuation step, so index
     * and query text are treated alike.
     */
    public static class TurkishPoiNameAnalyzer extends Analyzer {
        @Override
        protected TokenStreamComponents createComponents(String fieldName, final Reader reader) {
            final StandardTokenizer src = new StandardTokenizer(Version.LUCENE_45, reader);
            TurkishLowerCaseFilter lowFilter = new TurkishLowerCaseFilter(src);
            TokenFilter stopFilter = AnalyzerUtil.getSnowballPorterFilterFactory("Turkish").create(lowFilter);
            // Folding comes after the Snowball filter, so that filter still sees the Turkish
            // letters before they are folded.
            ICUFoldingFilter foldingFilter = new ICUFoldingFilter(stopFilter);
            return new TokenStreamComponents(src,foldingFilter);
        }
    }

    /**
     * Analyzer for the admin body, using the body pack query filter and removing punctuation.
     */
    public static class TurkishAdminBodyAnalyzer extends Analyzer {
        @Override
        protected TokenStreamComponents createComponents(String fieldName, final Reader reader) {
            final StandardTokenizer src = new StandardTokenizer(Version.LUCENE_45, reader);
            TurkishLowerCaseFilter lowFilter = new TurkishLowerCaseFilter(src);
            TokenFilter stopFilter = AnalyzerUtil.getSnowballPorterFilterFactory("Turkish").create(lowFilter);
            ICUFoldingFilter foldingFilter = new ICUFoldingFilter(stopFilter);
            // The query factory is used even when indexing, because this single analyzer instance
            // serves both the index and the query EntityAnalyzer.
            TokenStream bodyPackIndexFilter = (new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS)).create(foldingFilter);
            // Punctuation is removed only after the body pack filter, so that filter still sees
            // tokens with their punctuation.
            PuncRemoverFilter puncRemoverFilter = new PuncRemoverFilter(bodyPackIndexFilter);
            return new TokenStreamComponents(src, puncRemoverFilter);
        }
    }

    /**
     * Analyzer for admin names, using the body pack index or query filter depending on the use type.
     */
    public static class TurkishAdminAnalyzer extends Analyzer {
        /**
         * Picks the body pack filter at component creation; any value other than Index, including
         * null, gets the query filter.
         */
        AnalyzerUseType useType;
        public TurkishAdminAnalyzer(AnalyzerUseType useType){
            this.useType = useType;
        }
        @Override
        protected TokenStreamComponents createComponents(String fieldName, final Reader reader) {
            final StandardTokenizer src = new StandardTokenizer(Version.LUCENE_45, reader);
            TurkishLowerCaseFilter lowFilter = new TurkishLowerCaseFilter(src);
            TokenFilter stopFilter = AnalyzerUtil.getSnowballPorterFilterFactory("Turkish").create(lowFilter);
            ICUFoldingFilter foldingFilter = new ICUFoldingFilter(stopFilter);
            TokenStream bodyPackIndexFilter;
            if(AnalyzerUseType.Index == useType){
                bodyPackIndexFilter = (new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS)).create(foldingFilter);
            }else{
                bodyPackIndexFilter = (new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS)).create(foldingFilter);
            }
            return new TokenStreamComponents(src, bodyPackIndexFilter);
        }
    }

    /**
     * Analyzer for addresses; tokenizes on whitespace and uses the body pack index or query filter depending on the use type.
     */
    public static class TurkishAddressAnalyzer extends Analyzer {
        AnalyzerUseType useType;
        public TurkishAddressAnalyzer(AnalyzerUseType useType){
            this.useType = useType;
        }
        @Override
        protected TokenStreamComponents createComponents(final String fieldName, final Reader reader) {
            // Splits only on whitespace, so a token such as a hyphenated name stays whole here,
            // where StandardTokenizer would split it at the hyphen.
            final WhitespaceTokenizer src = new WhitespaceTokenizer(Version.LUCENE_45, reader);
            TurkishLowerCaseFilter lowFilter = new TurkishLowerCaseFilter(src);
            TokenFilter stopFilter = AnalyzerUtil.getSnowballPorterFilterFactory("Turkish").create(lowFilter);
            ICUFoldingFilter foldingFilter = new ICUFoldingFilter(stopFilter);
            TokenStream bodyPackIndexFilter;
            if(AnalyzerUseType.Index == useType){
                bodyPackIndexFilter = (new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS)).create(foldingFilter);
            }else{
                bodyPackIndexFilter = (new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS)).create(foldingFilter);
            }
            return new TokenStreamComponents(src, bodyPackIndexFilter);
        }
    }
}
