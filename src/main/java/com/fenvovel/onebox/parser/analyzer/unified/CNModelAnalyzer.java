/*
 * Singleton Chinese analysis chain: the IK tokenizer in Chinese mode feeds
 * ExtendedWord2NumberFilter, and its output goes through CNDoorNumberFilter. It replaces the
 * generic ModelAnalyzer chain entirely and uses the lang field that the base constructor sets to
 * CHINESE.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onebox.parser.analyzer.CNDoorNumberFilter;
import com.fenvovel.onebox.parser.analyzer.ExtendedWord2NumberFilter;

import java.io.Reader;

import org.wltea.analyzer.dictionary.Dictionary;
import org.wltea.analyzer.dictionary.IKLanguage;
import org.wltea.analyzer.lucene.IKTokenizer;

/**
 *
 * Analyze Chinese street address for core contextual-model terms.
 *
 */
public class CNModelAnalyzer extends ModelAnalyzer {
    
    private static CNModelAnalyzer instance = new CNModelAnalyzer();
    
    /**
     * Returns the shared instance.
     *
     * @return the singleton analyzer
     */
    public static CNModelAnalyzer getInstance() {
        return instance;
    }
    
    private CNModelAnalyzer() {
        super(ACLanguage.CHINESE);
    }
    
    @Override
	protected TokenStreamComponents createComponents(String fieldName,
			Reader reader) {
        // Checked each time components are built, so no chain is ever built while the Chinese IK
        // dictionary is unavailable.
        if(!Dictionary.isAvailable(IKLanguage.CHI)) {
            throw new IllegalStateException("IK dictionary inavailable");
        }
        
        IKTokenizer addrTkr1 = new IKTokenizer(reader, IKLanguage.CHI, true, false, false);
        
        ExtendedWord2NumberFilter addrFlt2 = new ExtendedWord2NumberFilter(addrTkr1, lang);
        
        CNDoorNumberFilter addrFlt3 = new CNDoorNumberFilter(addrFlt2);
        // The tokenizer is the source that receives each new reader when components are reused,
        // and the door-number filter is the stream that consumers read.
        return new TokenStreamComponents(addrTkr1, addrFlt3);
	}

}
