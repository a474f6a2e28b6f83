/*
 * Runs the basic ampersand, punctuation and lowercasing step for a language set, then hands its
 * output to Text2NumberAdapter.translate with the same languages to turn number words into
 * numbers.
 */
package com.fenvovel.onboard.commons.analyzers.preprocess;

import com.fenvovel.commons.analyzers.number.Text2NumberAdapter;
import com.fenvovel.onboard.commons.datatypes.Language;

import java.util.Set;

/**
 * Basic preprocessing followed by translating number words to numbers.
 */
public class CosePreprocessor extends CosePreprocessorBasic{

    @Override
    public String preprocess(String s,Set<Language> languages) {
        return Text2NumberAdapter.translate(super.preprocess(s, languages), languages);
    }
    
}
