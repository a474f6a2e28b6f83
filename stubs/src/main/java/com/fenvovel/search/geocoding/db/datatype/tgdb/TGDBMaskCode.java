// Stand-in for the geocoding DB reader library (com.fenvovel.search.geocoding.db), which no registry serves:
// readers of the legacy compact address and admin-center tables over JDBC to PostgreSQL.
package com.fenvovel.search.geocoding.db.datatype.tgdb;

/** Bits of an admin center's mask value. */
public enum TGDBMaskCode {
    NORMAL(0),
    CAPITAL_OF_STATE(1),
    CAPITAL_OF_COUNTRY(2),
    CAPITAL_OF_COUNTY(4),
    SALVAGE_CITY_FROM_ADDR(16),
    SALVAGE_CITY_FROM_ADMIN(32),
    SALVAGE_LOCALITY_FROM_ADDR(64),
    SALVAGE_LOCALITY_FROM_ADMIN(128);

    private final int code;

    TGDBMaskCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** True when every bit of the code is set in the mask. */
    public static boolean contain(int mask, TGDBMaskCode code) {
        return code.code != 0 && (mask & code.code) == code.code;
    }
}
