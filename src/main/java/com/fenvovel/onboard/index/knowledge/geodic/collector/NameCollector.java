/*
 * Receives each read document with its source tag; process runs once after all reading.
 */
package com.fenvovel.onboard.index.knowledge.geodic.collector;

import com.fenvovel.onboard.commons.tag.Tag;

import org.apache.lucene.document.Document;

public interface NameCollector {
    void addDocument(Document doc, Tag type);
    void process();
}
