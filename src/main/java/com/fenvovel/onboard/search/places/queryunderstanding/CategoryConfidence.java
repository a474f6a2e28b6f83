package com.fenvovel.onboard.search.places.queryunderstanding;

import com.fenvovel.onboard.commons.datatypes.Category;
import com.fenvovel.onboard.search.onebox.TagQuery;

/**
 * Pairs a category with a confidence. The package-private fields can be written directly by
 * classes in this package, bypassing the setters.
 */
public class CategoryConfidence {

	/**
	 * Constructor
	 * @param category
	 * @param confidence
	 */
	public CategoryConfidence(Category category, double confidence){
		this.category = category;
		this.confidence = confidence;
	}
	
	/**
	 * Until set, both flags are false, labelConfidence is 0.0, and bestMatchLabel and
	 * labelTagQuery are null.
	 */
	boolean isPreferred;
	boolean isExactMatch;	
	double confidence;
	private Category category;
	private String bestMatchLabel;
	double labelConfidence;
	private TagQuery labelTagQuery;
	
	public boolean isPreferred() {
		return isPreferred;
	}
	
	public boolean isExactMatch() {
		return isExactMatch;
	}
	
	public double getConfidence() {
		return confidence;
	}

	/**
	 * @return the category
	 */
	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	/**
	 * @param isPreferred the isPreferred to set
	 */
	public void setPreferred(boolean isPreferred) {
		this.isPreferred = isPreferred;
	}

	/**
	 * @param isExactMatch the isExactMatch to set
	 */
	public void setExactMatch(boolean isExactMatch) {
		this.isExactMatch = isExactMatch;
	}

	/**
	 * @param confidence the confidence to set
	 */
	public void setConfidence(double confidence) {
		this.confidence = confidence;
	}
	
	/**
	 * @return bestMatchLabel
	 */
	public String getBestMatchLabel() {
		return bestMatchLabel;
	}

	public void setBestMatchLabel(String bestMatchLabel) {
		this.bestMatchLabel = bestMatchLabel;
	}

	public double getLabelConfidence() {
		return labelConfidence;
	}

	public void setLabelConfidence(double labelConfidence) {
		this.labelConfidence = labelConfidence;
	}

	/**
	 * @return the labelTagQuery
	 */
	public TagQuery getLabelTagQuery() {
		return labelTagQuery;
	}

	/**
	 * @param labelTagQuery the labelTagQuery to set
	 */
	public void setLabelTagQuery(TagQuery labelTagQuery) {
		this.labelTagQuery = labelTagQuery;
	}
	
}
