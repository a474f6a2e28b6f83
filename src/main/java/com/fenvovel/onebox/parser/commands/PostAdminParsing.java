/*
 * When a path covers the query as a single admin, adds two one-token alternatives to the context's
 * path list: one tags the whole query as a brand and the other as a street. isSkipped and
 * doExecute use the same PathUtils.isSingleAdminPath test, so doExecute runs only when at least
 * one path passes it.
 */
package com.fenvovel.onebox.parser.commands;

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
import com.fenvovel.onebox.parser.utils.PathUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Adds a brand path and a street path covering the whole query when a path is a single admin path.
 * 
 */
public class PostAdminParsing extends AbstractParserCommand {
    /**
     * Fixed score of each added path, set outright rather than added to the admin path's score.
     */
    private static final double POSTADMIN_SCORE = 0.207;
    
    @Override
    public boolean isSkipped(RequestWrapper<ParserRequest> requestWrapper,
                             ContextWrapper<ParserContext> contextWrapper,
                             ResponseWrapper<ParserResponse> responseWrapper) {
        // light search requests skip this command
        if (requestWrapper.getRequest().isLightSearch()) {
            return true;
        }
        // The command runs only if some path is a single admin path for the raw query, so an empty
        // path list skips it.
        String query = requestWrapper.getRequest().getQuery();
        List<ParsedPath> paths = contextWrapper.getContext().getPathList();
        
        for (ParsedPath path : paths) {
            if (PathUtils.isSingleAdminPath(query, path)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
                             ContextWrapper<ParserContext> contextWrapper,
                             ResponseWrapper<ParserResponse> responseWrapper)
            throws SearchFlowException {
        
        String query = requestWrapper.getRequest().getQuery();
        List<ParsedPath> paths = contextWrapper.getContext().getPathList();
        List<ParsedPath> successPath = new ArrayList<ParsedPath>();
        for (ParsedPath path : paths) {
            // For a query such as "springfield", the first matching path yields a BRAND path and a
            // STREET path, each holding the one token "springfield".
            if (PathUtils.isSingleAdminPath(query, path)) {
                successPath.add(generateSingleTokenPath(query, Tag.BRAND, path));
                successPath.add(generateSingleTokenPath(query, Tag.STREET, path));
                // The new paths go into the same list being iterated, and the break right after
                // ends the loop. So only the first matching admin path is expanded, and the added
                // paths are not visited.
                paths.addAll(successPath);
                break;
            }
        }
        log(contextWrapper.getContext(), successPath);
    }
    
    private void log(ParserContext context, List<ParsedPath> paths) {
        List<ParsedPath> successed = new ArrayList<ParsedPath>();
        if (paths != null && !paths.isEmpty()) {
            for (ParsedPath path : paths) {
                // Only paths whose module contains postadmin are logged, and both generated paths
                // match; when none match, nothing is written.
                if (StringUtils.contains(path.getModule(), "postadmin")) {
                    successed.add(path);
                }
            }
            if (successed.isEmpty()) {
                return;
            }
            context.getLogMap().put(this.getClass().getName(), successed.toString());
        }
    }
    
    private ParsedPath generateSingleTokenPath(String query, Tag tag, ParsedPath path) {
        // The path takes only the tagging status from the admin path. Its module, score and score
        // log are set fresh.
        ParsedPath pPath = new ParsedPath("postadmin");
        // a single token holding the whole query
        List<ParsedToken> pathElements = new ArrayList<ParsedToken>();
        pathElements.add(new ParsedToken(tag, query));
        pPath.setParsedTokenList(pathElements);
        
        pPath.setScore(POSTADMIN_SCORE);
        pPath.getScoreLog().assign(this.getClass().getSimpleName(), POSTADMIN_SCORE);
        pPath.setTaggingStatus(path.getTaggingStatus());
        return pPath;
    }
}
