/*
 * Awards a fixed bonus of 50 when the input matches a suggestion name, and 0 otherwise. Chain and
 * category task types get the bonus outright. For other tasks each input name is compared with
 * each cleaned suggestion name, and the first hit returns. Under Region CN, street and brand names
 * join the candidates, and the SZM language enables a looser length-only match.
 */
package com.fenvovel.onboard.search.autosuggest.rank.ranker;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.DataProvider;
import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.NameDataProvider;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ExactMatchRanker implements Ranker {
    private static final double EXACT_MATCH_BONUS = 50;
    private static final double NO_BONUS = 0;

    // Keeps only digits, letters, spaces, commas and ampersands
    private static String deleteSpecialChar(String source) {
        // Null passes through unchanged; "Café #1!" becomes "Café 1".
        if (source != null) {
            char[] cc = source.toCharArray();
            char[] cRet = new char[cc.length];
            int cnt = 0;
            for (char c : cc) {
                if (Character.isDigit(c) || Character.isLetter(c) || (c == ' ') || (c == ',') || (c == '&')) {
                    cRet[cnt++] = c;
                }
            }
            return new String(cRet, 0, cnt);
        }
        return source;
    }

    @Override
    public double rank(DataProvider dataProvider) {
        // A null provider scores zero rather than reaching the cast.
        if (dataProvider == null) {
            return NO_BONUS;
        }

        NameDataProvider nameDataProvider = (NameDataProvider) dataProvider;
        if (nameDataProvider.getTaskName().equals(TaskType.CHAIN_LOCAL.name()) || nameDataProvider.getTaskName().equals(TaskType.CHAIN_LABEL_LOCAL.name())
                || nameDataProvider.getTaskName().equals(TaskType.CATEGORY_LOCAL.name())
                || nameDataProvider.getTaskName().equals(TaskType.CATEGORY_QUERY.name())) {
            return EXACT_MATCH_BONUS;
        }

        List<String> inputNames = nameDataProvider.getInputNames();
        List<String> suggestionNames = nameDataProvider.getSuggestionNames();
        if (Region.is(Region.CN)) {
            // Adds to whatever list the provider returned, which DefaultRankDataProvider builds
            // fresh on each call.
            suggestionNames.addAll(nameDataProvider.getStreetNames());
            suggestionNames.addAll(nameDataProvider.getBrandNames());
        }
        if (!checkCriteria(inputNames, suggestionNames)) {
            return NO_BONUS;
        }

        boolean lengthMatchCheck = false;
        if (nameDataProvider.getLanguages() != null && nameDataProvider.getLanguages().contains("SZM")) {
            lengthMatchCheck = true;
        }

        for (String inputName : inputNames) {
            for (String suggestion : suggestionNames) {
                String suggestionName = deleteSpecialChar(suggestion);
                if (matchBonusCriteria(inputName, suggestionName)) {
                    return EXACT_MATCH_BONUS;
                }

                // With SZM, any two non-empty names of equal length count as a match, e.g. "abc"
                // and "xyz".
                if (lengthMatchCheck) {
                    int lenInput = StringUtils.length(inputName);
                    int lenSuggestion = StringUtils.length(suggestionName);
                    if (lenInput > 0 && lenSuggestion > 0 && lenInput == lenSuggestion) {
                        return EXACT_MATCH_BONUS;
                    }
                }
            }
        }
        return NO_BONUS;
    }

    /**
     * Both lists must be non-null; empty lists pass here but then yield no match.
     */
    protected boolean checkCriteria(List<String> querys, List<String> names) {
        return (querys != null) & (names != null);
    }

    /**
     * Only a single-word query can match, ignoring case, against the trimmed name: "starbucks"
     * matches "STARBUCKS " but "star bucks" never matches.
     */
    private boolean matchBonusCriteria(String query, String name) {
        return !StringUtils.contains(query, ' ') && StringUtils.equalsIgnoreCase(query, StringUtils.trimToEmpty(name));
    }

}
