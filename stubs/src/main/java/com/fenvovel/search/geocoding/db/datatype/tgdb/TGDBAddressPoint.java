// Stand-in for the geocoding DB reader library (com.fenvovel.search.geocoding.db), which no registry serves:
// readers of the legacy compact address and admin-center tables over JDBC to PostgreSQL.
package com.fenvovel.search.geocoding.db.datatype.tgdb;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;

import java.util.ArrayList;
import java.util.List;

/** A house number point of a street, with its navigation and display positions. */
public class TGDBAddressPoint {

    /** The house number text of the point and its language. */
    public static class PointUnit {
        private final String door;
        private final ACLanguage language;

        public PointUnit(String door, ACLanguage language) {
            this.door = door;
            this.language = language;
        }

        public String getDoor() {
            return door;
        }

        public ACLanguage getLanguage() {
            return language;
        }
    }

    private PointUnit pointUnit;
    private GeoCode navPoint;
    private GeoCode displayPoint;
    private TGDBSide side = TGDBSide.UNKNOWN;
    private List<TGDBTransName> transNames = new ArrayList<>();

    public TGDBAddressPoint(PointUnit pointUnit, GeoCode navPoint, GeoCode displayPoint, TGDBSide side) {
        this.pointUnit = pointUnit;
        this.navPoint = navPoint;
        this.displayPoint = displayPoint;
        this.side = side;
    }

    public PointUnit getPointUnit() {
        return pointUnit;
    }

    public GeoCode getNavPoint() {
        return navPoint;
    }

    public GeoCode getDisplayPoint() {
        return displayPoint;
    }

    public TGDBSide getSide() {
        return side;
    }

    public List<TGDBTransName> getTransNames() {
        return transNames;
    }
}
