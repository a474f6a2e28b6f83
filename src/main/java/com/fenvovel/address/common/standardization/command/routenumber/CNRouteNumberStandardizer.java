/*
 * Turns a highway route string such as s20 into a Street by matching it against two regex
 * patterns. initializePattern compiles the patterns from the knowledge repository's street suffix
 * list, while initialize reads them back from files under a resource path, which generatePatterns
 * writes. standardize normalizes the raw text, standardizeNumeric tries BODY_SUFFIX and then
 * BODY_OTHER_SUFFIX, and constructRouteNumberStreet maps the captured parts to roots. Either
 * initialize or initializePattern must run before standardize, because both patterns start as
 * null.
 */
package com.fenvovel.address.common.standardization.command.routenumber;

import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.address.common.standardization.command.AbstractStandardizer;
import com.fenvovel.address.common.standardization.command.enumeration.StandardizerName;
import com.fenvovel.address.common.standardization.model.StandardizeObject;
import com.fenvovel.address.common.standardization.utils.StandardizerUtils;
import com.fenvovel.address.common.util.PatternUtil;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeType;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Standardizes Chinese route numbers: a highway body, an optional Chinese name and a street suffix.
 */
public class CNRouteNumberStandardizer extends AbstractStandardizer
{
    public static final StandardizerName STANDARDIZER_NAME     = StandardizerName.CN_ROUTE_NUMBER;
    /**
     * Groups: 1 is the highway body, 2 an optional separator and 3 an optional street suffix, read
     * in that layout by standardizeNumeric.
     */
    public Pattern                       BODY_SUFFIX;
    /**
     * Groups: 1 is the highway body and 3 an optional run of CJK characters that is joined onto
     * the body. 5 is the required street suffix, and 2 and 4 are separators.
     */
    private Pattern                      BODY_OTHER_SUFFIX;
    /**
     * A letter, one or two digits, a direction-like character and at most one more digit.
     */
    public String                        HIGHWAY_BODY_ALPHA         = "[a-z]\\d{1,2}[e|s|w|n]\\d{0,1}";                                       ;
    /**
     * A letter followed by one to four digits, e.g. s20.
     */
    public String                        HIGHWAY_BODY_ALPHA_DIGIT   = "[a-z]\\d{1,4}";                                                       ;
    /**
     * Both patterns try these alternatives inside capturing group 1, so their later groups are
     * numbered from 2.
     */
    public String                        HIGHWAY_BODY               = "(" + HIGHWAY_BODY_ALPHA + "|" + HIGHWAY_BODY_ALPHA_DIGIT + ")";

    /**
     * When loadFromExisting is true, the patterns are recompiled first, and getPatterns, called
     * from writePattern, compiles them once more.
     */
    @Override
    public void generatePatterns(String outPath, boolean loadFromExisting)
    {
        if (loadFromExisting)
        {
            initializePattern();
        }
        writePattern(outPath, loadFromExisting);
    }

    @Override
    protected boolean initializePattern()
    {
        if (!super.initializePattern())
        {
            return false;
        }

        // The empty capturing group keeps the suffix at group 3 here, and at group 5 in the other
        // pattern, when no suffix list is loaded.
        String lastToken = "()";
        if (!CollectionUtils.isEmpty(knowledgeRepository.getStreetSuffixList()))
        {
            lastToken = createPatternFromAliasContainers(knowledgeRepository.getStreetSuffixList());

        }

        // Because the suffix is optional, a bare body such as s20 matches as well as a body
        // followed by a suffix.
        String normalWord = HIGHWAY_BODY + "([\\s-,]?)" + lastToken + "?";
        String pattern = "^" + normalWord + "$";
        BODY_SUFFIX = Pattern.compile(pattern);
        // Unlike BODY_SUFFIX, this suffix is required, so this form matches only when a suffix
        // ends the string.
        String otherSuffixPattern = "^" + HIGHWAY_BODY + "([\\s-,]?)" + "([\u4E00-\u9FA5]+?)?" + "([\\s-,]?)" + lastToken
                + "$";
        BODY_OTHER_SUFFIX = Pattern.compile(otherSuffixPattern);
        return true;
    }

