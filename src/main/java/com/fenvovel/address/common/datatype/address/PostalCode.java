/*
 * Holds a postal code as a NormalizeName body plus a sub part and an optional prefix string. It
 * supports copying, cloning, resetting and case-insensitive comparison by original name.
 */
package com.fenvovel.address.common.datatype.address;

import com.fenvovel.address.common.datatype.NormalizeName;

import org.apache.commons.lang.StringUtils;

public class PostalCode extends NormalizeName
{
    private  String subName = "";
    /**
     * Defaults to null, unlike subName; the three-argument constructor leaves it null.
     */
    private String prefixString = null;

    private PostalCode() {}

    public PostalCode(String body, String origName, String subName)
    {
        super(body, origName);
        this.subName = subName;
    }

    public PostalCode(String body, String origName, String subName, String prefixString)
    {
        super(body, origName);
        this.subName = subName;
        this.prefixString = prefixString;
    }

    public PostalCode(PostalCode code)
    {
        super(code);
        this.subName = code.subName;
        this.prefixString = code.prefixString;
    }

    @Override
    public void clean()
    {
        super.clean();
        subName = "";
    }

    public String getSubName()
    {
        return subName;
    }

    public void setSubName(String subName)
    {
        this.subName = subName;
    }

    public String getPrefixString() { return prefixString; }

    public void setPrefixString(String prefixString) {this.prefixString = prefixString;}

    /**
     * Compares only original names, ignoring case. Because this is an overload taking PostalCode,
     * calls made through Object, such as collection lookups, go to equals(Object) instead.
     */
    public boolean equals(PostalCode code)
    {
        return getOriginalName().equalsIgnoreCase(code.getOriginalName());
    }

    @Override
    public String toString()
    {
        return (getBody() + (StringUtils.isEmpty(subName)? "" : "-") + this.subName).trim();
    }

    @Override
    public Object clone() {
        PostalCode postalCode = new PostalCode();
        postalCode.setBody(this.getBody());
        postalCode.setOriginalName(this.getOriginalName());
        postalCode.setSubName(this.getSubName());
        postalCode.setPrefixString(this.getPrefixString());

        return postalCode;
    }
}
