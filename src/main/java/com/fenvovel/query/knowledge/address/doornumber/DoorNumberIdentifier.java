/*
 * Entry point for door-number checks. Chinese text with a locale goes to CNDoorNumberHandler.
 * Everything else must be non-empty and not purely letters. It then passes if the country rules in
 * DoorNumberException accept it, or else if DoorNumberPattern does. The class also splits a text
 * made of an indicator and a door number into typed tags.
 */
package com.fenvovel.query.knowledge.address.doornumber;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.query.knowledge.address.tagger.KnowledgeTag;
import com.fenvovel.search.commons.parser.TokenType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class DoorNumberIdentifier {
	
	public static boolean isDoorNumber(String str, Locale locale, ACCountry country) {
		// With a null locale, China uses the general path below.
		if(ACCountry.CHINA.equals(country) && locale!=null){
			return isChineseDoorNumber(str, locale);
		}
		return isDoorNumber(str, country);
	}
	

	private static boolean isChineseDoorNumber(String str, Locale locale) {
		// A new handler per call costs little because its patterns and dictionary are static.
		CNDoorNumberHandler handler = new CNDoorNumberHandler();
		return handler.isDoorNumber(str, locale);
	}
	

	public static boolean isDoorNumber(String str, ACCountry country){
		boolean tag = false;
		// Null, empty and letters-only strings such as "A" are rejected, while "12" or "12A" go
		// on.
		if(!StringUtils.isAlpha(str) && !StringUtils.isEmpty(str)){
			// An exception match returns true at once; otherwise the general pattern alone
			// decides.
			if(DoorNumberException.isDoorNumber(country, str)){
				return true;
			}
			tag = DoorNumberPattern.isDoorNumber(str, country);
			
		}
		return tag;
	}
	
	/**
	 * Splits the text into an optional leading UNKNOWN tag, then the indicator (group 2), the door
	 * (group 4) and an optional trailing UNKNOWN tag. Offsets come from the lower-cased copy but
	 * are applied to the original text, so the copy is lower-cased one character at a time to keep
	 * its length.
	 */
	public static List<KnowledgeTag> getNormalizeDoorWithIndicator(String text, ACCountry country){
		List<KnowledgeTag> knowledgeTagList = new ArrayList<KnowledgeTag>();
		Pattern doorIPattern = DoorNumberWithIndicator.getDoorNumberWithIndicatorPattern(country, text);
		Matcher matcher = null; 
		matcher = doorIPattern.matcher(lowerCaseSameLength(text));
		// matches() requires the pattern to cover the whole text. On failure the text becomes one
		// UNKNOWN tag.
		if(matcher.matches()){
		
			int doorIndiactorStart = matcher.start(DoorNumberWithIndicator.GROUP_INDICATOR);
			int doorIndiactorEnd = matcher.end(DoorNumberWithIndicator.GROUP_INDICATOR);
			int doorNumberStart = matcher.start(DoorNumberWithIndicator.GROUP_DOOR);
			int doorNumberEnd = matcher.end(DoorNumberWithIndicator.GROUP_DOOR);
			// Only the text before the indicator, the two groups and the text after the door are
			// tagged. Characters between the groups get no tag.
			if(doorIndiactorStart>0){
				knowledgeTagList.add(new KnowledgeTag(text.substring(0,doorIndiactorStart),TokenType.UNKNOWN));
			}			
			knowledgeTagList.add(new KnowledgeTag(text.substring(doorIndiactorStart, doorIndiactorEnd),TokenType.DOOR_INDICATOR));
			knowledgeTagList.add(new KnowledgeTag(text.substring(doorNumberStart,doorNumberEnd),TokenType.DOOR));
			if(doorNumberEnd<text.length()){
				knowledgeTagList.add(new KnowledgeTag(text.substring(doorNumberEnd),TokenType.UNKNOWN));
			}
		}else{
			knowledgeTagList.add(new KnowledgeTag(text,TokenType.UNKNOWN));
		}
		
		return knowledgeTagList;
	}

	private static String lowerCaseSameLength(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder lower = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			String ch = String.valueOf(text.charAt(i)).toLowerCase();
			// String.toLowerCase can lengthen a character: "İ" becomes two characters outside
			// Turkish locales. Character.toLowerCase returns a single char, which keeps offsets
			// aligned with the original text.
			lower.append(ch.length() == 1 ? ch.charAt(0) : Character.toLowerCase(text.charAt(i)));
		}
		return lower.toString();
	}
	
}
