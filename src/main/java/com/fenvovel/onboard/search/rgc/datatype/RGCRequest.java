/*
 * Parameters of a reverse-geocoding request: the point to resolve, locale, search radius,
 * requested address level, address engine and an internal flag. equals and hashCode cover the
 * point, locale, radius, request type and engine, which lets the request serve as the
 * response-cache key. The internal flag and inherited ServiceRequest state are left out of both.
 */
package com.fenvovel.onboard.search.rgc.datatype;

import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.search.address.AddressEngine;
import com.fenvovel.search.commons.util.LanguageCode;

import java.util.Locale;

public class RGCRequest extends ServiceRequest {

    private double searchLat;
    private double searchLon;
    private Locale locale;
    /**
     * Defaults to 70 m; RGCStreetQueryBuildCommand raises anything under 150 to 150.
     */
    private double radius_in_meter = 70d;
    /**
     * Defaults to street level.
     */
    private RequestType requestType = RequestType.STREET;
    private AddressEngine addressEngine;
    private boolean internal;

    public enum RequestType {
        STREET, LOCALITY, CITY, ZIP, COUNTY, STATE, COUNTRY
    }

    /**
     * Passes null as the base request to the superclass constructor.
     */
    public RGCRequest() {
        this(null);
    }

    public RGCRequest(ServiceRequest req) {
        super(req);
    }

    public double getSearchLat() {
        return searchLat;
    }

    public void setSearchLat(double searchLat) {
        this.searchLat = searchLat;
    }

    public double getSearchLon() {
        return searchLon;
    }

    public void setSearchLon(double searchLon) {
        this.searchLon = searchLon;
    }

    /**
     * Returns null when no locale is set; otherwise returns the locale's language converted
     * through LanguageCode.
     */
    public String getLocaleLangugage() {
        if (locale == null) {
            return null;
        }
        return LanguageCode.getISO6392BLanguageCode(locale.getLanguage());
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    public RequestType getRequestType() {
        return requestType;
    }

    public void setRequestType(RequestType requestType) {
        this.requestType = requestType;
    }

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    public double getRadius_in_meter() {
        return radius_in_meter;
    }

    public void setRadius_in_meter(double radius_in_meter) {
        this.radius_in_meter = radius_in_meter;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((locale == null) ? 0 : locale.hashCode());
        long temp;
        temp = Double.doubleToLongBits(radius_in_meter);
        // Each double is folded by XOR of its high and low 32 bits, matching the bitwise
        // comparison in equals.
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + ((requestType == null) ? 0 : requestType.hashCode());
        temp = Double.doubleToLongBits(searchLat);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(searchLon);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        // Any field added here must also be compared in equals, or equal requests would miss each
        // other in the cache.
        result = prime * result + ((addressEngine == null) ? 0 : addressEngine.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so a subclass instance never equals a plain RGCRequest.
        if (getClass() != obj.getClass()) {
            return false;
        }
        RGCRequest other = (RGCRequest) obj;
        if (locale == null) {
            if (other.locale != null) {
                return false;
            }
        } else if (!locale.equals(other.locale)) {
            return false;
        }
        // Compares bit patterns, so 0.0 and -0.0 differ and NaN equals NaN, consistent with
        // hashCode.
        if (Double.doubleToLongBits(radius_in_meter) != Double
                .doubleToLongBits(other.radius_in_meter)) {
            return false;
        }
        if (requestType != other.requestType) {
            return false;
        }
        if (Double.doubleToLongBits(searchLat) != Double.doubleToLongBits(other.searchLat)) {
            return false;
        }
        if (Double.doubleToLongBits(searchLon) != Double.doubleToLongBits(other.searchLon)) {
            return false;
        }
        // The engine is compared by reference here, while hashCode uses its hashCode.
        if (addressEngine != other.addressEngine) {
            return false;
        }
        return true;
    }

    public AddressEngine getAddressEngine() {
        return addressEngine;
    }

    public void setAddressEngine(AddressEngine addressEngine) {
        this.addressEngine = addressEngine;
    }

    /**
     * Leaves out the engine and the internal flag.
     */
    @Override
    public String toString() {
        return "RGCRequest [searchLat=" + searchLat + ", searchLon=" + searchLon + ", locale="
                + locale + ", radius_in_meter=" + radius_in_meter + ", requestType=" + requestType
                + "]";
    }


}
