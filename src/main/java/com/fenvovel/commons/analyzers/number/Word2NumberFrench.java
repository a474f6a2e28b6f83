/*
 * Turns runs of French number words and ordinal forms in a token list into digit strings, leaving
 * other tokens as they are. A static table maps each known word to its value, and
 * word2NumberTranslating groups consecutive number-related tokens and passes each run to
 * processNumWords. A run with no hundred or thousand word is first tried by processSoixanteLower,
 * which accepts only values below 70 and may split the run into several numbers. Otherwise
 * processMile splits on the thousand word, processCent on the hundred word, and processLessCent
 * sums the rest, so the run yields one value.
 */
package com.fenvovel.commons.analyzers.number;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

public class Word2NumberFrench extends Word2NumberTranslater{
	// buffer string can be up to STRBUILDER_LENGTH bytes
	private static int STRBUILDER_LENGTH = 2;
	/**
	 * Shared lookup from lowercase word or ordinal abbreviation to its value as a decimal string,
	 * filled once by the static block and read by every instance; a repeated key such as "trois"
	 * just overwrites the same value.
	 */
	private static Hashtable<String, String> word2Number = null;
	/**
	 * Forms of 20; besides their table entries, processLessCent uses them to spot the "quatre
	 * vingt" (80) pair.
	 */
	private static String[] VINGT = {"vingt","vingts","vingtieme","20ieme","20eme","20e"};
	/**
	 * Forms of 100; processCent splits a run on them, and their presence makes processNumWords
	 * skip processSoixanteLower.
	 */
	private static String[] CENT = {"cent","cents","centieme","100ieme","100eme","100e"};
	/**
	 * Forms of 1000, used the same way by processMile.
	 */
	private static String[] MILLE = {"mille","millieme","1000ieme","1000eme","1000e"};
	/**
	 * "et" may sit inside a run, as in "vingt et un", but cannot open one.
	 */
	private static String[] conjs = {"et"};
	static {
		word2Number = new Hashtable<String, String>();
		word2Number.put("un", "1");
		word2Number.put("une", "1");
		word2Number.put("premiere", "1");
		word2Number.put("premier", "1");
		word2Number.put("unieme", "1");
		word2Number.put("1ere", "1");
		word2Number.put("1iere", "1");
		word2Number.put("1ier", "1");
		word2Number.put("1ieme", "1");
		word2Number.put("1er", "1");
		word2Number.put("1e", "1");
		word2Number.put("1re", "1");
		
		word2Number.put("deux", "2");
		word2Number.put("deuxieme", "2");
		word2Number.put("second", "2");
		word2Number.put("2ieme", "2");
		word2Number.put("2eme", "2");
		word2Number.put("2e", "2");
		
		word2Number.put("trois", "3");
		word2Number.put("trois", "3");
		word2Number.put("troisieme", "3");
		word2Number.put("3ieme", "3");
		word2Number.put("3eme", "3");
		word2Number.put("3e", "3");
		
		word2Number.put("quatre", "4");
		word2Number.put("quatre", "4");
		word2Number.put("quatrieme", "4");
		word2Number.put("4ieme", "4");
		word2Number.put("4eme", "4");
		word2Number.put("4e", "4");
		
		word2Number.put("cinq", "5");
		word2Number.put("cinquieme", "5");
		word2Number.put("5ieme", "5");
		word2Number.put("5eme", "5");
		word2Number.put("5e", "5");
		
		word2Number.put("six", "6");
		word2Number.put("sixieme", "6");
		word2Number.put("6ieme", "6");
		word2Number.put("6eme", "6");
		word2Number.put("6e", "6");
		
		word2Number.put("sept", "7");
		word2Number.put("septieme", "7");
		word2Number.put("7ieme", "7");
		word2Number.put("7eme", "7");
		word2Number.put("7e", "7");
		
		word2Number.put("huit", "8");
		word2Number.put("huitieme", "8");
		word2Number.put("8ieme", "8");
		word2Number.put("8eme", "8");
		word2Number.put("8e", "8");
		
		word2Number.put("neuf", "9");
		word2Number.put("neuvieme", "9");
		word2Number.put("9ieme", "9");
		word2Number.put("9eme", "9");
		word2Number.put("9e", "9");
		
		word2Number.put("dix", "10");
		word2Number.put("dixieme", "10");
		word2Number.put("10ieme", "10");
		word2Number.put("10eme", "10");
		word2Number.put("10e", "10");
		
		word2Number.put("onze", "11");
		word2Number.put("onzieme", "11");
		word2Number.put("11ieme", "11");
		word2Number.put("11eme", "11");
		word2Number.put("11e", "11");
		
		word2Number.put("douze", "12");
		word2Number.put("douzieme", "12");
		word2Number.put("12ieme", "12");
		word2Number.put("12eme", "12");
		word2Number.put("12e", "12");
		
		word2Number.put("treize", "13");
		word2Number.put("treizieme", "13");
		word2Number.put("13ieme", "13");
		word2Number.put("13eme", "13");
		word2Number.put("13e", "13");
		
		word2Number.put("quatorze", "14");
		word2Number.put("quatorzieme", "14");
		word2Number.put("14ieme", "14");
		word2Number.put("14eme", "14");
		word2Number.put("14e", "14");
		
		word2Number.put("quinze", "15");
		word2Number.put("quinzieme", "15");
		word2Number.put("15ieme", "15");
		word2Number.put("15eme", "15");
		word2Number.put("15e", "15");
		
		word2Number.put("seize", "16");
		word2Number.put("seizieme", "16");
		word2Number.put("16ieme", "16");
		word2Number.put("16eme", "16");
		word2Number.put("16e", "16");
		
		// These loops give every form in VINGT, CENT and MILLE its value, so adding a form to one
		// of those arrays also makes it a table key.
		for(String str : VINGT){
			word2Number.put(str, "20");			
		}
		
		// No single keys exist for 17-19 or 70-99; those are spoken as sums such as "dix sept" or
		// "soixante dix", and processLessCent adds the parts.
		word2Number.put("trente", "30");
		word2Number.put("trentieme", "30");
		word2Number.put("30ieme", "30");
		word2Number.put("30eme", "30");
		word2Number.put("30e", "30");
		
		word2Number.put("quarante", "40");
		word2Number.put("quarantieme", "40");
		word2Number.put("40ieme", "40");
		word2Number.put("40eme", "40");
		word2Number.put("40e", "40");
		
		word2Number.put("cinquante", "50");
		word2Number.put("cinquantieme", "50");
		word2Number.put("50ieme", "50");
		word2Number.put("50eme", "50");
		word2Number.put("50e", "50");
		
		word2Number.put("soixante", "60");
		word2Number.put("soixantieme", "60");
		word2Number.put("60ieme", "60");
		word2Number.put("60eme", "60");
		word2Number.put("60e", "60");
		
		for(String str : CENT){
			word2Number.put(str, "100");			
		}
		
		for(String str : MILLE){
			word2Number.put(str, "1000");			
		}
	}
	@Override
	protected ArrayList<String> word2NumberTranslating(ArrayList<String> inName, boolean includeType) {
		ArrayList<String> outList = new ArrayList<String>();
		// start and end are inclusive indices of the open run in inName, -1 when none is open;
		// track is the index of inStr.
		int start = -1, end = -1, track = 0;
		
		// Consecutive tokens accepted by isNumberRelated form one run from start to end, but a
		// conjunction cannot open a run and is copied as plain text; the first other token closes
		// the run and is copied after its result.
		for(String inStr : inName){
			if(isNumberRelated(word2Number, conjs, inStr) && !(start == -1 && isConjunctionTerm(inStr, conjs))){
				if(start == - 1) start = track;
				end = track;
			}else{
				if(start != -1 && end != -1){
					// end+1 because subList excludes its upper bound; without it the run's last
					// word would be dropped.
					List<String> numexp = inName.subList(start, end+1);
					
					ArrayList<String> tmpProcess = processNumWords(numexp);
					if(tmpProcess != null){
						outList.addAll(tmpProcess);
					}else{
						outList.addAll(numexp);
					}
					// Resetting lets the next number word open a fresh run instead of extending
					// this one.
					start = -1;
					end = -1;
				}
				
				//plain string output
				outList.add(inStr);
			}
			
			track ++;
		}
		
		// A run that reaches the last token has no closing token, so it is flushed here; without
		// this step trailing number words would be lost.
		if(start != -1 && end != -1){
			List<String> numexp = inName.subList(start, end+1);
			
			ArrayList<String> tmpProcess = processNumWords(numexp);
			if(tmpProcess != null){
				outList.addAll(tmpProcess);
			}else{
				outList.addAll(numexp);
			}
		}
		
		return outList;
	}
	
