/*
 * Converts runs of Spanish number words, ordinal forms and digit tokens in a token list into
 * numeral strings, and supplies a Lucene StandardTokenizer through stringTokenizing. A static
 * table is built once at class load and maps each known word to its value. word2NumberTranslating
 * finds runs of table words, digit tokens and the conjunctions y/e, and hands each run to
 * processNumWords. That method feeds the values into a NumberConstructor, either adding or
 * multiplying depending on whether the word is a scale word, and starts a new number whenever a
 * value cannot be added. processSpellOrderly then merges a result made only of single digits, or
 * only of two-digit values, into one string.
 */
package com.fenvovel.onboard.commons.analyzers.number;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

public class Word2NumberSpanish extends Word2NumberTranslater 
{
	/**
	 * Every NumberConstructor created here gets this value together with '0'; when a value cannot
	 * be added to a builder, that builder's text is emitted and a fresh builder is started.
	 */
	private static int STRBUILDER_LENGTH = 6;
	/**
	 * Keys are lowercase and unaccented, and lookups only lowercase the term, so an accented
	 * spelling such as "décimo" finds no entry. The static initializer fills this table once, and
	 * it is only read afterwards.
	 */
	private static Hashtable<String,String> word2Number = null;	
	/**
	 * Conjunctions may sit inside a run and are skipped when the number is built, but a
	 * conjunction never opens a run.
	 */
	private static String[] conjs = new String[]{"y", "e"};	
	/**
	 * Only these words can be multiplied in processNumWords; all other words are always added.
	 * This list is kept apart from the table values, so a word such as "veinte" is added and never
	 * multiplied.
	 */
	private static String[] decimals = new String[]{"diez", "decimo", "decima", "ciento", "cien", "centesimo", "centesima", "mil", "milesimo", "milesima"};
	
