/*
 * Contract for turning one source record of type D into index documents under an IndexingContext.
 */
package com.fenvovel.onboard.index.address.v2.doc;

import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.unifiedsearch.index.UnifiedInputDocument;

import java.util.List;

public interface DocBuilder<D> {
	public List<UnifiedInputDocument> build(D data, IndexingContext context);
}
