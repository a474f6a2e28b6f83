/*
 * Declares one operation that turns a query string into its alternative tagged token sequences.
 */
package com.fenvovel.onboard.commons.knowledge.tagging;

import java.util.List;

public interface Tagger {
    public List<TokenList> tag(String query);
    
}
