/*
 * Tries a list of door number standardizers in order and hands each request to the first one that
 * can handle it, so the list order decides which pattern wins when several would match.
 * replaceBody and isSupportedPattern ask each child isSupportedPattern, while standardize asks
 * each child standardize and keeps the first non-null result.
 */
package com.fenvovel.address.common.standardization.door;

import com.fenvovel.address.common.datatype.NormalizeName;

import java.util.ArrayList;
import java.util.List;

public class CompositeDoorNumberStandardizer extends DoorNumberStandardizer
{
    /**
     * Children are tried front to back, and later ones are reached only when earlier ones decline.
     */
    List<DoorNumberStandardizer> standardizers = new ArrayList<DoorNumberStandardizer>();

    public String replaceBody(String doorNumber, String body)
    {
        for (DoorNumberStandardizer standardizer : standardizers)
        {
            if (standardizer.isSupportedPattern(doorNumber))
            {
                return standardizer.replaceBody(doorNumber, body);
            }
        }
        // Reached when the list is empty or no child accepts the input, so callers get an
        // unchecked exception instead of null.
        throw new RuntimeException("can't replace body of door number[" + doorNumber + "]");
    }

    public NormalizeName standardize(String doorNumber, boolean doCleanUp)
    {

        for (DoorNumberStandardizer standardizer : standardizers)
        {
            NormalizeName result = standardizer.standardize(doorNumber, doCleanUp);
            // A null from a child means its pattern did not match, so the search moves on; a null
            // from here means no child matched.
            if (result != null)
            {
                return result;
            }
        }
        return null;
    }

    protected boolean isSupportedPattern(String doorNumber)
    {

        for (DoorNumberStandardizer standardizer : standardizers)
        {
            if (standardizer.isSupportedPattern(doorNumber))
            {
                return true;
            }
        }
        return false;
    }

    public List<DoorNumberStandardizer> getStandardizers()
    {
        return standardizers;
    }

    public void setStandardizers(List<DoorNumberStandardizer> standardizers)
    {
        // Stores the given list reference itself, so later addStandardizer calls append to the
        // caller's list.
        this.standardizers = standardizers;
    }

    /**
     * Returns this so several children can be added in one chained expression.
     */
    public CompositeDoorNumberStandardizer addStandardizer(DoorNumberStandardizer standardizer)
    {
        standardizers.add(standardizer);
        return this;
    }

}
