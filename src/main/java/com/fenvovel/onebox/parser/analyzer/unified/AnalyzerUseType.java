/*
 * Tells an analyzer holder whether the wanted analyzer is for indexing text or for parsing
 * queries.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

public enum AnalyzerUseType {
	Index,Query;
}