    /**
     * Returns an empty map if recompiling fails. Otherwise it returns the current fields, which
     * may be the ones loaded by initialize.
     */
    @Override
    public Map<String, Pattern> getPatterns(boolean loadFromExisting)
    {
        if (loadFromExisting)
        {
            if (!initializePattern())
            {
                return new HashMap<>();
            }

        }

        Map<String, Pattern> patterns = new HashMap<>();
        patterns.put("BODY_SUFFIX", BODY_SUFFIX);
        patterns.put("BODY_OTHER_SUFFIX", BODY_OTHER_SUFFIX);
        return patterns;
    }

    private void writePattern(String outPath, boolean loadFromExisting)
    {
        Map<String, Pattern> patterns = getPatterns(loadFromExisting);
        for (Map.Entry<String, Pattern> entry : patterns.entrySet())
        {
            PatternUtil.writePattern(entry.getValue(), outPath, entry.getKey());

        }
    }

    /**
     * Runs once per instance under the lock. Later calls return true without reloading, even when
     * given a different path.
     */
    @Override
    public synchronized boolean initialize(KnowledgeRepository knowledgeRepository, String resourcePath)
    {
        if (init)
        {
            return true;
        }
        super.initialize(knowledgeRepository, resourcePath);
        BODY_SUFFIX = PatternUtil.getPattern(resourcePath, "BODY_SUFFIX");
        BODY_OTHER_SUFFIX = PatternUtil.getPattern(resourcePath, "BODY_OTHER_SUFFIX");
        init = true;
        return true;
    }

    private Street standardizeNumeric(String input, String normalizedName)
    {
        RootAliasContainer alias = null;
        String directionPrefix = "";
        String directionSuffix = "";
        String suffix = "";
        String body = "";
        String numericWord = "";
        String prefix = "";
        // BODY_OTHER_SUFFIX is tried only when BODY_SUFFIX fails, and a miss on both returns null.
        Matcher matcher = BODY_SUFFIX.matcher(normalizedName);

        if (matcher.matches())
        {
            body = matcher.group(1);
            if (matcher.group(3) != null)
            {
                suffix = matcher.group(3);
            }
        } else
        {
            matcher = BODY_OTHER_SUFFIX.matcher(normalizedName);
            if (matcher.matches())
            {
                // defaultString turns an absent CJK group into "", so the body is then just group
                // 1.
                body = matcher.group(1) + StringUtils.defaultString(matcher.group(3));
                if (matcher.group(5) != null)
                {
                    suffix = matcher.group(5);
                }
            } else
            {
                return null;
            }
        }
        // A null or empty body yields null, which also keeps constructRouteNumberStreet from
        // reading the last character of an empty string.
        if (body == null)
        {
            return null;
        }
        if (body.isEmpty())
        {
            return null;
        }
        // This caller always passes an empty direction prefix, prefix, direction suffix and
        // numeric word.
        return constructRouteNumberStreet(input, body, directionPrefix, prefix, directionSuffix, suffix, numericWord);
    }

