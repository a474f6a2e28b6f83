/*
 * Expands one query into a set of alternative strings. The preprocessors run in a fixed order,
 * each applied to every string produced so far, so later steps also see earlier rewrites, and the
 * input strings always stay in the result. The general path then adds plural-to-possessive
 * variants, article- and preposition-stripped variants and word-break splits. The fuzzy-command
 * path skips the special-character step, the possessive variants and the word-break splits.
 */
package com.fenvovel.onboard.search.places.queryunderstanding;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.analyzers.preprocess.CoSESpecialCharacterPreprocessor;
import com.fenvovel.onboard.commons.analyzers.preprocess.Preprocessor;
import com.fenvovel.onboard.commons.analyzers.preprocess.SynonymsPreprocessor;
import com.fenvovel.onboard.commons.analyzers.preprocess.Text2NumberPreprocessor;
import com.fenvovel.query.knowledge.address.preposition.WithinEntityPrepositionRepository;
import com.fenvovel.search.commons.language.LanguageConverter;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class QueryRewriter{
	/**
	 * Tokens dropped for every country by getArticleNormalizedQueries; the set lookup is
	 * case-sensitive, so "The" is kept.
	 */
	private static Set<String> COMMON_ARTICLE = new HashSet<String>(Arrays.asList("the","of"));

	/**
	 * Rewrite the query with different ways
	 * 
	 * @param content
	 *            the original queries
	 * @return the original and rewritten queries
	 */
	public static Set<String> commonRewrite(Collection<String> content) {
		return  commonRewrite(content,buildCommonProcessors(null));
	}

    public static Set<String> commonRewrite(Collection<String> content, Collection<ACCountry> countries)
    {
        return commonRewrite(content, buildCommonProcessors(countries));
    }

	
	/**
	 * Example with processors A then B on {q}: A adds what it returns for q, then B runs on both q
	 * and those outputs. New strings go into preRw first so that the set is not changed while it
	 * is being iterated.
	 */
	private static Set<String> commonRewrite(Collection<String> content, List<Preprocessor> processors) {
		Set<String> rewriters = new HashSet<String>(content);
		for (Preprocessor rewriter : processors) {
			Set<String> preRw = new HashSet<String>();
			for (String rw: rewriters){
				preRw.addAll(rewriter.preprocess(rw));
			}
			rewriters.addAll(preRw);
		}
		return rewriters;
	}
	
	/**
	 * Only a first token ending in "s" but not in "'s" yields a variant: "starbucks coffee"
	 * becomes "starbuck's coffee". Blank queries and queries whose first token does not qualify
	 * add nothing.
	 */
	public static Collection<String> getWordGramExpendedQueries(Collection<String> queries){
		Collection<String> result = new ArrayList<String>();
		for (String query:queries){
			StringBuffer sb = new StringBuffer();
			String[] tokens = StringUtils.split(query);
			if (tokens.length>0){
				String wordGramToken = tokens[0];
				if (wordGramToken.endsWith("s") && !wordGramToken.endsWith("'s")){
					sb.append(wordGramToken.substring(0, wordGramToken.length()-1)+"'s").append(" ");
					for (int i=1;i<tokens.length;i++){
						sb.append(tokens[i]).append(" ");
					}
					result.add(StringUtils.trim(sb.toString()));
				}
			}
		}
		return result;
	}
	
	/**
	 * For general query
	 */
	public static Collection<String> rewrite(String originalQuery, Collection<ACCountry> countries,Collection<String> poiNames) {
	    
        // The conversion happens before any rewriting, so every variant, including the word-break
        // ones, comes from the converted text.
        if (Region.is(Region.TW)) {
            //We convert query from simplified Chinese to traditional Chinese
            originalQuery = LanguageConverter.convertToTraditionalChinese(originalQuery); 
        }
        
		Set<String> rewrite_results = commonRewrite(Arrays.asList(originalQuery), buildCommonProcessors(countries));
		// Both steps read rewrite_results, so the possessive variants are also article-normalized.
		// The word-break splits are added last and are not normalized.
		rewrite_results.addAll(getWordGramExpendedQueries(rewrite_results));
		rewrite_results.addAll(getArticleNormalizedQueries(rewrite_results, countries,poiNames));
		rewrite_results.addAll(PlaceWordBreakSpellChecker.wordBreakRewrite(originalQuery));
		
		return rewrite_results;
	}
	public static Collection<String> rewriteForFuzzyCommand(String originalQuery, Collection<ACCountry> countries,Collection<String> poiNames){
	  //We firstly rewrite; we also remove common articles.
	  //We dont't expand plural nor remove redundancy.
	  
	  Set<String> rewrite_results = commonRewrite(Arrays.asList(originalQuery), buildFuzzyProcessors(countries));
	  rewrite_results.addAll(getArticleNormalizedQueries(rewrite_results, countries,poiNames));
	     
	  return rewrite_results;
	}
	
	/**
	 * Removes common articles, country-specific articles and within-POI prepositions from each query.
	 */
	public static Collection<String> getArticleNormalizedQueries(Collection<String> queries,Collection<ACCountry> countries,Collection<String> poiNames) {
		// With no countries, nothing is returned, not even the untouched queries, so the caller's
		// set gains no entries.
		if (CollectionUtils.isEmpty(countries))  {
			return Collections.emptyList();
		}
		
		Set<String> results = new LinkedHashSet<String>();
		for (String query:queries) {
			StringBuffer expendedBuffer = new StringBuffer();
			String[] tokens = org.apache.commons.lang.StringUtils.split(query);
			// Example: "the bank of america" loses "the" and "of" and becomes "bank america", as
			// long as no country-specific article or preposition list removes more.
			for (String token:tokens){
				if (COMMON_ARTICLE.contains(token)){
					continue;
				}
				boolean isArticle = false;
				for (ACCountry country:countries){
					if (KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name())
							.getArticleWordRoot(token)!=null) {
						isArticle = true;
						break;
					}
				}
				if (isArticle) continue; //We first remove article
				//remove prepositions
				boolean isPreposition = false;
				// Looped over for each token that is not an article, so poiNames must be non-null
				// whenever countries is non-empty.
				for (String s:poiNames){
					Set<String> prepositions = WithinEntityPrepositionRepository.getInstance().getWithinPOIPrepostion(s);
					if (prepositions.contains(token)){
						isPreposition=true;
						break;
					}
				}
				if (isPreposition) continue;
				expendedBuffer.append(token+" ");
			}
			
			// A query made only of removed tokens adds an empty string to the results.
			results.add(org.apache.commons.lang.StringUtils.trim(expendedBuffer.toString()));
		}
		return results;
	}
	
	/**
	 * The processors run in list order, so each one sees the outputs of those before it. A null
	 * countries value from the one-argument commonRewrite is passed to SynonymsPreprocessor as is.
	 */
	private static List<Preprocessor> buildCommonProcessors(Collection<ACCountry> countries){
	    List<Preprocessor> result = new ArrayList<>();
		result.add(new Text2NumberPreprocessor());		
		result.add(new SynonymsPreprocessor(countries));		
		result.add(new CoSESpecialCharacterPreprocessor());
		
		return result;
	}
  /**
   * Same chain as buildCommonProcessors, without CoSESpecialCharacterPreprocessor.
   */
  private static List<Preprocessor> buildFuzzyProcessors(Collection<ACCountry> countries){
    List<Preprocessor> result = new ArrayList<>();
    result.add(new Text2NumberPreprocessor());
    result.add(new SynonymsPreprocessor(countries));

    return result;
  }

}
