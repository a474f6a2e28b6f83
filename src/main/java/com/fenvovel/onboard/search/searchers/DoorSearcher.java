/*
 * Resolves door indexes per street region and fetches door documents by their indexed id,
 * recording which Lucene document numbers belong to each id in DocCache.tngeoid2doordoc.
 * initialize must run first: it fills searcherPathMap from the "DOOR."-prefixed entries of
 * addressMap, and the inherited getSearcher(region) then supplies the searcher for a region.
 * cacheDoorDocs loads many ids in one OR query and overwrites their cache entries. getDoorDoc
 * fetches one id's documents and caches their numbers only when the id has no entry yet.
 */
package com.fenvovel.onboard.search.searchers;

import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.incremental.util.SpaceInfoUtil;
import com.fenvovel.onboard.search.address.helper.StreetRegion;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

/**
 * This class is used to search door information, and store the door lucene doc to cache.
 */
public class DoorSearcher extends AbstractDoorSearcher {

    /**
     * Loads only the indexed id field, which is all cacheDoorDocs needs to group hits by id.
     */
    private static Set<String> FIELD_ID = new HashSet<>(Arrays.asList(AddressSchema.STR_INDEXED_ID.getField()));

    /**
     * Reduced field set for getDoorDoc when non-keyword fields are not requested: the id, the
     * stored lat/lon and a field named "version".
     */
    private static Set<String> FIELD_ID_AND_LATLON_AND_VERSION = new HashSet<>(Arrays.asList(AddressSchema.STR_INDEXED_ID.getField(), AddressSchema.STR_STORED_LATLON.getField(), "version"));

    public DoorSearcher(Map<String, String> addressMap) {
        super(addressMap);
    }

    @Override
    public void initialize() throws IOException {
        // For a key such as "DOOR.X" the "DOOR." text is stripped to give id "X", whose country
        // and state pick the region; keys without the prefix are ignored.
        for (String key : addressMap.keySet()) {
            if (key.startsWith("DOOR.")) {
                String path = addressMap.get(key);
                File dir = new File(path);

                String id = key.replaceAll("DOOR\\.", "");
                String country = SpaceInfoUtil.getInstance().getCountry(id);
                String state = SpaceInfoUtil.getInstance().getState(id);

                // Entries whose country or state does not resolve to non-empty text are skipped
                // and never enter searcherPathMap.
                if (StringUtils.isNotEmpty(country) && StringUtils.isNotEmpty(state)) {
                    StreetRegion streetRegion = new StreetRegion(country, state);
                    searcherPathMap.put(streetRegion, dir);
                }
            }
        }
    }

    /**
     * Returns an empty list, never null, when the region has no searcher or the search throws an
     * IOException; the exception is only printed.
     */
    public List<Document> getDoorDoc(String tngeoId, StreetRegion region, boolean isRetrieveNonKeyWordsFields) {
        List<Document> res = new ArrayList<>();
        try {
            IndexSearcher searcher = getSearcher(region);
            if (searcher == null) {
                return res;
            }
            return searchDoorDocs(tngeoId, searcher, isRetrieveNonKeyWordsFields);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res;
    }


    public void cacheDoorDocs(String[] ids, StreetRegion region) throws IOException {
        Map<String, List<Integer>> tngeoidToDocs = new HashMap<>();

        IndexSearcher searcher = getSearcher(region);
        // Caps collected hits at twice the number of ids, e.g. 3 ids allow 6 hits; further matches
        // are not cached.
        int total = ids.length * 2;  // overestimate the total results
        if (searcher != null) {
            TopDocs topDocs = searcher.search(buildIdQuery(ids), total);

            for (ScoreDoc sdoc : topDocs.scoreDocs) {
                Document doc = searcher.doc(sdoc.doc, FIELD_ID);

                String tngeoid = doc.get(AddressSchema.STR_INDEXED_ID.getField());
                List<Integer> indexes = tngeoidToDocs.get(tngeoid);
                if (indexes == null) {
                    indexes = new ArrayList<>();
                    tngeoidToDocs.put(tngeoid, indexes);
                }

                indexes.add(sdoc.doc);
            }
        }

        // putAll replaces any entries already cached for these ids, unlike the putIfAbsent in
        // searchDoorDocs; with no searcher the map is empty and nothing changes.
        DocCache.tngeoid2doordoc.putAll(tngeoidToDocs);
    }


    /**
     * Null or empty ids add no clause; every other id adds an optional term clause, so a document
     * matches if its id equals any of them.
     */
    private Query buildIdQuery(String[] ids) {
        BooleanQuery query = new BooleanQuery();
        for (String id : ids) {
            if (!StringUtils.isEmpty(id)) {
                query.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_ID.getField(), id)), BooleanClause.Occur.SHOULD);
            }
        }
        return query;
    }


    private List<Document> searchDoorDocs(String tngeoid, IndexSearcher searcher, boolean isRetrieveNonKeyWordsFields) throws IOException {
        // Takes at most 100 documents for the one id.
        TopDocs topDocs = searcher.search(new TermQuery(new Term(AddressSchema.STR_INDEXED_ID.getField(), tngeoid)),100);
        List<Integer> indexes = new ArrayList<>();
        List<Document> newDocs = new ArrayList<>();

        for (ScoreDoc sdoc : topDocs.scoreDocs) {
        	if (isRetrieveNonKeyWordsFields) {
        		Document doc = searcher.doc(sdoc.doc);
        		newDocs.add(doc);
        	} else {
        		Document doc = searcher.doc(sdoc.doc, FIELD_ID_AND_LATLON_AND_VERSION); 
        		newDocs.add(doc);
        	}
            indexes.add(sdoc.doc);
        }
        // Only the first lookup for an id is cached; later calls leave the existing list of
        // document numbers in place.
        DocCache.tngeoid2doordoc.putIfAbsent(tngeoid, indexes);
        
        return newDocs;
    }

}
