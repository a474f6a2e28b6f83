// Stand-in for the geocoding DB reader library (com.fenvovel.search.geocoding.db), which no registry serves:
// readers of the legacy compact address and admin-center tables over JDBC to PostgreSQL.
package com.fenvovel.search.geocoding.db.datatype.tngeo;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.postgis.Point;

/**
 * A row of a compact table: its ids, names, position, admin hierarchy (kept by admin level) and,
 * for areas, boundary rings (x longitude, y latitude).
 */
public class TnGeoObject {
    protected BigDecimal tngeoId;
    protected TnGeoCountry country;
    protected TnGeoAdminType adminType;
    protected TnGeoUpdateStatus status;
    protected List<TGDBAttributeName> officialNames = new ArrayList<>();
    protected List<TGDBAttributeName> alternativeNames = new ArrayList<>();
    protected double latitude;
    protected double longitude;
    protected int maskValue;
    protected int population;
    protected String postalCode;
    protected List<String> richPostalCodes = new ArrayList<>();
    protected List<String> richPostalCodesLat = new ArrayList<>();
    protected List<LinkedList<Point>> outerSegments = new ArrayList<>();
    protected List<LinkedList<Point>> innerSegments = new ArrayList<>();
    protected final Map<TnGeoAdminLevel, List<TnGeoAdminRecord>> admins = new EnumMap<>(TnGeoAdminLevel.class);

    /** The id as an int; ids beyond the int range are cut to their low bits. */
    public int getId() {
        return tngeoId == null ? 0 : tngeoId.intValue();
    }

    public BigDecimal getTngeoId() {
        return tngeoId;
    }

    public void setTngeoId(BigDecimal tngeoId) {
        this.tngeoId = tngeoId;
    }

    public TnGeoCountry getCountry() {
        return country;
    }

    public void setCountry(TnGeoCountry country) {
        this.country = country;
    }

    public TnGeoAdminType getAdminType() {
        return adminType;
    }

    public void setAdminType(TnGeoAdminType adminType) {
        this.adminType = adminType;
    }

    public TnGeoUpdateStatus getStatus() {
        return status;
    }

    public void setStatus(TnGeoUpdateStatus status) {
        this.status = status;
    }

    /** The first official name, else the first alternative one, else null. */
    public TGDBAttributeName getName() {
        if (!officialNames.isEmpty()) {
            return officialNames.get(0);
        }
        return alternativeNames.isEmpty() ? null : alternativeNames.get(0);
    }

    public void setName(TGDBAttributeName name) {
        officialNames.remove(name);
        officialNames.add(0, name);
    }

    public List<TGDBAttributeName> getOfficialNames() {
        return officialNames;
    }

    public void setOfficialNames(List<TGDBAttributeName> officialNames) {
        this.officialNames = officialNames;
    }

    public List<TGDBAttributeName> getAlternativeNames() {
        return alternativeNames;
    }

    public void setAlternativeNames(List<TGDBAttributeName> alternativeNames) {
        this.alternativeNames = alternativeNames;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public GeoCode getPoint() {
        return new GeoCode(latitude, longitude);
    }

    public int getMaskValue() {
        return maskValue;
    }

    public void setMaskValue(int maskValue) {
        this.maskValue = maskValue;
    }

    public int getPopulation() {
        return population;
    }

    public void setPopulation(int population) {
        this.population = population;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public List<String> getRichPostalCodes() {
        return richPostalCodes;
    }

    public List<String> getRichPostalCodesLat() {
        return richPostalCodesLat;
    }

    public List<LinkedList<Point>> getOuterSegments() {
        return outerSegments;
    }

    public List<LinkedList<Point>> getInnerSegments() {
        return innerSegments;
    }

    protected List<TnGeoAdminRecord> admin(TnGeoAdminLevel level) {
        return admins.computeIfAbsent(level, l -> new ArrayList<>());
    }

    public void setAdmin(TnGeoAdminLevel level, List<TnGeoAdminRecord> records) {
        admins.put(level, records == null ? new ArrayList<>() : records);
    }

    public void setAdminL1(List<TnGeoAdminRecord> records) {
        setAdmin(TnGeoAdminLevel.L1, records);
    }

    public void setAdminL2(List<TnGeoAdminRecord> records) {
        setAdmin(TnGeoAdminLevel.L2, records);
    }

    public List<TnGeoAdminRecord> getCountryNames() {
        return admin(TnGeoAdminLevel.L1);
    }

    public List<TnGeoAdminRecord> getStateNames() {
        return admin(TnGeoAdminLevel.L2);
    }

    public List<TnGeoAdminRecord> getCountyNames() {
        return admin(TnGeoAdminLevel.L3);
    }

    public List<TnGeoAdminRecord> getCityNames() {
        return admin(TnGeoAdminLevel.L4);
    }

    public List<TnGeoAdminRecord> getLocality() {
        return admin(TnGeoAdminLevel.L5);
    }

    public List<TnGeoAdminRecord> getSubLocality() {
        return admin(TnGeoAdminLevel.L6);
    }

    public List<TnGeoAdminRecord> getNeighbourhood() {
        return admin(TnGeoAdminLevel.L7);
    }
}
