/*
 * Builds the binary countryNames.ser file from the tab-separated countryData.txt on the classpath.
 * main fills one name-to-ISO map through initializeMap and then hands it to writeBinaryMap, so
 * parsing must finish before writing. The map key is the translated country name and the value is
 * the upper-cased ISO code, written as alternating UTF strings that
 * BinaryCountryKnowledgeRepository.initializeCountryNames reads back as name, then ISO.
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
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**+
 * This tool imports country knowledge data into the knowledge store.
 *
 *
 */
public class ImportCountryKnowledge {

	/**+
	 * Reads the country names from countryData.txt and writes them to the binary countryNames.ser.
	 *
	 * @param args
	 */

	public static void main(String[] args) {
		
		// HashMap keyed by translated name, so if two lines share a name, the later line's ISO
		// code replaces the earlier one.
		Map<String, String> countryMap = new HashMap<String,String>();
		
		URL url =
                CountryKnowledgeRepositoryFactory.class.getClassLoader().getResource("countryData.txt");

		initializeMap(url.getPath(), countryMap);

		writeBinaryMap("core/resource/misc/knowledge-core/others/countryNames.ser", countryMap);

	}

	/**+
	 * initializes the map of translated country name to ISO code for the supported countries.
	 */
	private static void initializeMap(String pathToResource, Map<String, String> countryMap) {
        BufferedReader br;
		try {
			br = new BufferedReader(new FileReader(pathToResource));
			String line;
			String[] arr;
			String iso, translated;
			Set<String> supportedCountries = KnowledgeUtil.getInstance().getSupportedCountries();
	        while ((line = br.readLine()) != null) {
                // Only the first two tab columns are used, so "fra\tFrance" becomes the entry
                // France -> FRA.
                arr = line.split("\t");
                iso=StringUtils.trimToNull(arr[0]);
                // The code is upper-cased before the membership test, so lower-case codes in the
                // file still match. A blank or unsupported first column is printed and skipped.
                if(iso != null && supportedCountries.contains(iso.toUpperCase())) {
	                // A supported code with no name column adds nothing.
	                if (arr.length < 2) {
	                    continue;
	                }

	                translated = StringUtils.trimToNull(arr[1]);
	                if (translated != null) {
	                    countryMap.put(translated, iso.toUpperCase());
	                }
                } else {
                	//print entries without a supported country
                	System.out.println(arr[0]);
                }
	        }
	        br.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrowing stops main before writeBinaryMap runs, so no partial file is written from
			// a failed parse.
			throw new RuntimeException(e);
		}

	}
	
	private static void writeBinaryMap(String path, Map<String, String> map) {
		try {
			ByteArrayOutputStream fos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(fos);
			
			// Entries come out in HashMap iteration order, so the file order is not fixed. Readers
			// rely only on each name being followed by its ISO code.
			for (Map.Entry<String, String> entry : map.entrySet()) {
				out.writeUTF(entry.getKey());
				out.writeUTF(entry.getValue());
				out.flush();
			}
			
			// The serialized bytes sit in memory in fos. The flush inside the loop puts them there
			// before writeTo copies them to disk.
			FileOutputStream fileOut = new FileOutputStream(new File(path));
			try {
				fos.writeTo(fileOut);
			} finally {
				fileOut.close();
			}
			
			out.close();
			fos.close();
		} catch (IOException e) {
			// A write failure is only logged, which can leave the target file missing or partly
			// written.
			System.out.println("Exception writing countries into binary.");
			e.printStackTrace();
		}

	}
}
