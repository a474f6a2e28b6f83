/*
 * Declares read access to alias knowledge split into kinds, offering for each kind a getter for
 * all of its root-alias containers and a lookup from one alias string to the container that holds
 * its root. In AbstractKnowledgeRepository both kinds of getter go through KnowledgeType-keyed
 * caches and return null when nothing is loaded or nothing matches, while isEmpty reports a stored
 * flag rather than checking the contents.
 */
package com.fenvovel.search.knowledge;

import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.List;

public interface KnowledgeRepository {

	/**
	 * List getters return every container of one kind; the abstract base returns null rather than
	 * an empty list when no data is loaded.
	 */
	public List<RootAliasContainer> getDirectionList();

	public List<RootAliasContainer> getPrepositionList();

	public List<RootAliasContainer> getCommonAbbrList();

	public List<RootAliasContainer> getCityAliasList();

	public List<RootAliasContainer> getCityPrefixList();

	public List<RootAliasContainer> getCitySuffixList();

	public List<RootAliasContainer> getFullCommonList();

	public List<RootAliasContainer> getHighwayPrefixAsSuffixList();

	public List<RootAliasContainer> getHighwayPrefixList();

	public List<RootAliasContainer> getHighwaySuffixList();

	public List<RootAliasContainer> getNumericWordList();

	public List<RootAliasContainer> getStateAliasList();

	public List<RootAliasContainer> getStreetPrefixList();

	public List<RootAliasContainer> getStreetStrongList();

	public List<RootAliasContainer> getStreetSuffixList();

	public List<RootAliasContainer> getUncommonHighwayBodyList();

	public List<RootAliasContainer> getUnitPrefixList();

	public List<RootAliasContainer> getUnitSuffixList();

	public List<RootAliasContainer> getDoorPatternList();

	public List<RootAliasContainer> getArticleWordList();

	public List<RootAliasContainer> getIgnoreList();

	public List<RootAliasContainer> getXmarksList();

	public List<RootAliasContainer> getAdjectiveList();
	
	public List<RootAliasContainer> getConjunctionList();
	
	public List<RootAliasContainer> getPrepositionGenericList();

	/**
	 * Root getters take the raw alias text; the abstract base trims it, case-folds it and strips
	 * dots before matching, and returns null for blank input.
	 */
	public RootAliasContainer getDirectionRoot(String alias);

	public RootAliasContainer getPrepositionRoot(String alias);

	public RootAliasContainer getCommonAbbrRoot(String alias);

	public RootAliasContainer getCityRoot(String alias);

	public RootAliasContainer getCityPrefixRoot(String alias);

	public RootAliasContainer getCitySuffixRoot(String alias);

	public RootAliasContainer getFullCommonRoot(String alias);

	public RootAliasContainer getHighwayPrefixAsSuffixRoot(String alias);

	public RootAliasContainer getHighwayPrefixRoot(String alias);

	public RootAliasContainer getHighwaySuffixRoot(String alias);

	public RootAliasContainer getNumericWordRoot(String alias);

	public RootAliasContainer getStateRoot(String alias);

	public RootAliasContainer getStreetPrefixRoot(String alias);

	public RootAliasContainer getStreetStrongRoot(String alias);

	public RootAliasContainer getStreetSuffixRoot(String alias);

	public RootAliasContainer getUncommonHighwayBodyRoot(String alias);

	public RootAliasContainer getUnitPrefixRoot(String alias);

	public RootAliasContainer getUnitSuffixRoot(String alias);

	public RootAliasContainer getDoorPatternRoot(String alias);

	public RootAliasContainer getArticleWordRoot(String alias);

	public RootAliasContainer getIgnoreRoot(String alias);

	public RootAliasContainer getXmarksRoot(String alias);
	
	public RootAliasContainer getAdjectiveRoot(String alias);
	
	public RootAliasContainer getConjunctionRoot(String alias);
		
	public RootAliasContainer getPrepositionGenericRoot(String alias);

	/**
	 * In the abstract base this is a stored flag set through setEmpty, not a check of the cached
	 * data.
	 */
	public boolean isEmpty();

}
