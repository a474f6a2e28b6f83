/*
 * Splits an address into a street part and a door-number part, and splits a street name into two
 * streets around a pattern, a separator or a suffix word. splitStreetDoor tokenizes the address
 * and asks DoorNumberIdentifier which trailing run of tokens is a door number; for China it also
 * tries a letters-then-digits split. splitXStreet tries its three lists in a fixed order:
 * patterns, then separators, then suffix separators, and a later list runs only when no earlier
 * one produced a pair. splitStreetBrand passes its lists straight to splitXStreet. Each method
 * returns a list of two-element arrays, which is empty when nothing splits.
 */
package com.fenvovel.address.common.util;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberIdentifier;
import com.fenvovel.query.knowledge.address.multifield.AdminCandidateGenerateHelper;
import com.fenvovel.query.knowledge.address.multifield.Token;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class StreetSpliterUtil {
    
    /**
     * Matches a whole address made of ASCII letters followed by digits, e.g. "abc12" gives groups
     * "abc" and "12".
     */
    private static final Pattern CHINESE_SZM_DOOR_PATTERN = Pattern.compile("^([a-zA-Z]+)(\\d+)$");
 

    
    /**
     * split address to street name and door number
     * @param address
     * @param locale
     * @param country
     * @return
     */
    public static List<String[]> splitStreetDoor(String address, Locale locale, ACCountry country) {
        List<String[]> results = new ArrayList<>();
        List<Token> tokenList = AdminCandidateGenerateHelper.getTokens(address, country);
        // Stays -1 when no trailing run of tokens is a door number, which skips the token split
        // below.
        int splitTokenIndex = -1;
        StringBuffer splitedBuffer = new StringBuffer();
        // Walks from the last token down to index 1, never 0, and prepends each term, so the
        // buffer holds tokens i to the end joined with nothing between them, and token 0 always
        // stays in the street. Later hits overwrite earlier ones, so the smallest index wins,
        // giving the longest door-number suffix: if both "12" and "St12" pass isDoorNumber, the
        // index of "St" is kept.
        for (int i = tokenList.size() - 1; i > 0; i--) {
            splitedBuffer.insert(0, tokenList.get(i).term);
            if (DoorNumberIdentifier.isDoorNumber(splitedBuffer.toString(), locale, country)) {
                splitTokenIndex = i;
            } 
        }
        if (splitTokenIndex != -1) {
            StringBuffer streetBuffer = new StringBuffer();
            StringBuffer doorBuffer = new StringBuffer();
            for (int i = 0; i < tokenList.size(); i++) {
                // Tokens before the split index form the street and the rest form the door, and
                // terms are concatenated as they are, with nothing added between them.
                if (i < splitTokenIndex)streetBuffer.append(tokenList.get(i).term);
                else doorBuffer.append(tokenList.get(i).term);
            }
            // A pair is added only when both sides are non-empty.
            if (StringUtils.isNotEmpty(streetBuffer.toString()) && StringUtils.isNotEmpty(doorBuffer.toString())) {
                results.add(new String[]{streetBuffer.toString(), doorBuffer.toString()});
            }
        } 
       
        // Runs whether or not the token split succeeded, so a Chinese address can yield two pairs;
        // the regex is matched against the raw address, not the tokens.
        if (country==ACCountry.CHINA) {
            Matcher matcher = CHINESE_SZM_DOOR_PATTERN.matcher(address);
            if (matcher.matches()) {
                results.add(new String[]{matcher.group(1), matcher.group(2)});
            }
        }
        return results;
    }

    
    /**
     * True when any part parses as a number under NumberUtils.isNumber; splitXStreet uses it to
     * reject a pattern split that leaves a bare number on either side.
     */
    private static boolean hasNumberToken(String[] streets) {
        for (String street : streets) {
            if (NumberUtils.isNumber(street)) {
                return true;
            }
        }
        return false;
    }

    /**
     * split x street.
     * 
     * @param streetName
     * @param pettern
     * @param separator
     * @param suffixSeparator
     * @return
     */
    public static List<String[]> splitXStreet(String streetName, List<String> pettern, List<String> separator, List<String> suffixSeparator) {
        List<String[]> results = new ArrayList<>();
        String[] splitedStreet = new String[2];
        boolean hasSpilted = false;
        if (CollectionUtils.isNotEmpty(pettern)) {
            for (int i = 0; i < pettern.size(); i++) {
                // Each pattern is compiled case-insensitively; split with limit 2 cuts only at the
                // first match and drops the matched text from both parts.
                Pattern p = Pattern.compile(pettern.get(i), Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(streetName);
                if ((m.find())) {
                    splitedStreet = p.split(streetName, 2);
                    // no split number-street pattern.
                    if(!hasNumberToken(splitedStreet)) {
                        hasSpilted = true;
                        results.add(splitedStreet);
                        // The first pattern whose split has no numeric part wins; a numeric split
                        // falls through to the next pattern, and if no pattern wins, the separator
                        // list is tried.
                        break;
                    }
                }
                if(streetName.contains(pettern.get(i))){
                }
            }
        }
        // Runs only if no pattern split was kept. There is no break, so every separator that
        // splits adds its own pair. The separator is a regular expression, matched ignoring case
        // as the check before it is. The separator is kept at the end of the first part, e.g.
        // "Main & Oak" with "&" gives ["Main &", " Oak"].
        if (!hasSpilted && CollectionUtils.isNotEmpty(separator)) {
            for (int i = 0; i < separator.size(); i++) {
                if (StringUtils.containsIgnoreCase(streetName, separator.get(i))) {
                    splitedStreet = Pattern.compile(separator.get(i), Pattern.CASE_INSENSITIVE).split(streetName, 2);
                    // A split with a blank side, e.g. a separator at the very start, is discarded.
                    if (splitedStreet.length == 2 && StringUtils.isNotBlank(splitedStreet[0]) && StringUtils.isNotBlank(splitedStreet[1])) {
                        splitedStreet[0] = splitedStreet[0] + separator.get(i);
                        hasSpilted=true;
                        results.add(splitedStreet);
                    }
                }
            }
        }
        
        // Suffix separators are tried only when neither patterns nor separators produced a pair.
        if (!hasSpilted && CollectionUtils.isNotEmpty(suffixSeparator)) {
            for (int i = 0; i < suffixSeparator.size(); i++) {
                if (StringUtils.containsIgnoreCase(streetName, suffixSeparator.get(i))) {
                    // reverse force.
                    String [] reverseSplitedStreet= Pattern.compile(new StringBuffer(suffixSeparator.get(i)).reverse().toString(), Pattern.CASE_INSENSITIVE).split(new StringBuffer(streetName).reverse().toString(), 2);
                    if (reverseSplitedStreet.length == 2 && StringUtils.isNotBlank(reverseSplitedStreet[0]) && StringUtils.isNotBlank(reverseSplitedStreet[1])){
                        splitedStreet = new String[2];
                        // Reversing the parts back and prefixing the separator keeps it with the
                        // second part, e.g. "Oak Park Rd" with suffix "Park" gives ["Oak ", "Park
                        // Rd"]; the separator text comes from the list, not from the street, so
                        // its case may differ.
                        splitedStreet[0] = new StringBuffer(reverseSplitedStreet[1]).reverse().toString();
                        splitedStreet[1] = suffixSeparator.get(i)+new StringBuffer(reverseSplitedStreet[0]).reverse().toString();
                        hasSpilted = true;
                        results.add(splitedStreet);
                        // Only the first suffix separator that gives two non-blank parts is used.
                        break;
                    }
                }
            }
        }
        return results;
    }

    /**
     * Splits a street brand name, delegating to splitXStreet.
     * 
     * @param street
     * @param holeXStreet
     * @param separated
     * @param wordSepatated
     * @return
     */
    public static List<String[]> splitStreetBrand(String street, List<String> holeXStreet, List<String> separated, List<String> wordSepatated) {

        // The street patterns, separators and word separators map in order to splitXStreet's
        // pattern, separator and suffix-separator lists.
        return splitXStreet(street, holeXStreet, separated, wordSepatated);

    }
}
