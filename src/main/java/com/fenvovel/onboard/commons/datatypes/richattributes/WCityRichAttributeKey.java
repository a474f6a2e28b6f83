/*
 * Associates each WCity rich attribute name with a code string and maps codes back to constants.
 */
package com.fenvovel.onboard.commons.datatypes.richattributes;

public enum WCityRichAttributeKey {
    OPENHOURS("%AI"),
    CREDITCARD("%BG"),
    AVERAGECOST("%CJ"),
    SUBCATID("%CK"),
    CHECKIN("%CL"),
    CHECKOUT("%CM"),
    CURRENCYCODE("%CO"),
    DISABLEDACCESS("%CP"),
    HOTELSERVICES("%CQ"),
    IMAGEFILE("%CR"),
    RATING("%CU"),
    TAKEAWAYAVAILABLE("%CW"),
    LONGDESC("%CS"),
    SHORTDESC("%CV"),
    NEIGHBORHOOD("%CT");

    private String value;

    WCityRichAttributeKey(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Case-sensitive exact match over the constants in declaration order, so "%cu" gives null
     * while "%CU" gives RATING; null or unknown codes give null.
     */
    public static WCityRichAttributeKey parse(String strValue) {
        for (WCityRichAttributeKey wCityRichAttributeKey : WCityRichAttributeKey.values()) {
            if (wCityRichAttributeKey.value.equals(strValue))
                return wCityRichAttributeKey;
        }
        return null;
    }

}
