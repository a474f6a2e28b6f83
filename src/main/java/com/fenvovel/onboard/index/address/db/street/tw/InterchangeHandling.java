/*
 * Loads a Taiwan interchange name list once, at class initialization, and answers whether a name
 * is in it. Each line is converted to Traditional Chinese and trimmed, blank results are dropped,
 * and lookups convert the queried name before an exact set match.
 */
package com.fenvovel.onboard.index.address.db.street.tw;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.search.commons.language.LanguageConverter;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class InterchangeHandling {
	private static Logger logger = Logger.getLogger(InterchangeHandling.class);
	private static Set<String> interchangeList = new HashSet<>();
	
	static {
		initInterchangeList();
	}
	
	private static void initInterchangeList() {
		// The region name is upper-cased with Locale.ROOT, so the resource path does not vary with
		// the default locale.
		InputStream inputStream = SearchResourceLoader.getResourceAsStream("search/" + Region.TW.toString().toUpperCase(Locale.ROOT) + "/interchange_customerList.txt");
		try {
			List<String> interChangeNameList = IOUtils.readLines(inputStream);
			if (interChangeNameList.size() > 0) {
				logger.info("The interchange resource load successful");
			} else {
				logger.info("The interchange resource load fail");
			}
			
			if (CollectionUtils.isNotEmpty(interChangeNameList)) {
				for (String str : interChangeNameList) {
					String interchange = LanguageConverter.convertToTraditionalChinese(str).trim();
					if (StringUtils.isNotEmpty(interchange)) {
						interchangeList.add(interchange);
					}
				}
			}
		} catch (Exception e) {
			// Failures are only logged; the set then stays empty and isContains returns false for
			// every name.
			logger.error(e.getMessage(), e);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
	}
	
	public static boolean isContains(String name) {
		if (CollectionUtils.isNotEmpty(interchangeList)) {
			// Unlike the loaded entries, the name is not trimmed, so surrounding spaces prevent a
			// match.
			String nameInTC = LanguageConverter.convertToTraditionalChinese(name);
			if (interchangeList.contains(nameInTC)) {
				return true;
			}
		}
		return false;
	}
	
}
