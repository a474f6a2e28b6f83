package com.fenvovel.onboard.commons.analyzers;

import com.fenvovel.onboard.commons.datatypes.Language;
import com.fenvovel.onboard.commons.analyzers.tokenizers.CosePreprocessTokenizer;

import java.io.Reader;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.miscellaneous.ASCIIFoldingFilter;
import org.apache.lucene.util.Version;

/**
 * Analyzer of the POI name word grams in the given languages: the name is preprocessed as place
 * names are (the ampersand becomes the ampersand words of the languages, punctuation becomes
 * space, number words become numbers), split into words, folded to ASCII and lower-cased.
 */
public class WordGramAnalyzer extends Analyzer
{
    private final Set<Language> languages;

    public WordGramAnalyzer(Set<Language> languages)
    {
        this.languages = new HashSet<Language>(languages);
    }

    @Override
    protected TokenStreamComponents createComponents(String fieldName, Reader reader)
    {
        Tokenizer source = new CosePreprocessTokenizer(reader, languages);
        TokenStream filter = new ASCIIFoldingFilter(source);
        filter = new LowerCaseFilter(Version.LUCENE_45, filter);
        return new TokenStreamComponents(source, filter);
    }
}
