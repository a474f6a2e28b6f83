/*
 * Stores eight per-field statistics in a list indexed by InfoType ordinal, with -1 meaning unset.
 * The report writer gets them as one column per enum name. Unset entries show as "-" text and set
 * ones as numbers.
 */
package com.fenvovel.onboard.commons.utils.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 *  Record One Store Field Information
 *
 *
 */
public class FieldInfo extends ExcelInfoItem {
    enum InfoType {
        STORE_NUM,
        STORE_TOTAL_SIZE,
        STORE_MIN_LEN,
        STORE_AVG_LEN,
        STORE_MAX_LEN,
        
        TERM_NUM,
        TERM_HIT_MIN,
        TERM_HIT_MAX,
    }

    private String strFieldName = INVALID_FIELD;
    /**
     * After clear there is one slot per InfoType, indexed by enum ordinal, so reordering the
     * constants shifts where values are stored.
     */
    private List<Integer> listNum = null;

    public FieldInfo(String strFieldName) {
        // clear resets the name to the invalid marker, so it must run before the name is assigned.
        clear();
        this.strFieldName = strFieldName;
    }

    public String getStrFieldName() {
        return strFieldName;
    }

    public void clear() {
        listNum = new ArrayList<Integer>();
        for (int i = 0; i < InfoType.values().length; i++) {
            listNum.add(INVALID_NUM);
        }
        // Calling clear on a built object also makes isValid return false, and no method here sets
        // the name again.
        strFieldName = INVALID_FIELD;
    }

    public boolean isValid() {
        if (strFieldName.equals(INVALID_FIELD))
            return false;
        else
            return true;
    }

    /**
     * The Integer is unboxed to compare with the -1 sentinel, so a null argument throws
     * NullPointerException.
     */
    public static boolean isValidNum(Integer num) {
        if (num == INVALID_NUM)
            return false;
        else
            return true;
    }

    public boolean isValid(InfoType type) {
        return isValidNum(getNum(type));
    }

    public Integer getNum(InfoType type) {
        return listNum.get(type.ordinal());
    }

    public Object getNumObject(InfoType type) {
        // Returns the "-" text for an unset slot so the cell is written as text; otherwise returns
        // the boxed count.
        return (INVALID_NUM == listNum.get(type.ordinal())) ? INVALID_NUM_STRING : getNum(type);
    }

    public void setNum(InfoType type, int num) {
        listNum.set(type.ordinal(), num);
    }

    public FieldInfo mergeInfo(FieldInfo fi) {
        if (!strFieldName.equals(fi.strFieldName))
            return null;

        FieldInfo fieldInfo = new FieldInfo(strFieldName);
        for (InfoType type : InfoType.values()) {
            if (isValid(type) ^ !fi.isValid(type)) {
                return null;
            }
            fieldInfo.setNum(type, getNum(type) + fi.getNum(type) - INVALID_NUM);
        }
        return fieldInfo;
    }

    @Override
    public String getField() {
        return strFieldName;
    }

    @Override
    public Map<String, ExcelValue> getInfoMap() {
        Map<String,ExcelValue> outMap = new HashMap<String,ExcelValue>();
        for (InfoType type : InfoType.values()) {
            // Keys are the upper-case enum names, e.g. STORE_NUM.
            outMap.put(type.name(), new ExcelValue(getNumObject(type)));
        }
        return outMap;
    }

    @Override
    public String toString() {
        return "FieldInfo [strFieldName=" + strFieldName + ", listNum=" + listNum + "]";
    }

}
