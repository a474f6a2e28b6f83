/*
 * Turns single-token UNKNOWN paths whose text holds a latitude/longitude pair into paths with
 * separate LAT and LON tokens. isSkipped uses the same single-UNKNOWN test as doExecute, so the
 * command runs only when such a path exists. doExecute builds a new list with one path per input
 * in the same order, swapping in the result of createLatLonPath when it matches and keeping the
 * original otherwise. Matched paths carry an added "latlon" module and score 1.0, and the log step
 * writes only those paths to the trace and the context log map.
 */
package com.fenvovel.onebox.parser.commands;

import com.fenvovel.address.common.datatype.GeoCode;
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

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;

/**
 * handle queries giving a latitude and longitude.
 * 
 */
public class LatLonParserCommand extends AbstractParserCommand
{

    @Override
    public boolean isSkipped(RequestWrapper<ParserRequest> requestWrapper,
            ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper)
    {
        // An empty path list makes the loop fall through to true, so the command is skipped.
        List<ParsedPath> paths = contextWrapper.getContext().getPathList();
        for (ParsedPath path : paths)
        {
            List<ParsedToken> parsedTokens = path.getParsedTokenList();
            // only tag latLon parsing for unknown path
            if (parsedTokens.size() == 1 && parsedTokens.get(0).getTag() == Tag.UNKNOWN)
            {
                return false;
            }
        }
        return true;
    }

    /*
     * create latlon path for the path which match the pattern.
     */
    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
            ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper)
            throws SearchFlowException
    {
        List<ParsedPath> pathList = contextWrapper.getContext().getPathList();
        // Output order and size match the input list; no path is dropped.
        List<ParsedPath> newPathList = new ArrayList<>();
        for (ParsedPath path : pathList)
        {
            List<ParsedToken> parsedTokens = path.getParsedTokenList();
            // only tag latLon parsing for unknown path
            if (parsedTokens.size() == 1 && parsedTokens.get(0).getTag() == Tag.UNKNOWN)
            {
                // A null result means the pattern did not match, so the UNKNOWN path is kept
                // unchanged.
                ParsedPath newPath = createLatLonPath(path);
                if (newPath != null)
                {
                    newPathList.add(newPath);
                }
                else
                {
                    newPathList.add(path);
                }
            }
            else
            {
                newPathList.add(path);
            }
        }
        contextWrapper.getContext().setPathList(newPathList);
        log(contextWrapper.getContext(), newPathList);
    }

    /**
     * Writes nothing when the list is null or empty or when no module contains "latlon".
     */
    private void log(ParserContext context, List<ParsedPath> newPathList)
    {
        List<ParsedPath> logPathList = new ArrayList<>();
        
        if(newPathList != null && !newPathList.isEmpty())
        {
            for(ParsedPath path : newPathList)
            {
                if(StringUtils.contains(path.getModule(), "latlon"))
                {
                    logPathList.add(path);
                }
            }
            
            if(logPathList.isEmpty())
            {
                return;
            }
            
            STimer.put(ParserContext.LogKey.LatLonParserCommand.name(), logPathList.toString());
            context.getLogMap().put(ParserContext.LogKey.LatLonParserCommand, logPathList.toString());
        }
    }

    /**
     * Reads only the first token; the caller passes only paths that have exactly one token.
     * Returns null when the pattern finds no match.
     */
    private ParsedPath createLatLonPath(ParsedPath path)
    {
        String query = path.getParsedTokenList().get(0).getToken();
        // remove all spaces
        query = StringUtils.remove(query, ' ');
        // Only the space character is removed, so tabs or other whitespace stay in the text the
        // pattern sees.
        Matcher matcher = GeoCode.LAT_LON_PATTERN.matcher(query);
        // find() accepts a match anywhere in the text, so surrounding characters do not prevent a
        // match unless the pattern itself is anchored.
        if (matcher.find())
        {
            ParsedPath latlonPath = new ParsedPath(path.getModule());
            List<ParsedToken> parsedTokenList = new ArrayList<>();
            // Groups 1 and 5 are chosen by the capture numbering of GeoCode.LAT_LON_PATTERN;
            // changing that pattern's groups shifts what ends up in these tokens.
            ParsedToken latToken = new ParsedToken(Tag.LAT, matcher.group(1));
            ParsedToken lonToken = new ParsedToken(Tag.LON, matcher.group(5));
            parsedTokenList.add(latToken);
            parsedTokenList.add(lonToken);
            latlonPath.setParsedTokenList(parsedTokenList);
            latlonPath.addModule("latlon");
            // The human path in HumanParsing gets score 0, while this path gets 1.0.
            latlonPath.setScore(1.0);
            return latlonPath;
        }
        else
        {
            return null;
        }
    }
}
