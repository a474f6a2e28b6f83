/*
 * Declares paired lookups over a point, a country and admin names, where one form answers with a
 * boolean and the other returns a TopAdmin.
 */
package com.fenvovel.onboard.index.address.admin.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.index.address.admin.TopAdmin;

/**
 * Overloads take more admin names in the fixed order state, county, city, locality. isTopAdmin and
 * getTopAdmin accept the same argument lists.
 */
public interface TopAdminUtils {

    /**
     * The coarsest form names only the state, and each longer overload adds the next finer level.
     */
    boolean isTopAdmin(GeoPoint point, ACCountry country, String state);

    boolean isTopAdmin(GeoPoint point, ACCountry country, String state, String county);

    boolean isTopAdmin(GeoPoint point, ACCountry country, String state, String county, String city);

    boolean isTopAdmin(GeoPoint point, ACCountry country, String state, String county, String city, String locality);

    /**
     * The interface does not say what is returned when nothing matches, so implementations decide.
     */
    TopAdmin getTopAdmin(GeoPoint point, ACCountry country, String state);

    TopAdmin getTopAdmin(GeoPoint point, ACCountry country, String state, String county);

    TopAdmin getTopAdmin(GeoPoint point, ACCountry country, String state, String county, String city);

    TopAdmin getTopAdmin(GeoPoint point, ACCountry country, String state, String county, String city, String locality);

}
