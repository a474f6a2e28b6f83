/*
 * Carries one dictionary query and collects its answers. Callers set the query text, languages,
 * geohashes, requested tags, scope and flags, then pass the context to Dic.lookup implementations.
 * Those implementations read the settings and add DictEntry objects to the shared result set. The
 * constructor gives every field a non-null default, so lookups can iterate the lists without null
 * checks.
 */
package com.fenvovel.onboard.search.knowledge.geodict.impl;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.knowledge.geodict.DictEntry;
import com.fenvovel.onboard.search.knowledge.geodict.DictQueryScope;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DicLookupContext {
	private String query;
	private List<String> langList;
	private List<String> geoHashList;
	private List<Tag> queryTypeList;
	private DictQueryScope queryScope;
	private int limit;
	private boolean isPrefixQuery;
	private boolean queryPreferred;
	private boolean retrieveDocument;
	/**
	 * A LinkedHashSet by default, so entries keep insertion order and entries equal by
	 * DictEntry.equals are stored once; several lookups on one context accumulate here.
	 */
	private Set<DictEntry> result;

	public DicLookupContext() {
		setQuery("");
		setLangList(new ArrayList<String>());
		setGeoHashList(new ArrayList<String>());
		setQueryTypeList(new ArrayList<Tag>());
		setQueryScope(DictQueryScope.ALL);
		setLimit(Integer.MAX_VALUE);
		setPrefixQuery(false);
		setQueryPreferred(false);
		setRetrieveDocument(false);
		setResult(new LinkedHashSet<DictEntry>());
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public List<String> getLangList() {
		return langList;
	}

	public void setLangList(List<String> langList) {
		this.langList = langList;
	}

	/**
	 * Adds to whatever list was last set, so a list passed to setLangList must be mutable; the
	 * default ArrayList is.
	 */
	public void addLang(String lang) {
		this.langList.add(lang);
	}

	public List<String> getGeoHashList() {
		return geoHashList;
	}

	/**
	 * A null argument is ignored and the current list kept, so getGeoHashList stays non-null; the
	 * other setters store whatever they receive, null included.
	 */
	public void setGeoHashList(List<String> geoHashList) {
		if(null == geoHashList) {
			return;
		}
		this.geoHashList = geoHashList;
	}

	public void clearGeoHashList() {
		this.geoHashList.clear();
	}

	public void addGeoHash(String geoHash) {
		this.geoHashList.add(geoHash);
	}

	public List<Tag> getQueryTypeList() {
		return queryTypeList;
	}

	public void setQueryTypeList(List<Tag> queryTypeList) {
		this.queryTypeList = queryTypeList;
	}

	public void addQueryType(Tag type) {
		this.queryTypeList.add(type);
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public boolean isPrefixQuery() {
		return isPrefixQuery;
	}

	public void setPrefixQuery(boolean isPrefixQuery) {
		this.isPrefixQuery = isPrefixQuery;
	}

	public boolean isQueryPreferred() {
		return queryPreferred;
	}

	public void setQueryPreferred(boolean queryPreferred) {
		this.queryPreferred = queryPreferred;
	}

	public boolean isRetrieveDocument() {
		return retrieveDocument;
	}

	public void setRetrieveDocument(boolean retrieveDocument) {
		this.retrieveDocument = retrieveDocument;
	}

	public Set<DictEntry> getResult() {
		return result;
	}

	/**
	 * Adds to the set currently held, so a set supplied through setResult receives these entries.
	 */
	public void addResult(DictEntry entry) {
		this.result.add(entry);
	}
	
	/**
	 * A null list is skipped; otherwise each entry is added in list order, with set semantics
	 * dropping equal ones.
	 */
	public void addResult(List<DictEntry> list) {
		if(null != list) {
			for(DictEntry de:list) {
				this.result.add(de);
			}
		}
	}

	public void setResult(Set<DictEntry> result) {
		this.result = result;
	}

	public DictQueryScope getQueryScope() {
		return queryScope;
	}

	public void setQueryScope(DictQueryScope queryScope) {
		this.queryScope = queryScope;
	}

}
