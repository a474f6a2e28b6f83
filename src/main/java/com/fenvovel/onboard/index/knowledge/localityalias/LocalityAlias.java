/*
 * Builds alternative spellings of Mexican locality names that contain "Centro", ignoring case. For
 * any other country, or a locality without that word, the result is an empty set. A locality that
 * is exactly "Centro" yields "Centro" plus both word orders with each given alias. Any other
 * locality swaps "Centro" to the opposite end, for example "Centro Historico" becomes "Historico
 * Centro".
 */
package com.fenvovel.onboard.index.knowledge.localityalias;

import com.fenvovel.address.common.datatype.ACCountry;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class LocalityAlias {

	private static LocalityAlias localityAlias = new LocalityAlias();

	private LocalityAlias() {
	}

	public static LocalityAlias getInstance() {
		return localityAlias;
	}

	public Set<String> getLocalityAlias(ACCountry country, String locality,
			List<String> localityAliasNames) {

		Set<String> aliasNames = new HashSet<String>();
		String key = "Centro";
		if (country == ACCountry.MEXICO
				&& StringUtils.containsIgnoreCase(locality, key)) {
			// Added in every matching case, so even a partial match such as "Roma Centro" returns
			// "Centro" itself.
			aliasNames.add(key);
			if (key.equalsIgnoreCase(locality)) {
				// The alias list may be null or empty, and then only "Centro" is returned.
				if (CollectionUtils.isNotEmpty(localityAliasNames)) {
					for (String alias : localityAliasNames) {
						aliasNames.add(new StringBuilder().append(key).append(" ")
								.append(alias).toString());
						aliasNames.add(new StringBuilder().append(alias).append(" ")
								.append(key).toString());
					}
				}
				return aliasNames;
			} else {
				// A locality can both start and end with "Centro", such as "Centro Norte Centro",
				// and then both swapped forms are added.
				if (StringUtils.startsWithIgnoreCase(locality, key)) {
					aliasNames
							.add(new StringBuilder()
									.append(StringUtils.trim(StringUtils.substring(
											locality, key.length()))).append(" ")
									.append(key).toString());
				}
				if (StringUtils.endsWithIgnoreCase(locality, key)) {
					aliasNames.add(new StringBuilder()
							.append(key)
							.append(" ")
							.append(StringUtils.trim(StringUtils.substring(locality,
									0, locality.length() - key.length()))).toString());
				}
			}
		}
		return aliasNames;
	}

}
