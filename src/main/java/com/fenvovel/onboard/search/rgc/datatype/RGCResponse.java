/*
 * Holds one GeoCodedAddress as a response value; getAddress returns null until setAddress is
 * called.
 */
package com.fenvovel.onboard.search.rgc.datatype;

import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;

public class RGCResponse {
	private GeoCodedAddress address;

	public GeoCodedAddress getAddress() {
		return address;
	}

	public void setAddress(GeoCodedAddress address) {
		this.address = address;
	}

}
