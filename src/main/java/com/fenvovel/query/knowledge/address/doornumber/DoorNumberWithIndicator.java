/*
 * Supplies the regex for spotting a door number that follows an indicator token such as "no",
 * "num" or "#", with a Romania variant that also accepts "nr" and lacks "#" and "д.". Callers read
 * the indicator and the number through GROUP_INDICATOR and GROUP_DOOR.
 */
package com.fenvovel.query.knowledge.address.doornumber;

import com.fenvovel.address.common.datatype.ACCountry;

import java.util.regex.Pattern;

public class DoorNumberWithIndicator {

    /**
     * Compiled without flags, so the indicator is case-sensitive. It must start the text or follow
     * a space or punctuation character, and the digits go into group 4.
     */
    private static Pattern DOORNUMBER_WITH_INDICATOR = Pattern
            .compile("^(.*[\\p{Space}\\p{P}])?(no:|no\\.|no|num\\.|num|#|д\\.)(\\s*)(\\d+)(.*)");

    private static Pattern DOORNUMBER_WITH_INDICATOR_ROU =
            Pattern.compile("^(.*[\\p{Space}\\p{P}])?(no:|no\\.|no|num\\.|num|nr)(\\s*)(\\d+)(.*)");
    
    public final static int GROUP_INDICATOR = 2;
    public final static int GROUP_DOOR = 4;
    
    /**
     * Romania gets the variant; every other country, including null, gets the default pattern.
     */
    public static Pattern getDoorNumberWithIndicatorPattern(ACCountry country, String query) {
        if (country == ACCountry.ROMANIA) {
            return DOORNUMBER_WITH_INDICATOR_ROU;
        }

        return DOORNUMBER_WITH_INDICATOR;
    }
}
