/*
 * Returns null for a null or empty locality instead of delegating, so callers get null there but
 * an empty set when nothing matches.
 */
package com.fenvovel.onboard.index.knowledge.localityalias;

import com.fenvovel.address.common.datatype.ACCountry;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public final class LocalityAliasUtil {

	public static Set<String> getLocalityAliasNames(ACCountry country,
			String locality, List<String> localityAliasNames) {
		if (StringUtils.isEmpty(locality)) {
			return null;
		}
		return LocalityAlias.getInstance().getLocalityAlias(country, locality,
				localityAliasNames);
	}
}
