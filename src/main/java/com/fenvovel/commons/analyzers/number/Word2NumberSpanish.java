/*
 * Turns runs of Spanish number words, ordinals and abbreviations such as "3a" into digit strings,
 * leaving other tokens as they are. A static table gives each word its value, and
 * word2NumberTranslating groups consecutive number-related tokens and passes each run to
 * processNumWords. There conjunctions are skipped, multiplier words multiply the value held in a
 * NumberConstructor, and other words add to it. A refused step emits the value and starts a new
 * one. processSpellOrderly then joins the pieces into one digit string when they are all single
 * digits or all two-digit.
 */
package com.fenvovel.commons.analyzers.number;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

public class Word2NumberSpanish extends Word2NumberTranslater{
	// buffer string can be up to STRBUILDER_LENGTH bytes
	private static int STRBUILDER_LENGTH = 6;
	/**
	 * Shared lookup from lowercase word or abbreviation to its value as a decimal string, filled
	 * once by the static block.
	 */
	private static Hashtable<String, String> word2Number = null;
	/**
	 * Either conjunction is skipped inside a run but cannot open one.
	 */
	private static String[] conjs = {"y", "e"};
	/**
	 * Words that may multiply instead of add. Hundreds from "doscientos" upward are not listed, so
	 * those are added like plain values.
	 */
	private static String[] decimals = {"diez", "decimo", "decima", "ciento", "cien", "centesimo", "centesima" , "mil", "milesimo", "milesima"};
	static {
		word2Number = new Hashtable<String, String>();
		word2Number.put("uno", "1");
		word2Number.put("una", "1");
		word2Number.put("primero", "1");
		word2Number.put("primera", "1");
		word2Number.put("primer", "1");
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
		
		word2Number.put("veinte", "20");
		word2Number.put("vigesimo", "20");
		word2Number.put("vigesima", "20");
		word2Number.put("20a", "20");
		word2Number.put("20o", "20");
		
		// 21-29 are single keys, while from 31 upward the tens word and the unit are separate
		// tokens, so "treinta y dos" feeds 30 and 2 to the constructor.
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
		
		word2Number.put("mil", "1000");
		word2Number.put("milesimo", "1000");
		word2Number.put("milesima", "1000");
		word2Number.put("1000a", "1000");
		word2Number.put("1000o", "1000");
		
	}
	
	@Override
	protected ArrayList<String> word2NumberTranslating(ArrayList<String> inName, boolean includeType) {
		ArrayList<String> outList = new ArrayList<String>();
		// start and end are inclusive indices of the open run in inName, -1 when none is open;
		// track is the index of inStr.
		int start = -1, end = -1, track = 0;
		
		// Consecutive tokens accepted by isNumberRelated form one run from start to end, but a
		// conjunction cannot open a run and is copied as plain text; end stops at the run's last
		// non-conjunction, so conjunctions trailing the run are copied after its result too. The
		// first other token closes the run and is copied after them.
		for(String inStr : inName){
			if(isNumberRelated(word2Number, conjs, inStr) && !(start == -1 && isConjunctionTerm(inStr, conjs))){
				if(start == - 1) start = track;
				if(!isConjunctionTerm(inStr, conjs)) end = track;
			}else{
				if(start != -1 && end != -1){
					List<String> numexp = inName.subList(start, end+1);
					
					ArrayList<String> tmpProcess = processNumWords(numexp);
					if(tmpProcess != null && tmpProcess.size() != 0){
						outList.addAll(tmpProcess);
					}else{
						outList.addAll(numexp);
					}
					// Tokens from end+1 up to the closing token are the trailing conjunctions;
					// copying them here, before inStr, keeps input order.
					outList.addAll(inName.subList(end+1, track));
					start = -1;
					end = -1;
				}
				
				//plain string output
				outList.add(inStr);
			}
			
			track ++;
		}
		
		if(start != -1 && end != -1){
			List<String> numexp = inName.subList(start, end+1);
			
			ArrayList<String> tmpProcess = processNumWords(numexp);
			if(tmpProcess != null){
				outList.addAll(tmpProcess);
			}else{
				outList.addAll(numexp);
			}
			// The same copy for a run that reaches the end of the input: every token after its
			// last number word.
			outList.addAll(inName.subList(end+1, inName.size()));
		}
		
		return outList;
	}
	
