/*
 * Accepts door-number formats specific to a few countries, which DoorNumberIdentifier checks
 * before its general patterns. Each supported country has its own branch, and any other country
 * returns false. Callers pass non-empty text.
 */
package com.fenvovel.query.knowledge.address.doornumber;

import com.fenvovel.address.common.datatype.ACCountry;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public final class DoorNumberException {

	//12 A
	private static Pattern DEU_PATTAIN = Pattern.compile("^(\\d{1,3})(\\s)(\\p{Alpha}{1,1})$");
	//1234-H
	private static Pattern MEX_PATTERN_FUZZY = Pattern.compile("^([0-9]{1,4})(-)([A-Z]{1,4})");
	
	//13, 13 A, 13/B, A 13
	private static Pattern ITA_PATTAIN_1 = Pattern.compile("^(\\d{2,2})$");
	/**
	 * Without UNICODE_CHARACTER_CLASS, \p{Alpha} matches only ASCII letters. So "13 A" and "13/B"
	 * pass, while "13 AB" or an accented letter does not.
	 */
	private static Pattern ITA_PATTAIN_2 = Pattern.compile("^(\\d{1,3})(\\s|/)(\\p{Alpha}{1,1})$");
	private static Pattern ITA_PATTAIN_3 = Pattern.compile("^(\\p{Alpha}{1,1})(\\s)(\\d{2,2})$");
	
	//SAN 山
	private static List<String> KOREA_SPECIAL_DOOR_PREFIX_LIST = Arrays.asList("SAN", "산");
	
	//1号, 10号, 10号之123, 10, 10之2, 12-13号
	private static Pattern TWN_PATTAIN =  Pattern.compile("^([0-9]{0,4})([号號])?([-])?([号號])?(之)?([0-9]{1,5})?([号號])?$");
	
	public static boolean isDoorNumber(ACCountry country, String text){
		boolean tag = false;
		if(country == ACCountry.AUSTRALIA){
			// Two forms are accepted: nine characters as two four-digit halves, such as
			// "1234-5678", or five digits followed by one letter, such as "12345A".
			if(text.length() == 9 && StringUtils.contains(text, "-")){
				String[] strList = StringUtils.split(text, "-");
				if(strList.length==2){
					if(strList[0].length()==4 && strList[1].length()==4){
						if(StringUtils.isNumeric(strList[0]) && StringUtils.isNumeric(strList[1])){
							tag = true;
						}
					}
				}
			}else if(text.length() == 6
					&& StringUtils.isNumeric(StringUtils.substring(text, 0, text.length()-1)) 
					&& StringUtils.isAlpha(String.valueOf(text.charAt(text.length()-1)))){
				tag = true;
			}
			
		}else if(country == ACCountry.CZECH_REPUBLIC){
			//ev. č. 1234
			String prefix = "ev. č.";
			// The prefix is case-insensitive, and the rest is trimmed and must be exactly four
			// digits. So "ev. č. 1234" passes and "ev. č. 123" does not.
			if(StringUtils.startsWithIgnoreCase(text, prefix)){
				text = StringUtils.trim(StringUtils.substring(text, prefix.length()));
				if(text.length() == 4 && StringUtils.isNumeric(text)){
					tag = true;
				}
			}
		}else if(country == ACCountry.FINLAND){
			//33b, 3-6, 3-6a
			if(StringUtils.contains(text, "-")){
				// StringUtils.split merges adjacent separators and drops empty parts. So "3--6"
				// also splits into 3 and 6, while "3-" yields one part and fails.
				String[] strList = StringUtils.split(text, "-");
				if(strList.length==2){
					if(strList[0].length()<=4 && StringUtils.isNumeric(strList[0])){
						// The right part is either all digits ("3-6") or ends in one letter with
						// only digits before it ("3-6a").
						if(StringUtils.isNumeric(strList[1])){
							tag = true;
						}else if(StringUtils.isAlpha(String.valueOf(strList[1].charAt(strList[1].length()-1))) 
								&& StringUtils.isNumeric(StringUtils.substring(strList[1], 0, strList[1].length()-1))){
							tag = true;
						}
					}
				}
			}else if(text.length() <= 5 && text.length() >= 2
					&& StringUtils.isNumeric(StringUtils.substring(text, 0, text.length()-1)) 
					&& StringUtils.isAlpha(String.valueOf(text.charAt(text.length()-1)))){
				// Two to five characters ending in one letter, such as "33b".
				tag = true;
			}
			
		}else if(ACCountry.GERMANY == country){
			return DEU_PATTAIN.matcher(text).matches();
		}else if(ACCountry.ITALY == country){
			return ITA_PATTAIN_1.matcher(text).matches()
			|| ITA_PATTAIN_2.matcher(text).matches()
			|| ITA_PATTAIN_3.matcher(text).matches();
		}else if(ACCountry.MEXICO == country){
			return MEX_PATTERN_FUZZY.matcher(text).matches();
		}else if(ACCountry.TAIWAN == country){
			// Digits are ASCII only. For example, "12-13號" matches as 12, "-", 13 and 號.
			return TWN_PATTAIN.matcher(text).matches();
		}else if(ACCountry.SOUTH_KOREA == country){
			// Upper-casing lets "san" or "San" match. After the prefix is cut and the rest
			// trimmed, the remainder goes through the full identifier with no locale, so "San 12"
			// is checked as "12". Korean text without a prefix returns false here.
			String temp = text.toUpperCase();
			for(String prefix : KOREA_SPECIAL_DOOR_PREFIX_LIST){
				if(temp.startsWith(prefix)){
					return DoorNumberIdentifier.isDoorNumber(StringUtils.trim(temp.substring(prefix.length())), null, country);
				}
			}
		}
		
		// Only the Australia, Czech and Finland branches can reach this point with a true result.
		return tag;
	}
	
	
}
