/*
 * Builds the shared Lucene 4.5 analyzers used for indexing and querying place, street and POI
 * names. Each analyzer is a nested Analyzer subclass made of a tokenizer plus an ordered chain of
 * filters. Most analyzers are created once in static fields and handed out by the static getters,
 * so every caller gets the same instance. Lucene analyzers keep their token-stream components per
 * thread, so this sharing is how the components get reused. The city and street getters instead
 * build a new analyzer on each call. The nested classes are public and can also be constructed
 * directly, and the Czech analyzers reuse EMPTY_ARGS.
 */
package com.fenvovel.onboard.commons.analyzers.langs;

import com.fenvovel.address.common.analyzer.filter.BodyPackQueryFilterFactory;
import com.fenvovel.onboard.commons.analyzers.AnalyzerUtil;
import com.fenvovel.onboard.commons.analyzers.ChineseCityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.ChineseStreetAnalyzer;
import com.fenvovel.onboard.commons.analyzers.ExactAnalyzer;
import com.fenvovel.onboard.commons.analyzers.filters.ChineseTrimSpaceFilter;
import com.fenvovel.onboard.commons.analyzers.filters.PuncRemoverFilter;
import com.fenvovel.onboard.commons.analyzers.filters.TraditionalFilter;
import com.fenvovel.onboard.commons.analyzers.filters.TraditionalFilterFactory;
import com.fenvovel.onboard.commons.analyzers.filters.UpperCaseFilter;
import com.fenvovel.onboard.commons.analyzers.filters.UpperCaseSplitFilter;
import com.fenvovel.onboard.commons.analyzers.filters.WordMergerFilter;
import com.fenvovel.onboard.commons.analyzers.tokenizers.CustomizedDefaultICUTokenizerConfig;
import com.fenvovel.query.knowledge.KnowledgeConfig;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.core.KeywordTokenizer;
import org.apache.lucene.analysis.core.LetterTokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.miscellaneous.ASCIIFoldingFilter;
import org.apache.lucene.analysis.ngram.NGramTokenFilter;
import org.apache.lucene.analysis.phonetic.DoubleMetaphoneFilterFactory;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

/**
 * provide common analyzers for different languages.
 */
public class CommonAnalyzer {

	/**
	 * Empty argument map handed to the filter factories in this class and in the Czech analyzers;
	 * it is one shared mutable map, so any entry put into it would reach every one of those
	 * factories.
	 */
	static Map<String, String> EMPTY_ARGS = new HashMap<>();

	// some know non language specific analyzers
	private static Analyzer lowerCaseAnalyzer = new LowercaseAnalyzer();
	private static Analyzer upperCaseAnalyzer = new UpperCaseAnalyzer();
	/**
	 * Lucene's whitespace analyzer splits only at whitespace and changes no case or characters, so
	 * "Main St." yields "Main" and "St.".
	 */
	private static Analyzer whiteSpaceAnalyzer = new WhitespaceAnalyzer(Version.LUCENE_45);
	private static Analyzer standardTokenizeAnalyzer = new StandardTokenizeAnalyzer();
	private static Analyzer taiwanStandardTokenizeAnalyzer = new TaiwanStandardTokenizeAnalyzer();
	private static Analyzer icuNormalizeAnalyzer = new ICUNormalizeAnalyzer();
	private static Analyzer chineseIcuNormalizeAnalyzer = new ChineseICUNormalizeAnalyzer();
	private static Analyzer taiwanICUNormalizeAnalyzer = new TaiwanICUNormalizeAnalyzer();
	private static Analyzer triGramAnalyzer = new TriGramAnalyzer();
	private static Analyzer phoneticAnalyzer = new PhoneticAnalzyer();

	// chinese entity analyzers
	private static Analyzer poiNameExactAnalyzer = new NameExactNormalizeAnalyzer();
	private static Analyzer poiNameWordGramAnalyzer = new POINameWordGramAnalyzer();

	private static Analyzer dynamicAdminBodyAnalyzer = new DynamicAdminBodyAnalyzer();
	private static Analyzer streetExactAnalyzer = new StreetExactAnalyzer();
	private static Analyzer taiwanStreetExactAnalyzer = new TaiwanStreetExactAnalyzer();
	private static Analyzer chineseStreetExactAnalyzer = new ChineseStreetExactAnalyzer();

