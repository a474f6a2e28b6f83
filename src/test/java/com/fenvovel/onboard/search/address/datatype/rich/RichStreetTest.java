package com.fenvovel.onboard.search.address.datatype.rich;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.fenvovel.onboard.index.address.street.RichName;

/**
 * A street's names are found by the language they were added with, as the index stores it
 * ("ENG").
 */
public class RichStreetTest {

    @Test
    public void namesAreFoundByTheLanguageTheyWereAddedWith() {
        RichName name = new RichName();
        name.setName("Castro St");
        name.setLanguage("ENG");
        RichStreet street = new RichStreet();
        street.addName(name);
        assertEquals(Arrays.asList(name), street.getNames("ENG"));
    }
}
