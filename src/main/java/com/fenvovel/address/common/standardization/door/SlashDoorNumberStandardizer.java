/*
 * Splits door numbers made of two groups of one to six digits joined by a slash: 12/34 gives sub
 * 12 and body 34, with the other parts empty.
 */
package com.fenvovel.address.common.standardization.door;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SlashDoorNumberStandardizer extends PatternBasedDoorNumberStandardizer
{
    @Override
    protected void initalizePatter()
    {
        super.pattern = Pattern.compile("^([0-9]{1,6})(/)([0-9]{1,6})", Pattern.CASE_INSENSITIVE);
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
        return "";
    }

    @Override
    protected String getBody(Matcher matcher)
    {
        return matcher.group(3);
    }

    @Override
    protected String getSub(Matcher matcher)
    {
        return matcher.group(1);
    }

    @Override
    public String replaceBody(String doorNumber, String body)
    {
        Matcher matcher = pattern.matcher(doorNumber);
        if (matcher.matches())
        {
            return matcher.replaceFirst("$1$2" + body);
        }
        return body;
    }

}
