/*
 * Prepares the standardize string that later admin stages read. It runs the parent cleanup on the
 * raw input and turns hyphens into spaces so they act as token separators. Null or empty input
 * leaves the standardize string untouched. It uses no patterns, so generatePatterns does nothing
 * and getPatterns returns an empty map.
 */
package com.fenvovel.address.common.standardization.command.admin;

import com.fenvovel.address.common.standardization.command.AbstractStandardizer;
import com.fenvovel.address.common.standardization.command.enumeration.StandardizerName;
import com.fenvovel.address.common.standardization.model.StandardizeObject;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class KRAdminPreStandardizer extends AbstractStandardizer {

  public static final StandardizerName STANDARDIZER_NAME = StandardizerName.KR_ADMIN_PRE;

  @Override
  public void standardize(StandardizeObject object) {
    String input = object.getInput();
    if (StringUtils.isNotEmpty(input)) {
      input = cleanUp(input);
      object.setStandardizeString(input);
    }
  }

  @Override
  public void generatePatterns(String outputPath, boolean needVendor) {
    return;

  }

  @Override
  protected String cleanUp(String frontString) {
    // For example, "north-springfield" becomes "north springfield", which CommonAdminStandardizer
    // can split on the space.
    return super.cleanUp(frontString).replaceAll("-", " ");
  }

  @Override
  public Map<String, Pattern> getPatterns(boolean needVendor) {
    return new HashMap<String, Pattern>();
  }
}
