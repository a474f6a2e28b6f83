package com.fenvovel.onboard.index.address.admin.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.index.address.admin.TopAdmin;

/**
 * Overloads take more admin names in the fixed order city, state, locality, county. isTopAdmin and
 * getTopAdmin accept the same argument lists.
 */
public interface TopAdminUtils {

    boolean isTopAdmin(GeoPoint point, ACCountry country, String city);

    boolean isTopAdmin(GeoPoint point, ACCountry country, String city, String state);

    boolean isTopAdmin(GeoPoint point, ACCountry country, String city, String state, String locality);

    boolean isTopAdmin(GeoPoint point, ACCountry country, String city, String state, String locality, String county);

    TopAdmin getTopAdmin(GeoPoint point, ACCountry country, String city);

    TopAdmin getTopAdmin(GeoPoint point, ACCountry country, String city, String state);

    TopAdmin getTopAdmin(GeoPoint point, ACCountry country, String city, String state, String locality);

    TopAdmin getTopAdmin(GeoPoint point, ACCountry country, String city, String state, String locality, String county);

}
