/*
 * Rewrites one display field with a regex replaceAll whose replacement text may contain [key]
 * placeholders. Placeholders are filled from the display elements or, for keys containing an
 * underscore, from the rich address in the first language that has a value. If any placeholder
 * cannot be filled, or the field value is null, the field is left unchanged.
 */
package com.fenvovel.query.knowledge.address.display.rule.impl;

import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.query.knowledge.address.DisplayElements;
import com.fenvovel.query.knowledge.address.DisplayFormatterTemplate;
import com.fenvovel.query.knowledge.address.display.DisplayElementsHelper;
import com.fenvovel.query.knowledge.address.display.RichAddressHelper;
import com.fenvovel.query.knowledge.address.display.rule.DisplayRule;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * format address by the customized regular expression
 **/
public class ReplaceRule extends DisplayRule {

  private final String regex;
  private final String replacement;
  private final String field;
  /**
   * Matches [key] placeholders whose key is letters, digits or underscores; group 1 is the key.
   */
  private static final Pattern PATTERN = Pattern.compile("\\[(\\w+)\\]");

  /**
   * @param regex       regex of address
   * @param replacement replacement of address
   * @param field       field name of address
   */
  public ReplaceRule(String regex, String replacement, String field) {
    this.regex = regex;
    this.replacement = replacement;
    this.field = field;
  }

  @Override
  public void doApplyRule(DisplayElements address, StdAddress stdAddress, RichAddress richAddress, java.util.List<String> languages, DisplayFormatterTemplate.TemplateType type, StdAddress originalAddress) throws Exception {
    String value = DisplayElementsHelper.getValue(address, field);
    if (value != null) {
      // The scan runs over the replacement template, not over the field value.
      Matcher matcher = PATTERN.matcher(replacement);

      StringBuffer sb = new StringBuffer();
      while (matcher.find()) {
        String group = matcher.group(1);
        String groupValue = null;
        // keys with an underscore are read from the rich address
        if (group.contains("_")) {
          for (String language : languages) {
            String[] values = RichAddressHelper.getValue(group, richAddress, language);
            if (values != null && values.length > 0) {
              groupValue = values[0];
              break;
            }
          }
        } else {
          groupValue = DisplayElementsHelper.getValue(address, group);
        }
        // A single empty placeholder aborts the whole rule and leaves the field untouched.
        if (StringUtils.isEmpty(groupValue)) {
          return;
        }
        // The filled-in value is quoted for both this step and the later replaceAll, so any '$' or
        // '\' in it stays literal.
        matcher.appendReplacement(sb, Matcher.quoteReplacement(Matcher.quoteReplacement(groupValue)));
      }
      // Text outside placeholders is copied unquoted, so $n group references still work in
      // replaceAll; the template [city] $1 with city A$B gives A$B followed by group 1.
      matcher.appendTail(sb);
      // sb is empty only when the replacement is empty, in which case the else branch just deletes
      // each regex match.
      if (sb.length() > 0) {
        DisplayElementsHelper.setValue(address, field, value.replaceAll(regex, sb.toString()));
      } else {
        DisplayElementsHelper.setValue(address, field, value.replaceAll(regex, replacement));
      }
    }
  }

  /**
   * Two rules are equal when regex, replacement and field all match; hashCode uses the same three
   * values.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    ReplaceRule that = (ReplaceRule) o;

    return new EqualsBuilder()
        .append(regex, that.regex)
        .append(replacement, that.replacement)
        .append(field, that.field)
        .isEquals();
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder(17, 37)
        .append(regex)
        .append(replacement)
        .append(field)
        .toHashCode();
  }
}
