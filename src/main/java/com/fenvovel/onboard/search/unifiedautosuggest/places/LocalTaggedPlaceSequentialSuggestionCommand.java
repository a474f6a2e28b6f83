/*
 * Returns the parent class's field-tagged query with its local flag set to true, and passes on
 * null when the parent builds no query.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.query.knowledge.cqu.UnifiedSearchTermCandidate;

public class LocalTaggedPlaceSequentialSuggestionCommand extends TaggedPlaceSequentialSuggestionCommand {

    @Override
    protected FieldTaggedQuery createFieldTaggedQuery(UnifiedSearchTermCandidate unifiedSearchTermCandidate,
            SuggestionContext context) {
        FieldTaggedQuery taggedQuery = super.createFieldTaggedQuery(unifiedSearchTermCandidate, context);
        // A null query means there is nothing to mark as local, so null is returned before
        // setLocal would be called on it.
        if (taggedQuery == null) {
            return null;
        }
        taggedQuery.setLocal(true);
        return taggedQuery;
    }
}
