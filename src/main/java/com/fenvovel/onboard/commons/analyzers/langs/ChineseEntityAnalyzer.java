/*
 * Builds the Chinese pair of entity analyzers as one eagerly created singleton and offers two
 * static factories for Chinese name analyzers. The constructor shares one admin-body analyzer and
 * one POI-name analyzer, taken from getChineseNameAnalyzer(false, true), between the index and
 * query EntityAnalyzers, and builds the admin and address analyzers once per AnalyzerUseType. The
 * current Region picks the segmenter dictionary and decides whether traditional-script filters are
 * added. The POI choice is fixed when the singleton is built, while the other chains check the
 * region each time their components are created.
 */
package com.fenvovel.onboard.commons.analyzers.langs;

import com.fenvovel.address.common.analyzer.tokenizer.BodyOnlyIndexTokenizerFactory;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.commons.analyzers.StupidChineseAnalyzer;
import com.fenvovel.onboard.commons.analyzers.filters.ChineseCityBodyFilterFactory;
import com.fenvovel.onboard.commons.analyzers.filters.ChineseTrimSpaceFilter;
import com.fenvovel.onboard.commons.analyzers.filters.PuncRemoverFilter;
import com.fenvovel.onboard.commons.analyzers.filters.TraditionalFilter;
import com.fenvovel.onboard.commons.analyzers.filters.TraditionalFilterFactory;
import com.fenvovel.onebox.parser.analyzer.unified.CNModelAnalyzer;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.KeywordTokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.util.Version;
import org.wltea.analyzer.dictionary.Dictionary;
import org.wltea.analyzer.dictionary.IKLanguage;
import org.wltea.analyzer.lucene.IKAnalyzer;

/**
 * Class to annotate and analyzer chinese entity data
 *
 */
public class ChineseEntityAnalyzer extends QueryIndexAnalyzer {

    private static ChineseEntityAnalyzer instance = new ChineseEntityAnalyzer();

    public static ChineseEntityAnalyzer getInstance() {
        return instance;
    }

    private ChineseEntityAnalyzer() {

        Analyzer adminBodyAnalyzer = new ChineseAdminBodyAnalyzer();
        // Asks for the finest segmentation with fallback enabled. Because the singleton is created
        // at class initialization, the region in effect at that moment fixes which name analyzer
        // it keeps.
        Analyzer poiNameAnalyzer = getChineseNameAnalyzer(false, true);

        Analyzer adminAnalyzer = new ChineseAdminAnalyzer(AnalyzerUseType.Index);
        Analyzer addressAnalyzer = new ChineseAddressAnalyzer(AnalyzerUseType.Index);
        indexAnalyzer = new EntityAnalyzer(adminAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, addressAnalyzer);

        adminAnalyzer = new ChineseAdminAnalyzer(AnalyzerUseType.Query);
        addressAnalyzer = new ChineseAddressAnalyzer(AnalyzerUseType.Query);
        queryAnalyzer = new EntityAnalyzer(adminAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, addressAnalyzer);
    }

    /**
     * get the analyzer for chinese name, not for model
     * @param useSmart use smart model for chinese analyzer, otherwise it's the finest model
     * @param autoFallback if the chinese dic not exist, should degrade to default analyzer
     * @return chinese name analyzer
     */
    public static Analyzer getChineseNameAnalyzer(boolean useSmart, boolean autoFallback){
        // Stays null for regions other than CN and TW, and is passed to Dictionary.isAvailable as
        // it is.
        IKLanguage ikLanguage = null;
        switch (Region.getCurrentRegion()){
            case CN:
                ikLanguage = IKLanguage.CHI;
                break;
            case TW:
                ikLanguage = IKLanguage.CHT;
                break;
            default:
                break;
        }

        // When the dictionary is unavailable, StupidChineseAnalyzer is returned and autoFallback
        // goes unused, since only IKAnalyzer receives it.
        if(Dictionary.isAvailable(ikLanguage)){
            return new IKAnalyzer(ikLanguage,useSmart,autoFallback);
        }else{
            return new StupidChineseAnalyzer(Version.LUCENE_45,useSmart);
        }
    }

