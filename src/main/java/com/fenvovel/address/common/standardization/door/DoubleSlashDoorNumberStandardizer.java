/*
 * Splits door numbers made of three slash-separated groups of one to three digits: 12/3/45 gives
 * prefix 12, sub 3 and body 45, with an empty suffix and conjunction.
 */
package com.fenvovel.address.common.standardization.door;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DoubleSlashDoorNumberStandardizer extends PatternBasedDoorNumberStandardizer
{
    @Override
    protected void initalizePatter()
    {
        super.pattern = Pattern.compile("^([0-9]{1,3})(/)([0-9]{1,3})(/)([0-9]{1,3})", Pattern.CASE_INSENSITIVE);
    }

    @Override
    protected String getSufix(Matcher matcher)
    {
        return "";
    }

    @Override
    protected String getConjunction(Matcher matcher)
    {
        return "";
    }

    @Override
    protected String getPrefix(Matcher matcher)
    {
        return matcher.group(1);
    }

    @Override
    protected String getBody(Matcher matcher)
    {
        return matcher.group(5);
    }

    @Override
    protected String getSub(Matcher matcher)
    {
        return matcher.group(3);
    }

    @Override
    public String replaceBody(String doorNumber, String body)
    {
        Matcher matcher = pattern.matcher(doorNumber);
        if (matcher.matches())
        {
            return matcher.replaceFirst("$1$2$3$4" + body);
        }
        return body;
    }

}
