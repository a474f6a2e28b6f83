/*
 * Supplies the base alias filter with the city root name and all its aliases from the Korean
 * knowledge repository, plus the original token text. When the text as given matches no city, the
 * lookup is retried with surrounding whitespace trimmed and spaces turned into hyphens, so "x y"
 * is looked up as "x-y".
 */
package com.fenvovel.onboard.commons.analyzers.filters;

import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.analysis.TokenStream;

public class KoreanCityAliasFilter extends KoreanAdminAliasFilter {
    public KoreanCityAliasFilter(TokenStream input) {
        super(input);
    }

    @Override
    protected Set<String> getAdminAlias(String input) {
        // Held in a set, so a root, alias or input that repeat become one token; the emission
        // order is not fixed.
        Set<String> result = new HashSet<>();
        RootAliasContainer container = getKnowledgeRepository().getCityRoot(input);
        if (container == null) {
            container = getKnowledgeRepository().getCityRoot(input.trim().replace(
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
        // The input is added even when both lookups fail, so an unknown city still passes through
        // as itself.
        return result;
    }
}
