package org.wltea.analyzer.config;

import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.wltea.analyzer.dictionary.IKLanguage;

/**
 * Names the text dictionaries a Dictionary is built from, per language. They are read from the
 * properties resource "misc/ik/IKAnalyzer.properties" when it exists, under the keys
 * "&lt;LANG&gt;.main_dict", "&lt;LANG&gt;.quantifier_dict", "&lt;LANG&gt;.ext_dict" and
 * "&lt;LANG&gt;.ext_stopwords" (the last two lists separated by ';'). A language without entries
 * uses "main2012.dic" and "quantifier.dic" under "misc/ik/dic/&lt;LANG&gt;" and no extensions.
 */
public class Configuration {
	public static final String CONFIG_RESOURCE = "misc/ik/IKAnalyzer.properties";

	private final Properties props = new Properties();

	public Configuration() {
		this(CONFIG_RESOURCE);
	}

	public Configuration(String resource) {
		InputStream is = SearchResourceLoader.getResourceAsStream(resource);
		if (is != null) {
			try (InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
				props.load(reader);
			} catch (IOException e) {
				throw new RuntimeException("Loading " + resource + " failed.", e);
			}
		}
	}

	private static String defaultFolder(IKLanguage language) {
		return "misc/ik/dic/" + language.name();
	}

	public String getMainDictionary(IKLanguage language) {
		return props.getProperty(language.name() + ".main_dict", defaultFolder(language) + "/main2012.dic");
	}

	public String getQuantifierDicionary(IKLanguage language) {
		return props.getProperty(language.name() + ".quantifier_dict", defaultFolder(language) + "/quantifier.dic");
	}

	public List<String> getExtDictionaries(IKLanguage language) {
		return getList(language.name() + ".ext_dict");
	}

	public List<String> getExtStopWordDictionaries(IKLanguage language) {
		return getList(language.name() + ".ext_stopwords");
	}

	private List<String> getList(String key) {
		List<String> list = new ArrayList<String>();
		String value = props.getProperty(key);
		if (value != null) {
			for (String item : value.split(";")) {
				if (!item.trim().isEmpty()) {
					list.add(item.trim());
				}
			}
		}
		return list;
	}
}