	/**
	 * Emits the whole input as one unchanged token.
	 */
	private static Analyzer keywordAnalyzer = new KeywordAnalyzer();
	private static Analyzer chineseChainAnalyzer = new ExactAnalyzer();

	private static Analyzer gramAnalyzer = new GramAnalyzer();
	private static Analyzer pinyinAnalyzer = new PinyinAnalyzer();
	private static Analyzer gramICUmAnalyzer = new GramICUAnalyzer();

	// exposed API
	public static Analyzer getKeywordAnalyzer() {
		return keywordAnalyzer;
	}

	public static Analyzer getLowerCaseAnalyzer() {
		return lowerCaseAnalyzer;
	}

	public static Analyzer getUpperCaseAnalyzer() {
		return upperCaseAnalyzer;
	}

	public static Analyzer getStandardTokenizeAnalyzer() {
		return standardTokenizeAnalyzer;
	}

	public static Analyzer getTaiwanStandardTokenizeAnalyzer() {
		return taiwanStandardTokenizeAnalyzer;
	}

	public static Analyzer getGramAnalyzer() {
		return gramAnalyzer;
	}

	public static Analyzer getICUNormalizeAnalyzer() {
		return icuNormalizeAnalyzer;
	}

	public static Analyzer getGramICUAnalyzer() {
		return gramICUmAnalyzer;
	}

	public static Analyzer getChineseIcuNormalizeAnalyzer() {
		return chineseIcuNormalizeAnalyzer;
	}

	public static Analyzer getTaiwnIcuNormalizeAnalyzer() {
		return taiwanICUNormalizeAnalyzer;
	}

	public static Analyzer getWhiteSpaceAnalyzer() {
		return whiteSpaceAnalyzer;
	}

	public static Analyzer getTriGramAnalyzer() {
		return triGramAnalyzer;
	}

	public static Analyzer getPhoneticAnalyzer() {
		return phoneticAnalyzer;
	}

	public static Analyzer getPinyinAnalyzer() {
		return pinyinAnalyzer;

	}

	/**
	 * Unlike the other getters, this one and the street getter below build a new analyzer on every
	 * call, so each caller gets its own instance.
	 */
	public static Analyzer getChinesePoiCityAnalyzer() {
		return new ChineseCityAnalyzer();
	}

	public static Analyzer getChinesePoiStreetAnalyzer() {
		return new ChineseStreetAnalyzer();
	}

	public static Analyzer getPOINameExactNormalizeAnalyzer() {
		return poiNameExactAnalyzer;
	}

	public static Analyzer getChineseChainAnalyzer() {
		return chineseChainAnalyzer;
	}

	public static Analyzer getPOINameWordGramNormalizeAnalyzer() {
		return poiNameWordGramAnalyzer;
	}

	/**
	 * Returns the same instance as the POI name word-gram getter, so a change to
	 * POINameWordGramAnalyzer alters both.
	 */
	public static Analyzer getPOIAdminWordGramNormalizeAnalyzer() {
		return poiNameWordGramAnalyzer;
	}

	public static Analyzer getStreetExactAnalyzer() {
		return streetExactAnalyzer;
	}

	public static Analyzer getTaiwanStreetExactAnalyzer() {
		return taiwanStreetExactAnalyzer;
	}

	public static Analyzer getChineseStreetExactAnalyzer() {
		return chineseStreetExactAnalyzer;
	}

	public static Analyzer getDynamicAdminBodyAnalyzer() {
		return dynamicAdminBodyAnalyzer;
	}

	// internal implementation
	public static class PinyinAnalyzer extends Analyzer {

		@Override
		protected TokenStreamComponents createComponents( String fieldName, Reader reader ) {
			// LetterTokenizer breaks at every non-letter, so digits and punctuation never reach
			// the filters; "Bei-jing2" becomes "Bei" and "jing".
			Tokenizer source = new LetterTokenizer( Version.LUCENE_45, reader );
			// Splitting runs before lowercasing, so UpperCaseSplitFilter still receives the
			// original letter case.
			TokenFilter stream = new UpperCaseSplitFilter( source );
			stream = new LowerCaseFilter( Version.LUCENE_45, stream );
			return new TokenStreamComponents( source, stream );
		}
	}

