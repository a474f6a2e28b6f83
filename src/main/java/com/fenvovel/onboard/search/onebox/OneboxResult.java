package com.fenvovel.onboard.search.onebox;

import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.onebox.unifiedautosuggest.Features;
import com.fenvovel.onboard.search.address.commands.AdminInfo;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;

/**
 * Onebox result, either a POI or an address.
 *
 */
public class OneboxResult implements AdminInfo {

    private POI poi;

    private GeoCodedAddress address;
    
    private Features features;

    /**
     * Returns a POI.
     * 
     * @return Returns POI object if not null then it is a POI result
     */
    public POI getPoi() {
        return poi;
    }

    public void setPoi(POI poi) {
        this.poi = poi;
    }

    /**
     * Returns an address.
     * 
     * @return If poi is null then it is a address result
     */
    public GeoCodedAddress getAddress() {
        return address;
    }

    public void setAddress(GeoCodedAddress address) {
        this.address = address;
    }
    
    @Override
    public String toString() {
        // Requires poi or address to be non-null, and with both null this throws
        // NullPointerException. A POI wins over an address, and the address form adds "@" and its
        // location.
        return poi != null ? poi.toString() : address.toString() + "@" + address.getLocation();
    }

    public Features getFeatures() {
        return features;
    }

    public void setFeatures(Features features) {
        this.features = features;
    }

	@Override
	public GeoCodedAddress getAdminInfo() {
		// Only an address of type KOR_OLD_ADDRESS is exposed as admin info. Any other type, or a
		// null address, gives null.
		if(address != null && address.getAddressType() == AddressType.KOR_OLD_ADDRESS) {
			return address;
		} else {
			return null;
		}
	}
}
