package com.fenvovel.commons.analyzers.number;

import com.fenvovel.search.commons.language.korean.KoreanChar;
import com.fenvovel.search.commons.logging.SLog;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

/**
 * Only digit tokens count as numbers here, and an adjacent run is merged into one value while it fits in a long.
 */
public class Word2NumberKorean extends Word2NumberTranslater {
	/**
	 * Nothing is added here, so while this table stays empty only all-digit tokens are numeric.
	 */
	protected static Hashtable<String, String> word2Number = null;
	
	static {
		word2Number = new Hashtable<String, String>();

	}
	
	private static int scanDigitBorder(String in, int end) {
		for(int i = 0; i < end; i++) {
			if(!Character.isDigit(in.charAt(i))) {
				return i;
			}
		}
		
		return end;
	}
	
	/**
	 * No ordinal suffix is allowed, so "3rd" is rejected.
	 */
	private static boolean isInteger(String in) {
		int len = in.length();
		int endIdx = scanDigitBorder(in, len);
		if(endIdx == 0) {
			return false;
		}
			
		if(endIdx == len) {
			try {
				Long.parseLong(in);
			} catch(NumberFormatException e) {
				return false; // too long for a long
			}
			return true;			
		}
			
		return false;
	}
	
	private String translateNumericTerm(String term) {
		if(term == null) {
			return null;
		}
		
		if(isInteger(term)) {
			return term;
		}
		
		return word2Number.get(term);
	}
	
	private long strictConcatIntegers(long first, long second) {
		String sz1 = Long.toString(first);
		String sz2 = Long.toString(second);
		sz1.concat(sz2);

		long resultInt = 0;

		try {
			if (first != -1) {
				resultInt =  Long.parseLong(Long.toString(first).concat(Long.toString(second)));
			} else {
				resultInt = Long.parseLong(Long.toString(second)) ;	
			}
		} catch(NumberFormatException e) {
			SLog.logger.error("NumberFormatException in " + Word2NumberKorean.class.getName() + ".strictConcatIntegers: " + e.getMessage());
			resultInt = -1; // -1 tells the caller the merged value does not fit
		}

		return resultInt;
	}
	
	private long concatIntegers(long leftInt, long rightInt) {
		if(leftInt <= rightInt) { // numbers like nine four is 94 while not 13
			return strictConcatIntegers(leftInt, rightInt);
		}

		// Police five seven Boulevard to police 57 Boulevard but police one one five Boulevard to police 115 Boulevard
		// Elm sixteen avenue to Elm 16 avenue
		String sz1 = Long.toString(leftInt);
		String sz2 = Long.toString(rightInt);
		boolean isFineConcat = true;
		for(int i = sz1.length(), limit = sz1.length() - sz2.length() > 0 ? sz1.length() - sz2.length() : 0; i > limit; i--) {
			if(sz1.charAt(i - 1) != '0') {
				isFineConcat = false;
				break;
			}
		}

		if(isFineConcat) {
			return leftInt + rightInt;
		}
		
		return strictConcatIntegers(leftInt, rightInt);
	}
	
	/**
	 * There is no empty-prefix guard. If the token has no leading digit, parseLong throws,
	 * the trace is printed and 0 is returned.
	 */
	private long string2Int(String sz) {
		long resulInt = 0;
		try {
			for(int i = 0; i < sz.length(); i++) {
				char ch = sz.charAt(i);
				if(!Character.isDigit(ch)) {
					sz = sz.substring(0, i);
					break;
				}
			}

			resulInt = Long.parseLong(sz);
		} catch(NumberFormatException e) {
			e.printStackTrace();
		}
		return resulInt;
	}
	
	/**
	 * Merges the run into a single value while it fits in a long, whatever isFineOccasion is. A non-number token
	 * ends the run. Tokens "3", "千", "5" give 3005.
	 */
	private int findMaxNumber(ArrayList<String> tokens, int idx, ArrayList<String> result) {
		long numeric = -1;
		String token = null;
		for(int i = idx, j = tokens.size(); i < j; i++) {
			token = translateNumericTerm(tokens.get(i));
			if(token == null) { // not a number
				result.add(Long.toString(numeric));
				numeric = -1;
				return i;
			}
			long number = string2Int(token);
			if(i == j - 1) { // last token
				long merged = concatIntegers(numeric, number);
				if(merged < 0) {
					result.add(Long.toString(numeric));
					merged = number;
				}
				result.add(Long.toString(merged));
				numeric = -1;
				return i + 1;
			}
			
			// A following 千/仟, 百/佰 or 十/拾 multiplies this value by 1000, 100 or 10 and is consumed
			// with it. It must be a token of its own.
			if(tokens.get(i + 1).equalsIgnoreCase("千") || tokens.get(i + 1).equalsIgnoreCase("仟")) {
				number *= 1000;
				i++;
			}
			else if(tokens.get(i + 1).equalsIgnoreCase("百") || tokens.get(i + 1).equalsIgnoreCase("佰")) {
				number *= 100;
				i++;
			}
		    else if(tokens.get(i + 1).equalsIgnoreCase("十") || tokens.get(i + 1).equalsIgnoreCase("拾")) {
		    	number *= 10;
		    	i++;
		    }
			
			if(numeric == -1) {
				numeric = number;
			}
			else {
				long merged = concatIntegers(numeric, number);
				if(merged < 0) {
					result.add(Long.toString(numeric));
					merged = number;
				}
				numeric = merged;
			}
		}
		
		if(numeric >= 0) {
			result.add(Long.toString(numeric));
			numeric = -1;
		}
		return tokens.size();
	}
	
	@Override
	protected ArrayList<String> word2NumberTranslating(ArrayList<String> tokens, boolean isFineOccasion) {
		ArrayList<String> result = new ArrayList<String>();
		String token = null;
		for(int i = 0, n = tokens.size(); i < n;) {
			token = translateNumericTerm(tokens.get(i));
			if(token == null) {
				result.add(tokens.get(i));
				i++;
			}
			else { // number
				i = findMaxNumber(tokens, i, result);
				if(i >= n) {
					break;
				}
			}
		}
		
		return result;
	}
	
	@Override
	protected Tokenizer stringTokenizing(String str) {
		
		StringReader reader = new StringReader(str);
		return new StandardTokenizer(Version.LUCENE_45, reader);
	}
	
	@Override
	public ArrayList<String> tokenize(String src) {
		ArrayList<String> tokens = new ArrayList<String>(src.length());
		for(int i = -1; ++i < src.length();) {
			if(!KoreanChar.isSyllable(src.charAt(i))) {
				int startInx = i;
				while(++i < src.length()) {
					if(KoreanChar.isSyllable(src.charAt(i))) {
						break;
					}
				}
				// i-- leaves i just before the syllable that ended the run, so the outer ++i
				// visits it next. An all-blank run trims to empty and adds nothing.
				tokens.addAll(super.tokenize(src.substring(startInx, i--).trim()));
			}
			else {
				tokens.add(src.substring(i, i + 1));
			}
		}
		
		return tokens;
	}
}