    /**
     * get the analyzer for chinese name used by model
     * @param useSmart use smart model for chinese analyzer, otherwise it's the finest model
     * @param autoFallback if the chinese dic not exist, should degrade to default analyzer
     * @return chinese name analyzer
     */
    public static Analyzer getChineseNameAnalyzerForModel(boolean useSmart, boolean autoFallback){

        // In CN with the simplified dictionary, the shared CNModelAnalyzer instance is returned
        // and both arguments are ignored. TW needs the traditional dictionary to get IKAnalyzer.
        // Every other case, including CN without its dictionary, gets StupidChineseAnalyzer.
        if(Region.is(Region.CN) && Dictionary.isAvailable(IKLanguage.CHI)){
            return CNModelAnalyzer.getInstance();
        }else if(Region.is(Region.TW) && Dictionary.isAvailable(IKLanguage.CHT)){
            return new IKAnalyzer(IKLanguage.CHT,useSmart,autoFallback);
        }else{
            return new StupidChineseAnalyzer(Version.LUCENE_45,useSmart);
        }
    }

    public static class ChineseAdminBodyAnalyzer extends Analyzer {

        @Override
        protected TokenStreamComponents createComponents(String s, Reader reader) {
            // KeywordTokenizer emits the whole input as a single token, so lowercasing,
            // punctuation removal and the optional traditional filter all act on the complete
            // admin-body string.
            final Tokenizer in = new KeywordTokenizer(reader);
            TokenStream result = new LowerCaseFilter(Version.LUCENE_45, in);
            result = new PuncRemoverFilter(result);
            // The region is read each time components are built, not when the analyzer object is
            // constructed.
            if(Region.is(Region.TW)){
                //traditional filter if tw
                result = new TraditionalFilter(result);
            }

            return new TokenStreamComponents(in, result);
        }
    }

    public static class ChineseAdminAnalyzer extends Analyzer {
        AnalyzerUseType useType;

        public ChineseAdminAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String s, Reader reader) {
            // A fresh settings map is built on every call and handed to
            // BodyOnlyIndexTokenizerFactory, carrying the Lucene version together with the attr,
            // country and language entries.
            Map<String, String> language = new HashMap<String, String>();
            language.put("luceneMatchVersion", Version.LUCENE_45.toString());
            language.put("attr", "city");
            language.put("country", "chn");
            language.put("language", "chi");
            final Tokenizer in = new BodyOnlyIndexTokenizerFactory(language).create(reader);

            TokenStream result = new LowerCaseFilter(Version.LUCENE_45, in);
            // Runs on lowercased tokens with an empty argument map. In TW the traditional filter
            // is then added through its factory, again with a new empty map.
            result = new ChineseCityBodyFilterFactory(new HashMap<String, String>()).create(result);
            if(Region.is(Region.TW)){
                //traditional filter
                result = new TraditionalFilterFactory(new HashMap<String, String>()).create(result);
            }
            return new TokenStreamComponents(in, result);
        }
    }

    public static class ChineseAddressAnalyzer extends Analyzer {
        AnalyzerUseType useType;

        public ChineseAddressAnalyzer(AnalyzerUseType useType) {
            this.useType = useType;
        }

        @Override
        protected TokenStreamComponents createComponents(String s, Reader reader) {
            // As in the admin-body chain, the whole address is one token. ChineseTrimSpaceFilter
            // therefore works on that single lowercased string, and no body-pack filter follows.
            final Tokenizer in = new KeywordTokenizer(reader);
            TokenStream result = new LowerCaseFilter(Version.LUCENE_45, in);
            result = new ChineseTrimSpaceFilter(result);
            if(Region.is(Region.TW)){
                //traditional filter if tw
                result = new TraditionalFilter(result);
            }
            return new TokenStreamComponents(in, result);
        }
    }

}
