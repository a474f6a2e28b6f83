package com.fenvovel.entity.bindings.android.embedded.util;

import java.util.ArrayList;
import java.util.List;

/**
 * common util class.
 *
 */
public class CommonUtil {
    /**
     * convert a list of string type number to integer.
     * @param strList
     * @return
     */
    public static List<Integer> toIntList(List<String> strList) {
        // Null in gives null out. A non-numeric or null element throws NumberFormatException, so
        // no partial list is ever returned.
        if (strList == null) {
            return null;
        }
        List<Integer> intList = new ArrayList<Integer>();
        for (String s : strList) {
            intList.add(Integer.parseInt(s));
        }
        return intList;
    }
}
