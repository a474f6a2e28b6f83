/*
 * Models one category node keyed by an integer ID: labels and alias sets per language, acronyms,
 * sets of ancestor, descendant and direct parent and child IDs, sub-category and sub-chain sets,
 * and display attributes. Equality and hashing use only the ID, so two objects with the same ID
 * count as the same key in a map or set. addCategoryName also stores each label as a preferred
 * alias, and in the CN region an alias added under "CHI" also appends an Acronym, which
 * getAcronymCategoryLabel later searches by prefix. Most collection getters return the live
 * internal collections, while the sub-category and sub-chain getters return read-only views.
 */
package com.fenvovel.onboard.commons.datatypes;

import com.fenvovel.address.common.datatype.Region;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.WordUtils;

public class Category {
    private int categoryID;
    /**
     * One label per language code; a later label for the same language overwrites the earlier one.
     */
    protected Map<String, String> categoryLabelByLangs = new HashMap<String, String>();
    protected List<Acronym> acronymList = new ArrayList<>();

    /** Maps language code to its aliases. */
    protected Map<String,Set<CategoryAlias>> aliasesWithVariations = new HashMap<>();
    /**
     * Filled only through the add and set methods; nothing here keeps these sets consistent with
     * the direct sets or with other Category objects.
     */
    private Set<Integer> childrenIds = new HashSet<Integer>();
    private Set<Integer> parentIds = new HashSet<Integer>();;
    private Set<Integer> directChildrenIds = new HashSet<Integer>();
    private Set<Integer> directParentIds = new HashSet<Integer>();
    private int popularity;

    private boolean isDiscoverable;
    private String visiable;

    /**
     * Null until set with a non-empty collection; the getters turn null into an empty set.
     */
    private Set<Integer> subCategories;
    private Set<Integer> subChains;

    private int displaySeq;

    /**
     * this() adds nothing, since the field initializers run anyway.
     */
    public Category(int categoryId) {
        this();
        this.categoryID = categoryId;
    }
    public Category(){

    }
    
    /**
     * The ID itself is the hash, consistent with equals.
     */
    public int hashCode() {
        return (categoryID);
    }
    
    /**
     * Uses instanceof, so a subclass instance with the same ID is equal.
     */
    public boolean equals(Object otherObject) {
        if (!(otherObject instanceof Category))
        {
            return false;
        } else {
        	Category otherCategory = (Category) otherObject;
        	if (this.categoryID == otherCategory.getCategoryId())
        	{
        		return true;
        	} else {
        		return false;
        	}
        }
    }

    public void addChild(int childID) {
        childrenIds.add(childID);
    }
    
    public void addAllChildren(Set<Integer> childrenIds) {
        this.childrenIds.addAll(childrenIds);
    }

    /**
     * Adds to the full parent set, not to directParentIds.
     */
    public void addParet(int parentID) {
        parentIds.add(parentID);
    }

    public void addAllParent(Set<Integer> parentIds) {
        this.parentIds.addAll(parentIds);
    }

    public void addDirectChild(int childID) { directChildrenIds.add(childID);}

    public void addAllDirectChildren(Set<Integer> childrenIds) { directChildrenIds.addAll(childrenIds); }

    public void addDirectParent(int parentID) { directParentIds.add(parentID); }

    public void addAllDirectParent(Set<Integer> parentIds) { directParentIds.addAll(parentIds); }

	public int getCategoryId() {
		return categoryID;
	}

	public void setCategoryId(int categoryId) {
		this.categoryID = categoryId;
	}

    public Map<String, String> getCategoryLabel(){
        return categoryLabelByLangs;
    }

    public void setCategoryLabel(Map<String, String> categoryLabel){
        this.categoryLabelByLangs = categoryLabel;
    }
    