	public static class ChineseStreetExactAnalyzer extends Analyzer {

		@Override
		protected TokenStreamComponents createComponents( String fieldName, Reader reader ) {
			// The whole street string becomes one token, so the result matches only as a complete
			// normalized value.
			Tokenizer source = new KeywordTokenizer( reader );
			TokenStream filter = new LowerCaseFilter( Version.LUCENE_45, source );
			// The normalizer filter wraps the lowercased stream first and the folding filter wraps
			// that, so folding sees already normalized text.
			filter = AnalyzerUtil.getICUFoldingFilter( AnalyzerUtil.getICUNormalizer2Filter( filter ) );
			// Space trimming comes last, after normalization and folding have changed the
			// characters.
			filter = new ChineseTrimSpaceFilter( filter );

			return new TokenStreamComponents( source, filter );
		}
	}

	public static class TaiwanStreetExactAnalyzer extends Analyzer {

		@Override
		protected TokenStreamComponents createComponents( String fieldName, Reader reader ) {
			Tokenizer source = new KeywordTokenizer( reader );
			TokenStream filter = new LowerCaseFilter( Version.LUCENE_45, source );
			filter = AnalyzerUtil.getICUFoldingFilter( AnalyzerUtil.getICUNormalizer2Filter( filter ) );
			// Differs from the Chinese street analyzer only in ending with TraditionalFilter
			// instead of space trimming.
			filter = new TraditionalFilter( filter );
			return new TokenStreamComponents( source, filter );
		}
	}

	public static class StreetExactAnalyzer extends Analyzer {

		@Override
		protected TokenStreamComponents createComponents( String fieldName, Reader reader ) {
			Tokenizer tokenizer = new KeywordTokenizer( reader );
			TokenStream filter = new LowerCaseFilter( Version.LUCENE_45, tokenizer );
			// Same chain as the two street analyzers above, without any final Chinese-specific
			// filter.
			filter = AnalyzerUtil.getICUFoldingFilter( AnalyzerUtil.getICUNormalizer2Filter( filter ) );
			return new TokenStreamComponents( tokenizer, filter );
		}
	}

	public static class DynamicAdminBodyAnalyzer extends Analyzer {

		@Override
		protected TokenStreamComponents createComponents( String fieldName, Reader reader ) {
			Tokenizer tokenizer = new StandardTokenizer( Version.LUCENE_45, reader );
			TokenStream filter = new LowerCaseFilter( Version.LUCENE_45, tokenizer );
			// Folding is applied here without the ICU normalizer filter used by the other folding
			// analyzers.
			filter = AnalyzerUtil.getICUFoldingFilter( filter );
			filter = new BodyPackQueryFilterFactory( EMPTY_ARGS ).create( filter );
			// Punctuation is removed after the body-pack filter here, whereas the Chinese and
			// Taiwan ICU analyzers remove it before.
			filter = new PuncRemoverFilter( filter );
			return new TokenStreamComponents( tokenizer, filter );
		}
	}

	/**
	// default in ICUFoldingFilter have following functions
	// 1. remove diacritical
	// 2. lowercase
	 */
	public static class NameExactNormalizeAnalyzer extends Analyzer {

		@Override
		protected TokenStreamComponents createComponents( String fieldName, Reader reader ) {
			// Keyword tokenization keeps the whole name as one token.
			Tokenizer tokenizer = new KeywordTokenizer( reader );
			TokenStream filter = AnalyzerUtil.getICUNormalizer2Filter( tokenizer );
			filter = AnalyzerUtil.getICUFoldingFilter( filter );
			filter = new PuncRemoverFilter( filter );
			// The flag is read only when components are built; Lucene reuses built components per
			// thread, so a later change to the setting does not reach components that already
			// exist.
			if ( KnowledgeConfig.enableTransferTraditionalChinese() ) {
				filter = new TraditionalFilter(filter);
			}
			return new TokenStreamComponents( tokenizer, filter );
		}
	}

