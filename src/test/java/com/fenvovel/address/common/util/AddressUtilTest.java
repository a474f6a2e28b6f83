/*
 * Checks three address helpers: the cartesian product of alternative spellings, splitting a street
 * from its door number, and cutting a street at a separator word.
 */
package com.fenvovel.address.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

import com.fenvovel.address.common.datatype.ACCountry;

public class AddressUtilTest {

    @Test
    public void theCartesianListOfOneListHoldsEachOfItsElements() {
        ArrayList<List<String>> lists = new ArrayList<List<String>>();
        // A single list of two alternatives yields two combinations with one element each.
        lists.add(new ArrayList<String>(Arrays.asList("1st", "first")));
        assertEquals(Arrays.asList(Arrays.asList("1st"), Arrays.asList("first")),
                CollectionCustomUtil.getCartesianList(lists));
    }

    @Test
    public void aStreetAndItsDoorAreSplitIntoTheirTerms() {
        List<String[]> split = StreetSpliterUtil.splitStreetDoor("main st 12", Locale.US, ACCountry.US);
        assertEquals(1, split.size());
        // The street words are joined without a space, and the door number comes back as a
        // separate term.
        assertArrayEquals(new String[] {"mainst", "12"}, split.get(0));
    }

    @Test
    public void aStreetSplitsAtASeparatorWrittenInAnotherCase() {
        // The separator is found regardless of case but written back in the list's spelling. Given
        // as the third argument, it ends the left part; given as the fourth, as below, it starts
        // the right part.
        List<String[]> split = StreetSpliterUtil.splitXStreet("Main STREET Oak", null,
                Collections.singletonList("street"), null);
        assertEquals(1, split.size());
        assertArrayEquals(new String[] {"Main street", " Oak"}, split.get(0));

        split = StreetSpliterUtil.splitXStreet("Oak AVE Pine", null, null, Collections.singletonList("ave"));
        assertEquals(1, split.size());
        assertArrayEquals(new String[] {"Oak ", "ave Pine"}, split.get(0));
    }
}