    /**
     * Precondition: body must be non-empty, because its last character is read whenever no
     * direction suffix root is found.
     */
    protected Street constructRouteNumberStreet(String input, String body, String directionPrefix, String prefix,
            String directionSuffix, String suffix, String numericWord)
    {
        RootAliasContainer root = null;
        RootAliasContainer directionSuffixRoot = null;
        RootAliasContainer alias = null;
        root = knowledgeRepository.getDirectionRoot(directionPrefix);
        directionSuffixRoot = knowledgeRepository.getDirectionRoot(directionSuffix);
        alias = knowledgeRepository.getNumericWordRoot(numericWord);

        List<RootAliasContainer> prefixAliasList = knowledgeRepository.getMultiRoots(prefix,
                KnowledgeType.HIGHWAY_PREFIX_TYPE);
        List<RootAliasContainer> suffixAliasList = knowledgeRepository.getMultiRoots(suffix,
                KnowledgeType.HIGHWAY_SUFFIX_TYPE);
        directionPrefix = root != null ? root.getRoot() : directionPrefix;
        directionSuffix = directionSuffixRoot != null ? directionSuffixRoot.getRoot() : directionSuffix;
        // Tracing 12n: the last character is n and 12 is numeric, so body becomes 12 and the
        // direction suffix becomes the root of n. For s20n the remainder s20 is not numeric, so
        // nothing changes.
        if (directionSuffixRoot == null)
        {
            // a trailing n/s/e/w after a numeric body is taken as the direction suffix
            char lastSuffix = body.charAt(body.length() - 1);
            if (body.length() > 1 && (lastSuffix == 'n' || lastSuffix == 's' || lastSuffix == 'e' || lastSuffix == 'w'))
            {
                String tmp = body.substring(0, body.length() - 1);
                if (StringUtils.isNumeric(tmp))
                {
                    body = tmp;
                    directionSuffix = knowledgeRepository.getDirectionRoot(Character.toString(lastSuffix)).getRoot();
                }
            }
        }
        List<String> typesPrefix = StandardizerUtils.getStreetUnitRootList(prefixAliasList, prefix);
        List<String> typesSuffix = new ArrayList<String>();
        // Suffix roots that are also highway prefix roots used as suffixes are dropped, so the
        // list can end up empty. When there are no roots at all, the raw suffix, possibly "", is
        // kept.
        if (CollectionUtils.isNotEmpty(suffixAliasList))
        {
            for (RootAliasContainer suffixRoot : suffixAliasList)
            {
                if (knowledgeRepository.getHighwayPrefixAsSuffixRoot(suffixRoot.getRoot()) == null)
                {
                    typesSuffix.add(suffixRoot.getRoot());
                }
            }
        } else
        {
            typesSuffix.add(suffix);
        }
        numericWord = alias != null ? alias.getRoot() : numericWord;
        String bodyRoot = StringHelper.replaceOrderNumber(body);
        // If the body returned by replaceOrderNumber is itself a direction alias, its direction
        // root replaces it.
        RootAliasContainer numericAlias = knowledgeRepository.getDirectionRoot(bodyRoot);
        if (null != numericAlias)
        {
            bodyRoot = numericAlias.getRoot();
        }
        return new Street(input, bodyRoot, directionPrefix, typesPrefix, directionSuffix, typesSuffix, numericWord,
                true, bodyRoot, prefix, suffix);

    }

    /**
     * The Street result is stored on the object either way, including null when neither pattern
     * matches.
     */
    @Override
    public void standardize(StandardizeObject object)
    {
        String input = object.getStandardizeString();
        String lowerCaseInput;
        if (locale == null)
        {
            // Without a configured locale, Locale.ROOT keeps lowercasing independent of the
            // default locale.
            lowerCaseInput = input.toLowerCase(Locale.ROOT);
        } else
        {
            lowerCaseInput = input.toLowerCase(locale);
        }
        // Dots, slashes, backslashes and hyphens become spaces and # is removed, so S20# becomes
        // s20. A space left between the letter and the digits, as in g 4 from G-4, stops
        // HIGHWAY_BODY from matching.
        lowerCaseInput = lowerCaseInput.replaceAll("[\\.\\\\/-]", " ");
        String normalizedName = StringUtils.remove(lowerCaseInput, "#");
        normalizedName = normalizedName.replaceAll("\\s+", " ").trim();
        Street numeric = standardizeNumeric(input, normalizedName);
        object.setNormalizeName(numeric);
    }
}
