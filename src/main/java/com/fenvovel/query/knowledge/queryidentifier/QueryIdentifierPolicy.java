/*
 * Holds a single spell-check flag for query identification, with two shared presets: the
 * no-argument form leaves it false, while SPELL_CHECK sets it true.
 */
package com.fenvovel.query.knowledge.queryidentifier;

public class QueryIdentifierPolicy {
    public static QueryIdentifierPolicy NOT_SPELL_CHECK = new QueryIdentifierPolicy();
    public static QueryIdentifierPolicy SPELL_CHECK = new QueryIdentifierPolicy(true);

    public boolean isSpellCheck = false;


    public QueryIdentifierPolicy() {
    }
    public QueryIdentifierPolicy(boolean isSpellCheck) {
        this.isSpellCheck = isSpellCheck;
    }
}
