/*
 * Wraps one RegionStandardizer and memoizes its street, door-number, fuzzy door-pattern and
 * cleaned-body results in bounded concurrent maps. Admin, state, postal-code and unit-name calls
 * go straight through to the standardizer. getRealStreetBody and equalStreet compare streets by
 * their bodies, re-standardizing a multi-word body through getStdStreet so that a type or
 * direction word left inside it is peeled off. getCleanBody reduces a body to a compact comparison
 * key by removing articles, cleaning punctuation, folding, stemming and deleting spaces.
 */
package com.fenvovel.address.common.standardization;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.datatype.address.UnitName;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.address.common.helper.StemHelper;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberPattern;
import com.fenvovel.query.knowledge.address.doornumber.MatchedDoorNumber;

import java.util.List;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.CharUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Caches standardized address components of one region standardizer.
 */
public class RegionStdCache
{
    private RegionStandardizer standardizer = null;

    /**
     * Each map is a ConcurrentLinkedHashMap bounded by entry count, since each entry weighs one by
     * default; it evicts the least recently used entry once the capacity is passed.
     */
    ConcurrentMap<String, Street> streetCache = new ConcurrentLinkedHashMap.Builder<String, Street>().maximumWeightedCapacity(512).build();

    ConcurrentMap<String, Door> doorNumCache = new ConcurrentLinkedHashMap.Builder<String, Door>().maximumWeightedCapacity(256).build();

    ConcurrentMap<String, String> bodyCache = new ConcurrentLinkedHashMap.Builder<String, String>().maximumWeightedCapacity(1024).build();

    ConcurrentMap<String, List<MatchedDoorNumber>> fuzzyDoorNumCache = new ConcurrentLinkedHashMap.Builder<String, List<MatchedDoorNumber>>()
            .maximumWeightedCapacity(256).build();

    protected RegionStdCache(RegionStandardizer standardizer)
    {
        this.standardizer = standardizer;
    }

    public RegionStandardizer getStandardizer()
    {
        return standardizer;
    }

    public Admin getStdAdmin(String text)
    {
        return standardizer.standardizeAdmin(text);
    }

    public Street getStdStreet(String text, boolean isRouteNumber)
    {
        /*
        KEY: isRouteNumber and the street text, because the flag changes the result
        VALUE: Street object
         */
        String key = isRouteNumber + "|" + text;
        Street street = streetCache.get(key);
        if (street == null)
        {
            street = standardizer.standardizeStreet(text, isRouteNumber);
            // Null results are not cached, so text that fails to standardize is standardized again
            // on every call.
            if (street != null)
                streetCache.put(key, street);
        }
        return street;
    }

    public Street getStdStreet(String text)
    {
        return this.getStdStreet(text, true);
    }

    public NormalizeName getStdSate(String text)
    {
        return standardizer.standardizeState(text);
    }

    public PostalCode getStdPostalCode(String text)
    {
        return standardizer.standardizePostalCode(text);
    }

    public Door getStdDoorNumber(String text)
    {
        Door door = doorNumCache.get(text);
        if (door == null)
        {
            door = standardizer.standardizeDoorNumber(text);
            doorNumCache.put(text, door);
        }
        return door;
    }

    public Door getStdDoorNumber(String text, DoorNumberPattern matchedDoorPattern)
    {
        if (null == matchedDoorPattern)
        {
            return getStdDoorNumber(text);
        }
        // The key holds the pattern code as well as the text, because the pattern changes the result.
        String key = matchedDoorPattern.getCode() + "|" + text;
        Door door = doorNumCache.get(key);
        if (door == null)
        {
            door = standardizer.standardizeDoorNumber(text, matchedDoorPattern);
            doorNumCache.put(key, door);
        }
        return door;
    }

