package com.fenvovel.onboard.search.address.datatype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

/**
 * Geocoded results that equals counts as the same must hash the same, so hash sets and maps find
 * one by the other.
 */
public class GeoCodedAddressTest {

    @Test
    public void aResultWithoutIdHashesAsTheEqualResultWithAnId() {
        GeoCodedAddress withoutId = street(null);
        GeoCodedAddress withId = street("S-101");
        assertTrue(withoutId.equals(withId));
        assertEquals(withoutId.hashCode(), withId.hashCode());
        assertTrue(new HashSet<>(Collections.singleton(withId)).contains(withoutId));
    }

    private static GeoCodedAddress street(String id) {
        GeoCodedAddress address = new GeoCodedAddress();
        address.setId(id);
        address.setAddressType(AddressType.STREET);
        address.setAddress(new StdAddress());
        return address;
    }
}
