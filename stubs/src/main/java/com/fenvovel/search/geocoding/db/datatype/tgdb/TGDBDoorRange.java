// Stand-in for the geocoding DB reader library (com.fenvovel.search.geocoding.db), which no registry serves:
// readers of the legacy compact address and admin-center tables over JDBC to PostgreSQL.
package com.fenvovel.search.geocoding.db.datatype.tgdb;

import java.util.ArrayList;
import java.util.List;

/** The house number ranges of one link, with its shape and road type (RT) and sub type (RST). */
public class TGDBDoorRange {
    private final String rt;
    private final String rst;
    private final List<TGDBPoint> shapePoints = new ArrayList<>();
    private final List<TGDBDoorRangeUnit> doorRangeUnits = new ArrayList<>();

    public TGDBDoorRange(String rt, String rst) {
        this.rt = rt;
        this.rst = rst;
    }

    public String getRT() {
        return rt;
    }

    public String getRST() {
        return rst;
    }

    public List<TGDBPoint> getShapePoints() {
        return shapePoints;
    }

    public List<TGDBDoorRangeUnit> getDoorRangeUnits() {
        return doorRangeUnits;
    }
}