    public List<MatchedDoorNumber> getFuzzyMatchedDoorPatterns(String text)
    {
        // The key is lower-cased but the computation uses the original text, so texts differing
        // only in case share whichever result was computed first.
        List<MatchedDoorNumber> matchedDoorPatterns = fuzzyDoorNumCache.get(text.toLowerCase());
        if (matchedDoorPatterns == null)
        {
            matchedDoorPatterns = DoorNumberPattern.getFuzzyMatchedDoorPatterns(text,
                    standardizer.getDoorStandardizer().getCountry());
            fuzzyDoorNumCache.put(text.toLowerCase(), matchedDoorPatterns);
        }
        return matchedDoorPatterns;
    }

    public UnitName getStdUnitName(String text)
    {
        return standardizer.standardizeUnitName(text);
    }

    public String getCommonWordReplacedBody(String body)
    {
        return KnowledgeHelper.commonWordReplace(standardizer.getKnowledgeRepository(), body);
    }

    public String getCleanBody(String body)
    {
        // Null and empty bodies are returned unchanged and never cached.
        if (StringUtils.isEmpty(body))
        {
            return body;
        }
        String cleanBody = bodyCache.get(body);
        if (cleanBody == null)
        {
            cleanBody = getCleanupBody(body);
            bodyCache.put(body, cleanBody);
        }
        return cleanBody;
    }

