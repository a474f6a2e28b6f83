// Stand-in for com.fenvovel.content.purge.GlobalIdUtil, the maker's content-purge library that
// tells which products' data hold a global place id; no registry serves it. This stand-in has no
// access to that registry of ids, so it names no product for any id.
package com.fenvovel.content.purge;

import java.util.ArrayList;
import java.util.List;

/** Global place id lookups. */
public final class GlobalIdUtil {

    private GlobalIdUtil() {
    }

    /**
     * The product keys whose data hold the given global id; empty when none is known.
     */
    public static List<String> getProduct(int globalId) {
        return new ArrayList<String>();
    }
}
