/*
 * Builds the token chain for street-body text in a given ACLanguage. It matches PoiAnalyzer up to
 * ICU folding, then adds KnowledgeFilter before Word2NumberFilter and puts StreetBodyFilter last,
 * all given the same language.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onebox.parser.analyzer.KnowledgeFilter;
import com.fenvovel.onebox.parser.analyzer.SpecialCharTokenizerFactory;
import com.fenvovel.onebox.parser.analyzer.StreetBodyFilter;
import com.fenvovel.onebox.parser.analyzer.Word2NumberFilter;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.icu.ICUFoldingFilter;
import org.apache.lucene.util.Version;

public class StreetBodyAnalyzer  extends  Analyzer {
    private ACLanguage lang;

    public StreetBodyAnalyzer(ACLanguage lang){
        this.lang=lang;
    }
    @Override
    protected TokenStreamComponents createComponents(String s, Reader reader) {
        // The tokenizer stays the source of the components, so a reused analyzer resets it with
        // the next reader while the filters wrap it in order.
        Tokenizer tokenizer =new SpecialCharTokenizerFactory(CommonAnalyzer.EMPTY_ARGS).create(reader);

        TokenStream tokenStream= new LowerCaseFilter(Version.LUCENE_45, tokenizer);
        tokenStream= new ICUFoldingFilter(tokenStream);
        // Filter order matters: KnowledgeFilter gets folded lowercase tokens, its output feeds
        // Word2NumberFilter, and that output in turn feeds StreetBodyFilter. Reordering these
        // lines changes which tokens each filter sees.
        tokenStream= new KnowledgeFilter(tokenStream,this.lang);
        tokenStream=new Word2NumberFilter(tokenStream,this.lang);
        tokenStream=new StreetBodyFilter(tokenStream,this.lang);

        return new TokenStreamComponents(tokenizer,tokenStream);
    }
}
