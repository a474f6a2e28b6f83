/*
 * Two constants that tell analysis at index time apart from analysis at query time.
 */
package com.fenvovel.onboard.commons.analyzers;

public enum AnalyzerUseType
{
	Index,

	Query
}
