/*
 * Converts city-level admin names between an AdminArea and one text field of LEVEL=name pairs
 * joined by '|'. generateCityFiled writes the field from the vendor levels that AdminRuleManager
 * maps to City, then SubCity, then LocalCity for the area's country. getCityFromLine and
 * getCityAdminFromLine read a line back through one static Matcher. They keep only pairs whose
 * level is A8, A9, PA or PB and whose name is followed by a colon and three capital letters. Each
 * read resets that Matcher first, so a read carries no state from an earlier call.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.util.AdminRule;
import com.fenvovel.address.common.util.AdminRuleManager;
import com.fenvovel.onboard.index.address.admin.AdminArea;
import com.fenvovel.onboard.index.address.datatype.LangName;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class AdminFieldHelper {
  private static final String EQUAL = "=";
  /**
   * Group 1 is the level code and group 2 the name, which may not contain ';', '%', '|' or '=';
   * for example "A8=Springfield:XYZ" yields A8 and Springfield, while "A8=Springfield" without the
   * suffix yields nothing.
   */
  private static Matcher CITY_FILED_MATCHER = Pattern.compile("(A8|A9|PA|PB)=([^;%|=]+):[A-Z]{3}")
                                                     .matcher("");

  public static String generateCityFiled(AdminArea admin) {
    StringBuilder adminPtrValue = new StringBuilder();
    ACCountry country = admin.getACCountry();
    for (String outLevel : AdminRuleManager.getVendorKeyFromOutputKey(country, AdminRule.OutputKeys.City)) {
    	for (String adminName : admin.getAdminNameByNewLevel(outLevel)) {
    		adminPtrValue.append(outLevel).append(EQUAL).append(adminName).append("|");
    	}
    }
    for (String outLevel : AdminRuleManager.getVendorKeyFromOutputKey(country, AdminRule.OutputKeys.SubCity)) {
    	for (String adminName : admin.getAdminNameByNewLevel(outLevel)) {
    		adminPtrValue.append(outLevel).append(EQUAL).append(adminName).append("|");
    	}
    }
    for (String outLevel : AdminRuleManager.getVendorKeyFromOutputKey(country, AdminRule.OutputKeys.LocalCity)) {
    	for (String adminName : admin.getAdminNameByNewLevel(outLevel)) {
    		adminPtrValue.append(outLevel).append(EQUAL).append(adminName).append("|");
    	}
    }
    
    // Drops the '|' left after the last pair; when no level has any name, the builder is empty and
    // an empty string is returned.
    return StringUtils.substringBeforeLast(adminPtrValue.toString(), "|");
  }

  public static List<String> getCityFromLine(String line) {
    List<String> cityList = new ArrayList<>();
    CITY_FILED_MATCHER.reset(line);
    while (CITY_FILED_MATCHER.find()) {
      cityList.add(CITY_FILED_MATCHER.group(2));
    }
    return cityList;
  }

  public static AdminArea getCityAdminFromLine(ACCountry country, String line) {
	AdminArea admin = new AdminArea(country);
    CITY_FILED_MATCHER.reset(line);
    while (CITY_FILED_MATCHER.find()) {
    	// Each match is added under its level code; a line with no matching pair yields an empty
    	// AdminArea for the given country.
    	admin.add(StringUtils.upperCase(CITY_FILED_MATCHER.group(1)), new LangName(CITY_FILED_MATCHER.group(2)));
    }

    return admin;
  }
}
