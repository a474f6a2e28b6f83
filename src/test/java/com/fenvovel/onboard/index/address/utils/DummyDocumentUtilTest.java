package com.fenvovel.onboard.index.address.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenvovel.onboard.index.IndexRoot;

/**
 * The field-number job: DummyDocumentUtil's main reads the field numbers of the indexes of a root
 * and writes search/<REGION>/fields.properites. On the built root it gives for the static POI
 * layer the numbers that ship with the code, which the POI build fixed through its dummy document.
 */
public class DummyDocumentUtilTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesTheFieldNumbersOfTheBuiltStaticPoiIndex() throws Exception {
        File out = tmp.newFolder("out");
        IndexRoot.runMain(new ArrayList<String>(), DummyDocumentUtil.class.getName(), IndexRoot.get().getPath(),
                out.getPath());
        String[] written = new PropertiesConfiguration(new File(out, "search/NA/fields.properites")).getStringArray("static");
        String[] shipped = new PropertiesConfiguration(IndexRoot.resource("/search/NA/fields.properites")).getStringArray("static");
        assertEquals("ID/0", written[0]);
        assertArrayEquals(shipped, written);
    }
}
