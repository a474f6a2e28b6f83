/*
 * Holds shared separator strings for packing records, attributes and their values into flat text,
 * from record level down to name=value pairs. It also holds escape text that spells a comma or a
 * semicolon as its Unicode code point.
 */
package com.fenvovel.address.common.datatype;

public class Delimiter
{
    public static final String SubRecord = "|";
    public static final String Attribute = ";";
    public static final String SubAttr = "%";
    public static final String InternalAttrValue = ",";
    public static final String AttriNameValue = "=";
    public static final String TransSymbol = "\\";
    public static final String Tag = ":";
    public static final String CommaRep = "\\U+002C";
    public static final String semicolonRep = "\\U+003B";

    /**
     * delimiter0 and delimiter2 hold the same text as Attribute and SubRecord.
     */
    public static final String delimiter0 = ";";
    public static final String delimiter1 = "!";
    public static final String delimiter2 = "|";
    public static final String delimiter3 = "@";
}
