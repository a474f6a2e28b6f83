/*
 * Reads the POI index under IndexRoot.get() and the region's airport knowledge, without building
 * either. The first test opens poi/static, checks the document count, then fetches each place by
 * its ID through the place helper and compares stored fields. The second test loads the important
 * airports the way a place with an airport code would.
 */
package com.fenvovel.onboard.index.copy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.junit.Test;

import com.fenvovel.onboard.commons.knowledge.Airports;
import com.fenvovel.onboard.index.IndexRoot;
import com.fenvovel.onboard.index.knowledge.IndexKnowledgeFactory;

/**
 * The POI pipeline as a user runs it (IndexRoot.buildPoi): CopyPoiToFile exports the places of
 * schema mv_poi, SortPoiFile sorts the export, PoiIndexBuilder writes the static POI index
 * poi/static that the embedded service reads, with every place and its address.
 */
public class PoiPipelineTest {

    @Test
    public void theStaticPoiIndexHoldsEveryPlaceWithItsAddress() throws Exception {
        try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(new File(IndexRoot.get(), "poi/static")))) {
            // numDocs leaves out deleted documents, so 3 means exactly the places 1001 to 1003,
            // with no stale copies.
            assertEquals(3, reader.numDocs());
            IndexSearcher searcher = new IndexSearcher(reader);
            Document starbucks = place(searcher, "1001");
            assertEquals("Starbucks", starbucks.get("OFFICIAL_NAME_ENG"));
            assertEquals("201", starbucks.get("DOOR"));
            assertEquals("Castro St", starbucks.get("STREET"));
            assertEquals("Mountain View", starbucks.get("CITY"));
            assertEquals("CA", starbucks.get("STATE"));
            assertEquals("94041", starbucks.get("POSTALCODE"));
            assertEquals("7", starbucks.get("CHAIN_ID"));
            // The second place shares CHAIN_ID 7 with the first at another address, so one chain
            // id can cover several places.
            Document second = place(searcher, "1002");
            assertEquals("Starbucks", second.get("OFFICIAL_NAME_ENG"));
            assertEquals("850", second.get("DOOR"));
            assertEquals("El Camino Real", second.get("STREET"));
            assertEquals("7", second.get("CHAIN_ID"));
            Document blueBottle = place(searcher, "1003");
            assertEquals("Blue Bottle Coffee", blueBottle.get("OFFICIAL_NAME_ENG"));
            assertEquals("150", blueBottle.get("DOOR"));
            assertEquals("Castro St", blueBottle.get("STREET"));
            // The third place carries a category but no chain.
            assertEquals("101", blueBottle.get("CATEGORY_ID_GATHER"));
            // Document.get returns null only when no CHAIN_ID field is stored at all; an empty
            // stored value would return "" and fail here.
            assertNull(blueBottle.get("CHAIN_ID"));
        }
    }

    @Test
    public void theAirportsThatAPlaceWithAnAirportCodeReadsLoadWithoutAnAmbiguousCodeFile() {
        // PoiConverter reads them for a place with an airport code; NA ships no ambiguous code list
        Airports airports = IndexKnowledgeFactory.getInstance().getImportantAirports();
        // The airport list must load with no ambiguous-code file, yet know neither an airport nor
        // an ambiguity for this code.
        assertNull(airports.getAirport("SJC"));
        assertFalse(airports.isAmbiguousAirportCode("SJC"));
    }

    /**
     * TermQuery matches the ID exactly, without analysis, and a duplicate ID fails the hit-count
     * assertion (message: the id) instead of silently returning one of them.
     */
    private static Document place(IndexSearcher searcher, String id) throws Exception {
        TopDocs hits = searcher.search(new TermQuery(new Term("ID", id)), 10);
        assertEquals(id, 1, hits.totalHits);
        return searcher.doc(hits.scoreDocs[0].doc);
    }
}
