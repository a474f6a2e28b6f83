/*
 * Checks that the base constructor of the mined-data reader copes with a country that has no
 * mining file, leaving an empty street map and a total of zero.
 */
package com.fenvovel.search.knowledge.mining.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.search.knowledge.mining.type.PrefixMiningResult;
import com.fenvovel.search.knowledge.mining.type.StreetMiningResult;

import java.io.IOException;

import org.junit.Test;

public class AbstractMinedDataReaderTest {

    /**
     * Every lookup is stubbed with null or false because only what the inherited constructor loads
     * is examined.
     */
    private static class Reader extends AbstractMinedDataReader {
        Reader(ACCountry country) throws IOException {
            super(country);
        }

        public StreetMiningResult getStreetMiningResult(String lowerCaseAlias) { return null; }

        public StreetPrefixMiningResult getStreetPrefixMiningResult(String alias) { return null; }

        public PrefixMiningResult getPrefixMiningResult(String lowerCaseAlias) { return null; }

        public boolean hasStreetPrefixMiningData() { return false; }
    }

    @Test
    public void aCountryWithoutAMiningFileGivesAnEmptyReader() throws IOException {
        // no USA_mining.ser is shipped
        Reader reader = new Reader(ACCountry.parseBasicCountry("USA"));
        // Both fields are read directly, which the test can do because it sits in the reader's
        // package.
        assertTrue(reader.typeStreetMap.isEmpty());
        assertEquals(0, reader.total);
    }
}
