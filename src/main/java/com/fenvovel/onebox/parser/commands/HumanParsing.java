/*
 * Rewrites the parser context's path list by sending each path made of a single UNKNOWN token to
 * the human tagger and replacing it with the tagger's tokens when any come back. isSkipped and
 * doExecute apply the same single-UNKNOWN test, so the command runs only when at least one such
 * path exists. A replacement path keeps the original module, gains a "human" module, gets score 0
 * and holds tokens flagged as exact matches. Other paths, and paths the tagger finds nothing for,
 * pass through in their original order. After the new list is stored, only the "human" paths are
 * written to the trace and the context log map.
 */
package com.fenvovel.onebox.parser.commands;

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
import com.fenvovel.query.knowledge.HumanTagger;
import com.fenvovel.query.knowledge.QueryKnowledgeFactory;
import com.fenvovel.query.knowledge.parser.HumanTaggerRequest;
import com.fenvovel.query.knowledge.parser.HumanTaggerResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * Perform human parsing work on path, only for unknown path
 *
 */
public class HumanParsing extends AbstractParserCommand
{
    /**
     * Obtained once in the constructor, so every execution uses the same tagger instance.
     */
    private HumanTagger humanTagger;

    public HumanParsing(QueryKnowledgeFactory queryKnowledgeFactory)
    {
        this.humanTagger = queryKnowledgeFactory.getHumanTagger();
    }

    @Override
    public boolean isSkipped(RequestWrapper<ParserRequest> requestWrapper, ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper)
    {
        List<ParsedPath> paths = contextWrapper.getContext().getPathList();
        // Stops at the first single-token UNKNOWN path; an empty path list yields true, so the
        // command is skipped.
        for (ParsedPath path : paths)
        {
            List<ParsedToken> parsedTokens = path.getParsedTokenList();
            // tag human parsing only for unknown path
            if (parsedTokens.size() == 1 && parsedTokens.get(0).getTag() == Tag.UNKNOWN)
            {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper, ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper) throws SearchFlowException
    {
        ParserRequest parserRequest = requestWrapper.getRequest();
        List<ParsedPath> pathList = contextWrapper.getContext().getPathList();
        // A fresh list is built with exactly one output path per input path, in the same order,
        // instead of editing the context's list in place.
        List<ParsedPath> newPathList = new ArrayList<>();
        for (ParsedPath path : pathList)
        {
            List<ParsedToken> parsedTokens = path.getParsedTokenList();
            // tag human parsing only for unknown path
            if (parsedTokens.size() == 1 && parsedTokens.get(0).getTag() == Tag.UNKNOWN)
            {
                HumanTaggerRequest humanTaggerRequest = new HumanTaggerRequest();
                humanTaggerRequest.setQuery(parsedTokens.get(0).getToken());
                // Latitude and longitude are passed through as given; the locale is sent in its
                // toString form, e.g. Locale.US becomes "en_US".
                humanTaggerRequest.setLat(parserRequest.getLat());
                humanTaggerRequest.setLon(parserRequest.getLon());
                Locale locale = parserRequest.getLocale();
                if (locale != null)
                {
                    humanTaggerRequest.setLocale(locale.toString());
                }
                else
                {
                    // A missing locale is sent explicitly as null, not left unset.
                    humanTaggerRequest.setLocale(null);
                }
                // call tagger service
                HumanTaggerResponse humanTaggerResponse = humanTagger.tag(humanTaggerRequest);
                // A null response, a null token list and an empty token list all count as no match
                // and keep the original path.
                if (humanTaggerResponse != null && humanTaggerResponse.getParsedTokens() != null && !humanTaggerResponse.getParsedTokens().isEmpty())
                {
                    ParsedPath humanPath = new ParsedPath(path.getModule());
                    humanPath.addModule("human");
                    // set score to 0
                    humanPath.setScore(0.0);
                    // The tagger's tokens replace the single UNKNOWN token entirely; the original
                    // query text is not kept in this path.
                    humanPath.setParsedTokenList(createTokenList(humanTaggerResponse.getParsedTokens()));
                    newPathList.add(humanPath);
                }
                else
                {
                    // if human parsing can't find any match, fallback to origin.
                    newPathList.add(path);
                }
            }
            else
            {
                newPathList.add(path);
            }
        }

        // Later commands see this list in place of the original one.
        contextWrapper.getContext().setPathList(newPathList);
        log(contextWrapper.getContext(), newPathList);
    }
    
    /**
     * Logs nothing for a null or empty list or when no module contains "human"; otherwise the same
     * list string goes to both STimer and the context log map.
     */
    private void log(ParserContext context, List<ParsedPath> newPathList)
    {
        List<ParsedPath> logPathList = new ArrayList<>();
        
        if(newPathList != null && !newPathList.isEmpty())
        {
            for(ParsedPath path : newPathList)
            {
                if(StringUtils.contains(path.getModule(), "human"))
                {
                    logPathList.add(path);
                }
            }
            
            if(logPathList.isEmpty())
            {
                return;
            }
            
            STimer.put(ParserContext.LogKey.HumanParsing.name(), logPathList.toString());
            context.getLogMap().put(ParserContext.LogKey.HumanParsing, logPathList.toString());
        }
    }

    /**
     * Copies tag and text from each tagger token into a parser token in the same order and marks
     * each one as an exact match; an empty input yields an empty list.
     */
    private List<ParsedToken> createTokenList(List<com.fenvovel.query.knowledge.parser.ParsedToken> parsedTokens)
    {
        List<ParsedToken> parsedTokenList = new ArrayList<>();
        for (com.fenvovel.query.knowledge.parser.ParsedToken parsedToken : parsedTokens)
        {
            ParsedToken token = new ParsedToken(parsedToken.getTag(), parsedToken.getToken());
            token.setExactMatch(true);
            parsedTokenList.add(token);
        }
        return parsedTokenList;
    }
}