	static{
		word2Number = new Hashtable<String,String>();
		
		word2Number.put("uno", "1");
		word2Number.put("una", "1");
		word2Number.put("primero", "1");
		word2Number.put("primera", "1");
		word2Number.put("primer", "1");
		// Forms like "1a" and "1o" contain a letter, so isDigitTerm rejects them; they need their
		// own entries to count as number-related.
		word2Number.put("1a", "1");
		word2Number.put("1o", "1");

		word2Number.put("dos", "2");
		word2Number.put("segundo", "2");
		word2Number.put("segunda", "2");
		word2Number.put("2a", "2");
		word2Number.put("2o", "2");

		word2Number.put("tres", "3");
		word2Number.put("tercero", "3");
		word2Number.put("tercer", "3");
		word2Number.put("tercera", "3");
		word2Number.put("3a", "3");
		word2Number.put("3o", "3");

		word2Number.put("cuatro", "4");
		word2Number.put("cuarto", "4");
		word2Number.put("cuarta", "4");
		word2Number.put("4a", "4");
		word2Number.put("4o", "4");

		word2Number.put("cinco", "5");
		word2Number.put("quinto", "5");
		word2Number.put("quinta", "5");
		word2Number.put("5a", "5");
		word2Number.put("5o", "5");

		word2Number.put("seis", "6");
		word2Number.put("sexto", "6");
		word2Number.put("sexta", "6");
		word2Number.put("6a", "6");
		word2Number.put("6o", "6");

		word2Number.put("siete", "7");
		word2Number.put("septimo", "7");
		word2Number.put("septima", "7");
		word2Number.put("7a", "7");
		word2Number.put("7o", "7");

		word2Number.put("ocho", "8");
		word2Number.put("octavo", "8");
		word2Number.put("octava", "8");
		word2Number.put("8a", "8");
		word2Number.put("8o", "8");

		word2Number.put("nueve", "9");
		word2Number.put("noveno", "9");
		word2Number.put("novena", "9");
		word2Number.put("9a", "9");
		word2Number.put("9o", "9");
		
		// second decimal
		word2Number.put("diez", "10");
		word2Number.put("decimo", "10");
		word2Number.put("decima", "10");
		word2Number.put("10a", "10");
		word2Number.put("10o", "10");

		word2Number.put("once", "11");
		word2Number.put("undecimo", "11");
		word2Number.put("undecima", "11");
		word2Number.put("11a", "11");
		word2Number.put("11o", "11");

		word2Number.put("doce", "12");
		word2Number.put("duodecimo", "12");
		word2Number.put("duodecima", "12");
		word2Number.put("12a", "12");
		word2Number.put("12o", "12");

		word2Number.put("trece", "13");
		word2Number.put("decimotercero", "13");
		word2Number.put("decimotercera", "13");
		word2Number.put("decimotercio", "13");
		word2Number.put("decimotercia", "13");
		word2Number.put("13a", "13");
		word2Number.put("13o", "13");

		word2Number.put("catorce", "14");
		word2Number.put("decimocuarto", "14");
		word2Number.put("decimocuarta", "14");
		word2Number.put("14a", "14");
		word2Number.put("14o", "14");

		word2Number.put("quince", "15");
		word2Number.put("decimoquinto", "15");
		word2Number.put("decimoquinta", "15");
		word2Number.put("15a", "15");
		word2Number.put("15o", "15");

		word2Number.put("dieciseis", "16");
		word2Number.put("decimosexto", "16");
		word2Number.put("decimosexta", "16");
		word2Number.put("16a", "16");
		word2Number.put("16o", "16");

		word2Number.put("diecisiete", "17");
		word2Number.put("decimoseptimo", "17");
		word2Number.put("decimoseptima", "17");
		word2Number.put("17a", "17");
		word2Number.put("17o", "17");

		word2Number.put("dieciocho", "18");
		word2Number.put("decimoctavo", "18");
		word2Number.put("decimoctava", "18");
		word2Number.put("18a", "18");
		word2Number.put("18o", "18");

		word2Number.put("diecinueve", "19");
		word2Number.put("decimonono", "19");
		word2Number.put("decimonona", "19");
		word2Number.put("decimonoveno", "19");
		word2Number.put("19a", "19");
		word2Number.put("19o", "19");
		
		// xten
		word2Number.put("veinte", "20");
		word2Number.put("vigesimo", "20");
		word2Number.put("vigesima", "20");
		word2Number.put("20a", "20");
		word2Number.put("20o", "20");

		// Compound twenties are single tokens with their own entries, while thirties and above
		// only have the tens word, so "treinta y uno" arrives as the run treinta, y, uno and its
		// values are combined in processNumWords.
		word2Number.put("veintiuno", "21");
		word2Number.put("veintiuna", "21");
		word2Number.put("21a", "21");
		word2Number.put("21o", "21");

		word2Number.put("veintidos", "22");
		word2Number.put("22a", "22");
		word2Number.put("22o", "22");

		word2Number.put("veintitres", "23");
		word2Number.put("23a", "23");
		word2Number.put("23o", "23");

		word2Number.put("veinticuatro", "24");
		word2Number.put("24a", "24");
		word2Number.put("24o", "24");

		word2Number.put("veinticinco", "25");
		word2Number.put("25a", "25");
		word2Number.put("25o", "25");

		word2Number.put("veintiseis", "26");
		word2Number.put("26a", "26");
		word2Number.put("26o", "26");

		word2Number.put("veintisiete", "27");
		word2Number.put("27a", "27");
		word2Number.put("27o", "27");

		word2Number.put("veintiocho", "28");
		word2Number.put("28a", "28");
		word2Number.put("28o", "28");

		word2Number.put("veintinueve", "29");
		word2Number.put("29a", "29");
		word2Number.put("29o", "29");

		// xten
		word2Number.put("treinta", "30");
		word2Number.put("trigesimo", "30");
		word2Number.put("trigesima", "30");
		word2Number.put("30a", "30");
		word2Number.put("30o", "30");

		word2Number.put("cuarenta", "40");
		word2Number.put("cuadragesimo", "40");
		word2Number.put("cuadragesima", "40");
		word2Number.put("40a", "40");
		word2Number.put("40o", "40");

		word2Number.put("cincuenta", "50");
		word2Number.put("quincuagesimo", "50");
		word2Number.put("quincuagesima", "50");
		word2Number.put("50a", "50");
		word2Number.put("50o", "50");

		word2Number.put("sesenta", "60");
		word2Number.put("sexagesimo", "60");
		word2Number.put("sexagesima", "60");
		word2Number.put("60a", "60");
		word2Number.put("60o", "60");

		word2Number.put("setenta", "70");
		word2Number.put("septuagesimo", "70");
		word2Number.put("septuagesima", "70");
		word2Number.put("70a", "70");
		word2Number.put("70o", "70");

		word2Number.put("ochenta", "80");
		word2Number.put("octogesimo", "80");
		word2Number.put("octogesima", "80");
		word2Number.put("80a", "80");
		word2Number.put("80o", "80");

		word2Number.put("noventa", "90");
		word2Number.put("nonagesimo", "90");
		word2Number.put("nonagesima", "90");
		word2Number.put("90a", "90");
		word2Number.put("90o", "90");

		// hundreds
		word2Number.put("ciento", "100");
		word2Number.put("cien", "100");
		word2Number.put("centesimo", "100");
		word2Number.put("centesima", "100");
		word2Number.put("100a", "100");
		word2Number.put("100o", "100");

		word2Number.put("doscientos", "200");
		word2Number.put("ducentesimo", "200");
		word2Number.put("ducentesima", "200");
		word2Number.put("200a", "200");
		word2Number.put("200o", "200");

		word2Number.put("trescientos", "300");
		word2Number.put("tricentesimo", "300");
		word2Number.put("tricentesima", "300");
		word2Number.put("300a", "300");
		word2Number.put("300o", "300");

		word2Number.put("cuatrocientos", "400");
		word2Number.put("cuadringentesimo", "400");
		word2Number.put("cuadringentesima", "400");
		word2Number.put("400a", "400");
		word2Number.put("400o", "400");

		word2Number.put("quinientos", "500");
		word2Number.put("quingentesimo", "500");
		word2Number.put("quingentesima", "500");
		word2Number.put("500a", "500");
		word2Number.put("500o", "500");

		word2Number.put("seiscientos", "600");
		word2Number.put("sexcentesimo", "600");
		word2Number.put("sexcentesima", "600");
		word2Number.put("600a", "600");
		word2Number.put("600o", "600");

		word2Number.put("setecientos", "700");
		word2Number.put("septingentesimo", "700");
		word2Number.put("septingentesima", "700");
		word2Number.put("700a", "700");
		word2Number.put("700o", "700");

		word2Number.put("ochocientos", "800");
		word2Number.put("octingentesimo", "800");
		word2Number.put("octingentesima", "800");
		word2Number.put("800a", "800");
		word2Number.put("800o", "800");

		word2Number.put("novecientos", "900");
		word2Number.put("noningentesimo", "900");
		word2Number.put("noningentesima", "900");
		word2Number.put("900a", "900");
		word2Number.put("900o", "900");		

		// scale
		word2Number.put("mil", "1000");
		word2Number.put("milesimo", "1000");
		word2Number.put("milesima", "1000");
		word2Number.put("1000a", "1000");
		word2Number.put("1000o", "1000");		
	}
		
