/*
 * Decides whether a term can be a door number for a given country, and splits a query into tags
 * around a door indicator and a door number. isDoorNumber first rejects empty or letters-only
 * terms. It then accepts a term that DoorNumberException lists for the country, and otherwise
 * leaves the decision to DoorNumberPattern. getNormalizeDoorWithIndicator gets a country- and
 * query-specific pattern from DoorNumberWithIndicator and matches it against a same-length
 * lower-cased copy of the query. It then cuts the original query at the match offsets into
 * UNKNOWN, DOOR_INDICATOR and DOOR tags. A static table built at class load holds, for each listed
 * country, an ordered list of DoorNumberPattern constants.
 */
package com.fenvovel.query.knowledge.address.doornumber;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.query.knowledge.address.tagger.KnowledgeTag;
import com.fenvovel.query.knowledge.parser.TokenType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Every member is static, so callers use the class directly and never need an instance.
 */
public class DoorNumberIdentifier
{

    /**
     * Each key is a country and each value a LinkedList of patterns kept in the order they were
     * added. A country that the static block does not list has no key here, so get returns null
     * for it rather than an empty list.
     */
    private static Map<ACCountry, List<DoorNumberPattern>> doorNumberMapper = new HashMap<ACCountry, List<DoorNumberPattern>>();
    /**
     * Each country is put with a fresh list before its patterns are added. Every add reaches the
     * list through get on that key, so an add placed above its put would throw
     * NullPointerException. A second put for a key already present would replace the list and lose
     * the patterns added earlier.
     */
    static
    {

        doorNumberMapper.put(ACCountry.US, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.US).add(DoorNumberPattern.Numeric);
        doorNumberMapper.get(ACCountry.US).add(DoorNumberPattern.Hyphenated);
        doorNumberMapper.get(ACCountry.US).add(DoorNumberPattern.Block);
        doorNumberMapper.get(ACCountry.US).add(DoorNumberPattern.Alphanumeric1);
        // AlphanumericNW, AlphanumericWN, AlphanumericWS and AlphanumericSW appear in the US list
        // and in no other country's list.
        doorNumberMapper.get(ACCountry.US).add(DoorNumberPattern.AlphanumericN);
        doorNumberMapper.get(ACCountry.US).add(DoorNumberPattern.AlphanumericNW);
        doorNumberMapper.get(ACCountry.US).add(DoorNumberPattern.AlphanumericWN);
        doorNumberMapper.get(ACCountry.US).add(DoorNumberPattern.AlphanumericWS);
        doorNumberMapper.get(ACCountry.US).add(DoorNumberPattern.AlphanumericSW);
        doorNumberMapper.get(ACCountry.US).add(DoorNumberPattern.LeadingZero);
        doorNumberMapper.get(ACCountry.US).add(DoorNumberPattern.NumericAlpha);

        doorNumberMapper.put(ACCountry.CANADA, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.CANADA).add(DoorNumberPattern.Numeric);

        doorNumberMapper.put(ACCountry.MEXICO, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.MEXICO).add(DoorNumberPattern.Numeric);
        doorNumberMapper.get(ACCountry.MEXICO).add(DoorNumberPattern.NumericAlpha);

        doorNumberMapper.put(ACCountry.PUERTORICO, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.PUERTORICO).add(DoorNumberPattern.Numeric);
        doorNumberMapper.get(ACCountry.PUERTORICO).add(DoorNumberPattern.Block);
        // Alphahyphenated5 is added for PUERTORICO alone among the countries in this table.
        doorNumberMapper.get(ACCountry.PUERTORICO).add(DoorNumberPattern.Alphahyphenated5);
        doorNumberMapper.get(ACCountry.PUERTORICO).add(DoorNumberPattern.Hyphenated);
        doorNumberMapper.get(ACCountry.PUERTORICO).add(DoorNumberPattern.Alphanumeric1);
        doorNumberMapper.get(ACCountry.PUERTORICO).add(DoorNumberPattern.NumericAlpha);
        doorNumberMapper.get(ACCountry.PUERTORICO).add(DoorNumberPattern.AlphanumericN);

        doorNumberMapper.put(ACCountry.ITALY, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.ITALY).add(DoorNumberPattern.Numeric);
        doorNumberMapper.get(ACCountry.ITALY).add(DoorNumberPattern.NumericAlpha);
        doorNumberMapper.get(ACCountry.ITALY).add(DoorNumberPattern.Slash);
        doorNumberMapper.get(ACCountry.ITALY).add(DoorNumberPattern.SlashNumericAlpha);
        doorNumberMapper.get(ACCountry.ITALY).add(DoorNumberPattern.Hyphenated);
        doorNumberMapper.get(ACCountry.ITALY).add(DoorNumberPattern.Block);
        doorNumberMapper.get(ACCountry.ITALY).add(DoorNumberPattern.Alphanumeric3);

        doorNumberMapper.put(ACCountry.GB, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.GB).add(DoorNumberPattern.Numeric);
        doorNumberMapper.get(ACCountry.GB).add(DoorNumberPattern.Hyphenated);

        doorNumberMapper.put(ACCountry.GERMANY, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.GERMANY).add(DoorNumberPattern.Numeric);
        doorNumberMapper.get(ACCountry.GERMANY).add(DoorNumberPattern.NumericAlpha);
        doorNumberMapper.get(ACCountry.GERMANY).add(DoorNumberPattern.Slash);
        doorNumberMapper.get(ACCountry.GERMANY).add(DoorNumberPattern.Hyphenated);
        doorNumberMapper.get(ACCountry.GERMANY).add(DoorNumberPattern.SlashNumericAlpha);

        doorNumberMapper.put(ACCountry.FRANCE, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.FRANCE).add(DoorNumberPattern.Numeric);
        doorNumberMapper.get(ACCountry.FRANCE).add(DoorNumberPattern.NumericAlpha);

        doorNumberMapper.put(ACCountry.AUSTRIA, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.AUSTRIA).add(DoorNumberPattern.Numeric);
        doorNumberMapper.get(ACCountry.AUSTRIA).add(DoorNumberPattern.Hyphenated);

        doorNumberMapper.put(ACCountry.BELGIUM, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.BELGIUM).add(DoorNumberPattern.Numeric);
        doorNumberMapper.get(ACCountry.BELGIUM).add(DoorNumberPattern.NumericAlpha);
        doorNumberMapper.get(ACCountry.BELGIUM).add(DoorNumberPattern.Hyphenated);
        doorNumberMapper.get(ACCountry.BELGIUM).add(DoorNumberPattern.Block);
        doorNumberMapper.get(ACCountry.BELGIUM).add(DoorNumberPattern.Slash);
        doorNumberMapper.get(ACCountry.BELGIUM).add(DoorNumberPattern.Alphanumeric3);

        doorNumberMapper.put(ACCountry.SWITZERLAND, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.SWITZERLAND).add(DoorNumberPattern.Numeric);

        doorNumberMapper.put(ACCountry.DENMARK, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.DENMARK).add(DoorNumberPattern.Numeric);
        doorNumberMapper.get(ACCountry.DENMARK).add(DoorNumberPattern.NumericAlpha);

        doorNumberMapper.put(ACCountry.SPAIN, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.SPAIN).add(DoorNumberPattern.Numeric);
        doorNumberMapper.get(ACCountry.SPAIN).add(DoorNumberPattern.NumericAlpha);

        doorNumberMapper.put(ACCountry.IRELAND, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.IRELAND).add(DoorNumberPattern.Numeric);

        doorNumberMapper.put(ACCountry.LIECHTENSTEIN, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.LIECHTENSTEIN).add(DoorNumberPattern.Numeric);

        doorNumberMapper.put(ACCountry.LUXEMBOURG, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.LUXEMBOURG).add(DoorNumberPattern.Numeric);
        doorNumberMapper.get(ACCountry.LUXEMBOURG).add(DoorNumberPattern.NumericAlpha);
        doorNumberMapper.get(ACCountry.LUXEMBOURG).add(DoorNumberPattern.Hyphenated);

        doorNumberMapper.put(ACCountry.MONACO, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.MONACO).add(DoorNumberPattern.Numeric);

        doorNumberMapper.put(ACCountry.NETHERLANDS, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.NETHERLANDS).add(DoorNumberPattern.Numeric);
        doorNumberMapper.get(ACCountry.NETHERLANDS).add(DoorNumberPattern.NumericAlpha);
        doorNumberMapper.get(ACCountry.NETHERLANDS).add(DoorNumberPattern.Hyphenated);

        doorNumberMapper.put(ACCountry.POLAND, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.POLAND).add(DoorNumberPattern.Numeric);
        doorNumberMapper.get(ACCountry.POLAND).add(DoorNumberPattern.NumericAlpha);
        doorNumberMapper.get(ACCountry.POLAND).add(DoorNumberPattern.Slash);
        doorNumberMapper.get(ACCountry.POLAND).add(DoorNumberPattern.SlashNumericAlpha);
        doorNumberMapper.get(ACCountry.POLAND).add(DoorNumberPattern.Block);

        doorNumberMapper.put(ACCountry.PORTUGAL, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.PORTUGAL).add(DoorNumberPattern.Numeric);
        doorNumberMapper.get(ACCountry.PORTUGAL).add(DoorNumberPattern.NumericAlpha);
        doorNumberMapper.get(ACCountry.PORTUGAL).add(DoorNumberPattern.Alphanumeric3);
        doorNumberMapper.get(ACCountry.PORTUGAL).add(DoorNumberPattern.Block);
        doorNumberMapper.get(ACCountry.PORTUGAL).add(DoorNumberPattern.Hyphenated);
        doorNumberMapper.get(ACCountry.PORTUGAL).add(DoorNumberPattern.AlphanumericN);

        doorNumberMapper.put(ACCountry.ANDORRA, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.ANDORRA).add(DoorNumberPattern.Numeric);

        doorNumberMapper.put(ACCountry.BELARUS, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.BELARUS).add(DoorNumberPattern.Numeric);

        doorNumberMapper.put(ACCountry.CZECH_REPUBLIC, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.CZECH_REPUBLIC).add(DoorNumberPattern.Numeric);
        doorNumberMapper.get(ACCountry.CZECH_REPUBLIC).add(DoorNumberPattern.Slash);
        doorNumberMapper.get(ACCountry.CZECH_REPUBLIC).add(DoorNumberPattern.SlashNumericAlpha);

        doorNumberMapper.put(ACCountry.FINLAND, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.FINLAND).add(DoorNumberPattern.Numeric);
        doorNumberMapper.get(ACCountry.FINLAND).add(DoorNumberPattern.Hyphenated);

        doorNumberMapper.put(ACCountry.GIBRALTAR, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.GIBRALTAR).add(DoorNumberPattern.Numeric);

        doorNumberMapper.put(ACCountry.GREECE, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.GREECE).add(DoorNumberPattern.Numeric);

        doorNumberMapper.put(ACCountry.ISLE_OF_MAN, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.ISLE_OF_MAN).add(DoorNumberPattern.Numeric);

        doorNumberMapper.put(ACCountry.ICELAND, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.ICELAND).add(DoorNumberPattern.Numeric);

        doorNumberMapper.put(ACCountry.MALTA, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.MALTA).add(DoorNumberPattern.Numeric);

        doorNumberMapper.put(ACCountry.MONTENEGRO, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.MONTENEGRO).add(DoorNumberPattern.Numeric);

        doorNumberMapper.put(ACCountry.NORWAY, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.NORWAY).add(DoorNumberPattern.Numeric);
        doorNumberMapper.get(ACCountry.NORWAY).add(DoorNumberPattern.NumericAlpha);

        doorNumberMapper.put(ACCountry.ROMANIA, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.ROMANIA).add(DoorNumberPattern.Numeric);
        doorNumberMapper.get(ACCountry.ROMANIA).add(DoorNumberPattern.NumericAlpha);
        doorNumberMapper.get(ACCountry.ROMANIA).add(DoorNumberPattern.Block);
        doorNumberMapper.get(ACCountry.ROMANIA).add(DoorNumberPattern.Hyphenated);
        doorNumberMapper.get(ACCountry.ROMANIA).add(DoorNumberPattern.Alphanumeric3);

        doorNumberMapper.put(ACCountry.RUSSIA, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.RUSSIA).add(DoorNumberPattern.Numeric);
        doorNumberMapper.get(ACCountry.RUSSIA).add(DoorNumberPattern.Slash);
        doorNumberMapper.get(ACCountry.RUSSIA).add(DoorNumberPattern.Hyphenated);

        doorNumberMapper.put(ACCountry.SWEDEN, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.SWEDEN).add(DoorNumberPattern.Numeric);
        doorNumberMapper.get(ACCountry.SWEDEN).add(DoorNumberPattern.NumericAlpha);
        doorNumberMapper.get(ACCountry.SWEDEN).add(DoorNumberPattern.Hyphenated);

        doorNumberMapper.put(ACCountry.TURKEY, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.TURKEY).add(DoorNumberPattern.Numeric);
        doorNumberMapper.get(ACCountry.TURKEY).add(DoorNumberPattern.NumericAlpha);
        doorNumberMapper.get(ACCountry.TURKEY).add(DoorNumberPattern.Slash);
        doorNumberMapper.get(ACCountry.TURKEY).add(DoorNumberPattern.SlashNumericAlpha);
        // NumericSlashAlpha is listed for TURKEY and for no other country here.
        doorNumberMapper.get(ACCountry.TURKEY).add(DoorNumberPattern.NumericSlashAlpha);
        doorNumberMapper.get(ACCountry.TURKEY).add(DoorNumberPattern.Hyphenated);

        doorNumberMapper.put(ACCountry.ALBANIA, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.ALBANIA).add(DoorNumberPattern.Numeric);

        doorNumberMapper.put(ACCountry.BULGARIA, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.BULGARIA).add(DoorNumberPattern.Numeric);
        doorNumberMapper.get(ACCountry.BULGARIA).add(DoorNumberPattern.Hyphenated);
        doorNumberMapper.get(ACCountry.BULGARIA).add(DoorNumberPattern.Slash);

        doorNumberMapper.put(ACCountry.BOSNIA_HERZEGOVINA, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.BOSNIA_HERZEGOVINA).add(DoorNumberPattern.Numeric);
        doorNumberMapper.get(ACCountry.BOSNIA_HERZEGOVINA).add(DoorNumberPattern.NumericAlpha);

        doorNumberMapper.put(ACCountry.ESTONIA, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.ESTONIA).add(DoorNumberPattern.Numeric);
        doorNumberMapper.get(ACCountry.ESTONIA).add(DoorNumberPattern.Slash);
        doorNumberMapper.get(ACCountry.ESTONIA).add(DoorNumberPattern.Hyphenated);
        doorNumberMapper.get(ACCountry.ESTONIA).add(DoorNumberPattern.SlashNumericAlpha);
        doorNumberMapper.get(ACCountry.ESTONIA).add(DoorNumberPattern.NumericAlpha);

        doorNumberMapper.put(ACCountry.CROATIA, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.CROATIA).add(DoorNumberPattern.Numeric);
        doorNumberMapper.get(ACCountry.CROATIA).add(DoorNumberPattern.NumericAlpha);
        doorNumberMapper.get(ACCountry.CROATIA).add(DoorNumberPattern.Slash);

        doorNumberMapper.put(ACCountry.HUNGARY, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.HUNGARY).add(DoorNumberPattern.Numeric);

        doorNumberMapper.put(ACCountry.LITHUANIA, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.LITHUANIA).add(DoorNumberPattern.Numeric);
        doorNumberMapper.get(ACCountry.LITHUANIA).add(DoorNumberPattern.NumericAlpha);

        doorNumberMapper.put(ACCountry.LATVIA, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.LATVIA).add(DoorNumberPattern.Numeric);

        doorNumberMapper.put(ACCountry.FORMER_YUGOSLAV_REPUBLIC_OF_MACEDONIA, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.FORMER_YUGOSLAV_REPUBLIC_OF_MACEDONIA).add(DoorNumberPattern.Numeric);
        doorNumberMapper.get(ACCountry.FORMER_YUGOSLAV_REPUBLIC_OF_MACEDONIA).add(DoorNumberPattern.Hyphenated);
        doorNumberMapper.get(ACCountry.FORMER_YUGOSLAV_REPUBLIC_OF_MACEDONIA).add(DoorNumberPattern.Slash);

        doorNumberMapper.put(ACCountry.SERBIA, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.SERBIA).add(DoorNumberPattern.Numeric);
        doorNumberMapper.get(ACCountry.SERBIA).add(DoorNumberPattern.Slash);

        doorNumberMapper.put(ACCountry.SLOVAKIA, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.SLOVAKIA).add(DoorNumberPattern.Numeric);
        doorNumberMapper.get(ACCountry.SLOVAKIA).add(DoorNumberPattern.Slash);
        doorNumberMapper.get(ACCountry.SLOVAKIA).add(DoorNumberPattern.SlashNumericAlpha);

        doorNumberMapper.put(ACCountry.SLOVENIA, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.SLOVENIA).add(DoorNumberPattern.Numeric);
        doorNumberMapper.get(ACCountry.SLOVENIA).add(DoorNumberPattern.NumericAlpha);

        doorNumberMapper.put(ACCountry.UKRAINE, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.UKRAINE).add(DoorNumberPattern.Numeric);
        doorNumberMapper.get(ACCountry.UKRAINE).add(DoorNumberPattern.Slash);

        doorNumberMapper.put(ACCountry.ARGENTINA, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.ARGENTINA).add(DoorNumberPattern.Numeric);

        doorNumberMapper.put(ACCountry.BRAZIL, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.BRAZIL).add(DoorNumberPattern.Numeric);
        doorNumberMapper.get(ACCountry.BRAZIL).add(DoorNumberPattern.Hyphenated);
        doorNumberMapper.get(ACCountry.BRAZIL).add(DoorNumberPattern.NumericAlpha);
        doorNumberMapper.get(ACCountry.BRAZIL).add(DoorNumberPattern.Slash);
        doorNumberMapper.get(ACCountry.BRAZIL).add(DoorNumberPattern.SlashNumericAlpha);

        // CHILE and US are the two countries whose lists include LeadingZero.
        doorNumberMapper.put(ACCountry.CHILE, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.CHILE).add(DoorNumberPattern.Numeric);
        doorNumberMapper.get(ACCountry.CHILE).add(DoorNumberPattern.LeadingZero);

        doorNumberMapper.put(ACCountry.URUGUAY, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.URUGUAY).add(DoorNumberPattern.Numeric);

        doorNumberMapper.put(ACCountry.AUSTRALIA, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.AUSTRALIA).add(DoorNumberPattern.Numeric);
        doorNumberMapper.get(ACCountry.AUSTRALIA).add(DoorNumberPattern.NumericAlpha);
        doorNumberMapper.get(ACCountry.AUSTRALIA).add(DoorNumberPattern.Hyphenated);

        doorNumberMapper.put(ACCountry.NEW_ZEALAND, new LinkedList<DoorNumberPattern>());
        doorNumberMapper.get(ACCountry.NEW_ZEALAND).add(DoorNumberPattern.Numeric);
        doorNumberMapper.get(ACCountry.NEW_ZEALAND).add(DoorNumberPattern.NumericAlpha);
        doorNumberMapper.get(ACCountry.NEW_ZEALAND).add(DoorNumberPattern.Hyphenated);
    }

