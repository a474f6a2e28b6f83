/*
 * Holds the two EntityAnalyzers that subclass constructors set; getAnalyzer returns the index one
 * only for Index, otherwise the query one.
 */
package com.fenvovel.onboard.commons.analyzers.langs;

import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;

public abstract class QueryIndexAnalyzer {
	EntityAnalyzer queryAnalyzer;
	EntityAnalyzer indexAnalyzer;
	
	 public EntityAnalyzer getAnalyzer(AnalyzerUseType type){
			return AnalyzerUseType.Index == type ? indexAnalyzer : queryAnalyzer;
	 }			
}
