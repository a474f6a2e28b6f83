/*
 * Reads a tab-separated classpath resource, chosen by the lowercased program name and region, into
 * a map from category key to two radii, each converted from miles to kilometers. The singleton is
 * created eagerly in a static field, so ServiceFactory and Region must already be usable when the
 * class is first touched. The map is written only during construction, and the lookup methods only
 * read it.
 */
package com.fenvovel.onboard.search.places.config;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-category search radii, loaded from a program and region specific file and converted from miles to kilometers.
 */
public class AdaptiveRadiusConfig {
	
	/**
	 * The format takes the program first and the region second, both lowercased, and the name is
	 * resolved under "search/".
	 */
	private static String CATEGORY_RADIUS_CONFIG = "categoryradius/categoryradius_%s_%s.properties";
	
	private static AdaptiveRadiusConfig instance = new AdaptiveRadiusConfig();
	
	private Map<String,ExtendRadius> radiusByCategory=new HashMap<String,ExtendRadius>();
	
	private AdaptiveRadiusConfig() {
		loadConfigFromFile();
	}
	
	public static AdaptiveRadiusConfig getInstance() {
		return instance;
	}

	/**
	 * If the resource is absent, the map stays empty. A line with fewer than four fields or a
	 * non-numeric radius throws, and the catch ends loading but keeps the entries already put. A
	 * repeated category keeps its last line.
	 */
	private void loadConfigFromFile() {
        String program = ServiceFactory.getIndexMetaInfoService().getProgram().toLowerCase();
        try {
            String categoryRadiusFile = String.format(CATEGORY_RADIUS_CONFIG, program, Region.getCurrentRegion().name().toLowerCase());
            InputStream is = AdaptiveRadiusConfig.class.getClassLoader().getResourceAsStream("search/" + categoryRadiusFile);
            if (is == null) //because there is no such file exist
            {
                return;
            }
            try (BufferedReader in = new BufferedReader(new InputStreamReader(is))) {
            String line = null;
            String[] parts = null;
            while((line=in.readLine())!=null)
            {
                if (line.startsWith("#"))
                    continue;
                parts = line.split("\t");
                // Field 1 is not read. For example, radii "2" and "5" become 3.218688 km and
                // 8.04672 km.
                ExtendRadius radius = new ExtendRadius(Double.parseDouble(parts[2])*1.609344, Double.parseDouble(parts[3])*1.609344);
                radiusByCategory.put(parts[0], radius);
            }
            }

        }catch (Exception e) {

        }
	}

	public ExtendRadius getAdaptiveRadius(String category)
	{
		return radiusByCategory.get(category);
	}
	
	/**
	 * Returns -1 when the collection is empty or none of its categories is configured. For
	 * example, first radii of 3.2 and 1.6 give 3.2. Keys match String.valueOf, so 42 finds "42"
	 * but not "042".
	 */
	public double getMaxFirstRadiusInKM(Collection<Integer> categories)
	{
		double max = -1;
		ExtendRadius radius = null;
		for (Integer cat : categories) {
			radius = radiusByCategory.get(String.valueOf(cat));
			if (radius != null && max < radius.firstRadius) {
				max = radius.firstRadius;
			}
		}
		
		return max;
	}
	
	public double getMaxSecondRadiusInKM(Collection<Integer> categories)
	{
		double max = -1;
		ExtendRadius radius = null;
		for (Integer cat : categories) {
			radius = radiusByCategory.get(String.valueOf(cat));
			if (radius != null && max < radius.secondRadius) {
				max = radius.secondRadius;
			}
		}
		return max;
	}
	
	static class ExtendRadius
	{
		private double firstRadius;
		private double secondRadius;
		public ExtendRadius(double firstRadius, double secondRadius) {
			super();
			this.firstRadius = firstRadius;
			this.secondRadius = secondRadius;
		}
		public double getFirstRadius() {
			return firstRadius;
		}
		public double getSecondRadius() {
			return secondRadius;
		}
	}
}
