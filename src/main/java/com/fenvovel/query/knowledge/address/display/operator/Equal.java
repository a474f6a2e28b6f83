/*
 * Tests whether two keyed values are equal ignoring case, with both keys resolved through
 * Operator.getValue against the same address context.
 */
package com.fenvovel.query.knowledge.address.display.operator;

import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.query.knowledge.address.DisplayElements;
import com.fenvovel.query.knowledge.address.DisplayFormatterTemplate;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class Equal extends Operator {
  private String left;
  private String right;

  /**
   * Takes the already split expression and uses its first two elements as the left and right keys,
   * after trimming them and removing backslashes.
   */
  public Equal(String[] expressionList) {
    this.left = escape(expressionList[0].trim());
    this.right = escape(expressionList[1].trim());
  }

  /**
   * replaceAll takes a regex, so this pattern matches one literal backslash. Every backslash is
   * removed, for example "St\." becomes "St.".
   */
  private String escape(String text) {
    return text.replaceAll("\\\\", "");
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

    String[] leftValue = getValue(this.left, displayElements, address, calAddress, regionStdCache, templateType, regionNames);
    String[] rightValue = getValue(this.right, displayElements, address, calAddress, regionStdCache, templateType, regionNames);

    // Both keys resolving to null counts as equal, while exactly one null side is a mismatch.
    // Empty arrays reach the loop and give false.
    if (leftValue == null && rightValue == null) {
      return true;
    } else if (leftValue != null && rightValue == null || leftValue == null && rightValue != null) {
      return false;
    }

    if (leftValue != null && rightValue != null) {
      for (String s : leftValue) {
        for (String rightItem : rightValue) {
          if (s != null && rightItem != null && s.equalsIgnoreCase(rightItem)) {
            return true;
          }
        }
      }
    }

    return false;
  }

  @Override
  public String toString() {
    return "(" + this.left + " equal " + this.right + ")";
  }
}
