/*
 * Reads the alias-by-type map of a brand in a country from the table BrandNameAlias loads.
 */
package com.fenvovel.onboard.index.knowledge.brandalias;

import com.fenvovel.address.common.datatype.ACCountry;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class BrandNameAliasUtil {
	public static final String ALIAS_NAME_SPLITER_TAB="\t";
	public static final String ALIAS_NAME_SPLITER_EXCLAMATIONMARK="!";
	public static final String ALIAS_NAME_SPLITER_AT="@";
	
	public static Map<String, List<String>> getBrandAliasNames(ACCountry country, String brandName) {
		Map<String, Map<String, List<String>>> brandMapper = BrandNameAlias.getInstance()
				.getBrandAliasNamesMapper();
		if (brandMapper == null)
			return null;

		// The key matches the loader's form, country ISO2 name, "@", and the trimmed, lower-cased
		// brand. country must be non-null; an unknown brand yields null.
		String uniqueKey = country.getIso2Name()+ALIAS_NAME_SPLITER_AT+StringUtils.lowerCase(StringUtils.trim(brandName));
		return brandMapper.get(uniqueKey);
	}
}
