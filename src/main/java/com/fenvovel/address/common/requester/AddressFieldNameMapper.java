/*
 * Maps each query field a caller can name to the set of stored address attributes it is matched
 * against. The mapping is one static table, filled once at class load. Lookups only read the
 * table, so every caller gets the same set instances.
 */
package com.fenvovel.address.common.requester;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.AddressAttribute;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class AddressFieldNameMapper {
    /**
     * Keyed by query field. FIRST_LINE and SUB_SUITE have no entry, so they map to nothing.
     */
    private static final Map<QueryAttribute, Set<AddressAttribute>> DEFAULT_ATTRIBUTE_MAP = new HashMap<QueryAttribute, Set<AddressAttribute>>();

    static {
        DEFAULT_ATTRIBUTE_MAP.put(QueryAttribute.HOUSE_NUMBER, EnumSet.of(AddressAttribute.DOOR));
        // A city term is matched against every admin level from county down to neighborhood, not
        // only the city field.
        DEFAULT_ATTRIBUTE_MAP.put(QueryAttribute.CITY, EnumSet.of(AddressAttribute.COUNTY, AddressAttribute.CITY,
                AddressAttribute.LOCALITY, AddressAttribute.SUBLOCALITY, AddressAttribute.NEIGHBORHOOD));
        DEFAULT_ATTRIBUTE_MAP.put(QueryAttribute.STATE, EnumSet.of(AddressAttribute.STATE));
        DEFAULT_ATTRIBUTE_MAP.put(QueryAttribute.POSTAL_CODE, EnumSet.of(AddressAttribute.POSTAL_CODE));
        DEFAULT_ATTRIBUTE_MAP.put(QueryAttribute.COUNTY, EnumSet.of(AddressAttribute.COUNTY));
        DEFAULT_ATTRIBUTE_MAP.put(QueryAttribute.COUNTRY, EnumSet.of(AddressAttribute.COUNTRY));
        DEFAULT_ATTRIBUTE_MAP.put(QueryAttribute.ALL, EnumSet.allOf(AddressAttribute.class));
        DEFAULT_ATTRIBUTE_MAP.put(QueryAttribute.LAST_LINE, EnumSet.of(AddressAttribute.STATE, AddressAttribute.COUNTY,
                AddressAttribute.CITY, AddressAttribute.LOCALITY, AddressAttribute.SUBLOCALITY,
                AddressAttribute.NEIGHBORHOOD, AddressAttribute.POSTAL_CODE, AddressAttribute.COUNTRY));
        DEFAULT_ATTRIBUTE_MAP.put(QueryAttribute.STREET, EnumSet.of(AddressAttribute.STREET));
        // Cross streets are looked up in the same street attribute as the main street.
        DEFAULT_ATTRIBUTE_MAP.put(QueryAttribute.CROSS_STREET, EnumSet.of(AddressAttribute.STREET));
        DEFAULT_ATTRIBUTE_MAP.put(QueryAttribute.SUB_LOCALITY, EnumSet.of(AddressAttribute.NEIGHBORHOOD));

    }

    /**
     * Returns null for fields with no entry. Country is not consulted, so every country gets the
     * same table.
     */
    public static Set<AddressAttribute> getAttribute(QueryAttribute key, ACCountry country) {
        return DEFAULT_ATTRIBUTE_MAP.get(key);
    }

}
