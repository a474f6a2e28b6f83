/*
 * String constants naming the sources that can produce a parse, such as latlon, admin, maxent or
 * door_street. As plain strings they can be stored in any String field and compared with equals.
 */
package com.fenvovel.onebox.parser.datatypes;

public class ParserSource
{
    public static final String LATLON = "latlon";
    public static final String HUMAN = "human";
    public static final String ADMIN = "admin";
    public static final String MAXENT = "maxent";
    public static final String COSE = "cose";
    public static final String WHOLE_QUERY = "whole";
    public static final String XSTREET = "xstreet";
    public static final String SZM = "szm";
    public static final String DOOR_STREET = "door_street";
    public static final String POI_DOOR_STREET = "poi_door_street";
    public static final String BUS = "bus";
    public static final String POSTADMIN = "postadmin";
    public static final String POI_STREET = "poi_street";
}
