/*
 * Holds one country in an index area, with its code, table prefix and list of states. enrich()
 * completes the data after loading: it fills in the ACCountry from the code when absent, then
 * merges in admin ids and full names from SpaceInfoUtil for each state it finds there.
 * IndexAreaFilter builds new IndexCountry values through the setters and addIndexState.
 */
package com.fenvovel.onboard.commons.spaceinfo.indexbuild;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.incremental.SpaceInfo;
import com.fenvovel.onboard.incremental.util.SpaceInfoUtil;
import com.fenvovel.onboard.index.utils.json.NotExpose;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class IndexCountry
{
    @NotExpose
    private ACCountry country;
    private String countryCode;
    @NotExpose
    private String dbTablePrefix;
    private List<IndexState> indexStateList = new ArrayList<>();
    
    public ACCountry getCountry()
    {
        return country;
    }
    
    public void setCountry(ACCountry country)
    {
        this.country = country;
    }
    
    public String getCountryCode()
    {
        return countryCode;
    }
    
    public void setCountryCode(String countryCode)
    {
        this.countryCode = countryCode;
    }
    
    public String getDbTablePrefix()
    {
        return dbTablePrefix;
    }
    
    public void setDbTablePrefix(String dbTablePrefix)
    {
        this.dbTablePrefix = dbTablePrefix;
    }
    
    public List<IndexState> getIndexStateList()
    {
        return indexStateList;
    }
    
    public void setIndexStateList(List<IndexState> indexStateList)
    {
        this.indexStateList = indexStateList;
    }
    
    /**
     * Recreates the list if setIndexStateList stored null, so adding never fails on a missing
     * list.
     */
    public void addIndexState(IndexState indexState)
    {
        if (indexStateList == null)
        {
            indexStateList = new ArrayList<>();
        }
        indexStateList.add(indexState);
    }
    
    /**
     * countryCode must be set whenever country is null, since the country is parsed from it here
     * before any state lookup.
     */
    public void enrich()
    {
        if (country == null)
        {
            country = ACCountry.parseBasicCountry(countryCode);
        }
        
        if (CollectionUtils.isEmpty(indexStateList))
        {
            return;
        }
        for (IndexState indexState : indexStateList)
        {
            // The lookup key is the country's ISO3 name plus the state code, and states without a
            // match keep their lists untouched.
            SpaceInfo spaceInfo = SpaceInfoUtil.getInstance().getSpaceInfoWithSpaceCode(country.getIso3Name(),
                    indexState.getStateCode());
            if (spaceInfo == null)
            {
                continue;
            }
            // Fresh lists keep the state's own values first, then the SpaceInfo values. For
            // example, admin ids [a] plus [b] give [a, b]. Duplicates are not removed, so calling
            // enrich a second time appends the SpaceInfo values again.
            List<String> adminIds = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(indexState.getAdminIdList()))
            {
                adminIds.addAll(indexState.getAdminIdList());
            }
            if (CollectionUtils.isNotEmpty(spaceInfo.getAdminIds()))
            {
                adminIds.addAll(spaceInfo.getAdminIds());
            }
            List<String> names = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(indexState.getNameList()))
            {
                names.addAll(indexState.getNameList());
            }
            if (CollectionUtils.isNotEmpty(spaceInfo.getFullNames()))
            {
                names.addAll(spaceInfo.getFullNames());
            }
            indexState.setAdminIdList(adminIds);
            indexState.setNameList(names);
        }
    }
    
}
