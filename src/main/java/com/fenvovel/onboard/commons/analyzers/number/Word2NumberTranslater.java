/*
 * Shared base for language-specific number-word translators. tokenize splits lowercased input on
 * punctuation and whitespace, a subclass's word2NumberTranslating rewrites the token list, and
 * filter drops blank tokens from the result. Static helpers classify a token as a table word, an
 * all-digit string or a conjunction, and look up its value.
 */
package com.fenvovel.onboard.commons.analyzers.number;

import com.fenvovel.onboard.commons.datatypes.Language;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Tokenizer;

public abstract class Word2NumberTranslater 
{
	/**
	 * Every null or empty input gets this same list instance.
	 */
	private static ArrayList<String> emptyTokens = new ArrayList<String>();
	
	protected abstract ArrayList<String> word2NumberTranslating
															(ArrayList<String> tokens);
	protected abstract Tokenizer stringTokenizing(String input);
	
	protected static boolean isNumberTerm
							(Hashtable<String,String> word2NumberTable, String term){
		return word2NumberTable.containsKey(term.toLowerCase());
	}
	
	/**
	 * A blank or empty term has no non-digit character, so it counts as a digit term.
	 */
	protected static boolean isDigitTerm(String term){
		
		term = term.trim();
		for(int i = 0; i < term.length(); i++)
			if(Character.isDigit(term.charAt(i)) == false)
				return false;
		
		return true;
	}
	
	protected static boolean isConjunctionTerm(String term, String[] conjs){
		
		term = term.trim().toLowerCase();
		
		if(conjs == null)
			return false;
		
		for(String conj : conjs)
			if(term.equals(conj.toLowerCase()))
				return true;
		return false;
	}

	protected static boolean isNumberRelated
								(Hashtable<String,String> word2NumberTable,
								 String[] conjs, String term){
		
		if(isNumberTerm(word2NumberTable, term) == true || 
		   isConjunctionTerm(term, conjs) == true ||
		   isDigitTerm(term) == true)
			return true;
		
		return false;
	}

	/**
	 * The table lookup uses the trimmed, lowercased term, but the digit fallback returns the term
	 * untrimmed; a term that matches neither yields null.
	 */
	protected static String getNumber(Hashtable<String,String> word2NumberTable, String term){
	
		String num = word2NumberTable.get(term.trim().toLowerCase());
	
		if(num != null)
			return num;
		else if(isDigitTerm(term))
			return term;
		
		return null;
	}

	/**
	 * Removes blank tokens in place, such as the empty string that split leaves when input starts
	 * with punctuation, then trims capacity.
	 */
	protected static void filter(ArrayList<String> tokens){
		
		Iterator<String> itr = tokens.iterator();
		
		while(itr.hasNext()){
			String str = itr.next();
			if(str.trim().length() == 0){
				itr.remove();
			}
		}
		
		tokens.trimToSize();
	}
	
	public ArrayList<String> tokenize(String input){

		if(StringUtils.isEmpty(input))
			return emptyTokens;
				
		// Example: "Hola, veinte." gives hola, veinte, while ", dos" gives "", dos, because a
		// leading separator produces an empty first element.
		String[] splitWord = input.toLowerCase().split("[\\p{P}\\p{Space}]+");
		
		ArrayList<String> tokens = new ArrayList<String>();
		Collections.addAll(tokens, splitWord);
		
		return tokens;
	}
	
	
	public ArrayList<String> translate(ArrayList<String> tokens){
		ArrayList<String> result = this.word2NumberTranslating(tokens);
		filter(result);
		return result;
	}
	
	/**
	 * The filtered result is returned only when translation changed the tokens. Null comes back
	 * when nothing changed, which includes empty input, and the untranslated tokens come back if
	 * translation throws.
	 */
	public ArrayList<String> translate(String input){
		
		ArrayList<String> tokens = tokenize(input);		
		ArrayList<String> result = null;
				
		try{
			result = this.word2NumberTranslating(tokens);
						
			if(result.equals(tokens) == false){
				filter(result);
				return result;
			}
		}
		catch(Exception e){
			return tokens;
		}
		
		return null;
	}
	
	public static Word2NumberTranslater getInstance(Language lang){
		// A null or unlisted language falls back to English; calling equals on the constant
		// tolerates a null argument.
		if(Language.ENGLISH.equals(lang))
			return new Word2NumberEnglish();
		else if(Language.FRENCH.equals(lang))
			return new Word2NumberFrench();
		else if(Language.SPANISH.equals(lang))
			return new Word2NumberSpanish();
		else if(Language.CHINESE.equals(lang))
			return new Word2NumberChinese();
		
		// default is English
		return new Word2NumberEnglish();
	}
}
