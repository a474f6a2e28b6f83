/*
 * Loads a hand-built area map into the IndexAreaUtil singleton: one static area whose US country
 * holds the states CA and NV. It then asks for the static areas twice, first narrowed to CA and
 * then with no country or state. The narrowed result must hold only CA, while the second call must
 * still see both states. The @After hook clears the map so this state does not reach other tests.
 */
package com.fenvovel.onboard.commons.spaceinfo.indexbuild;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.search.commons.types.IndexEdition;
import com.fenvovel.search.commons.types.Product;

/**
 * A generate call given a country and state codes returns only the areas of those states, and the
 * cached areas stay whole for the calls that follow.
 */
public class IndexAreaUtilTest {

    @After
    public void forgetTheAreas() {
        IndexAreaUtil.getInstance().setAreaMap(null);
    }

    @Test
    public void aStateCodeNarrowsTheStaticAreasAndLeavesTheCacheWhole() {
        IndexCountry us = new IndexCountry();
        us.setCountry(ACCountry.US);
        us.setCountryCode("USA");
        us.addIndexState(new IndexState("1", "CA"));
        us.addIndexState(new IndexState("2", "NV"));
        IndexArea area = new IndexArea();
        area.setIndexPath("poi/static");
        area.addIndexCountry(us);
        Map<IndexLayer, List<IndexArea>> map = new HashMap<>();
        map.put(IndexLayer.STATIC, new ArrayList<>(Arrays.asList(area)));
        IndexAreaUtil util = IndexAreaUtil.getInstance();
        util.setAreaMap(map);

        // Both calls pass the same first four arguments. The last three (edition, country, state
        // code) are what narrow the result to CA.
        List<IndexArea> filtered = util.generateStaticIndexAreas("", Product.DENALI, Region.NA, null,
                IndexEdition.STANDARD, ACCountry.US, "CA");
        assertEquals(1, filtered.size());
        assertEquals("[CA]", states(filtered.get(0)));
        // This runs after the narrowed call on purpose: if narrowing had cut NV out of the cached
        // area itself, this would give [CA].
        assertEquals("[CA, NV]", states(util.generateStaticIndexAreas("", Product.DENALI, Region.NA, null).get(0)));
    }

    private static String states(IndexArea area) {
        List<String> codes = new ArrayList<>();
        // Only the first country is read, since it is the only one this test adds.
        for (IndexState state : area.getIndexCountryList().get(0).getIndexStateList()) {
            codes.add(state.getStateCode());
        }
        return codes.toString();
    }
}
