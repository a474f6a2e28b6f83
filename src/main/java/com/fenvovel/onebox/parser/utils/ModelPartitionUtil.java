/*
 * Maps a language and a coordinate to a model partition by testing the point against convex hulls.
 * The hulls are loaded once, at class initialisation, from one resource file per language under
 * the current region's folder. The static block fills hullMap only when the model.partition
 * setting is true. The lookup methods then return a count, a hull index or a "language/index" path
 * string. With partitioning off, every language reports one partition and every point gets index
 * 0.
 */
package com.fenvovel.onebox.parser.utils;

import com.spatial4j.core.context.SpatialContext;
import com.spatial4j.core.exception.InvalidShapeException;
import com.spatial4j.core.shape.Point;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.config.SearchConfig;
import com.fenvovel.onboard.commons.datatypes.GeoConvexHull;
import com.fenvovel.onebox.utils.ContextualModelConfig;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

public class ModelPartitionUtil {

	/**
	 * Each list keeps the hulls in file line order, so a hull's position in the list is its
	 * partition index.
	 */
	private static Map<ACLanguage, List<GeoConvexHull>> hullMap = new HashMap<>();
	private static final String CONVEX_HULL_SUFFIX = ".cvxhull";
	private static final String CONFIG_FOLDER = "misc/onebox/modelpartition/";
	/**
	 * Keeps its default of true if the static block throws before the setting is read.
	 */
	private static boolean NEED_PARTITION = true;

	private ModelPartitionUtil() {
		throw new IllegalStateException("Utility class");
	}

	static {
		try {
			NEED_PARTITION = SearchConfig.getConf().getBoolean("model.partition");

			if (NEED_PARTITION) {
				for (ACLanguage language : ContextualModelConfig.getLanguages()) {

					String convexhullFileName = language.getLanguage().toLowerCase(Locale.ROOT) + CONVEX_HULL_SUFFIX;

					List<GeoConvexHull> hullList = hullMap.get(language);
					// The list is registered before the file is opened. A language whose file is
					// missing therefore ends up with an empty list, which gives a count of 0 and
					// an index of -1.
					if (hullList == null) {
						hullList = new ArrayList<>();
						hullMap.put(language, hullList);
					}

					InputStream is = SearchResourceLoader
							.getResourceAsStream(
									CONFIG_FOLDER + Region.getCurrentRegion().name().toUpperCase(Locale.ROOT) + "/"
											+ convexhullFileName);

					if (is == null) {
						System.err.println(CONFIG_FOLDER
								+ Region.getCurrentRegion().name().toUpperCase(Locale.ROOT) + "/" + convexhullFileName + " not found.");
						continue;
					}

					LineIterator it = new LineIterator(new InputStreamReader(is, "UTF-8"));
					try {
					while (it.hasNext()) {
						String line = it.nextLine();
						// Each non-empty line is one hull written as "lat,lon;lat,lon;...". Pairs
						// that do not split into exactly two parts are skipped.
						if (StringUtils.isNotEmpty(line)) {
							List<Point> pointList = new ArrayList<>();
							String[] latlons = StringUtils.split(line, ";");

							for (String latlon : latlons) {
								String[] tuple = latlon.split(",");
								if (tuple.length != 2) {
									System.err.println("Error lat lon: " + latlon);
									continue;
								}

								// A non-numeric value throws NumberFormatException out to the
								// outer catch. That stops loading of the remaining lines and
								// languages and keeps only the hulls already added.
								double lat = Double.parseDouble(tuple[0]);
								double lon = Double.parseDouble(tuple[1]);

								try {
									// makePoint takes x then y, so longitude is passed first even
									// though the file stores latitude first.
									Point p = SpatialContext.GEO.makePoint(lon, lat);
									if (p != null) {
										pointList.add(p);
									}
								} catch (InvalidShapeException e) {
									System.err.println(e.getMessage());
								}

							}

							// A hull is added only when generateConvexHull returns non-null.
							GeoConvexHull hull = GeoConvexHull.generateConvexHull(pointList);
							if (hull != null) {
								hullList.add(hull);
							}
						}
					}
					} finally {
						LineIterator.closeQuietly(it);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static int getModelPartitionCount(ACLanguage language) {
		if (!NEED_PARTITION) {
			return 1;
		}

		// Languages absent from the map report zero partitions.
		if (!hullMap.containsKey(language)) {
			return 0;
		}

		return hullMap.get(language).size();
	}

	/**
	 * return -1 not found, [0, .. ] hullIndex
	 */
	public static int getModelPartitionIndex(ACLanguage language, double lat, double lon) {
		if (!NEED_PARTITION) {
			return 0;
		}

		if (!hullMap.containsKey(language)) {
			return -1;
		}

		Point p = SpatialContext.GEO.makePoint(lon, lat);

		List<GeoConvexHull> hullList = hullMap.get(language);
		// Hulls are tested in load order and the first one containing the point wins, so
		// overlapping hulls resolve to the earlier line.
		for (int i = 0; i < hullList.size(); ++i) {
			GeoConvexHull hull = hullList.get(i);
			if (hull.contains(p)) {
				return i;
			}
		}

		return -1;
	}

	public static String getModelPartitionPath(ACLanguage language, double lat, double lon) {
		int modelPartitionIndex = getModelPartitionIndex(language, lat, lon);
		// An index of -1 yields null; otherwise index 2, for example, gives language.getLanguage()
		// + "/2".
		if (modelPartitionIndex < 0)
			return null;

		return language.getLanguage() + "/" + modelPartitionIndex;
	}

	public static String getModelPartitionPath(ACLanguage language, int i) {
		return language.getLanguage() + "/" + i;
	}
}
