/*
 * Pairs an Address with an optional list of SZM variant addresses; equality and hash code cover
 * both fields.
 */
package com.fenvovel.onboard.db.tools.model;

import java.util.List;

public class TnAddress
{

    private Address address;

    private List<Address> szmCaseList;

    public Address getAddress()
    {
        return address;
    }

    public void setAddress(Address address)
    {
        this.address = address;
    }

    public List<Address> getSzmCaseList()
    {
        return szmCaseList;
    }

    public void setSzmCaseList(List<Address> szmCaseList)
    {
        this.szmCaseList = szmCaseList;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof TnAddress))
            return false;

        TnAddress that = (TnAddress) o;

        // szmCaseList is null for addresses built outside Region.CN, and null matches only null.
        if (address != null ? !address.equals(that.address) : that.address != null)
            return false;
        return szmCaseList != null ? szmCaseList.equals(that.szmCaseList) : that.szmCaseList == null;
    }

    @Override
    public int hashCode()
    {
        int result = address != null ? address.hashCode() : 0;
        result = 31 * result + (szmCaseList != null ? szmCaseList.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "TnAddress{" +
            "address=" + address +
            ", szmCaseList=" + szmCaseList +
            '}';
    }
}
