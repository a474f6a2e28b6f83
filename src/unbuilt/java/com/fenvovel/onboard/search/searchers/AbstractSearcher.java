/*
 * Base for searchers over one on-disk Lucene index. The constructor records the index directory
 * and its version, initialize opens a reader and IndexSearcher, and release closes them. The
 * search methods need initialize first. They return the stored documents of at most maxDoc hits,
 * and null when an error is printed instead of thrown.
 */
package com.fenvovel.onboard.search.searchers;

import com.fenvovel.onboard.index.utils.Versions;
import com.fenvovel.onboard.search.address.lucene.AddressSearchQuery;
import com.fenvovel.search.cose.common.utils.lucene.DocIdsCollector;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TimeLimitingCollector;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Counter;

public abstract class AbstractSearcher implements Searcher {

  protected IndexSearcher indexSearcher;
  /**
   * Hit cap per search, 100 unless a subclass sets it.
   */
  protected int maxDoc = 100;
  protected File indexFile;
  private String version;

  public AbstractSearcher(File indexFile) {
    this.indexFile = indexFile;
    version = Versions.readVersion(indexFile);
  }

  @Override
  public void initialize() throws IOException {
    indexSearcher = new IndexSearcher(DirectoryReader.open(FSDirectory.open(indexFile)));
  }

  @Override
  public void release() {
    if (indexSearcher == null) {
      return;
    }
    IndexReader reader = indexSearcher.getIndexReader();
    try {
      // The finally closes the directory even when closing the reader fails; either IOException is
      // printed, not thrown.
      try {
        reader.close();
      } finally {
        if (reader instanceof DirectoryReader) {
          ((DirectoryReader) reader).directory().close();
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public List<Document> search(AddressSearchQuery request) {

    try {
      // Hits arrive in score order.
      TopDocs docs = indexSearcher.search(request.getLuceneQuery(), maxDoc);
      List<Document> documents = new ArrayList<Document>();
      for (ScoreDoc scoreDoc : docs.scoreDocs) {
        documents.add(indexSearcher.getIndexReader().document(scoreDoc.doc));
      }
      return documents;
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }
  
  public List<Document> search(AddressSearchQuery request,long time) {
    try {
      DocIdsCollector c=new DocIdsCollector(maxDoc);
      // clock in milliseconds for the time limit
      Counter clock=new Counter() {
        long delta=0;
        @Override
        public long addAndGet(long increment) {
          delta+=increment;
          return get();
        }  
        @Override
        public long get() {
          return System.currentTimeMillis()+delta;
        }
      };
      // On timeout this collector throws, and the catch returns null instead of the ids gathered
      // so far.
      TimeLimitingCollector ti=new TimeLimitingCollector(c, clock, time);
      indexSearcher.search(request.getLuceneQuery(),ti);
      List<Document> documents = new ArrayList<Document>();
      for (int doc : c.getIds()) {
        documents.add(indexSearcher.getIndexReader().document(doc));
      }
      return documents;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * No hit cap here; after an IOException the ids gathered before it are still returned.
   */
  public List<Integer> collectAllDocIds(AddressSearchQuery request) {
    DocIdsCollector c=new DocIdsCollector();
    try {
      indexSearcher.search(request.getLuceneQuery(),c);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return c.getIds();
  }

  public Document docId(Integer integer) {
    try {
      return indexSearcher.doc(integer);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  public IndexSearcher getIndexSearcher() {
    return indexSearcher;
  }
  @Override
  public String getVersion() {
    return version;
  }

}
