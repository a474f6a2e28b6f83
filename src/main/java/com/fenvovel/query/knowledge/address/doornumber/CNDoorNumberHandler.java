/*
 * Decides whether a string is a door number for Chinese text. English-language locales are handed
 * to DoorNumberIdentifier with the US rules. Other input is normalized by deleting punctuation,
 * whitespace and the characters 号 and 弄. It is then accepted if it is all ASCII word characters,
 * or if it fits word runs joined by characters from a fixed set. Failing both, it is accepted if
 * its placeholder form appears in a dictionary loaded once from a resource file at class
 * initialization.
 */
package com.fenvovel.query.knowledge.address.doornumber;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class CNDoorNumberHandler {
	
	public static final String DOOR_NUMBER_GENERIC_PATH ="cn_doornumber_generic.txt";
	
	private static String PATTERN_WORD_CHAR = "(\u4e01|\u4e0a|\u4e0b|\u4e11|\u4e18|\u4e19|\u4e1c|\u4e2d|\u4e34|\u4e4b|\u4e59|\u4e88|\u4e8f|\u4e95|\u4ea5|\u4ed3|\u4ed8|\u4f59|\u4fa7|\u516b|\u5185|\u5206|\u524d|\u526f|\u52a0|\u5317|\u533a|\u5348|\u534a|\u534e|\u5355|\u5357|\u5361|\u536f|\u5382|\u5385|\u539f|\u53cc|\u53e3|\u53f3|\u540e|\u5546|\u5730|\u573a|\u574a|\u57ed|\u57fa|\u5858|\u5897|\u589e|\u58eb|\u58ec|\u5916|\u592a|\u5934|\u5939|\u5965|\u597d|\u59d4|\u5b50|\u5b85|\u5ba4|\u5bb6|\u5bc5|\u5bcc|\u5c06|\u5c0f|\u5c31|\u5c3e|\u5c42|\u5c4b|\u5de5|\u5de6|\u5df1|\u5df2|\u5df3|\u5df7|\u5e62|\u5e73|\u5e84|\u5e93|\u5e95|\u5e97|\u5e9a|\u5ea6|\u5ea7|\u5eb7|\u5efa|\u5fa1|\u603b|\u6094|\u610f|\u620a|\u620c|\u620d|\u6237|\u623f|\u6321|\u6392|\u652f|\u65b0|\u65c1|\u65e7|\u65f6|\u661f|\u66fe|\u672f|\u6751|\u6761|\u67d1|\u67da|\u67e5|\u680b|\u683c|\u6863|\u6865|\u68af|\u697c|\u6a2a|\u6b63|\u6bb5|\u6c99|\u6d77|\u6df1|\u6e2f|\u724c|\u7279|\u7518|\u7532|\u7533|\u758f|\u7678|\u7801|\u7897|\u798f|\u7ad9|\u7b2c|\u7c73|\u7ea2|\u7ec4|\u7ecf|\u7eff|\u7f16|\u7f51|\u8001|\u804c|\u8054|\u820d|\u828d|\u843d|\u8475|\u869d|\u884c|\u8857|\u897f|\u8ba2|\u8bc6|\u8c6a|\u8d1f|\u8de8|\u8f66|\u8f74|\u8f85|\u8f9b|\u8fb0|\u8fb9|\u8fd1|\u9149|\u914d|\u91cc|\u91d1|\u94fa|\u95e8|\u95f0|\u95f4|\u961f|\u9644|\u9662|\u96c1|\u9762|\u987a|\u9986|\u9996|\u9a8a|\u9ad8|\u9f99)";
	/**
	 * Without the UNICODE_CHARACTER_CLASS flag, \w covers only ASCII letters, digits and
	 * underscore, so any Chinese character makes this fail.
	 */
	private static Pattern PATTERN_1 = Pattern.compile("^[\\w]+$");
	/**
	 * The pattern is an optional set character, a word run, an optional set character, an optional
	 * word run and a final optional set character. With c as a set character, "12c3c" matches but
	 * "12cc3" does not.
	 */
	private static Pattern PATTERN_2 = Pattern.compile("^" + PATTERN_WORD_CHAR + "?(\\w+)" + PATTERN_WORD_CHAR + "?(\\w*)" + PATTERN_WORD_CHAR + "?$");
	private static Pattern PATTERN_GENERIC = Pattern.compile("(.*?)(\\w+)(.*?)");
	/**
	 * Holds placeholder forms such as "{1}X{2}". It is empty when the resource is missing, leaving
	 * only the two patterns to accept.
	 */
	private static Set<String> ADDTIONAL_DOOR_NUMBER_DICTIONARY = new HashSet<String>();
	
	static{
		synchronized (CNDoorNumberHandler.class) {
			// Runs once at class initialization. Lines starting with "#" and empty lines are
			// skipped, and the rest are trimmed. The reader uses the platform default charset.
			InputStream inputStream = KnowledgeUtil.getInstance().loadMiscResource("OTHERS_ROOT", DOOR_NUMBER_GENERIC_PATH);
			if(null == inputStream){
				System.out.println(DOOR_NUMBER_GENERIC_PATH + " file not exists.");
			}else{
				BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
		        String lineStr = "";
		        try {
			        while((lineStr = in.readLine()) != null)
			        {
			        	if(StringUtils.startsWith(lineStr, "#")){
			        		continue;
			        	}
			        	if(StringUtils.isEmpty(lineStr)){
			        		continue;
			        	}
			        	ADDTIONAL_DOOR_NUMBER_DICTIONARY.add(lineStr.trim());
			        }
		        } catch (IOException e) {
		        	e.printStackTrace();
				} finally {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
        }
	}
	
	
	public boolean isDoorNumber(String str, Locale locale) {
		if(locale == null || StringUtils.isEmpty(str)){
			return false;
		}
		// Any English-language locale uses the US rules, whatever its country.
		if("en".equalsIgnoreCase(locale.getLanguage())){
			return DoorNumberIdentifier.isDoorNumber(str, locale, ACCountry.US);
		}
		// For example, "12-3号" loses the hyphen and 号, giving "123", which PATTERN_1 accepts.
		str = normalizeDoorNumber(str);
		boolean tag = false;
		if(PATTERN_1.matcher(str).matches()){
			tag = true;
		}else if(PATTERN_2.matcher(str).matches()){
			tag = true;
		}else{
			// Reached only when both patterns fail, and the placeholder form must match a
			// dictionary entry exactly.
			str = getGenericDoornumberString(str);
			if(ADDTIONAL_DOOR_NUMBER_DICTIONARY.contains(str)){
				tag = true;
			}
		}
		return tag;
	}
	
	// Replaces each run of word characters with a numbered placeholder such as {1}
	private static String getGenericDoornumberString(String str){
		String target = "";
		String tempStr = "";
		String last = "";
		int index = 1;
		String normalized = normalizeDoorNumber(str);
	    Matcher matcher = PATTERN_GENERIC.matcher(normalized);
	    // matches() must cover the whole remainder: group 1 is the shortest prefix before a word
	    // run, group 2 is that run taken whole, and group 3 is the rest. With X and Y as non-word
	    // characters, "AX12Y" gives "{1}", then "X{2}", then "Y" has no word run and is appended,
	    // giving "{1}X{2}Y".
	    while (matcher.matches()) {
	       tempStr = matcher.group(1);
	       last = matcher.group(3);
	       target = target + tempStr +"{"+ index++ +"}";
	       matcher = PATTERN_GENERIC.matcher(last);
	    }
	    target +=  last;
	    // With no word characters at all, the loop never runs and target stays empty, so the input
	    // is returned as given.
	    if(StringUtils.isEmpty(target)){
	    	target = str;
	    }
	    return target;
	}
    
	public static String normalizeDoorNumber(String originalDoorNumber){
		// replaceChars with an empty replacement deletes every listed character, including space,
		// tab and line breaks.
		String destString = StringUtils.replaceChars(originalDoorNumber, "`~!$%^*( )_、&-+={}[]|·.,:;/\"<>?\t\n\r\f", "");
		// Inside the character class "|" is literal, so it is removed along with 号 and 弄.
		destString = destString.replaceAll("[号|弄]", "");
		return destString;
	}
	
}
