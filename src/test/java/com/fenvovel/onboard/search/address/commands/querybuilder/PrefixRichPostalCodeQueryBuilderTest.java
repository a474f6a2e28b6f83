/*
 * Checks that buildTypeQuery emits one clause per rich zip code data source it is given. Both
 * sources give two clauses, and the plain source alone gives one. The region is set to NA first,
 * because Region is global state and the counts are only asserted for that region.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import static org.junit.Assert.assertEquals;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.AddressDataSource;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * The rich postal code types the query admits follow the request's rich zip code data sources.
 */
public class PrefixRichPostalCodeQueryBuilderTest {

    @Test
    public void typeQueryAdmitsTheRichPostalCodeTypesOfTheDataSources() throws Exception {
        Region.updateRegion("NA");
        PrefixRichPostalCodeQueryBuilder builder = new PrefixRichPostalCodeQueryBuilder();
        assertEquals(2, builder.buildTypeQuery(Arrays.asList(AddressDataSource.HERE_RICH_ZIPCODE,
                AddressDataSource.HERE_RICH_ZIPCODE_LAT)).clauses().size());
        assertEquals(1, builder.buildTypeQuery(Collections.singletonList(AddressDataSource.HERE_RICH_ZIPCODE)).clauses().size());
    }
}
