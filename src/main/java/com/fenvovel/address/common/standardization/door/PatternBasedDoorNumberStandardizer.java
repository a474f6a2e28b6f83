/*
 * Each subclass compiles a regex in initalizePatter and chooses which capture groups become body,
 * sub, prefix, suffix and conjunction. standardize cleans and lowercases the input, requires a
 * full match and builds a Door from those groups. It returns null otherwise, which is the signal
 * the composite uses to try the next standardizer.
 */
package com.fenvovel.address.common.standardization.door;

import com.fenvovel.address.common.datatype.address.Door;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public abstract class PatternBasedDoorNumberStandardizer extends DoorNumberStandardizer
{
    /**
     * Set during construction and used by standardize, isSupportedPattern and every subclass
     * replaceBody.
     */
    protected Pattern pattern;

    public PatternBasedDoorNumberStandardizer()
    {
        // This call runs during superclass construction, before subclass field initializers, so an
        // override must not depend on subclass instance fields.
        initalizePatter();
    }

    protected abstract void initalizePatter();

    public Door standardize(String doorNumber, boolean doCleanup)
    {
        if (StringUtils.isEmpty(doorNumber) || StringUtils.isBlank(doorNumber))
        {
            // Null, empty and whitespace-only input return null, the same signal as a failed
            // match.
            return null;
        }

        String lowerCaseDoorNumber = cleanup(doorNumber, doCleanup);

        String body = "";
        String sub = "";
        String prefix = "";
        String sufix = "";
        String conjunction = "";

        Matcher matcher = pattern.matcher(lowerCaseDoorNumber);
        if (matcher.matches())
        {
            body = getBody(matcher);
            sub = getSub(matcher);
            prefix = getPrefix(matcher);
            sufix = getSufix(matcher);
            conjunction = getConjunction(matcher);
            // The Door keeps the caller's original text, while the parts come from the cleaned,
            // lowercased copy.
            return new Door(doorNumber, body, sub, prefix, sufix, conjunction);
        }
        else
        {
            return null;
        }

    }

    protected abstract String getSufix(Matcher matcher);

    protected abstract String getConjunction(Matcher matcher);

    protected abstract String getPrefix(Matcher matcher);

    protected abstract String getBody(Matcher matcher);

    protected abstract String getSub(Matcher matcher);

    protected boolean isSupportedPattern(String doorNumber)
    {

        // Tests the raw text without cleanup or lowercasing, so it can disagree with standardize
        // when cleanup changes the input.
        Matcher matcher = pattern.matcher(doorNumber);

        return matcher.matches();
    }
}
