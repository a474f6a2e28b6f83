/*
 * Names each administrative level with a lowercase description and the index types bound to it.
 * parse finds a level from either form, so "SUB_LOCALITY" and "sub_locality" both return
 * SUB_LOCALITY.
 */
package com.fenvovel.onboard.search.address.datatype;

import com.fenvovel.lucene.core.schema.AddressSchema;

/**
 * The enum of administration level with its description and the index types which are binded to the level
 * 
 */
@SuppressWarnings ("javadoc")
public enum AdminLevel
{
  // HAMLET and NEIGHBORHOOD pass an explicit null array, so their bound types are null rather than
  // an empty array.
  COUNTRY("country", AddressSchema.STR_TYPE_COUNTRY), STATE("state", AddressSchema.STR_TYPE_STATE), COUNTY("county", AddressSchema.STR_TYPE_COUNTY), CITY("city", AddressSchema.STR_TYPE_CITY,
      AddressSchema.STR_TYPE_SALVAGE_CITY), LOCALITY("locality", AddressSchema.STR_TYPE_LOCALITY, AddressSchema.STR_TYPE_SALVAGE_LOCALITY), SUB_LOCALITY("sub_locality",
          AddressSchema.STR_TYPE_KOR_OLD_ADDRESS), HAMLET("hamlet", (AddressSchema[]) null), NEIGHBORHOOD("neighborhood", (AddressSchema[]) null);

  String desc;

  AddressSchema bindedIndexTypes[];

  AdminLevel(String desc, AddressSchema... indexTypes)
  {
    this.desc = desc;
    this.bindedIndexTypes = indexTypes;
  }

  public String getDesc()
  {
    return this.desc;
  }

  // Returns the enum's own array, which may be null, so callers must check for null before
  // looping.
  public AddressSchema[] getBindedIndexTypes()
  {
    return this.bindedIndexTypes;
  }

  // Compares each level's name and then its description, ignoring case, and returns the first
  // match. It returns null when nothing matches, including for null input.
  public static AdminLevel parse(String value)
  {
    AdminLevel values[] = values();

    for (AdminLevel level : values) {
      if (level.name().equalsIgnoreCase(value)) {
        return level;
      }

      if (level.getDesc().equalsIgnoreCase(value)) {
        return level;
      }
    }

    return null;
  }
}
