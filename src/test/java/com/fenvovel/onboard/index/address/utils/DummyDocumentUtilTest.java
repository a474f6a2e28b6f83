package com.fenvovel.onboard.index.address.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenvovel.onboard.index.IndexRoot;

/**
 * The field-number job: DummyDocumentUtil's main reads the field numbers of the indexes of a root
 * and writes search/<REGION>/fields.properites. On the built root it gives for the static POI
 * layer the numbers that ship with the code, which the POI build fixed through its dummy document,
 * and the lines of the admin and street indexes that the root's index_tree.json names.
 */
public class DummyDocumentUtilTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesTheFieldNumbersOfTheBuiltPoiAdminAndStreetIndexes() throws Exception {
        File out = tmp.newFolder("out");
        IndexRoot.runMain(new ArrayList<String>(), DummyDocumentUtil.class.getName(), IndexRoot.get().getPath(),
                out.getPath());
        PropertiesConfiguration fields = new PropertiesConfiguration(new File(out, "search/NA/fields.properites"));
        String[] written = fields.getStringArray("static");
        String[] shipped = new PropertiesConfiguration(IndexRoot.resource("/search/NA/fields.properites")).getStringArray("static");
        assertEquals("ID/0", written[0]);
        assertArrayEquals(shipped, written);
        // the address lines of the root's admin/ and street/us/, under the keys the address builders
        // look up (layer; layer.<iso3>.<iso2> for an area of a country without states)
        assertEquals("id/0", fields.getStringArray("admin")[0]);
        assertTrue(Arrays.asList(fields.getStringArray("admin")).contains("city_eng/1"));
        assertEquals("id/0", fields.getStringArray("street.usa.us")[0]);
        assertTrue(Arrays.asList(fields.getStringArray("street.usa.us")).contains("street_eng/1"));
    }
}
