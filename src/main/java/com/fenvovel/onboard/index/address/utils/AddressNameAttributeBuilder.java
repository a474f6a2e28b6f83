/*
 * Collects AddressNameAttribute tags from several kinds of source values into one
 * AddressNameAttribute and reports the combined int through value(). Each append overload compares
 * its argument with a few fixed constants and appends the matching tag; any other value, including
 * null, appends nothing. Seven of the eight overloads return the builder so calls can be chained,
 * and value() can be read at any point.
 */
package com.fenvovel.onboard.index.address.utils;

import com.fenvovel.onboard.commons.utils.AddressNameAttribute;
import com.fenvovel.onboard.db.model.TgAdminType;
import com.fenvovel.onboard.db.model.TgNameForm;
import com.fenvovel.onboard.db.model.TgNameType;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBNameType;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoLevel;

public class AddressNameAttributeBuilder {
  private AddressNameAttribute value;

  public AddressNameAttributeBuilder() {
    value = new AddressNameAttribute();
  }

  /**
   * Returns the result of the attribute's own append, not this builder, so a chain that uses this
   * overload ends here.
   */
  public AddressNameAttribute append(AddressNameAttribute.Tag tag) {
    return value.append(tag);
  }

  /**
   * This overload and the TgNameType one map the same three constants, AN, ON and RN, to the tags
   * of the same name.
   */
  public AddressNameAttributeBuilder append(final TGDBNameType type) {
    if (type == TGDBNameType.AN) {
      value.append(AddressNameAttribute.Tag.AN);
    } else if (type == TGDBNameType.ON) {
      value.append(AddressNameAttribute.Tag.ON);
    } else if (type == TGDBNameType.RN) {
      value.append(AddressNameAttribute.Tag.RN);
    }
    return this;
  }

  public AddressNameAttributeBuilder append(final TgNameType type) {
    if (type == TgNameType.AN) {
      value.append(AddressNameAttribute.Tag.AN);
    } else if (type == TgNameType.ON) {
      value.append(AddressNameAttribute.Tag.ON);
    } else if (type == TgNameType.RN) {
      value.append(AddressNameAttribute.Tag.RN);
    }
    return this;
  }

  /**
   * One value can't match both checks, so at most one tag is added per call; the
   * TGDBAttributeName.Form overload behaves the same way.
   */
  public AddressNameAttributeBuilder append(final TgNameForm form) {
    if (form == TgNameForm.ABBR) {
      value.append(AddressNameAttribute.Tag.ABBR);
    }
    if (form == TgNameForm.SYNO) {
      value.append(AddressNameAttribute.Tag.SYNO);
    }
    return this;
  }

  public AddressNameAttributeBuilder append(final TGDBAttributeName.Form form) {
    if (form == TGDBAttributeName.Form.ABBR) {
      value.append(AddressNameAttribute.Tag.ABBR);
    }
    if (form == TGDBAttributeName.Form.SYNO) {
      value.append(AddressNameAttribute.Tag.SYNO);
    }
    return this;
  }

  public AddressNameAttributeBuilder append(final TnGeoLevel level) {
    if (level == TnGeoLevel.POSTAL_AREA) {
      value.append(AddressNameAttribute.Tag.PA);
    }
    return this;
  }

  public AddressNameAttributeBuilder append(final TgAdminType type) {
    if (type == TgAdminType.POSTAL_CODE) {
      value.append(AddressNameAttribute.Tag.PA);
    }
    return this;
  }

  /**
   * Case is ignored, so "pa" and "PA" both add PA; "9" adds VK_9, and null or any other string
   * adds nothing.
   */
  public AddressNameAttributeBuilder append(final String name) {
    if ("KD".equalsIgnoreCase(name)) {
      value.append(AddressNameAttribute.Tag.KD);
    } else if ("KA".equalsIgnoreCase(name)) {
      value.append(AddressNameAttribute.Tag.KA);
    } else if ("9".equalsIgnoreCase(name)) {
      value.append(AddressNameAttribute.Tag.VK_9);
    } else if ("PA".equalsIgnoreCase(name)) {
      value.append(AddressNameAttribute.Tag.PA);
    }
    return this;
  }

  public int value() {
    return value.value();
  }
}
