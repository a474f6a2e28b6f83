/*
 * Turns free-text street input into a route-number Street, such as a highway with its prefix,
 * number, direction and suffix. generateStreetPatterns builds two regexes from the knowledge
 * repository's highway prefix and suffix lists and writes them to a pattern file. initialize later
 * loads those patterns back from that file, so the file must exist before initialize runs.
 * standardize cleans the text and tries the prefix-first pattern, then the number-first one,
 * through standardizeNumeric; it then retries once with a spelled-out number replaced by digits.
 * constructRouteNumberStreet maps each captured part to its root form from the repository.
 */
package com.fenvovel.address.common.standardization;

import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.address.common.util.PatternUtil;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.CharUtils;
import org.apache.commons.lang.StringUtils;

public class RouteNumberStandardizer extends ComponentStandardizer
{
    /**
     * Prefix-first route pattern; it stays null until generateStreetPatterns or initialize sets
     * it, and standardizeNumeric uses it without a check.
     */
    public Pattern PREFIX_BODY;

    /**
     * Number-first pattern, tried only when PREFIX_BODY finds no match; it is set the same way as
     * PREFIX_BODY.
     */
    public Pattern BODY_PREFIX;

    public String HIGHWAY_BODY_DIGIT = "(\\d{1,5}|\\d{1,4}\\s\\d{1,3})";

    public String HIGHWAY_BODY_ALPHA = "([a-x]{1,2}|[a-w]{1,2}\\d{1,4}[a-w]{1,2})";

    public String HIGHWAY_BODY_ALPHA_DIGIT = "([a-w]\\d{1,4})";

    public String HIGHWAY_BODY_DIGIT_ALPHA = "(\\d{1,4}[a-w]{1,2}|\\d{1,3}th|\\d{1,3}\\p{Alpha}?\\s\\d{0,3}\\p{Alpha}?)";

    // a single group, so that the group numbers of the street patterns stay fixed
    public String HIGHWAY_BODY = "(\\d{1,5}|\\d{1,4}\\s\\d{1,3}|[a-w]{1,2}\\d{1,4}[a-w]{1,2}|[a-w]\\d{1,4}|\\d{1,4}[a-w]{1,2}|\\d{1,3}th|\\d{1,3}\\p{Alpha}?\\s\\d{0,3}\\p{Alpha}?)";

    public void generateStreetPatterns(String filePath)
    {
        // An empty list leaves "()", a single group that always matches empty text, so the pattern
        // keeps one group in place of the list.
        String prefixRoute = "()";
        if (!CollectionUtils.isEmpty(knowledgeRepository.getHighwayPrefixList()))
        {
            prefixRoute = createPatternFromAliasContainers(knowledgeRepository.getHighwayPrefixList());
        }

        String suffixRoute = "()";
        if (!CollectionUtils.isEmpty(knowledgeRepository.getHighwaySuffixList()))
        {
            suffixRoute = createPatternFromAliasContainers(knowledgeRepository.getHighwaySuffixList());
        }

        String suffixPrefixRoute = "()";
        if (!CollectionUtils.isEmpty(knowledgeRepository.getHighwayPrefixAsSuffixList()))
        {
            suffixPrefixRoute = createPatternFromAliasContainers(knowledgeRepository.getHighwayPrefixAsSuffixList());
        }

        // prefix + (pre dir) + ( prefix) + body + (suffix) + (end dir) + (suffix)
        PREFIX_BODY = Pattern.compile("^" + "(" + prefixRoute + "\\s" + ")?" + PATTERN_DIRECTION + "?"
                + "(\\s)?" + prefixRoute + "(\\s)?" + HIGHWAY_BODY
                + "(\\s)?" + suffixRoute + "?" + "(\\s)?" + "(\\s" + "+"
                + PATTERN_DIRECTION + ")?" + "(\\s)?" + suffixRoute + "?" + "$");

        // (pre dir) + body + prefix as suffix + (suffix) + (end dir) + (suffix)
        BODY_PREFIX = Pattern.compile("^" + PATTERN_DIRECTION + "?" + "(\\s)?" + HIGHWAY_BODY + "(\\s)+" + suffixPrefixRoute
                + "(\\s)?" + suffixRoute + "?" + "(\\s)?" + "(\\s" + "+"
                + PATTERN_DIRECTION + ")?" + "(\\s)?" + suffixRoute + "?" + "$");

        // Both patterns are stored under fixed names that initialize reads back with
        // PatternUtil.getPattern, so the names used here and there must stay the same.
        PatternUtil.writePattern(PREFIX_BODY, filePath, "PREFIX_BODY");
        PatternUtil.writePattern(BODY_PREFIX, filePath, "BODY_PREFIX");
    }

