/*
 * Groups four Lucene analyzers under one object, for admin, admin body, POI name and street text,
 * and hands each back unchanged through its getter.
 */
package com.fenvovel.onboard.commons.analyzers.langs;

import org.apache.lucene.analysis.Analyzer;

public class EntityAnalyzer 
{
	protected Analyzer adminAnalyzer;
	protected Analyzer adminBodyAnalyzer;
	protected Analyzer poiNameAnalyzer;
	protected Analyzer streetAnalyzer;

	/**
	 * Arguments are stored without checks, so a null passes through to whoever calls the matching
	 * getter; the fields are protected, so subclasses can reassign them.
	 */
	public EntityAnalyzer(Analyzer adminAnalyzer, Analyzer adminBodyAnalyzer, Analyzer poiNameAnalyzer, Analyzer streetAnalyzer)
	{
		this.adminAnalyzer = adminAnalyzer;
		this.adminBodyAnalyzer = adminBodyAnalyzer;
		this.poiNameAnalyzer = poiNameAnalyzer;
		this.streetAnalyzer = streetAnalyzer;
	}

	/**
	 * @return the adminAnalyzer
	 */
	public Analyzer getAdminAnalyzer() {
		return adminAnalyzer;
	}

	/**
	 * @return the adminBodyAnalyzer
	 */
	public Analyzer getAdminBodyAnalyzer() {
		return adminBodyAnalyzer;
	}

	/**
	 * @return the poiNameAnalyzer
	 */
	public Analyzer getPoiNameAnalyzer() {
		return poiNameAnalyzer;
	}

	/**
	 * @return the streetAnalyzer
	 */
	public Analyzer getStreetAnalyzer() {
		return streetAnalyzer;
	}
	
}
