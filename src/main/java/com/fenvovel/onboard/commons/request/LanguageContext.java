/*
 * Holds three ordered lists of language codes for a request: primary search, secondary search and
 * display. Each list starts empty, can be replaced through its setter, and for the search lists
 * can also be grown one entry at a time. getPrimaryTransliterateLanguages intersects the primary
 * list with the languages TransliterationUtil reports as supported, and
 * isPrimaryTransliterateLanguageAvailable tests that intersection for emptiness.
 */
package com.fenvovel.onboard.commons.request;

import com.fenvovel.search.knowledge.util.TransliterationUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LanguageContext
{

	protected List<String> primarySearchLanguages = new ArrayList<String>();
	
	protected List<String> secondarySearchLanguages = new ArrayList<String>();
	
	protected List<String> displayLanguages = new ArrayList<String>();

	/**
	 * Returns the stored list itself, so changes made by the caller show up in this context.
	 */
	public List<String> getPrimaryLanguages()
	{
		return primarySearchLanguages;
	}

	/**
	 * Recreates the list if setPrimaryLanguages stored null, so adding never hits a null list;
	 * duplicates are appended as given.
	 */
	public void addPrimaryLanguge(String primaryLanguage)
	{
		if(primarySearchLanguages == null)
		{
			primarySearchLanguages = new ArrayList<String>();
		}
		primarySearchLanguages.add(primaryLanguage);
	}
	
	/**
	 * Stores the caller's list without copying it; getPrimaryTransliterateLanguages copies this
	 * list, so it needs a non-null value there.
	 */
	public void setPrimaryLanguages(List<String> primaryLanguages)
	{
		this.primarySearchLanguages = primaryLanguages;
	}
	
	public List<String> getSecondaryLanguages()
	{
		return secondarySearchLanguages;
	}

	public void setSecondaryLanguages(List<String> secondaryLanguages)
	{
		this.secondarySearchLanguages = secondaryLanguages;
	}
	
	public void addSecondaryLanguages(String secondaryLanguage){
		if(secondarySearchLanguages == null)
		{
			secondarySearchLanguages = new ArrayList<String>();
		}
		secondarySearchLanguages.add(secondaryLanguage);
	}
	
	public void setDisplayLanguages(List<String> displayLanguages)
	{
		this.displayLanguages = displayLanguages;
	}
	
	public List<String> getDisplayLanguages()
	{
		return displayLanguages;
	}
	
	/**
	 * check whether has primary transliterate languages available
	 * 
	 * @return
	 */
	public boolean isPrimaryTransliterateLanguageAvailable()
	{
		return !getPrimaryTransliterateLanguages().isEmpty();
	}
	
	/**
	 * get all primary languages which can be transliterated 
	 * 
	 * @return
	 */
	public List<String> getPrimaryTransliterateLanguages()
	{
		// Works on a copy so retainAll cannot remove entries from the request's own list; primary
		// order is kept, e.g. primary [hin, eng] with only hin supported gives [hin].
		List<String> list = new ArrayList<String>(primarySearchLanguages);
		list.retainAll(TransliterationUtil.getAllSupportedTLLangs());
		return list;
	}
	
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		// Produces text such as
		// "primaryLanguages=eng,hin;secondaryLanguages=;displayLanguages=eng;".
		builder.append("primaryLanguages=").append(StringUtils.join(primarySearchLanguages, ",")).append(";");
		builder.append("secondaryLanguages=").append(StringUtils.join(secondarySearchLanguages, ",")).append(";");
		builder.append("displayLanguages=").append(StringUtils.join(displayLanguages, ",")).append(";");
		return builder.toString();
	}
	
}
