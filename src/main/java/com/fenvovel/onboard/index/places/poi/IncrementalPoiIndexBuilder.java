/*
 * Builds an incremental POI index on top of PoiIndexBuilder and writes a list of changed POI IDs
 * alongside the index. initialize opens one list writer per static/volatile attribute, or one
 * shared writer when there is no volatile part. createDoc appends ID|D, ID|U or ID|M lines
 * according to each POI's flag, and buildPoiIndex closes the writers after the base build. Deleted
 * POIs pass validOnboard so that they reach createDoc, where they are logged and produce no
 * documents.
 */
package com.fenvovel.onboard.index.places.poi;

import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.onboard.commons.datatypes.SourcePoi;
import com.fenvovel.unifiedsearch.index.UnifiedIndexWriter;
import com.fenvovel.unifiedsearch.index.UnifiedInputDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.apache.lucene.codecs.unified.CompressedStoredFieldCodec;
import org.apache.lucene.store.Directory;

public class IncrementalPoiIndexBuilder extends PoiIndexBuilder {

	public IncrementalPoiIndexBuilder(File sourceDir, File outputDir, String product, String quarter){
		super(sourceDir, outputDir, product, quarter);
		
	}
	
	public IncrementalPoiIndexBuilder(File sourceDir, File outputDir,GlobalNaming.ProductKey product, GlobalNaming.SpaceKey spaceKey ){
		super(sourceDir, outputDir, product, spaceKey);
		
	}

	/**
	 * File name created in the output directory, or in its static and volatile subdirectories.
	 */
	private String deleteFileList = "IncrementalDeleteList";
	private PrintWriter[] deleteFileWriters;

	@Override
	protected UnifiedInputDocument[] createDoc(SourcePoi poi) throws Exception {

		// POIs go to the static list by default, and a delta of V routes them to the volatile
		// list; the writers must already exist, so initialize has to run first.
		PrintWriter deleteFileWriter = deleteFileWriters[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()];
		
		if(poi.getDelta() != null && poi.getDelta().equals("V"))
		{
			deleteFileWriter = deleteFileWriters[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()];
		}

		// A deleted POI gets only a D line and returns null instead of documents. Updated and
		// moved POIs are logged and then still indexed by the base class.
		if(poi.getFlag() != null && poi.getFlag().equals("delete")){
			deleteFileWriter.println(poi.getId() + "|" + "D");			
			return null;
		}
		
		if(poi.getFlag() != null && poi.getFlag().equals("update")){
			deleteFileWriter.println(poi.getId() + "|" + "U");			
		}	
		
		if(poi.getFlag() != null && poi.getFlag().equals("move")){
			deleteFileWriter.println(poi.getId() + "|" + "M");			
		}
		
		return super.createDoc(poi);
	}

    @Override
    protected void initialize(File outputDir) throws Exception{
    	super.initialize(outputDir);
    	// Slots are indexed by ATTRIBUTE ordinal, so createDoc can pick a writer by attribute.
    	deleteFileWriters = new PrintWriter[PoiIndexSchema.ATTRIBUTE.values().length];
		if(PoiIndexSchema.hasVolatile()){
    		deleteFileWriters[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()] = new PrintWriter(new OutputStreamWriter(new FileOutputStream(outputDir.getPath() + "/static/" + deleteFileList), "UTF-8"));
    		deleteFileWriters[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()] = new PrintWriter(new OutputStreamWriter(new FileOutputStream(outputDir.getPath() + "/volatile/" + deleteFileList),"UTF-8"));
    	}
    	else{
    		// Without a volatile part, both slots hold the same writer, so every line goes to a
    		// single file directly under outputDir.
    		deleteFileWriters[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()] = deleteFileWriters[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()] = new PrintWriter(new OutputStreamWriter(new FileOutputStream(outputDir.getPath() + "/" + deleteFileList),"UTF-8"));
    	}

    }

	public void buildPoiIndex(File poiCSVFile, File outputDir, GlobalNaming.ProductKey productKey) throws Exception {
		initialize(outputDir);

    	try {
    		super.buildPoiIndex(poiCSVFile, outputDir, null,null,  true);
		} finally {
        	// The writers are closed even if the base build throws. Without a volatile part, only
        	// the static slot is closed, because the volatile slot holds the same writer.
        	if(deleteFileWriters != null) {
    			try {
    				deleteFileWriters[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()].close();
    		    	if(PoiIndexSchema.hasVolatile()){
    		    		deleteFileWriters[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()].close();
    		    	}
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
		}
    }
	
	@Override
	protected boolean validOnboard(SourcePoi poi) {
       // Deleted POIs skip the base validity check so that createDoc can record them.
       if(poi.getFlag() != null && poi.getFlag().equals("delete")){
        	return true;
        }
        return super.validOnboard(poi);
    }


	@Override
    protected UnifiedIndexWriter initIndexWriter(Directory idxdir, String codec) throws IOException {
		// Incremental indexes use a compressed stored-field codec.
		return new UnifiedIndexWriter(idxdir, codec, new CompressedStoredFieldCodec());
    }
}
