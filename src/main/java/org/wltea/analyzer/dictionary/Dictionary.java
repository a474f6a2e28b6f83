/*
 * Holds one process-wide set of main, stop-word and quantifier segments for a single IKLanguage.
 * initial(Configuration, IKLanguage) builds QuickSegments from text dictionaries named by the
 * configuration. isAvailable instead builds CompactSegments from the files under the language's
 * root path. getInstance only works after one of these has created the singleton, and whichever
 * runs first wins. The match methods then route character ranges to the matching segment, and save
 * writes all three segments out as files.
 */
package org.wltea.analyzer.dictionary;

import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

import org.wltea.analyzer.config.Configuration;

public class Dictionary {
	/**
	 * Set once by whichever initializer runs first; a later call for another language does not
	 * replace it.
	 */
	private static volatile Dictionary singleton;
	/**
	 * Set only by the resource-probing initializer, so a failed probe is not repeated. The
	 * configuration path leaves it false.
	 */
	private static volatile boolean isInitialized;
	private Segment main;
	private Segment stopWord;
	private Segment quantifier;

	private IKLanguage language;

	private Dictionary(IKLanguage language) {
		if (main == null) {
			this.language = language;
			String rootPath = this.language.getRootPath();
			// For CHI these paths are misc/ik/word/CHI/main.dic, stopword.dic and quantifier.dic.
			main = new CompactSegment(rootPath + "/main.dic");
			stopWord = new CompactSegment(rootPath + "/stopword.dic");
			quantifier = new CompactSegment(rootPath + "/quantifier.dic");
		}
	}

	private Dictionary(Configuration configuration, IKLanguage language) {
		// language must be set before loading, because load takes its Encoder from it.
		this.language = language;
		loadMain(configuration);
		loadStopWord(configuration);
		loadQuantifier(configuration);
	}

	public void save(String target) {
		// Each segment writes itself to a fixed file name inside the target directory, which
		// matches the names the resource constructor reads back.
		main.output(language, new File(target, "main.dic"));
		stopWord.output(language, new File(target, "stopword.dic"));
		quantifier.output(language, new File(target, "quantifier.dic"));
	}

