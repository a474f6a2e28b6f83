// Stand-in for the content naming service's key sets (com.fenvovel.content.dns), which no
// registry serves: the products, map spaces and data layers that a data release is named by.
package com.fenvovel.content.dns;

/** Names of products, spaces (regions) and layers of data releases. */
public final class GlobalNaming {

    private GlobalNaming() {
    }

    /** Products a release is built for. */
    public enum ProductKey {
        DENALI, FORD_GEN3, NEWBERRY, SCOUT, FENVOVEL, YANGZI, RHINE, FACTUAL
    }

    /** Map spaces (regions). */
    public enum SpaceKey {
        NA, EU, SA, ANZ, MEA, AF, CN, TR, IL, TW, KR, JP, IN, SEA
    }

    /** Data layers. */
    public enum LayerKey {
        ADDR, POI
    }
}
