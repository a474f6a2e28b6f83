/*
 * Serves job settings read from the classpath JSON resource search/geo_dic.json, which holds an
 * array of job entries. The first lookup fills a static map keyed by lower-cased product, region
 * and mode, and later lookups read from that map. A key with no entry yields a fresh JobConfig
 * whose product and region are empty.
 */
package com.fenvovel.onboard.index.knowledge.geodic.util.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class ConfigLoader {
	
	/**
	 * Filled by loadSettings; an empty map is read as nothing loaded yet, so a lookup loads the
	 * resource first.
	 */
	private static Map<String,JobConfig> configMap = new HashMap<>();
	
	public static JobConfig getConfiguration(String product, String region, String mode) {
		if (configMap.isEmpty()) {
			loadSettings();
		}
		
		JobConfig jobConfig;
		String key = generateKey(product, region, mode);
		jobConfig = configMap.get(key);
		// A miss returns a new default object rather than null; its isValid is false because
		// product and region are empty.
		if (null==jobConfig) {
			jobConfig = new JobConfig();
		}
		return jobConfig;
	}

	private static void loadSettings() {
        InputStream stream = null;
        try {
            stream = SearchResourceLoader.getResourceAsStream("search/geo_dic.json");
            if (stream != null) {
                String jsonText = IOUtils.toString(stream);
                Gson gson = new GsonBuilder().create();
                Type type = new TypeToken<ArrayList<JobConfig>>(){}.getType();
                List<JobConfig> jobs = gson.fromJson(jsonText, type);
                
                // Entries whose three fields lower-case to the same key overwrite one another, so
                // the last one in the file wins.
                for (JobConfig jobConfig: jobs) {
                	String key = generateKey(jobConfig.getProduct(), jobConfig.getRegion(), jobConfig.getMode());
                	configMap.put(key, jobConfig);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            IOUtils.closeQuietly(stream);   
        }
		
	}

	private static String generateKey(String product, String region, String mode) {
		// The key ignores case: ("A", "Eu", "Cloud") becomes "a@eu@cloud".
		return product.toLowerCase(Locale.ROOT)+"@"+region.toLowerCase(Locale.ROOT)+"@"+mode.toLowerCase(Locale.ROOT);
	}

	public static void main(String[] args) {
		JobConfig configuration = ConfigLoader.getConfiguration("denali", "eu", "cloud");
		System.out.print(configuration);
	}
}
