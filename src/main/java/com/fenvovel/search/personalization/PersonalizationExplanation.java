/*
 * Holds the outcome of personalizing one result: a combined score, up to three matched preference
 * scores (POI, brand, category) and a geo flag. isPersonalized is true when any preference is set,
 * the score is positive or the geo flag is on. toString prints the score and then each set part on
 * its own line, in POI, brand, category, geo order.
 */
package com.fenvovel.search.personalization;

public class PersonalizationExplanation {
	double score;

	PreferedScore preferedCategory;
	PreferedScore preferedBrand;
	PreferedScore preferedPoi;
	boolean isGeoCF;

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	public PreferedScore getPreferedCategory() {
		return preferedCategory;
	}

	public void setPreferedCategory(PreferedScore preferedCategory) {
		this.preferedCategory = preferedCategory;
	}

	public PreferedScore getPreferedBrand() {
		return preferedBrand;
	}

	public void setPreferedBrand(PreferedScore preferedBrand) {
		this.preferedBrand = preferedBrand;
	}

	public PreferedScore getPreferedPoi() {
		return preferedPoi;
	}

	public void setPreferedPoi(PreferedScore preferedPoi) {
		this.preferedPoi = preferedPoi;
	}

	public boolean isGeoCF() {
		return isGeoCF;
	}

	public void setGeoCF(boolean isGeoCF) {
		this.isGeoCF = isGeoCF;
	}
	
	/**
	 * A zero or negative score alone does not count as personalized, but any non-null preference
	 * does, even one whose score was scaled below zero.
	 */
	public boolean isPersonalized() {
		return preferedCategory != null || preferedPoi != null 
				|| preferedBrand != null || score > 0 
				|| isGeoCF;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("personalized final score:" + score).append("\n");
		if (preferedPoi != null) {
			sb.append(preferedPoi.toString()).append("\n");
		}
		if (preferedBrand != null) {
			sb.append(preferedBrand.toString()).append("\n");
		}
		if (preferedCategory != null) {
			sb.append(preferedCategory.toString()).append("\n");
		}
		if (isGeoCF) {
			sb.append("geoCF").append("\n");
		}
		return sb.toString();
	}
}
