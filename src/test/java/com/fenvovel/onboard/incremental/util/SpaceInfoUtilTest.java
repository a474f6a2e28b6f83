package com.fenvovel.onboard.incremental.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.fenvovel.onboard.incremental.IncrementalService.LayerType;

/**
 * The v1 and v2 instances read their spaces from incremental/old and incremental/new
 * space_info.properties; only the v2 file lists POI.USA_CA.
 */
public class SpaceInfoUtilTest {

    @Test
    public void eachVersionLooksUpItsOwnSpaces() {
        SpaceInfoUtil v1 = SpaceInfoUtil.getInstance();
        assertEquals("", v1.getSpaceCode(LayerType.POI, "USA_CA"));
        assertEquals("USA_CA", SpaceInfoUtil.getInstanceV2().getSpaceCode(LayerType.POI, "USA_CA"));
        assertEquals("", v1.getSpaceCode(LayerType.POI, "USA_CA"));
    }
}
