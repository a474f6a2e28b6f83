/*
 * Supplies the base alias filter with the state root name and its aliases from the Korean
 * knowledge repository, together with the unchanged token text. A failed lookup is retried once
 * with the text trimmed and each space replaced by a hyphen, so "x y" is tried again as "x-y".
 */
package com.fenvovel.onboard.commons.analyzers.filters;

import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.analysis.TokenStream;

/**
 * KR state alias
 */
public class KoreanStateAliasFilter extends KoreanAdminAliasFilter{
    public KoreanStateAliasFilter(TokenStream input) {
        super(input);
    }

    @Override
    protected Set<String> getAdminAlias(String input) {
        // As a set, duplicates among root, aliases and input collapse into one emitted token, in
        // no fixed order.
        Set<String> result = new HashSet<>();
        RootAliasContainer container = getKnowledgeRepository().getStateRoot(input);
        if (container == null) {
            container = getKnowledgeRepository().getStateRoot(input.trim().replace(
                    CHAR_SPACE, ADMIN_CONNECTOR));
        }
        if (container != null) {
            result.add(container.getRoot());
            for (Alias alias : container.getAliasList()) {
                result.add(alias.getAliasName());
            }
        }
        // add the original input
        result.add(input);
        return result;
    }
}
