/*
 * Accumulates a cluster of points. add records one uid under each of its group ids and sums its
 * coordinates, merge folds another cluster in and returns it to the pool, and the getters report
 * the average position. Instances are pooled: reset marks the sums with the Double.MIN_VALUE
 * sentinel that isValid rejects, and load zeroes them for reuse.
 */
package com.fenvovel.onboard.commons.utils.group;

import com.fenvovel.onboard.commons.utils.pool.DefaultPoolableStructure;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SourceGroupPoi extends DefaultPoolableStructure {

    private double sumLatitude;
    private double sumLongitude;
    private int count;
    private Map<Integer, List<String>> groups = new HashMap<Integer, List<String>>();

    protected SourceGroupPoi() {
        super();
        this.reset();
    }

    public boolean add(String uid, double latitude, double longitude, int[] groups) {
        // A group id listed twice gets the uid twice, but count rises only once per call. An empty
        // array changes nothing and returns false.
        if (groups.length > 0) {
            for (Integer i : groups) {
                List<String> list = this.groups.get(i);
                if (list == null) {
                    list = new LinkedList<String>();
                    this.groups.put(i, list);
                }
                list.add(uid);
            }
            ++count;
            sumLatitude += latitude;
            sumLongitude += longitude;
            return true;
        } else {
            return false;
        }
    }

    public void merge(SourceGroupPoi poi) {
        for (Map.Entry<Integer, List<String>> entry : poi.groups.entrySet()) {
            List<String> list = groups.get(entry.getKey());
            if (list == null) {
                // The other cluster's list object is taken over as is, not copied.
                groups.put(entry.getKey(), entry.getValue());
            } else {
                for (String obj : entry.getValue()) {
                    list.add(obj);
                }
            }
        }
        this.count += poi.count;
        this.sumLatitude += poi.sumLatitude;
        this.sumLongitude += poi.sumLongitude;
        // The argument goes back to the pool here, so the caller must not use it after merging.
        GroupPoiHelper.returnInstance(poi);
    }

    public double getLatitude() {
        if (count > 0) {
            return sumLatitude / (double)count;
        } else {
            // With no points added, the sentinel is returned instead of dividing by zero.
            return Double.MIN_VALUE;
        }
    }

    public double getLongitude() {
        if (count > 0) {
            return sumLongitude / (double)count;
        } else {
            return Double.MIN_VALUE;
        }
    }

    public Map<Integer, List<String>> getGroups() {
        // Only the map is copied; the lists inside are the same objects this instance keeps adding
        // to.
        Map<Integer, List<String>> map = new HashMap<Integer, List<String>>();
        map.putAll(groups);
        return map;
    }

    @Override
    public boolean isValid() {
        return sumLatitude != Double.MIN_VALUE && sumLongitude != Double.MIN_VALUE;
    }

    @Override
    public void load() {
        this.sumLongitude = 0.0e0d;
        this.sumLatitude  = 0.0e0d;
    }

    @Override
    public void release() {
        this.reset();
    }

    @Override
    public SourceGroupPoi clone() {
        SourceGroupPoi poi = (SourceGroupPoi) super.clone();
        poi.groups = new HashMap<Integer, List<String>>();
        poi.groups.putAll(groups);
        return poi;
    }

    private void reset() {
        sumLatitude = Double.MIN_VALUE;
        sumLongitude = Double.MIN_VALUE;
        count = 0;
        groups.clear();
    }

}
