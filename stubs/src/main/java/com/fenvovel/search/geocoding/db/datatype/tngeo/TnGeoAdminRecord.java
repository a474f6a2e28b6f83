// Stand-in for the geocoding DB reader library (com.fenvovel.search.geocoding.db), which no registry serves:
// readers of the legacy compact address and admin-center tables over JDBC to PostgreSQL.
package com.fenvovel.search.geocoding.db.datatype.tngeo;

import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** One name of an admin area at a level, with its vendor key and relation. */
public class TnGeoAdminRecord {
    private TnGeoAdminLevel adminLevel;
    private TGDBAttributeName name;
    private String vendorKey;
    private Long relationID;
    private Set<Integer> pcAdminIndices = new LinkedHashSet<>();

    public TnGeoAdminRecord() {
    }

    public TnGeoAdminRecord(TnGeoAdminLevel adminLevel, TGDBAttributeName name) {
        this.adminLevel = adminLevel;
        this.name = name;
    }

    public TnGeoAdminLevel getAdminLevel() {
        return adminLevel;
    }

    public void setAdminLevel(TnGeoAdminLevel adminLevel) {
        this.adminLevel = adminLevel;
    }

    public TGDBAttributeName getName() {
        return name;
    }

    public void setName(TGDBAttributeName name) {
        this.name = name;
    }

    public String getVendorKey() {
        return vendorKey;
    }

    public void setVendorKey(String vendorKey) {
        this.vendorKey = vendorKey;
    }

    public Long getRelationID() {
        return relationID;
    }

    public void setRelationID(Long relationID) {
        this.relationID = relationID;
    }

    /** Indices of the postal-code admins this name belongs to; empty when not known. */
    public Set<Integer> getPcAdminIndices() {
        return pcAdminIndices;
    }

    public void setPcAdminIndices(Set<Integer> pcAdminIndices) {
        this.pcAdminIndices = pcAdminIndices;
    }
}
