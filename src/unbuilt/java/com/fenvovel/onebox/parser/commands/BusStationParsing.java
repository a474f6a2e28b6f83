/*
 * In the CN region only, adds a brand-tagged variant of each path whose first UNKNOWN or
 * BRANDDOORSTREETXSTREET token ends with a bus suffix. The variant has model name "bus" and a
 * fixed score of 0.5, and is placed just before the original, which is always kept. Paths without
 * such a token pass unchanged. The new list replaces the context's path list, and paths whose
 * module contains "bus" are then logged.
 */
package com.fenvovel.onebox.parser.commands;

import com.fenvovel.address.common.datatype.Region;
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

import org.apache.commons.lang.StringUtils;

public class BusStationParsing extends AbstractParserCommand{

    /**
     * Matched against the end of the lower-cased token, so the Latin suffix matches in any letter
     * case.
     */
    private static final String[] BUS_SUFFIX = {"站","公交","bus station"};

    @Override
    protected boolean isSkipped(RequestWrapper<ParserRequest> requestWrapper,
            ContextWrapper<ParserContext> contextWrapper,
            ResponseWrapper<ParserResponse> responseWrapper)
    {
        // Every region other than CN skips the command.
        return Region.getCurrentRegion() != Region.CN;
    }

    @Override protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
            ContextWrapper<ParserContext> contextWrapper,
            ResponseWrapper<ParserResponse> responseWrapper) throws SearchFlowException
    {
        List<ParsedPath> newPathList = new ArrayList<ParsedPath>();
        ParserContext context = contextWrapper.getContext();


        for (ParsedPath path : context.getPathList())
        {
            // Only the first UNKNOWN or BRANDDOORSTREETXSTREET token is tested; later candidates
            // in the same path are ignored.
            int index = getTokenIndexNeedParse(path);
            if(index<0)
            {
                newPathList.add(path);
                continue;
            }

            String token = path.getParsedTokenList().get(index).getToken();
            if(isEndWithBusSuffix(token))
            {
                ParsedPath extractedPath = createBusPath(path, index, Tag.BRAND);
                newPathList.add(extractedPath);
            }

            // The original follows its variant, so the variant comes first in the output.
            newPathList.add(path);
        }

        context.setPathList(newPathList);

        log(context, newPathList);
    }

    /**
     * Nothing is written when no path's module contains "bus"; otherwise the matching paths' text
     * goes to both the STimer trace and the context log map.
     */
    private void log(ParserContext context, List<ParsedPath> newPathList)
    {
        List<ParsedPath> busPathList = new ArrayList<>();
        if(newPathList==null || newPathList.isEmpty())
        {
            return;
        }

        for(ParsedPath path : newPathList)
        {
            if(StringUtils.contains(path.getModule(), "bus"))
            {
                busPathList.add(path);
            }
        }

        if(busPathList.isEmpty())
        {
            return;
        }

        STimer.put(ParserContext.LogKey.BusStationParsing.name(), busPathList.toString());
        context.getLogMap().put(ParserContext.LogKey.BusStationParsing, busPathList.toString());
    }

    private int getTokenIndexNeedParse(ParsedPath path)
    {
        for(int i=0;i<path.getParsedTokenList().size();i++)
        {
            Tag tag = path.getParsedTokenList().get(i).getTag();
            if(tag==Tag.BRANDDOORSTREETXSTREET || tag==Tag.UNKNOWN)
            {
                return i;
            }
        }
        return -1;
    }

    private boolean isEndWithBusSuffix(String token)
    {
        for (String s : BUS_SUFFIX)
        {
            if(token.toLowerCase().endsWith(s))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Copies each token with only its tag and text, so retagging the copy to BRAND leaves the
     * original path's tokens unchanged; the country list is taken from the original path.
     */
    private ParsedPath createBusPath(ParsedPath path, int index, Tag tag)
    {
        List<ParsedToken> tokens = new ArrayList<ParsedToken>();
        for (ParsedToken t : path.getParsedTokenList())
        {
            tokens.add(new ParsedToken(t.getTag(), t.getToken()));
        }

        tokens.get(index).setTag(Tag.BRAND);
        ParsedPath extractedPath = new ParsedPath("bus");
        extractedPath.setParsedTokenList(tokens);
        extractedPath.setCountryFromKnowledge(path.getCountryFromKnowledge());
        extractedPath.setScore(0.5);

        return extractedPath;
    }
}
