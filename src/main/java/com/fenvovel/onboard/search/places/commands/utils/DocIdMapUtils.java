package com.fenvovel.onboard.search.places.commands.utils;

import com.fenvovel.onboard.commons.datatypes.MatchType;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;

/**
 * Helper class used for collecting lucene Document ids.
 *
 */
public class DocIdMapUtils
{
    /**
     * A helper method used to put lucene Documents into Map<Document, MatchType>.
     *
     * A document whose id is already in `idSet` is skipped.
     *
     * @param docIdMap  the Map<Document, MatchType> to be populated
     * @param idSet     the set of already existing documentId
     * @param docs      the collection lucene Document to be inserted into the result Map
     * @param matchType the match type associated with collection lucene Document
     */
    public static void putDocs(Map<Document, MatchType> docIdMap, Set<String> idSet, Collection<Document> docs,
            MatchType matchType)
    {
        if (docIdMap == null || idSet == null || docs == null || docs.isEmpty())
        {
            return;
        }

        for (Document doc : docs)
        {
            // Looks up the "ID" field first and falls back to "PERMANENT_ID" only when a document
            // has no "ID" field.
            String id = doc.get("ID");

            if (id == null)
            {
                id = doc.get("PERMANENT_ID");
            }

            // add() returns false for an id already in idSet, so the first document seen with an
            // id keeps its match type. idSet is updated in place, so later calls with the same set
            // skip it too.
            if (idSet.add(id))
            {
                docIdMap.put(doc, matchType);
            }
        }
    }

    /**
     * Put docIds to map, if docIds exists in map with the different matchType, not modification
     * @param allPlaceDocId  a map, save all docIds as key, matchType as value
     * @param subPlaceDocId  docIds which is going to insert to map
     * @param matchType  matchType which is going to insert to map
     */
    public static void putDocIds(Map<Integer, MatchType> allPlaceDocId, Collection<Integer> subPlaceDocId, MatchType matchType){
        if(allPlaceDocId == null || subPlaceDocId == null || subPlaceDocId.isEmpty()){
            return;
        }

        // The first match type stored for a docId wins and later calls never overwrite it, so call
        // order sets priority. A null element throws when unboxed to int.
        for (int docId : subPlaceDocId) {
            if(!allPlaceDocId.containsKey(docId)){
                allPlaceDocId.put(docId, matchType);
            }
        }


    }
}
