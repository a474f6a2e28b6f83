/*
 * Supplies the human-mapping variant of AbstractHumanParsing: tokens come from HumanTagger's
 * mapping tagger and the source reported is "human_mapping".
 */
package com.fenvovel.onebox.parser.commands;

import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.utils.HumanTagger;

import java.util.List;

public class HumanMappingParsing extends AbstractHumanParsing {

    @Override
    protected String currentParserSource() {
        return "human_mapping";
    }

    @Override
    protected List<ParsedToken> humanTag(String query) {
        return HumanTagger.humanMappingTag(query);
    }

}
