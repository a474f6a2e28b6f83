/*
 * Checks a region's pattern list by planting an entry straight into the parser singleton's private
 * map through reflection and reading it back through getPatternList. The singleton is shared by
 * the whole JVM, so the entry is taken out again in finally, whether or not the asserts pass.
 */
package com.fenvovel.onboard.commons.searchpattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/**
 * The pattern list of a region: the patterns configured for it, an empty list for an unknown one.
 */
public class PatternConfigParserTest {

    @Test
    @SuppressWarnings("unchecked")
    public void patternListOfAConfiguredRegionHoldsItsPatterns() throws Exception {
        PatternConfigParser parser = PatternConfigParser.getInstance();
        // The field is found by name, so renaming it in PatternConfigParser makes this throw
        // NoSuchFieldException.
        Field field = PatternConfigParser.class.getDeclaredField("configMapByRegionAndProduct");
        field.setAccessible(true);
        // Field.get hands back the parser's own map object, so the put below changes what
        // getPatternList reads.
        Map<String, PatternConfigMap> maps = (Map<String, PatternConfigMap>) field.get(parser);
        PatternConfigMap cfgMap = new PatternConfigMap();
        SearchPattern pattern = SearchPattern.fromTagString("street+city");
        cfgMap.addPattern(pattern);
        maps.put("TESTREGION", cfgMap);
        try {
            assertEquals(Collections.singletonList(pattern), parser.getPatternList("TESTREGION"));
            // An unknown region gives an empty list, not null.
            assertTrue(parser.getPatternList("NOSUCHREGION").isEmpty());
        } finally {
            maps.remove("TESTREGION");
        }
    }
}
