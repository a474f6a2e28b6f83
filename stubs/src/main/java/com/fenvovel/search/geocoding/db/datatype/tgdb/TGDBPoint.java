// Stand-in for the geocoding DB reader library (com.fenvovel.search.geocoding.db), which no registry serves:
// readers of the legacy compact address and admin-center tables over JDBC to PostgreSQL.
package com.fenvovel.search.geocoding.db.datatype.tgdb;

import com.fenvovel.address.common.datatype.GeoCode;

import java.math.BigDecimal;

/** A numbered point of a shape (or an intersection), with the id of what it belongs to. */
public class TGDBPoint {
    private BigDecimal id;
    private int index;
    private double lat;
    private double lng;

    public TGDBPoint() {
    }

    public TGDBPoint(BigDecimal id, int index, double lat, double lng) {
        this.id = id;
        this.index = index;
        this.lat = lat;
        this.lng = lng;
    }

    public BigDecimal getId() {
        return id;
    }

    public void setId(BigDecimal id) {
        this.id = id;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    /** Longitude. */
    public double getX() {
        return lng;
    }

    /** Latitude. */
    public double getY() {
        return lat;
    }

    public GeoCode getPoint() {
        return new GeoCode(lat, lng);
    }
}
