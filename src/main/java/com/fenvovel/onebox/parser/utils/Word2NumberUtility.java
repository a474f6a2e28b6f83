/*
 * Replaces words in a text with the numeric root a knowledge repository gives for them. It splits
 * the text into words and delimiters, maps each piece, and concatenates them back with no
 * separator, so unmatched pieces come back unchanged.
 */
package com.fenvovel.onebox.parser.utils;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class Word2NumberUtility {
	/**
	 * Matches one punctuation, whitespace or '|' character at a time.
	 */
	private static Pattern DELIMITER = Pattern.compile("[\\p{P}\\p{Space}\\|]");

	private Word2NumberUtility() {
		throw new IllegalStateException("Utility class");
	}
	/**
	 * A null language falls back to English with a message on stderr. A repository missing for the
	 * language returns the text untouched.
	 */
	public static String word2NumberConvert(String text, ACLanguage locale) {
		if(locale == null || locale.getLanguage() == null){
			locale = ACLanguage.ENGLISH;
			System.err.println("Word2NumberUtility.word2NumberConvert -- language is null");
		}

		KnowledgeRepository knowledgeRepository = KnowledgeRepositoryFactory.getKnowledgeRepositoryByLanguage(locale.getLanguage());
		if (knowledgeRepository == null) {
			return text;
		}

		List<String> words;
		// Chinese text is split per character, since it has no spaces between words.
		if(locale == ACLanguage.CHINESE){
			words = splitCN(text);
		}else{
			words = split(text);
		}

		if (words.isEmpty()) {
			return text;
		}

		// Delimiters are looked up too. E.g. "twenty-one" becomes [twenty, -, one], and only
		// pieces with a root are swapped.
		for(int i=0; i<words.size(); ++i){
			String value = words.get(i);
			RootAliasContainer res = knowledgeRepository.getNumericWordRoot(value);
			if(res != null){
				words.set(i, res.getRoot());
			}
		}

		return StringUtils.join(words.toArray());
	}


	/**
	 * Same conversion, but the repository is chosen by name, and "CHI" or "zh" in any case selects
	 * per-character splitting.
	 */
	public static String word2NumberConvert(String text, String poiRepositoryName, String language) {
		KnowledgeRepository knowledgeRepository = KnowledgeRepositoryFactory.getKnowledgeRepository(poiRepositoryName);
		if (knowledgeRepository == null) {
			return text;
		}

		List<String> words;
		if(language != null && (language.equalsIgnoreCase("CHI") || language.equalsIgnoreCase("zh"))){
			words = splitCN(text);
		}else{
			words = split(text);
		}

		if (words.isEmpty()) {
			return text;
		}

		for(int i=0; i<words.size(); ++i){
			String value = words.get(i);
			RootAliasContainer res = knowledgeRepository.getNumericWordRoot(value);
			if(res != null){
				words.set(i, res.getRoot());
			}
		}

		return StringUtils.join(words.toArray());
	}

	/**
	 * Keeps each delimiter as its own element between words, so joining the list rebuilds the text
	 * exactly.
	 */
	private static List<String> split(String text){
		List<String> words = new ArrayList<String>();
		Matcher matcher = DELIMITER.matcher(text);
		int start = 0;
		while(matcher.find()){
			int s = matcher.start();
			int e = matcher.end();
			if(s > start){
				words.add(text.substring(start, s));
			}

			words.add(text.substring(s, e));
			start = e;
		}

		// The condition always holds, so an empty string is appended when the text is empty or
		// ends in a delimiter. That keeps this list non-empty.
		if(start <= text.length()){
			words.add(text.substring(start));
		}

		return words;
	}

	/**
	 * Splits per UTF-16 char. An empty text gives an empty list, which the callers answer by
	 * returning the text.
	 */
	private static List<String> splitCN(String text){
		List<String> words = new ArrayList<String>();
		for (int index = 0; index < text.length(); index++) {
			words.add(text.substring(index, index + 1));
		}

		return words;
	}
}
