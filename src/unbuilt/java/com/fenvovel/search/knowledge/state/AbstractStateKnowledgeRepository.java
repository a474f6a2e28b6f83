/*
 * Shared lookup for state names. Subclasses fill stateISOMap in initialize with lowercased codes
 * mapped to [English name, Chinese name]. getNormalizedStateName reads from that map.
 */
package com.fenvovel.search.knowledge.state;

import com.fenvovel.address.common.datatype.ACLanguage;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public abstract class AbstractStateKnowledgeRepository implements StateKnowledgeRepository{
	protected Map<String, List<String>> stateISOMap = new HashMap<String, List<String>>();
	abstract void initialize() throws IOException;


	@Override
	public String getNormalizedStateName(String iso3166, ACLanguage language){
		// The lookup code is lowercased, so stored keys must be lowercase to be found. A null code
		// yields null.
		List<String> stateNames = this.stateISOMap.get(StringUtils.lowerCase(iso3166));
		if(CollectionUtils.isNotEmpty(stateNames)){
			// Index 0 holds the English name and index 1 the Chinese name. Any other language, or
			// an unknown code, returns null.
			if(language == ACLanguage.ENGLISH){
				return StringUtils.trim(stateNames.get(0));	
			}else if (language == ACLanguage.CHINESE){
				return StringUtils.trim(stateNames.get(1));
			}
		}
		return null;
	}

	


}
