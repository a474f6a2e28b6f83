/*
 * Turns address-like text into tokens in which spelled or suffixed numbers become digit strings;
 * getInstance picks the language subclass. Each public entry tokenizes first, then passes the
 * tokens to the subclass's word2NumberTranslating, with true from translate and false from
 * translateKeepingDoorRange. Both return null when translation changes nothing, and both fall back
 * to the untranslated tokens if the subclass throws. The static helpers look numbers up in a table
 * keyed by lowercase words.
 */
package com.fenvovel.commons.analyzers.number;

import com.fenvovel.onboard.commons.datatypes.Language;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Tokenizer;

public abstract class Word2NumberTranslater {
	/**
	 * Every empty input gets this same list, so a caller that adds to it changes what later empty
	 * inputs receive.
	 */
	private static ArrayList<String> emptyTokens = new ArrayList<String>();
	private static Pattern DOOR_RANGE = Pattern.compile("^\\d+[-~]\\d+$"); 
	protected abstract ArrayList<String> word2NumberTranslating(ArrayList<String> tokens, boolean isFineOccasion);
		
	protected abstract Tokenizer stringTokenizing(String str);
	
	protected static boolean isNumberTerm(Hashtable<String, String> numberTerm, String token) {
		token = token.toLowerCase(Locale.ROOT);
		if(numberTerm.containsKey(token)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * An empty or blank token passes, because after trimming the loop has nothing to reject.
	 */
	protected static boolean isDigitTerm(String token) {
		token = token.trim();
		for(int i = 0; i < token.length(); i++) {
			if(!Character.isDigit(token.charAt(i))) {
				return false;
			}
		}
		
		return true;
	}
	
	protected static boolean isConjunctionTerm(String token, String[] conjunction) {
		token = token.trim();
		token = token.toLowerCase(Locale.ROOT);
		
		if(conjunction != null) {
			for(String str : conjunction) {
				if(token.equals(str.toLowerCase(Locale.ROOT))) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	protected static boolean isNumberRelated(Hashtable<String, String> numberTerm, String[] conjunction, String token) {
		if(isNumberTerm(numberTerm, token) || isConjunctionTerm(token, conjunction) || isDigitTerm(token)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * The table is tried with the trimmed, lowercased token, but the digit fallback returns the
	 * token as given, untrimmed.
	 */
	protected static String getNumber(Hashtable<String, String> numberTerm, String token) {
		String num = numberTerm.get(token.trim().toLowerCase(Locale.ROOT));
		if(null != num) {
			return num;
		}
		
		if(isDigitTerm(token)) {
			return token;
		}
		
		return null;
	}
	
	protected static void filter(ArrayList<String> tokens) {
		for(Iterator<String> iter = tokens.iterator(); iter.hasNext();) {
			String token = iter.next();
			token = token.trim();
			if(token.length() == 0) {
				iter.remove();
			}
		}
		
		tokens.trimToSize();
	}
	
	public ArrayList<String> translate(String str) {
		ArrayList<String> tokens = tokenize(str);
		try {
			ArrayList<String> result = word2NumberTranslating(tokens, true);
			// List equality compares element by element, so any replaced, merged or dropped token
			// counts as a change.
			if(result.equals(tokens)) {
				return null;
			}
			
			// Blank entries are dropped here, such as the empty first token that split yields when
			// the text starts with a separator.
			filter(result);
			
			return result;
		}
		catch (Exception e) {
			return tokens;
		}
	}
	
	public ArrayList<String> translateKeepingDoorRange(String str){
		ArrayList<String> tokens = tokenizeKeepingDoorRange(str);
		try {
			ArrayList<String> resultTokens = word2NumberTranslating(tokens, false);
			
			if (!translated(str, resultTokens)) {
				return null;
			}
			
			return resultTokens;
		}
		catch (Exception e) {
			return tokens;
		}		
	}
	
	public ArrayList<String> tokenize(String address) {
		if(StringUtils.isEmpty(address)) {
			return emptyTokens;
		}
		
		address = address.toLowerCase(Locale.ROOT);
		// Runs of punctuation and whitespace act as separators, so "12-14 Main" gives "12", "14",
		// "main".
		String[] tokens = address.split("[\\p{P}\\p{Space}]+");
		ArrayList<String> results = new ArrayList<String>();
		Collections.addAll(results, tokens);
		return results;
	}
	
	/**
	 * Tokenize the given string but keep its door range part, door range is like: xxxx-xxxx or xxxx~xxxx 
	 */
	private ArrayList<String> tokenizeKeepingDoorRange(String address) {
		if(StringUtils.isEmpty(address)) {
			return emptyTokens;
		}
		
		String[] rawTokens = address.split("[\\p{Space}]+");
		ArrayList<String> results = new ArrayList<String>();
		for(String token : rawTokens) {
			//token contains door range, add it as it is			
			if((Pattern.matches("^\\d+[-~]\\d+.*", token)) || (Pattern.matches("^[\\p{P}]$", token))) {
				results.add(token);
			}else {//token is a normal word, tokenize it
				String[] elements = token.split("[\\p{P}]"); 						
				results.addAll(Arrays.asList(elements));
			}
		}
		return results;
	}
	
	/**
	 * check if translation occurred
	 * @param originalStr
	 * @param translatedTokens
	 * @return true if translated
	 * false if not translated
	 */
	private boolean translated(String originalStr, ArrayList<String> translatedTokens) {
		// Both sides lose punctuation and whitespace and are compared ignoring case, so "12-14
		// Main" against tokens "12-14", "Main" counts as untranslated.
		String str = originalStr.replaceAll("[\\p{P}\\p{Space}]+", "");
		StringBuilder sb = new StringBuilder();
		for (String token : translatedTokens) {
			sb.append(token);
		}
		String translatedStr = sb.toString().replaceAll("[\\p{P}\\p{Space}]+", "");
		
		if (str.equalsIgnoreCase(translatedStr)) {
			return false;
		}
		
		return true;
	}
	
	public static Word2NumberTranslater getInstance(Language language) {
		switch (language) {
		case ENGLISH:
			return new Word2NumberEnglish();
		case FRENCH:
			return new Word2NumberFrench();
		case SPANISH:
			return new Word2NumberSpanish();
		case CHINESE:
			return new Word2NumberChinese();
		case KOREAN:
			return new Word2NumberKorean();
		// Languages without a case here get the English translator.
		default:
			return new Word2NumberEnglish();
		}
	}
}