	private ArrayList<String> processNumWords(List<String> numexp){
		ArrayList<String> tmpProcess = new ArrayList<String>();
		String[] numexp_ary = new String[numexp.size()];
		numexp.toArray(numexp_ary);
		boolean allConj = true;
		for(int i = 0; i < numexp_ary.length; i++){
			if(!isConjunctionTerm(numexp_ary[i], conjs)){
				allConj = false;
				break;
			}
		}
		if(allConj){
			tmpProcess.addAll(numexp);
			return tmpProcess;
		}
		// With a hundred or thousand word present, tmpProcess stays the empty list, so the next
		// check sends the run to processMile.
		if(!hasIntersection(numexp_ary, MILLE) && !hasIntersection(numexp_ary, CENT)){
			tmpProcess = processSoixanteLower(numexp);
		}
		// An empty result means processSoixanteLower rejected the run. Example: "quatre vingt
		// douze" is rejected (4 followed by 20), then processLessCent gives 4 * 20 + 12 = 92.
		if(tmpProcess.size() == 0){
			tmpProcess.add(processMile(numexp));
		}
		
		return tmpProcess;
	}
	
	/**
	 * indexofStrArr tries MILLE forms in array order. Position 0 is tested before size-1, so a
	 * lone "mille" takes the add branch: 1000 + processCent of an empty list ("0") = 1000. "trois
	 * mille" gives 3 * 1000 = 3000, and "trois mille cinq" gives 3 * 1000 + 5 = 3005.
	 */
	private String processMile(List<String> numexp){
		String mille = word2Number.get("mille");
		int size = numexp.size(), position = indexofStrArr(numexp, MILLE);
		if(position == -1){
			return processCent(numexp);
		}else if(position == 0){
			return addTwoNumStr(mille, processCent(
					numexp.subList(1, size)));
		}else if(position == size - 1){
			return multiplyTwoNumStr(mille, processCent(
					numexp.subList(0,position)));
		}else{
			String firstHalf = processCent(
					numexp.subList(0, position));
			String secondHalf = processCent(
					numexp.subList(position + 1, size));
			
			return addTwoNumStr(multiplyTwoNumStr(
					mille, firstHalf), secondHalf);
		}
	}
	
