/*
 * Splits door numbers made of a number without a leading zero, a slash and one to three letters:
 * 12/a gives body 12 and suffix a, and the slash is stored in no part.
 */
package com.fenvovel.address.common.standardization.door;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumericSlashAlphaDoorNumberStandardizer extends PatternBasedDoorNumberStandardizer
{
    @Override
    protected void initalizePatter()
    {
        super.pattern = Pattern.compile("^([1-9]{1}[0-9]{0,4})(/)([a-zA-Z]{1,3})", Pattern.CASE_INSENSITIVE);
    }

    @Override
    protected String getSufix(Matcher matcher)
    {
        return matcher.group(3);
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
        return matcher.group(1);
    }

    @Override
    protected String getSub(Matcher matcher)
    {
        return "";
    }

    @Override
    public String replaceBody(String doorNumber, String body)
    {
        Matcher matcher = pattern.matcher(doorNumber);
        if (matcher.matches())
        {
            return matcher.replaceFirst(body + "$2$3");
        }
        return body;
    }

}
