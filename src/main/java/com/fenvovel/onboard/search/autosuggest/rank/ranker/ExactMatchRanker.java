/*
 * Returns a fixed bonus of 50 when an input name counts as an exact match for a suggestion name,
 * and 0 otherwise. Four task types skip matching entirely. For all others rank cleans each
 * suggestion name with deleteSpecialChar, converts it to Traditional Chinese in the TW region, and
 * tests each input/suggestion pair with matchBonusCriteria, plus an equal-length rule under SZM,
 * stopping at the first hit.
 */
package com.fenvovel.onboard.search.autosuggest.rank.ranker;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.DataProvider;
import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.NameDataProvider;
import com.fenvovel.search.commons.language.LanguageConverter;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ExactMatchRanker implements Ranker {
	private static final double EXACT_MATCH_BONUS = 50D;
	private static final double NO_BONUS = 0D;
	
	/**
	 * Keeps only letters, digits, spaces, commas and ampersands, so "Joe's Bar-Grill" becomes
	 * "Joes BarGrill"; a null input is returned as null.
	 */
	private static String deleteSpecialChar(String str){
		if(str==null)
			return str;
		char[] cs = str.toCharArray();
		char[] result = new char[cs.length];
		int i=0;
		for (char c : cs) {
			if((Character.isDigit(c)||Character.isLetter(c)||c==' '||c==','||c=='&'))
				result[i++]=c;
		}
		return new String(result, 0, i);
	}
	
	@Override
	public double rank(DataProvider dataProvider) {
		if(dataProvider==null)
			return NO_BONUS;
		NameDataProvider nameDataProvider = (NameDataProvider)dataProvider;
		if(nameDataProvider.getTaskName().equals(TaskType.CHAIN_LOCAL.name()) || 
           nameDataProvider.getTaskName().equals(TaskType.CHAIN_LABEL_LOCAL.name()) || 
		   nameDataProvider.getTaskName().equals(TaskType.CATEGORY_LOCAL.name())  ||
		   nameDataProvider.getTaskName().equals(TaskType.CATEGORY_QUERY.name())  
			)
			return EXACT_MATCH_BONUS; // chain and category tasks always get the max local score
		List<String> inputNames = nameDataProvider.getInputNames();
		List<String> suggestionNames = nameDataProvider.getSuggestionNames();

		// In the CN and TW regions, street and brand names are appended to the list returned by
		// getSuggestionNames, so they are matched like suggestion names.
		if(Region.is(Region.CN)||Region.is(Region.TW)){
			suggestionNames.addAll(nameDataProvider.getStreetNames());
			suggestionNames.addAll(nameDataProvider.getBrandNames());
		}

		if (!checkCriteria(inputNames, suggestionNames)) {
			return NO_BONUS;
		} else {
			boolean szm = false;
			if(nameDataProvider.getLanguages()!=null && nameDataProvider.getLanguages().contains("SZM")){
				szm=true;
			}
			for (String inputName : inputNames) {
				for (String suggestionName : suggestionNames) {
					suggestionName = deleteSpecialChar(suggestionName);
					if(Region.is(Region.TW)){
						suggestionName=LanguageConverter.convertToTraditionalChinese(suggestionName);
					}
					if (matchBonusCriteria(inputName, suggestionName, nameDataProvider.getLanguages())) {
						return EXACT_MATCH_BONUS;
					}
					// With "SZM" among the languages, any non-empty input and cleaned suggestion
					// of equal length count as a match, whatever their characters.
					if(szm){
						int inlen = StringUtils.length(inputName);
						int suglen= StringUtils.length(suggestionName);
						if(inlen>0&&suglen>0&&inlen==suglen)
							return EXACT_MATCH_BONUS;			
					}
				}
			}
			return NO_BONUS;
		}
	}

	protected boolean checkCriteria(List<String> inputNames, List<String> suggestionNames) {
		return inputNames != null && suggestionNames != null;
	}

	/**
	 * The first Chinese, Cholon or Korean entry in languages decides the result by comparing
	 * letters and digits only, ignoring case, so "A-1 B" equals "a1b".
	 */
	private boolean matchBonusCriteria(String inputName, String suggestionName, Collection<String> languages) {
		for (String language : languages) {
			if (ACLanguage.CHINESE.getLanguage().equalsIgnoreCase(language)
					|| ACLanguage.CHOLON.getLanguage().equalsIgnoreCase(language)
					|| ACLanguage.KOREAN.getLanguage().equalsIgnoreCase(language)) {
				return getWordsOnly(inputName).equalsIgnoreCase(getWordsOnly(suggestionName));
			}
		}

		// other languages: a single-word input must equal the whole suggestion
		return !StringUtils.contains(inputName, ' ')
				&& StringUtils.equalsIgnoreCase(inputName, StringUtils.trimToEmpty(suggestionName)) ? true : false;
	}
	
	/**
	 * Trims, then keeps letters and digits; null or symbol-only text gives an empty string.
	 */
	private static String getWordsOnly(String src) {
		StringBuilder buf = new StringBuilder();
		if (src != null) {
			for (char c : StringUtils.trimToEmpty(src).toCharArray()) {
				if (Character.isDigit(c) || Character.isLetter(c))
					buf.append(c);
			}
		}
		return buf.toString();
	}
}
