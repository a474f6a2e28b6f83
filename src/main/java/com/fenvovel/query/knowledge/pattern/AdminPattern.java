/*
 * An ordered list of admin tag types used as a map key, so hashCode and equals decide which
 * configured pattern a tag sequence matches. A null or empty list becomes the empty list; a
 * non-empty list is kept as passed.
 */
package com.fenvovel.query.knowledge.pattern;

import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.Tag.TagType;

import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class AdminPattern {
  private List<TagType> tagTypeList = Collections.emptyList();

  public List<TagType> getTagTypeList() {
    return tagTypeList;
  }

  public AdminPattern(List<TagType> tagTypeList) {
    if (CollectionUtils.isNotEmpty(tagTypeList)) {
      this.tagTypeList = tagTypeList;
    }
  }
  @Override
  public int hashCode() {
    int hash = 0;
    for (TagType tagType : tagTypeList) {
      // treat TOPCITY as CITY
      if (tagType == TagType.TOPCITY) {
        tagType = TagType.CITY;
      }
      // Same as hash = 32 * hash + ordinal, so order matters: ordinals 2 then 5 give 2, then 69.
      hash += 31 * hash + tagType.ordinal();
    }
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    AdminPattern another = (AdminPattern) obj;
    // The lists must have equal length, and Tag.sameType must hold at each position, compared in
    // order.
    if (another.getTagTypeList().size() == this.getTagTypeList().size()) {
      for (int i = 0; i < another.getTagTypeList().size(); i++) {
        if (!Tag.sameType(another.getTagTypeList().get(i), this.getTagTypeList().get(i))) {
          return false;
        }

      }
      return true;
    }

    return false;
  }

}
