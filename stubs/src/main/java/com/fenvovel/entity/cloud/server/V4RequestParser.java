// Part of the stand-in for the maker's entity search server (see CloudEntityServer): turns the query
// parameters of a v4 GET call back into the Entity*Request that CloudEntityService wrote them from
// (names from V4Params; values in the forms CloudEntityService, BoundingBox.toString,
// RequestConverter.formatGeoPoints and PolylineUtils write).
package com.fenvovel.entity.cloud.server;

import com.fenvovel.entity.bindings.android.cloud.V4Params;
import com.fenvovel.entity.service.model.common.AddressLine;
import com.fenvovel.entity.service.model.common.BoundingBox;
import com.fenvovel.entity.service.model.common.GeoPoint;
import com.fenvovel.entity.service.model.common.Polygon;
import com.fenvovel.entity.service.model.v4.AddressType;
import com.fenvovel.entity.service.model.v4.EntityCategoryRequest;
import com.fenvovel.entity.service.model.v4.EntityDetailLevel;
import com.fenvovel.entity.service.model.v4.EntityDetailRequest;
import com.fenvovel.entity.service.model.v4.EntityDiscoverBrandRequest;
import com.fenvovel.entity.service.model.v4.EntityDiscoverCategoryRequest;
import com.fenvovel.entity.service.model.v4.EntityDiscoverRequest;
import com.fenvovel.entity.service.model.v4.EntityGroupSearchRequest;
import com.fenvovel.entity.service.model.v4.EntityRequest;
import com.fenvovel.entity.service.model.v4.EntityRgcRequest;
import com.fenvovel.entity.service.model.v4.EntitySearchRequest;
import com.fenvovel.entity.service.model.v4.EntitySuggestionRequest;
import com.fenvovel.entity.service.model.v4.EntityWordSuggestionRequest;
import com.fenvovel.entity.service.model.v4.Intent;
import com.fenvovel.entity.service.model.v4.MatchType;
import com.fenvovel.entity.service.model.v4.RgcIntent;
import com.fenvovel.entity.service.model.v4.SortType;
import com.fenvovel.entity.service.model.v4.SuggestionIntent;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Query string to request, one method per v4 GET job. */
final class V4RequestParser {

    private V4RequestParser() {
    }

