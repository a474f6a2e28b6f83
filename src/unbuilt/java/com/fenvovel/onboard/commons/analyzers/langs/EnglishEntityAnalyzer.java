/*
 * Builds the English pair of entity analyzers, one EntityAnalyzer for indexing and one for
 * querying, behind a single instance created when the class loads. These chains fold with
 * ASCIIFoldingFilter rather than ICU folding, and only POI names are stemmed, using KStem. In the
 * admin and address chains, the filter from USBodyPostFilterFactory runs before the body-pack
 * filter. The admin-body and POI-name analyzers are shared by both groups, while the admin and
 * address analyzers are built once per AnalyzerUseType.
 */
package com.fenvovel.onboard.commons.analyzers.langs;

import com.fenvovel.address.common.analyzer.filter.BodyPackIndexFilterFactory;
import com.fenvovel.address.common.analyzer.filter.BodyPackQueryFilterFactory;
import com.fenvovel.address.common.analyzer.filter.USBodyPostFilterFactory;
import com.fenvovel.onboard.commons.datatypes.Language;
import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.commons.analyzers.tokenizers.CosePreprocessTokenizer;

import java.io.Reader;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.en.KStemFilter;
import org.apache.lucene.analysis.miscellaneous.ASCIIFoldingFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

public class EnglishEntityAnalyzer extends QueryIndexAnalyzer 
{
	/**
	 * Initialized with the class, so getInstance needs no lazy setup and always returns this
	 * object.
	 */
	private static EnglishEntityAnalyzer instance = new EnglishEntityAnalyzer();

	public static EnglishEntityAnalyzer getInstance()
	{
		return instance;
	}

    /**
     * Fills the inherited indexAnalyzer and queryAnalyzer fields; the address analyzer is created
     * before the admin analyzer, but neither depends on the other.
     */
    private EnglishEntityAnalyzer() 
    {
    	// Shared by the index and query groups, since its chain has no use-type branch.
    	EnglishAdminBodyAnalyzer adminBodyAnalyzer = new EnglishAdminBodyAnalyzer();

     	EnglishPoiNameAnalyzer poiNameAnalyzer = new EnglishPoiNameAnalyzer();

     	
     	EnglishAddressAnalyzer indexAddressAnalyzer = new EnglishAddressAnalyzer(AnalyzerUseType.Index);
     	EnglishAdminAnalyzer indexAdminAnalyzer = new EnglishAdminAnalyzer(AnalyzerUseType.Index);
     	// The arguments follow EntityAnalyzer's order (admin, admin body, POI name, street)
     	// whatever order the locals were created in.
     	indexAnalyzer = new EntityAnalyzer(indexAdminAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, indexAddressAnalyzer);
     	
     	EnglishAddressAnalyzer queryAddressAnalyzer = new EnglishAddressAnalyzer(AnalyzerUseType.Query);
     	EnglishAdminAnalyzer queryAdminAnalyzer = new EnglishAdminAnalyzer(AnalyzerUseType.Query);
     	queryAnalyzer = new EntityAnalyzer(queryAdminAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, queryAddressAnalyzer);
    }

    /**
     * POI names pass through CosePreprocessTokenizer, ASCII folding, lowercasing and KStem
     * stemming; this is the only English chain with a stemmer.
     */
    public static class EnglishPoiNameAnalyzer extends Analyzer {
        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            // The tokenizer receives a set holding only Language.ENGLISH, and a new set is built
            // on each createComponents call.
            final CosePreprocessTokenizer tokenizer = new CosePreprocessTokenizer(reader,  new HashSet<Language>(Arrays.asList(Language.ENGLISH)));
            // Here folding comes before lowercasing, the reverse of the admin and address chains
            // below.
            ASCIIFoldingFilter asciiFilter = new ASCIIFoldingFilter(tokenizer);
            LowerCaseFilter lowerCase = new LowerCaseFilter(Version.LUCENE_45, asciiFilter);
            // KStemFilter expects lowercase input, so LowerCaseFilter must stay ahead of it.
            KStemFilter kstemTokens = new KStemFilter(lowerCase);
            // The tokenizer is registered as the source so Lucene can reset it for reuse;
            // kstemTokens is the output stream.
            TokenStreamComponents components = new TokenStreamComponents(tokenizer,kstemTokens);
            return components;
        }
    }

    /**
     * Admin bodies are lowercased and ASCII-folded but not stemmed, and they always end in the
     * query body-pack filter, even when indexed.
     */
    public static class EnglishAdminBodyAnalyzer extends Analyzer {

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            final StandardTokenizer tokenizer = new StandardTokenizer(Version.LUCENE_45, reader);
            LowerCaseFilter lowerCase = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
            ASCIIFoldingFilter asciiFilter = new ASCIIFoldingFilter(lowerCase);
            TokenStream bodyPackTokens = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(asciiFilter);
            TokenStreamComponents components = new TokenStreamComponents(tokenizer,bodyPackTokens);
            return components;
        }
    }

    /**
     * Admin names use standard tokens, lowercasing and ASCII folding, then
     * USBodyPostFilterFactory's filter, then a body-pack filter chosen by useType.
     */
    public static class EnglishAdminAnalyzer extends Analyzer {
        AnalyzerUseType useType;
    	public EnglishAdminAnalyzer(AnalyzerUseType useType)
    	{
    		this.useType = useType;
    	}

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            final StandardTokenizer tokenizer = new StandardTokenizer(Version.LUCENE_45, reader);
            LowerCaseFilter lowerCase = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
            ASCIIFoldingFilter asciiFilter = new ASCIIFoldingFilter(lowerCase);
            // This filter wraps the folded stream, and the body-pack filter below wraps its
            // output, so it always runs first.
            TokenStream usBodyPackTokens = new USBodyPostFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(asciiFilter);

            TokenStream bodyPackTokens = null;
	                // Index alone selects the index factory; every other useType, null included,
	                // selects the query factory.
	                if (AnalyzerUseType.Index == useType)
	                	bodyPackTokens = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(usBodyPackTokens);
	                else
		                    bodyPackTokens = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(usBodyPackTokens);



            TokenStreamComponents components = new TokenStreamComponents(tokenizer,bodyPackTokens);
            return components;
        }
    }
    
    /**
     * Same chain as the admin analyzer except for the tokenizer.
     */
    public static class EnglishAddressAnalyzer extends Analyzer {
        AnalyzerUseType useType;
    	public EnglishAddressAnalyzer(AnalyzerUseType useType)
    	{
    		this.useType = useType;
    	}


        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            // Splitting on whitespace alone keeps punctuation inside tokens: "5th Ave." gives
            // "5th" and "ave." after lowercasing, where StandardTokenizer would have dropped the
            // period.
            final WhitespaceTokenizer tokenizer = new WhitespaceTokenizer(Version.LUCENE_45, reader);
            LowerCaseFilter lowerCase = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
            ASCIIFoldingFilter asciiFilter = new ASCIIFoldingFilter(lowerCase);

            // The same filter order as the admin chain; unchanged tokens from here reach the
            // body-pack filter.
            TokenStream usBodyPackTokens = new USBodyPostFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(asciiFilter);


	                TokenStream bodyPackTokens = null;
	                if (AnalyzerUseType.Index == useType)
	                	bodyPackTokens = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(usBodyPackTokens);
	                else
						bodyPackTokens = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(usBodyPackTokens);



            TokenStreamComponents components = new TokenStreamComponents(tokenizer,bodyPackTokens);
            return components;
        }
    }
}
