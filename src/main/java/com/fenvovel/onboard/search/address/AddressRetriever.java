/*
 * Accessor contract for the parts of one address: state, county, city, locality, postal code,
 * street, door collections and geographic location, each returned as a rich or shared datatype.
 */
package com.fenvovel.onboard.search.address;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.index.address.v2.util.DoorCollection;
import com.fenvovel.onboard.search.address.datatype.rich.RichCity;
import com.fenvovel.onboard.search.address.datatype.rich.RichField;
import com.fenvovel.onboard.search.address.datatype.rich.RichState;
import com.fenvovel.onboard.search.address.datatype.rich.RichStreet;
import com.fenvovel.onboard.search.address.datatype.rich.RichZip;

import java.util.List;

public interface AddressRetriever {

	public RichState retrieveState();

	/**
	 * County and locality both use the generic RichField type rather than dedicated classes.
	 */
	public RichField retrieveCounty();

	public RichCity retrieveCity();

	public RichField retrieveLocality();

	public RichZip retrievePostalCode();

	public RichStreet retrieveStreet();

	public List<DoorCollection> retrieveDoors();

	public GeoCode retrieveLocation();
}