    /**
     * Loads only once per instance: later calls return true at once, and synchronized stops two
     * threads from loading together. The patterns come from the file that generateStreetPatterns
     * wrote; they are not rebuilt from the repository.
     */
    public synchronized boolean initialize(KnowledgeRepository knowledgeRepository, String filePath)
    {
        if (init)
        {
            return true;
        }

        super.initialize(knowledgeRepository);

        PREFIX_BODY = PatternUtil.getPattern(filePath, "PREFIX_BODY");
        BODY_PREFIX = PatternUtil.getPattern(filePath, "BODY_PREFIX");

        init = true;
        return true;
    }

    @Override
    public Street standardize(String streetString, boolean isRouteNumber)
    {
        String cleanStreet;

        // Lower case
        if (locale == null)
        {
            // Without a locale, the default locale's rules apply; the letter classes in
            // HIGHWAY_BODY list only lower-case letters.
            cleanStreet = streetString.toLowerCase();
        }
        else
        {
            cleanStreet = streetString.toLowerCase(locale);
        }
        // Dots, backslashes, slashes and hyphens become spaces and '#' is dropped, then space runs
        // collapse: "I-95 N." becomes "i 95 n " and then "i 95 n".
        cleanStreet = StringUtils.remove(cleanStreet.replaceAll("[\\.\\\\/-]", " "), "#");
        cleanStreet = cleanStreet.replaceAll("\\s+", " ").trim();

        // The original text, not the cleaned one, is passed through and kept as the Street's
        // source text.
        Street street = standardizeNumeric(streetString, cleanStreet);
        if (street != null)
        {
            return street;
        }

        // Retries with a spelled-out number replaced by its digit alias; an empty result means no
        // token had one, and null is returned.
        String alphabet2Numeric = replaceAlphabetNumber(cleanStreet);
        if (StringUtils.isNotEmpty(alphabet2Numeric))
        {
            street = standardizeNumeric(streetString, alphabet2Numeric);
            if (street != null)
            {
                return street;
            }
        }

        return null;
    }

    private Street standardizeNumeric(String streetString, String cleanStreet)
    {
        Matcher m = null;
        String prefixDirection = "", prefixType = "", suffixDirection = "", suffixType = "", routeNumber = "";

        // PREFIX_BODY is tried first. Group 3 is the leading direction, 5 the prefix type, 7 the
        // route body, 9 the suffix before a trailing direction, 12 that direction and 14 the last
        // suffix. These indexes hold only while each alias pattern and PATTERN_DIRECTION add
        // exactly one capturing group.
        if ((m = PREFIX_BODY.matcher(cleanStreet)).find())
        {
            prefixDirection = StringUtils.isEmpty(m.group(3)) ? "" : m.group(3);
            prefixType = m.group(5);
            routeNumber = m.group(7);
            suffixType = StringUtils.isEmpty(m.group(9)) ? "" : m.group(9);
            suffixDirection = StringUtils.isEmpty(m.group(12)) ? "" : m.group(12);
            // A suffix after the trailing direction is used only when no suffix came before it.
            suffixType = suffixType.isEmpty() ? (StringUtils.isEmpty(m.group(14)) ? "" : m.group(14)) : suffixType;
            if (KnowledgeHelper.isAliasContainerListContains(knowledgeRepository.getStreetSuffixList(), routeNumber)) //routeNumber parse wrong
            {
                return null;
            }
        }
        else if ((m = BODY_PREFIX.matcher(cleanStreet)).find())
        {
            // Number-first form: group 1 is the leading direction, 3 the route body, 5 the
            // prefix-type word written after the number, and 7 and 12 the suffixes on either side
            // of the trailing direction in group 10.
            prefixDirection = StringUtils.isEmpty(m.group(1)) ? "" : m.group(1);
            routeNumber = m.group(3);
            prefixType = m.group(5);
            suffixType = StringUtils.isEmpty(m.group(7)) ? "" : m.group(7);
            suffixDirection = StringUtils.isEmpty(m.group(10)) ? "" : m.group(10);
            suffixType = suffixType.isEmpty() ? (StringUtils.isEmpty(m.group(12)) ? "" : m.group(12)) : suffixType;
        }

        if (routeNumber == null)
        {
            return null;
        }
        // When neither pattern matches, routeNumber keeps its initial empty value and the text is
        // not treated as a route.
        if (routeNumber.isEmpty())
        {
            return null;
        }

        return constructRouteNumberStreet(streetString, routeNumber, prefixDirection, prefixType, suffixDirection,
                suffixType);
    }

