package com.fenvovel.address.common.standardization.US;

import com.fenvovel.address.common.datatype.address.UnitName;
import com.fenvovel.address.common.standardization.ComponentStandardizer;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Standardize raw unit names.
 * 
 * Input raw unit examples to be standardized:
 * 
 * 1. 1E 2. D17 3. 22-77
 */
public class USUnitNameStandardizer extends ComponentStandardizer {

  /*******************************************************
   * Sub-patterns for both 1 and 2 token patterns.
   *******************************************************/

  // First, 2nd, etc.
  static public String PATTERN_UNIT_NUMBER_0 = "1st|first|2nd|second|3rd|third|4th|fourth"
      + "|5th|fifth|6th|sixth|7th|seventh|8th|eighth|9th|ninth|10th|tenth";

  // D, AB, etc.
  static public String PATTERN_UNIT_NUMBER_1 = "[a-z]{1,2}";

  // D-E, D/E, etc.
  static public String PATTERN_UNIT_NUMBER_2 = "[a-z][\\s/-][a-z]";

  // 22, #22, etc.
  static public String PATTERN_UNIT_NUMBER_3 = "\\d{1,5}";

  // A16, B 6 , etc.
  static public String PATTERN_UNIT_NUMBER_4 = "[a-z]{1,2}[\\s-]?\\d{1,4}";

  // 2w, 12W,
  static public String PATTERN_UNIT_NUMBER_5 = "\\d{1,4}[\\s-]?[a-z]";

  // 32-56, 25/5, etc.
  // ONLY ALLOW ONE PIECE OF UNIT TO BE HYPHENATED
  static public String PATTERN_UNIT_NUMBER_6 = "\\d{1,3}[\\s/-]\\d{1,3}";

  // 1B-12
  static public String PATTERN_UNIT_NUMBER_7 = "\\d[a-z][\\s-]?\\d{1,2}";

  // A-1B, E-1S
  static public String PATTERN_UNIT_NUMBER_8 = "[a-z][\\s-]?\\d{1,3}[\\s-]?[a-z]";



  /**
   * Stays null until initialize runs, and standardize dereferences it, so initialize must be
   * called before standardize.
   */
  public Pattern PATTERN_TOKEN_2_UNIT_0 = null; // A 15, J 3, etc.

  public Pattern PATTERN_TOKEN_2_UNIT_1 = null; // 1st unit, etc.

  /**
   * Each one-token pattern accepts an optional '#' and one optional space before the number, so "#
   * 22" yields group 1 = "22".
   */
  public Pattern PATTERN_TOKEN_1_UNIT_0 = Pattern.compile("^#?\\s?(" + PATTERN_UNIT_NUMBER_0 + ")");

  public Pattern PATTERN_TOKEN_1_UNIT_1 = Pattern.compile("^#?\\s?(" + PATTERN_UNIT_NUMBER_1 + ")");

  public Pattern PATTERN_TOKEN_1_UNIT_2 = Pattern.compile("^#?\\s?(" + PATTERN_UNIT_NUMBER_2 + ")");

  public Pattern PATTERN_TOKEN_1_UNIT_3 = Pattern.compile("^#?\\s?(" + PATTERN_UNIT_NUMBER_3 + ")");

  public Pattern PATTERN_TOKEN_1_UNIT_4 = Pattern.compile("^#?\\s?(" + PATTERN_UNIT_NUMBER_4 + ")");

  public Pattern PATTERN_TOKEN_1_UNIT_5 = Pattern.compile("^#?\\s?(" + PATTERN_UNIT_NUMBER_5 + ")");

  /**
   * Allows only one separated pair of up to three digits each: "32-56" matches, "32-56-7" does
   * not.
   */
  public Pattern PATTERN_TOKEN_1_UNIT_6 = Pattern.compile("^#?\\s?(" + PATTERN_UNIT_NUMBER_6 + ")");

  public Pattern PATTERN_TOKEN_1_UNIT_7 = Pattern.compile("^#?\\s?(" + PATTERN_UNIT_NUMBER_7 + ")");

  public Pattern PATTERN_TOKEN_1_UNIT_8 = Pattern.compile("^#?\\s?(" + PATTERN_UNIT_NUMBER_8 + ")");

  // Prefixes that are accepted as a whole unit name on their own.
  private static final String pure_prefix[] = {"front", "frnt", "rear"};


