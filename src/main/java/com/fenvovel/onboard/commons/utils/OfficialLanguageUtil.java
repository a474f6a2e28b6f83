/*
 * Loads a table of official languages into a region-to-province-to-languages map when the class is
 * first used. The eager singleton's no-argument constructor reads the resource and fills the map
 * through addLanguage. The static getters then query that instance, falling back to the region's
 * default entry.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Official languages per region and province, loaded from "misc/official_language.properties".
 * Each line is "region;province;lang1,lang2,..."; an empty province means the region default.
 * Usage: OfficialLanguageUtil.getOfficialLanguages(region, null);
 */
public class OfficialLanguageUtil {

	/**
	 * Each inner collection is a TreeSet, so languages come back sorted and a language listed
	 * twice is stored once.
	 */
	protected Map<String, Map<String, Collection<String>>> langMap;

	public static final String DEFAULT_PROVINCE = "DEFAULT_PROVINCE";

	/**
	 * Because it is built during class initialisation, a load failure surfaces as
	 * ExceptionInInitializerError the first time the class is used.
	 */
	private static OfficialLanguageUtil instance = new OfficialLanguageUtil();

	/**
	 * Subclasses can pass a prebuilt map here and skip reading the file.
	 */
	protected OfficialLanguageUtil(Map<String, Map<String, Collection<String>>> a_langMap)
	{
		langMap = a_langMap;
	}

	protected OfficialLanguageUtil() {
		this(new HashMap<String, Map<String, Collection<String>>>());

		String filepath = "misc/official_language.properties";
		InputStream input = SearchResourceLoader.getResourceAsStream(filepath);
		try {
			List<String> lines = IOUtils.readLines(input);
			for (String line : lines) {
				if (StringUtils.isEmpty(line) || line.startsWith("#")) {
					continue;
				}
				// String.split drops trailing empty strings. A line such as "CN;;zh" gives three
				// fields, but a line with nothing after the region throws
				// ArrayIndexOutOfBoundsException, which is wrapped below.
				String[] fields = line.split(";");
				String region = fields[0];
				String province = fields[1];
				if (StringUtils.isEmpty(province)) {
					province = DEFAULT_PROVINCE;
				}
				// Language codes are not trimmed, so "en, fr" stores " fr" with a leading space.
				String[] langs = fields[2].split(",");
				for (String lang : langs) {
					addLanguage(region, province, lang);
				}
			}
		} catch (Throwable e) {
			// Any error on any line aborts the whole load rather than skipping that line.
			throw new RuntimeException("Can't load file " + filepath, e);
		} finally {
			IOUtils.closeQuietly(input);
		}
	}

	private void addLanguage(String region, String province, String language) {
		addLanguage(langMap, region, province, language);
	}

	private void addLanguage(
			Map<String, Map<String, Collection<String>>> languages,
			String region, String province, String language) {
		Map<String, Collection<String>> provinceMappingLang = null;
		// Get-or-create the province map for the region, then do the same for the language set.
		if (languages.get(region) == null) {
			provinceMappingLang = new HashMap<String, Collection<String>>();
			languages.put(region, provinceMappingLang);
		} else {
			provinceMappingLang = languages.get(region);
		}

		Collection<String> langs = null;
		if (provinceMappingLang.get(province) == null) {
			langs = new TreeSet<String>();
			provinceMappingLang.put(province, langs);
		} else {
			langs = provinceMappingLang.get(province);
		}
		langs.add(language);
	}

	public static OfficialLanguageUtil getInstance() {
		return instance;
	}

	// falls back to the region default when the province has no entry
	protected Collection<String> getLanguages(String region, String province) {
		Collection<String> ret = null;
		Map<String, Collection<String>> main = langMap.get(region);
		if (main != null) {
			ret = main.get(province);
			// An empty set is treated like a missing one. The stored set itself is returned, so a
			// caller that changes it changes the shared map.
			if (ret != null && ret.size() != 0) {
				return ret;
			} else {
				ret = main.get(DEFAULT_PROVINCE);
				if (ret != null && ret.size() != 0) {
					return ret;
				}
			}
		}
		// An unknown region, or a region with no usable default entry, yields a new empty set and
		// never null.
		return new TreeSet<String>();
	}

	public static Collection<String> getOfficialLanguages(String region,
			String province) {
		// A null or empty province is redirected to the default key, which getLanguages then looks
		// up directly.
		if (StringUtils.isEmpty(province)) {
			return getOfficialLanguages(region, DEFAULT_PROVINCE);
		}
		return getInstance().getLanguages(region, province);
	}

	public static Collection<String> getOfficialLanguages(String region) {
		return getInstance().getLanguages(region, DEFAULT_PROVINCE);
	}
}
