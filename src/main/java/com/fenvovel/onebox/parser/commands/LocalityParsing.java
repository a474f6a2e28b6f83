/*
 * Runs only when the current region is MEA, and extracts a locality such as "block 12" out of an
 * UNKNOWN token in each non-exact path. Each token's text is lowercased and fully matched against
 * "(.*)(block|area) (\d+)(.*)". On the first match in a path, the token keeps the text around the
 * match and a LOCALITY token is appended to that path's token list. Tokens and token lists are
 * changed in place, and the rebuilt path list holds the same path objects in their original order.
 * Each locality found is logged to STimer under an indexed key and appended to the LocalityParsing
 * entry of the context log map.
 */
package com.fenvovel.onebox.parser.commands;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.LogObj;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * <pre>
 *   Tag Locality in given parsed Token List.
 *   This step only work for MEA now.
 * </pre>
 * 
 */
public class LocalityParsing extends SearchFlowCommand<ParserRequest, ParserContext, ParserResponse>
{
    /**
     * Joined with '|' into the pattern, so entries must be lowercase to match the lowercased
     * input, and any regex metacharacters in them would act as regex.
     */
    private static final String[] LOCALITY_INDICATORS = new String[] {"block", "area"};
    
    private Pattern localityPattern;

    /**
     * Builds "(.*)(block|area) (\d+)(.*)": exactly one space must separate the indicator from the
     * digits, and the greedy first group makes the last occurrence in the text the one that
     * matches.
     */
    public LocalityParsing()
    {
        StringBuilder regStr = new StringBuilder(); 
        regStr.append('(');
        regStr.append(".*)(");
        regStr.append(StringUtils.join(LOCALITY_INDICATORS, '|'));
        regStr.append(") (\\d+)(.*)");
        
        localityPattern = Pattern.compile(regStr.toString());
    }

    @Override
    protected void doExecute(
            RequestWrapper<ParserRequest> requestWrapper,
            ContextWrapper<ParserContext> contextWrapper,
            ResponseWrapper<ParserResponse> responseWrapper) throws SearchFlowException
    {
        ParserContext parserContext = contextWrapper.getContext();
        List<ParsedPath> pathList = parserContext.getPathList();
        List<ParsedPath> exactPathList = new ArrayList<>();
        // Counts only non-exact paths, so the first non-exact path gets 0 in its STimer key
        // whatever its position in the list.
        int index = 0;
        for (ParsedPath curPath : pathList)
        {
            // Exact paths are copied through untouched and do not use up an index.
            if (curPath.isExactPath())
            {
                // Keep Exact path, and escape them.
                exactPathList.add(curPath);   
                continue;
            }
            
            // tagLocality always returns the same path object it was given, possibly with edited
            // tokens.
            exactPathList.add(tagLocality(index++, curPath, parserContext));
        }
        parserContext.setPathList(exactPathList);
    }

    private ParsedPath tagLocality(int index, ParsedPath curPath, ParserContext parserContext)
    {
        List<ParsedToken> tokenList = curPath.getParsedTokenList();
        // A path with a null or empty token list is returned unchanged.
        if (CollectionUtils.isEmpty(tokenList))
        {
            return curPath;
        }

        ParsedToken newToken = null;
        for (ParsedToken curToken : tokenList)
        {
            if (!Tag.UNKNOWN.equals(curToken.getTag()))
            {
                continue;
            }

            // parseLocality returns null when the full-string match fails; otherwise it returns a
            // two-element array of remaining text and locality.
            String[] extractedLoalityInfo = parseLocality(curToken.getToken());
            if (extractedLoalityInfo == null || extractedLoalityInfo.length != 2)
            {
                continue;
            }

            // Only one locality per path is handled.
            curToken.setToken(extractedLoalityInfo[0]);
            // Example: "al nahda block 12 street" leaves the token as "al nahda" followed by three
            // spaces and "street" (group 1 ends with a space, one space is added and group 4
            // starts with one), and the new token holds "block 12".
            newToken = createLocalityToken(extractedLoalityInfo[1]);
            
            log(index, newToken, parserContext);
            
            // Only the first matching UNKNOWN token in a path is split; later tokens are not
            // examined.
            break;
        }

        if (newToken != null)
        {
            // The LOCALITY token is appended to the end of the path's own token list, not placed
            // next to the token it came from.
            tokenList.add(newToken);
        }

        return curPath;
    }

    /**
     * STimer gets one entry per call, keyed by the log key name plus the index, e.g.
     * "LocalityParsing0". The log-map entry accumulates instead: the last existing LocalityParsing
     * value is read, then "\n" and the new message are appended. So the first message is stored as
     * "\n" followed by the token text.
     */
    private void log(int index, ParsedToken newToken, ParserContext parserContext)
    {
        String message = null;
        
        if(newToken == null)
        {
            message = "";
        }
        else
        {
            message = newToken.toString();
        }
        
        STimer.put(ParserContext.LogKey.LocalityParsing.name() + index, message);
        
        List<LogObj> logList = parserContext.getLogMap().getLogList();
        String value = "";
        for(LogObj logObj : logList)
        {
            if(ParserContext.LogKey.LocalityParsing.equals(logObj.getKey()))
            {
                value = logObj.getValue();
            }
        }
        value = value + "\n" + message;
        parserContext.getLogMap().put(ParserContext.LogKey.LocalityParsing, value);
    }

    private ParsedToken createLocalityToken(String tokenStr)
    {
        ParsedToken token = new ParsedToken();
        
        token.setTag(Tag.LOCALITY);
        token.setToken(tokenStr);
        return token;
    }

    private String[] parseLocality(String srcStr)
    {
        // matches() requires the whole lowercased text to fit the pattern; a partial match returns
        // null.
        Matcher mat = localityPattern.matcher(StringUtils.lowerCase(srcStr));
        if (!mat.matches())
        {
            return null;
        }

        // Element 0 joins the text before the indicator with the text after the number, and
        // element 1 joins the indicator and the number with a single space.
        return new String[]
        { mat.group(1) + " " + mat.group(4), mat.group(2) + " " + mat.group(3) };
    }

    @Override
    protected boolean isSkipped(RequestWrapper<ParserRequest> requestWrapper, ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper)
    {
        // Skipped in every region other than MEA, regardless of the request or the paths.
        return !Region.MEA.equals(Region.getCurrentRegion());
    }
}