	/**
	 * Groups maximal runs of consecutive number-related tokens and replaces each run with the
	 * numbers built from it. s and e are the run's first index and its last non-conjunction
	 * index, or -1 when no run is open; a conjunction cannot open a run, and conjunctions after e
	 * are kept as words after the run's numbers. If a run yields nothing, its original tokens are
	 * kept.
	 */
	@Override
	protected ArrayList<String> word2NumberTranslating(ArrayList<String> tokens) {
		
		ArrayList<String> result = new ArrayList<String>();
		
		String temp = null;		
		int s = -1, e = -1, i = 0;		
		
		for(String word : tokens){
			
			// A conjunction counts only once a run is open. Example: veinte, y, tres, y, gatos
			// gives s = 0 and e = 2; the second y leaves e at 2, so when gatos closes the run, the
			// trailing y is copied back as a plain word before gatos.
			if(isNumberRelated(Word2NumberSpanish.word2Number, Word2NumberSpanish.conjs, word) &&
			   !(s == -1 && isConjunctionTerm(word, conjs))){
				
				if(s == -1)
					s = i;
				
				if(isConjunctionTerm(word, conjs) == false)
					e = i;
			}			
			else{				
				if(s != -1 && e != -1){
					
					// The range ends at e, so trailing conjunctions are not part of the number.
					List<String> numStrs = tokens.subList(s, e + 1);
					ArrayList<String> processed = processNumWords(numStrs);
					
					// A null or empty result falls back to the run's original words.
					if(processed != null && processed.size() != 0)
						result.addAll(processed);
					else
						result.addAll(numStrs);
					
					result.addAll(tokens.subList(e + 1, i));
					
					s = -1;
					e = -1;
				}
				
				result.add(word);
			}
			
			i++;			
		}
		
		// A run still open at the end of the input is flushed the same way, and everything after e
		// up to the last token is kept as words.
		if(s != -1 && e != -1){
		
			List<String> numStrs = tokens.subList(s, e + 1);			
			ArrayList<String> processed = processNumWords(numStrs);
				
			if(processed != null)
				result.addAll(processed);
			else
				result.addAll(numStrs);
			
			result.addAll(tokens.subList(e + 1, tokens.size()));
		}
		
		return result;
	}

