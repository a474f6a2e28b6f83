/*
 * Lists admin levels, each pairing an index code such as L4_2 with a display name such as CITY_2.
 * The parse methods look up a level by either string, or by a main display name plus a sub-level
 * number. The getters split the codes into main and sub parts with regular expressions.
 */
package com.fenvovel.onboard.db.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public enum TgAdminLevel
{
    L1("L1", "COUNTRY"),
    L1_1("L1_1", "COUNTRY_1"),
    L2("L2", "STATE"),
    L2_1("L2_1", "STATE_1"),
    L3("L3", "COUNTY"),
    L3_1("L3_1", "COUNTY_1"),
    L4("L4", "CITY"),
    L4_1("L4_1", "CITY_1"),
    L4_2("L4_2", "CITY_2"),
    L4_3("L4_3", "CITY_3"),
    L4_4("L4_4", "CITY_4"),
    L4_50("L4_50", "CITY_50"),
    L4_60("L4_60", "CITY_60"),
    L5("L5", "LOCALITY"),
    L5_1("L5_1", "LOCALITY_1"),
    L5_2("L5_2", "LOCALITY_2"),
    L5_3("L5_3", "LOCALITY_3"),
    L5_4("L5_4", "LOCALITY_4"),
    L5_5("L5_5", "LOCALITY_5"),
    L5_60("L5_60", "LOCALITY_60"),
    L6("L6", "SUB_LOCALITY"),
    L6_1("L6_1", "SUB_LOCALITY_1"),
    L6_2("L6_2", "SUB_LOCALITY_2"),
    L7("L7", "NEIGHBOURHOOD"),
    L7_1("L7_1", "NEIGHBOURHOOD_1"),
    L10("L10", "GREATER_CITY");

    private static final Pattern MAIN_LEVEL = Pattern.compile("^L(\\d+).*$");
    /**
     * Captures only the leading letters, so an underscore ends the match: SUB_LOCALITY_1 gives SUB
     * and GREATER_CITY gives GREATER.
     */
    private static final Pattern MAIN_DISPLAY_LEVEL = Pattern.compile("^([a-zA-Z]*).*$");
    /**
     * Matches only codes with an underscore part; L4 does not match, so getSubLevel() gives 0 for
     * it.
     */
    private static final Pattern SUB_LEVEL = Pattern.compile("^L\\d+_(\\d+)$");
    private String indexLevel = "";
    private String displayLevel = "";

    TgAdminLevel(String indexLevel, String displayLevel)
    {
        this.indexLevel = indexLevel;
        this.displayLevel = displayLevel;
    }

    public String getIndexLevel()
    {
        return indexLevel;
    }

    public String getDisplayLevel()
    {
        return displayLevel;
    }

    /**
     * Case-insensitive match against either string, taking the first in declaration order: "l4_2"
     * and "city_2" both return L4_2. Blank or unknown input returns null.
     */
    public static TgAdminLevel parse(String level)
    {
        if (StringUtils.isNotBlank(level))
        {
            for (TgAdminLevel adminLevel : TgAdminLevel.values())
            {
                if (level.equalsIgnoreCase(adminLevel.indexLevel) || level.equalsIgnoreCase(adminLevel.displayLevel))
                {
                    return adminLevel;
                }
            }
        }
        return null;
    }

    /**
     * A blank subLevel stands for 0. Example: ("city", "2") gives L4_2, ("CITY", null) gives L4
     * and ("sub", "1") gives L6_1. A non-numeric subLevel throws NumberFormatException.
     */
    public static TgAdminLevel parse(String mainLevel, String subLevel)
    {
        int level = StringUtils.isBlank(subLevel) ? 0 : Integer.parseInt(subLevel);
        for (TgAdminLevel adminLevel : TgAdminLevel.values())
        {
            if (StringUtils.equalsIgnoreCase(mainLevel, adminLevel.getMainDisplayLevel()))
            {
                if (adminLevel.getSubLevel() == level)
                {
                    return adminLevel;
                }
            }
        }
        return null;
    }

    /**
     * Takes the digits after L: L4_50 gives 4 and L10 gives 10. A code that does not match gives
     * 0.
     */
    public int getMainIndexLevel()
    {
        if (StringUtils.isBlank(indexLevel))
        {
            return 0;
        }
        Matcher matcher = MAIN_LEVEL.matcher(indexLevel);
        if (matcher.matches())
        {
            return Integer.parseInt(matcher.group(1));
        }
        return 0;
    }

    public String getMainDisplayLevel()
    {
        if (StringUtils.isBlank(displayLevel))
        {
            return StringUtils.EMPTY;
        }
        Matcher matcher = MAIN_DISPLAY_LEVEL.matcher(displayLevel);
        if (matcher.matches())
        {
            return matcher.group(1);
        }
        return StringUtils.EMPTY;
    }

    /**
     * Returns the number after the underscore, for example 50 for L4_50, and 0 for a code without
     * one. A blank code gives Integer.MIN_VALUE, so it never equals the 0 that a blank subLevel
     * stands for.
     */
    public int getSubLevel()
    {
        if (StringUtils.isBlank(indexLevel))
        {
            return Integer.MIN_VALUE;
        }
        Matcher matcher = SUB_LEVEL.matcher(indexLevel);
        if (matcher.matches())
        {
            return Integer.parseInt(matcher.group(1));
        }
        return 0;
    }


}
