/*
 * Loads an index's metainfo.properties from the given directory at construction, checks that all
 * six required entries are present, and exposes each entry upper-cased.
 */
package com.fenvovel.onboard.search.metainfo;

import com.fenvovel.address.common.datatype.Region;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class IndexMetaInfoService {

	public static final String CONFIG_FILE = "metainfo.properties";

	private enum MetaKey {
		REGION, PROGRAM, VERSION, PHASE, BUILD_TIME, QUARTER
	}

	private Properties configuration = new Properties();

	public IndexMetaInfoService(String indexPath) throws Exception {

		String fullConfigFilePath = indexPath + "/" + CONFIG_FILE;
		// Any failure, whether a missing file, a blank key or an unknown region, is wrapped into
		// one Exception naming the path, so a constructed instance always holds all six keys.
		try (FileInputStream is = new FileInputStream(new File(fullConfigFilePath))) {
			configuration.load(is);
			checkParamenters();
		} catch (Exception e) {
			throw new Exception("Can't load " + fullConfigFilePath, e);
		}
	}

	private void checkParamenters() throws IllegalArgumentException {
		for (MetaKey key : MetaKey.values()) {
			if (StringUtils.isBlank(configuration.getProperty(key.name()))) {
				throw new IllegalArgumentException(key.name() + " is empty");
			}

		}

		// Called only to validate: Region.valueOf throws IllegalArgumentException when the
		// upper-cased REGION is not a Region constant, and upper-casing first means lower-case
		// values in the file are accepted.
		getRegion();
	}

	public Region getRegion() {
		return Region.valueOf(configuration.getProperty(MetaKey.REGION.name()).toUpperCase());
	}

	public String getProgram() {
		return configuration.getProperty(MetaKey.PROGRAM.name()).toUpperCase();
	}

	public String getVersion() {
		return configuration.getProperty(MetaKey.VERSION.name()).toUpperCase();
	}

	public String getPhase() {
		return configuration.getProperty(MetaKey.PHASE.name()).toUpperCase();
	}

	public String getQuarter() {
		return configuration.getProperty(MetaKey.QUARTER.name()).toUpperCase();
	}

	public String getBuildTime() {
		return configuration.getProperty(MetaKey.BUILD_TIME.name()).toUpperCase();
	}

	public Map<String, String> getAll() {
		// Builds a fresh map from every key name to its upper-cased value on each call.
		Map<String, String> metaMap = new HashMap<String, String>();
		for (MetaKey key : MetaKey.values()) {
			String value = configuration.getProperty(key.name()).toUpperCase();
			metaMap.put(key.name(), value);
		}

		return metaMap;

	}

}
