/*
 * Base parser command that lets an external source re-parse queries that earlier steps left
 * entirely unparsed. It runs only for non-light searches where some path is a single UNKNOWN
 * token. Execution then cuts the path list down to just those paths, and each is swapped for a
 * path built from the subclass's humanTag tokens when those tokens are non-empty. Subclasses
 * supply the tokens and a source tag; the tag marks the module of the new paths and decides which
 * paths get logged.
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

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public abstract class AbstractHumanParsing extends AbstractParserCommand {

    /**
     * Generate token list for current parsing external source <br>
     */
    protected abstract List<ParsedToken> humanTag(String query);

    /**
     * Return current parsing source's tag to identify different external source's parsing <br>
     */
    protected abstract String currentParserSource();

    /**
     * Light searches are skipped, and so is any request whose path list holds no single-token
     * UNKNOWN path, including an empty path list.
     */
    @Override
    public boolean isSkipped(RequestWrapper<ParserRequest> request, ContextWrapper<ParserContext> context,
            ResponseWrapper<ParserResponse> response) {
        if (request.getRequest().isLightSearch()) {
            return true;
        }
        for (ParsedPath path : context.getContext().getPathList()) {
            List<ParsedToken> tokens = path.getParsedTokenList();
            if (tokens.size() == 1 && tokens.get(0).getTag() == Tag.UNKNOWN) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> request, ContextWrapper<ParserContext> context,
            ResponseWrapper<ParserResponse> response) throws SearchFlowException {
        ParserRequest parserRequest = request.getRequest();
        List<ParsedPath> pathList = context.getContext().getPathList();

        // result paths list
        List<ParsedPath> paths = new ArrayList<>();
        for (ParsedPath path : pathList) {
            List<ParsedToken> tokenList = path.getParsedTokenList();
            // only paths with a single UNKNOWN token are kept, replaced by the external source's parsing if it has one
            if (tokenList.size() == 1 && tokenList.get(0).getTag() == Tag.UNKNOWN) {
                // humanTag receives the whole request query, not the token text. It is called
                // again for every matching path, so duplicate unknown paths each trigger a
                // separate call.
                ParsedPath addPath = createPath(humanTag(parserRequest.getQuery()));
                if (addPath==null){
                    paths.add(path);
                }else {
                    paths.add(addPath);
                }
            }
        }
        context.getContext().setPathList(paths);
        log(context.getContext(), paths);
    }

    /**
     * Returns null for a null or empty token list so that the caller keeps the original path. A
     * new path starts at score 0.0 with its own score-log entry; it does not inherit the replaced
     * path's score.
     */
    private ParsedPath createPath(List<ParsedToken> tokens) {
        if (CollectionUtils.isEmpty(tokens)) {
            return null;
        }
        ParsedPath result = new ParsedPath("");
        result.setParsedTokenList(tokens);
        result.addModule(currentParserSource());
        result.setScore(0.0);
        result.getScoreLog().assign(getClass().getSimpleName(), 0.0);
        return result;
    }

    /**
     * Stores, under this class's name, only the paths whose module contains the source tag, while
     * the verbose trace prints the full path list.
     */
    private void log(ParserContext context, List<ParsedPath> paths) {
        List<ParsedPath> externalPath = new ArrayList<>();
        if (paths == null || paths.isEmpty()) {
            return;
        }
        for (ParsedPath path : paths) {
            if (StringUtils.contains(path.getModule(), currentParserSource())) {
                externalPath.add(path);
            }
        }
        if (externalPath.isEmpty()) {
            return;
        }
        STimer.verbose(this.getClass().getName(), paths.toString());
        context.getLogMap().put(this.getClass().getName(), externalPath.toString());
    }
}
