/*
 * Default chain for contextual-model terms; the factory uses it for every language except Korean,
 * and the language-specific subclasses replace it. The special-character tokenizer splits the
 * text, which is then lower-cased, ICU-folded, and passed through KnowledgeFilter and
 * Word2NumberFilter for the analyzer's language. When the running region is KR, KRDoorNumberFilter
 * is added as the last step.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.analyzers.AnalyzerUtil;
import com.fenvovel.onebox.parser.analyzer.KnowledgeFilter;
import com.fenvovel.onebox.parser.analyzer.SpecialCharTokenizerFactory;
import com.fenvovel.onebox.parser.analyzer.Word2NumberFilter;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.util.Version;

/**
 *
 * Analyze address for core contextual-model terms.
 *
 */
public class ModelAnalyzer extends Analyzer {
    
    
    /**
     * Read by subclasses when they build their own chains.
     */
    protected ACLanguage lang;
    
    public ModelAnalyzer(ACLanguage lang) {
        this.lang = lang;
    }

    @Override
    protected TokenStreamComponents createComponents(String fieldName,
    		Reader reader) {
        final Tokenizer source = new SpecialCharTokenizerFactory(
        		CommonAnalyzer.EMPTY_ARGS).create(reader);
        
        TokenStream filter1 = AnalyzerUtil.getICUFoldingFilter(new LowerCaseFilter(
        		Version.LUCENE_45, source));
        TokenStream filter2 = new KnowledgeFilter(filter1, lang);

        TokenFilter filter3 = new Word2NumberFilter(filter2, lang);
        
        TokenFilter filter4 = null;
        // The region is checked each time components are built, not when the analyzer is
        // constructed.
        if(Region.is(Region.KR)){
        	filter4 = new KRDoorNumberFilter(filter3);
        }
        
        // Consumers read the last filter in the chain, so the KR filter, when present, becomes the
        // output in place of filter3.
        return new TokenStreamComponents(source,
        		filter4 != null ? filter4: filter3);
          
    }

}