	private ArrayList<String> processNumWords(List<String> numexp){
		ArrayList<String> tmpProcess = new ArrayList<String>();
		boolean allConj = true;
		for(String str: numexp){
			if(!isConjunctionTerm(str, conjs)){
				allConj = false;
				break;
			}
		}
		if(allConj){
			tmpProcess.addAll(numexp);
			return tmpProcess;
		}
		// tens, hundreds and thousands multiply a running value, other words add to it
		NumberConstructor numconstructor = new NumberConstructor(STRBUILDER_LENGTH, '0');
		String parsedStr = null;
		for(String inStr : numexp){
			// Conjunctions contribute nothing.
			if(isConjunctionTerm(inStr, conjs)) continue;
			
			parsedStr = getNumber(word2Number, inStr);
			// Example "dos mil": "dos" goes to addNum("2"); "mil" then finds a non-zero
			// constructor whose 2 is not above 1000, so multiplyNum("1000") runs. In "mil cien",
			// the built 1000 exceeds 100, so "cien" is added instead.
			if(!isXten(inStr)){ 
				// When addNum refuses a value, the built number is emitted and a new constructor
				// starts from this value.
				if(!numconstructor.addNum(parsedStr)){
					tmpProcess.add(numconstructor.toString());
					numconstructor = new NumberConstructor(STRBUILDER_LENGTH, '0');
					numconstructor.addNum(parsedStr);					
				}
			}else{
				// A multiplier that comes first, when nothing has been built yet, or that is smaller
				// than the value built so far, is added instead of multiplying, so "cien" alone gives 100.
				if(numconstructor.isZero() || builtExceeds(numconstructor, parsedStr)){
					if(!numconstructor.addNum(parsedStr)){
						tmpProcess.add(numconstructor.toString());
						numconstructor = new NumberConstructor(STRBUILDER_LENGTH, '0');
						numconstructor.addNum(parsedStr);		
					}
				}else{
					// A refused multiplication likewise emits the built value and restarts with
					// the multiplier.
					if(!numconstructor.multiplyNum(parsedStr)){
						tmpProcess.add(numconstructor.toString());
						numconstructor = new NumberConstructor(STRBUILDER_LENGTH, '0');
						if(numconstructor.isZero()){
							numconstructor.addNum(parsedStr);
						}else{
							numconstructor.multiplyNum(parsedStr);
						}
					}
				}
			}
		}
		// The last value is emitted only if non-zero. If nothing was emitted, null is returned,
		// and both callers then copy the run's raw tokens.
		if(!numconstructor.isZero()) tmpProcess.add(numconstructor.toString());
		if(tmpProcess.isEmpty()) return null;
		return this.processSpellOrderly(tmpProcess);
	}
	
	/**
	 * Lowercases the word, then matches it exactly against the multiplier words.
	 */
	private boolean isXten(String inStr){
		String lower = inStr.toLowerCase();
		for(String spec : decimals){
			if(lower.equals(spec)) return true;
		}
		return false;
	}
	
	/**
	 * Compares the constructor's trimmed text with the multiplier as longs; text that does not
	 * parse yields false, so the word multiplies.
	 */
	private boolean builtExceeds(NumberConstructor nc, String multiplier){
		try{
			return Long.parseLong(nc.toString().trim()) > Long.parseLong(multiplier);
		}catch(NumberFormatException e){
			return false;
		}
	}
	
	/**
	 * Concatenates leading items while they are integers below 100, counting those below 10 and
	 * those from 10 to 99; a value of 100 or more, or text Integer.parseInt rejects, stops the
	 * scan. Only if every item fell in one band is the joined string returned alone: ["1", "9",
	 * "8", "4"] and ["19", "84"] both become ["1984"], while ["19", "8"] or ["1000", "5"] come
	 * back unchanged.
	 */
	private ArrayList<String> processSpellOrderly(ArrayList<String> inputList){
		int spellsmall, spellbig;
		spellsmall = 0;
		spellbig= 0;
		StringBuilder strBuilder = new StringBuilder();
		for(String listitem : inputList){
			try{
				int value = Integer.parseInt(listitem);
				if(value < 10){
					spellsmall++;
				}else if(value < 100){
					spellbig++;
				}else break;
			}catch(Exception e){
				break;
			}
			strBuilder.append(listitem);
		}
		
		// A stopped scan leaves at least one item uncounted, so neither count can reach the list
		// size.
		if(spellsmall == inputList.size() || spellbig == inputList.size()){
			ArrayList<String> result = new ArrayList<String>();
			result.add(strBuilder.toString());
			return result;
		}else{
			return inputList;
		}
	}
	@Override
	protected Tokenizer stringTokenizing(String str) {
		StringReader reader = new StringReader(str);
		return new StandardTokenizer(Version.LUCENE_45, reader);
	}
	
}
