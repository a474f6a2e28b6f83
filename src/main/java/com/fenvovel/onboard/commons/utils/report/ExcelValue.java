/*
 * Holds one spreadsheet cell as either text or an int, tagged by DataType so readers know which
 * getter is meaningful.
 */
package com.fenvovel.onboard.commons.utils.report;

public class ExcelValue {
    private String  valueStr = "";
    private int valueNum = -1;
    private DataType dataType;
    enum DataType{
        INT,STRING
    }
    
    /**
     * A value that is neither String nor Integer leaves dataType null with the defaults "" and -1.
     */
    public ExcelValue(Object value){
        if(value instanceof String){
            this.valueStr = (String)value;
            dataType = DataType.STRING;
        }else if(value instanceof Integer){
            this.valueNum = (Integer)value;
            dataType = DataType.INT;
        }
    }

    public String getValueStr() {
        return valueStr;
    }

    public int getValueNum() {
        return valueNum;
    }
    
    public DataType getDataType() {
        return dataType;
    }
}
