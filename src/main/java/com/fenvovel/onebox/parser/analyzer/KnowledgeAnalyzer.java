/*
 * Builds an analysis chain for the country list given at construction: SpecialCharTokenizer, then
 * lower-casing, then KnowledgeFilter. The field name argument is not used, and each call wires a
 * new chain.
 */
package com.fenvovel.onebox.parser.analyzer;

import com.fenvovel.address.common.datatype.ACCountry;

import java.io.Reader;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.util.Version;

public class KnowledgeAnalyzer extends Analyzer {

    private List<ACCountry> countryList;

    public KnowledgeAnalyzer(List<ACCountry> countryList){
        this.countryList = countryList;
    }

    @Override
    protected TokenStreamComponents createComponents(String s, Reader reader) {
        Tokenizer source = new SpecialCharTokenizer(Version.LUCENE_45, reader);
        // Lower-casing runs before KnowledgeFilter, which upper-cases each candidate itself before
        // testing door numbers.
        TokenStream tokenStream = new LowerCaseFilter(Version.LUCENE_45, source);
        return new Analyzer.TokenStreamComponents(source, new KnowledgeFilter(tokenStream, countryList));
    }
}