  /**
   * Initialize USUnitNameStandardizer
   * 
   * @param kr knowledge repository providing alias knowledge
   * @return true
   */
  @Override
  public synchronized boolean initialize(KnowledgeRepository kr) {
    // Already initialized. Just return true.
    if (init) {
      return true;
    }

    super.initialize(kr);
    // binarySearch in standardize gives correct results only on a sorted array, so this sort must
    // happen before any lookup.
    Arrays.sort(pure_prefix);
    // Set 2-token patterns.
    List<String> subPatternList = new ArrayList<String>(); // List of patterns.
    subPatternList.add(PATTERN_UNIT_NUMBER_0);
    subPatternList.add(PATTERN_UNIT_NUMBER_1);
    subPatternList.add(PATTERN_UNIT_NUMBER_2);
    subPatternList.add(PATTERN_UNIT_NUMBER_3);
    subPatternList.add(PATTERN_UNIT_NUMBER_4);
    subPatternList.add(PATTERN_UNIT_NUMBER_5);
    subPatternList.add(PATTERN_UNIT_NUMBER_6);
    subPatternList.add(PATTERN_UNIT_NUMBER_7);
    subPatternList.add(PATTERN_UNIT_NUMBER_8);

    // The unit number pattern must be on one group output for post-processing.
    String unitNumberPattern = "(" + StringUtils.join(subPatternList.toArray(), "|") + ")";

    // The empty group keeps the prefix as group 1, so the unit number stays at group 5 (groups 2-4
    // are the separator alternatives) even without a prefix list.
    String prefixPattern = "()"; // Lead to one group output.
    if (!CollectionUtils.isEmpty(kr.getUnitPrefixList())) {
      prefixPattern = createPatternFromAliasContainers(kr.getUnitPrefixList());
    }

    // Prefix from the unit prefix list, an optional separator or '#', then the unit number.
    PATTERN_TOKEN_2_UNIT_0 =
        Pattern.compile("^" + prefixPattern + "(([\\s-]?)|(\\s?-?#\\s?))" + unitNumberPattern + "$");

    // The empty group keeps the suffix as group 2 of the pattern below, which standardize reads.
    String suffixPattern = "()"; // Lead to one group output.
    if (!CollectionUtils.isEmpty(kr.getUnitSuffixList())) {
      suffixPattern = createPatternFromAliasContainers(kr.getUnitSuffixList());
    }

    // A number or ordinal, then an optional space, then a suffix; "3rd" followed by a listed
    // suffix gives group 1 = "3rd".
    PATTERN_TOKEN_2_UNIT_1 = Pattern
        .compile("^(" + PATTERN_UNIT_NUMBER_0 + "|" + PATTERN_UNIT_NUMBER_3 + ")\\s?" + suffixPattern + "$");

    return true;
  }

  /**
   * Standardize a raw unit name.
   * 
   * @param name the raw unit name
   * @param normalized whether name needs to be normalized
   * @return standardized and normalized UnitName
   */
  @Override
  public UnitName standardize(String name, boolean normalized) {
    // The prefix defaults to "" so one-token matches still pass a non-null prefix to composeUnit;
    // unitName stays null for a pure prefix.
    String unitName = null, unitPrefix = "", unitDesignator = "";

    // Name cannot be null, empty, or just space.
    if (StringUtils.isEmpty(name) || StringUtils.isBlank(name)) {
      return null;
    }

    // Normalize name if requested.
    String unit = name;
    if (normalized) {
      unit = cleanUp(name);
    }

    // lowercase
    String lowerStd;
    // With no locale set, lowercasing uses the JVM default locale.
    if (locale == null) {
      lowerStd = unit.toLowerCase(); // lowercase without locale
    } else {
      lowerStd = unit.toLowerCase(locale);
    }

    try {
      // isolate prefix
      Matcher matcher;
      // An exact whole-string hit only: "rear" is found, "rear 2" falls through to the patterns.
      if (Arrays.binarySearch(pure_prefix, lowerStd) >= 0) { // found it
        unitPrefix = lowerStd; // front, rear etc.
      } else {
        // Matching of 2 token syntax patterns goes first to avoid potential ambiguity.
        if ((matcher = PATTERN_TOKEN_2_UNIT_0.matcher(lowerStd)).matches()) {
          // Group 1 is the prefix and group 5 the unit number; a listed prefix followed by "#22"
          // gives unitName "22".
          unitPrefix = matcher.group(1); // prefix
          unitName = matcher.group(5); // unit

        } else if ((matcher = PATTERN_TOKEN_2_UNIT_1.matcher(lowerStd)).matches()) {
          // Reversed order here: group 1 is the number, group 2 the suffix, stored as the prefix.
          unitName = matcher.group(1);
          unitPrefix = matcher.group(2);
        } else if ((matcher = PATTERN_TOKEN_1_UNIT_0.matcher(lowerStd)).matches()) {
          unitName = matcher.group(1);
        } else if ((matcher = PATTERN_TOKEN_1_UNIT_1.matcher(lowerStd)).matches()) {
          unitName = matcher.group(1);
        } else if ((matcher = PATTERN_TOKEN_1_UNIT_2.matcher(lowerStd)).matches()) {
          unitName = matcher.group(1);
        } else if ((matcher = PATTERN_TOKEN_1_UNIT_3.matcher(lowerStd)).matches()) {
          unitName = matcher.group(1);
        } else if ((matcher = PATTERN_TOKEN_1_UNIT_4.matcher(lowerStd)).matches()) {
          unitName = matcher.group(1);
        } else if ((matcher = PATTERN_TOKEN_1_UNIT_5.matcher(lowerStd)).matches()) {
          unitName = matcher.group(1);
        } else if ((matcher = PATTERN_TOKEN_1_UNIT_6.matcher(lowerStd)).matches()) {
          unitName = matcher.group(1);
        } else if ((matcher = PATTERN_TOKEN_1_UNIT_7.matcher(lowerStd)).matches()) {
          unitName = matcher.group(1);
        } else if ((matcher = PATTERN_TOKEN_1_UNIT_8.matcher(lowerStd)).matches()) {
          unitName = matcher.group(1);
        } else {
          return null;
        }
      }
    } catch (IllegalStateException exp) {
      return null;
    } catch (IndexOutOfBoundsException exp) {
      return null;
    }

    // compose unit name
    return composeUnit(unit, unitName, unitPrefix);
  }

  /**
   * Replaces the prefix with its root form when the repository knows it; otherwise the prefix is
   * kept as matched.
   */
  protected UnitName composeUnit(String name, String unitName, String unitPrefix) {
    // Using knowledge root to replace prefix.
    RootAliasContainer containPrefix = knowledgeRepository.getUnitPrefixRoot(unitPrefix);
    if (containPrefix != null) {
      unitPrefix = containPrefix.getRoot();
    }
    return new UnitName(name, unitName, unitPrefix);
  }

}
