package com.fenvovel.query.knowledge.address;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.entity.service.model.common.AddressLine;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.search.address.datatype.AddressType;

import org.junit.Test;

/**
 * Display text of an address: the template follows the address type (or the most specific part
 * present), parts are filled in or left out by the filter, and the separators of empty parts are
 * cleaned away. Templates come from misc/geocoder/display_template.xml.
 */
public class DisplayFormatterTest {

    private static DisplayElements address(String door, String street, String xStreet) {
        DisplayElements e = new DisplayElements();
        e.setDoorNum(door);
        e.setStreet(street);
        e.setxStreet(xStreet);
        e.setCity("Sunnyvale");
        e.setState("CA");
        e.setPostalCode("94085");
        e.setCountry("USA");
        return e;
    }

    private static List<String> display(DisplayElements e, DisplayFilter filter, AddressLine line, AddressType type) {
        // searched from the US, so the country is left out
        LocationContext user = new LocationContext();
        user.setAcCountry(ACCountry.US);
        return DisplayFormatter.getDisplayString(e, null, Locale.US, filter, line, user, type, null, null);
    }

    @Test
    public void oneLineTemplatesAndCleanup() {
        assertEquals(Arrays.asList("123 Main St, Sunnyvale, CA 94085"),
                display(address("123", "Main St", null), null, AddressLine.one, null));
        assertEquals(Arrays.asList("Main St & 1st Ave, Sunnyvale, CA 94085"),
                display(address(null, "Main St", "1st Ave"), null, AddressLine.one, null));
        // without a street the door and cross street go too
        assertEquals(Arrays.asList("Sunnyvale, CA 94085"),
                display(address("123", "Main St", null), DisplayFilter.builder().excludeStreet(), AddressLine.one, AddressType.STREET));
        assertEquals(Arrays.asList("Main St, Sunnyvale, CA"), display(address("123", "Main St", null),
                DisplayFilter.builder().excludeDoor().excludePostalCode(), AddressLine.one, AddressType.STREET));
    }

    @Test
    public void twoLines() {
        assertEquals(Arrays.asList("123 Main St", "Sunnyvale, CA 94085"),
                display(address("123", "Main St", null), null, AddressLine.two, AddressType.STREET));
    }
}
