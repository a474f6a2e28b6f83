/*
 * Ranker step that, when any parsed path is a single exact-match category token tagged as brand,
 * drops every street-only path and every path that mixes brand and street tokens. doExecute takes
 * the path list from the parser context and filters it in place. It then logs the result under one
 * key to both the STimer trace and the context's log map. The request and response are not read.
 */
package com.fenvovel.onebox.parser.commands.ranker;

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
import com.fenvovel.search.commons.parser.TokenType;

import java.util.ArrayList;
import java.util.List;

public class RemoveStreetIfExactCategory extends RankerSubCommand
{
    @Override
    protected void doExecute(RequestWrapper<ParserRequest> request,
                             ContextWrapper<ParserContext> context, ResponseWrapper<ParserResponse> response)
            throws SearchFlowException {
        List<ParsedPath> pathList = context.getContext().getPathList();
        // The context's own list object is changed here, and no new list is set back on the
        // context.
        removeStreetIfExactCategory(pathList);
        log(context.getContext(), pathList);
    }


    private void log(ParserContext context, List<ParsedPath> parsedPathList)
    {
        // A null or empty list writes no log entry, so a filter that removes every path leaves no
        // trace.
        if (parsedPathList == null || parsedPathList.isEmpty())
        {
            return ;
        }

        STimer.put(ParserContext.LogKey.RemoveStreetIfExactCategory.name(), parsedPathList.toString());
        context.getLogMap().put(ParserContext.LogKey.RemoveStreetIfExactCategory, parsedPathList.toString());
    }



    /**
     * remove street and brand + street paths when a path is a single exact-match category token.
     */
    private void removeStreetIfExactCategory(List<ParsedPath> parsedPathList) {
        // The first pass only looks for a trigger path, and the first one found ends the scan.
        boolean needRemove = false;
        for (ParsedPath parsedPath : parsedPathList) {
            List<ParsedToken> tokens = parsedPath.getParsedTokenList();
            if (tokens == null || tokens.isEmpty()) {
                continue;
            }

            ParsedToken token = tokens.get(0);
            // The trigger needs exactly one token that is tagged BRAND, has sub-type CATEGORY and
            // matches exactly. For example, [BRAND/CATEGORY exact] triggers, but [BRAND/CATEGORY
            // exact, CITY] does not.
            if (tokens.size() == 1 && Tag.BRAND.equals(token.getTag())
                    && TokenType.CATEGORY.equals(token.getSubTagType())
                    && token.isExactMatch()) {
                needRemove = true;
                break;
            }
        }

        if (!needRemove) {
            return;
        }

        // Survivors are gathered into a new list, so the list being iterated is not changed during
        // the loop. The trigger path itself survives because it holds no STREET token.
        List<ParsedPath> pathNew = new ArrayList<ParsedPath>();
        for (ParsedPath parsedPath : parsedPathList) {
            if (isStreet(parsedPath) || isBrandStreet(parsedPath)) {
                continue;
            } else {
                pathNew.add(parsedPath);
            }
        }

        // Clearing and refilling keeps the same list object and the original order of the
        // surviving paths.
        parsedPathList.clear();
        parsedPathList.addAll(pathNew);

    }

    // street
    private boolean isStreet(ParsedPath parsedPath) {
        List<ParsedToken> tokens = parsedPath.getParsedTokenList();
        // An empty token list counts as not a street, and a path with more than one token never
        // counts as one here.
        if (tokens.isEmpty()) {
            return false;
        }
        ParsedToken token = tokens.get(0);
        if (tokens.size() == 1 && Tag.STREET.equals(token.getTag())) {
            return true;
        }
        return false;
    }

    // brand + street
    private boolean isBrandStreet(ParsedPath parsedPath) {
        List<ParsedToken> tokens = parsedPath.getParsedTokenList();

        // A path is brand plus street if any BRAND token and any STREET token appear anywhere in
        // it, in any order and alongside other tokens. [BRAND, CITY, STREET] matches, while a lone
        // [STREET] is caught by isStreet instead.
        boolean isBrand = false;
        boolean isStreet = false;
        for (ParsedToken token : tokens) {
            if (Tag.BRAND.equals(token.getTag())) {
                isBrand = true;
            } else if (Tag.STREET.equals(token.getTag())) {
                isStreet = true;
            }
        }

        return isBrand && isStreet;
    }

}
