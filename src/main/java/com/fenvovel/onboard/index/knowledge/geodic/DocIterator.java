/*
 * Turns a map from a stored name to its set of Lucene terms into one document per map key, in the
 * key set's iteration order. Each document indexes every term under that term's own field and
 * stores the key under "store_name" without indexing it, so a hit on any of its terms yields the
 * name. The two field types are built once in the constructor and frozen before any document is
 * created.
 */
package com.fenvovel.onboard.index.knowledge.geodic;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.Term;

public class DocIterator implements Iterator<Document> {
    private Map<String, Set<Term>> termMap;

    private Iterator<String> iter;

    private FieldType INDEX_WITHOUT_POSITION_NOT_STORE;

    private FieldType STORE_WITHOUT_INDEX;

    public DocIterator(final Map<String, Set<Term>> termMap) {
        this.termMap = termMap;
        this.iter = termMap.keySet().iterator();
        prepareFieldType();
    }

    public boolean hasNext() {
        return this.iter.hasNext();
    }

    /**
     * At the end of the keys the key set iterator throws NoSuchElementException, so callers must
     * check hasNext first.
     */
    public Document next() {
        String name = this.iter.next();

        Document doc = new Document();

        for (Term term : this.termMap.get(name)) {
            doc.add(new Field(term.field(), term.text(), INDEX_WITHOUT_POSITION_NOT_STORE));
        }

        doc.add(new Field("store_name", name, STORE_WITHOUT_INDEX));

        return doc;
    }

    /**
     * Does nothing, so entries cannot be removed from the map through this iterator.
     */
    public void remove() {
    }

    private void prepareFieldType() {
        // field for indexing, but without store and process term position
        INDEX_WITHOUT_POSITION_NOT_STORE = new FieldType(TextField.TYPE_NOT_STORED);
        // Norms are dropped and DOCS_ONLY keeps only which documents hold a term, with no
        // frequencies, positions or term vectors, since these fields are only matched, never
        // scored by length or phrase.
        INDEX_WITHOUT_POSITION_NOT_STORE.setOmitNorms(true);
        INDEX_WITHOUT_POSITION_NOT_STORE.setIndexed(true);
        INDEX_WITHOUT_POSITION_NOT_STORE.setIndexOptions(FieldInfo.IndexOptions.DOCS_ONLY);
        INDEX_WITHOUT_POSITION_NOT_STORE.setStored(false);
        INDEX_WITHOUT_POSITION_NOT_STORE.setStoreTermVectorPositions(false);
        INDEX_WITHOUT_POSITION_NOT_STORE.setStoreTermVectors(false);
        INDEX_WITHOUT_POSITION_NOT_STORE.setStoreTermVectorOffsets(false);
        INDEX_WITHOUT_POSITION_NOT_STORE.freeze();

        // field for only store, but without indexing
        STORE_WITHOUT_INDEX = new FieldType(TextField.TYPE_STORED);
        STORE_WITHOUT_INDEX.setOmitNorms(true);
        STORE_WITHOUT_INDEX.setIndexed(false);
        STORE_WITHOUT_INDEX.setIndexOptions(FieldInfo.IndexOptions.DOCS_ONLY);
        STORE_WITHOUT_INDEX.setStoreTermVectorPositions(false);
        STORE_WITHOUT_INDEX.setStoreTermVectors(false);
        STORE_WITHOUT_INDEX.setStoreTermVectorOffsets(false);
        STORE_WITHOUT_INDEX.freeze();
    }
}
