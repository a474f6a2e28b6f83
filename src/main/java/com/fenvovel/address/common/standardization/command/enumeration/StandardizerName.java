/*
 * Enumerates the standardizers by name. Each constant carries a string label that is passed to the
 * private constructor and read back through getName, and the classes below each expose their own
 * constant in a static STANDARDIZER_NAME field.
 */
package com.fenvovel.address.common.standardization.command.enumeration;

public enum StandardizerName {

    LOCALE("LOCALE"), // PRE LOCALE
    // ADMIN PRE
    CN_ADMIN("CN_ADMIN"),
    KR_ADMIN("KR_ADMIN"),
    TH_ADMIN("TH_ADMIN"),
    KR_ENG_ADMIN("KR_ENG_ADMIN"),
    COMMON_ADMIN("COMMON_ADMIN"), // common admin pre standardizer

    // POST
    TW_ADMIN_POST("TW_ADMIN_POST"),
    TW_ADMIN_PRE("TW_ADMIN_PRE"),
    KR_ADMIN_POST("KR_ADMIN_POST"),
    KR_ADMIN_PRE("KR_ADMIN_PRE"),
    KNOWLEDGE_BASED_DOOR_NUMBER("KNOWLEDGE_BASED_DOOR_NUMBER"),
    US_DOOR_NUMBER("US_DOOR_NUMBER"),

    // POSTAL CODE POST
    AD_POSTAL_CODE("AD_POSTAL_CODE"), // Andorra
    AR_POSTAL_CODE("AR_POSTAL_CODE"), // Argentina
    CA_POSTAL_CODE("CA_POSTAL_CODE"), // Canada
    CN_POSTAL_CODE("CN_POSTAL_CODE"), // China
    COMMON_POSTAL_CODE("COMMON_POSTAL_CODE"),
    CZ_POSTAL_CODE("CZ_POSTAL_CODE"), // Czech Republic
    FR_POSTAL_CODE("FR_POSTAL_CODE"), // France
    GB_POSTAL_CODE("GB_POSTAL_CODE"), // Britain
    GR_POSTAL_CODE("GR_POSTAL_CODE"), // Greece
    HR_POSTAL_CODE("HR_POSTAL_CODE"), // Croatia
    IM_POSTAL_CODE("IM_POSTAL_CODE"),
    LV_POSTAL_CODE("LV_POSTAL_CODE"), // Latvia
    MT_POSTAL_CODE("MT_POSTAL_CODE"),
    NL_POSTAL_CODE("NL_POSTAL_CODE"), // Netherlands
    PL_POSTAL_CODE("PL_POSTAL_CODE"), // Poland
    SE_POSTAL_CODE("SE_POSTAL_CODE"), // Sweden
    SI_POSTAL_CODE("SI_POSTAL_CODE"), // Slovenia
    SK_POSTAL_CODE("SK_POSTAL_CODE"), // Slovakia
    US_POSTAL_CODE("US_POSTAL_CODE"), // U.S.A

    // ROUTE POST
    CN_ROUTE_NUMBER("CN_ROUTE_NUMBER"),
    COMMON_ROUTE_NUMBER("COMMON_ROUTE_NUMBER"),

    COMMON_STATE("COMMON_STATE"),

    CN_STREET("CN_STREET"),

    // STREET PRE
    COMMON_STREET_POST("COMMON_STREET_POST"),
    COMMON_STREET("COMMON_STRET"),
    ES_STREET_PRE("ES_STREET_PRE"),
    FR_STREET_PRE("FR_STREET_PRE"),

    // STREET POST
    STREET_POST("STREET_POST"),
    TW_STREET("TW_STREET"),
    TW_STREET_POST("TW_STREET_POST"),
    KR_STREET("KR_STREET"),
    TH_STREET("TH_STREET"),

    COMMON_UNIT_NAME("COMMON_UNIT_NAME"),

    AE_STREET("AE_STREET");

    /**
     * Label returned by getName. It is not final, so setName can replace it after construction.
     */
    private String name;

    private StandardizerName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Enum constants are single shared instances, so a name set here replaces the label for every
     * part of the program that uses this constant until it is set again.
     */
    public void setName(String name) {
        this.name = name;
    }
}
