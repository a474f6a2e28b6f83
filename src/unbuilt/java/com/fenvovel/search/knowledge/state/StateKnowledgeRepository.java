/*
 * Looks up a state's display name by its code and language.
 */
package com.fenvovel.search.knowledge.state;

import com.fenvovel.address.common.datatype.ACLanguage;

public interface StateKnowledgeRepository {

	String getNormalizedStateName(String ISO3166, ACLanguage language);
}
