/*
 * Evaluates a conjunction of child operators against the same display elements, rich address,
 * standardized address and region context, and also renders the tree as text. Children are
 * appended through addOperator or addOperators before evaluation. The list is created on the first
 * add, so an And with no children holds null.
 */
package com.fenvovel.query.knowledge.address.display.operator;

import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.query.knowledge.address.DisplayElements;
import com.fenvovel.query.knowledge.address.DisplayFormatterTemplate;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class And extends Operator {
  private List<Operator> operators;

  @Override
  public Boolean getBooleanValue(DisplayElements displayElements,
                                 RichAddress address,
                                 StdAddress calAddress,
                                 RegionStdCache std,
                                 DisplayFormatterTemplate.TemplateType templateType, List<String> regionNames) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {

    // A null or empty child list counts as true. This is checked before the null displayElements
    // test, so an empty And returns true even with no display elements.
    if(CollectionUtils.isEmpty(operators)) {
      return true;
    }

    if (displayElements == null) {
      return false;
    }

    // Evaluation stops at the first child that returns false, and the children after it are not
    // called.
    for (Operator operator : operators) {
      if (!operator.getBooleanValue(displayElements, address, calAddress,std, templateType, regionNames)) {
        return false;
      }
    }
    return true;
  }

  public void addOperator(Operator operator) {
    if (operators == null) {
      operators = new ArrayList<>();
    }

    operators.add(operator);
  }
  public void addOperators(List<Operator> operator) {
    if (operators == null) {
      operators = new ArrayList<>();
    }

    operators.addAll(operator);
  }

  @Override
  public String toString() {
    // Children are joined with " and " and the trailing separator is cut off, with no parentheses
    // around the group. For example, children "(a equal b)" and "(c equal d)" give "(a equal b)
    // and (c equal d)", and no children give an empty string.
    StringBuilder sb = new StringBuilder();
    if (operators != null) {
      for (Operator operator : operators) {
        sb.append(operator.toString()).append(" and ");
      }
    }
    // Remove last " and "
    if (sb.length() >= " and ".length()) {
      sb = new StringBuilder(sb.substring(0, sb.length() - " and ".length()));
    }
    return sb.toString();
  }
}