	public static class TriGramAnalyzer extends Analyzer {

		@Override
		protected TokenStreamComponents createComponents( String fieldName, Reader reader ) {
			// Grams are cut from whitespace-separated tokens, so no trigram spans two words.
			Tokenizer source = new WhitespaceTokenizer( Version.LUCENE_45, reader );
			TokenStream filter = AnalyzerUtil.getICUFoldingFilter( AnalyzerUtil.getICUNormalizer2Filter( source ) );
			// Min and max gram size are both 3, so each token yields only its trigrams: "abcd"
			// gives "abc" and "bcd", and a token of one or two characters yields none.
			filter = new NGramTokenFilter( Version.LUCENE_45, filter, 3, 3 );
			return new TokenStreamComponents( source, filter );
		}
	}

	/**
	 * Tokenizes with the ICU tokenizer, then normalizes and folds each token.
	 */
	public static class POINameWordGramAnalyzer extends Analyzer {

		@Override
		protected TokenStreamComponents createComponents( String fieldName, Reader reader ) {
			Tokenizer tokenizer = AnalyzerUtil.getICUTokenizer( reader, new CustomizedDefaultICUTokenizerConfig() );
			TokenStream filterStream = AnalyzerUtil.getICUNormalizer2Filter( tokenizer );
			filterStream = AnalyzerUtil.getICUFoldingFilter( filterStream );
			// chinese traditional
			if ( KnowledgeConfig.enableTransferTraditionalChinese() ) {
				// The setting is read at component construction, the same way as in
				// NameExactNormalizeAnalyzer.
				filterStream = new TraditionalFilter( filterStream );
			}
			return new TokenStreamComponents( tokenizer, filterStream );
		}
	}

	public static class PhoneticAnalzyer extends Analyzer {

		/**
		 * Longest phonetic code the Double Metaphone filter may emit.
		 */
		static int MAX_LENGTH = 20;
		static Map<String, String> ARGS = new HashMap<>();

		static {
			// With inject false, each token is replaced by its phonetic code instead of the code
			// being added beside the original.
			ARGS.put( "inject", "false" );
			ARGS.put( "maxCodeLength", String.valueOf( MAX_LENGTH ) );
		}

		@Override
		protected TokenStreamComponents createComponents( String fieldName, Reader reader ) {
			Tokenizer tokenizer = new KeywordTokenizer( reader );
			// ASCII folding first turns accented Latin letters into plain ones, such as "é" into
			// "e", so the encoder receives unaccented letters.
			TokenStream filter = new ASCIIFoldingFilter( tokenizer );
			// The factory removes the parameters it reads from the map it is given, so a copy is
			// passed each time to keep ARGS complete for the next createComponents call.
			filter = new DoubleMetaphoneFilterFactory( new HashMap<>( ARGS ) ).create( filter );
			return new TokenStreamComponents( tokenizer, filter );
		}
	}

	public static class TaiwanICUNormalizeAnalyzer extends Analyzer {

		@Override
		protected TokenStreamComponents createComponents( String fieldName, Reader reader ) {
			// Same chain as ChineseICUNormalizeAnalyzer plus a final traditional-character filter;
			// neither of the two applies ICU folding.
			Tokenizer source = AnalyzerUtil.getICUTokenizer( reader, new CustomizedDefaultICUTokenizerConfig() );
			TokenStream filter = AnalyzerUtil.getICUNormalizer2Filter( source );
			filter = new PuncRemoverFilter( filter );
			filter = new BodyPackQueryFilterFactory( EMPTY_ARGS ).create( filter );
			filter =new TraditionalFilterFactory( EMPTY_ARGS ).create( filter );
			return new TokenStreamComponents( source, filter );
		}
	}

	public static class ChineseICUNormalizeAnalyzer extends Analyzer {

		@Override
		protected TokenStreamComponents createComponents( String fieldName, Reader reader ) {
			Tokenizer source = AnalyzerUtil.getICUTokenizer( reader, new CustomizedDefaultICUTokenizerConfig() );
			TokenStream filter = AnalyzerUtil.getICUNormalizer2Filter( source );
			filter = new PuncRemoverFilter( filter );
			filter = new BodyPackQueryFilterFactory( EMPTY_ARGS ).create( filter );
			return new TokenStreamComponents( source, filter );
		}
	}

