/*
 * Gson-mapped admin area record holding its names, vendor key, admin type and level, and a set of
 * geohashes.
 */
package com.fenvovel.onboard.db.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TgAdmin
{
    private long id;
    /**
     * Starts as an empty list, so a record whose JSON has no name_gather key still returns a
     * non-null list.
     */
    @SerializedName("name_gather")
    private List<TgName> nameList = new ArrayList<>();
    @SerializedName(value = "vendorkey")
    private String vendorKey;

    /**
     * Read from the tngeolevel key; the level below has no annotation and is read under
     * adminLevel.
     */
    @SerializedName(value = "tngeolevel")
    private TgAdminType type;
    private TgAdminLevel adminLevel;

    private Set<String> geohashSet;

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public List<TgName> getNameList()
    {
        return nameList;
    }

    public void setNameList(List<TgName> nameList)
    {
        this.nameList = nameList;
    }

    public String getVendorKey()
    {
        return vendorKey;
    }

    public void setVendorKey(String vendorKey)
    {
        this.vendorKey = vendorKey;
    }

    public TgAdminType getType()
    {
        return type;
    }

    public void setType(TgAdminType type)
    {
        this.type = type;
    }

    public TgAdminLevel getAdminLevel()
    {
        return adminLevel;
    }

    public void setAdminLevel(TgAdminLevel adminLevel)
    {
        this.adminLevel = adminLevel;
    }

    public Set<String> getGeohashSet()
    {
        return geohashSet;
    }

    public void setGeohashSet(Set<String> geohashSet)
    {
        this.geohashSet = geohashSet;
    }


}
