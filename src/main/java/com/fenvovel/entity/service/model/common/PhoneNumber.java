/*
 * A phone number split into country code, area code, prefix and local number, each kept as a
 * string, which preserves any leading zeros. The annotations bind the multi-word parts to
 * snake_case keys, while prefix uses its field name.
 */
package com.fenvovel.entity.service.model.common;

import com.google.gson.annotations.SerializedName;

public class PhoneNumber {
    @SerializedName("country_code")
    private String countryCode;

    @SerializedName("area_code")
    private String areaCode;

    private String prefix;

    @SerializedName("local_number")
    private String localNumber;

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getLocalNumber() {
        return localNumber;
    }

    public void setLocalNumber(String localNumber) {
        this.localNumber = localNumber;
    }
}
