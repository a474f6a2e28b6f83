/*
 * Scores and validates candidate role assignments for an address query. isValidCandidate turns
 * each ExtendSearchTerm into one Tag and checks any admin tags against AdminConstrain rules on a
 * merged list. It then requires the unmerged sequence to switch at most once between admin and
 * non-admin tags and to have zero order cost. The order cost follows the country's admin order
 * from AdminConstrain: under END_FRIST or ONLYEND the ranks must not fall along the list, and
 * otherwise they must not rise.
 */
package com.fenvovel.query.knowledge.address.multifield;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.query.knowledge.Tag;

import java.util.ArrayList;
import java.util.List;

public class AddressConstrain {
  /**
   * Ranks admin types 2, street 1 and brand 0; any other type stays -1 and is skipped by
   * getTagTypeOrderCost.
   */
  public static int getAddressTagTypeOrder(Tag.TagType type) {
    int order = -1;
    switch (type) {
      case LOCALITY:
      case CITY:
      case TOPCITY:
      case COUNTY:
      case STATE:
      case COUNTRY:
      case POSTALCODE:
        order = 2;
        break;
      case STREET:
        order = 1;
        break;
      case BRAND:
        order = 0;
        break;
    }
    return order;
  }

  /**
   * Admin types map to 0, and every other type, including street, brand and unknown, maps to 1.
   */
  public static int getAddressTagNormalizedType(Tag.TagType type) {
    int normalizedType = 1;
    switch (type) {
      case LOCALITY:
      case CITY:
      case TOPCITY:
      case COUNTY:
      case STATE:
      case COUNTRY:
      case POSTALCODE:
        normalizedType = 0;
        break;
    }
    return normalizedType;
  }

  /**
   * Sums absolute differences of adjacent normalized types, which counts admin/non-admin switches.
   * For example, STREET, CITY, STATE gives 1,0,0 and cost 1, while CITY, STREET, CITY costs 2.
   * Fewer than two tags cost 0.
   */
  public static int getTagNormalizedTypeCost(List<Tag> candidate, ACCountry country) {
    int score = 0;
    if (candidate.size() > 1) {
      List<Integer> orderSeqs = new ArrayList<>(candidate.size());
      for (Tag tag : candidate) {
        int taotype = getAddressTagNormalizedType(tag.getType());
        orderSeqs.add(taotype);
      }
      for (int i = 1; i < orderSeqs.size(); i++) {
        int diff = orderSeqs.get(i) - orderSeqs.get(i - 1);
        score += Math.abs(diff);
      }
    }

    return score;
  }

  public static int getTagTypeOrderCost(List<Tag> candidate, ACCountry country, String adminOrder) {
    AdminConstrain.AdminOrder adminOrderType = AdminConstrain.getAdminOrder(country, adminOrder);
    boolean endFirst = false;
    if (AdminConstrain.AdminOrder.END_FRIST == adminOrderType || AdminConstrain.AdminOrder.ONLYEND == adminOrderType) {
      endFirst = true;
    }

    // Under ONLYEND, unknown tags must form a leading run followed by at least one other tag.
    // Scanning from the end, [UNKNOWN, CITY] passes, while [CITY, UNKNOWN] or an all-unknown list
    // returns Integer.MAX_VALUE.
    if (AdminConstrain.AdminOrder.ONLYEND == adminOrderType) {
      int normalIndex = -1;
      int unknownIndex = -1;
      for (int i = candidate.size() - 1; i >= 0; --i) {
        if (candidate.get(i).isUnknown()) {
          //unknown tags are only valid in front of all other tags
          if (normalIndex == -1) {
            return Integer.MAX_VALUE;
          }
          unknownIndex = i;
        } else {
          normalIndex = i;
          if (unknownIndex != -1) {
            return Integer.MAX_VALUE;
          }
        }
      }
    }

    int score = 0;
    if (candidate.size() > 1) {
      List<Integer> orderSeqs = new ArrayList<Integer>(candidate.size());
      for (Tag tag : candidate) {
        int taotype = getAddressTagTypeOrder(tag.getType());
        if (taotype != -1) {
          orderSeqs.add(taotype);
        }
      }
      for (int i = 1; i < orderSeqs.size(); i++) {
        int diff = orderSeqs.get(i) - orderSeqs.get(i - 1);
        // Only moves against the required direction add cost. For example, CITY then STREET (2 to
        // 1) with endFirst adds 1, while STREET then CITY adds nothing.
        if ((endFirst && diff < 0) || (!endFirst && diff > 0)) {
          score += Math.abs(diff);
        }
      }
    }
    return score;
  }

  public static boolean isValidCandidate(List<ExtendSearchTerm> candidate, ACCountry country, String adminOrder) {
    // Each term becomes one tag, taken from the first flag set in the order city, locality, state,
    // zip, country, county, brand, street, unknown; a term with no flag set is dropped.
    List<Tag> tagCandidate = new ArrayList<>();
    for (ExtendSearchTerm term : candidate) {
      if (term.isCity()) {
        tagCandidate.add(new Tag(Tag.TagType.CITY, term.getTerm(), 0.0));
      } else if (term.isLocality()) {
        tagCandidate.add(new Tag(Tag.TagType.LOCALITY, term.getTerm(), 0.0));
      } else if (term.isState()) {
        tagCandidate.add(new Tag(Tag.TagType.STATE, term.getTerm(), 0.0));
      } else if (term.isZip()) {
        tagCandidate.add(new Tag(Tag.TagType.POSTALCODE, term.getTerm(), 0.0));
      } else if (term.isCountry()) {
        tagCandidate.add(new Tag(Tag.TagType.COUNTRY, term.getTerm(), 0.0));
      } else if (term.isCounty()) {
        tagCandidate.add(new Tag(Tag.TagType.COUNTY, term.getTerm(), 0.0));
      } else if (term.isBrand) {
        tagCandidate.add(new Tag(Tag.TagType.BRAND, term.getTerm(), 0.0));
      } else if (term.isStreet) {
        tagCandidate.add(new Tag(Tag.TagType.STREET, term.getTerm(), 0.0));
      } else if (term.isUnknown) {
        tagCandidate.add(new Tag(Tag.TagType.UNKNOWN, term.getTerm(), 0.0));
      }
    }
    //merge same type
    List<Tag> mergedCandidate = AdminCandidateGenerateHelper.mergeRole(tagCandidate);

    //just check when including some admin tag
    if (AdminCandidateGenerateHelper.adminRoleCount(mergedCandidate) > 0 &&
        !AdminConstrain.isValidTagList(mergedCandidate, country)) {
      return false;
    }

    // Both costs use the unmerged list, so every term's position counts, not just one per merged
    // role.
    int tagtypecost = AddressConstrain.getTagNormalizedTypeCost(tagCandidate, country);
    if (tagtypecost > 1) {
      return false;
    }
    int ordercost = AddressConstrain.getTagTypeOrderCost(tagCandidate, country, adminOrder);

    return ordercost == 0;
  }
}
