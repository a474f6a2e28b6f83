/*
 * Builds an index in spatial order: create(docCreator, writer, reader) turns each record into a
 * document and groups documents into coarse Hilbert-curve buckets kept in temporary files. It then
 * writes the buckets in ascending key order, each bucket's documents sorted by a finer Hilbert
 * key. Subclasses implement the folder-and-schema create, and a database connection may be set
 * beforehand and released with closeConnection.
 */
package com.fenvovel.onboard.index.address.db;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.utils.HilbertUtil;
import com.fenvovel.onboard.index.address.utils.Packer;
import com.fenvovel.onboard.index.utils.ThreadOutputHelper;
import com.fenvovel.search.geocoding.db.api.reader.TnGeoObjectReader;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoObject;
import com.fenvovel.unifiedsearch.index.UnifiedIndexWriter;
import com.fenvovel.unifiedsearch.index.UnifiedInputDocument;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

abstract public class AbstractIndexCreator {
	protected Connection dbConnection = null;
	public void setConnection(Connection dbConnection) {
		this.dbConnection = dbConnection;
	}
	
	public void closeConnection() throws SQLException {
		if( dbConnection != null ) {
			dbConnection.close();
			// Clearing the field makes a second call a no-op.
			dbConnection = null;
		}
	}
	abstract public void create(File indexFolderParameter, String schemaNameParameter) throws Exception;
	
	public int create(AbstractDocCreator docCreator, UnifiedIndexWriter indexWriter, TnGeoObjectReader reader) throws Exception {
		long start = System.currentTimeMillis();
		reader.setFetchSize(10000);
		// A reader that cannot be prepared aborts the build before any document is made.
		if(!reader.prepareReader()) {
			System.out.println(ThreadOutputHelper.getThreadInfoString() + "Can't prepare the reader...");
			throw new RuntimeException(ThreadOutputHelper.getThreadInfoString() + "Can't prepare the reader...");
		}
		System.out.println(ThreadOutputHelper.getThreadInfoString() + "Finished to prepare the reader, it spends " + (System.currentTimeMillis() - start) + "ms");

		int count = 0;
		Set<Long> writeRound = new HashSet<Long>();
		BucketObjectIOCache bucketCache = new BucketObjectIOCache();
		try {
		while(reader.hasNext()) {
			TnGeoObject obj = reader.next();
			UnifiedInputDocument doc = docCreator.getDoc(obj);
			if(doc == null) {
				continue;
			}
			// Documents without "latlon" cannot be placed in a bucket; the log line assumes an
			// "id" value is present.
			if( null ==doc.getValues("latlon") ) {
				System.out.println("Doc [id = " + doc.getValues("id")[0] + "] does not have latlon!");
				continue;
			}
			
			GeoCode geo = Packer.unpack_geocode( (byte[])doc.getValues("latlon")[0] );
			// Coarse key picks the bucket, fine key orders documents inside it
			long key = HilbertUtil.getHilbertKey(geo.getLatitude(), geo.getLongitude(), 4);
			long innerKey = HilbertUtil.getHilbertKey(geo.getLatitude(), geo.getLongitude(), 7);
			HilbertDocPair hdPair = new HilbertDocPair();
			hdPair.doc = doc;
			hdPair.hilbertCode = innerKey;
			bucketCache.addItem(key, hdPair);
			writeRound.add(key);
			count++;
			if (count % 10000 == 0) {
				System.out.println(ThreadOutputHelper.getThreadInfoString() + count + " processed...");
			}
		}
		int indexCount = 0;
		List<Long> buckets = new ArrayList<Long>(writeRound);
		Collections.sort(buckets);
		for(Long word: buckets) {
			ArrayList<Object> docList = bucketCache.getObjectList(word);
			// Collections.sort is stable, so documents with equal fine keys keep their read order.
			Collections.sort(docList, new com.fenvovel.onboard.index.address.db.AbstractIndexCreator.SortByHilbertCode());
			for(Object hdObj: docList) {
				HilbertDocPair hdPair = (HilbertDocPair)hdObj;
				UnifiedInputDocument doc = hdPair.doc;
				try {
					indexWriter.addDocument(doc);
					indexCount++;
					if (indexCount % 10000 == 0) {
						System.out.println(ThreadOutputHelper.getThreadInfoString() + indexCount + " write to index...");
					}
				} catch (IOException e) {
					e.printStackTrace();
					throw e;
				}
			}
		}

		System.out.println(ThreadOutputHelper.getThreadInfoString() + "Totally it has " + indexCount + " records");
		return indexCount;
		} finally {
			try {
				bucketCache.close();
			} finally {
				reader.close();
			}
		}
	}
	
	class SortByHilbertCode implements Comparator<Object> {
		@Override
		public int compare(Object o1, Object o2) {
			HilbertDocPair hdPair1 = (HilbertDocPair)o1;
			HilbertDocPair hdPair2 = (HilbertDocPair)o2;
			// Compares explicitly rather than subtracting, since the difference of two long keys
			// could overflow or flip sign when narrowed to int.
			return hdPair1.hilbertCode == hdPair2.hilbertCode ? 0 : (hdPair1.hilbertCode < hdPair2.hilbertCode ? -1 : 1);
		}
	}
}
