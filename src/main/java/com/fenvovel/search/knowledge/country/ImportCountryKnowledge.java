/*
 * Builds serialized country-name lookup files. loadRegionProductConfig fills two maps that share
 * the same keys: a set of upper-cased country codes for each region, and an empty name map for
 * each region. initializeMap then reads the tab-separated code and name lines. It fills one global
 * name-to-code map and also the map of each region that lists the code. writeBinaryMap writes the
 * global map and every regional map to separate files, so the config must be loaded before the
 * data is read.
 */
package com.fenvovel.search.knowledge.country;

import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;

/**
 * To create the country name knowledge binary files
 * countryNames.ser from countryData.txt
 */

public class ImportCountryKnowledge {

	public static void main(String[] args) {

		Map<String, HashSet<String>> regionSets = new HashMap<String, HashSet<String>>();
		Map<String, HashMap<String, String>> countryNameMaps =
		    new HashMap<String, HashMap<String, String>>();

		// Both resources are found through the class loader as file paths; a missing resource
		// makes getResource return null and this line throw.
		String configFile =
		    CountryKnowledgeRepositoryFactory.class.getClassLoader()
		        .getResource("countryRegionConfig.properties").getPath();
		loadRegionProductConfig(configFile, regionSets, countryNameMaps);

		Map<String, String> nameMap = new HashMap<String, String>();

		String dataFile = CountryKnowledgeRepositoryFactory.class
		    .getClassLoader().getResource("countryData.txt").getPath();
		// Must run after the config load, since each region key in regionSets is looked up in
		// countryNameMaps and must already have a map there.
		initializeMap(dataFile, nameMap, countryNameMaps, regionSets);

		writeBinaryMap(
		    "core/resource/misc/knowledge-core/others/countryNames.ser", nameMap);

		// Each region key from the config becomes part of the output path, e.g. key K is written
		// to core/resource/K/countryNames.ser.
		for (String domain : countryNameMaps.keySet()) {
			writeBinaryMap("core/resource/" + domain + "/countryNames.ser",
			    countryNameMaps.get(domain));
		}
	}

	/**
	 * Each line is tab separated as country code, then name. A blank line splits to one empty
	 * field, so its key is null and the line is skipped. A code is kept only if its upper-cased
	 * form is a supported country. The map goes from name to upper-cased code, so a repeated name
	 * keeps the last code read. Each name also goes into the map of every configured region whose
	 * countries hold that code.
	 */
	private static void initializeMap(String fileName, Map<String, String> nameMap,
	    Map<String, HashMap<String, String>> countryNameMaps,
	    Map<String, HashSet<String>> regionSets) {
		try {

			BufferedReader br = new BufferedReader(new FileReader(fileName));
			String line;

			Set<String> supportedCountries = KnowledgeUtil.getInstance()
			    .getSupportedCountries();

			while ((line = br.readLine()) != null) {
				String[] temp = line.split("\t");

				String key = StringUtils.trimToNull(temp[0]);

				if (key == null
				    || !supportedCountries.contains(key.toUpperCase(Locale.ROOT)))
					continue;

				// A code with no name field is skipped. E.g. the line "de\tGermany" stores Germany
				// -> DE when DE is a supported country.
				if (temp.length < 2)
					continue;
				String val = StringUtils.trimToNull(temp[1]);

				if (val != null) {
					nameMap.put(val, key.toUpperCase(Locale.ROOT));
					for (Map.Entry<String, HashSet<String>> region : regionSets.entrySet()) {
						if (region.getValue().contains(key.toUpperCase(Locale.ROOT))) {
							countryNameMaps.get(region.getKey()).put(val, key.toUpperCase(Locale.ROOT));
						}
					}
				}
			}

			br.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	private static void writeBinaryMap(String fileName, Map<String, String> nameMap) {
		try {
			// The map is serialized into memory first, as alternating key and value UTF strings
			// with no entry count, then copied to the file in one write.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			ObjectOutputStream os = new ObjectOutputStream(buffer);
			for (Map.Entry<String, String> entry : nameMap.entrySet()) {
				os.writeUTF(entry.getKey());
				os.writeUTF(entry.getValue());
				// Flushing pushes the object stream's buffered block data into the byte buffer so
				// the copy below sees every pair.
				os.flush();
			}
			try (FileOutputStream fileOut = new FileOutputStream(new File(fileName))) {
				buffer.writeTo(fileOut);
			}
			os.close();
			buffer.close();
		} catch (IOException e) {
			System.out.println("Exception writing countries into binary.");
			e.printStackTrace();
		}
	}

	private static void loadRegionProductConfig(String fileName,
	    Map<String, HashSet<String>> regionSets,
	    Map<String, HashMap<String, String>> countryNameMaps) {
		PropertiesConfiguration config = new PropertiesConfiguration();
		try {
			config.load(new File(fileName));
			Iterator<String> it = config.getKeys();
			while (it.hasNext()) {
				String key = it.next();
				// A property key must hold a dot: its first and second parts are passed in swapped
				// order, e.g. a.b gives getCountryNamesPath("b", "a"), and a key with no dot makes
				// keys[1] throw.
				String[] keys = StringUtils.splitPreserveAllTokens(key, ".");
				HashSet<String> products = new HashSet<String>();
				// Each listed value is upper-cased and trimmed, and blank ones are dropped, so
				// they match the upper-cased codes compared in initializeMap.
				for (String str : config.getStringArray(key)) {
					String product = StringUtils.trimToNull(StringUtils.upperCase(str));

					if (product != null) {
						products.add(product);
					}
				}

				String fileKey =
				    KnowledgeUtil.getInstance().getCountryNamesPath(keys[1], keys[0]);

				// Two properties yielding the same file key replace each other's set and reset the
				// shared name map.
				regionSets.put(fileKey, products);
				countryNameMaps.put(fileKey, new HashMap<String, String>());
			}
		} catch (ConfigurationException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
}
