/*
 * Supplies the human-regex variant of AbstractHumanParsing: tokens come from HumanTagger's regex
 * tagger and the source reported is "human_regex".
 */
package com.fenvovel.onebox.parser.commands;

import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.utils.HumanTagger;

import java.util.List;

public class HumanRegexParsing extends AbstractHumanParsing {

    @Override
    protected String currentParserSource() {
        return "human_regex";
    }

    @Override
    protected List<ParsedToken> humanTag(String query) {
        return HumanTagger.humanRegexTag(query);
    }

}
