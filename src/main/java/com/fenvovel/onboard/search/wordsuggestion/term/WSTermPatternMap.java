/*
 * Maps each tag to the ordered component list its term strings follow, held in one lazily created
 * instance. The first call to instance() creates and fills the map under the class lock, and later
 * calls return that same instance. getTermPattern returns null for any tag that init does not put.
 */
package com.fenvovel.onboard.search.wordsuggestion.term;

import com.fenvovel.onboard.commons.tag.Tag;

import java.util.HashMap;
import java.util.Map;

/**
 * WordSuggestTermPatternMap maintains a map includes about tagList and its related term pattern.
 *
 */
public class WSTermPatternMap {

    private static WSTermPatternMap instance = null;

    private Map<Tag, WSTermPattern> patternMap = new HashMap<Tag, WSTermPattern>();

    public static synchronized WSTermPatternMap instance() {
        if (null == instance) {
            instance = new WSTermPatternMap();
            // init runs before the instance is returned, so no caller of instance() gets an empty
            // map.
            instance.init();
        }
        return instance;
    }

    public WSTermPattern getTermPattern(Tag tag) {
        return patternMap.get(tag);
    }

    /**
     * The constructor is protected, so outside code gets the map through instance(). A directly
     * built object stays empty until init is called.
     */
    protected WSTermPatternMap() {
    }

    void init() {
        WSTermPattern pattern = null;

        pattern = new WSTermPattern();
        // Brand, street and city terms start with a 4-character geohash followed by the name, as
        // DictionaryBuilder writes them (local_<tag>=geohash4+name in its metainfo.properties).
        pattern.addTermComponent(WSTermComponent.GEOHASH4)
               .addTermComponent(WSTermComponent.NAME);
        patternMap.put(Tag.BRAND, pattern);

        // Each tag gets its own WSTermPattern object, so adding a component to one pattern leaves
        // the others unchanged.
        pattern = new WSTermPattern();
        pattern.addTermComponent(WSTermComponent.GEOHASH4)
               .addTermComponent(WSTermComponent.NAME);
        patternMap.put(Tag.STREET, pattern);

        pattern = new WSTermPattern();
        pattern.addTermComponent(WSTermComponent.GEOHASH4)
               .addTermComponent(WSTermComponent.NAME);
        patternMap.put(Tag.CITY, pattern);

        // Landmark, airport and top-city terms start with a word-count digit, followed by the
        // name, a 5-character geohash and a 1-character mask. For example, a 20-character two-word
        // term gives the name 20 - 1 - 5 - 1 = 13 characters.
        pattern = new WSTermPattern();
        pattern.addTermComponent(WSTermComponent.WORD_COUNT)
               .addTermComponent(WSTermComponent.NAME)
               .addTermComponent(WSTermComponent.GEOHASH5)
               .addTermComponent(WSTermComponent.MASK);
        patternMap.put(Tag.LANDMARK, pattern);

        pattern = new WSTermPattern();
        pattern.addTermComponent(WSTermComponent.WORD_COUNT)
               .addTermComponent(WSTermComponent.NAME)
               .addTermComponent(WSTermComponent.GEOHASH5)
               .addTermComponent(WSTermComponent.MASK);
        patternMap.put(Tag.AIRPORT, pattern);

        pattern = new WSTermPattern();
        pattern.addTermComponent(WSTermComponent.WORD_COUNT)
               .addTermComponent(WSTermComponent.NAME)
               .addTermComponent(WSTermComponent.GEOHASH5)
               .addTermComponent(WSTermComponent.MASK);
        patternMap.put(Tag.TOP_CITY, pattern);
    }
}
