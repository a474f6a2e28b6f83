package com.fenvovel.onboard.search.places.commands.utils;

import com.fenvovel.onboard.commons.datatypes.MatchType;

import java.util.Collection;
import java.util.Map;

public class DocIdMapUtils {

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
