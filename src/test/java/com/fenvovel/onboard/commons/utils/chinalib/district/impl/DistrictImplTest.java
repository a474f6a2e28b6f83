package com.fenvovel.onboard.commons.utils.chinalib.district.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenvovel.onboard.commons.utils.chinalib.district.District;

import org.junit.Test;

/**
 * A district built from a line of the district file (code, name, full name, short name) keeps its
 * name and full name; the line has no pinyin.
 */
public class DistrictImplTest {

    private static void assertNames(String name, String fullName, District district) {
        assertEquals(name, district.getName());
        assertEquals(fullName, district.getFullName());
        assertNull(district.getNamePinyin());
        assertNull(district.getFullNamePinyin());
    }

    @Test
    public void aStateKeepsItsNameAndFullName() {
        assertNames("臺灣", "臺灣省", new State("710000", "臺灣", "臺灣省", "台"));
    }

    @Test
    public void aCountyKeepsItsNameAndFullName() {
        State state = new State("440000", "广东", "广东省", "粤");
        assertNames("广州", "广州市", new County("440100", "广州", "广州市", "穗", state));
    }

    @Test
    public void aCityKeepsItsNameAndFullName() {
        State state = new State("440000", "广东", "广东省", "粤");
        County county = new County("440100", "广州", "广州市", "穗", state);
        City city = new City("440106", "天河", "天河区", "天河", county);
        assertNames("天河", "天河区", city);
        assertEquals("广东-广州-天河", city.toString());
    }
}
