/*
 * Loads a polygon description for the current region from a JSON resource and tests whether a
 * coordinate lies inside a GeoPolygon. Access goes through a lazily created instance held in the
 * nested InfoHandler class. Loading parses into the inner PolygonInfo type, which is tied to that
 * instance.
 */
package com.fenvovel.address.common.util;

import com.google.gson.Gson;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.GeoPolygon;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class AreaPolygonUtil {
    private static String configFile = "/area_polygon.json";

    public static AreaPolygonUtil getInstance() {
        // Creation is guarded by the lock on InfoHandler.class, so concurrent first calls share
        // one instance; every call takes the lock, not only the first.
        synchronized(InfoHandler.class) {
            if (null == InfoHandler.instance) {
                InfoHandler.instance = new AreaPolygonUtil();
            }
        }

        return InfoHandler.instance;
    }

    private AreaPolygonUtil() {
    }

    public PolygonInfo loadAreaPolygon() {
        PolygonInfo polygonInfo = null;
        try {
            String countryName = Region.getCurrentRegion().name();
            // The path comes from the current region's enum name, e.g. a region named X reads
            // "search/X/area_polygon.json".
            String configFileName = "search/" + countryName + configFile;
            InputStream infile = SearchResourceLoader.getResourceAsStream(configFileName);
            // A missing resource returns null, as does any read or parse failure below, so callers
            // must handle null.
            if (null == infile) {
                return null;
            }

            try (InputStream stream = infile; InputStreamReader in = new InputStreamReader(stream)) {
                Gson gson = new Gson();
                polygonInfo = gson.fromJson(in, PolygonInfo.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return polygonInfo;
    }

    /**
     * PolygonInfo is an inner class, so it can only be created through an AreaPolygonUtil
     * instance; this method gives callers an empty one.
     */
    public PolygonInfo getInner() {
        return new PolygonInfo();
    }

    /**
     * A null polygon counts as outside; otherwise the point must pass both the bounds check and
     * the polygon's own containment test.
     */
    public boolean isInBoundary(double lat, double lon, GeoPolygon geoPolygon) {
        if (null == geoPolygon) {
            return false;
        }

        GeoPoint geoPoint = new GeoPoint(lat, lon);
        // Cheap bounding-box check first, then the exact polygon test
        return !geoPolygon.getBounds().contains(geoPoint) ? false : (geoPolygon.contains(geoPoint) ? true : false);
    }

    public class PolygonInfo {
        private String product;
        private List<GeoPoint> pointList;

        public PolygonInfo() {
        }

        public String getProduct() {
            return this.product;
        }

        public void setProduct(String product) {
            this.product = product;
        }

        public List<GeoPoint> getPointList() {
            return this.pointList;
        }

        public void setPointList(List<GeoPoint> pointList) {
            this.pointList = pointList;
        }
    }

    static class InfoHandler {
        static AreaPolygonUtil instance = null;

        InfoHandler() {
        }
    }
}
