/*
 * Splits a set of Lucene spatial prefix-tree cells into two lists of token strings: cells fully
 * inside a shape, and cells on its edge. One factory sorts cells by their shape relation; the
 * other takes lists the caller has already split. isEmpty reports whether both lists lack entries.
 */
package com.fenvovel.onboard.search.places;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.spatial.prefix.tree.Cell;

public class BoundingBoxSpatial {

    /**
     * Token strings of cells inside the shape.
     */
    private List<String> geohashInnerList;
    /**
     * Token strings of cells that cross or cover the shape boundary.
     */
    private List<String> geohashAdjacentList;

    public BoundingBoxSpatial() {
    }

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
     * True when each list is null or empty; the factories always set both lists, so for their
     * results this only checks emptiness.
     */
    public boolean isEmpty() {
        return CollectionUtils.isEmpty(geohashInnerList) && CollectionUtils.isEmpty(geohashAdjacentList);
    }

    /**
     * Input order is kept within each list; for cells marked WITHIN, INTERSECTS and DISJOINT,
     * inner gets one token, adjacent gets one, and the DISJOINT cell is dropped.
     */
    public static BoundingBoxSpatial getSpatialFromCells(List<Cell> geoHashNodes) {
        List<String> innerList = new ArrayList<String>();
        List<String> adjacentList = new ArrayList<String>();
        for (Cell tokenNode : geoHashNodes) {
            switch (tokenNode.getShapeRel()) {
                case WITHIN:
                    innerList.add(tokenNode.getTokenString());
                    break;
                case INTERSECTS:
                    adjacentList.add(tokenNode.getTokenString());
                    break;
                // CONTAINS goes with INTERSECTS to the adjacent list, since such a cell is not
                // wholly inside the shape.
                case CONTAINS:
                    adjacentList.add(tokenNode.getTokenString());
                    break;
                // Any other relation, such as DISJOINT, adds nothing.
                default:
                    break;
            }
        }
        BoundingBoxSpatial boundingBoxSpatial = new BoundingBoxSpatial();
        boundingBoxSpatial.setGeohashInnerList(innerList);
        boundingBoxSpatial.setGeohashAdjacentList(adjacentList);
        return boundingBoxSpatial;
    }

    /**
     * Trusts the caller's split and copies tokens without checking each cell's relation.
     */
    public static BoundingBoxSpatial getSpatialFromCells(List<Cell> inner, List<Cell> adjacent) {
        List<String> innerList = new ArrayList<String>();
        List<String> adjacentList = new ArrayList<String>();
        for (Cell inside : inner) {
            innerList.add(inside.getTokenString());
        }
        for (Cell side : adjacent) {
            adjacentList.add(side.getTokenString());
        }
        BoundingBoxSpatial boundingBoxSpatial = new BoundingBoxSpatial();
        boundingBoxSpatial.setGeohashInnerList(innerList);
        boundingBoxSpatial.setGeohashAdjacentList(adjacentList);
        return boundingBoxSpatial;
    }
}
