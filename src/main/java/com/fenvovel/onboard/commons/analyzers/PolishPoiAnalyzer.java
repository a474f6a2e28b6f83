/*
 * Builds an analyzer for Polish point-of-interest text. The steps are: standard tokenization,
 * lowercasing, removal of a fixed stop list, Stempel stemming with a table loaded once per class
 * loader, and ICU folding. The order matters. Stop words are matched in their lowercased,
 * unstemmed, unfolded form, and the stemmer still sees diacritics because folding comes last.
 */
package com.fenvovel.onboard.commons.analyzers;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.StopFilter;
import org.apache.lucene.analysis.icu.ICUFoldingFilter;
import org.apache.lucene.analysis.pl.PolishAnalyzer;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.stempel.StempelFilter;
import org.apache.lucene.analysis.stempel.StempelStemmer;
import org.apache.lucene.analysis.util.CharArraySet;
import org.apache.lucene.util.Version;
import org.egothor.stemmer.Trie;

public class PolishPoiAnalyzer extends Analyzer
{
	/**
	 * This resource is looked up relative to PolishAnalyzer's class, not this class. It therefore
	 * has to be on the classpath next to that class.
	 */
	public static final String DEFAULT_STEMMER_FILE = "stemmer_20000.tbl";

	/**
	 * Entries must be lowercase and keep their diacritics, as with "zł" and "inż". They are
	 * matched after lowercasing but before folding and stemming. The list mixes common words with
	 * abbreviations and Roman numerals.
	 */
	static String[]						STOPWORD_ARRAY	= { "vol", "o.o.", "mgr", "godz", "zł", "www", "pl", "ul", "tel",
																	"hab", "prof", "inż", "dr", "i", "u", "aby", "albo", "ale",
																	"ani", "aż", "bardzo", "bez", "bo", "bowiem", "by", "byli",
																	"bym", "był", "była", "było", "były", "być", "będzie", "będą",
																	"chce", "choć", "co", "coraz", "coś", "czy", "czyli", "często",
																	"dla", "do", "gdy", "gdyby", "gdyż", "gdzie", "go", "ich",
																	"im", "inne", "iż", "ja", "jak", "jakie", "jako", "je",
																	"jednak", "jednym", "jedynie", "jego", "jej", "jest", "jeszcze",
																	"jeśli", "jeżeli", "już", "ją", "kiedy", "kilku", "kto",
																	"która", "które", "którego", "której", "który", "których",
																	"którym", "którzy", "lat", "lecz", "lub", "ma", "mają", "mamy",
																	"mi", "miał", "mimo", "mnie", "mogą", "może", "można", "mu",
																	"musi", "na", "nad", "nam", "nas", "nawet", "nic", "nich",
																	"nie", "niej", "nim", "niż", "no", "nowe", "np", "nr", "o",
																	"od", "ok", "on", "one", "oraz", "pan", "po", "pod", "ponad",
																	"ponieważ", "poza", "przed", "przede", "przez", "przy", "raz",
																	"razie", "roku", "również", "się", "sobie", "sposób", "swoje",
																	"są", "ta", "tak", "takich", "takie", "także", "tam", "te",
																	"tego", "tej", "temu", "ten", "teraz", "też", "to", "trzeba",
																	"tu", "tych", "tylko", "tym", "tys", "tzw", "tę", "w", "we",
																	"wie", "więc", "wszystko", "wśród", "właśnie", "z", "za", "zaś",
																	"ze", "że", "żeby", "ii", "iii", "iv", "vi", "vii", "viii",
																	"ix", "xi", "xii", "xiii", "xiv", "xv", };

	/**
	 * ignoreCase is false, so matching is exact. This is enough because LowerCaseFilter runs
	 * first. The unmodifiable wrapper stops callers from changing the shared set.
	 */
	static CharArraySet					DEFAULT_STOP_SET	= CharArraySet.unmodifiableSet(new CharArraySet(Version.LUCENE_45,
																	Arrays.asList(STOPWORD_ARRAY), false));

	@Override
	protected TokenStreamComponents createComponents(final String fieldName, final Reader reader)
	{
		final StandardTokenizer tokenizer = new StandardTokenizer(Version.LUCENE_45, reader);
		final StandardFilter stdFilter = new StandardFilter(Version.LUCENE_45, tokenizer);
		final LowerCaseFilter std = new LowerCaseFilter(Version.LUCENE_45, stdFilter);

		// Stop words are removed before stemming. An inflected form that is not in the list
		// therefore passes through and is stemmed.
		final StopFilter stopFilter = new StopFilter(Version.LUCENE_45, std, DEFAULT_STOP_SET);
		// The Trie comes from DefaultsHolder. It is loaded on the first call here, not when this
		// class is loaded.
		final StempelFilter filter = new StempelFilter(stopFilter, new StempelStemmer(DefaultsHolder.DEFAULT_TABLE));

		// Folding after stemming removes diacritics and case differences from the stems (ó becomes
		// o). Tokens that differ only by accents then match.
		final ICUFoldingFilter asciiFilter = new ICUFoldingFilter(filter);
		return new TokenStreamComponents(tokenizer, asciiFilter);
	}

	/**
	 * Lazy-loading holder for the default Trie
	 */
	private static class DefaultsHolder
	{
		/**
		 * A single Trie shared by every stemmer this analyzer creates.
		 */
		final static Trie	DEFAULT_TABLE;
		static
		{
			try
			{
				DEFAULT_TABLE = StempelStemmer.load(PolishAnalyzer.class.getResourceAsStream(DEFAULT_STEMMER_FILE));
			}
			catch (final IOException ex)
			{
				// Because this throw happens in a static initializer, the first use fails with
				// ExceptionInInitializerError. Later uses of DefaultsHolder fail with
				// NoClassDefFoundError.
				throw new RuntimeException("Unable to load default stemming tables", ex);
			}
		}
	}
}
