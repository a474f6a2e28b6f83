/*
 * Wraps a Lucene IndexWriter so that documents can be added either as schema-driven input
 * documents, converted through Solr's DocumentBuilder, or as ready Lucene documents. The schema
 * constructors look the schema up in SchemaManager, building it on first use. They then open a
 * writer that analyzes with the schema's index analyzer, with compound files off and the given
 * codec, falling back to CompressedStoredFieldCodec. The remaining methods pass straight through
 * to the inner writer, so the usual Lucene order applies: add or delete, commit, then close or
 * roll back.
 */
package com.fenvovel.unifiedsearch.index;

import com.fenvovel.unifiedsearch.common.Constants;
import com.fenvovel.unifiedsearch.core.SchemaManager;

import java.io.IOException;

import org.apache.lucene.codecs.Codec;
import org.apache.lucene.codecs.unified.CompressedStoredFieldCodec;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.update.DocumentBuilder;

public class UnifiedIndexWriter
{

    private IndexWriter indexWriter;

    /**
     * Stays null when the configuration constructor is used.
     */
    private IndexSchema indexSchema;

    private Codec codec;

    public UnifiedIndexWriter(Directory directory, String schemaName, Codec codec) throws IOException
    {

        // A null codec means the default compressed stored-field codec is used, the same as in the
        // two-argument constructor.
        if (codec == null)
            codec = new CompressedStoredFieldCodec();

        this.codec = codec;

        // The schema must be resolved before createIndexWriter, which reads its analyzer. An
        // undefined name throws here, before any writer or index lock is opened.
        indexSchema = SchemaManager.getInstance().getIndexSchema(schemaName);

        indexWriter = createIndexWriter(directory);

    }

    public UnifiedIndexWriter(Directory directory, String schemaName) throws IOException
    {

        codec = new CompressedStoredFieldCodec();

        indexSchema = SchemaManager.getInstance().getIndexSchema(schemaName);

        indexWriter = createIndexWriter(directory);

    }

    /**
     * Writes plain Lucene documents with the caller's configuration; no schema is used, so only
     * addDocument(Document) applies.
     */
    public UnifiedIndexWriter(Directory directory, IndexWriterConfig config) throws IOException
    {
        this.codec = config.getCodec();

        indexWriter = new IndexWriter(directory, config);
    }

    private IndexWriter createIndexWriter(Directory directory) throws IOException
    {

        IndexWriterConfig config = new IndexWriterConfig(Constants.LUCENE_VERSION, indexSchema.getAnalyzer());
        // Each segment is kept as separate files instead of being packed into one compound file.
        config.setUseCompoundFile(false);
        config.setCodec(codec);

        return new IndexWriter(directory, config);
    }

    public void addDocument(UnifiedInputDocument doc) throws IOException
    {

        SolrInputDocument solrInputDoc = doc.getDocument();

        // Each field is mapped through the schema's field types, and copy fields and boosts are
        // applied, producing the Lucene document.
        Document luceneDoc = DocumentBuilder.toDocument(solrInputDoc, indexSchema);

        indexWriter.addDocument(luceneDoc);

    }

    public void addDocument(Document doc) throws IOException
    {
        indexWriter.addDocument(doc);
    }

    public void deleteDocuments(Term term) throws IOException
    {
        indexWriter.deleteDocuments(term);
    }

    public int numDocs() throws IOException
    {
        return indexWriter.numDocs();
    }

    public void commit() throws IOException
    {
        indexWriter.commit();
    }

    public void close() throws IOException
    {
        indexWriter.close();
    }

    /**
     * Closes the writer and frees its lock without committing, unlike close().
     */
    public void rollback() throws IOException
    {
        indexWriter.rollback();
    }

    public void forceMerge(int maxNumSegments) throws IOException
    {
        // For example, 1 merges the whole index down to a single segment.
        indexWriter.forceMerge(maxNumSegments);

    }
}