	public static class GramICUAnalyzer extends Analyzer {

		@Override
		protected TokenStreamComponents createComponents( String fieldName, Reader reader ) {
			// Starts from StandardTokenizer rather than the ICU tokenizer, then normalizes, folds
			// and strips punctuation.
			Tokenizer source = new StandardTokenizer( Version.LUCENE_45, reader );
			TokenStream filter = AnalyzerUtil.getICUFoldingFilter( AnalyzerUtil.getICUNormalizer2Filter( source ) );
			filter = new PuncRemoverFilter( filter );
			return new TokenStreamComponents( source, filter );
		}
	}

	public static class ICUNormalizeAnalyzer extends Analyzer {

		@Override
		protected TokenStreamComponents createComponents( String fieldName, Reader reader ) {
			Tokenizer source = AnalyzerUtil.getICUTokenizer( reader, new CustomizedDefaultICUTokenizerConfig() );
			TokenStream filter = AnalyzerUtil.getICUNormalizer2Filter( source );
			filter = AnalyzerUtil.getICUFoldingFilter( filter );
			filter = new PuncRemoverFilter( filter );
			// Word merging runs last, on tokens already normalized, folded and stripped of
			// punctuation.
			filter = new WordMergerFilter( filter );
			return new TokenStreamComponents( source, filter );
		}
	}

	public static class GramAnalyzer extends Analyzer {

		@Override
		protected TokenStreamComponents createComponents( String fieldName, Reader reader ) {
			Tokenizer source = new StandardTokenizer( Version.LUCENE_45, reader );
			// Lowercasing runs before ICU normalization here; GramICUAnalyzer skips lowercasing
			// and adds punctuation removal instead.
			TokenStream filter = new LowerCaseFilter( Version.LUCENE_45, source );
			filter = AnalyzerUtil.getICUFoldingFilter( AnalyzerUtil.getICUNormalizer2Filter( filter ) );
			return new TokenStreamComponents( source, filter );
		}
	}

	public static class TaiwanStandardTokenizeAnalyzer extends Analyzer {

		@SuppressWarnings("resource")
		@Override
		protected TokenStreamComponents createComponents( String fieldName, Reader reader ) {
			Tokenizer source = new StandardTokenizer( Version.LUCENE_45, reader );
			TokenStream filter = new LowerCaseFilter( Version.LUCENE_45, source );
			// Same as StandardTokenizeAnalyzer plus TraditionalFilter after lowercasing.
			filter = new TraditionalFilter( filter );
			return new TokenStreamComponents( source, filter );
		}
	}

	public static class StandardTokenizeAnalyzer extends Analyzer {

		@SuppressWarnings("resource")
		@Override
		protected TokenStreamComponents createComponents( String fieldName, Reader reader ) {
			Tokenizer source = new StandardTokenizer( Version.LUCENE_45, reader );
			TokenStream filter = new LowerCaseFilter( Version.LUCENE_45, source );
			return new TokenStreamComponents( source, filter );
		}
	}

	public static class UpperCaseAnalyzer extends Analyzer {

		@SuppressWarnings("resource")
		@Override
		protected TokenStreamComponents createComponents( String fieldName, Reader reader ) {
			// The whole input becomes one token, which is then upper-cased.
			Tokenizer source = new KeywordTokenizer( reader );
			TokenStream filter = new UpperCaseFilter( Version.LUCENE_45, source );
			return new TokenStreamComponents( source, filter );
		}
	}

	public static class LowercaseAnalyzer extends Analyzer {

		@Override
		protected TokenStreamComponents createComponents( String fieldName, Reader reader ) {
			Tokenizer source = new KeywordTokenizer( reader );
			// The whole input becomes one token, which is lowercased and otherwise unchanged.
			TokenStream filter = new LowerCaseFilter( Version.LUCENE_45, source );
			return new TokenStreamComponents( source, filter );
		}
	}
}