	/**
	 * Returns true only to the call that created the singleton. It returns false when one already
	 * exists, even if that one uses another language.
	 */
	public static boolean initial(Configuration configuration, IKLanguage language) {
		if (singleton == null) {
			synchronized (Dictionary.class) {
				if (singleton == null) {
					singleton = new Dictionary(configuration, language);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 按语言根路径下的词典文件初始化单例，main.dic 不存在时不创建单例。
	 * 
	 * @return 单例是否可用
	 */
	private static boolean initial(IKLanguage language) {
		if (singleton == null && language != null) {
			synchronized (Dictionary.class) {
				if (singleton == null) {
					try {
						// main.dic is opened only to test that it exists and is closed at once;
						// the other two files are not checked here.
						InputStream is = SearchResourceLoader.getResourceAsStream(language
								.getRootPath()
								+ "/main.dic");
						if (is != null) {
							is.close();
							singleton = new Dictionary(language);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Marked even when main.dic is missing or closing fails, so later isAvailable
					// calls return false without probing again.
					isInitialized = true;
				}
			}
		}
		return singleton != null;
	}

	/**
	 * If the configuration path created the singleton, isInitialized is still false, but
	 * initial(language) then skips its block and returns true.
	 */
	public static boolean isAvailable(IKLanguage language) {
		if (isInitialized) {
			return singleton != null;
		} else {
			return initial(language);
		}
	}

	/**
	 * 获取词典单子实例
	 * 
	 * @return Dictionary单例对象
	 */
	public static Dictionary getInstance() {
		if (singleton == null) {
			throw new IllegalStateException("词典尚未初始化，请先调用initial方法");
		}
		return singleton;
	}

	/**
	 * 批量匹配主词典
	 * 
	 * @param charArray
	 * @return Hit 匹配结果描述
	 */
	public Hit matchInMain(char[] charArray, int begin, int length, boolean enabledOnly) {
		return main.match(charArray, begin, length, enabledOnly);
	}

	/**
	 * 批量匹配量词词典
	 * 
	 * @param charArray
	 * @param begin
	 * @param length
	 * @return Hit
	 */
	public Hit matchInQuantifier(char[] charArray, int begin, int length) {
		return quantifier.match(charArray, begin, length, false);
	}

	/**
	 * 批量匹配Hit
	 * 
	 * @param charArray
	 * @param currentIndex
	 * @param matchedHit
	 * @return Hit
	 */
	public Hit matchWithHit(char[] charArray, int currentIndex, Hit matchedHit,
			boolean enabledOnly) {
		// Continues from the segment recorded in the earlier Hit, extending the match by the
		// single character at currentIndex.
		Segment segment = matchedHit.getMatchedSegment();
		return segment.match(charArray, currentIndex, 1, matchedHit, enabledOnly);
	}

	/**
	 * 批量判断是否停用词
	 * 
	 * @param charArray
	 * @return boolean
	 */
	public boolean isStopWord(char[] charArray, int begin, int length) {
		// Disabled stop-word entries still count as matches here, because enabledOnly is false.
		return stopWord.match(charArray, begin, length, false).isMatch();
	}

	/**
	 * Each line keeps only the text before its first tab, trimmed and lowercased with Locale.ROOT.
	 * Blank lines are skipped. For example, "Foo\tnote" adds "foo", and "#Bar" disables "bar".
	 */
	private void load(String path, QuickSegment seg) {
		InputStream is = SearchResourceLoader.getResourceAsStream(path);
		if (is == null) {
			// A missing resource aborts loading with an unchecked exception instead of leaving an
			// empty segment.
			throw new RuntimeException("Dictionary " + path + " is not found.");
		}

		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String word = br.readLine();
			Encoder encoder = language.getEncoder();
			while (word != null) {
				int index = word.indexOf('\t');
				if (index >= 0) {
					word = word.substring(0, index);
				}
				word = word.trim();

				if (!word.isEmpty()) {
					// a leading '#' marks a word to be disabled
					boolean active = true;
					if (word.charAt(0) == '#') {
						active = false;
						word = word.substring(1);
					}

					if (!word.isEmpty()
							&& encoder.getEncodingId(word.toLowerCase(Locale.ROOT).charAt(0)) >= 0) {
						if (active) {
							seg.fillSegment(word.toLowerCase(Locale.ROOT).toCharArray());
						} else {
							seg.disableSegment(word.toLowerCase(Locale.ROOT).toCharArray());
						}
					} else {
						System.err.println("Discarding word " + word);
					}
				}

				word = br.readLine();
			}
		} catch (IOException e) {
			throw new RuntimeException("Loading Dictionary " + path + " failed.", e);
		} finally {
			// The stream is closed on both normal and failed reads; a failure while closing is
			// only printed.
			try {
				if (is != null) {
					is.close();
					is = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void loadMain(Configuration configuration) {
		QuickSegment seg = new QuickSegment();
		load(configuration.getMainDictionary(language), seg);
		// Extension files load into the same segment after the main file, so a '#' entry in an
		// extension can disable a word the main file added.
		loadExtension(configuration, seg);
		this.main = seg;
	}

	private void loadExtension(Configuration configuration, QuickSegment seg) {
		List<String> extDictFiles = configuration.getExtDictionaries(language);

		for (String extDictName : extDictFiles) {
			load(extDictName, seg);
		}
	}

	private void loadStopWord(Configuration configuration) {
		QuickSegment seg = new QuickSegment();
		// Stop words come only from extension files, so an empty list leaves an empty stop-word
		// segment.
		List<String> extStopWordDictFiles = configuration.getExtStopWordDictionaries(language);
		for (String extStopWordDictName : extStopWordDictFiles) {
			load(extStopWordDictName, seg);
		}
		stopWord = seg;
	}

	/**
	 * 加载量词词典
	 */
	private void loadQuantifier(Configuration configuration) {
		// The quantifier dictionary is a single file, with no extension list.
		QuickSegment seg = new QuickSegment();
		String quantifierDicName = configuration.getQuantifierDicionary(language);
		load(quantifierDicName, seg);
		quantifier = seg;
	}
}
