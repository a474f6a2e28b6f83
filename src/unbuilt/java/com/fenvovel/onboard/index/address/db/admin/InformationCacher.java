/*
 * Holds process-wide static caches: Lucene doc ID to geohash list, and state name to the list of
 * its cities. StateDocCreator reads both, so the caches must be filled before state documents are
 * built. The maps are plain HashMaps shared by all callers, and the clear methods reset them
 * between uses.
 */
package com.fenvovel.onboard.index.address.db.admin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InformationCacher {
    private static Map<Integer,List<String>> geohashCache = new HashMap<Integer,List<String>>();
    private static Map<String, List<String>> citiesInState = new HashMap<String, List<String>>();
    
    public static void clearGeohash(){
        geohashCache.clear();
    }
    
    public static List<String> getGeohash(int id){
        return geohashCache.get(id);
    }
    
    public static void putGeohash(int id,List<String> values){
        geohashCache.put(id, values);
    }
    
    public static boolean isGeohashEmpty(){
        return geohashCache.isEmpty();
    }
    
    public static void clearCitiesInState(){
        citiesInState.clear();
    }
    
    public static List<String> getCitiesInState(String key){
        return citiesInState.get(key);
    }
    
    /**
     * Creates the list on the first city for a state and appends without removing duplicates. A
     * repeated city therefore raises the list size that the municipality check compares with one.
     */
    public static void addCitiesInState(String state,String city){
        if(!citiesInState.containsKey(state)){
            citiesInState.put(state, new ArrayList<String>());
        }
        citiesInState.get(state).add(city);
    }
}
