/*
 * Returns the deduplicated alias names of a city. It combines entries from the CityAlias file
 * table with aliases from that country's knowledge repository, which are added for South Korea
 * only.
 */
package com.fenvovel.onboard.index.knowledge.cityalias;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public final class CityAliasUtil {
	public static final String ALIAS_NAME_SPLITER_AT = "@";
	public static final String ALIAS_NAME_SPLITER_TAB = "\t";

	/**
	 * A null or empty cityName returns null. Otherwise the result is a new list, possibly empty,
	 * in no set order since it is copied from a HashSet. country must be non-null.
	 */
	public static List<String> getCityAliasNames(ACCountry country, String cityName) {
		if (StringUtils.isEmpty(cityName)) {
			return null;
		}

		Set<String> cityAliasSet = new HashSet<String>();

		Map<String, List<String>> cityMapper = CityAlias.getInstance().getCityAliasNamesMapper();
		if (cityMapper != null) {
			// Same key form that CityAlias builds.
			String uniqueKey = country.getIso2Name() + ALIAS_NAME_SPLITER_AT + StringUtils.lowerCase(StringUtils.trim(cityName));
			List<String> cityAliasNames = cityMapper.get(uniqueKey);

			if (cityAliasNames != null) {
				cityAliasSet.addAll(cityAliasNames);
			}
		}

		// Every country except South Korea returns the file aliases only.
		if (!ACCountry.SOUTH_KOREA.equals(country)) {
			return new ArrayList<String>(cityAliasSet);
		}

		// The repository is chosen by ISO3 name, and getCityRoot receives the raw, untrimmed city
		// name.
		KnowledgeRepository knowledgeRepository = KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name());

		if (knowledgeRepository == null) {
			return new ArrayList<String>(cityAliasSet);
		}

		RootAliasContainer rootAliasContainer = knowledgeRepository.getCityRoot(cityName);

		if (rootAliasContainer == null || CollectionUtils.isEmpty(rootAliasContainer.getAliasList())) {
			return new ArrayList<String>(cityAliasSet);
		}

		for (Alias alias : rootAliasContainer.getAliasList()) {
			// Null aliases and empty names are skipped; the set drops names already present.
			if (alias != null && StringUtils.isNotEmpty(alias.getAliasName())) {
				cityAliasSet.add(alias.getAliasName());
			}
		}

		return new ArrayList<String>(cityAliasSet);
	}

}
