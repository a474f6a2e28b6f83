/*
 * Runs the model parsers from the context's parser set over the rule-based paths, then replaces
 * the context's path list with the combined result. Exact paths pass through unchanged. A
 * non-exact single-token path is parsed whole, and its model paths are kept only when their tags
 * match the original tag. In longer paths, the one token whose tag is not exact is parsed, and the
 * model tokens are spliced in its place. Afterwards a second STREET in each path becomes XSTREET,
 * paths with door tokens not valid for their model countries are dropped, and model-built paths
 * are logged. Model paths that fail validation are recorded on the context as failed paths.
 */
package com.fenvovel.onebox.parser.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.maxent.Parser;
import com.fenvovel.onebox.parser.patterns.PatternValidator;
import com.fenvovel.onebox.parser.utils.OneboxTagHelper;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberIdentifier;
import com.fenvovel.query.knowledge.address.doornumber.DoorRangeIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ModelParsing extends AbstractParserCommand
{
    /**
     * Minimum gain of a spliced path's score over the original path's admin score that allows the
     * extra boost in parseHybrid.
     */
    private static final double GOOD_MODEL_SCORE = 0.04;
    /**
     * Original admin score at or above which parseHybrid applies the boost, whatever the score
     * gain.
     */
    private static final double GOOD_ADMIN_SCORE = 1.21;

    @SuppressWarnings("unchecked")
    @Override
    protected void doExecute(RequestWrapper<ParserRequest> request, ContextWrapper<ParserContext> context,
                             ResponseWrapper<ParserResponse> response)
            throws SearchFlowException
    {
        // Different strategy on different path
        List<ParsedPath> pathList = (List<ParsedPath>) context.getContext().getPathList();
        List<ParsedPath> ranResultList = new ArrayList<ParsedPath>();

        // Computed once over the exact paths; it is combined below with the admin score to drop
        // non-exact multi-token paths.
        boolean hasDoorStreet = hasDoorStreet(pathList);

        for (ParsedPath path : pathList)
        {
            if (path.isExactPath())
            {
                ranResultList.add(path);
            }
            else
            {
                // A single-token non-exact path sends its whole text to every parser.
                if (path.getParsedTokenList().size() == 1)
                {
                    // If the whole query is not fully understood by rule parser, send the whole query to model parser
                    List<ParsedPath> mpResult = parseWholeQuery(path, context);
                    if (mpResult != null && !mpResult.isEmpty())
                    {
                        ranResultList.addAll(mpResult);
                    }
                }
                else
                {
                    // When an exact door-and-street path exists, a non-exact path with an admin
                    // score of 5 or more is not sent to the models at all.
                    if (hasDoorStreet && path.getAdminScore() >= 5)
                    {
                        continue; // Topadmin and doorstreet.
                    }

                    // Only one non-exact token per path is allowed. The first one is parsed before
                    // a second is found. The second then throws SearchFlowException with code
                    // PARSE_ERR, so the context's path list is not replaced and the results built
                    // so far are discarded.
                    int vagueTagCount = 0;
                    for (int i = 0; i < path.getParsedTokenList().size(); i++)
                    {
                        if (!OneboxTagHelper.isExactTag(path.getParsedTokenList().get(i).getTag()))
                        {
                            vagueTagCount++;

                            if (vagueTagCount > 1)
                            {
                                throw new SearchFlowException("multi vague tags", "PARSE_ERR");
                            }
                            List<ParsedPath> mpResult = parseHybrid(path, i, context, request);
                            if (mpResult != null && !mpResult.isEmpty())
                            {
                                ranResultList.addAll(mpResult);
                            }
                        }
                    }
                }
            }
        }
        // Post-processing covers every kept path, rule and model alike, before the list replaces
        // the context's path list.
        convertXStreets(ranResultList);
        // remove door in Non-Usage Country
        filterInvalidDoor(ranResultList);
        context.getContext().setPathList(ranResultList);
        log(context.getContext(), ranResultList);
    }

    private void filterInvalidDoor(List<ParsedPath> ranResultList)
    {
        // Walks backwards so that removing index i does not shift any entry still to be checked.
        for (int i = ranResultList.size() - 1; i >= 0; i--)
        {
            if (invalidDoor(ranResultList.get(i)))
            {
                ranResultList.remove(i);
            }
        }
    }

    /**
     * A path is invalid if any DOOR token fails isDoor against the countries the model assigned to
     * the path.
     */
    private boolean invalidDoor(ParsedPath parsedPath)
    {
        List<ACCountry> countries = parsedPath.getCountriesFromModel();
        for (ParsedToken token : parsedPath.getParsedTokenList())
        {
            if (token.getTag() == Tag.DOOR && !isDoor(token.getToken(), countries))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Null countries means no check, so the door is kept. An empty list runs no loop and returns
     * false, which removes the path. A trimmed token passing StringUtils.isNumeric is accepted for
     * any listed country; otherwise the door-number and door-range forms are checked per country.
     */
    private boolean isDoor(String token, List<ACCountry> countries)
    {
        if (countries == null)
        {
            return true;
        }
        String newToken = StringUtils.trim(token);
        for (ACCountry country : countries)
        {
            if (StringUtils.isNumeric(newToken) || DoorNumberIdentifier.isDoorNumber(newToken, country))
            {
                return true;
            }

            if (DoorRangeIdentifier.isDoorRange(newToken, country))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Records only paths whose module string contains maxent, such as those built by
     * createHybridPaths. Their string form goes to the STimer trace and to the context log map
     * under the ModelParsing key; nothing is written when there are none.
     */
    private void log(ParserContext context, List<ParsedPath> paths)
    {
        List<ParsedPath> resultPaths = new ArrayList<ParsedPath>();
        if(paths == null || paths.isEmpty())
        {
            return;
        }

        for(ParsedPath p : paths)
        {
            if(StringUtils.contains(p.getModule(), "maxent"))
            {
                resultPaths.add(p);
            }
        }
        if(resultPaths.isEmpty())
        {
            return ;
        }
        STimer.put(ParserContext.LogKey.ModelParsing.name(), resultPaths.toString());
        context.getLogMap().put(ParserContext.LogKey.ModelParsing, resultPaths.toString());
    }

    /**
     * True at the first exact path holding both a DOOR and a STREET token.
     */
    private boolean hasDoorStreet(List<ParsedPath> pathList)
    {
        for (ParsedPath parsedPath : pathList)
        {
            if (parsedPath.isExactPath())
            {
                if (hasDoorStreet(parsedPath))
                {
                    return true;
                }
            }
        }
        return false;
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

        return hasDoor & hasStreet;
    }

    /**
     * In each path only the second STREET token becomes XSTREET, and then the loop stops. Example:
     * STREET DOOR STREET STREET becomes STREET DOOR XSTREET STREET. Tokens are changed in place.
     */
    private void convertXStreets(List<ParsedPath> pathList)
    {
        for (ParsedPath path : pathList)
        {
            List<ParsedToken> tokenList = path.getParsedTokenList();
            boolean streetFlag = false;
            for (ParsedToken token : tokenList)
            {
                if (Tag.STREET.equals(token.getTag()))
                {
                    if (streetFlag == false)
                    {
                        streetFlag = true;
                    }
                    else if (streetFlag == true)
                    {
                        token.setTag(Tag.XSTREET);
                        break;
                    }
                }
            }
        }
    }

    /**
     * The path's only token supplies both the query text and the tag that every model token must
     * type-match. Model paths that do not match go to the context's failed paths.
     */
    private List<ParsedPath> parseWholeQuery(ParsedPath path, ContextWrapper<ParserContext> context)
            throws SearchFlowException
    {
        Tag specifiedTag = path.getParsedTokenList().get(0).getTag();
        String query = path.getParsedTokenList().get(0).getToken();
        // Passing true only makes parse append its timing debug info.
        List<ParsedPath> mpResult = parse(query, context, true);
        List<ParsedPath> parsedSolutions = new ArrayList<ParsedPath>();
        for (ParsedPath parsedPath : mpResult)
        {
            if (validatePathByTag(parsedPath, specifiedTag))
            {
                parsedSolutions.add(parsedPath);
            }
            else
            {
                context.getContext().addFailedPath(parsedPath);
            }
        }

        return parsedSolutions;
    }

    /**
     * divider is the index of the single non-exact token, and only its text is parsed. A parser
     * runs only when its model countries overlap the path's knowledge countries. A parser that
     * throws is skipped and counted in neither the time nor the frequency.
     */
    private List<ParsedPath> parseHybrid(ParsedPath path, int divider, ContextWrapper<ParserContext> context,
                                         RequestWrapper<ParserRequest> request)
            throws SearchFlowException
    {
        long modelParsingTime = 0;
        long boostTimer = 0;
        int parserFrq = 0;
        long translateTime = 0;

        List<ParsedPath> ranResultList = new ArrayList<ParsedPath>();

        Set<Parser> allParser = context.getContext().getParserSet();

        String query = path.getParsedTokenList().get(divider).getToken();
        for (Parser parser : allParser)
        {
            if (!countryMatch(path.getCountryFromKnowledge(), parser.getModelSetting().getCountryList()))
            {
                continue;
            }
            List<ParsedPath> mpResult = null;

            long start = System.currentTimeMillis();

            try
            {
                mpResult = parser.parse(query);
            }
            catch (SearchFlowException e)
            {
                e.printStackTrace();
                continue;
            }

            parserFrq++;
            modelParsingTime += System.currentTimeMillis() - start;

            if (mpResult == null || mpResult.isEmpty())
            {
                continue;
            }
            else
            {
                // Spliced paths already carry the original score and admin score, added once.
                Collection<? extends ParsedPath> paths = createHybridPaths(path, divider, mpResult);

                int primaryCount = 0;
                int improperCount = 0;
                for (ParsedPath targetPath : paths)
                {
                    // Paths whose tags fall outside the parser's primary pattern are recorded as
                    // failed, and so are non-exact paths; only the rest are kept.
                    if (!PatternValidator.getInstance().contains(parser.getPrimaryPattern(), getTags
                            (targetPath)))
                    {
                        context.getContext().addFailedPath(targetPath);
                        improperCount++;
                    }
                    else if (!targetPath.isExactPath())
                    {
                        context.getContext().addFailedPath(targetPath);
                    }
                    else
                    {
                        ranResultList.add(targetPath);
                        primaryCount++;
                        // A kept path that is not a primary pattern for the user's location gets
                        // the original score and admin score added a second time when the gain or
                        // admin test passes. Example: original score 0.5 and admin 0.3, model path
                        // 0.2 and 0. Splicing gives 0.7 and 0.3; since 0.7 - 0.3 = 0.4 >= 0.04,
                        // they become 1.2 and 0.6.
                        if (!parser.isPrimaryPattern(targetPath, request.getRequest().getLocationContext()))
                        {
                            if (targetPath.getScore() - path.getAdminScore() >= GOOD_MODEL_SCORE
                                    || path.getAdminScore() >= GOOD_ADMIN_SCORE)
                            {
                                targetPath.setScore(targetPath.getScore() + path.getScore());
                                targetPath.setAdminScore(targetPath.getAdminScore() + path.getAdminScore());
                            }
                        }

                    }
                }
            }

        }

        context.appendDebugInfo("MP.parsingTime=" + modelParsingTime);
        context.appendDebugInfo("MP.boostTime=" + boostTimer);
        context.appendDebugInfo("MP.translateTime=" + translateTime);
        context.appendDebugInfo("MP.freq=" + parserFrq);

        return ranResultList;
    }

    /**
     * A null first list, meaning no knowledge countries, matches every parser. Otherwise a null
     * parser list matches nothing, and any shared country is a match.
     */
    private boolean countryMatch(List<ACCountry> countryList1, List<ACCountry> countryList2)
    {
        if (countryList1 == null)
        {
            return true;
        }
        else if (countryList2 == null)
        {
            return false;
        }
        else
        {
            for (ACCountry country1 : countryList1)
            {
                for (ACCountry country2 : countryList2)
                {
                    if (country1.equals(country2))
                    {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Changes and returns the model's own paths. For each one, the original tokens are copied with
     * the token at viaPosition replaced by all the model tokens. For example, BRAND, vague, CITY
     * with model STREET DOOR gives BRAND STREET DOOR CITY. Scores are summed, the module becomes
     * the original's plus maxent, and the knowledge countries, admin center and top-admin flag are
     * copied from the original.
     */
    private Collection<? extends ParsedPath> createHybridPaths(ParsedPath originalPath, int viaPosition,
                                                               List<ParsedPath> maxEntPaths)
    {
        for (ParsedPath pathy : maxEntPaths)
        {
            List<ParsedToken> tokens = new ArrayList<ParsedToken>();
            List<ParsedToken> tokens2 = originalPath.getParsedTokenList();
            for (int i = 0; i < tokens2.size(); i++)
            {
                if (i == viaPosition)
                {
                    tokens.addAll(pathy.getParsedTokenList());
                }
                else
                {
                    tokens.add(tokens2.get(i));
                }
            }
            pathy.setScore(pathy.getScore() + originalPath.getScore());
            pathy.setAdminScore(pathy.getAdminScore() + originalPath.getAdminScore());
            pathy.setParsedTokenList(tokens);
            pathy.setModule(originalPath.getModule());
            pathy.addModule("maxent");
            pathy.setCountryFromKnowledge(originalPath.getCountryFromKnowledge());
            pathy.setAdminCenter(originalPath.getAdminCenter());
            pathy.setTopAdminFlag(originalPath.isTopAdmin());
        }
        return maxEntPaths;
    }

    /**
     * Tag enum names in token order, the form PatternValidator checks against a parser's primary
     * pattern.
     */
    private String[] getTags(ParsedPath path)
    {
        List<Tag> tags = new ArrayList<Tag>();
        List<ParsedToken> tokensParsed = path.getParsedTokenList();
        for (ParsedToken token : tokensParsed)
        {
            tags.add(token.getTag());
        }

        String[] tagsString = new String[tokensParsed.size()];
        for (int i = 0; i < tags.size(); i++)
        {
            tagsString[i] = tags.get(i).name();
        }
        return tagsString;
    }

    /**
     * Runs every parser in the set on the same query, with no country filter. It keeps only paths
     * whose tags fit that parser's primary pattern; other paths are dropped without being recorded
     * as failed. A parser that throws is skipped.
     */
    private List<ParsedPath> parse(String query, ContextWrapper<ParserContext> context, boolean reRank)
            throws SearchFlowException
    {
        long modelParsingTime = 0;
        long boostTimer = 0;
        String translatedQuery;
        int parserFrq = 0;
        long translateTime = 0;

        List<ParsedPath> ranResultList = new ArrayList<ParsedPath>();

        Set<Parser> allParser = context.getContext().getParserSet();

        translatedQuery = query;

        for (Parser parser : allParser)
        {
            String currentQuery = translatedQuery;

            List<ParsedPath> mpResult = null;

            long start = System.currentTimeMillis();

            try
            {
                mpResult = parser.parse(currentQuery);
            }
            catch (SearchFlowException e)
            {
                e.printStackTrace();
                continue;
            }

            parserFrq++;
            modelParsingTime += System.currentTimeMillis() - start;

            if (mpResult == null || mpResult.isEmpty()) continue;

            for (ParsedPath path : mpResult)
            {
                if (PatternValidator.getInstance().contains(parser.getPrimaryPattern(), getTags(path)))
                {
                    ranResultList.add(path);
                }
            }
        }

        if (reRank)
        {
            context.appendDebugInfo("MP.parsingTime=" + modelParsingTime);
            context.appendDebugInfo("MP.boostTime=" + boostTimer);
            context.appendDebugInfo("MP.translateTime=" + translateTime);
            context.appendDebugInfo("MP.freq=" + parserFrq);
        }

        return ranResultList;
    }

    /**
     * Returns false, so the command runs, as soon as any path is non-exact. When every path is
     * exact the command is skipped, and an empty list is skipped too. The exception is a lone
     * brand-street rule path: this check then appends the context's initial path to the list and
     * the command runs.
     */
    @Override
    public boolean isSkipped(RequestWrapper<ParserRequest> request, ContextWrapper<ParserContext> context,
                             ResponseWrapper<ParserResponse> response)
    {
        List<ParsedPath> pathList = context.getContext().getPathList();

        for (ParsedPath path : pathList)
        {
            if (!path.isExactPath())
            {
                return false;
            }
        }

        if (pathList.size() == 1)
        {
            ParsedPath path = pathList.get(0);
            if (isBrandStreetFromRule(path))
            {
                pathList.add(context.getContext().getInitPath());
                return false;
            }
        }

        return true;
    }

    /**
     * The module must equal poi_door_street exactly. The tags must be BRAND then STREET,
     * optionally followed by COUNTRY, with no other tokens.
     */
    private boolean isBrandStreetFromRule(ParsedPath path)
    {
        if ("poi_door_street".equals(path.getModule()))
        {
            List<ParsedToken> tokens = path.getParsedTokenList();
            if (tokens != null && tokens.size() == 2 && Tag.BRAND.equals(tokens.get(0).getTag()) && Tag.STREET.equals
                    (tokens.get(1).getTag()))
            {
                return true;
            }
            else if (tokens != null && tokens.size() == 3 && Tag.BRAND.equals(tokens.get(0).getTag()) && Tag.STREET.equals
                    (tokens.get(1).getTag()) && Tag.COUNTRY.equals(tokens.get(2).getTag()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Every token must type-match the tag; an empty token list passes.
     */
    private boolean validatePathByTag(ParsedPath path, Tag specifiedTag)
    {
        for (ParsedToken token : path.getParsedTokenList())
        {
            if (!OneboxTagHelper.isTagTypeMatch(token.getTag(), specifiedTag))
            {
                return false;
            }
        }

        return true;
    }
}
