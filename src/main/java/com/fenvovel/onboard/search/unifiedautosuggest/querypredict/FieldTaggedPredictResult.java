/*
 * Contract for a prediction result: the full list of tagged predicted queries, plus a check and a
 * lookup for one tag type.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.querypredict;

import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.query.knowledge.Tag;

import java.util.List;

public interface FieldTaggedPredictResult {

    public List<FieldTaggedQuery> getPredictTagQuery();

    public boolean hasTaggedQuery(Tag.TagType tag);

    public List<FieldTaggedQuery> getTaggedQuery(Tag.TagType tag);

}
