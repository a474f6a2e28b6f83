/*
 * Reads door numbers that start with a km token and whitespace, followed by a number, one
 * separator and one or two more digits: km 12.5 gives prefix km (the trailing space is trimmed),
 * body 12 and sub 5.
 */
package com.fenvovel.address.common.standardization.door;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KilometerMarkerDoorNumberStandardizer extends PatternBasedDoorNumberStandardizer
{
    @Override
    protected void initalizePatter()
    {
        // Group 3 is an unescaped dot and so matches any single character: km 12-5 is accepted as
        // well as km 12.5.
        super.pattern = Pattern.compile("^([K|k][M|m]\\s)((?:[1-9][0-9]?)?[0-9])(.)([0-9][1-9]?)", Pattern.CASE_INSENSITIVE);
    }

    @Override
    protected String getSufix(Matcher matcher)
    {
       return "" ;
    }

    @Override
    protected String getConjunction(Matcher matcher)
    {
        return "";
    }

    @Override
    protected String getPrefix(Matcher matcher)
    {
        return matcher.group(1).trim();
    }

    @Override
    protected String getBody(Matcher matcher)
    {
        return matcher.group(2);
    }

    @Override
    protected String getSub(Matcher matcher)
    {
        return matcher.group(4);
    }

    @Override
    public String replaceBody(String doorNumber, String body)
    {
        Matcher matcher = pattern.matcher(doorNumber);
        if (matcher.matches())
        {
            return matcher.replaceFirst("$1"+body+"$3$4");
        }
        return body;
    }

}
