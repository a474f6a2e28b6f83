/*
 * Validates postal codes per country and splits a matched code into body, sub and prefix parts. It
 * uses regex patterns and ZipCodePatternBean settings fetched on every call from the
 * ZipCodePatternManager singleton. init hands the country list to
 * ZipCodePatternManager.getInstanceWithCountries, and every other lookup goes through
 * ZipCodePatternManager.getInstance(). GB and Canada take their own checks: Canada accepts a match
 * on any of its patterns, while GB also accepts a code missing the space before its last three
 * characters, plus the literal "SANTA1". Special patterns are looked up by names built from the
 * country's ISO3 name, so the entries present in the pattern map decide which checks can succeed.
 */
package com.fenvovel.address.common.zip;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.address.PostalCode;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class IdentifyAndNormalizeZipCode {

    /**
     * Special pattern names take the form PATTERN_<ISO3>, with _<index> added for index 2 and
     * above; see getSpecialPatternName.
     */
    private static final String PATTERN = "PATTERN";
    private static final String DASH = "_";

    public static void init(List<ACCountry> countries){
        ZipCodePatternManager.getInstanceWithCountries(countries);
    }

    /**
     * GB and Canada only need at least two characters. For other countries, each bean with a
     * length setting contributes the first number of its comma list as a minimum, and the term
     * must meet every one of them; e.g. a length of "5,6" rejects "1234". A country with no beans
     * passes.
     */
    public static boolean isZipCodeLengthValid(String zipTerm, ACCountry country) {
        // GB, Canada skip length validation: E1W 2WH zip code is valid
        if (ACCountry.GB.equals(country) || ACCountry.CANADA.equals(country)) {
            if (zipTerm.length() < 2)
                return false;
            return true;
        }
        List<ZipCodePatternBean> zipCodePatternBeanList = getPatternBeanList(country);
        if (CollectionUtils.isNotEmpty(zipCodePatternBeanList)) {
            for (ZipCodePatternBean bean : zipCodePatternBeanList) {
                String length = bean.getLength();
                if (StringUtils.isNotEmpty(length)) {
                    List<Integer> indexList = ZipCodeHandlerUtil.getIntegerItemList(length);
                    int minLength = indexList.iterator().next();
                    if (zipTerm.length() < minLength) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Verify whether zip code is valid according to the "PATTERN"
     * 
     * @param zipCode
     * @param country
     * @return true if the zip code matches the country's first pattern (or the GB/Canada rules)
     */
    public static boolean isZipCode(String zipCode, ACCountry country) {

        // special
        if (country.equals(ACCountry.GB)) {
            // GB and Canada skip the generic check entirely; country must be non-null because
            // equals is called on it.
            return isGBZipCode(zipCode);
        } else if (country.equals(ACCountry.CANADA)) {
            return isCAZipCode(zipCode);
        }

        // generic
        Map<String, Pattern> patternMap = getPatternMap(country);
        if (patternMap != null) {
            for (Iterator<String> it = patternMap.keySet().iterator(); it.hasNext();) {
                String patternName = it.next();
                Pattern zipPattern = patternMap.get(patternName);
                // The code is upper-cased with the root locale and must match in full, and the
                // break after the first key means only the first entry in the map's iteration
                // order is ever tested.
                Matcher matcher = zipPattern.matcher(zipCode.toUpperCase(Locale.ROOT));
                if (matcher.matches()) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Order decides overlaps: a code passing both the Canada and GB checks is reported as Canada,
     * and Argentina is tried between them. Returns null when none matches.
     */
    public static ACCountry getMatchedSpecialZipCountry(String zipTerm) {
        if (isCAZipCode(zipTerm))
            return ACCountry.CANADA;
        if (isARGZipCode(zipTerm))
            return ACCountry.ARGENTINA;
        if (isGBZipCode(zipTerm))
            return ACCountry.GB;
        return null;
    }

    /**
     * Accepts only a trimmed, upper-cased code whose first space sits just before its last
     * character, e.g. "AB1 2" (space at index 3, length 5), and that fully matches GB's
     * PATTERN_<ISO3> pattern. With no space, with the space elsewhere, or when that pattern is
     * absent, the result is false.
     */
    public static boolean isInValidGBZipCodeAcrossRegion(String zipTerm) {
        String input = zipTerm.trim().toUpperCase(Locale.ROOT);
        int spaceIndex = input.indexOf(' ');
        if (spaceIndex != -1) {
            if (spaceIndex == input.length() - 2) {
                String patternKey = getSpecialPatternName(ACCountry.GB, 1);
                Pattern pattern = getPatternMap(ACCountry.GB).get(patternKey);
                if (pattern != null) {
                    return pattern.matcher(input).matches();
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Needs more than five characters after trimming. With a space, the first space must leave
     * exactly three characters after it, the first of which is a digit, e.g. "SW1A 1AA" (space at
     * 4, length 8, '1' at 5), before the pattern is tried. Without a space, normalizeGBZipCode
     * inserts one before the last three characters, so "SW1A1AA" becomes "SW1A 1AA", and the
     * result is matched. It returns null, and so false, for all-digit input or when the
     * third-to-last character is not a digit.
     */
    public static boolean isValidGBZipCodeAcrossRegion(String zipTerm) {
        String input = zipTerm.trim().toUpperCase(Locale.ROOT);
        int len = input.length();
        if (len > 5) {
            int spaceIndex = input.indexOf(' ');

            String patternKey = getSpecialPatternName(ACCountry.GB, 1);
            Pattern pattern = getPatternMap(ACCountry.GB).get(patternKey);

            if (spaceIndex != -1) {
                if (spaceIndex == input.length() - 4 && Character.isDigit(input.charAt(input.length() - 3))) {
                    if (pattern.matcher(input).matches()) {
                        return true;
                    } else if (input.equals("SANTA1")) {
                        return true;
                    }
                }
                return false;
            } else {
                String s = ZipCodeHandlerUtil.normalizeGBZipCode(input);
                if (s != null) {
                    return pattern.matcher(s).matches();
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Upper-cases with the root locale and accepts a full match against any Canadian pattern;
     * returns false when Canada has no pattern map.
     */
    public static boolean isCAZipCode(String zipCode) {
        Map<String, Pattern> patternMap = getPatternMap(ACCountry.CANADA);
        if (null != patternMap) {
            zipCode = zipCode.toUpperCase(Locale.ROOT);
            Iterator<String> it = patternMap.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                Pattern pattern = patternMap.get(key);
                if (pattern.matcher(zipCode).matches()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses only the pattern named PATTERN_<ISO3>_2, which getSpecialPatternName returns only when
     * Argentina's map holds at least three patterns; otherwise the key is empty and the result is
     * false.
     */
    public static boolean isARGZipCode(String zipCode) {
        String patternKey = getSpecialPatternName(ACCountry.ARGENTINA, 2);

        Map<String, Pattern> patternMap = getPatternMap(ACCountry.ARGENTINA);
        if (StringUtils.isNotEmpty(patternKey) && null != patternMap) {
            Pattern pattern = patternMap.get(patternKey);
            if (null != pattern) {
                return pattern.matcher(zipCode.toUpperCase(Locale.ROOT)).matches();
            }
        }
        return false;
    }

    /**
     * The literal "SANTA1" is accepted first and compared before upper-casing, so case matters for
     * it. Otherwise any full match against a GB pattern wins, and the retry below tests only the
     * PATTERN_<ISO3> pattern.
     */
    public static boolean isGBZipCode(String zipCode) {
        Map<String, Pattern> patternMap = getPatternMap(ACCountry.GB);
        if (zipCode.equals("SANTA1")) {
            return true;
        } else if (null != patternMap) {
            zipCode = zipCode.toUpperCase(Locale.ROOT);
            Iterator<String> it = patternMap.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                Pattern pattern = patternMap.get(key);
                if (pattern.matcher(zipCode).matches()) {
                    return true;
                }
            }

            // if still not match, retry with a space inserted before the last three characters
            String s = ZipCodeHandlerUtil.normalizeGBZipCode(zipCode);
            if (s != null) {
                String patternKey = getSpecialPatternName(ACCountry.GB, 1);
                Pattern pattern = patternMap.get(patternKey);
                if (pattern != null) {
                    return pattern.matcher(s).matches();
                }
            }
        }
        return false;
    }



    /**
     * Standardization PostalCode
     * 
     * @param country
     * @param zipCode
     * @return PostalCode
     */
    public static PostalCode standardizerPostalCode(ACCountry country, String zipCode) {
        // Stays empty when no pattern matches; matcher then stays null, so the fallback at the end
        // is used.
        String patternName = "";
        Matcher matcher = null;
        ZipCodePatternBean zipCodePatternBean = null;
        Map<String, Pattern> patternMap = getPatternMap(country);
        if (patternMap != null) {
            for (Iterator<String> it = patternMap.keySet().iterator(); it.hasNext();) {
                String name = it.next();
                Pattern zipPattern = patternMap.get(name);
                // Matched exactly as given, without the upper-casing the validity checks apply.
                Matcher zipMatcher = zipPattern.matcher(zipCode);
                if (zipMatcher.matches()) {
                    patternName = name;
                    matcher = zipMatcher;
                    // The first matching pattern in the map's iteration order is used.
                    break;
                }
            }

            List<ZipCodePatternBean> zipCodePatternBeanList = getPatternBeanList(country);
            for (ZipCodePatternBean bean : zipCodePatternBeanList) {
                // The bean is paired with the matched pattern by name, ignoring case; its index
                // lists say which groups form each component.
                if (bean.getPatternName().equalsIgnoreCase(patternName)) {
                    zipCodePatternBean = bean;
                    break;
                }
            }

        }

        // standard localization component: search term, body, sub and prefix
        if (matcher != null && zipCodePatternBean != null) {
            return setNormalizeComponent(matcher, zipCode, zipCodePatternBean, country);
        } else {
            // With no match, or no bean of that name, the whole code is used as both search term
            // and body.
            return new PostalCode(zipCode, zipCode, "");
        }
    }

    /**
     * Get Zip Code Component Value(include body,sub,prefix), groups are joined with a single space.
     * Returns "" if any index is out of range or its group is empty.
     * 
     * @param indexList
     * @param matcher
     * @return
     */
    private static String getComponentValue(List<Integer> indexList, Matcher matcher) {
        StringBuilder componentValue = new StringBuilder();
        int groupCount = matcher.groupCount();
        // Example: indexes [1, 3] with groups "AB", "12", "C" give "AB C"; an empty index list
        // gives "".
        for (int index = 0, size = indexList.size(); index < size; index++) {
            int i = indexList.get(index);
            if (i > groupCount) {
                return "";
            } else if (StringUtils.isEmpty(matcher.group(i))) {
                return "";
            } else {
                componentValue.append(matcher.group(i));
                if (index < size - 1)
                    componentValue.append(" ");
            }
        }
        return componentValue.toString();
    }


    /**
     * Builds PATTERN_<ISO3> for index 1 and PATTERN_<ISO3>_<index> above that, but only when 0 <
     * index < the number of patterns for the country. So index 1 needs at least two patterns and
     * index 2 at least three; otherwise, or with no map, it returns "". The ISO3 name is
     * upper-cased with the default locale.
     */
    private static String getSpecialPatternName(ACCountry country, int index) {
        String patternName = "";
        String key = country.getIso3Name().toUpperCase();

        Map<String, Pattern> patternMap = getPatternMap(country);
        if (patternMap != null) {
            if (index < patternMap.size() && index > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append(PATTERN).append(DASH).append(key);
                if (index > 1)
                    sb.append(DASH).append(index);
                patternName = sb.toString();
            }

        }
        return patternName;
    }

    /**
     * Standardize components, such as body, sub and prefix.
     * 
     * @param matcher
     * @param zipCode
     * @param zipCodePatternBean
     * @param country
     * @return
     */
    private static PostalCode setNormalizeComponent(Matcher matcher, String zipCode,
            ZipCodePatternBean zipCodePatternBean, ACCountry country) {
        String bodyValue = "";
        String subValue = "";
        String prefixValue = "";

        // All three index settings must be non-null on the bean, since each is split on commas and
        // parsed with Integer.parseInt; a non-numeric item throws NumberFormatException.
        List<Integer> bodyIndex = ZipCodeHandlerUtil.getIntegerItemList(zipCodePatternBean.getBodyIndexes());
        List<Integer> subIndex = ZipCodeHandlerUtil.getIntegerItemList(zipCodePatternBean.getSubIndexes());
        List<Integer> prefixIndex = ZipCodeHandlerUtil.getIntegerItemList(zipCodePatternBean.getPrefixIndexes());

        String body = getComponentValue(bodyIndex, matcher);
        String sub = getComponentValue(subIndex, matcher);
        String prefix = getComponentValue(prefixIndex, matcher);

        // Only GB falls back to the other-body indexes, and only when the body groups are out of
        // range or empty.
        if (ACCountry.GB.equals(country) && StringUtils.isEmpty(body)) {
            // fallback to seach otherBodyindexes as body
            List<Integer> otherbodyIndex =
                    ZipCodeHandlerUtil.getIntegerItemList(zipCodePatternBean.getOtherBodyIndexes());
            body = getComponentValue(otherbodyIndex, matcher);
        }

        if (StringUtils.isNotEmpty(body)) {
            bodyValue = body;
        } else {
            // With no usable body, the whole input code serves as the body; a missing sub or
            // prefix stays an empty string.
            bodyValue = zipCode;
        }
        if (StringUtils.isNotEmpty(sub)) {
            subValue = sub;
        }
        if (StringUtils.isNotEmpty(prefix)) {
            prefixValue = prefix;
        }

        return new PostalCode(zipCode, bodyValue, subValue, prefixValue);

    }

    /**
     * Both lookups go to the manager on each call, and nothing is cached in this class.
     */
    private static List<ZipCodePatternBean> getPatternBeanList(ACCountry country) {
        return ZipCodePatternManager.getInstance().getPatternBeanList(country);
    }

    private static Map<String, Pattern> getPatternMap(ACCountry country) {
        return ZipCodePatternManager.getInstance().getPatternMap(country);
    }
}
