/*
 * Declares a lookup from a category id to a map of label sets keyed by string.
 */
package com.fenvovel.onboard.commons.knowledge;

import java.util.Map;
import java.util.Set;

public interface CategoryLabels {

	  Map<String, Set<String>> getCatLabels(int cateId);
}
