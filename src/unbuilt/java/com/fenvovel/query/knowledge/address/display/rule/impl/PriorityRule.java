/*
 * Rewrites one address field (city, locality, county or street) with a name from the matching rich
 * address field, trying the given languages in order and stopping at the first that yields a name.
 * For each language, a non-empty tag priority list is tried first, and the name patterns are tried
 * only when that list is empty. If the chosen list finds nothing, the first official name in that
 * language is used. The field is left unchanged when its value is blank, the rich address or its
 * country is missing, or no language yields a name.
 */
package com.fenvovel.query.knowledge.address.display.rule.impl;

import com.fenvovel.onboard.commons.utils.AddressNameAttribute;
import com.fenvovel.onboard.commons.utils.AddressNameAttribute.Tag;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichField;
import com.fenvovel.query.knowledge.address.DisplayElements;
import com.fenvovel.query.knowledge.address.display.DisplayElementsHelper;
import com.fenvovel.query.knowledge.address.display.rule.RichAddressRelatedRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Picks the display name of a rich address field by tag priority or name patterns,
 * falling back to the official name.
 **/
public class PriorityRule extends RichAddressRelatedRule {

  /**
   * Tags in preference order; when non-empty it takes precedence and priorityPatterns is never
   * consulted.
   */
  private List<Tag> priority;
  /**
   * Name patterns in preference order; a name must match a whole pattern to count.
   */
  private List<Pattern> priorityPatterns;

  /**
   * @param field           field name of address.
   * @param priority        priority name.
   * @param priorityPattern priority name pattern.
   */
  public PriorityRule(String field, List<Tag> priority, List<Pattern> priorityPattern) {
    super(field);
    this.priority = priority;
    this.priorityPatterns = priorityPattern;
  }

  @Override
  public void doApplyRule(DisplayElements address, StdAddress stdAddress, RichAddress richAddress, List<String> languages) throws Exception {

    // if value is blank, do nothing.
    if (StringUtils.isBlank(DisplayElementsHelper.getValue(address, field))) {
      return;
    }
    // without a rich address or its country there is nothing to choose from
    if (null == richAddress) {
      return;
    }
    if (null == richAddress.getCountry()) {
      return;
    }

    RichField richField = null;
    // Only these four field names, compared ignoring case, map to a rich field; any other field
    // leaves the value unchanged.
    if (field.equalsIgnoreCase("city")) {
      richField = richAddress.getCity();
    } else if (field.equalsIgnoreCase("locality")) {
      richField = richAddress.getLocality();
    } else if (field.equalsIgnoreCase("county")) {
      richField = richAddress.getCounty();
    } else if (field.equalsIgnoreCase("street")) {
      richField = richAddress.getStreet();
    }

    if (null != richField) {
      // Languages are tried in the caller's order; if none yields a name the value stays as it
      // was.
      for (String language : languages) {
        String lanValue = getDisplayName(richField, language);
        if (StringUtils.isNotEmpty(lanValue)) {
          DisplayElementsHelper.setValue(address, field, lanValue);
          break;
        }
      }
    }

  }

  private String getDisplayName(RichField richField, String language) {

    String rt = null;
    // Match priority
    if (CollectionUtils.isNotEmpty(priority)) {
      // The first tag with any tagged name wins and its first name after sortCandidates is
      // returned; with priority [X, Y], a name tagged Y is used only if no name carries X.
      for (Tag tag : priority) {
        List<RichName> names = getName(richField, tag, language);
        if (CollectionUtils.isNotEmpty(names)) {
          return names.get(0).getName();
        }
      }
    } else if (CollectionUtils.isNotEmpty(priorityPatterns)) {
      for (Pattern pattern : priorityPatterns) {
        List<RichName> names = getName(richField, pattern, language);
        if (CollectionUtils.isNotEmpty(names)) {
          // This stable sort is by name alone, so the alphabetically smallest match is returned;
          // the ON/RN order from sortCandidates only decides between equal names.
          Collections.sort(names, new Comparator<RichName>() {
            @Override
            public int compare(RichName o1, RichName o2) {
              return o1.getName().compareTo(o2.getName());
            }
          });

          return names.get(0).getName();
        }
      }
    }

    // Match official name
    List<RichName> official = richField.getOfficialNames();
    // Reached when the active list found nothing; official names are filtered by language ignoring
    // case, and the result is null when none matches.
    rt = getName(official, language);

    return rt;
  }

  private List<RichName> getName(RichField richField, Tag tag, String language) {
    if (null == richField) {
      return null;
    }

    // Returns null when the language has no names, but an empty list when names exist and none
    // carries the tag; the caller treats both as no match.
    List<RichName> names = richField.getNames(language);
    if (CollectionUtils.isEmpty(names)) {
      return null;
    }

    List<RichName> candidates = new ArrayList<RichName>();
    for (RichName name : names) {
      if (name.isTag(tag)) {
        candidates.add(name);
      }
    }
    sortCandidates(candidates);
    return candidates;
  }

  private List<RichName> getName(RichField richField, Pattern tag, String language) {
    if (null == richField) {
      return null;
    }

    List<RichName> names = richField.getNames(language);
    if (CollectionUtils.isEmpty(names)) {
      return null;
    }

    List<RichName> rt = new ArrayList<RichName>();
    for (RichName name : names) {
      // matches() requires the whole name to match the pattern, not just a part of it.
      if (tag.matcher(name.getName()).matches()) {
        rt.add(name);
      }
    }
    sortCandidates(rt);
    return rt;
  }

  /**
   * Stable sort putting ON-tagged names first and RN-tagged next, others keeping their order;
   * [plain, RN, ON] becomes [ON, RN, plain], and a name tagged both ON and RN precedes one tagged
   * only ON.
   */
  private void sortCandidates(List<RichName> candidates) {
    Collections.sort(candidates, new Comparator<RichName>() {
      @Override
      public int compare(RichName o1, RichName o2) {

        boolean isOn1 = AddressNameAttribute.isTag(o1.getAttribute(), Tag.ON);
        boolean isOn2 = AddressNameAttribute.isTag(o2.getAttribute(), Tag.ON);

        if (isOn1 != isOn2) {
          if (isOn1) {
            return -1;
          } else if (isOn2) {
            return 1;
          }
        }
        boolean isRN1 = AddressNameAttribute.isTag(o1.getAttribute(), Tag.RN);
        boolean isRN2 = AddressNameAttribute.isTag(o2.getAttribute(), Tag.RN);
        if (isRN1 != isRN2) {
          if (isRN1) {
            return -1;
          } else if (isRN2) {
            return 1;
          }
        }
        return 0;
      }
    });
  }

  private String getName(List<RichName> names, String language) {
    if (CollectionUtils.isNotEmpty(names)) {
      for (RichName name : names) {
        if (name.getLanguage().equalsIgnoreCase(language)) {
          return name.getName();
        }
      }
    }
    return null;
  }

  /**
   * Equality and hash use the tag list, the pattern list and the field; Pattern compares by
   * identity, so rules built from separately compiled identical regexes are not equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    PriorityRule that = (PriorityRule) o;

    return new EqualsBuilder()
        .append(priority, that.priority)
        .append(priorityPatterns, that.priorityPatterns)
        .append(field, that.field)
        .isEquals();
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder(17, 37)
        .append(priority)
        .append(priorityPatterns)
        .append(field)
        .toHashCode();
  }

}
