/*
 * Reorders and prunes a list of geocoded admin results, in place, against a dong name that is
 * compared with each entry's locality name. handleDongAddress first loads a region standardization
 * cache into a static field, using the first entry's country and language. groupResultList then
 * clusters entries so that those with equal state, then county, then city and locality names sit
 * next to each other, and it returns the state-plus-county clusters. filterResult uses those
 * clusters and the cache to keep only the matching entries in each cluster that has a standardized
 * locality match. sortAddressDong then moves exact locality-name matches to the front. Each step
 * relies on the list positions the one before it produced.
 */
package com.fenvovel.onboard.search.address.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class AddressDongHandleUtil
{
    /**
     * Single shared instance; the comparison cache lives in the static stdCache field, so all
     * callers share it.
     */
    private static AddressDongHandleUtil INSTANCE = new AddressDongHandleUtil();

    public static AddressDongHandleUtil getInstance()
    {
        return INSTANCE;
    }

    /**
     * admin levels to group by, from top to bottom
     */
    private static List<GroupLevel> groupLevelList = Arrays.asList(GroupLevel.STATE,
                                                                   GroupLevel.COUNTY,
                                                                   GroupLevel.CITY,
                                                                   GroupLevel.LOCALITY);

    /**
     * Set by init on each call whose first entry has an address; when that entry has none, the
     * value from an earlier call stays. compare treats a null cache as never matching.
     */
    private static RegionStdCache stdCache;

    /**
     * Mutates adminInfos in place, and a null or empty list is left untouched; the caller sees the
     * pruned and reordered list directly.
     */
    public <T extends AdminInfo> void handleDongAddress(String dongAddress, List<T> adminInfos)
    {
        if (CollectionUtils.isEmpty(adminInfos))
        {
            return;
        }
        // Only the first entry decides the country and language of the cache used for every
        // comparison in this call.
        init(adminInfos.get(0));
        List<RangeBean> rangeBeanList = groupResultList(adminInfos);
        filterResult(rangeBeanList, adminInfos, dongAddress);
        sortAddressDong(adminInfos, dongAddress);
    }

    /**
     * Each level's pass splits every range from the previous level into runs of equal name at that
     * level, so a run never crosses its parent range. Only the COUNTY runs are returned: entries
     * that share a state name and a county name. The CITY and LOCALITY passes still reorder
     * entries, but only inside those runs, so the returned ranges stay valid. Names compare
     * ignoring case, and a missing level yields an empty string, so entries lacking it form one
     * run.
     */
    private <T extends AdminInfo> List<RangeBean> groupResultList(List<T> adminInfos)
    {
        List<RangeBean> currentRangeBeans = new ArrayList<>();
        currentRangeBeans.add(new RangeBean(0, adminInfos.size() - 1));
        List<RangeBean> countyRangeBeanList = new ArrayList<>();
        for (GroupLevel level : groupLevelList)
        {
            List<RangeBean> rangeBeanList = new ArrayList<>();
            for (RangeBean rangeBean : currentRangeBeans)
            {
                int firstIndex = rangeBean.getFirstIndex();
                int lastIndex = rangeBean.getLastIndex();
                // i counts passes over this range. The first pass takes its label from firstIndex
                // itself; later passes take it from firstIndex + 1, because after a pass
                // firstIndex points at the last entry of the run just built.
                int i = 0;
                // move entries with the same admin name next to the label entry, one group per pass
                do
                {
                    int rangeFirstIndex = firstIndex;
                    String labelName;
                    if (i == 0)
                    {
                        labelName = getAdminName(adminInfos.get(firstIndex), level);
                    }
                    else
                    {
                        labelName = getAdminName(adminInfos.get(firstIndex + 1), level);
                        rangeFirstIndex = firstIndex + 1;
                    }
                    // On later passes the scan starts at the label entry, which matches itself and
                    // opens the run. Moving a match from j to firstIndex + 1 shifts the skipped
                    // entries right by one, so j + 1 still holds the next unvisited entry.
                    // Example, names [A,B,A,C] over 0..3: the first pass gives [A,A,B,C] and range
                    // (0,1), then (2,2) for B and (3,3) for C.
                    for (int j = firstIndex + 1; j <= lastIndex; j++)
                    {
                        T searchBean = adminInfos.get(j);
                        String name = getAdminName(searchBean, level);
                        if (name.equalsIgnoreCase(labelName))
                        {
                            adminInfos.remove(j);
                            adminInfos.add(firstIndex + 1, searchBean);
                            firstIndex++;
                        }
                    }
                    i++;
                    // The do-while records at least one range, so a one-entry range yields (first,
                    // first); the loop stops once the runs reach lastIndex.
                    rangeBeanList.add(new RangeBean(rangeFirstIndex, firstIndex));
                    if (level.equals(GroupLevel.COUNTY))
                    {
                        countyRangeBeanList.add(new RangeBean(rangeFirstIndex, firstIndex));
                    }
                }
                while (firstIndex < lastIndex);
            }
            currentRangeBeans = rangeBeanList;
        }
        return countyRangeBeanList;
    }

    /**
     * Within each county run, entries whose locality standardizes to the same admin as dongAddress
     * move to the run's start. If any matched, the rest of the run is set to null rather than
     * removed, so the index ranges of later runs stay valid. A run with no match is kept whole.
     */
    private <T extends AdminInfo> void filterResult(List<RangeBean> rangeBeanList, List<T> adminInfos, String dongAddress)
    {
        for (RangeBean rangeBean : rangeBeanList)
        {
            int firstIndex = rangeBean.getFirstIndex();
            boolean matched = false;
            for (int i = rangeBean.getFirstIndex(); i <= rangeBean.getLastIndex(); i++)
            {
                T ai = adminInfos.get(i);
                String name = getAdminName(ai, GroupLevel.LOCALITY);
                if (compare(name, dongAddress))
                {
                    adminInfos.remove(i);
                    adminInfos.add(firstIndex, ai);
                    firstIndex++;
                    matched = true;
                }
            }
            if (matched)
            {
                for (int i = rangeBean.getFirstIndex(); i <= rangeBean.getLastIndex(); i++)
                {
                    String name = getAdminName(adminInfos.get(i), GroupLevel.LOCALITY);
                    if (!compare(name, dongAddress))
                    {
                        adminInfos.set(i, null);
                    }
                }
            }
        }
        // Nulls are removed only after every run is processed. Each removal shifts later entries
        // left by one, hence the offset: nulls at [2,5] are removed at 2 and then at 4.
        List<Integer> removeIndexList = new ArrayList<>();
        for (int i = 0; i < adminInfos.size(); i++)
        {
            if (null == adminInfos.get(i))
            {
                removeIndexList.add(i);
            }
        }
        int removeIndex = 0;
        for (Integer index : removeIndexList)
        {
            adminInfos.remove(index - removeIndex);
            removeIndex++;
        }
    }

    /**
     * Moves entries whose raw locality name equals dongName, ignoring case, to the front, keeping
     * their current order. Unlike filterResult this needs no cache. Inserting at index, which is
     * at most i, leaves i + 1 as the next unvisited entry.
     */
    private <T extends AdminInfo> void sortAddressDong(List<T> adminInfos, String dongName)
    {
        int index = 0;
        for (int i = 0; i < adminInfos.size(); i++)
        {
            String sriName = getAdminName(adminInfos.get(i), GroupLevel.LOCALITY);
            T searchBean = adminInfos.get(i);
            if (sriName.equalsIgnoreCase(dongName))
            {
                adminInfos.remove(i);
                adminInfos.add(index, searchBean);
                index++;
            }
        }
    }

    /**
     * The manager is initialized for the entry's country before the region cache for that country
     * and language is fetched; an entry with no address leaves stdCache unchanged.
     */
    private <T extends AdminInfo> void init(T t)
    {
        GeoCodedAddress address = t.getAdminInfo();
        if (null != address)
        {
            ACCountry country = address.getAddress().getCountry();
            ACLanguage language = address.getAddress().getLanguage();
            StdCacheManager.initialize(Arrays.asList(country));
            stdCache = StdCacheManager.getRegionCache(country, language);
        }
    }

    /**
     * Standardizes both names through the cache and compares the string forms of the results,
     * ignoring case. With no cache it returns false, so filterResult then keeps every entry.
     */
    private boolean compare(String name1, String name2)
    {
        boolean isUsedCountyAsDong = false;
        if (stdCache != null)
        {
            Admin adminStd1 = stdCache.getStdAdmin(name1);
            Admin adminStd2 = stdCache.getStdAdmin(name2);
            if (adminStd1.toString().equalsIgnoreCase(adminStd2.toString()))
            {
                isUsedCountyAsDong = true;
            }
        }
        return isUsedCountyAsDong;
    }

    /**
     * Returns the original name at the requested level, or an empty string instead of null when
     * the entry has no address or lacks that level.
     */
    private <T extends AdminInfo> String getAdminName(T t, GroupLevel level)
    {
        GeoCodedAddress address = t.getAdminInfo();
        String name = "";
        if (null != address)
        {
            StdAddress stdAddress = address.getAddress();
            switch (level)
            {
                case STATE:
                    if (stdAddress.getState() != null)
                    {
                        name = stdAddress.getState().getOriginalName();
                    }
                    break;
                case COUNTY:
                    if (stdAddress.getCounty() != null)
                    {
                        name = stdAddress.getCounty().getOriginalName();
                    }
                    break;
                case CITY:
                    if (stdAddress.getCity() != null)
                    {
                        name = stdAddress.getCity().getOriginalName();
                    }
                    break;
                case LOCALITY:
                    if (stdAddress.getLocality() != null)
                    {
                        name = stdAddress.getLocality().getOriginalName();
                    }
                    break;
                default:
                    break;
            }
        }
        return name;
    }

    enum GroupLevel
    {
        STATE,
        COUNTY,
        CITY,
        LOCALITY
    }

    /**
     * Inclusive index range [firstIndex, lastIndex] into the admin list being grouped.
     */
    private static class RangeBean
    {
        private int firstIndex;
        private int lastIndex;

        public RangeBean(int firstIndex, int lastIndex)
        {
            this.firstIndex = firstIndex;
            this.lastIndex = lastIndex;
        }

        public int getFirstIndex()
        {
            return firstIndex;
        }

        public int getLastIndex()
        {
            return lastIndex;
        }
    }
}
