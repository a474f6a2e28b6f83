/*
 * Indexes an address data directory tree by space code and splits such codes back into country and
 * state. getAddressMap walks root/<country>/street/<state>, turns each state directory name into
 * an official name through SpaceInfoUtil, and asks SpaceIdCreator for the code, falling back to
 * country_state when it returns none.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.onboard.search.incrementalupdate.v2.SpaceInfo;
import com.fenvovel.onboard.search.incrementalupdate.v2.util.SpaceInfoUtil;
import com.fenvovel.spaceid.SpaceIdCreator;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class SpaceIdUtils {
  private final static char SPACE_CODE_SEPERATOR = '_';
  public final static String STATIC = "STATIC";
  public final static String ADMIN = "ADMIN";
  private final static String creatorConfig = "Creator.xml";
  /**
   * Accepts directories other than admin, in any letter case, because getAddressMap adds admin
   * separately under ADMIN.
   */
  private static FileFilter countryDirFilter = new FileFilter() {
    @Override
    public boolean accept(File f) {
      return f.isDirectory()
          && !StringUtils.equalsIgnoreCase(f.getName(), "admin");
    }
  };

  /**
   * root must be a listable directory and every country directory needs a street subdirectory,
   * since File.list and listFiles give null otherwise. A later state with the same space code
   * overwrites an earlier one.
   */
  public static Map<String, String> getAddressMap(String root) {
    Map<String, String> addressMap = new HashMap<String, String>();
    addressMap.put(ADMIN, FilenameUtils.concat(root, "admin"));
    for (File file : new File(root).listFiles(countryDirFilter)) {
      String curCountry = file.getName();
      File state = new File(file.getAbsolutePath() + '/' + "street");
      for (String stateName : state.list(DirectoryFileFilter.INSTANCE)) {
        addressMap.put(
            getSpaceCode(curCountry, generateStateOfficalName(stateName)),
            FilenameUtils.concat(state.getAbsolutePath(), stateName));
      }
    }
    return addressMap;
  }

  /**
   * Any lookup exception, null info or empty name list keeps the directory name unchanged.
   */
  private static String generateStateOfficalName(String state) {
    SpaceInfo info = null;
    try {
      info = SpaceInfoUtil.getInstance().getSpaceInfoWithSpaceCode(state);
    } catch (Exception e) {
      return state;
    }
    if (info != null && CollectionUtils.isNotEmpty(info.getFullNames())) {
      return info.getFullNames().get(0);
    } else {
      return state;
    }

  }

  /**
   * For example, if the creator returns empty for (USA, Texas), the code is USA_Texas.
   */
  public static String getSpaceCode(String country, String state) {
    String spaceCode = SpaceIdCreator.getInstance().getSpaceCode(country,
        state);
    if (StringUtils.isEmpty(spaceCode)) {
      return country + SPACE_CODE_SEPERATOR + state;
    } else {
      return spaceCode;
    }
  }

  public static Set<String> getCountries(Map<String, String> addressMap) {
    Set<String> countries = new HashSet<String>();
    for (String spaceCode : addressMap.keySet()) {
      String country = getCountryFromSpaceCode(spaceCode);
      if (StringUtils.isNotEmpty(country)) {
        countries.add(country);
      }
    }
    return countries;
  }
  
  /**
   * StringUtils.split merges adjacent separators, and exactly two parts are required: USA_CA gives
   * USA, while ADMIN and USA_New_York give an empty string, so getCountries skips them.
   */
  public static String getCountryFromSpaceCode(String spaceCode){
    String[] sp = StringUtils.split(spaceCode, SPACE_CODE_SEPERATOR);
    if (ArrayUtils.isEmpty(sp) || sp.length != 2) {
      return "";
    }
    return sp[0];
  }
  
  /**
   * Same two-part rule as getCountryFromSpaceCode; USA_CA gives CA.
   */
  public static String getStateFromSpaceCode(String spaceCode){
    String[] sp = StringUtils.split(spaceCode, SPACE_CODE_SEPERATOR);
    if (ArrayUtils.isEmpty(sp) || sp.length != 2) {
      return "";
    }
    return sp[1];
  }
}