    /**
     * Lowercases the prefix and returns the name of the first acronym, in list order, that starts
     * with it; with entries "nyc|New York City" then "ny|New York", the prefix "NY" returns "New
     * York City". Returns null when nothing matches.
     */
    public String getAcronymCategoryLabel(String acronym) {
        if (null != acronymList) {
            acronym = acronym.toLowerCase();

            for (Acronym i : acronymList) {
                if (i.getAcronym() != null && i.getAcronym().startsWith(acronym)) {
                    return i.getName();
                }
            }
        }
        return null;
    }

    /**
     * Because aliases are equal by term, if the same term already exists as a non-preferred alias,
     * the add is ignored and the alias stays non-preferred.
     */
    public void addCategoryName(String catgName, String language){
        categoryLabelByLangs.put(language, catgName);
        addAlias(new CategoryAlias(catgName, true), language);
    }

    /**
     * Replaces the whole list, dropping acronyms added earlier by addAlias; each entry must
     * contain '|'. A null array leaves the list unchanged.
     */
    public void setAcronyms(String[] names) {
        if (names != null) {
            acronymList = new ArrayList<Acronym>();

            for (int i=0; i<names.length; i++) {
                acronymList.add(new Acronym(names[i]));
            }
        }
    }

    public Collection<Acronym> getAcronyms() {
        return acronymList;
    }

    /** Get aliases of particular language */
    public Set<CategoryAlias> getAliases(String lang) {
        // Returns the live set, or null for a language that has no aliases.
        return aliasesWithVariations.get(lang);
    }

    /** Returns longest alias of particular language */
    public String getLongestAlias(String lang) {
        // Returns "" when the language has no aliases; if several terms share the longest length,
        // the first in hash order wins. WordUtils.capitalize uppercases the first letter of each
        // word separated by whitespace, so "coffee shop" becomes "Coffee Shop".
        String categoryToReturn = "";
        Set<CategoryAlias> categoryAlias = aliasesWithVariations.get(lang);
        if (categoryAlias==null || categoryAlias.isEmpty())
            return categoryToReturn;

        for(CategoryAlias categoryVal:categoryAlias){
            if(categoryVal.term.length() > categoryToReturn.length()){
                categoryToReturn = categoryVal.term;
            }
        }

        return (WordUtils.capitalize(categoryToReturn));
    }

    public Set<String> getLanguages(){
        return aliasesWithVariations.keySet();
    }
    /**  Get all the aliases of all the languages except SZM */
    public Set<CategoryAlias> getAliases(){
        Set<CategoryAlias> allAliases = new HashSet<>();
        for(Map.Entry<String,Set<CategoryAlias>> entry : aliasesWithVariations.entrySet()){
            // The "SZM" key is skipped without regard to case; terms shared by several languages
            // collapse into one alias, the first one added.
            if(!entry.getKey().equalsIgnoreCase("SZM"))
                allAliases.addAll(entry.getValue());
        }
        return allAliases;
    }

    public void addAliases(String lang, Collection<CategoryAlias> aliases) {
        Set<CategoryAlias> aliasSet = aliasesWithVariations.get(lang);
        if(aliasSet==null){
            // On the first call for a language, the aliases are copied into a new set; later calls
            // merge into that set.
            aliasesWithVariations.put(lang,new HashSet<CategoryAlias>(aliases));
        }
        else{
            aliasSet.addAll(aliases);
        }
    }

    /** adds names to the aliases of the language, marked as non-preferred */
    public void addNameAliases(String lang, Collection<String> nameAliases) {
        Set<CategoryAlias> aliasSet = aliasesWithVariations.get(lang);

        if (aliasSet == null) {
            aliasSet = new HashSet<>();

            aliasesWithVariations.put(lang, aliasSet);
        }

        for (String name : nameAliases) {
            // Terms already present keep their existing preferred flag, since the set ignores an
            // equal alias.
            aliasSet.add(new CategoryAlias(name, false));
        }
    }

    public boolean isDiscoverable() {
        return isDiscoverable;
    }

    public void setDiscoverable(boolean isDiscoverable) {
        this.isDiscoverable = isDiscoverable;
    }

    public int getPopularity() {
        return popularity;
    }

    public void setPopularity(int popularity){
        this.popularity = popularity;
    }

