/*
 * Checks whether any value of a keyed field fully matches a regular expression, after braced
 * placeholders in the expression are replaced with values from the current address. Placeholder
 * names containing an underscore are looked up in the rich address for each region name in turn,
 * and other names are looked up in the display elements. Each substituted value is escaped so it
 * matches only as literal text. Both the value and the final pattern are lowercased with
 * Locale.ROOT, so the match ignores case.
 */
package com.fenvovel.query.knowledge.address.display.operator;

import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.query.knowledge.address.DisplayElements;
import com.fenvovel.query.knowledge.address.DisplayFormatterTemplate;
import com.fenvovel.query.knowledge.address.display.DisplayElementsHelper;
import com.fenvovel.query.knowledge.address.display.RichAddressHelper;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Match extends Operator {
    private String field;
    private String regex;

    public Match(String field, String regex) {
        this.field = field.trim();
        this.regex = regex.trim();
    }

    @Override
    public Boolean getBooleanValue(DisplayElements displayElements, RichAddress address, StdAddress calAddress, RegionStdCache regionStdCache, DisplayFormatterTemplate.TemplateType templateType, List<String> regionNames) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        if (displayElements == null) {
            return false;
        }

        String[] value = getValue(this.field, displayElements, address, calAddress, regionStdCache, templateType, regionNames);
        String regexReplace = this.regex;
        // Every run of word characters inside braces is treated as a placeholder. For example,
        // "{city} .*" with city "St. Paul" becomes "St\. Paul .*".
        if (this.regex.contains("{") && this.regex.contains("}")) {
            StringBuffer sb = new StringBuffer();
            Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(this.regex);
            while (m.find()) {
                // get the text between two braces
                String text = m.group(1);
                String replacement = "null";
                if (text.contains("_")) {
                    // get from rich
                    for (String type : regionNames) {
                        String[] items = RichAddressHelper.getValue(text, address, type);
                        if (items != null && items.length > 0) {
                            replacement = items[0];
                            break;
                        }
                    }
                } else {
                    replacement = DisplayElementsHelper.getValue(displayElements, text);
                    if (replacement == null) {
                        replacement = "null";
                    }
                }
                // The value is inserted as literal text: regex metacharacters in it are escaped,
                // and $ and \ are quoted for appendReplacement.
                m.appendReplacement(sb, Matcher.quoteReplacement(escapeRegex(replacement)));
            }
            m.appendTail(sb);
            regexReplace = sb.toString();
        }
        // String.matches requires the whole value to match, not just a substring. When there are
        // no values, or the first value is null, the result is false.
        if (value != null && value[0] != null) {
            for (String item :
                    value) {
                if (item != null && item.toLowerCase(Locale.ROOT).matches(regexReplace.toLowerCase(Locale.ROOT))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Puts a backslash before each character that appears in the listed metacharacter set, so
     * "a.b" becomes "a\.b".
     */
    private static String escapeRegex(String s) {
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            if ("\\^$.|?*+()[]{}-&".indexOf(c) >= 0) {
                out.append('\\');
            }
            out.append(c);
        }
        return out.toString();
    }

    @Override
    public String toString() {
        return "(" + this.field + " match " + this.regex + ")";
    }
}
