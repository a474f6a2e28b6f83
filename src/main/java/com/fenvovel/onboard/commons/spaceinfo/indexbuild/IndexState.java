package com.fenvovel.onboard.commons.spaceinfo.indexbuild;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One state (province, subdivision) of an IndexCountry: its state code, the admin ids of the
 * state and its names.
 */
public class IndexState
{
    private String stateCode;
    private List<String> adminIdList = new ArrayList<>();
    private List<String> nameList = new ArrayList<>();

    public IndexState()
    {
    }

    /**
     * A state known by one admin id and one name; the name is also its state code.
     */
    public IndexState(String adminId, String name)
    {
        this.stateCode = name;
        this.adminIdList = new ArrayList<>(Arrays.asList(adminId));
        this.nameList = new ArrayList<>(Arrays.asList(name));
    }

    public String getStateCode()
    {
        return stateCode;
    }

    public void setStateCode(String stateCode)
    {
        this.stateCode = stateCode;
    }

    public List<String> getAdminIdList()
    {
        return adminIdList;
    }

    public void setAdminIdList(List<String> adminIdList)
    {
        this.adminIdList = adminIdList;
    }

    public List<String> getNameList()
    {
        return nameList;
    }

    public void setNameList(List<String> nameList)
    {
        this.nameList = nameList;
    }

    @Override
    public String toString()
    {
        return "IndexState [stateCode=" + stateCode + ", adminIdList=" + adminIdList + ", nameList=" + nameList + "]";
    }
}