	/**
	 * Same split as processMile on the CENT forms, but the middle case recurses into processCent
	 * for both halves. "deux cent trois" gives 2 * 100 + 3 = 203, and "trois cents" (position 1 =
	 * size-1) gives 3 * 100 = 300.
	 */
	private String processCent(List<String> numexp){
		String cent = word2Number.get("cent");
		int position = this.indexofStrArr(numexp, CENT);
		int size = numexp.size();
		
		if(position == -1){
			return processLessCent(numexp);
		}else if(position == 0){
			return addTwoNumStr(cent, processLessCent(
					numexp.subList(1, size)));
		}else if(position == size-1){
			return multiplyTwoNumStr(cent, processLessCent(
					numexp.subList(0, position)));
		}else{
			String firstHalf = processCent(
					numexp.subList(0, position));
			String secondHalf = processCent(
					numexp.subList(position + 1, size));
			
			return addTwoNumStr(multiplyTwoNumStr(
					cent, firstHalf), secondHalf);
		}
	}
	
	/**
	 * Starts from "0", so an empty list yields "0", which is what a bare "cent" or "mille" adds
	 * to.
	 */
	private String processLessCent(List<String> numexp){
		int size = numexp.size();
		String[] numexp_ary = new String[size];
		numexp.toArray(numexp_ary);
		int start = 0;
		String current = "0", temp;
		// "quatre" followed by a VINGT form counts as 4 * 20 = 80 only at the start of the list,
		// and both tokens are consumed; "quatre vingt dix sept" gives 80 + 10 + 7 = 97.
		if(size >= 2 && numexp_ary[0].equals("quatre") && hasIntersection(
				new String[]{numexp_ary[1]}, VINGT)){
			current = multiplyTwoNumStr(word2Number.get("vingt"), word2Number.get("quatre"));
			start = 2;
		}
		for(int i = start; i < numexp_ary.length; i++){
			temp = getNumber(word2Number, numexp_ary[i]);
			// Words for which getNumber returns null are skipped instead of breaking the sum.
			if(temp != null){
				current = addTwoNumStr (current, temp);
			}
		}
		return current;
	}
	
