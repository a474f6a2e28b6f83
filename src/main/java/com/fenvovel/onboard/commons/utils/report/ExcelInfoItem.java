/*
 * Base report row: a field name plus a map from column name to ExcelValue, which subclasses may
 * compute on demand by overriding getInfoMap. compare builds a new row holding the
 * column-by-column differences between two rows. setDefaultMapValue seeds this row with zeros so
 * it can stand in for a counterpart that has no data.
 */
package com.fenvovel.onboard.commons.utils.report;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ExcelInfoItem {
    /**
     * -1 marks a count that was never set, and "-" is the text shown in its place in a cell.
     */
    protected static int INVALID_NUM = -1;
    protected static String INVALID_FIELD = "invalid field";
    protected static String INVALID_NUM_STRING = "-";
    protected String field = "";
    protected Map<String, ExcelValue> infoMap = new HashMap<String, ExcelValue>();

    public ExcelInfoItem() {
    };

    public ExcelInfoItem(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }

    public Map<String, ExcelValue> getInfoMap() {
        return infoMap;
    }

    /**
     * the value of this info subtracts the value of othersInfoItem.
     * */
    public ExcelInfoItem compare(ExcelInfoItem othersInfoItem) {

        // Both maps are read through getInfoMap, so subclasses that override it contribute their
        // computed columns.
        ExcelInfoItem outEII = new ExcelInfoItem(this.getField());
        Map<String, ExcelValue> thisInfoMap = this.getInfoMap();
        Map<String, ExcelValue> othersInfoMap = othersInfoItem.getInfoMap();
        // merge two Map keys
        Set<String> mergeKeys = new HashSet<String>();
        mergeKeys.addAll(thisInfoMap.keySet());
        mergeKeys.addAll(othersInfoMap.keySet());

        for (String str : mergeKeys) {
            ExcelValue thisValue = thisInfoMap.get(str);
            ExcelValue othersValue = othersInfoMap.get(str);
            // Only columns present in both rows are kept; a column found on just one side is left
            // out of the result.
            if (null != thisValue && null != othersValue)
                outEII.getInfoMap().put(str, getStatus(thisValue, othersValue));
        }

        return outEII;
    }

    /**
     * the value of excelValue1 minus the value of excelValue2
     * */
    private ExcelValue getStatus(ExcelValue excelValue1, ExcelValue excelValue2) {
        ExcelValue outStr = null;
        // Cases: int minus int gives the difference (10 vs 4 gives 6); int vs text keeps this int;
        // text vs text keeps this text; text vs int gives the other value negated ("-" vs 4 gives
        // -4). If either dataType is null, no case matches and null is returned.
        if (excelValue1.getDataType() == ExcelValue.DataType.INT) {
            if (excelValue2.getDataType() == ExcelValue.DataType.INT) {
                outStr = new ExcelValue(excelValue1.getValueNum() - excelValue2.getValueNum());
            } else if (excelValue2.getDataType() == ExcelValue.DataType.STRING) {
                outStr = new ExcelValue(excelValue1.getValueNum());
            }
        } else if (excelValue1.getDataType() == ExcelValue.DataType.STRING) {
            if (excelValue2.getDataType() == ExcelValue.DataType.STRING) {
                outStr = new ExcelValue(excelValue1.getValueStr());
            } else if (excelValue2.getDataType() == ExcelValue.DataType.INT) {

                outStr = new ExcelValue(0 - excelValue2.getValueNum());
            }
        }
        return outStr;
    }

    public void setDefaultMapValue(ExcelInfoItem excelInfoItem) {
        Map<String, ExcelValue> sourceMap = excelInfoItem.getInfoMap();
        for (String sourceKey : sourceMap.keySet()) {
            ExcelValue value = sourceMap.get(sourceKey);
            // Int columns become 0 and text columns reuse the source ExcelValue, so comparing a
            // row against this one yields that row's own numbers unchanged.
            if (ExcelValue.DataType.INT == value.getDataType())
                this.infoMap.put(sourceKey, new ExcelValue(0));
            else if (ExcelValue.DataType.STRING == value.getDataType())
                this.infoMap.put(sourceKey, value);
        }
    }

}
