/*
 * Door-number helpers. getCountryDoorNumberMapper loads weighted patterns per country from a
 * tab-separated resource under OTHERS_ROOT. formatDoorNumber reduces a door number to a shape
 * string, with N for each digit and C for each letter, which is the form such patterns can be
 * matched against.
 */
package com.fenvovel.search.knowledge.util;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.query.knowledge.address.doornumber.extend.ExtendDoorPattern;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class DoorHelper {

  public static final String DOOR_NUMBER_PATH = "door-number-pattern.txt";
  public static final String DOOR_RANGE_PATH = "door-range-pattern.txt";

  /**
   * Each data line is "country\tpattern\tweight". Lines for the same country are collected in file
   * order into one list.
   */
  public static Map<ACCountry, List<ExtendDoorPattern>> getCountryDoorNumberMapper(String path) {
    Map<ACCountry, List<ExtendDoorPattern>> countryDoorMapper =
        new HashMap<ACCountry, List<ExtendDoorPattern>>();
    BufferedReader br =
        new BufferedReader(new InputStreamReader(KnowledgeUtil.getInstance().loadMiscResource(
            KnowledgeConstants.OTHERS_ROOT, path)));
    String line = "";
    try {
      while ((line = br.readLine()) != null) {
        // Lines starting with # and blank lines are skipped.
        if (StringUtils.startsWith(line, "#") || StringUtils.isEmpty(line)) {
          continue;
        }
        // splitPreserveAllTokens keeps empty fields, so the columns stay aligned. A line with
        // fewer than three fields throws ArrayIndexOutOfBoundsException, which is not caught here.
        String[] rows = StringUtils.splitPreserveAllTokens(line, "\t");
        ACCountry country = ACCountry.parse(rows[0]);
        List<ExtendDoorPattern> patternPairs = countryDoorMapper.get(country);
        if (CollectionUtils.isEmpty(patternPairs)) {
          patternPairs = new ArrayList<ExtendDoorPattern>();
          countryDoorMapper.put(country, patternPairs);
        }

        // NumberUtils.toFloat returns 0.0 for an unparsable weight instead of throwing.
        patternPairs.add(new ExtendDoorPattern(rows[1], NumberUtils.toFloat(rows[2])));

      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        // The reader is closed even after a read error, and whatever was collected so far is
        // returned.
        br.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return countryDoorMapper;
  }

  /**
   * Example: "12A-3" becomes "NNC-N". Only ASCII 0–9 become N. Any char Character.isLetter accepts
   * becomes C, and all other chars, such as '-', '/' or spaces, are copied. A null dn throws.
   */
  public static String formatDoorNumber(String dn) {
    StringBuffer sb = new StringBuffer();
    for (char c : dn.toCharArray()) {
      if (c >= '0' && c <= '9') {
        sb.append("N");
      } else if (StringUtils.isAlpha(String.valueOf(c))) {
        sb.append("C");
      } else {
        sb.append(c);
      }
    }

    return sb.toString();
  }
}
