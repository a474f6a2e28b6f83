package com.fenvovel.onboard.index;

import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.FieldInfo;

public class IndexUtils {
    /* Index without part of position info */
    public static final FieldType INDEX_WITHOUT_POSITION_STORE = new FieldType(TextField.TYPE_STORED);
    public static final FieldType INDEX_WITHOUT_POSITION_NOT_STORE = new FieldType(TextField.TYPE_NOT_STORED);

    static {
        /*  A space saving index which can be used for perfect match query
            But it's not applicable for phrase query to calculate match distance
         */
        INDEX_WITHOUT_POSITION_STORE.setOmitNorms(true);
        INDEX_WITHOUT_POSITION_STORE.setIndexed(true);
        // DOCS_ONLY keeps no term frequencies or positions, so these fields can match terms but
        // cannot serve phrase or proximity queries.
        INDEX_WITHOUT_POSITION_STORE.setIndexOptions(FieldInfo.IndexOptions.DOCS_ONLY);
        INDEX_WITHOUT_POSITION_STORE.setStored(true);
        // Freezing makes the shared constants immutable; any later setter call on them throws
        // IllegalStateException.
        INDEX_WITHOUT_POSITION_STORE.freeze();

        INDEX_WITHOUT_POSITION_NOT_STORE.setOmitNorms(true);
        INDEX_WITHOUT_POSITION_NOT_STORE.setIndexed(true);
        INDEX_WITHOUT_POSITION_NOT_STORE.setIndexOptions(FieldInfo.IndexOptions.DOCS_ONLY);
        INDEX_WITHOUT_POSITION_NOT_STORE.setStored(false);
        INDEX_WITHOUT_POSITION_NOT_STORE.freeze();
    }
}
