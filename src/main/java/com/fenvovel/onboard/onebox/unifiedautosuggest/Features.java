/*
 * Carries the four graded features of one suggestion: precision, distance, importance and pattern.
 * Each starts as NoResult, so a field left unset reads as no result rather than null;
 * FeatureUtils.generateFeatures fills all four, and toString renders them on one line.
 */
package com.fenvovel.onboard.onebox.unifiedautosuggest;

import com.fenvovel.onboard.search.onebox.aggregation.Distance;
import com.fenvovel.onboard.search.onebox.aggregation.Importance;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;

public class Features {
	private Precision precision = Precision.NoResult;
	private Distance distance = Distance.NoResult;
	private Importance importance = Importance.NoResult;
	/**
	 * Pattern is this package's own enum, unlike the three aggregation enums imported above.
	 */
	private Pattern pattern = Pattern.NoResult;

	public Precision getPrecision() {
		return precision;
	}

	public void setPrecision(Precision precision) {
		this.precision = precision;
	}

	public Distance getDistance() {
		return distance;
	}

	public void setDistance(Distance distance) {
		this.distance = distance;
	}

	public Importance getImportance() {
		return importance;
	}

	public void setImportance(Importance importance) {
		this.importance = importance;
	}

	public Pattern getPattern() {
		return pattern;
	}

	public void setPattern(Pattern pattern) {
		this.pattern = pattern;
	}

	@Override
	public String toString() {
		return "Features [precision=" + precision + ", distance=" + distance + ", importance=" + importance
				+ ", pattern=" + pattern + "]";
	}

}
