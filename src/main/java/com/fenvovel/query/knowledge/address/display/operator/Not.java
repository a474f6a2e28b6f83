/*
 * Negates the result of one wrapped operator, evaluated with the same address context.
 */
package com.fenvovel.query.knowledge.address.display.operator;

import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.query.knowledge.address.DisplayElements;
import com.fenvovel.query.knowledge.address.DisplayFormatterTemplate;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class Not extends Operator {
  private Operator operator;

  public Not(Operator operator) {
    this.operator = operator;
  }

  @Override
  public Boolean getBooleanValue(DisplayElements displayElements,
                                 RichAddress address,
                                 StdAddress calAddress,
                                 RegionStdCache std,
                                 DisplayFormatterTemplate.TemplateType templateType,
                                 List<String> regionNames) throws IllegalArgumentException,
                                                                  IllegalAccessException,
                                                                  InvocationTargetException {
    // A null displayElements gives false without calling the wrapped operator, so this case is not
    // inverted: Not of a condition that is false for null display elements is still false.
    if (displayElements == null) {
      return false;
    }
    return !operator.getBooleanValue(displayElements, address, calAddress, std, templateType, regionNames);
  }

  /**
   * Renders as "(!" plus the inner operator's text plus ")", for example "(!(a equal b))".
   */
  @Override
  public String toString() {
    return "(!" + this.operator.toString() + ")";
  }
}
