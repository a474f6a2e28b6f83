// Stand-in for the geocoding DB reader library (com.fenvovel.search.geocoding.db), which no registry serves:
// readers of the legacy compact address and admin-center tables over JDBC to PostgreSQL.
package com.fenvovel.search.geocoding.db.datatype.tngeo;

import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAddressPoint;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRange;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBPoint;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A row of a compact address table: a street with its house numbers and crossing streets. */
public class TnGeoAddressRecord extends TnGeoObject {
    private final List<TGDBAddressPoint> addressPointList = new ArrayList<>();
    private final List<TGDBDoorRange> doorRangeList = new ArrayList<>();
    private final Map<BigDecimal, Set<TGDBPoint>> intersectedPointsMap = new LinkedHashMap<>();
    private final List<TnGeoXStreetRecord> xStreetRecords = new ArrayList<>();

    public List<TGDBAddressPoint> getAddressPointList() {
        return addressPointList;
    }

    public List<TGDBDoorRange> getDoorRangeList() {
        return doorRangeList;
    }

    /** Crossing street id to the points where it crosses this street. */
    public Map<BigDecimal, Set<TGDBPoint>> getIntersectedPointsMap() {
        return intersectedPointsMap;
    }

    /** The same as getIntersectedPointsMap, keyed by int ids. */
    public Map<Integer, Set<TGDBPoint>> getIntersectedIdMap() {
        Map<Integer, Set<TGDBPoint>> map = new LinkedHashMap<>();
        for (Map.Entry<BigDecimal, Set<TGDBPoint>> e : intersectedPointsMap.entrySet()) {
            map.put(e.getKey().intValue(), e.getValue());
        }
        return map;
    }

    public List<TnGeoXStreetRecord> getxStreetRecords() {
        return xStreetRecords;
    }
}
