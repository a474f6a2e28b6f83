/*
 * Counts per-detail values for one field and turns them into a report row. The detail-name set is
 * static and shared by every instance. add must register each name before getInfoMap is called.
 * Each instance then reports a cell for every registered name, whether it was filled or not.
 */
package com.fenvovel.onboard.commons.utils.report;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class AdminFieldInfo extends ExcelInfoItem{
    /**
     * TreeSet keeps the names sorted and drops duplicates; add rejects null or empty names.
     */
    private static Set<String> detailList = new TreeSet<String>();
    private String field;
    private Map<String,Integer> detailInfoMap = new HashMap<String,Integer>();

    public AdminFieldInfo(String field) {
        this.field = field;
    }

    public static void add(String detailStr) {
        if (StringUtils.isNotEmpty(detailStr))
            detailList.add(detailStr);
    }

    public void put(String detailStr, int value) {
        // Keys are lower-cased, so put("Foo",2) then put("foo",3) leaves foo=5.
        detailStr = detailStr.toLowerCase();
        if (detailInfoMap.containsKey(detailStr)) {
            int valueDetail = detailInfoMap.get(detailStr);
            detailInfoMap.put(detailStr, valueDetail + value);
        } else {
            detailInfoMap.put(detailStr, value);
        }
    }

    public String getField() {
        return field;
    }

    public Map<String, ExcelValue> getInfoMap() {
        Map<String, ExcelValue> outMap = new HashMap<String, ExcelValue>();
        for (String detailStr : detailList) {
            // The lookup ignores case, but the output key keeps the registered spelling; details
            // never put get the "-" placeholder.
            if (null != detailInfoMap.get(detailStr.toLowerCase())) {
                outMap.put(detailStr, new ExcelValue(detailInfoMap.get(detailStr.toLowerCase())));
            } else
                outMap.put(detailStr, new ExcelValue(ExcelInfoItem.INVALID_NUM_STRING));

        }
        return outMap;
    }

}
