/*
 * Holds one category with a confidence and two match flags; three fields are package-private, so
 * understanders in this package set them directly as well as through setters.
 */
package com.fenvovel.onboard.search.places.queryunderstanding;

import com.fenvovel.onboard.commons.datatypes.Category;

/**
 * Hold category-confidence information.
 *
 */
public class CategoryConfidence  {
  /**
   * Set true by preferred-alias matching in CategoryLabelUnderstander, alongside isExactMatch.
   */
  boolean isPreferred;
  boolean isExactMatch;
  /**
   * Values set in this package are 1.0 for preferred and token matches, 0.95 for exact alias
   * matches, and the edit-distance similarity, at least 0.85, for fuzzy matches.
   */
  double confidence;
  private Category category;
  private String bestMatchLabel;
  
  public CategoryConfidence(Category category, double confidence) {
    this.category = category;
    this.confidence = confidence;
  }
  
  public boolean isPreferred() {
    return isPreferred;
  }
  
  public boolean isExactMatch() {
    return isExactMatch;
  }
  
  public double getConfidence() {
    return confidence;
  }
  
  public Category getCategory() {
    return category;
  }

  public void setCategory(Category category) {
    this.category = category;
  }

  public void setPreferred(boolean isPreferred) {
    this.isPreferred = isPreferred;
  }

  public void setExactMatch(boolean isExactMatch) {
    this.isExactMatch = isExactMatch;
  }

  public void setConfidence(double confidence) {
    this.confidence = confidence;
  }

  public String getBestMatchLabel() {
    return bestMatchLabel;
  }

  public void setBestMatchLabel(String bestMatchLabel) {
    this.bestMatchLabel = bestMatchLabel;
  }

}