    /** The decoded parameters of a raw query string; of a name sent twice, the first value counts. */
    static Map<String, String> params(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.putIfAbsent(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    static EntitySearchRequest search(Map<String, String> p) {
        EntitySearchRequest request = common(new EntitySearchRequest(), p);
        request.setQuery(p.get(V4Params.PARAM_QUERY));
        request.setLocation(point(p.get(V4Params.PARAM_LOCATION)));
        if (p.containsKey(V4Params.PARAM_ROUTE)) {
            request.setRoutes(route(p.get(V4Params.PARAM_ROUTE)));
        }
        request.setBbox(box(p.get(V4Params.PARAM_BBOX)));
        if (p.containsKey(V4Params.PARAM_POLYGON)) {
            Polygon polygon = new Polygon();
            polygon.setPoints(new ArrayList<GeoPoint>());
            for (String point : p.get(V4Params.PARAM_POLYGON).split(";")) {
                polygon.getPoints().add(point(point));
            }
            request.setPolygon(polygon);
        }
        request.setBrandIds(list(p.get(V4Params.PARAM_FILTER_BRAND)));
        if (p.containsKey(V4Params.PARAM_MATCH_TYPE)) {
            request.setMatchType(MatchType.valueOf(p.get(V4Params.PARAM_MATCH_TYPE)));
        }
        request.setRadius(decimal(p.get(V4Params.PARAM_FILTER_RADIUS)));
        request.setCategories(list(p.get(V4Params.PARAM_FILTER_CATEGORY)));
        request.setOffset(number(p.get(V4Params.PARAM_OFFSET), 0));
        request.setLimit(number(p.get(V4Params.PARAM_LIMIT), 0));
        if (p.containsKey(V4Params.PARAM_INTENT)) {
            request.setIntent(Intent.valueOf(p.get(V4Params.PARAM_INTENT)));
        }
        if (p.containsKey(V4Params.PARAM_SORT)) {
            request.setSort(SortType.valueOf(p.get(V4Params.PARAM_SORT)));
        }
        return request;
    }

    static EntitySuggestionRequest suggestion(Map<String, String> p) {
        EntitySuggestionRequest request = common(new EntitySuggestionRequest(), p);
        request.setQuery(p.get(V4Params.PARAM_QUERY));
        request.setLocation(point(p.get(V4Params.PARAM_LOCATION)));
        request.setLimit(number(p.get(V4Params.PARAM_LIMIT), null));
        if (p.containsKey(V4Params.PARAM_INTENT)) {
            request.setIntent(SuggestionIntent.valueOf(p.get(V4Params.PARAM_INTENT)));
        }
        return request;
    }

    static EntityWordSuggestionRequest wordSuggestion(Map<String, String> p) {
        EntityWordSuggestionRequest request = common(new EntityWordSuggestionRequest(), p);
        request.setQuery(p.get(V4Params.PARAM_QUERY));
        request.setLocation(point(p.get(V4Params.PARAM_LOCATION)));
        request.setLimit(number(p.get(V4Params.PARAM_LIMIT), null));
        request.setWtag(p.get(V4Params.PARAM_WTAG));
        if (p.containsKey(V4Params.PARAM_INTENT)) {
            request.setIntent(Intent.valueOf(p.get(V4Params.PARAM_INTENT)));
        }
        return request;
    }

    static EntityDetailRequest detail(Map<String, String> p) {
        EntityDetailRequest request = common(new EntityDetailRequest(), p);
        request.setEntityIds(list(p.get(V4Params.PARAM_ENTITY_ID)));
        if (p.containsKey(V4Params.PARAM_DETAIL_LEVEL)) {
            request.setDetailLevel(EntityDetailLevel.valueOf(p.get(V4Params.PARAM_DETAIL_LEVEL)));
        }
        if (p.containsKey(V4Params.PARAM_DATE)) {
            try {
                // CloudEntityService sends the date as yyyy-MM-dd in the default time zone.
                request.setDate(new SimpleDateFormat("yyyy-MM-dd").parse(p.get(V4Params.PARAM_DATE)));
            } catch (ParseException e) {
                throw new IllegalArgumentException("date: " + p.get(V4Params.PARAM_DATE), e);
            }
        }
        request.setFacets(list(p.get(V4Params.PARAM_FACET)));
        return request;
    }

    static EntityRgcRequest rgc(Map<String, String> p) {
        EntityRgcRequest request = common(new EntityRgcRequest(), p);
        request.setLocation(point(p.get(V4Params.PARAM_LOCATION)));
        if (p.containsKey(V4Params.PARAM_INTENT)) {
            request.setIntent(RgcIntent.valueOf(p.get(V4Params.PARAM_INTENT)));
        }
        return request;
    }

    static EntityCategoryRequest category(Map<String, String> p) {
        EntityCategoryRequest request = common(new EntityCategoryRequest(), p);
        request.setIncludeInvisible(Boolean.parseBoolean(p.get(V4Params.PARAM_INCLUDE_INVISIBLE)));
        return request;
    }

    static EntityGroupSearchRequest groupSearch(Map<String, String> p) {
        EntityGroupSearchRequest request = common(new EntityGroupSearchRequest(), p);
        request.setLimit(number(p.get(V4Params.PARAM_LIMIT), null));
        request.setLevel(number(p.get(V4Params.PARAM_LEVEL), null));
        request.setLocation(point(p.get(V4Params.PARAM_LOCATION)));
        request.setCategoryIds(list(p.get(V4Params.PARAM_CATEGORY_LIST)));
        request.setBbox(box(p.get(V4Params.PARAM_BBOX)));
        return request;
    }

    static EntityDiscoverCategoryRequest discoverCategory(Map<String, String> p) {
        return discover(new EntityDiscoverCategoryRequest(), p);
    }

    static EntityDiscoverBrandRequest discoverBrand(Map<String, String> p) {
        return discover(new EntityDiscoverBrandRequest(), p);
    }

    private static <T extends EntityDiscoverRequest> T discover(T request, Map<String, String> p) {
        common(request, p);
        request.setLocation(point(p.get(V4Params.PARAM_LOCATION)));
        request.setCategories(list(p.get(V4Params.PARAM_CATEGORY_LIST)));
        request.setRadius(decimal(p.get(V4Params.PARAM_RADIUS)));
        request.setLimit(number(p.get(V4Params.PARAM_LIMIT), 0));
        return request;
    }

    /** The parameters every job may carry. */
    private static <T extends EntityRequest> T common(T request, Map<String, String> p) {
        request.setUserId(p.get(V4Params.PARAM_USER_ID));
        request.setLocale(p.get(V4Params.PARAM_LOCALE));
        request.setContext(p.get(V4Params.PARAM_CONTEXT));
        if (p.containsKey(V4Params.PARAM_ADDRESS_LINE)) {
            int lines = Integer.parseInt(p.get(V4Params.PARAM_ADDRESS_LINE));
            for (AddressLine line : AddressLine.values()) {
                if (line.getLineNumber() == lines) {
                    request.setAddressLine(line);
                }
            }
        }
        if (p.containsKey(V4Params.PARAM_HIDDEN_ELEMENT)) {
            List<AddressType> hidden = new ArrayList<AddressType>();
            for (String type : list(p.get(V4Params.PARAM_HIDDEN_ELEMENT))) {
                hidden.add(AddressType.valueOf(type));
            }
            request.setAddressHiddenElement(hidden);
        }
        return request;
    }

    /** "lat,lon". */
    private static GeoPoint point(String value) {
        if (value == null) {
            return null;
        }
        String[] latLon = value.split(",");
        return new GeoPoint(Double.parseDouble(latLon[0].trim()), Double.parseDouble(latLon[1].trim()));
    }

    /** "lat,lon,lat,lon": bottom left, then top right. */
    private static BoundingBox box(String value) {
        if (value == null) {
            return null;
        }
        String[] v = value.split(",");
        BoundingBox box = new BoundingBox();
        box.setBottomLeft(new GeoPoint(Double.parseDouble(v[0]), Double.parseDouble(v[1])));
        box.setTopRight(new GeoPoint(Double.parseDouble(v[2]), Double.parseDouble(v[3])));
        return box;
    }

    /** An encoded polyline: per point the lat and lon deltas in 1e-5 degrees, in 5-bit chunks. */
    private static List<GeoPoint> route(String value) {
        List<GeoPoint> points = new ArrayList<GeoPoint>();
        long[] latLon = new long[2];
        int i = 0;
        while (i < value.length()) {
            for (int k = 0; k < 2; k++) {
                long result = 0;
                int shift = 0;
                int chunk;
                do {
                    chunk = value.charAt(i++) - 63;
                    result |= (long) (chunk & 0x1f) << shift;
                    shift += 5;
                } while (chunk >= 0x20);
                latLon[k] += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            points.add(new GeoPoint(latLon[0] / 1e5, latLon[1] / 1e5));
        }
        return points;
    }

    private static List<String> list(String value) {
        return value == null ? null : new ArrayList<String>(Arrays.asList(value.split(",")));
    }

    private static Integer number(String value, Integer absent) {
        return value == null ? absent : Integer.valueOf(value);
    }

    private static Double decimal(String value) {
        return value == null ? null : Double.valueOf(value);
    }
}
