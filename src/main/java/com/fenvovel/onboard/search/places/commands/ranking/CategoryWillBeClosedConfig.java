/*
 * Builds, once at class initialisation, a map from one integer category id to another out of the
 * text resource search/<region>/<program>/category_will_be_closed.txt. Each line is lowercased,
 * and its part after '=' is split on ';' into entries. Each entry with at least three
 * comma-separated fields maps its second field to its third, so "k=x,12,34;y,56,78" yields 12→34
 * and 56→78.
 */
package com.fenvovel.onboard.search.places.commands.ranking;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

public class CategoryWillBeClosedConfig {

  private static Map<Integer, Integer> CATEGORY_ID_MAPPER = new HashMap<>();

  static {
    InputStreamReader reader = null;
    String program = StringUtils
        .trimToEmpty(ServiceFactory.getIndexMetaInfoService().getProgram());
    try {
      InputStream is = SearchResourceLoader.getResourceAsStream(
          "search/" + Region.getCurrentRegion() + "/" + program.toLowerCase(Locale.ROOT)
              + "/category_will_be_closed.txt");
      // A missing resource only prints a message and leaves the map empty.
      if (is == null){
        System.out.println("Please check if current region has the Category Will Be Closed file....");
      }else {
        reader = new InputStreamReader(is, "utf-8");
        LineIterator iterator = new LineIterator(reader);
        while (iterator.hasNext()) {
          // Errors are caught per line: a bad integer stops that line's remaining entries, but
          // keeps entries already put and later lines.
          try {
            String line = iterator.nextLine().toLowerCase(Locale.ROOT);
            if (StringUtils.isBlank(line)) {
              continue;
            }

            String[] kvArr = StringUtils.split(line, "=");
            if (kvArr.length < 2) {
              continue;
            }
            String[] conArr = StringUtils.split(kvArr[1], ";");
            for (String obj : conArr) {
              String[] objArr = StringUtils.split(obj, ",");
              if (objArr.length >= 3) {
                // A repeated source id keeps the value from the last entry read.
                CATEGORY_ID_MAPPER.put(Integer.parseInt(objArr[1]), Integer.parseInt(objArr[2]));
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Returns the shared static map itself, not a copy.
   */
  public static Map<Integer, Integer> getCategoryIdMapper() {
    return CATEGORY_ID_MAPPER;
  }
}
