package com.fenvovel.query.knowledge.address.tagger;

import com.fenvovel.address.common.datatype.ACCountry;

import org.apache.commons.lang.StringUtils;

/**
 * A tagger made use of knowledge repository.
 */
public class KnowledgeTagger
{
	private ACCountry country;
	private String query;
	private SubbuildingTaggerEfficient subTag;
	/**
	 * Default constructor
	 * @param country
	 */
	public KnowledgeTagger(ACCountry country)
	{
		// Required because the sub-building tagger is built from this country.
		if(country == null)
			throw new IllegalArgumentException("Country cannot be null");
		this.country = country;
		this.subTag = new SubbuildingTaggerEfficient(this.country);
	}
	
	/**
	 * Entry point for tagging the query
	 * @return
	 */
	public KnowledgeTagResult tag(String query)
	{
		// A null, empty or whitespace-only query returns null rather than a result with no tags,
		// so callers must handle null.
		if(StringUtils.trimToNull(query) == null)
		{
			return null;
		}
		return this.subTag.tagSubbuilding(query);
	}
}
