/*
 * Splits a raw door-number string into a door number and optional prefix and suffix parts, and
 * returns them in a Door. initialize compiles a fixed set of regular expressions into public
 * fields once. standardize lowercases the input and returns early for all-digit input, or for
 * input whose shape from StringHelper.createUSDoorPattern is not in the repository's door pattern
 * list. Otherwise it tries the patterns in a fixed order, and the first full match decides which
 * groups become prefix, number and suffix. The patterns are shared instance state, so the matching
 * path in standardize needs initialize to have run first.
 */
package com.fenvovel.address.common.standardization.US;

import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.address.common.standardization.ComponentStandardizer;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class USDoorNumberStandardizer extends ComponentStandardizer
{
    /**
     * These are null until initialize compiles them. standardize tries them in the order of its
     * if-else chain, which is not the declaration order here, and the first match wins.
     */
    public Pattern PATTERN_TOKEN_3_DOOR_0 = null;
    public Pattern PATTERN_TOKEN_2_DOOR_0 = null;
    public Pattern PATTERN_TOKEN_2_DOOR_1 = null;
    public Pattern PATTERN_TOKEN_2_DOOR_2 = null;
    public Pattern PATTERN_TOKEN_2_DOOR_3 = null;
    public Pattern PATTERN_TOKEN_2_DOOR_4 = null;
    public Pattern PATTERN_TOKEN_2_DOOR_5 = null;
    public Pattern PATTERN_TOKEN_2_DOOR_6 = null;
    public Pattern PATTERN_TOKEN_2_DOOR_7 = null;
    public Pattern PATTERN_TOKEN_2_DOOR_8 = null;
    public Pattern PATTERN_TOKEN_1_DOOR_0 = null;
    
    @Override
    public synchronized boolean initialize(KnowledgeRepository knowledgeRepository)
    {
        // Returns at once when the inherited init flag is already set, so repeated calls do not
        // recompile. The method is synchronized so concurrent first calls do not race on the
        // fields.
        if (init == true)
        {
            return true;
        }
        
        super.initialize(knowledgeRepository);
        
        // A number, one separator character such as / or \, then another number, as in 1/2. It is
        // used as the third group of PATTERN_TOKEN_2_DOOR_4.
        String strPatternUsDoorSlash = "(\\d+[\\\\|/]{1}\\d+)";
        
        PATTERN_TOKEN_1_DOOR_0 = Pattern.compile("^(\\d+)$");
        
        // example: 3609B
        PATTERN_TOKEN_2_DOOR_0 = Pattern.compile("^(\\d+)([\\s-,]?)([a-z]{2,3}|[a-z]|nw|ne|sw|se)$");
        
        // example: apt 12, n123
        PATTERN_TOKEN_2_DOOR_1 = Pattern.compile("^([a-z]{1,5})([\\s-,]?)(\\d+)$");
        
        // example: 12n5
        PATTERN_TOKEN_2_DOOR_2 = Pattern.compile("^(\\d{1,5}[n|w|e|s|c|p|v|nw|ne|sw|se])([\\s-,]?)(\\d+)$");
        
        // example: n12w5
        PATTERN_TOKEN_2_DOOR_3 = Pattern.compile("^((?:nw|ne|sw|se|n|w|e|s)\\d{1,4}\\s*\\-*(?:nw|ne|sw|se|n|w|e|s))([\\s-,]?)(\\d+)$");
        
        // example: 12 1/2
        PATTERN_TOKEN_2_DOOR_4 = Pattern.compile("^(\\d+)([\\s-,]+)" + strPatternUsDoorSlash + "$");
        
        // 161/2, 1559/61, 1/1, 5/3
        PATTERN_TOKEN_2_DOOR_5 = Pattern.compile("^(\\d+)(\\\\|/)(\\d+)$");
        
        // example: 12a 5b
        PATTERN_TOKEN_2_DOOR_6 = Pattern.compile("^(\\d+[a-z]?)([\\s-,]+)(\\d+[a-z]{0,2})$");
        
        // example: 135-a 2
        PATTERN_TOKEN_2_DOOR_7 = Pattern.compile("^(\\d{1,5}\\s*-*[a-z]{1,2})([\\s-,]?)(\\d+)$");
        
        // example: a12-3
        PATTERN_TOKEN_2_DOOR_8 = Pattern.compile("^([a-z]\\d{1,3})([\\s-,]+)(\\d+|[a-z])$");
        
        // example: a13b
        PATTERN_TOKEN_3_DOOR_0 = Pattern.compile("^([a-z])(\\d+)([a-z])$");
        
        return true;
    }
    
    @Override
    public Door standardize(String value, boolean needCleanUp)
    {
        // Null, empty or whitespace-only input yields null rather than a Door.
        if (StringUtils.isEmpty(value) || StringUtils.isBlank(value))
        {
            return null;
        }
        
        if (needCleanUp == true)
        {
            value = cleanUp(value);
        }
        
        // value keeps the caller's text, cleaned if requested, for the Door, while strVal is a
        // lowercased copy used for matching, since the patterns name only lowercase letters.
        String strVal = value;
        
        if (locale == null)
        {
            strVal = strVal.toLowerCase();
        }
        else
        {
            strVal = strVal.toLowerCase(locale);
        }
        
        String doorNumber = "";
        String prefixAlpha = "";
        String suffixAlpha = "";

        String strStandardVal = strVal;
        
        // All-digit input skips both the pattern-list check and the regexes. The digits become the
        // door number, with empty prefix and suffix.
        if (StringUtils.isNumeric(strStandardVal))
        {
            strStandardVal = StringHelper.removeLeadingZeroForNumber(strStandardVal);
            return new Door(value, strStandardVal, "", prefixAlpha, suffixAlpha, "");
        }
        
        String strPattern = StringHelper.createUSDoorPattern(strVal);
        
        // Input whose shape is not a known door pattern is looked up as a numeric word. The first
        // alias whose name is all digits becomes the door number. With no root, or no such alias,
        // the door number stays empty.
        if (!KnowledgeHelper.isAliasContainerListContains(knowledgeRepository.getDoorPatternList(), strPattern))
        {
            // not a door number,such as 1st ...etc;
            RootAliasContainer aliasContainer = knowledgeRepository.getNumericWordRoot(strVal);
            if (aliasContainer == null)
            {
                return new Door(value, doorNumber, "", prefixAlpha, suffixAlpha, "");
            }
            
            for (Alias alias : aliasContainer.getAliasList())
            {
                if (StringUtils.isNumeric(alias.getAliasName()))
                {
                    return new Door(value, alias.getAliasName(), "", prefixAlpha, suffixAlpha, "");
                }
            }
            
            return new Door(value, doorNumber, "", prefixAlpha, suffixAlpha, "");
        }
        
        Matcher matcher = null;
        
        // Branches are tried top to bottom and the first full match wins, so order settles
        // ambiguous input. For example, 135-a 2 fails every earlier shape and is caught by
        // PATTERN_TOKEN_2_DOOR_7 as prefix 135-a and number 2.
        try
        {
            if ((matcher = PATTERN_TOKEN_1_DOOR_0.matcher(strStandardVal)).matches())
            {
                doorNumber = matcher.group(0);
            }
            else if ((matcher = PATTERN_TOKEN_2_DOOR_0.matcher(strStandardVal)).matches())
            {
                // For 3609b the number is 3609, the separator is empty and the suffix is b.
                doorNumber = matcher.group(1);
                suffixAlpha = matcher.group(3);
            }
            else if ((matcher = PATTERN_TOKEN_2_DOOR_1.matcher(strStandardVal)).matches())
            {
                prefixAlpha = matcher.group(1);
                doorNumber = matcher.group(3);
            }
            else if ((matcher = PATTERN_TOKEN_2_DOOR_2.matcher(strStandardVal)).matches())
            {
                prefixAlpha = matcher.group(1);
                doorNumber = matcher.group(3);
            }
            else if ((matcher = PATTERN_TOKEN_2_DOOR_3.matcher(strStandardVal)).matches())
            {
                // For n12w5 the prefix is n12w and the number is 5.
                prefixAlpha = matcher.group(1);
                doorNumber = matcher.group(3);
            }
            else if ((matcher = PATTERN_TOKEN_2_DOOR_4.matcher(strStandardVal)).matches())
            {
                // For 12 1/2 the number is 12 and the fraction 1/2 is kept as the suffix.
                doorNumber = matcher.group(1);
                suffixAlpha = matcher.group(3);
            }
            else if ((matcher = PATTERN_TOKEN_2_DOOR_5.matcher(strStandardVal)).matches())
            {
                // For 1559/61, 1559 becomes the number and 61 the suffix.
                doorNumber = matcher.group(1);
                suffixAlpha = matcher.group(3);
            }
            else if ((matcher = PATTERN_TOKEN_2_DOOR_6.matcher(strStandardVal)).matches())
            {
                // For 12a 5b, the first token becomes the prefix and 5b, letters included, becomes
                // the number.
                prefixAlpha = matcher.group(1);
                doorNumber = matcher.group(3);
            }
            else if ((matcher = PATTERN_TOKEN_2_DOOR_7.matcher(strStandardVal)).matches())
            {
                prefixAlpha = matcher.group(1);
                doorNumber = matcher.group(3);
            }
            else if ((matcher = PATTERN_TOKEN_2_DOOR_8.matcher(strStandardVal)).matches())
            {
                prefixAlpha = matcher.group(1);
                doorNumber = matcher.group(3);
            }
            else if ((matcher = PATTERN_TOKEN_3_DOOR_0.matcher(strStandardVal)).matches())
            {
                // For a13b the prefix is a, the number 13 and the suffix b. PATTERN_TOKEN_2_DOOR_8
                // is tried first but needs a separator after a13, so it does not match.
                prefixAlpha = matcher.group(1);
                doorNumber = matcher.group(2);
                suffixAlpha = matcher.group(3);
            }
            else
            {
                // treat the input string as the door number
                doorNumber = strStandardVal;
            }
            
            // Applied to every branch's number, including the fallback where the whole lowercased
            // input is the number.
            doorNumber = StringHelper.removeLeadingZeroForNumber(doorNumber);
        }
        catch (IllegalStateException e)
        {
            // group calls run only after a successful matches, so these handlers turn any failure
            // there into a null result instead of an exception.
            return null;
        }
        catch (IndexOutOfBoundsException e)
        {
            return null;
        }
        
        return new Door(value, doorNumber, "", prefixAlpha, suffixAlpha, "");
    }
    
}
