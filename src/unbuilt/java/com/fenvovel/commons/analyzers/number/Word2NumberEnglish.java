/*
 * Replaces English number words, ordinals and digit tokens with digit strings, merging each
 * adjacent run. word2NumberTranslating walks the tokens, copying non-numbers and handing each run
 * to findMaxNumber, which returns the index where the run stops. Every token goes through
 * translateNumericTerm, which accepts digits with an optional th, st, nd or rd suffix or looks the
 * word up in the static table; string2Int then keeps only the leading digits. In fine mode
 * concatIntegers merges a run into one number; otherwise the parts are joined with spaces.
 */
package com.fenvovel.commons.analyzers.number;

import com.fenvovel.search.commons.logging.SLog;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

public class Word2NumberEnglish extends Word2NumberTranslater {
	/**
	 * Keys are lowercase and the lookup in translateNumericTerm is exact, so a capitalized word
	 * matches only after the base tokenize has lowercased it; tokenizeKeepingDoorRange keeps the
	 * original case.
	 */
	public static Hashtable<String, String> word2Number = null;
	
	static {
		word2Number = new Hashtable<String, String>();
		word2Number.put("zero", "0");
		word2Number.put("one", "1"); word2Number.put("first", "1"); word2Number.put("1st", "1"); word2Number.put("1'st", "1");
		word2Number.put("two", "2"); word2Number.put("second", "2"); word2Number.put("2nd", "2"); word2Number.put("2'nd", "2");
		word2Number.put("three", "3"); word2Number.put("third", "3"); word2Number.put("3rd", "3"); word2Number.put("3'rd", "3");
		word2Number.put("four", "4"); word2Number.put("fourth", "4"); word2Number.put("4th", "4"); word2Number.put("4'th", "4");
		word2Number.put("five", "5"); word2Number.put("fifth", "5"); word2Number.put("5th", "5"); word2Number.put("5'th", "5");
		word2Number.put("six", "6"); word2Number.put("sixth", "6"); word2Number.put("6th", "6"); word2Number.put("6'th", "6");
		word2Number.put("seven", "7"); word2Number.put("seventh", "7"); word2Number.put("7th", "7"); word2Number.put("7'th", "7");
		word2Number.put("eight", "8"); word2Number.put("eighth", "8"); word2Number.put("8th", "8"); word2Number.put("8'th", "8");
		word2Number.put("nine", "9"); word2Number.put("ninth", "9"); word2Number.put("nineth", "9"); word2Number.put("9th", "9"); word2Number.put("9'th", "9");
		word2Number.put("ten", "10"); word2Number.put("tenth", "10"); word2Number.put("10th", "10"); word2Number.put("10'th", "10");
		word2Number.put("eleven", "11"); word2Number.put("eleventh", "11"); word2Number.put("11th", "11"); word2Number.put("11'th", "11"); word2Number.put("11st", "11"); word2Number.put("11'st", "11");
		word2Number.put("twelve", "12"); word2Number.put("twelveth", "12"); word2Number.put("twelvth", "12"); word2Number.put("twelfth", "12"); word2Number.put("12th", "12"); word2Number.put("12'th", "12"); word2Number.put("12nd", "12"); word2Number.put("12'nd", "12");
		word2Number.put("thirteen", "13"); word2Number.put("thirteenth", "13"); word2Number.put("13th", "13"); word2Number.put("13'th", "13"); word2Number.put("13rd", "13"); word2Number.put("13'rd", "13");
		word2Number.put("forteen", "14"); word2Number.put("fourteen", "14"); word2Number.put("forteenth", "14"); word2Number.put("fourteenth", "14"); word2Number.put("14th", "14"); word2Number.put("14'th", "14");
		word2Number.put("fifteen", "15"); word2Number.put("fifteenth", "15"); word2Number.put("15th", "15"); word2Number.put("15'th", "15");
		word2Number.put("sixteen", "16"); word2Number.put("sixteenth", "16"); word2Number.put("16th", "16"); word2Number.put("16'th", "16");
		word2Number.put("seventeen", "17"); word2Number.put("seventeenth", "17"); word2Number.put("17th", "17"); word2Number.put("17'th", "17");
		word2Number.put("eighteen", "18"); word2Number.put("eighteenth", "18"); word2Number.put("18th", "18"); word2Number.put("18'th", "18");
		word2Number.put("ninteen", "19"); word2Number.put("ninteenth", "19"); word2Number.put("nineteen", "19"); word2Number.put("nineteenth", "19"); word2Number.put("19th", "19"); word2Number.put("19'th", "19");
		word2Number.put("twenty", "20"); word2Number.put("twentith", "20"); word2Number.put("twentieth", "20"); word2Number.put("twentyth", "20"); word2Number.put("20th", "20"); word2Number.put("20'th", "20");
		word2Number.put("thirty", "30"); word2Number.put("thirtyth", "30"); word2Number.put("thirtith", "30"); word2Number.put("thirtieth", "30"); word2Number.put("30th", "30"); word2Number.put("30'th", "30");
		word2Number.put("fourty", "40"); word2Number.put("fourtyth", "40"); word2Number.put("fourtith", "40"); word2Number.put("fourtieth", "40"); word2Number.put("forty", "40"); word2Number.put("fortyth", "40"); word2Number.put("fortith", "40"); word2Number.put("fortieth", "40"); word2Number.put("40th", "40"); word2Number.put("40'th", "40");
		word2Number.put("fifty", "50"); word2Number.put("fiftyth", "50"); word2Number.put("fiftith", "50"); word2Number.put("fiftieth", "50"); word2Number.put("50th", "50"); word2Number.put("50'th", "50");
		word2Number.put("sixty", "60"); word2Number.put("sixtyth", "60"); word2Number.put("sixtith", "60"); word2Number.put("sixtieth", "60"); word2Number.put("60th", "60"); word2Number.put("60'th", "60");
		word2Number.put("seventy", "70"); word2Number.put("seventyth", "70"); word2Number.put("seventith", "70"); word2Number.put("seventieth", "70"); word2Number.put("70th", "70"); word2Number.put("70'th", "70");
		word2Number.put("eighty", "80"); word2Number.put("eightyth", "80"); word2Number.put("eightith", "80"); word2Number.put("eightieth", "80"); word2Number.put("80th", "80"); word2Number.put("80'th", "80");
		word2Number.put("ninty", "90"); word2Number.put("nintyth", "90"); word2Number.put("nintith", "90"); word2Number.put("nintieth", "90"); word2Number.put("ninety", "90"); word2Number.put("ninetyth", "90"); word2Number.put("ninetith", "90"); word2Number.put("ninetieth", "90"); word2Number.put("90th", "90"); word2Number.put("90'th", "90");
	}
	
