/*
 * Collects candidate crossing points and keeps only real crossings. Callers record through
 * putXPointsMap every street id that touches a point, keyed by the point's string form, and
 * through putStreetIdMap the way numbers of each street id. isSameStreet treats two ids as one
 * street when they are equal or share a way number. dedupxPoints and isXStreet use that rule to
 * merge each point's street list, and dedupxPoints drops points left with fewer than two distinct
 * streets. Way numbers must be recorded before dedupxPoints runs, or only identical ids merge.
 */
package com.fenvovel.onboard.index.address.creator;

import com.fenvovel.address.common.datatype.GeoCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * buffer class to store the xpoint places streetid mapping
 */
public class XPointsMap
{
    private Map<String/* xpoint1:xpoint2:xpoint3:.. */, List<Long/* xpoint streetid */>> xpointsMap = new HashMap<String, List<Long>>();
    /**
     * A street id can have several way numbers, and the list keeps repeats if the same pair is put
     * twice.
     */
    private Map<Long/* streetid */, List<Integer/* way number */>> streetIdMap = new HashMap<Long, List<Integer>>();

    public void putStreetIdMap(long streetId, int waynumber)
    {
        List<Integer> wayList = streetIdMap.get(streetId);
        if (wayList == null)
        {
            wayList = new ArrayList<Integer>();
            streetIdMap.put(streetId, wayList);
        }
        wayList.add(waynumber);
    }

    public void putXPointsMap(GeoCode point, long streetId)
    {
        // Points are matched by their toString output, so two GeoCode values share one key only
        // when they print identically.
        List<Long> idlist = xpointsMap.get(point.toString());
        if (idlist == null)
        {
            idlist = new ArrayList<Long>();
            xpointsMap.put(point.toString(), idlist);
        }
        idlist.add(streetId);
    }

    /**
     * Returns the live map, so a caller's edits change this buffer directly.
     */
    public Map<String, List<Long>> getXpointsMap()
    {
        return xpointsMap;
    }

    public Map<Long, List<Integer>> getStreetIdMap()
    {
        return streetIdMap;
    }

    /**
     * Applies the merge rule used by dedupxPoints without changing any state; true means at least
     * two streets remain that share no way number.
     */
    public boolean isXStreet(List<Long> streets)
    {
        if (streets.size() < 2)
        {
            return false;
        }
        List<Long> dedupStreets = new ArrayList<Long>();
        for (long streetId : streets)
        {
            boolean streetExist = false;
            for (long id : dedupStreets)
            {
                if (isSameStreet(id, streetId))
                {
                    streetExist = true;
                    break;
                }
            }
            if (streetExist == false)
            {
                dedupStreets.add(streetId);
            }
        }
        if (dedupStreets.size()>1)
            return true;
        return false;
    }

    /**
     * Ids missing from streetIdMap count as the same street only when they are equal. Example:
     * street 10 with ways [3, 5] and street 11 with [5] share way 5, so they are one street.
     */
    public boolean isSameStreet(long streetId1, long streetId2)
    {
        if (streetId1 == streetId2)
        {
            return true;
        }
        if (streetIdMap.containsKey(streetId1) && streetIdMap.containsKey(streetId2))
        {
            for (int way :streetIdMap.get(streetId1))
            {
                if (streetIdMap.get(streetId2).contains(way))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public void dedupxPoints()
    {
        // Loops over a copy of the keys because entries are removed or replaced inside the loop;
        // removing during iteration of the live keySet would throw
        // ConcurrentModificationException.
        Set<String> keys = new HashSet<String>(xpointsMap.keySet());
        for (String key : keys)
        {
            List<Long> streets = xpointsMap.get(key);
            if (streets.size() < 2)
            {
                xpointsMap.remove(key);
                continue;
            }
            List<Long> dedupStreets = new ArrayList<Long>();
            boolean changed = false;
            // Keeps the first id of each group in list order, comparing each id only with the ids
            // already kept. Example: in [10, 11, 12], where 10 and 11 share a way, the list
            // becomes [10, 12] and the point stays; [10, 11] alone becomes [10] and the point is
            // removed.
            for (long streetId : streets)
            {
                boolean streetExist = false;
                for (long id : dedupStreets)
                {
                    if (isSameStreet(id, streetId))
                    {
                        streetExist = true;
                        changed = true;
                        break;
                    }
                }
                if (streetExist == false)
                {
                    dedupStreets.add(streetId);
                }
            }
            // A list with nothing merged is left untouched, in its original object and order.
            if (changed == true)
            {
                if (dedupStreets.size() < 2)
                {// it's not crossing, we delete it
                    xpointsMap.remove(key);
                    continue;
                }
                else
                {// still valid, the streets is updated;
                    xpointsMap.put(key, dedupStreets);
                }
            }
        }

    }
}
