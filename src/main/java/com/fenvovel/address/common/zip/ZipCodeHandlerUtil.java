package com.fenvovel.address.common.zip;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.query.knowledge.address.multifield.ExtendAdminCandidateGenerator;
import com.fenvovel.query.knowledge.address.multifield.SearchTerm;
import com.fenvovel.query.knowledge.address.multifield.Token;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ZipCodeHandlerUtil {
    
    /**
     * Cities are stored in lower case and compared after Locale.ROOT lower-casing.
     */
    public static Set<String> SORTING_CODE_CITY_SET = new HashSet<>(Arrays.asList("lima","callao"));

    private static Set<ACCountry> SPECIAL_ZIP_COUNTRY = new HashSet<>(Arrays.asList(ACCountry.GB, ACCountry.CANADA));
    
    /**
     * Inserts a space before the last three characters of a 5 to 7 character code without spaces
     * whose third-to-last character is a digit; returns null otherwise or for numeric input.
     * 
     * @param input
     * @return
     */
    public static String normalizeGBZipCode(String input) {
        // Digit-and-space input returns null, e.g. "12345". Input that already contains a space
        // also returns null.
        if (StringUtils.isNumericSpace(input))
            return null;
        String s = input.trim();
        if (s.indexOf(' ') == -1) {
            int len = s.length();
            if (len >= 5 && len <= 7 && Character.isDigit(s.charAt(s.length() - 3))) {
                return s.substring(0, s.length() - 3) + ' ' + s.substring(s.length() - 3);
            }
        }
        return null;
    }

    /**
     * 
     * A one-character term, or a numeric term of at most two characters, is only a valid zip
     * when the next token is a city in SORTING_CODE_CITY_SET: Lima, Callao
     * 
     * @param st
     * @param termContext
     * @return
     */

    public static boolean isValidZip(SearchTerm st, ExtendAdminCandidateGenerator.TermContext termContext) {
        // Returns true for a null term, a null context or a longer term. A short term is accepted
        // only when the next token is one of those cities, e.g. "1" followed by "Lima".
        if (st.getTerm() != null && termContext != null
                && (st.getTerm().length() == 1 || (st.getTerm().length() <= 2 && StringUtils.isNumeric(st.getTerm())))) {
            if (st.getPosition() + 1 < termContext.tokens.size()) {
                Token nextToken = termContext.tokens.get(st.getPosition() + 1);
                if (SORTING_CODE_CITY_SET.contains(nextToken.term.toLowerCase(Locale.ROOT))) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
    
    
    /**
     * Check whether the current country is a special zip country (GB or Canada)
     */
    public static boolean isSpecialZipCountry(ACCountry targetCountry) {
        return targetCountry != null ? SPECIAL_ZIP_COUNTRY.contains(targetCountry) : false;
    }
    
    
    /**
     * Parses comma-separated integers, e.g. "1,3" gives [1, 3]. Nothing is trimmed, so "1, 3" or
     * "" throw NumberFormatException.
     */
    public static List<Integer> getIntegerItemList(String indexs) {
        List<Integer> indexList = new ArrayList<Integer>();
        String[] items = indexs.split(",");
        for (String num : items) {
            indexList.add(Integer.parseInt(num));
        }
        return indexList;
    }

}
