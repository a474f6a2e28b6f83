/*
 * Holds one postal code term together with its list of geocoded centre points and its list of city
 * names; the constructor sets all three, and the getters only read them back.
 */
package com.fenvovel.query.knowledge.address.zipcode;

import com.fenvovel.address.common.datatype.GeoCode;

import java.util.LinkedList;
import java.util.List;

public class ZipCode {
    private String zipTerm;
    private List<GeoCode> zipCodeCenterList = new LinkedList<GeoCode>();
    private List<String> cityNameList = new LinkedList<String>();

    /**
     * The given lists are stored as references and replace the empty defaults, so a null argument
     * makes its getter return null.
     */
    public ZipCode(String zipTerm, List<GeoCode> zipCodeCenterList, List<String> cityNameList) {
        super();
        this.zipTerm = zipTerm;
        this.zipCodeCenterList = zipCodeCenterList;
        this.cityNameList = cityNameList;
    }

    public List<GeoCode> getZipCodeCenterList() {
        return zipCodeCenterList;
    }
    
    public List<String> getCityNameList() {
        return cityNameList;
    }

    public String getZipTerm() {
        return zipTerm;
    }

}
