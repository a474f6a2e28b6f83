package com.fenvovel.address.common.standardization.IM;

import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.standardization.ComponentStandardizer;
import com.fenvovel.search.knowledge.KnowledgeRepository;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class IMPostalCodeStandandizer extends ComponentStandardizer {

  /**
   * Stays null until initialize runs, so standardize must not be called before initialize.
   */
  public Pattern PATTERN_TOKEN_1_PS_0 = null;

  @Override
  public synchronized boolean initialize(KnowledgeRepository knowledgeRepo) {
    if (init) {
      return true;
    }
    super.initialize(knowledgeRepo);
    // A second initialize keeps the existing pattern; it is compiled only once per instance.
    if (PATTERN_TOKEN_1_PS_0 != null) {
      return true;
    }
    // The whole string must be IM, one or two digits, one or more separators, then exactly one
    // digit, optionally followed by two letters.
    PATTERN_TOKEN_1_PS_0 = Pattern.compile("^((IM\\d{1,2})([\\s-,]+)(\\d)(?:[A-Z]{2})?)$");
    return true;
  }

  @Override
  public PostalCode standardize(String raw, boolean isSourceNormalized) {
    // Null, empty or whitespace-only input gives null.
    if (StringUtils.isEmpty(raw) || StringUtils.isBlank(raw)) {
      return null;
    }

    String postalCode = "";
    // No sub-code is extracted; the result always carries an empty one.
    String subCode = "";

    if (isSourceNormalized) {
      raw = cleanUp(raw);
    }

    // Matching is done on the upper-cased copy, so a lowercase "im" prefix is accepted.
    String upper = raw.toUpperCase();

    try {
      Matcher matcher = PATTERN_TOKEN_1_PS_0.matcher(upper);
      if (!matcher.matches()) {
        return null;
      }
      // district code followed by the sector digit; separator and unit letters dropped
      postalCode = matcher.group(2) + matcher.group(4);
    } catch (IllegalStateException e) {
      return null;
    } catch (IndexOutOfBoundsException e) {
      return null;
    }

    // For example "im12 5" gives "IM125", while the raw value keeps its original case.
    return new PostalCode(raw, postalCode, subCode);
  }
}
