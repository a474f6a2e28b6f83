/*
 * Builds three Lucene analyzer chains that share one country setting: model, street-body and POI.
 * Each chain splits text with the special-character tokenizer, lowercases and ICU-folds the
 * tokens, then applies filters from factories that each receive the country list under the
 * "country" key. The analyzers are inner classes, so they read the enclosing object's country list
 * when components are built, and the getters hand back the instances made in the constructor.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

import com.fenvovel.onboard.commons.analyzers.AnalyzerUtil;
import com.fenvovel.onebox.parser.analyzer.KnowledgeFilterFactory;
import com.fenvovel.onebox.parser.analyzer.SpecialCharTokenizerFactory;
import com.fenvovel.onebox.parser.analyzer.StreetBodyFilterFactory;
import com.fenvovel.onebox.parser.analyzer.Word2NumberFilterFactory;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.util.Version;

public class ModelEntityAnalyzer {
    /**
     * Country list handed to every filter factory under the "country" key; the inner analyzers
     * read it through the enclosing instance.
     */
    private String countryList;
    private ModelAnalyzer modelAnalyzer;
    private StreetBodyAnalyzer stBodyAnalyzer;
    private PoiAnalyzer poiAnalyzer;
    private static final String COUNTRY = "country";

    /**
     * Protected, so instances come from subclasses or this package; one analyzer of each kind is
     * made here and reused by the getters.
     */
    protected ModelEntityAnalyzer(String countryList) {
        this.countryList = countryList;
        modelAnalyzer = new ModelAnalyzer();
        stBodyAnalyzer = new StreetBodyAnalyzer();
        poiAnalyzer = new PoiAnalyzer();
    }

    public Analyzer getModelAnalyzer() {
        return modelAnalyzer;
    }

    public Analyzer getStreetBodyAnalyzer() {
        return stBodyAnalyzer;
    }

    public Analyzer getPoiAnalyzer() {
        return poiAnalyzer;
    }

    /**
     * Shortest chain: after lowercasing and folding, only the word-to-number filter runs, with no
     * knowledge or street-body step.
     */
    public class PoiAnalyzer extends Analyzer {

        @Override
        protected TokenStreamComponents createComponents(final String fieldName, final Reader reader) {

            // A fresh map per call, so filters built for one component set never share a map with
            // another.
            Map<String, String> attributes = new HashMap<>();
            attributes.put(COUNTRY, countryList);

            // Kept in its own variable because TokenStreamComponents needs the tokenizer as its
            // source so Lucene can give it a new reader when components are reused.
            final Tokenizer specialCharTokenizer = new SpecialCharTokenizerFactory(CommonAnalyzer.EMPTY_ARGS).create(reader);

            TokenStream result = AnalyzerUtil.getICUFoldingFilter(new LowerCaseFilter(Version.LUCENE_45, specialCharTokenizer));
            result = new Word2NumberFilterFactory(attributes).create(result);

            return new TokenStreamComponents(specialCharTokenizer, result);
        }
    }

    /**
     * Same front as the model chain, with the street-body filter added last so it sees tokens
     * already passed through the knowledge and word-to-number filters.
     */
    public class StreetBodyAnalyzer extends Analyzer {

        @Override
        protected TokenStreamComponents createComponents(final String fieldName, final Reader reader) {
            Map<String, String> attributes = new HashMap<>();
            attributes.put(COUNTRY, countryList);

            final Tokenizer specialCharTokenizer = new SpecialCharTokenizerFactory(CommonAnalyzer.EMPTY_ARGS).create(reader);

            TokenStream result = AnalyzerUtil.getICUFoldingFilter(new LowerCaseFilter(Version.LUCENE_45, specialCharTokenizer));
            result = new KnowledgeFilterFactory(attributes).create(result);
            result = new Word2NumberFilterFactory(attributes).create(result);

            result = new StreetBodyFilterFactory(attributes).create(result);

            return new TokenStreamComponents(specialCharTokenizer, result);
        }
    }


    /**
     * Builds its map after the tokenizer, unlike the other two, but runs the same order: tokenize,
     * lowercase, fold, knowledge filter, word-to-number.
     */
    public class ModelAnalyzer extends Analyzer {

        @Override
        protected TokenStreamComponents createComponents(final String fieldName, final Reader reader) {

            final Tokenizer specialCharTokenizer = new SpecialCharTokenizerFactory(CommonAnalyzer.EMPTY_ARGS).create(reader);
            TokenStream result = AnalyzerUtil.getICUFoldingFilter(new LowerCaseFilter(Version.LUCENE_45, specialCharTokenizer));

            Map<String, String> attributes = new HashMap<>();
            attributes.put(COUNTRY, countryList);

            result = new KnowledgeFilterFactory(attributes).create(result);
            result = new Word2NumberFilterFactory(attributes).create(result);
            return new TokenStreamComponents(specialCharTokenizer, result);
        }

    }


}
