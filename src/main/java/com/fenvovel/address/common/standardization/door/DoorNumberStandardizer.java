/*
 * Defines the replaceBody and isSupportedPattern contract that the composite dispatches on, keeps
 * the country used by knowledge lookups, and provides a shared cleanup step that subclasses run
 * before matching.
 */
package com.fenvovel.address.common.standardization.door;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.ComponentStandardizer;

public abstract class DoorNumberStandardizer extends ComponentStandardizer
{
    protected ACCountry country;

    public abstract String replaceBody(String doorNumber, String body);

    /**
     * Optionally runs the inherited cleanUp, then lowercases using the inherited locale, or the
     * default locale when none is set; doorNumber must not be null.
     */
    protected String cleanup(String doorNumber, boolean doCleanup)
    {
        if (doCleanup)
        {
            doorNumber = cleanUp(doorNumber);
        }
        String normalName;
        if (super.locale == null)
        {
            normalName = doorNumber.toLowerCase();
        }
        else
        {
            normalName = doorNumber.toLowerCase(super.locale);
        }

        return normalName;
    }

    protected abstract boolean isSupportedPattern(String doorNumber);

    public void setCountry(ACCountry country)
    {
        this.country = country;
    }

    public ACCountry getCountry()
    {
        return country;
    }
}
