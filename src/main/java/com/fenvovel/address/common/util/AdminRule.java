/*
 * Holds the administrative-level mappings loaded for one country. These map output keys to sets of
 * vendor keys, vendor keys to geocoder address attributes, and geocoder attributes to output keys
 * and to an onboard-indexed flag. The display field keeps the format labels.
 */
package com.fenvovel.address.common.util;

import com.fenvovel.address.common.datatype.AddressAttribute;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class AdminRule {

    public HashMap<OutputKeys, HashSet<String>> outputKeysToVendorKeysMap = new HashMap<OutputKeys, HashSet<String>>();

    public HashMap<String, AddressAttribute> vendorKeysToTnGeocoderKeysMap = new HashMap<String, AddressAttribute>();

    public HashMap<AddressAttribute, Boolean> geocoderToOnboardIndexedFlagMap = new HashMap<AddressAttribute, Boolean>();
    
    /**
     * convert tn geocoder key to output keys
     */
    public Map<AddressAttribute, OutputKeys> tnGeoKeysToOutputKeysMap = new HashMap<AddressAttribute, AdminRule.OutputKeys>();
    
    public String [] display = null;

    public enum OutputKeys {
        Country,
        State,
        SubState,
        County,
        City,
        SubCity,
        LocalCity,
        Neighborhood,
        ZipCode
    }

}
