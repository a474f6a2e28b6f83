/*
 * Adds two fallback readings when some path covers the query as a single admin, as judged by
 * PathUtils.isSingleAdminPath. isSkipped and doExecute apply the same test, so doExecute runs only
 * when a matching path exists. doExecute appends a BRAND path and a STREET path, each holding the
 * whole query as one token, to the context's existing list, and log then records them.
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
import com.fenvovel.onebox.parser.commands.contextual.taggers.PathUtils;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Adds brand and street readings of the whole query when it was parsed as a single admin.
 */
public class PostAdminParsing extends AbstractParserCommand {
    /**
     * Fixed score given to both generated paths.
     */
    private static final double POSTADMIN_SCORE = 0.207;

    @Override public boolean isSkipped(RequestWrapper<ParserRequest> requestWrapper,
                                       ContextWrapper<ParserContext> contextWrapper,
                                       ResponseWrapper<ParserResponse> responseWrapper) {
        String query = requestWrapper.getRequest().getQuery();
        List<ParsedPath> processedPathList = contextWrapper.getContext().getPathList();

        for (ParsedPath parsedPath : processedPathList) {
            if (PathUtils.isSingleAdminPath(query, parsedPath)) {
                //apply postAdmin if the query is a single ADMIN
                return false;
            }
        }
        return true;
    }

    @Override protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
                                      ContextWrapper<ParserContext> contextWrapper,
                                      ResponseWrapper<ParserResponse> responseWrapper)
            throws SearchFlowException {
        ParserRequest request = requestWrapper.getRequest();
        String query = request.getQuery();
        ParserContext context = contextWrapper.getContext();
        List<ParsedPath> paths = context.getPathList();

        List<ParsedPath> newPathList = new ArrayList<>();

        // Only the first single-admin path triggers the additions. The break after addAll adds the
        // pair once however many paths match, and it stops iterating a list that was just changed.
        for (ParsedPath parsedPath : paths) {
            if (PathUtils.isSingleAdminPath(query, parsedPath)) {
                newPathList.add(generateSingleTokenPath(query, Tag.BRAND));
                newPathList.add(generateSingleTokenPath(query, Tag.STREET));

                // The context's list is extended in place, so every earlier path stays.
                paths.addAll(newPathList);
                break;
            }
        }
        // Runs even when nothing was added, because log returns at once on an empty list.
        log(contextWrapper.getContext(),newPathList);

    }

    /**
     * Keeps paths whose module contains "postadmin", with a null module counting as no match, and
     * writes their text to STimer and the context log map under the PostAdminParsing key. Nothing
     * is written when no path qualifies.
     */
    private void log(ParserContext context, List<ParsedPath> newPathList){
        List<ParsedPath> postadminPaths=new ArrayList<>();
        if(newPathList==null||newPathList.isEmpty()){
            return;
        }
        for(ParsedPath path:newPathList){
            if(StringUtils.contains(path.getModule(),"postadmin")){
                postadminPaths.add(path);
            }
        }
        if(postadminPaths.isEmpty()){
            return;
        }
        STimer.put(ParserContext.LogKey.PostAdminParsing.name(), postadminPaths.toString());
        context.getLogMap().put(ParserContext.LogKey.PostAdminParsing,postadminPaths.toString());
    }

    /**
     * Builds a path with module "postadmin" that holds the entire query as one token of the given
     * tag.
     */
    private ParsedPath generateSingleTokenPath(String query, Tag tag) {

        ParsedPath parsedPath = new ParsedPath("postadmin");
        List<ParsedToken> parsedTokenList = new ArrayList<>();
        parsedTokenList.add(new ParsedToken(tag, query));
        parsedPath.setParsedTokenList(parsedTokenList);
        parsedPath.setScore(POSTADMIN_SCORE);
        return parsedPath;
    }
}
