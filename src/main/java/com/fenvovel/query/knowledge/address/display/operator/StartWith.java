/*
 * Tests whether any left value begins with any right value, ignoring case, with both keys resolved
 * through Operator.getValue.
 */
package com.fenvovel.query.knowledge.address.display.operator;

import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.query.knowledge.address.DisplayElements;
import com.fenvovel.query.knowledge.address.DisplayFormatterTemplate;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Locale;

public class StartWith extends Operator {
  private String left;
  private String right;

  /**
   * Needs at least two comma-separated parts, the left key then the right key, each trimmed. Any
   * further parts are ignored.
   */
  public StartWith(String expressionFull) {
    String[] expressionList = expressionFull.split("\\,");
    this.left = expressionList[0].trim();
    this.right = expressionList[1].trim();
  }

  @Override
  public Boolean getBooleanValue(DisplayElements displayElements,
                                 RichAddress address,
                                 StdAddress calAddress,
                                 RegionStdCache regionStdCache,
                                 DisplayFormatterTemplate.TemplateType templateType, List<String> regionNames) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {

    if (displayElements == null) {
      return false;
    }

    String[] leftValue = getValue(this.left, displayElements, address, calAddress, regionStdCache, templateType,  regionNames);
    String[] rightValue = getValue(this.right, displayElements, address, calAddress, regionStdCache, templateType, regionNames);

    // Both sides resolving to null counts as a match. One null side, or no matching pair, ends in
    // false.
    if (leftValue == null && rightValue == null) {
      return true;
    }

    if (leftValue != null && rightValue != null) {
      for (String s : leftValue) {
        for (String rightItem : rightValue) {
          // Both sides are lowercased with Locale.ROOT, so left "Main Street" and right "main"
          // give true. An empty right value matches any non-null left value.
          if (s != null && rightItem != null && s.toLowerCase(Locale.ROOT).startsWith(rightItem.toLowerCase(Locale.ROOT))) {
            return true;
          }
        }
      }
    }

    return false;
  }

  @Override
  public String toString() {
    return "(" + this.left + " startWith " + this.right + ")";
  }
}