	private ArrayList<String> processSoixanteLower(List<String> numexp){
		ArrayList<String> tmpProcess = new ArrayList<String>();
		ArrayList<String> soixanteChoices = new ArrayList<String>();
		// check if all below soixante-dix
		boolean AllbelowSoixante = true;
		// prev holds the last accepted value, and conjunctions never update it, so the pairing
		// tests look only at the preceding number word.
		String number = null, prev = null;
		for(String inStr : numexp){
			if(isConjunctionTerm(inStr, conjs)) continue;
			
			number = getNumber(word2Number, inStr);
			try{
				// A null from getNumber makes Long.parseLong throw, and the catch turns that into
				// a rejection just like a value of 70 or more. "soixante dix" (70-79) and "quatre
				// vingt" (80-99) are made of words below 70, so they are rejected as well.
				long value = Long.parseLong(number);
				if(value < 70 && !("60".equals(prev) && value >= 10 && value < 20) && !("4".equals(prev) && value == 20)) soixanteChoices.add(prev = number);
				else{AllbelowSoixante = false; break;}
			}catch(Exception e){
				AllbelowSoixante = false;
				break;
			}
		}
		
		// The empty list, not null, is what processNumWords tests with size() == 0 before falling
		// back to processMile.
		if(!AllbelowSoixante || soixanteChoices.size() == 0) return tmpProcess;
		
		//build number from singles
		NumberConstructor numconstructor = new NumberConstructor(STRBUILDER_LENGTH, '0');
		for(String parsedStr : soixanteChoices){
			// When addNum refuses a value, the number built so far is emitted and a fresh
			// constructor starts with that value, so one run can yield several numbers.
			if(!numconstructor.addNum(parsedStr)){
				tmpProcess.add(numconstructor.toString());
				numconstructor = new NumberConstructor(STRBUILDER_LENGTH, '0');
				numconstructor.addNum(parsedStr);					
			}
		}
		// The loop only emits on refusal, so the last constructor is always emitted here.
		tmpProcess.add(numconstructor.toString());
		return tmpProcess;
	}
	
	/**
	 * Operands are parsed with Long.parseLong, so a non-numeric string throws
	 * NumberFormatException; the result is a plain decimal string.
	 */
	private String addTwoNumStr(String a, String b){
		return String.valueOf(Long.parseLong(a) + Long.parseLong(b));
	}
	
	private String multiplyTwoNumStr(String a, String b){
		return String.valueOf(Long.parseLong(a) * Long.parseLong(b));
	}
	
	/**
	 * Returns the first index of the first form in ref order that occurs, not the leftmost match:
	 * for ["deux", "cents", "cent"] and CENT, "cent" is tried first and 2 is returned.
	 */
	private int indexofStrArr(List<String> numexp, String[] ref){
		int result = -1;
		
		for(String ref_str : ref){
			if((result = numexp.indexOf(ref_str)) != - 1) return result;
		}
		
		return result;
	}
	
	/**
	 * Exact, case-sensitive comparison; returns true at the first equal pair and false when either
	 * array is empty.
	 */
	private static boolean hasIntersection(String[] set1, String[] set2){
		boolean res = false;
		
		for(String set1_str : set1){
			for(String set2_str : set2){
				if(set1_str.equals(set2_str)) return true;
			}
		}
		
		return res;
	}
	@Override
	protected Tokenizer stringTokenizing(String str) {
		StringReader reader = new StringReader(str);
		return new StandardTokenizer(Version.LUCENE_45, reader);
	}

}
