/*
 * Compares two keyed values after reducing each to its standardized body form, so that differently
 * written street, admin-area or state names can match. Each side's values come from
 * Operator.getValue and then pass through acquireValues, which picks how to standardize from the
 * key's prefix. getBody then looks the value up in the RegionStdCache. The result is true when
 * both sides resolve to null, or when any pair of resolved values is equal ignoring case.
 */
package com.fenvovel.query.knowledge.address.display.operator;

import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.query.knowledge.address.DisplayElements;
import com.fenvovel.query.knowledge.address.DisplayFormatterTemplate;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class BodyEquals extends Operator {
  private String left;
  private String right;

  /**
   * The expression must hold at least two comma-separated parts, the left key then the right key,
   * each trimmed. For example, "rich_street_name, input_street" gives left "rich_street_name" and
   * right "input_street". Text after a second comma is ignored.
   */
  public BodyEquals(String expressionFull) {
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

    String[] leftValue = acquireValues(this.left, displayElements, address, calAddress, regionStdCache, templateType, regionNames);
    String[] rightValue = acquireValues(this.right, displayElements, address, calAddress, regionStdCache, templateType, regionNames);

    // Both sides absent counts as equal. If only one side is null, or no pair matches, control
    // falls through to false.
    if (leftValue == null && rightValue == null) {
      return true;
    }

    if (leftValue != null && rightValue != null) {
      for (String s : leftValue) {
        for (String rightItem : rightValue) {
          if ((s != null &&  rightItem != null & s.equalsIgnoreCase(rightItem))) {
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * For input_ keys with a standardized address, and for display_ keys with display elements, only
   * the first value is kept. It is standardized using the field named after the prefix, and a
   * blank body turns the whole result into null.
   */
  private String[] acquireValues(String input, DisplayElements displayElements,
                                 RichAddress address,
                                 StdAddress calAddress,
                                 RegionStdCache regionStdCache,
                                 DisplayFormatterTemplate.TemplateType templateType, List<String> regionNames)
      throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
    String[] result = getValue(input, displayElements, address, calAddress, regionStdCache, templateType, regionNames);
    if (result != null && result.length > 0) {
      if (input.startsWith("input_") && calAddress != null) {
        String body = getBody(result[0], input.substring("input_".length()), regionStdCache);
        result = StringUtils.isBlank(body) ? null : new String[]{body};
      } else if (input.startsWith("display_") && displayElements != null) {
        String body = getBody(result[0], input.substring("display_".length()), regionStdCache);
        result = StringUtils.isBlank(body) ? null : new String[]{body};
      } else {
        if (address != null){
          result = addressProcess(input, result, regionStdCache);
        }
      }
    }
    return result;
  }

  /**
   * Drops the first five characters of the key, the length of "rich_", and uses the next
   * underscore-separated segment as the field. For example, "rich_city_name" gives field "city".
   */
  private String[] addressProcess(String input, String[] result, RegionStdCache regionStdCache) {
    String[] field = input.substring("rich_".length()).split("_");
    String[] bodys = new String[result.length];
    for (int i = 0 ; i < bodys.length; i++) {
      bodys[i] = getBody(result[i], field[0], regionStdCache);
    }
    return bodys;
  }

  /**
   * Returns the original item unchanged when the cache is null, when the field is not street,
   * locality, city, county or state, or when the cache has no standardized entry for it.
   */
  private String getBody(String item, String field, RegionStdCache regionStdCache) {
    if (regionStdCache != null) {
      if (field.equalsIgnoreCase("street")) {
        Street body = regionStdCache.getStdStreet(item);
        return body != null ? body.getBody() : item;
      } else if (field.equalsIgnoreCase("locality") || field.equalsIgnoreCase("city") || field.equalsIgnoreCase("county")) {
        Admin body = regionStdCache.getStdAdmin(item);
        return body != null ? body.getBody() : item;
      }  else if (field.equalsIgnoreCase("state")) {
        NormalizeName body = regionStdCache.getStdSate(item);
        return body != null ? body.getBody() : item;
      }
    }
    return item;
  }

  @Override
  public String toString() {
    return "(" + this.left + " bodyEquals " + this.right + ")";
  }
}
