/*
 * Process-wide singleton that hands out one UnifiedIndexWriter per index path, compared
 * case-insensitively. getIndexWriter checks the map under the instance lock and on a miss calls
 * createIndexWriter. That method picks a codec and schema, creates the folder, opens the writer,
 * registers field numbers with a dummy document and only then caches the writer. A failed open
 * returns null and caches nothing, so the next request for that path tries again.
 */
package com.fenvovel.onboard.index.address.v2.writer;

import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexCountry;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexLayer;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexState;
import com.fenvovel.onboard.index.address.utils.DummyDocumentUtil;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.unifiedsearch.index.UnifiedIndexWriter;
import com.fenvovel.unifiedsearch.index.UnifiedInputDocument;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.codecs.unified.CompressedStoredFieldCodec;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.FSDirectory;

public class IndexWriterFactory{
    private Logger logger = Logger.getLogger(IndexWriterFactory.class);

    /**
     * Writers keyed by the lowercased index path; the map is read and written only while
     * getIndexWriter holds the instance lock.
     */
    private Map<String, UnifiedIndexWriter> writers = new HashMap<String, UnifiedIndexWriter>();

    private static IndexWriterFactory instance = new IndexWriterFactory();
    private IndexWriterFactory()
    {

    }

    public synchronized UnifiedIndexWriter getIndexWriter(IndexingContext context){
        String key = context.getArea().getIndexPath().toLowerCase(Locale.ROOT);
        // Lookup and create run under the same lock, so a key gets only one writer.
        if (writers.get(key) == null)
            return createIndexWriter(context);
        return writers.get(key);
    }

    /**
     * Only called from the synchronized getIndexWriter, so the map write cannot race with lookups.
     */
    private UnifiedIndexWriter createIndexWriter(IndexingContext context){
        String key = context.getArea().getIndexPath().toLowerCase(Locale.ROOT);

        UnifiedIndexWriter indexWriter = null;
        try {
            CompressedStoredFieldCodec codec = null;
            // Incremental builds use the compressed stored-field codec; otherwise null is passed
            // for the codec.
            if (context.isIncremental()) {
                codec = new CompressedStoredFieldCodec();
            }
            String schemaName = getSolrSchema(context.getArea().getLayer());
            indexWriter = new UnifiedIndexWriter(FSDirectory.open(createIndexFolder(context.getArea().getIndexPath())),
                    schemaName, codec);

            // Runs before the writer is cached, so no caller gets it until the dummy document has
            // been added and deleted.
            finalizeFieldNumbers(indexWriter, context);

            writers.put(key, indexWriter);
        } catch (IOException e) {
            logger.error("Failed to create Index Writer for path:" + context.getArea().getIndexPath(), e);
        }
        return indexWriter;
    }

    /**
     * Takes the state code from the first state of the first country in the area, or null when
     * there is none. Any exception is logged as a warning, and the writer is still cached and
     * used.
     */
    private void finalizeFieldNumbers(UnifiedIndexWriter indexWriter, IndexingContext context) {
        try {
            IndexArea area = context.getArea();
            String stateCode = null;
            if (CollectionUtils.isNotEmpty(area.getIndexCountryList())) {
                if (CollectionUtils.isNotEmpty(area.getIndexCountryList().get(0).getIndexStateList())) {
                    stateCode = area.getIndexCountryList().get(0).getIndexStateList().get(0).getStateCode();
                }
            }
            UnifiedInputDocument dummyDoc = DummyDocumentUtil.createDummyDocument(
                    context.getRegion(), area.getLayer(), area.getIndexCountryList().get(0).getCountry(), stateCode);
            // Add and immediately delete a dummy document so the field numbers get fixed
            if (dummyDoc != null) {
                indexWriter.addDocument(dummyDoc);
                // Deletes by the value fake.id on the indexed id field, so only documents carrying
                // that id are removed.
                indexWriter.deleteDocuments(new Term(AddressSchema.STR_INDEXED_ID.getField(), "fake.id"));
            }
        }catch (Exception e)
        {
            logger.warn("add dummy document failed!", e);
        }

    }

    /**
     * STREET and DOOR share the street schema and ADMIN gets the admin-centre schema; any other
     * layer yields null, which is passed to the writer constructor as is.
     */
    private synchronized String getSolrSchema(IndexLayer layer)
    {
        String schemaName = null;
        switch (layer)
        {
            case STREET:
            case DOOR:
                schemaName = AddressSchema.getStreetSchemaName();
                break;
            case ADMIN:
                schemaName = AddressSchema.getAdminCenterSchemaName();
                break;
            default:
                break;
        }
        return schemaName;
    }

    /**
     * Failures to create folders are only logged, and the File is returned either way.
     */
    private synchronized File createIndexFolder(String path)
    {
        File indexFile = new File(path);
        try {
            if (!indexFile.getParentFile().exists()) {
                logger.info("Create parent path: " + indexFile.getParentFile().getAbsolutePath());
                if (!indexFile.getParentFile().mkdirs()) {
                    logger.info("Failed to create parent path: " + indexFile.getParentFile().getAbsolutePath());
                }
            }
            logger.info("Create index path: " + indexFile.getAbsolutePath());
            // mkdirs also returns false when the folder already exists, so reopening an existing
            // index logs this failure message too.
            if (!indexFile.mkdirs()) {
                logger.info("Failed to create index path: " + indexFile.getAbsolutePath());
            }
        } catch (Exception e) {
            logger.error("Failed to create index path: " + indexFile.getAbsolutePath(), e);
        }

        if (indexFile.exists()) {
            // Logs the folder's current files, one numbered line per file, starting at 1.
            File[] files = indexFile.listFiles();
            logger.info("File list in " + indexFile.getAbsolutePath() + ": ");
            for (int index=0; index < files.length; index++) {
                logger.info((index+1) + ") " + files[index].getAbsolutePath());
            }
        } else {
            logger.info("Folder does not exist: " + indexFile.getAbsolutePath() + ": ");
        }
        return indexFile;
    }

    /**
     * The instance is created eagerly when the class loads, so every caller shares one writer map.
     */
    public static IndexWriterFactory getInstance()
    {
        return instance;
    }
}
