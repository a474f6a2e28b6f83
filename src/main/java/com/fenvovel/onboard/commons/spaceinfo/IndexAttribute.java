/*
 * Constants for index tree configuration keys and separators, plus enums naming index versions,
 * index layers and base or delta index types. IndexVersion.parse and DEFAULT_VERSION agree on V1
 * as the fallback version.
 */
package com.fenvovel.onboard.commons.spaceinfo;

import java.util.Locale;

/**
 * The attributes for index
 */
public interface IndexAttribute {

    /**
     * Key definition
     */
    String KEY_SLASH = "/";

    String KEY_UNDERLINE = "_";

    String KEY_DOT = ".";

    String KEY_META = "meta";

    String KEY_POI = "poi";

    String KEY_ADDRESS = "address";

    String KEY_ADMIN = "admin";

    String KEY_LANDMARK = "landmark";

    String INDEX_TREE = "index.tree";

    String INDEX_TREE_VERSION_KEY = "VERSION";

    /**
     * Index version
     */
    enum IndexVersion {
        V0,
        V1,
        V2,
        V3,
        V4;

        /**
         * The id is upper-cased with Locale.ROOT, so "v3" matches V3. Labels are checked from V0
         * to V4, so an id holding both "V0" and "V2" gives V0. An id with no label gives V1, and a
         * null id throws NullPointerException at toUpperCase.
         */
        public static IndexVersion parse(String id) {
            id = id.toUpperCase(Locale.ROOT);
            if (id.contains("V0"))
                return V0;
            if (id.contains("V1"))
                return V1;
            if (id.contains("V2"))
                return V2;
            if (id.contains("V3"))
                return V3;
            if (id.contains("V4"))
                return V4;
            return V1;
        }
    }

    IndexVersion DEFAULT_VERSION = IndexVersion.V1;

    /**
     * IndexLayer
     */
    enum IndexLayer {
        STREET,
        DOOR,
        STATIC,
        VOLATILE,
        ADMIN,
        LANDMARK,
        POI,
        RICHZIP;

        /**
         * Parse IndexLayer from given id
         * 
         * @param id
         * @return
         */
        public static IndexLayer parse(String id) {
            // valueOf needs the exact upper-case constant name; an unknown name or a null id
            // throws, and that exception is swallowed so the result is null.
            try {
                return IndexLayer.valueOf(id);
            } catch (Exception e) {

            }
            return null;
        }
    }

    /**
     * IndexType
     */
    enum IndexType {
        BASE,
        DELTA
    }
}
