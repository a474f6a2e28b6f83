package com.fenvovel.onboard.commons.utils.chinalib.helper;

/**
 * Variants of Chinese street names: without a leading direction ("东中山路" gives "中山路"),
 * without the direction before the street type or at the end ("中山东路" and "中山路东" give
 * "中山路"), and the street name taken out of a longer address ("海淀区中关村大街27号" gives
 * "中关村大街"). A text that has none of these is returned as it is.
 */
public class CreatorStreetHelper
{
    /**
     * Longer directions first, so "东南" is removed whole.
     */
    private static final String[] DIRECTIONS = {"东南", "东北", "西南", "西北", "东", "西", "南", "北", "中"};

    /**
     * Street types, longer ones first.
     */
    private static final String[] STREET_TYPES = {"大道", "大街", "胡同", "路", "街", "道", "巷", "弄", "里"};

    /**
     * Chars that end an administrative area name in an address.
     */
    private static final String ADMIN_ENDINGS = "省市区县镇乡";

    /**
     * The shortest street body that is kept when a direction is removed.
     */
    private static final int MIN_BODY = 2;

    private CreatorStreetHelper()
    {
    }

    public static String removeStartDirection(String street)
    {
        if (street == null)
        {
            return null;
        }
        for (String direction : DIRECTIONS)
        {
            if (street.startsWith(direction) && street.length() - direction.length() >= MIN_BODY)
            {
                return street.substring(direction.length());
            }
        }
        return street;
    }

    public static String removeEndDirection(String street)
    {
        if (street == null)
        {
            return null;
        }
        // a direction at the very end, after the street type
        for (String direction : DIRECTIONS)
        {
            if (street.endsWith(direction) && street.length() - direction.length() >= MIN_BODY
                    && endsWithStreetType(street.substring(0, street.length() - direction.length())))
            {
                return street.substring(0, street.length() - direction.length());
            }
        }
        // a direction right before the street type
        for (String type : STREET_TYPES)
        {
            if (street.endsWith(type))
            {
                String head = street.substring(0, street.length() - type.length());
                for (String direction : DIRECTIONS)
                {
                    if (head.endsWith(direction) && head.length() - direction.length() >= MIN_BODY)
                    {
                        return head.substring(0, head.length() - direction.length()) + type;
                    }
                }
                break;
            }
        }
        return street;
    }

    /**
     * The street name in an address: from after the last administrative area ending before the
     * last street type, up to and including that street type.
     */
    public static String extractStreet(String text)
    {
        if (text == null)
        {
            return null;
        }
        int typeEnd = -1;
        int typeStart = -1;
        for (String type : STREET_TYPES)
        {
            int index = text.lastIndexOf(type);
            if (index > 0 && index + type.length() > typeEnd)
            {
                typeStart = index;
                typeEnd = index + type.length();
            }
        }
        if (typeEnd < 0)
        {
            return text;
        }
        int start = 0;
        for (int i = typeStart - 1; i >= 0; i--)
        {
            if (ADMIN_ENDINGS.indexOf(text.charAt(i)) >= 0)
            {
                start = i + 1;
                break;
            }
        }
        if (typeStart - start < 1)
        {
            return text;
        }
        return text.substring(start, typeEnd);
    }

    private static boolean endsWithStreetType(String text)
    {
        for (String type : STREET_TYPES)
        {
            if (text.endsWith(type))
            {
                return true;
            }
        }
        return false;
    }
}
