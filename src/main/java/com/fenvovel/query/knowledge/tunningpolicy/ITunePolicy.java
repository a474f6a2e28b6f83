/*
 * Contract for one tuning step that may rescore, reorder or add to a list of tagging candidates
 * for a query context.
 */
package com.fenvovel.query.knowledge.tunningpolicy;

import com.fenvovel.query.knowledge.TaggingCandidate;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;

import java.io.IOException;
import java.util.List;

public interface ITunePolicy {

    boolean tune(List<TaggingCandidate> taggingCandidateList, QueryIdentifierContext identifierContext) throws IOException;

}