    /**
     * Replaces each captured alias by its root from the repository and keeps the captured text
     * when no root is found. Callers must pass a non-empty routeNumber, because its last character
     * is read before the length test.
     */
    protected Street constructRouteNumberStreet(String streetString, String routeNumber, String prefixDirection,
            String prefixType, String suffixDirection, String suffixType)
    {
        RootAliasContainer rac1 = knowledgeRepository.getDirectionRoot(prefixDirection);
        RootAliasContainer rac2 = knowledgeRepository.getDirectionRoot(suffixDirection);
        RootAliasContainer rac3 = knowledgeRepository.getHighwayPrefixRoot(prefixType);
        RootAliasContainer rac4 = knowledgeRepository.getHighwaySuffixRoot(suffixType);

        if (rac1 != null)
        {
            prefixDirection = rac1.getRoot();
        }
        if (rac2 != null)
        {
            suffixDirection = rac2.getRoot();
        }
        else
        {
            // a trailing direction letter glued to the route number, e.g. "95n"
            char lastCharOfRount = routeNumber.charAt(routeNumber.length() - 1);
            // The letter is split off only if the rest is all digits and the repository knows the
            // letter as a direction; "n" alone or "a5n" is kept whole.
            if (routeNumber.length() > 1
                    && (lastCharOfRount == 'n' || lastCharOfRount == 's'
                            || lastCharOfRount == 'e' || lastCharOfRount == 'w'))
            {
                String dirByRouteNum = routeNumber.substring(0, routeNumber.length() - 1);
                if (StringUtils.isNumeric(dirByRouteNum))
                {
                    rac2 = knowledgeRepository.getDirectionRoot(Character.toString(lastCharOfRount));
                    if (rac2 != null)
                    {
                        suffixDirection = rac2.getRoot();
                        routeNumber = dirByRouteNum;
                    }
                }
            }
        }
        if (rac3 != null)
        {
            prefixType = rac3.getRoot();
        }
        if (rac4 != null)
        {
            // A suffix whose root is also a prefix that can be written after the number is dropped
            // rather than stored as a suffix type.
            if (knowledgeRepository.getHighwayPrefixAsSuffixRoot(rac4.getRoot()) != null)
            {
                suffixType = "";
            }
            else
            {
                suffixType = rac4.getRoot();
            }
        }

        routeNumber = StringHelper.replaceOrderNumber(routeNumber);
        // A route number that is itself a direction alias is replaced by that direction's root.
        RootAliasContainer directionRac = knowledgeRepository.getDirectionRoot(routeNumber);
        if (null != directionRac)
        {
            routeNumber = directionRac.getRoot();
        }

        return new Street(streetString, routeNumber, prefixDirection, prefixType, suffixDirection,
                suffixType, "", true);
    }

    private boolean findNumeric(String str)
    {
        for (int i = 0; i < str.length(); i++)
        {
            if (CharUtils.isAsciiNumeric(str.charAt(i)))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans tokens left to right. For the first token with a numeric-word root, it swaps in the
     * first all-digit alias of that root; String.replace changes every occurrence of the token
     * text, including inside other words. Returns "" when no token has such an alias.
     */
    private String replaceAlphabetNumber(String numOrAlpha)
    {
        for (String tokenItem : StringUtils.split(numOrAlpha, " "))
        {
            RootAliasContainer racNumber = knowledgeRepository.getNumericWordRoot(tokenItem);
            if (null != racNumber)
            {
                for (Alias item : racNumber.getAliasList())
                {
                    if (StringUtils.isNumeric(item.getAliasName()))
                    {
                        return numOrAlpha.replace(tokenItem, item.getAliasName());
                    }
                }
            }
        }
        return "";
    }
}
