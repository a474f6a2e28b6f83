/*
 * Holds a phone number either as four separate parts or as one unsplit string, through plain get
 * and set pairs with no checks, so any field may be null and nothing in the class keeps the parts
 * and the raw string in step.
 */
package com.fenvovel.onboard.commons.datatypes;

/**
 * A phone number of a POI split into its parts (see PoiAttrUtil.getEncodedPhone for the encoding).
 * Raw data holds a number that was not split.
 */
public class EncodedPhone
{
    private String prefix;
    private String countryCode;
    private String areaCode;
    private String localNumber;
    private String rawData;

    public String getPrefix()
    {
        return prefix;
    }

    public void setPrefix(String prefix)
    {
        this.prefix = prefix;
    }

    public String getCountryCode()
    {
        return countryCode;
    }

    public void setCountryCode(String countryCode)
    {
        this.countryCode = countryCode;
    }

    public String getAreaCode()
    {
        return areaCode;
    }

    public void setAreaCode(String areaCode)
    {
        this.areaCode = areaCode;
    }

    public String getLocalNumber()
    {
        return localNumber;
    }

    public void setLocalNumber(String localNumber)
    {
        this.localNumber = localNumber;
    }

    public String getRawData()
    {
        return rawData;
    }

    /**
     * Stores the string as given, with no trimming or format check, and leaves the four part
     * fields untouched.
     */
    public void setRawData(String rawData)
    {
        this.rawData = rawData;
    }

    @Override
    public String toString()
    {
        // Prints every field, a null one as the text null, so the output shows which form was
        // filled in.
        return "EncodedPhone [prefix=" + prefix + ", countryCode=" + countryCode + ", areaCode=" + areaCode
                + ", localNumber=" + localNumber + ", rawData=" + rawData + "]";
    }
}