    public String getRealStreetBody(Street street)
    {
        if (street == null)
        {
            return null;
        }

        // Articles are stripped first, so the space test and digit scan below see the body without
        // them.
        String streetBody = removePrefixArticleWords(street.getBody());
        try
        {
            // Only multi-word bodies are re-standardized; a body that starts with a space gives
            // index 0 and also skips this block.
            if (streetBody.indexOf(" ") > 0)
            {
                // Each check re-parses the body and returns the inner street's body only when that
                // parse found the same kind of part again. The prefix-direction step instead
                // carries its body on to the later checks. If getStdStreet returns null, the
                // dereference throws and the last catch returns null.
                if (StringUtils.isNotEmpty(street.getSuffixStreetType()))
                {
                    Street cleanStreet = getStdStreet(streetBody, street.isRouteNumber());
                    if (!cleanStreet.getSuffixStreetType().isEmpty() && cleanStreet.getSuffixDirection().isEmpty())
                    {
                        return cleanStreet.getBody();
                    }
                }
                if (StringUtils.isNotEmpty(street.getPrefixDirection()))
                {
                    Street cleanStreet = getStdStreet(streetBody, street.isRouteNumber());
                    streetBody = cleanStreet.getBody();
                }
                if (StringUtils.isNotEmpty(street.getPrefixStreetType()))
                {
                    Street cleanStreet = getStdStreet(streetBody, street.isRouteNumber());
                    if (!cleanStreet.getPrefixStreetType().isEmpty())
                    {
                        return cleanStreet.getBody();
                    }
                }
                if (StringUtils.isNotEmpty(street.getSuffixDirection()))
                {
                    Street cleanStreet = getStdStreet(streetBody, street.isRouteNumber());
                    if (!cleanStreet.getSuffixDirection().isEmpty())
                    {
                        return cleanStreet.getBody();
                    }
                }
            }
            // Trims a short non-digit wrapper around the first digit run. For "12th", if
            // isAlphaNumeric accepts it, the run spans 0 to 2, so digitalLength is 2 and
            // alphaLength is 2; that passes (2 < 3, 2 >= 2) and yields "12" after common-word
            // replacement. In "a1" the run never ends, digitalEndPos stays -1, and the body is
            // kept.
            if (StringHelper.isAlphaNumeric(streetBody))
            {
                int digitalBeginPos = -1;
                int digitalEndPos = -1;
                for (int pos = 0; pos < streetBody.length(); pos++)
                {
                    if (CharUtils.isAsciiNumeric(streetBody.charAt(pos)))
                    {
                        if (digitalBeginPos < 0)
                        {
                            digitalBeginPos = pos;
                        }
                    }
                    else
                    {
                        if (digitalBeginPos >= 0)
                        {
                            digitalEndPos = pos;
                            break;
                        }
                    }
                }
                if (digitalEndPos > digitalBeginPos)
                {
                    int digitalLength = digitalEndPos - digitalBeginPos;
                    int alphaLength = streetBody.length() - digitalLength;
                    // alphaLength counts every character outside the first run, including later
                    // digits: for "12ab3" it is 3, so the body is kept.
                    if (alphaLength < 3 && digitalLength >= alphaLength)
                    {
                        return getCommonWordReplacedBody(streetBody.substring(digitalBeginPos, digitalEndPos));
                    }
                }
            }
            return streetBody;
        }
        catch (IllegalStateException e)
        {
            System.out.print(e);
            return null;
        }
        catch (IndexOutOfBoundsException e)
        {
            System.out.print(e);
            return null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Two streets count as equal when equals says so, or when the route flag and all affixes
     * agree, A's body contains a space, and the bodies differ as text yet re-standardize to equal
     * Streets.
     */
    public boolean equalStreet(Street streetA, Street streetB)
    {
        if (streetA.equals(streetB))
        {
            return true;
        }

        // One street is a route number and the other is not
        if (streetA.isRouteNumber() != streetB.isRouteNumber())
        {
            return false;
        }

        if (streetA.getBody().indexOf(" ") < 0)
        {
            return false;
        }

        // Identical bodies reach here only after equals has failed on the whole street, so the
        // streets are treated as different.
        if (streetA.getBody().equals(streetB.getBody()))
        {
            return false;
        }

        if (!streetA.getPrefixDirection().equals(streetB.getPrefixDirection()))
        {
            return false;
        }

        if (!streetA.getPrefixStreetType().equals(streetB.getPrefixStreetType()))
        {
            return false;
        }

        if (!streetA.getSuffixDirection().equals(streetB.getSuffixDirection()))
        {
            return false;
        }

        if (!streetA.getSuffixStreetType().equals(streetB.getSuffixStreetType()))
        {
            return false;
        }

        // Re-standardizing both bodies strips type or direction words held inside them, so
        // differently written bodies can still compare equal.
        if (!getStdStreet(streetA.getBody(), streetA.isRouteNumber()).equals(
                getStdStreet(streetB.getBody(), streetB.isRouteNumber())))
        {
            return false;
        }

        return true;
    }

    /**
     * get the clean street body: article words and apostrophes removed, punctuation cleaned, folded, stemmed
     * and with all whitespace removed.
     *
     * @param streetBody, normalized street body
     */
    private String getCleanupBody(String streetBody)
    {
        // Articles are removed before apostrophes because removePrefixArticleWords needs the
        // punctuation after the article to find it.
        streetBody = StringUtils.remove(removePrefixArticleWords(streetBody), "'");
        streetBody = StringHelper.removeConditionPunctuation(streetBody);
        streetBody = StringHelper.foldString(streetBody);
        streetBody = StemHelper.stem(streetBody);
        //remove all the space in between words.
        streetBody = streetBody.trim().replaceAll("\\s", "");

        return streetBody;
    }

    //remove article words when the original part of street body contain the article words + punctuation
    public String removePrefixArticleWords(String streetBody)
    {
        if (CollectionUtils.isEmpty(standardizer.getKnowledgeRepository().getArticleWordList()))
        {
            return streetBody;
        }
        // Tries prefix lengths from length-2 down to 2, longest first, so an article needs at
        // least two characters and at least one character must follow the punctuation. The first
        // match wins and the text after the punctuation is returned trimmed. For "le-pont", if
        // "le" is an article word and '-' counts as punctuation, i=2 matches and the result is
        // "pont".
        for (int i = streetBody.length() - 2; i > 1; i--)
        {
            String articleKey = streetBody.substring(0, i);
            if (KnowledgeHelper.isAliasContainerListContains(standardizer.getKnowledgeRepository().getArticleWordList(),
                    articleKey) && StringHelper.isPunctuation(streetBody.charAt(i)))
            {
                return streetBody.substring(i + 1).trim();
            }
        }
        return streetBody;
    }
}
