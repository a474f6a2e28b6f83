/*
 * Mutable holder for the parsed tokens a human tagger returns; the list is null until set.
 */
package com.fenvovel.query.knowledge.parser;

import java.util.List;

public class HumanTaggerResponse {
    private List<ParsedToken> parsedTokens;

    public List<ParsedToken> getParsedTokens() {
        return parsedTokens;
    }

    public void setParsedTokens(List<ParsedToken> parsedTokens) {
        this.parsedTokens = parsedTokens;
    }
}
