/*
 * Lists the personalization engine choices; Policy defaults to Off.
 */
package com.fenvovel.search.policy.datatypes;

public enum PersonalizationEngine {
	Recommendation, DataService, Off
}
