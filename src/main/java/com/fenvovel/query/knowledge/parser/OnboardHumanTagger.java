/*
 * Adapts a shared parser-side human tagger to this package's HumanTagger interface. tag sends the
 * query to that tagger's singleton and keeps only the first returned path. It then copies each
 * token of that path into a local ParsedToken holding the tag's name and the token text.
 */
package com.fenvovel.query.knowledge.parser;

import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.query.knowledge.HumanTagger;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class OnboardHumanTagger implements HumanTagger {
    @Override
    public HumanTaggerResponse tag(HumanTaggerRequest request) {
        // An empty or null query, or an empty or null path list, returns a response whose token
        // list is null, not empty.
        if (StringUtils.isEmpty(request.getQuery())){
            return new HumanTaggerResponse();
        }
        List<ParsedPath> paths = com.fenvovel.onebox.parser.utils.HumanTagger.getInstance().getPaths(request.getQuery());
        if (paths == null || paths.isEmpty()){
            return new HumanTaggerResponse();
        }
        HumanTaggerResponse response = new HumanTaggerResponse();
        response.setParsedTokens(convertTokens(paths.get(0).getParsedTokenList()));
        return response;
    }

    private List<ParsedToken> convertTokens(List<com.fenvovel.onebox.parser.datatypes.ParsedToken> parsedTokenList) {
        // A path with a null or empty token list gives an empty list rather than null.
        if (parsedTokenList == null || parsedTokenList.isEmpty()){
            return new ArrayList<>();
        }
        List<ParsedToken> newTokens = new ArrayList<>();
        for (com.fenvovel.onebox.parser.datatypes.ParsedToken token : parsedTokenList){
            newTokens.add(createToken(token));
        }
        return newTokens;
    }

    private ParsedToken createToken(com.fenvovel.onebox.parser.datatypes.ParsedToken token) {
        ParsedToken newToken = new ParsedToken();
        newToken.setTag(token.getTag().name());
        newToken.setToken(token.getToken());
        return newToken;
    }
}
