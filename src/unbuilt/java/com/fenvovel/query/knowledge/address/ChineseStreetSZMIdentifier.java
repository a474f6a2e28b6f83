/*
 * Declares one boolean check over a query, an Address, an ACCountry and a GeoCode, decided by
 * implementations.
 */
package com.fenvovel.query.knowledge.address;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.datatypes.Address;

public interface ChineseStreetSZMIdentifier {

    boolean isExecatStreetSZM(String query, Address address, ACCountry country, GeoCode geoCode);
}
