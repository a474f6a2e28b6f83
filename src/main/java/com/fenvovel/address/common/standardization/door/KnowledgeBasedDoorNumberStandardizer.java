/*
 * Looks door numbers up in door number patterns for the configured country and falls back to a
 * private UniversalDoorNumberStandardizer when nothing matches. The country must be set through
 * setCountry, and initialize prepares both this object and the fallback. isSupportedPattern always
 * returns false, so a composite never routes replaceBody here, although it does call standardize.
 */
package com.fenvovel.address.common.standardization.door;

import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberPattern;
import com.fenvovel.query.knowledge.address.doornumber.MatchedDoorNumber;
import com.fenvovel.search.knowledge.KnowledgeRepository;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class KnowledgeBasedDoorNumberStandardizer extends DoorNumberStandardizer
{

    /**
     * Fallback that replaceBody and standardize use whenever no pattern is found.
     */
    private UniversalDoorNumberStandardizer universalStandardizer = new UniversalDoorNumberStandardizer();

    public String replaceBody(String doorNumber, String body)
    {

        // An exact match is preferred; fuzzy matches are consulted only when there is none, and
        // then only the first one is used.
        MatchedDoorNumber matchedDoorPattern = DoorNumberPattern.getExactMatchedDoorPattern(doorNumber, country);

        if (matchedDoorPattern == null)
        {
            List<MatchedDoorNumber> matchedDoorPatterns = DoorNumberPattern.getFuzzyMatchedDoorPatterns(doorNumber, country);
            if (CollectionUtils.isNotEmpty(matchedDoorPatterns))
            {
                matchedDoorPattern = matchedDoorPatterns.iterator().next();
            }
        }

        if (matchedDoorPattern != null)
        {
            // The rest of the text is rebuilt from the matched prefix and suffix rather than
            // copied from the input.
            return matchedDoorPattern.getPrefix() + body + matchedDoorPattern.getSuffix();
        }
        else
        {
            return universalStandardizer.replaceBody(doorNumber, body);
        }

    }

    protected boolean isSupportedPattern(String doorNumber)
    {
        return false;
    }

    public synchronized boolean initialize(KnowledgeRepository repository)
    {
        // Because the && short-circuits, the fallback is initialized only when the inherited
        // initialize succeeds.
        return super.initialize(repository) && universalStandardizer.initialize(repository);
    }

    public NormalizeName standardize(String doorNumber, boolean doCleanup,MatchedDoorNumber matchedDoorNumber)
    {
        String lowerCaseDoorNumber = doorNumber;

        String body = "";
        String sub = "";
        String prefix = "";
        String sufix = "";
        String conjunction = "";
        if (matchedDoorNumber == null)
        {
            // With no match, the fallback splits the text itself and applies doCleanup.
            return universalStandardizer.standardize(lowerCaseDoorNumber, doCleanup);
        }
        else
        {
            // With a match, the body is the pattern's sequential part and sub and conjunction stay
            // empty. On this branch the text is neither cleaned nor lowercased.
            body = matchedDoorNumber.getSequentialPart();
            prefix = matchedDoorNumber.getPrefix();
            sufix = matchedDoorNumber.getSuffix();
        }

        return new Door(lowerCaseDoorNumber, body, sub, prefix, sufix, conjunction, matchedDoorNumber);

    }

    public NormalizeName standardize(String doorNumber, boolean doCleanup)
    {
        // Only an exact match is looked up here. Unlike replaceBody, there is no fuzzy retry
        // before falling back.
        return standardize(doorNumber,doCleanup,DoorNumberPattern.getExactMatchedDoorPattern(doorNumber, country));
    }

}
