/*
 * Checks that the singleton's knowledge version and its binary root agree: V2 maps to the
 * binary_V2 country folder under misc/knowledge-core.
 */
package com.fenvovel.search.knowledge.util;

import static org.junit.Assert.assertEquals;

import com.fenvovel.search.knowledge.datatype.KnowledgeVersion;

import org.junit.Test;

public class KnowledgeUtilTest {

    @Test
    public void theBinaryRootFollowsTheKnowledgeVersion() {
        KnowledgeUtil util = KnowledgeUtil.getInstance();
        // the shipped knowledge is the V2 binary
        assertEquals(KnowledgeVersion.V2, util.getKnowledgeVersion());
        assertEquals("misc/knowledge-core/binary_V2/country/", util.getBinaryRoot());
    }
}
