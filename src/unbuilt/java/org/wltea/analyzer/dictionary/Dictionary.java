/*
 * Keeps one process-wide set of three dictionary segments: main words, stop words and quantifiers.
 * The instance is built either by initial(Configuration), which reads configured word lists line
 * by line into QuickSegments, or lazily through isAvailable, which builds CompactSegments from
 * fixed resource paths if the main file can be found. Both use double-checked locking on the
 * volatile singleton, and getInstance only returns an instance one of them has built. The match
 * methods pass the call to the right segment and return its Hit.
 */
package org.wltea.analyzer.dictionary;

import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.wltea.analyzer.config.Configuration;

/**
 * 词典管理类,单例模式
 */
public class Dictionary {

	/*
	 * 词典单子实例
	 */
	private static volatile Dictionary singleton;
    private static volatile boolean isInitialized;

	/*
	 * 主词典对象
	 */
	private Segment main;
	/*
	 * 停止词词典
	 */
	private Segment stopWord;
	/*
	 * 量词词典
	 */
	private Segment quantifier;

    public void save(String path) {
		// Writes each segment into the given directory under fixed file names.
		main.output(new File(path, "main.dic"));
		stopWord.output(new File(path, "stopword.dic"));
		quantifier.output(new File(path, "quantifier.dic"));
	}
	
	private Dictionary(){
        if (main == null) {
            main = new CompactSegment("misc/ik/word/main.dic");
            stopWord = new CompactSegment("misc/ik/word/stopword.dic");
            quantifier = new CompactSegment("misc/ik/word/quantifier.dic");
        }
	}
	
	private Dictionary(Configuration cfg){
		this.loadMain(cfg);
		this.loadStopWord(cfg);
		this.loadQuantifier(cfg);
	}
	
	public static boolean initial(Configuration cfg) {
		if (singleton == null) {
			synchronized (Dictionary.class) {
				if (singleton == null) {
					// Returns true only for the call that builds the instance; any later call,
					// including one after the lazy build, returns false and ignores cfg.
					singleton = new Dictionary(cfg);
                    return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 词典初始化
	 * 由于IK Analyzer的词典采用Dictionary类的静态方法进行词典初始化
	 * 只有当Dictionary类被实际调用时，才会开始载入词典，
	 * 这将延长首次分词操作的时间 该方法提供了一个在应用加载阶段就初始化字典的手段
	 * @return 词典是否可用
	 */
	private static boolean initial(){
		if(singleton == null){
            synchronized (Dictionary.class){
                if(singleton == null) {
					try {
						InputStream testStream = SearchResourceLoader.getResourceAsStream("misc/ik/word/main.dic");
						if (testStream != null) {
							testStream.close();
							singleton = new Dictionary();
						}

					} catch (IOException e) {
						e.printStackTrace();
					}
                    // Set after the first attempt whether or not it built the instance, so
                    // isAvailable stops retrying and just reports the result.
                    isInitialized = true;
                }
            }
		}
		return singleton != null;
	}

	public static boolean isAvailable() {
		if (isInitialized) {
			return singleton != null;
		} else {
			return initial();
		}
	}
	/**
	 * 获取词典单子实例
	 * @return Dictionary 单例对象
	 */
	public static Dictionary getInstance(){
		if(singleton == null) {
			throw new IllegalStateException("词典尚未初始化，请先调用initial方法");
		}
		return singleton;
	}
	
	/**
	 * 批量匹配main
	 * @param charArray chars
	 * @param begin offset
	 * @param length of chars to match
	 * @param smart match mode
	 * @return Hit
	 */
	public Hit matchInMain(char charArray[], int begin, int length, boolean smart){
		return main.match(charArray, begin, length, smart);
	}
	
	/**
	 * 批量匹配quantifier
	 * @param charArray chars
	 * @param begin offset
	 * @param length of chars to match
	 * @return Hit
	 */
	public Hit matchInQuantifier(char charArray[], int begin, int length){
		return quantifier.match(charArray, begin, length, false);
	}
	
	/**
	 * 批量匹配当前的词
	 * @param charArray chars to match
	 * @param currentIndex offset to the first char of the charArray
	 * @param matchedHit 上次词典匹配命中
	 * @return Hit
	 */
	public Hit matchWithHit(char[] charArray, int currentIndex, Hit matchedHit, boolean smart){
		// Continues on the segment stored in the previous hit, matching one more character at
		// currentIndex.
		return matchedHit.getMatchedSegment().match(charArray, currentIndex, 1, matchedHit, smart);
	}

	/**
	 * 判断是否是停词
	 * @param charArray chars
	 * @param begin offset
	 * @param length of chars to match
	 * @return boolean
	 */
	public boolean isStopWord(char charArray[], int begin, int length){
		return stopWord.match(charArray, begin, length, false).isMatch();
	}
	
	private void load(String path, QuickSegment segment){
		InputStream is = getClass().getClassLoader().getResourceAsStream(path);

		if(is == null){
			throw new RuntimeException("Dictionary " + path + " is not found.");
		}
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String word = br.readLine();
			while(word != null){
				// Each line is cut at its first tab and trimmed. A leading '#' marks the word as
				// disabled rather than added, so '#abc' followed by a tab and 'x' disables 'abc'.
				int pos = word.indexOf('\t');
				if (pos >= 0) {
					word = word.substring(0, pos);
				}
				word = word.trim();
				if (!word.isEmpty()) {
					boolean enable = true;
					if (word.charAt(0) == '#') {
						enable = false;
						word = word.substring(1);
					}
					// Words are lowercased, and a word whose first character has no Storage
					// encoding id is printed to stderr and skipped.
					if (!word.isEmpty() && Storage.getEncodingId(word.toLowerCase().charAt(0)) >= 0) {
					    if (enable) {
                            segment.fillSegment(word.toLowerCase().toCharArray());
                        } else {
                            segment.disableSegment(word.toLowerCase().toCharArray());
                        }
					} else {
						System.err.println("Discarding word " + word);
					}
				}
				word = br.readLine(); //read
			}
		} catch (IOException e) {
			System.err.println("Loading Dictionary " + path + " failed.");
			e.printStackTrace();
		}finally{
			try {
				if(is != null) {
					is.close();
					is = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void loadMain(Configuration cfg) {
		QuickSegment seg = new QuickSegment();
		this.load(cfg.getMainDictionary(), seg);
		// Extension lists go into the same segment after the main list, so their words, enabled or
		// disabled, land in the main dictionary.
		this.loadExtension(cfg, seg);
		main = seg;
	}

	private void loadExtension(Configuration cfg, QuickSegment seg) {
		for(String path : cfg.getExtDictionaries()){
			this.load(path, seg);
		}
	}

	private void loadStopWord(Configuration cfg){
		QuickSegment seg = new QuickSegment();
		// Stop words come only from the extension stop word lists; with none configured, the
		// segment stays empty.
		for(String path : cfg.getExtStopWordDictionaries()){
			this.load(path, seg);
		}
		stopWord = seg;
	}
	
	private void loadQuantifier(Configuration cfg){
		QuickSegment seg = new QuickSegment();
		this.load(cfg.getQuantifierDicionary(), seg);
		this.quantifier = seg;
	}
}
