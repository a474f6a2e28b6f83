/*
 * Derives short aliases for administrative-area names by removing trailing ethnic-group names and
 * an optional autonomous-area suffix. One regex is built at class load from the two fixed lists,
 * and getAdminAlias reads its prefix and suffix groups.
 */
package com.fenvovel.onboard.commons.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class MinorityUtil {
    /**
     * Both this list and the suffix list are placed into the regex unescaped, so entries must not
     * contain regex metacharacters.
     */
    private static List<String> MINORITY_LIST = Arrays.asList("汉族", "壮族", "满族", "回族", "苗族",
        "维吾尔族", "土家族", "彝族", "蒙古族", "蒙古", "藏族", "布依族", "侗族","瑶族", "朝鲜族", "白族",
        "哈尼族", "哈萨克族", "哈萨克", "黎族","傣族", "畲族", "傈僳族", "仡佬族", "东乡族", "高山族", 
        "拉祜族","水族","佤族","纳西族","羌族","土族","仫佬族","锡伯族","锡伯","柯尔克孜族",
        "柯尔克孜","达斡尔族","景颇族","毛南族","撒拉族","塔吉克族","塔吉克", "阿昌族","普米族",
        "鄂温克族","怒族","京族","基诺族","德昂族","保安族","俄罗斯族","裕固族","乌兹别克族",
        "门巴族","鄂伦春族","鄂伦春","独龙族","塔塔尔族","赫哲族","珞巴族","布朗族");
    
    private static List<String> REMOVED_SUFFIX_TYPE = Arrays.asList("自治州", "区", "自治旗", "自治县");
    
    /**
     * Static fields initialise in textual order, so this must stay below both lists; otherwise
     * getPattern would receive null lists.
     */
    private static Pattern MINORITY_PATTERN = getPattern(MINORITY_LIST, REMOVED_SUFFIX_TYPE);

    /**
     * Strips trailing minority names and the autonomous suffix; returns the bare name and,
     * if a suffix was present, the bare name plus the suffix's last character.
     */
    public static List<String> getAdminAlias(String admin) {
        List<String> result = new ArrayList<String>();
        
        Matcher matcher = null;
        // matches() needs the whole input to fit the pattern, so a name that does not end in a
        // listed group name gives an empty list.
        if ((matcher = MINORITY_PATTERN.matcher(admin)).matches()) {
            // Group 1 is the lazy prefix, groups 2 to 4 are the group-name slots, and group 5 is
            // the suffix. Because the prefix is lazy, the trailing names are consumed by the name
            // groups instead of the prefix.
            String group_1 = matcher.group(1);
            String group_5 = matcher.group(5);
            
            // An input made only of group names and a suffix leaves an empty prefix, so no alias
            // is produced.
            if (StringUtils.isEmpty(group_1)) {
                return result;
            }
            
            result.add(group_1);
            
            if (StringUtils.isNotEmpty(group_5)) {
                // Worked example: "延边朝鲜族自治州" gives group 1 "延边" and group 5 "自治州", so the result
                // is ["延边", "延边州"].
                result.add(group_1 + group_5.substring(group_5.length() - 1));
            }
            
        }
        
        return result;
    }

    private static Pattern getPattern(List<String> minorityList, List<String> removedSuffixTypeList) {
        StringBuffer sb = new StringBuffer();
        sb.append("^");
        
        sb.append("(.*?)");
        sb.append(getMinorityListPattern(minorityList));
        // The same alternation appears three times so that up to three consecutive group names can
        // be matched. Only the first one is required.
        sb.append(getMinorityListPattern(minorityList) + "?");
        sb.append(getMinorityListPattern(minorityList) + "?");
        sb.append(getSuffixTypePattern(removedSuffixTypeList) + "?");
        
        sb.append("$");
        
        return Pattern.compile(sb.toString());
    }
    
    /**
     * The result is a single capturing group of the entries joined by "|". An empty list would
     * give "()", which matches the empty string.
     */
    private static String getMinorityListPattern(List<String> minorityList) {
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        
        for (int i = 0; i < minorityList.size(); i++) {
            if (i == minorityList.size() - 1) {
                sb.append(minorityList.get(i));
            } else {
                sb.append(minorityList.get(i)).append("|");
            }
        }
        
        sb.append(")");
        
        return sb.toString();
    }
    
    /**
     * This builds the suffix alternation in the same way as getMinorityListPattern.
     */
    private static String getSuffixTypePattern(List<String> removedSuffixTypeList) {
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        
        for (int i = 0; i < removedSuffixTypeList.size(); i++) {
            if (i == removedSuffixTypeList.size() - 1) {
                sb.append(removedSuffixTypeList.get(i));
            } else {
                sb.append(removedSuffixTypeList.get(i)).append("|");
            }
        }
        
        sb.append(")");
        
        return sb.toString();
    }
}
