/*
 * Value object combining product, quarter, country and admin ID, used as the HashMap key in
 * AdminMapping. equals and hashCode both cover all four fields and treat a null field as equal
 * only to null. As a result, two keys built from the same four strings find the same map entry.
 */
package com.fenvovel.onboard.index.places.poi;

public class AdminMappingKey {

    private String product;
    private String quarter;
    private String country;
    private String adminId;

    public String getProduct() {
        return product;
    }

    /**
     * Changing any field after a key has been put into a hash map changes its hash, and the entry
     * can then no longer be found by that key.
     */
    public void setProduct(String product) {
        this.product = product;
    }

    public String getQuarter() {
        return quarter;
    }

    public void setQuarter(String quarter) {
        this.quarter = quarter;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getAdminId() {
        return adminId;
    }

    public void setAdminId(String adminId) {
        this.adminId = adminId;
    }

    public AdminMappingKey(String product, String quarter, String country, String adminId) {
        this.product = product;
        this.quarter = quarter;
        this.country = country;
        this.adminId = adminId;
    }

    /**
     * Folds the fields in the order adminId, country, product, quarter with multiplier 31, using 0
     * for a null field. Swapping two field values therefore usually changes the hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((adminId == null) ? 0 : adminId.hashCode());
        result = prime * result + ((country == null) ? 0 : country.hashCode());
        result = prime * result + ((product == null) ? 0 : product.hashCode());
        result = prime * result + ((quarter == null) ? 0 : quarter.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // An exact class match is used rather than instanceof, so an instance of a subclass never
        // equals a plain key.
        if (getClass() != obj.getClass())
            return false;
        AdminMappingKey other = (AdminMappingKey) obj;
        // Each field check returns false at the first mismatch, and null matches only null.
        if (adminId == null) {
            if (other.adminId != null)
                return false;
        } else if (!adminId.equals(other.adminId))
            return false;
        if (country == null) {
            if (other.country != null)
                return false;
        } else if (!country.equals(other.country))
            return false;
        if (product == null) {
            if (other.product != null)
                return false;
        } else if (!product.equals(other.product))
            return false;
        if (quarter == null) {
            if (other.quarter != null)
                return false;
        } else if (!quarter.equals(other.quarter))
            return false;
        return true;
    }
}
