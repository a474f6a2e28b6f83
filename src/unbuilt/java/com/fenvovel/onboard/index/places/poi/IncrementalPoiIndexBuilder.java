package com.fenvovel.onboard.index.places.poi;

import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.onboard.commons.datatypes.SourcePoi;
import com.fenvovel.onboard.index.copy.IndexBuilder;
import com.fenvovel.unifiedsearch.index.UnifiedIndexWriter;
import com.fenvovel.unifiedsearch.index.UnifiedInputDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.apache.lucene.store.Directory;

/**
 * Builds incremental poi index
 *
 */

public class IncrementalPoiIndexBuilder extends PoiIndexBuilder
{

    /**
     * file that stores the ids of deleted and updated pois
     */
    private String deleteFileList = "IncrementalDeleteList";
    /**
     * writer for the file that stores the ids of deleted and updated pois
     */
    private PrintWriter deleteFileWriter = null;

    /**
     * @param sourceDir  source directory where sources file can be found
     * @param indexDir   index directory where the lucene index will be saved
     * @param productKey the product name
     * @param spaceKey   the space name
     */
    public IncrementalPoiIndexBuilder(File sourceDir, File indexDir, String productKey,
                                      String spaceKey)
    {
        super(sourceDir, indexDir, productKey, spaceKey);
    }

    /**
     * @param sourceDir  source directory where sources file can be found
     * @param indexDir   index directory where the lucene index will be saved
     * @param productKey the product name
     * @param spaceKey   the space name
     */
    public IncrementalPoiIndexBuilder(File sourceDir, File indexDir, GlobalNaming.ProductKey productKey,
                                      GlobalNaming.SpaceKey spaceKey)
    {
        super(sourceDir, indexDir, productKey, spaceKey);
    }

    /**
     * Creates {@link UnifiedInputDocument} from the given POI. This is the overridden method from the base class in
     * order to incorporate changes for incremental index creation.
     *
     * @param poi the {@link SourcePoi} need to indexed
     * @return created {@link UnifiedInputDocument}
     * @throws Exception exception during doc creation
     */
    @Override
    protected UnifiedInputDocument createDoc(SourcePoi poi) throws Exception
    {
        // A delete row is logged as "<id>|D" and returns null instead of a document, so nothing is
        // built for it.
        if (poi.getFlag() != null && poi.getFlag().equals("delete"))
        {
            deleteFileWriter.println(poi.getId() + "|D");
            return null;
        }
        // An update row is logged as "<id>|U" and still falls through to build a fresh document.
        if (poi.getFlag() != null && poi.getFlag().equals("update"))
        {
            deleteFileWriter.println(poi.getId() + "|U");
        }
        UnifiedInputDocument doc = super.createDoc(poi);
        return doc;
    }

    /**
     * Initializes the {@link IndexWriter}
     *
     * @param indexDir index directory
     * @throws Exception exception during writer creation
     */
    @Override
    protected void initialize(File indexDir) throws Exception
    {
        super.initialize(indexDir);
        // Must run after the base initialize and before any createDoc call, which writes to this
        // list. The list file is overwritten on each run.
        deleteFileWriter = new PrintWriter(new OutputStreamWriter(
                new FileOutputStream(indexDir.getPath() + "/" + deleteFileList), "UTF-8"));
    }

    /**
     * Builds POI index file into the indexDir
     *
     * @param poiSrcDir       source directory for poi files
     * @param indexDir        directory to save index
     * @param productCode     product name
     * @throws Exception exception during index build
     */
    public void buildPoiIndex(File poiSrcDir, File indexDir, GlobalNaming.ProductKey productCode) throws Exception
    {
        initialize(indexDir);
        try
        {
            super.buildPoiIndex(poiSrcDir, indexDir, IndexBuilder.TargetIndex.onboard, productCode);
        }
        finally
        {
            // The writer is not auto-flushed, so lines can sit in its buffer until this close.
            deleteFileWriter.close();
        }
    }

    /**
     * Checks whether a POI is valid to be added into the onboard index. A POI with a delete flag is always valid.
     *
     * @param poi {@link SourcePoi}
     * @return if poi is valid or not
     */
    @Override
    protected boolean validOnboard(SourcePoi poi)
    {
        // Delete rows skip the base checks so that content rules for indexed POIs do not filter
        // them out before createDoc can log them.
        if (poi.getFlag() != null && poi.getFlag().equals("delete"))
        {
            return true;
        }

        return super.validOnboard(poi);
    }

    /**
     * Initializes the index writer
     *
     * @param directory the lucene Directory mirroring the index path
     * @param product   the product name
     * @throws IOException exception during writer creation
     */
    @Override
    protected UnifiedIndexWriter initIndexWriter(Directory directory, String product) throws IOException
    {
        return new UnifiedIndexWriter(directory, product);
    }
}
