/*
 * Holds two lists of geohash token strings for a spatial area: inner cells, which lie within the
 * query shape, and adjacent cells, which overlap or contain it. One static factory sorts a single
 * list of Lucene spatial cells by their shape relation. The other takes cells that the caller has
 * already split. When the strict-admin feature is on, each list is passed through simplifyGeohash,
 * which hands it to PlaceGeoQueryHelper only if it has more entries than Lucene's BooleanQuery
 * clause limit.
 */
package com.fenvovel.onboard.search.places;

import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.onboard.search.places.commands.utils.PlaceGeoQueryHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.spatial.prefix.tree.Cell;

public class BoundingBoxSpatial {
    private List<String> geohashInnerList;
    private List<String> geohashAdjacentList;
    
    public List<String> getGeohashInnerList() {
        return geohashInnerList;
    }
    public void setGeohashInnerList(List<String> geohashInnerList) {
        this.geohashInnerList = geohashInnerList;
    }
    public List<String> getGeohashAdjacentList() {
        return geohashAdjacentList;
    }
    public void setGeohashAdjacentList(List<String> geohashAdjacentList) {
        this.geohashAdjacentList = geohashAdjacentList;
    }
    
    /**
     * Empty only when both lists are null or empty, since CollectionUtils treats a null list as
     * empty.
     */
    public boolean isEmpty(){
        return CollectionUtils.isEmpty(geohashInnerList) && CollectionUtils.isEmpty(geohashAdjacentList);
    }
    
    public static BoundingBoxSpatial getSpatialFromCells(List<Cell> cells){
        List<String> inner = new ArrayList<>();
        List<String> adjacent = new ArrayList<>();
        for(Cell cell : cells){
            // WITHIN cells go to inner, while CONTAINS and INTERSECTS cells both go to adjacent.
            // Any other relation, such as DISJOINT, is dropped. The INTERSECTS case falls into the
            // empty default, which adds nothing.
            switch(cell.getShapeRel()){
                case CONTAINS:
                    adjacent.add(cell.getTokenString());
                    break;
                case WITHIN:
                    inner.add(cell.getTokenString());
                    break;
                case INTERSECTS:
                    adjacent.add(cell.getTokenString());
                default:
            }
        }
        BoundingBoxSpatial spatial = new BoundingBoxSpatial();
        // Simplification happens only under strict admin; otherwise both lists are stored at any
        // size.
        if(FeatureManager.isStrictAdmin()) {
            inner = simplifyGeohash(inner);
            adjacent = simplifyGeohash(adjacent);
        }
        spatial.setGeohashInnerList(inner);
        spatial.setGeohashAdjacentList(adjacent);
        return spatial;
    }
    /**
     * Trusts the caller's split: every inner cell becomes an inner token and every adjacent cell
     * an adjacent token, with no shape-relation check.
     */
    public static BoundingBoxSpatial getSpatialFromCells(List<Cell> inner, List<Cell> adjacent){
        List<String> innerList = new ArrayList<>();
        List<String> adjacentList = new ArrayList<>();
        for(Cell cell : inner){
            innerList.add(cell.getTokenString());
        }
        for(Cell cell : adjacent){
            adjacentList.add(cell.getTokenString());
        }
        BoundingBoxSpatial spatial = new BoundingBoxSpatial();
        if(FeatureManager.isStrictAdmin()) {
            innerList = simplifyGeohash(innerList);
            adjacentList = simplifyGeohash(adjacentList);
        }
        spatial.setGeohashInnerList(innerList);
        spatial.setGeohashAdjacentList(adjacentList);
        return spatial;
    }
    
    /**
     * Lists at or below BooleanQuery.getMaxClauseCount() come back as the same instance. For
     * example, with a limit of 1024, a list of 1024 tokens is returned untouched, while a list of
     * 1025 goes to PlaceGeoQueryHelper.simplifyGeohash.
     */
    private static List<String> simplifyGeohash(List<String> geohashes){
		if(geohashes.size() > BooleanQuery.getMaxClauseCount())
			return PlaceGeoQueryHelper.simplifyGeohash(geohashes);
		
		return geohashes;
    }
}
