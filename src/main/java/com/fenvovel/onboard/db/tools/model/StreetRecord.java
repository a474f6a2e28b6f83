/*
 * Holds one converted street: its address list, door ranges, address points and cross streets.
 * Equality, hash code and toString use these four lists and ignore the language and coordinate
 * inherited from Record.
 */
package com.fenvovel.onboard.db.tools.model;

import java.util.List;

/**
 * St index record
 * One St record may contains not only one street name(TnAddress is a list)
 */
public class StreetRecord extends Record
{

    private List<TnAddress> TnAddressesList;

    private List<TnDoorRange> doorRangeList;

    private List<TnAddressPoint> tnAddressPointList;

    private List<TnXStreet> xstreetList;

    public List<TnAddress> getTnAddressesList()
    {
        return TnAddressesList;
    }

    public void setTnAddressesList(List<TnAddress> tnAddressesList)
    {
        TnAddressesList = tnAddressesList;
    }

    public List<TnDoorRange> getDoorRangeList()
    {
        return doorRangeList;
    }

    public void setDoorRangeList(List<TnDoorRange> doorRangeList)
    {
        this.doorRangeList = doorRangeList;
    }

    public List<TnAddressPoint> getTnAddressPointList()
    {
        return tnAddressPointList;
    }

    public void setTnAddressPointList(List<TnAddressPoint> tnAddressPointList)
    {
        this.tnAddressPointList = tnAddressPointList;
    }

    public List<TnXStreet> getXstreetList()
    {
        return xstreetList;
    }

    public void setXstreetList(List<TnXStreet> xstreetList)
    {
        this.xstreetList = xstreetList;
    }

    /**
     * Lists compare element by element in order, so equal content matches only when both sides
     * were sorted the same way. A null list equals only a null list, not an empty one.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof StreetRecord))
            return false;

        StreetRecord that = (StreetRecord) o;

        if (TnAddressesList != null ? !TnAddressesList.equals(that.TnAddressesList) : that.TnAddressesList != null)
            return false;
        if (doorRangeList != null ? !doorRangeList.equals(that.doorRangeList) : that.doorRangeList != null)
            return false;
        if (tnAddressPointList != null ? !tnAddressPointList.equals(that.tnAddressPointList) : that.tnAddressPointList != null)
            return false;
        return xstreetList != null ? xstreetList.equals(that.xstreetList) : that.xstreetList == null;
    }

    /**
     * Combines the same four fields as equals, multiplying by 31 at each step, with a null field
     * counting as 0, so equal records hash alike.
     */
    @Override
    public int hashCode()
    {
        int result = TnAddressesList != null ? TnAddressesList.hashCode() : 0;
        result = 31 * result + (doorRangeList != null ? doorRangeList.hashCode() : 0);
        result = 31 * result + (tnAddressPointList != null ? tnAddressPointList.hashCode() : 0);
        result = 31 * result + (xstreetList != null ? xstreetList.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "StreetRecord{" +
            "TnAddressesList=" + TnAddressesList +
            ", doorRangeList=" + doorRangeList +
            ", tnAddressPointList=" + tnAddressPointList +
            ", xstreetList=" + xstreetList +
            '}';
    }
}
