/*
 * Guesses which scripts a string is written in by counting, for each of four character sets, how
 * many of its chars belong to that set. A set that covers every char wins outright. Otherwise
 * every set with at least one hit is returned, ranked by AbstractCharSet.compareTo.
 */
package com.fenvovel.search.knowledge.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CharsetDetectorKnowledge {
	public static List<CharsetKnowledge> getCharset(String string) throws IOException {
		
		// Fresh instances are made on each call, so counts from earlier calls do not carry over.
		// The list order (Cyrillic, Latin, Greek, Arabic) decides which set wins when several
		// cover the whole string.
		List<AbstractCharSet> charSetList = new ArrayList<AbstractCharSet>();
		charSetList.add(new CryllicCharSet());
		charSetList.add(new LatinCharSet());
		charSetList.add(new GreekCharSet());
		charSetList.add(new ArabicCharSet());
		
		if(StringUtils.isEmpty(string)){
			return new ArrayList<CharsetKnowledge>();
		}
		
		char[] arr = string.toCharArray();
		for(int i=0;i<arr.length;i++){
			char ch = arr[i];
			for(AbstractCharSet charSet : charSetList){
				if(charSet.contains(ch)){
					charSet.addCountOne();
				}
			}
		}
		
		List<CharsetKnowledge> returnList = new ArrayList<CharsetKnowledge>();
		for(AbstractCharSet charSet : charSetList){
			// A char may count toward several sets, but at most once per set, so reaching the
			// string length means every char matched this set.
			if(charSet.getCount() ==  string.length()){
				if(charSet.getCharsetEnum() == CharsetEnum.LATIN){
					returnList.clear();
					returnList.add(new CharsetKnowledge(charSet.getCharsetEnum()));
					return returnList;
				}
				
				returnList.add(new CharsetKnowledge(charSet.getCharsetEnum()));
				return returnList;
			}
		}
		
		// Example: for a 6-char string with Greek 4, Latin 2 and the rest 0, the result is [GREEK,
		// LATIN]. Latin goes last whatever its count, and zero-count sets are skipped.
		Collections.sort(charSetList);
		for(AbstractCharSet charSet : charSetList){
			if(charSet.count == 0){
				continue;
			}
			
			returnList.add(new CharsetKnowledge(charSet.getCharsetEnum()));
		}
		
		return returnList;
		
	}

}
