/*
 * Splits the map for each language into partitions given as convex hulls, and tells which
 * partition holds a coordinate. A static block reads one hull file per configured language for the
 * current region; each non-empty line becomes one hull. A hull's position in that language's list
 * is its partition index. The lookups scan that list, and getModelPartitionPath turns the index
 * into a language/index path.
 */
package com.fenvovel.onebox.parser.utils;

import com.spatial4j.core.context.SpatialContext;
import com.spatial4j.core.exception.InvalidShapeException;
import com.spatial4j.core.shape.Point;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.GeoConvexHull;
import com.fenvovel.onebox.utils.ContextualModelConfig;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

public class ModelPartitionUtil {
	private static final String CONFIG_FOLDER = "misc/onebox/modelpartition/";
	private static final String CONVEX_HULL_SUFFIX = ".cvxhull";
	private static Map<ACLanguage, List<GeoConvexHull>> hullMap = new HashMap<ACLanguage, List<GeoConvexHull>>();

	static {
		// One try encloses the whole loop, so an exception while reading one language, such as a
		// malformed number, stops loading for every language after it.
		try {
			for (ACLanguage lang : ContextualModelConfig.getLanguages()) {
				final String fileName = lang.getLanguage().toLowerCase() + CONVEX_HULL_SUFFIX;
				
				List<GeoConvexHull> list = hullMap.get(lang);
				if (list == null) {
					list = new ArrayList<GeoConvexHull>();
					hullMap.put(lang, list);
				}
				
				final InputStream input = SearchResourceLoader.getResourceAsStream(CONFIG_FOLDER + Region.getCurrentRegion().name().toUpperCase() + "/" + fileName);
				if (input == null) {
					System.err.println(CONFIG_FOLDER + Region.getCurrentRegion().name().toUpperCase() + "/" + fileName + " not found.");
					continue;
				}
				
				// Each line is a hull written as "lat,lon;lat,lon;...". Pairs that do not split
				// into exactly two fields are reported and skipped. SpatialContext takes x first,
				// so each point is built as (lon, lat).
				final LineIterator iterator = new LineIterator(new InputStreamReader(input));
				try {
				while (iterator.hasNext()) {
					final String line = iterator.nextLine();
					if (StringUtils.isNotEmpty(line)) {
						List<Point> points = new ArrayList<Point>();
						String[] pointsStr = StringUtils.split(line, ";");
						for (String str : pointsStr) {
							String[] latlon = str.split(",");
							
							if (latlon.length != 2) {
								System.err.println("Error lat lon: " + str);
								continue;
							}

							double lat = Double.parseDouble(latlon[0]);
							double lon = Double.parseDouble(latlon[1]);
							Point point;
							try {
								point = SpatialContext.GEO.makePoint(lon, lat);
								if (point != null) {
									points.add(point);
								}
							} catch (InvalidShapeException e) {
								System.err.println(e.getMessage());
							}
						}

						// Only hulls that GeoConvexHull accepts are added, so partition indices
						// count accepted lines, not file lines.
						GeoConvexHull h = GeoConvexHull.generateConvexHull(points);
						if (h != null) {
							list.add(h);
						}
					}
				}
				} finally {
					LineIterator.closeQuietly(iterator);
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static int getModelPartitionCount(ACLanguage language) {
		if (!hullMap.containsKey(language)) {
			return 0;
		} else {
			return hullMap.get(language).size();
		}
	}
	
	/**
	 * Returns the index of the first hull containing the point, or -1 when no hull does or the
	 * language has no entry; with three hulls and the point inside only the second, the result is
	 * 1.
	 */
	public static int getModelPartitionIndex(ACLanguage language, double lat, double lon) {
		if (!hullMap.containsKey(language)) {
			return -1;
		}
		
		Point p = SpatialContext.GEO.makePoint(lon, lat);
		List<GeoConvexHull> list = hullMap.get(language);
		for (int i=0; i<list.size(); i++) {
			if (list.get(i).contains(p)) {
				return i;
			}
		}
		return -1;
	}

	public static String getModelPartitionPath(ACLanguage language, double lat, double lon) {
		final int index = getModelPartitionIndex(language, lat, lon);
		
		if (index < 0) {
			return null;
		}

		return language.getLanguage() + "/" + index;
	}
	
	public static String getModelPartitionPath(ACLanguage language, int index) {
		return language.getLanguage() + "/" + index;
	}	
}