    /**
     * Returns true only when the term passes the letter and emptiness filter and then either the
     * exception list or the pattern check accepts it. For example, "12b" passes the filter and
     * moves on to the two checks, while "abc" returns false at once. A null term also returns
     * false, because StringUtils.isEmpty treats null as empty.
     */
    public static boolean isDoorNumber(String term, ACCountry country)
    {
        // Starts as false so that each early return and each path that accepts nothing reports
        // "not a door number".
        boolean isValid = false;
        // StringUtils.isAlpha is true only when every character is a letter, so a term with any
        // digit, space or symbol gets past this line. Because this test runs before the exception
        // lookup, a letters-only term that appears in an exception list is still rejected here.
        if (StringUtils.isAlpha(term) || StringUtils.isEmpty(term))
        {
            return isValid;
        }
        // The exception list is checked first and can only add acceptances. If it reports false,
        // the term is not rejected; it falls through to the pattern check below.
        if (DoorNumberException.isDoorNumber(country, term))
        {
            isValid = true;
        }
        else
        {
            // Used only when the exception list did not accept the term, so the country's patterns
            // give the final answer in that case.
            isValid = DoorNumberPattern.isDoorNumber(term, country);
        }

        return isValid;

    }

    /**
     * Returns a non-empty list of tags that cover the query in order. On a full match, the tags
     * are an optional leading UNKNOWN, the DOOR_INDICATOR, the DOOR and an optional trailing
     * UNKNOWN. Otherwise the list holds a single UNKNOWN tag with the whole query. For a
     * 15-character query whose indicator group spans 4..7 and whose door group spans 8..11, the
     * tags are [0,4) UNKNOWN, [4,7) DOOR_INDICATOR, [8,11) DOOR and [11,15) UNKNOWN.
     */
    public static List<KnowledgeTag> getNormalizeDoorWithIndicator(String query, ACCountry country)
    {
        // A fresh list is built on each call, so the caller owns the result and calls share no
        // list.
        List<KnowledgeTag> tagList = new ArrayList<KnowledgeTag>();
        // The pattern is chosen from both the country and the query itself, so two queries for the
        // same country may be matched against different patterns.
        Pattern doornumberwithindicatorPattern = DoorNumberWithIndicator
                .getDoorNumberWithIndicatorPattern(country, query);

        // Declared outside the if so that the assignment and the matches() test can share one
        // condition. The matcher's group offsets are read only inside the matching branch.
        Matcher matcher = null;
        // The match runs on a lower-cased copy, but the offsets it gives are used to cut the
        // original query, so the tags keep the caller's casing. The copy is lower-cased one
        // character at a time so that its length, and so every offset, matches the query.
        // matches() requires the whole lower-cased query to fit the pattern, not just part of it.
        if ((matcher = doornumberwithindicatorPattern.matcher(lowerCaseSameLength(query))).matches())
        {
            // group 2 holds the door indicator, group 4 the door number
            int indicatorStart = matcher.start(2);
            int indicatorEnd = matcher.end(2);
            // Characters that fall between the end of the indicator group and the start of the
            // door group go into no tag. With the offsets in the example above, character 7 is
            // dropped from the output.
            int doorStart = matcher.start(4);
            int doorEnd = matcher.end(4);

            // A leading UNKNOWN tag is added only when the indicator does not start at offset 0.
            // This keeps an empty-string tag out of the list.
            if (indicatorStart > 0)
            {
                tagList.add(new KnowledgeTag(query.substring(0, indicatorStart), TokenType.UNKNOWN));
            }
            // Both substrings come from the original query and not from the lower-cased copy, so
            // the indicator and door tags keep the caller's casing.
            tagList.add(new KnowledgeTag(query.substring(indicatorStart, indicatorEnd), TokenType.DOOR_INDICATOR));
            tagList.add(new KnowledgeTag(query.substring(doorStart, doorEnd), TokenType.DOOR));
            // A trailing UNKNOWN tag is added only when text remains after the door group. When
            // the door number ends the query, no empty tag is produced.
            if (doorEnd < query.length())
            {
                tagList.add(new KnowledgeTag(query.substring(doorEnd), TokenType.UNKNOWN));
            }

        }
        else
        {
            // When the whole query does not fit the pattern, it is returned as one UNKNOWN tag, so
            // callers always get at least one tag.
            tagList.add(new KnowledgeTag(query, TokenType.UNKNOWN));
        }

        return tagList;
    }

    /**
     * Returns a string that is exactly as long as the input, with each char lower-cased on its
     * own, so any index into the result is also a valid index into the input. A null input yields
     * null.
     */
    private static String lowerCaseSameLength(String text)
    {
        if (text == null)
        {
            return null;
        }
        // Sized to the input length, since exactly one char is appended for each input char.
        StringBuilder lower = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            // String.toLowerCase uses the default locale. In a Turkish locale, for example, 'I'
            // becomes the dotless 'ı' instead of 'i'.
            String ch = String.valueOf(text.charAt(i)).toLowerCase();
            // String lower-casing can turn one char into more than one. For example, 'İ' (U+0130)
            // becomes "i̇", two chars, under non-Turkish locales. In that case the code falls back
            // to Character.toLowerCase, which always returns a single char, so the length is kept.
            // For 'A', the one-char "a" is used as it is.
            lower.append(ch.length() == 1 ? ch.charAt(0) : Character.toLowerCase(text.charAt(i)));
        }
        // The loop appended one char per input char, so the length of this result equals
        // text.length().
        return lower.toString();
    }

}