	private ArrayList<String> processNumWords(List<String> numStrs) {

		ArrayList<String> processedNums = new ArrayList<String>();
		// A run made only of conjunctions is returned unchanged.
		boolean allConjs = true;
		
		for(String str : numStrs){
			if(isConjunctionTerm(str, conjs) == false){
				allConjs = false;
				break;
			}
		}
		
		if(allConjs){
			processedNums.addAll(numStrs);
			return processedNums;
		}
		
		// Each builder holds one number; processedNums collects the finished numbers in input
		// order.
		NumberConstructor sbr = new NumberConstructor(STRBUILDER_LENGTH, '0');
		
		for(String str : numStrs){
			
			// ignore conjunction word
			if(isConjunctionTerm(str, conjs))
				continue;
						
			// Each non-conjunction in a run is either a table word or an all-digit token, so num
			// comes from the table or is the token itself.
			String num = getNumber(Word2NumberSpanish.word2Number, str);
			
			// builds number combination
			boolean added = true;
			
			// A word outside decimals is always added; for example, veinte then tres feed "20" and
			// then "3" to addNum.
			if(isXten(str) == false)
				added = sbr.addNum(num);
			else{
				// A multiplier smaller than the value built so far is added, so "dos mil diez"
				// gives 2010.
				if(sbr.isZero() || builtExceeds(sbr, num))
					added = sbr.addNum(num);
				else
					added = sbr.multiplyNum(num);
			}
			
			// if number exceeds the length limitation 
			if(added == false){
				processedNums.add(sbr.toString());
				
				sbr = new NumberConstructor(STRBUILDER_LENGTH, '0');
				
				// process current number
				if(isXten(str) == false)
					sbr.addNum(num);
				else{
					// The new builder starts with the word that did not fit, so no word is dropped
					// when a number is split.
					if(sbr.isZero())
						sbr.addNum(num);
					else
						sbr.multiplyNum(num);
				}
			}
		}
		
		// number processing is all done		
		if(sbr.isZero() == false)
			processedNums.add(sbr.toString());
		
		// A run whose builder ends at zero adds nothing, so null is returned and the caller keeps
		// the run's words.
		if(processedNums.isEmpty())
			return null;
		
		return processSpellOrderly(processedNums);
	}
	
	/**
	 * Lowercases the term, then matches it exactly against the decimals array.
	 */
	private boolean isXten(String str){
		
		String lower = str.toLowerCase();
		for(String decimal : decimals){
			if(lower.equals(decimal))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Both the built value and the multiplier are parsed as longs, and a parse failure gives
	 * false, so the caller multiplies. Example: built 300 with "1000" gives false, so trescientos
	 * mil multiplies.
	 */
	private boolean builtExceeds(NumberConstructor sbr, String multiplier){
		try{
			return Long.parseLong(sbr.toString().trim()) > Long.parseLong(multiplier);
		}
		catch(NumberFormatException e){
			return false;
		}
	}
	
	/**
	 * Merges a result that is all single digits or all two-digit values into one string. Example:
	 * 1, 2, 3 gives "123" and 12, 34 gives "1234"; 5, 40 counts one of each, matches neither
	 * total, and is returned as is.
	 */
	private ArrayList<String> processSpellOrderly(ArrayList<String> processedNums){
		
		StringBuilder sb = new StringBuilder();
		// Inside this method the local decimals hides the static array of the same name.
		int digital = 0, decimals = 0; 
		
		for(String num : processedNums){
			
			try{
				int numb = Integer.parseInt(num);

				// A value of 100 or more, or text that is not an int, stops the counting, so
				// neither count can reach the list size and the list is kept.
				if(numb < 10)
					digital++;
				else if(numb < 100)
					decimals++;
				else
					break;
			}
			catch(Exception e){
				break;
			}
			sb.append(num);
		}
		
		int size = processedNums.size();		
		// When either count equals the size, the loop ran to the end, so sb holds every entry
		// concatenated.
		if(digital == size || decimals == size){			
			processedNums = new ArrayList<String>();
			processedNums.add(sb.toString());
		}
		
		return processedNums;
	}

	@Override
	protected Tokenizer stringTokenizing(String input) {
		StringReader sr = new StringReader(input);
		// The tokenizer reads the input through a StringReader and uses the version set here.
		return new StandardTokenizer(Version.LUCENE_45, sr);
	}
}
