/*
 * Chooses which country-specific model parsers go into the parser set held in ParserContext. For
 * each candidate country it loads that country's parsers and then filters them by region. In the
 * CN and TW regions the filter uses the request locale's language and the model name. Elsewhere it
 * uses checks on the rule-based paths already in the context: two flags computed once before the
 * country loop, and a door-and-street test run per country. ModelParsing reads the same parser
 * set, so parsers added here reach it only when this command runs earlier in the flow.
 */
package com.fenvovel.onebox.parser.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.maxent.Parser;
import com.fenvovel.onebox.parser.maxent.ParserLoader;
import com.fenvovel.search.commons.parser.TokenType;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ParserMapping extends AbstractParserCommand
{
    /**
     * Threshold used by hasGoodPOI: a POI_NAME brand path scoring at or above it does not count as
     * a good POI.
     */
    private final static double SCORE_LOW_CONFIDANCE = 0.99;

    @SuppressWarnings("unchecked")
    protected void doExecute(RequestWrapper<ParserRequest> request, ContextWrapper<ParserContext> context,
                             ResponseWrapper<ParserResponse> response) throws SearchFlowException
    {
        ParserContext ParserContext = context.getContext();
        Collection<ACCountry> countries = ParserContext.getCountries();
        // Parsers are added straight into this set, and nothing is returned. Set semantics keep a
        // parser shared by several countries from being added twice.
        Set<Parser> parserSet = ParserContext.getParserSet();

        // True when any path, exact or not, is a single BRAND or STREET token; it is used only
        // outside CN and TW.
        boolean hasWholeQuery = useCurrentCountry(ParserContext.getPathList());
        // True when the exact paths show at least two of the kinds poi-street, good POI and
        // street; outside CN and TW it stops every country's parsers from being added.
        boolean hasRuleCandidates = goodEnoughRuleBasedCandidates(ParserContext.getPathList());

        for (ACCountry country : countries)
        {
            Set<Parser> countryParsers = ParserLoader.getParser(country);
            // No parsers are loaded for this country, so it contributes nothing.
            if (countryParsers == null)
            {
                continue;
            }
            if (Region.getCurrentRegion() == Region.CN)
            {
                Locale locale = request.getRequest().getLocale();
                for (Parser parser : countryParsers)
                {
                    // A null locale takes the Chinese branch. Only the language code is compared,
                    // so en_US counts as English; any language other than Chinese or English adds
                    // no parser here.
                    if (locale != null && !locale.getLanguage().equalsIgnoreCase(Locale.CHINESE.getLanguage()))
                    {
                        // use english query to chn_eng model.
                        if (locale.getLanguage().equalsIgnoreCase(Locale.ENGLISH.getLanguage()) && parser
                                .getModelName().equalsIgnoreCase("chn_eng"))
                        {
                            parserSet.add(parser);
                        }
                    }
                    else
                    {
                        // use chn query to chn model.
                        if (parser.getModelName().equalsIgnoreCase("chn"))
                        {
                            parserSet.add(parser);
                        }
                    }
                }
            }
            else if (Region.getCurrentRegion() == Region.TW)
            {
                Locale locale = request.getRequest().getLocale();
                for (Parser parser : countryParsers)
                {
                    // Locale.TRADITIONAL_CHINESE has the language code zh, so any zh locale, or a
                    // null one, picks the twn model. English picks twn_eng, and other languages
                    // add nothing.
                    if (locale != null && !locale.getLanguage().equalsIgnoreCase(Locale.TRADITIONAL_CHINESE
                            .getLanguage()))
                    {
                        // use english query to twn_eng model.
                        if (locale.getLanguage().equalsIgnoreCase(Locale.ENGLISH.getLanguage()) && parser
                                .getModelName()
                                .equalsIgnoreCase("twn_eng"))
                        {
                            parserSet.add(parser);
                        }
                    }
                    else
                    {
                        // use twn query to twn model.
                        if (parser.getModelName().equalsIgnoreCase("twn"))
                        {
                            parserSet.add(parser);
                        }
                    }
                }
            }
            else
            {
                // The rule parser already gave enough candidates, so no model parser is added for
                // any country in this branch.
                if (hasRuleCandidates)
                {
                    continue;
                }

                LocationContext currentLocation = request.getRequest().getLocationContext();
                // && binds tighter than ||, so the country is skipped in two cases. Either the
                // located country is known, a whole-query path exists and this country differs
                // from it, or an exact door-and-street path belongs to this country. Example: a
                // user located in country A whose query parsed as one BRAND token skips country B,
                // while A keeps its parsers.
                if (currentLocation != null && currentLocation.getAcCountry() != null && hasWholeQuery && !currentLocation
                        .getAcCountry().equals(country) || hasDoorStreet(ParserContext.getPathList(), country))
                {
                    continue;
                }
                parserSet.addAll(countryParsers);
            }
        }
    }

    /**
     * Each exact path counts as at most one kind, tested in the order brand-with-street, good POI,
     * plain street. A BRAND+STREET path therefore never also counts as a street. Non-exact paths
     * are ignored.
     */
    private boolean goodEnoughRuleBasedCandidates(List<ParsedPath> pathlist)
    {
        boolean hasPoiStreet = false;
        boolean hasStreet = false;
        boolean hasGoodPOI = false;
        for (ParsedPath parsedPath : pathlist)
        {
            if (parsedPath.isExactPath())
            {
                if (hasPOIStreet(parsedPath))
                {
                    hasPoiStreet = true;
                }
                else if (hasGoodPOI(parsedPath))
                {
                    hasGoodPOI = true;
                }
                else if (hasStreet(parsedPath))
                {
                    hasStreet = true;
                }

            }
        }

        // Non-short-circuit & and | on booleans, with & binding tighter, so this is true when at
        // least two flags are set. Example: one exact BRAND+STREET path plus one STREET-only path
        // gives true; a lone BRAND+STREET path gives false.
        return hasPoiStreet & hasGoodPOI | hasPoiStreet & hasStreet | hasStreet & hasGoodPOI;
    }

    private boolean hasStreet(ParsedPath parsedPath)
    {
        List<ParsedToken> tokenlist = parsedPath.getParsedTokenList();
        boolean hasStreet = false;
        for (ParsedToken token : tokenlist)
        {
            if (Tag.STREET.equals(token.getTag()))
            {
                hasStreet = true;
            }
        }
        return hasStreet;
    }

    /**
     * Needs a BRAND token, and type is the sub-tag type of the last BRAND token. A path of that
     * single token is good. Otherwise the path is good unless type is null, or type is POI_NAME
     * with a score of at least SCORE_LOW_CONFIDANCE. Example: POI_NAME at 0.95 is good, at 0.99 it
     * is not.
     */
    private boolean hasGoodPOI(ParsedPath parsedPath)
    {
        List<ParsedToken> tokenlist = parsedPath.getParsedTokenList();

        boolean hasBrand = false;
        TokenType type = null;
        for (ParsedToken token : tokenlist)
        {
            if (Tag.BRAND.equals(token.getTag()))
            {
                hasBrand = true;
                type = token.getSubTagType();
            }
        }
        if (hasBrand)
        {
            if (tokenlist.size() == 1)
            {
                return true;
            }
            else if (type != null)
            {
                if (!TokenType.POI_NAME.equals(type) || !(parsedPath.getScore() >=
                        SCORE_LOW_CONFIDANCE))
                {
                    return true;
                }
                return false;
            }

            return false;
        }
        return false;
    }

    /**
     * True when BRAND and STREET tokens both occur, in any order.
     */
    private boolean hasPOIStreet(ParsedPath parsedPath)
    {
        List<ParsedToken> tokenlist = parsedPath.getParsedTokenList();
        boolean hasBrand = false;
        boolean hasStreet = false;

        for (ParsedToken token : tokenlist)
        {
            if (Tag.BRAND.equals(token.getTag()))
            {
                hasBrand = true;
            }
            else if (Tag.STREET.equals(token.getTag()))
            {
                hasStreet = true;
            }
        }

        return (hasBrand & hasStreet);
    }

    /**
     * Considers only exact paths whose knowledge countries include the given country. Returns true
     * at the first such path holding both DOOR and STREET tokens, and false otherwise.
     */
    private boolean hasDoorStreet(List<ParsedPath> pathList, ACCountry country)
    {
        boolean contains = false;
        for (ParsedPath parsedPath : pathList)
        {
            if (parsedPath.isExactPath())
            {
                if (containsCountry(parsedPath.getCountryFromKnowledge(), country))
                {
                    if (hasDoorStreet(parsedPath))
                    {
                        return true;
                    }
                }
            }
        }
        return contains;
    }

    private boolean hasDoorStreet(ParsedPath parsedPath)
    {
        boolean hasDoor = false;
        boolean hasStreet = false;

        List<ParsedToken> tokenlist = parsedPath.getParsedTokenList();
        for (ParsedToken token : tokenlist)
        {
            if (Tag.DOOR.equals(token.getTag()))
            {
                hasDoor = true;
            }
            else if (Tag.STREET.equals(token.getTag()))
            {
                hasStreet = true;
            }
        }

        return (hasDoor & hasStreet);
    }

    /**
     * A path with null knowledge countries never matches.
     */
    private boolean containsCountry(List<ACCountry> acCountries, ACCountry country)
    {
        return acCountries != null && acCountries.contains(country);
    }

    private boolean useCurrentCountry(List<ParsedPath> pathList)
    {
        for (ParsedPath parsedPath : pathList)
        {
            if (isWholeQuery(parsedPath))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * A null path or token list gives false; only a single-token path tagged BRAND or STREET
     * counts.
     */
    private boolean isWholeQuery(ParsedPath parsedPath)
    {
        if (parsedPath != null && parsedPath.getParsedTokenList() != null && parsedPath.getParsedTokenList().size() ==
                1)
        {
            ParsedToken token = parsedPath.getParsedTokenList().get(0);
            Tag tag = token.getTag();
            if (Tag.BRAND.equals(tag) || Tag.STREET.equals(tag))
            {
                return true;
            }
        }
        return false;
    }
}