    public Set<Integer> getChildrenIds() {
        return childrenIds;
    }

    public void setChildrenIds(Set<Integer> childList) {
        this.childrenIds = childList;
    }

    public Set<Integer> getParentIds() {
        return parentIds;
    }

    public void setParentIds(Set<Integer> parentList) {
        this.parentIds = parentList;
    }

    /** return unmodifiable */
    public Set<Integer> getSubCategories() {
        return subCategories == null ? Collections.<Integer>emptySet() : Collections.unmodifiableSet(subCategories);
    }

    public void setSubCategories(Collection<Integer> ids) {
        // Null or empty input is ignored, so an earlier value cannot be cleared this way;
        // otherwise the ids are copied.
        if (ids != null && !ids.isEmpty()) {
            this.subCategories = new HashSet<>(ids);
        }
    }

    /** return unmodifiable */
    public Set<Integer> getSubChains() {
        return subChains == null ? Collections.<Integer>emptySet() : Collections.unmodifiableSet(subChains);
    }

    public void setSubChains(Collection<Integer> ids) {
        if (ids != null && !ids.isEmpty()) {
            this.subChains = new HashSet<>(ids);
        }
    }

    /** Add a pipe(|) - separated list of alias terms */
    public void addAliasInOneLine(String termList, String language) {
        // Blank input adds nothing; the string is split on a literal '|' and the parts are not
        // trimmed, so "cafe| coffee" adds "cafe" and " coffee"; split drops trailing empty pieces,
        // but an inner one, as in "a||b", becomes an empty term.
        String[] parts = termList.trim().isEmpty() ? new String[0] : termList.split("\\|");
        for (String i: parts) {
            addAlias(new CategoryAlias(i, true), language);
        }
    }

    public void addAlias(CategoryAlias alias, String language) {
        // With a null zhalias, any Acronym created below has a null acronym and so never matches a
        // prefix.
        addAlias(alias, language, null);
    }

    public void addAlias(CategoryAlias alias, String language, String zhalias) {
        Set<CategoryAlias> aliasSet = aliasesWithVariations.get(language);

        if (aliasSet == null) {
            aliasSet = new HashSet<>();

            aliasesWithVariations.put(language, aliasSet);
        }

        // Adding a term that is already present does not replace the existing alias or its flags.
        aliasSet.add(alias);

        // Only when Region.is(Region.CN) holds and the language is exactly "CHI" (case-sensitive);
        // the Acronym is appended even when the alias was already in the set, so repeated calls
        // add duplicates.
        if(Region.is(Region.CN) && language.equals("CHI")){
            acronymList.add(new Acronym(alias.term, zhalias));
        }
    }

    public String getVisiable() {
        return visiable;
    }

    public void setVisiable(String visiable) {
        this.visiable = visiable;
    }

    public Set<Integer> getDirectChildrenIds() {
        return directChildrenIds;
    }

    public void setDirectChildrenIds(Set<Integer> directChildrenIds) {
        this.directChildrenIds = directChildrenIds;
    }

    public Set<Integer> getDirectParentIds() {
        return directParentIds;
    }

    public void setDirectParentIds(Set<Integer> directParentIds) {
        this.directParentIds = directParentIds;
    }

    public int getDisplaySeq() {
        return displaySeq;
    }

    public void setDisplaySeq(int displaySeq) {
        this.displaySeq = displaySeq;
    }

    /**
     * Equality and hashing use only term, so two aliases with different flags but the same term
     * are the same set member; isTypo is never set here and stays false.
     */
    public static class CategoryAlias {
        public String term;
        public boolean isPreferred;
        public boolean isTypo;

        public CategoryAlias(String term, boolean isPreferred) {
            this.term = term;
            this.isPreferred = isPreferred;
        }

    @Override
    public boolean equals(Object other) {
        return (other instanceof CategoryAlias ? term.equals(((CategoryAlias)other).term) : false);

    }

    @Override
    public int hashCode() {
        return term.hashCode();
    }

    @Override
    public String toString() {
        return term;
    }
    }
}
