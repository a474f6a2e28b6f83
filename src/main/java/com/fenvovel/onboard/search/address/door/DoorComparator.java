/*
 * Orders Door values by whether each has a matched door number and by that number's pattern, then
 * by body, sub, prefix, conjunction and suffix names in turn, stopping at the first difference.
 * Name parts are compared as whole numbers when both sides are all digits and as text ignoring
 * case otherwise. The comparator holds no per-call state, so one shared instance is handed out
 * through getComparator.
 */
package com.fenvovel.onboard.search.address.door;

import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.query.knowledge.address.doornumber.MatchedDoorNumber;

import java.util.Comparator;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class DoorComparator implements Comparator<Door>
{
    private DoorComparator()
    {
    }

    public static DoorComparator getComparator()
    {
        return comparator;
    }

    @Override
    public int compare(Door door1, Door door2)
    {
        // Doors whose original names are equal ignoring case count as equal, and no other field is
        // looked at.
        if (StringUtils.equalsIgnoreCase(door1.getOriginalName(), door2.getOriginalName()))
        {
            return 0;
        }
        int result = 0;
        MatchedDoorNumber mdn1 = door1.getMatchedDoorNumber();
        MatchedDoorNumber mdn2 = door2.getMatchedDoorNumber();
        // A door without a matched door number sorts before one that has it. Two doors without one
        // tie here and go on to the name fields.
        if (mdn1 == null)
        {
            if (mdn2 == null)
            {
                result = 0;
            }
            else
            {
                result = -1;
            }
        }
        else
        {
            if (mdn2 == null)
            {
                result = 1;
            }
            else
            {
                result = mdn1.getPattern().compareTo(mdn2.getPattern());
            }
        }
        if (result != 0)
        {
            return result;
        }
        // Each name field is checked only when every earlier field tied, so body outranks sub,
        // prefix, conjunction and suffix.
        result = compareString(door1.getBody(), door2.getBody());
        if (result == 0)
        {
            result = compareString(door1.getSubName(), door2.getSubName());
            if (result == 0)
            {
                result = compareString(door1.getPrefixName(), door2.getPrefixName());
                if (result == 0)
                {
                    result = compareString(door1.getConjunctionName(), door2.getConjunctionName());
                    if (result == 0)
                    {
                        result = compareString(door1.getSuffixName(), door2.getSuffixName());
                    }
                }
            }
        }
        return result;
    }

    public int compareString(String str1, String str2)
    {
        // Null counts as empty, so a null part and a blank part compare equal.
        if (str1 == null)
        {
            str1 = "";
        }
        if (str2 == null)
        {
            str2 = "";
        }
        str1 = str1.trim();
        str2 = str2.trim();
        if (str1.equalsIgnoreCase(str2))
        {
            return 0;
        }
        // isNumeric in this Commons Lang version is true for an empty string, so the isNotBlank
        // checks keep empty parts on the text path. Example: "12" against "9" gives 12 - 9 = 3,
        // putting 12 after 9, while a text comparison would put "12" first.
        if (StringUtils.isNumeric(str1) && StringUtils.isNotBlank(str1) && StringUtils.isNumeric(str2) && StringUtils
                .isNotBlank(str2))
        {
            return NumberUtils.toInt(str1) - NumberUtils.toInt(str2);
        }
        else
        {
            return str1.compareToIgnoreCase(str2);
        }
    }

    /**
     * The single instance returned by getComparator, since the constructor is private.
     */
    private static DoorComparator comparator = new DoorComparator();

}
