package com.fenvovel.query.knowledge.address.multifield;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.query.knowledge.Tag;

import java.util.List;

/**
 * A country the query seems to be about, with the confidence of that guess and, when it came from
 * a tagging, the tags of that tagging. A country named in the query itself gets confidence 1.0.
 * Two entries are equal when their country is, so a set of them holds each country once.
 */
public class SniffedCountry {
	private final ACCountry country;
	private double score;
	private List<Tag> tagList;

	public SniffedCountry(ACCountry country) {
		this(country, 1.0);
	}

	public SniffedCountry(ACCountry country, double score) {
		this.country = country;
		this.score = score;
	}

	public ACCountry getCountry() {
		return country;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	public List<Tag> getTagList() {
		return tagList;
	}

	public void setTagList(List<Tag> tagList) {
		this.tagList = tagList;
	}

	@Override
	public int hashCode() {
		return country == null ? 0 : country.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		SniffedCountry other = (SniffedCountry) obj;
		return country == null ? other.country == null : country.equals(other.country);
	}

	@Override
	public String toString() {
		return country + ":" + score;
	}
}
