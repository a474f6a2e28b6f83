/*
 * Maps address schema field names onto a base type. City, locality and county fields, including
 * their salvage and hierarchy variants, collapse to the plain city, locality or county field. A
 * separate set tells whether a field is one of those variants. Both methods are lookups over
 * static tables built at class load.
 */
package com.fenvovel.query.knowledge.address.multifield;

import com.fenvovel.lucene.core.schema.AddressSchema;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class AddressTypeHelper {

  private static final List<String> CITY_SCHEMA_LIST =
      Arrays.asList(AddressSchema.STR_TYPE_CITY.getField(),
                    AddressSchema.STR_TYPE_SALVAGE_CITY.getField(),
                    AddressSchema.STR_TYPE_HIERARCHY_CITY.getField());

  private static final List<String> LOCALITY_SCHEMA_LIST =
      Arrays.asList(AddressSchema.STR_TYPE_LOCALITY.getField(),
                    AddressSchema.STR_TYPE_SALVAGE_LOCALITY.getField(),
                    AddressSchema.STR_TYPE_HIERARCHY_LOCALITY.getField());

  private static final List<String> COUNTY_SCHEMA_LIST =
      Arrays.asList(AddressSchema.STR_TYPE_COUNTY.getField(),
                    AddressSchema.STR_TYPE_HIERARCHY_COUNTY.getField());

  private static Set<String> HIERARCHY_ADMIN_TYPE_SET = new HashSet<>(Arrays.asList(
      AddressSchema.STR_TYPE_SALVAGE_CITY.getField(),
      AddressSchema.STR_TYPE_SALVAGE_LOCALITY.getField(),
      AddressSchema.STR_TYPE_HIERARCHY_CITY.getField(),
      AddressSchema.STR_TYPE_HIERARCHY_COUNTY.getField(),
      AddressSchema.STR_TYPE_HIERARCHY_LOCALITY.getField()));

  /**
   * Null or empty input, and any unlisted type, come back unchanged; e.g. the hierarchy city field
   * returns the plain city field.
   */
  public static String getSimpleAddressType(String type) {
    if (StringUtils.isEmpty(type)) {
      return type;
    }
    if (CITY_SCHEMA_LIST.contains(type)) {
      return AddressSchema.STR_TYPE_CITY.getField();
    }
    if (LOCALITY_SCHEMA_LIST.contains(type)) {
      return AddressSchema.STR_TYPE_LOCALITY.getField();
    }
    if (COUNTY_SCHEMA_LIST.contains(type)) {
      return AddressSchema.STR_TYPE_COUNTY.getField();
    }
    return type;
  }

  /**
   * A null or empty type counts as a hierarchy type; the plain city, locality and county fields
   * are not in the set and give false.
   */
  public static boolean isHierarchyAdminType(String type) {
    return StringUtils.isNotEmpty(type) ? HIERARCHY_ADMIN_TYPE_SET.contains(type) : true;
  }
}
