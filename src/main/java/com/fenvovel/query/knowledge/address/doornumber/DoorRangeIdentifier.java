/*
 * Tests whether a whole door-number string is a range of two doors joined by a hyphen or tilde,
 * with separate regexes for Brazil and Chile and the US one for any other or null country.
 */
package com.fenvovel.query.knowledge.address.doornumber;

import com.fenvovel.address.common.datatype.ACCountry;

import java.util.regex.Pattern;

public class DoorRangeIdentifier
{
    private static Pattern USA_DOOR_RANGE_PATTAIN = Pattern.compile("^([1-9]{1}[0-9]{0,5})(-|~)([1-9]{1}[0-9]{0,5})$");
    /**
     * Sides may also be hyphenated digits or digits followed by capitals, so 12A~14B matches.
     */
    private static Pattern BRA_DOOR_RANGE_PATTAIN = Pattern.compile("^(([1-9]{1}[0-9]{0,5})|([0-9]{1,3}-[0-9]{1,4})|([0-9]{1,4}[A-Z]{1,4}))(-|~)(([1-9]{1}[0-9]{0,5})|([0-9]{1,3}-[0-9]{1,4})|([0-9]{1,4}[A-Z]{1,4}))$");
    /**
     * Unlike the US form, a side may start with zero, so 01-05 matches.
     */
    private static Pattern CHL_DOOR_RANGE_PATTAIN = Pattern.compile("^(([1-9]{1}[0-9]{0,5})|(0{1}[0-9]{1,5}))(-|~)(([1-9]{1}[0-9]{0,5})|(0{1}[0-9]{1,5}))$");
    
    public static boolean isDoorRange(String doorNumber, ACCountry country)
    {
        if ( null != country && ACCountry.BRAZIL == country )
        {
            return BRA_DOOR_RANGE_PATTAIN.matcher(doorNumber).matches();
        }
        else if ( null != country && ACCountry.CHILE == country )
        {
            return CHL_DOOR_RANGE_PATTAIN.matcher(doorNumber).matches();
        }
        else
        {
            return USA_DOOR_RANGE_PATTAIN.matcher(doorNumber).matches();
        }
    }
}