	/**
	 * Returns the length of the leading digit run, capped at end; "12th" gives 2.
	 */
	private static int scanDigitBorder(String in, int end) {
		for(int i = 0; i < end; i++) {
			if(!Character.isDigit(in.charAt(i))) {
				return i;
			}
		}
		
		return end;
	}
	
	/**
	 * The suffix must run exactly to the end of the string, so "4ths" fails on length; characters
	 * are compared as given and then lowercased.
	 */
	private static boolean matchSuffixIgnoreCase(String in, int startIdx, String suffix) {
		int suffixLen = suffix.length();
		if(suffixLen != in.length() - startIdx) {
			return false;
		}
			
		for(int i = 0, j = startIdx; i < suffixLen; i++, j++) {
			char c1 = in.charAt(j), c2 = suffix.charAt(i);
			if(c1 != c2 && Character.toLowerCase(c1) != Character.toLowerCase(c2)) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Accepts all-digit strings and digits followed by th, st, nd or rd, optionally after an
	 * apostrophe; any of the four suffixes is accepted after any digits, and length is not checked
	 * against a long.
	 */
	private static boolean isInteger(String in) {
		int len = in.length();
		int endIdx = scanDigitBorder(in, len);
		if(endIdx == 0) {
			return false;
		}
			
		if(endIdx < len) {
			if(in.charAt(endIdx) == '\'') {
				endIdx++;
				if(matchSuffixIgnoreCase(in, endIdx, "th")
					|| matchSuffixIgnoreCase(in, endIdx, "st")
					|| matchSuffixIgnoreCase(in, endIdx, "nd")
					|| matchSuffixIgnoreCase(in, endIdx, "rd")) {
					return true;
				}
			}
			else {
				if(matchSuffixIgnoreCase(in, endIdx, "th")
					|| matchSuffixIgnoreCase(in, endIdx, "st")
					|| matchSuffixIgnoreCase(in, endIdx, "nd")
					|| matchSuffixIgnoreCase(in, endIdx, "rd")) {
					return true;
				}
			}
		}
		else if(endIdx == len) {
			return true;
		}
			
		return false;
	}
	
	private String translateNumericTerm(String term) {
		if(term == null) {
			return null;
		}
		
		// Digit tokens come back unchanged, suffix included; string2Int strips the suffix later.
		if(isInteger(term)) {
			return term;
		}
		
		return word2Number.get(term);
	}
	
	/**
	 * The digits of first are written before those of second and parsed, with -1 for first meaning
	 * no left part: 12 and 3 give 123, and -1 and 7 give 7. A result that no longer fits in a long
	 * is logged and becomes 0.
	 */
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
			SLog.logger.error("NumberFormatException in " + Word2NumberEnglish.class.getName() + ".strictConcatIntegers: " + e.getMessage());
			resultInt = 0;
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
		// The trailing digits of leftInt, as many as rightInt has, must all be zero for the two to
		// be added: 50 and 7 check one '0' and give 57, and 2000 and 300 check three zeros and
		// give 2300, while 11 and 5 meet a '1' and are concatenated to 115.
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
	 * Cuts the string at the first character outside '0' to '9', so "21st" parses as 21; a string
	 * with no leading digit stays 0, and a digit run too long for a long prints the trace and
	 * gives 0.
	 */
	private long string2Int(String sz) {
		long resulInt = 0;
		try {
			for(int i = 0; i < sz.length(); i++) {
				char ch = sz.charAt(i);
				if(ch < '0' || ch > '9') {
					sz = sz.substring(0, i);
					break;
				}
			}
			if (StringUtils.isNotEmpty(sz)) {
				resulInt = Long.parseLong(sz);
			}

		} catch(NumberFormatException e) {
			e.printStackTrace();
		}
		return resulInt;
	}
	
	/**
	 * Consumes a run starting at idx, which the caller has already found numeric, appends its
	 * value or values to result, and returns the index of the first unused token. numeric holds
	 * the merged value so far, with -1 meaning none; concat holds the space-joined parts for the
	 * non-fine mode.
	 */
	private int findMaxNumber(ArrayList<String> tokens, int idx, ArrayList<String> result, boolean isFineOccasion) {
		long numeric = -1;
		StringBuilder concat = new StringBuilder();
		String token = null;
		for(int i = idx, j = tokens.size(); i < j; i++) {
			token = translateNumericTerm(tokens.get(i));
			if(token == null) { // not a number
				// An "and" at the very end closes the run; returning its index makes the caller
				// copy it as a plain word after the value.
				if(tokens.get(i).equalsIgnoreCase("AND")) {
					if(i == j - 1) {
						result.add(Long.toString(numeric));
						numeric = -1;
						return i;
					}
					// an inner "and" is skipped
					continue;
				}
				
				// In fine mode the merged value is written; otherwise the parts gathered so far
				// are written, unless there are none.
				if (isFineOccasion) {
					result.add(Long.toString(numeric));
					numeric = -1;
				} else {
					if (!concat.toString().isEmpty()) {
						result.add(concat.toString());
					}
				}
				return i;
			}
			long number = string2Int(token);
			// A single-token run still has numeric at -1 here, and concatIntegers(-1, 7) takes the
			// strict path and gives 7.
			if(i == j - 1) {
				if (isFineOccasion) {
					result.add(Long.toString(concatIntegers(numeric, number)));
					numeric = -1;
				} else {
					if (!concat.toString().isEmpty()) {
						concat.append(' ');
					}
					concat.append(number);
					result.add(concat.toString());
				}				
				return i + 1;
			}
			
			// A following multiplier word scales this number and is skipped, so "three hundred"
			// gives 300 before any merging.
			if(tokens.get(i + 1).equalsIgnoreCase("THOUSAND")
			    || tokens.get(i + 1).equalsIgnoreCase("THOUSANDS")) {
				number *= 1000;
				i++;
			} else if(tokens.get(i + 1).equalsIgnoreCase("HUNDRED") 
			           || tokens.get(i + 1).equalsIgnoreCase("HUNDREDS")) {
				number *= 100;
				i++;
			}
			
			// In fine mode "two thousand three hundred" gives 2000 and then 2300; in the other
			// mode concat becomes "2000 300".
			if(numeric == -1) {
				numeric = number;										
				concat.append(numeric);
			} else {
				if (isFineOccasion) {
					numeric = concatIntegers(numeric, number);
				} else {
					concat.append(' ').append(number);
				}
			}
		}
		
		// Reached only when the run ends with a multiplier word, because the skip above moves past
		// the last-token check.
		if(isFineOccasion && numeric >= 0) {
			result.add(Long.toString(numeric));
			numeric = -1;
		} else if (!concat.toString().isEmpty()) {
			result.add(concat.toString());
		}
		
		return tokens.size();
	}
	
	@Override
	protected ArrayList<String> word2NumberTranslating(ArrayList<String> tokens, boolean isFineOccasion) {
		ArrayList<String> result = new ArrayList<String>();
		String token = null;
		for(int i = 0, n = tokens.size(); i < n;) {
			// Tokens before a number are copied unchanged; at each number findMaxNumber takes
			// over, and the index it returns resumes the scan.
			token = translateNumericTerm(tokens.get(i));
			if(token == null) {
				result.add(tokens.get(i));
				i++;
			}
			else { // number
				i = findMaxNumber(tokens, i, result, isFineOccasion);
				if(i >= n) {
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Wraps the string in a reader for a Lucene StandardTokenizer at the 4.5 compatibility level.
	 */
	@Override
	protected Tokenizer stringTokenizing(String str) {
		StringReader reader = new StringReader(str);
		StandardTokenizer tokenizer = new StandardTokenizer(Version.LUCENE_45, reader);
		return tokenizer;
	}
}
