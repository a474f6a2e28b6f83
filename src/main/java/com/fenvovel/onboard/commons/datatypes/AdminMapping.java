/*
 * Loads a lookup table from the classpath resource misc/common/admin_mapping.txt when constructed,
 * then answers whether a key has a replacement admin value and returns that value. Each line is
 * split on commas. The first four fields, lower-cased, form an AdminMappingKey, and the fifth
 * field, kept as written, is the value. Lookups therefore only hit when the caller builds the key
 * from lower-cased strings.
 */
package com.fenvovel.onboard.commons.datatypes;

import com.fenvovel.onboard.commons.config.PlaceAdminHierarchyMappingConfig;
import com.fenvovel.onboard.commons.utils.PropertiesLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;

public class AdminMapping {

	private Map<AdminMappingKey, String> adminMapping;

	public AdminMapping() throws IOException {
		adminMapping = readAdminMapping();
	}

	private Map<AdminMappingKey, String> readAdminMapping() throws IOException {
		Map<AdminMappingKey, String> adminMapping = new HashMap<AdminMappingKey, String>();

		InputStream in = PropertiesLoader.getInputStreamFrom(PlaceAdminHierarchyMappingConfig.class.getClassLoader(),
				"misc/common/admin_mapping.txt");
		// A missing resource gives an empty table rather than an error.
		if (in != null) {
			try {
				LineIterator lineIterator = IOUtils.lineIterator(in, "UTF-8");
				while (lineIterator.hasNext()) {
					String line = lineIterator.nextLine();
					// Each line needs at least five comma-separated fields, or indexing throws. A
					// later line with the same four key fields overwrites the earlier value.
					String[] keyValues = line.split(",");
					AdminMappingKey key = new AdminMappingKey(keyValues[0].toLowerCase(), keyValues[1].toLowerCase(),
							keyValues[2].toLowerCase(), keyValues[3].toLowerCase());
					adminMapping.put(key, keyValues[4]);
				}

			} catch (IOException e) {
				System.out.println("failed to read admin_mapping.txt");
				// The exception is rethrown so construction fails, and the finally block still
				// closes the stream.
				throw e;
			} finally {
				IOUtils.closeQuietly(in);
			}

		}
		return adminMapping;
	}

	/**
	 * @return the adminMapping
	 */
	public Map<AdminMappingKey, String> getAdminMapping() {
		return adminMapping;
	}

	/**
	 * @param adminMapping
	 *            the adminMapping to set
	 */
	public void setAdminMapping(Map<AdminMappingKey, String> adminMapping) {
		this.adminMapping = adminMapping;
	}

	/**
	 * Also false after setAdminMapping(null).
	 */
	public boolean needAdminChange(AdminMappingKey adminMappingKey) {
		return adminMapping != null && adminMapping.containsKey(adminMappingKey);
	}

	/**
	 * Returns null both when the key is absent and when the table is null, so call needAdminChange
	 * first to tell the two apart.
	 */
	public String getNewAdmin(AdminMappingKey adminMappingKey) {
		if (adminMapping != null) {
			return adminMapping.get(adminMappingKey);
		} else {
			return null;
		}
	}

}
