/*
 * Models a category whose identity is only its integer id. It carries a label per language, alias
 * sets per language, acronyms for prefix lookup, and id sets for all and direct parents and
 * children. addCategoryName stores the label and also adds the raw and diacritic-normalized names
 * as preferred aliases. Under the CN region with language CHI, or the KR region with language KOR,
 * every addAlias call also appends an Acronym built from the alias, so acronymList grows alongside
 * the alias sets. Hierarchy sets hold ids only and are filled by callers, so adding a child here
 * does not record this category as that child's parent.
 */
package com.fenvovel.onboard.commons.datatypes;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.query.knowledge.diacritic.DiacriticsHelper;
import com.fenvovel.search.commons.language.LanguageConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

public class Category {
    private int categoryID;

    /**
     * One label per language; a second addCategoryName for the same language replaces the label,
     * but its aliases accumulate.
     */
    protected Map<String, String> categoryLabelByLangs = new HashMap<String, String>();

    /**
     * Replaced as a whole by setAcronyms, and appended to by addAlias in the CN/KR cases.
     */
    protected List<Acronym> acronymList = new ArrayList<>();

	/**
	 * Alias sets deduplicate by term alone, so re-adding an existing term keeps the first object
	 * with its isPreferred and isTypo flags.
	 */
	protected Map<String, Set<CategoryAlias>> aliasesWithVariations = new HashMap<String, Set<CategoryAlias>>();

    /**
     * Kept separate from directChildrenIds; each set is filled only through its own add or set
     * methods.
     */
    private Set<Integer> childrenIds = new HashSet<Integer>();

    private Set<Integer> parentIds = new HashSet<Integer>();
    
    private Set<Integer> directChildrenIds = new HashSet<Integer>();

    private Set<Integer> directParentIds = new HashSet<Integer>();

    

    private int popularity;

    private boolean isDiscoverable;

    private String visiable;
    
    /**
     * Stays null until a non-empty collection is set; the getter then reports an empty set.
     */
    private Set<Integer> subCategories;

    private Set<Integer> subChains;

    private int displaySeq;

    public Category(int id) {
        this();
        categoryID = id;
    }

    public Category() {

    }

    /**
     * Uses the id alone, which matches equals, so labels and aliases never affect set or map
     * membership.
     */
    @Override
    public int hashCode() {
        return categoryID;
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof test makes a subclass instance with the same id equal to this one.
        if (!(obj instanceof Category))
            return false;
        if (categoryID == ((Category) obj).getCategoryId())
            return true;
        return false;
    }

    public void addChild(int categoryId) {
        childrenIds.add(categoryId);
    }

    public void addAllChildren(Set<Integer> categoryIds) {
        childrenIds.addAll(categoryIds);
    }

    /**
     * Adds to parentIds only; directParentIds is untouched.
     */
    public void addParet(int categoryId) {
        parentIds.add(categoryId);
    }

    public void addAllParent(Set<Integer> categoryIds) {
        parentIds.addAll(categoryIds);
    }
    
    public void addDirectChild(int categoryId) {
        directChildrenIds.add(categoryId);
    }

    public void addAllDirectChildren(Set<Integer> categoryIds) {
        directChildrenIds.addAll(categoryIds);
    }

    public void addDirectParent(int categoryId) {
        directParentIds.add(categoryId);
    }

    public void addAllDirectParent(Set<Integer> categoryIds) {
        directParentIds.addAll(categoryIds);
    }

    public int getCategoryId() {
        return categoryID;
    }

    public void setCategoryId(int categoryId) {
        this.categoryID = categoryId;
    }

    /**
     * Returns the live map, so callers' changes alter this category.
     */
    public Map<String, String> getCategoryLabel() {
        return categoryLabelByLangs;
    }

    public String getCategoryLabelByLanguage(String lang) {
        return categoryLabelByLangs.get(lang);
    }

    public void setCategoryLabel(Map<String, String> categoryLabelByLangs) {
        this.categoryLabelByLangs = categoryLabelByLangs;
    }

    /**
     * get the name of the first acronym which starts with the prefix word
     *
     * @param prefix
     * @return
     */
    public String getAcronymCategoryLabel(String prefix) {
        // The prefix must be non-null because it is lower-cased. The first acronym in list order
        // that starts with it wins; with acronyms "kfc" then "kf" and prefix "KF", the name paired
        // with "kfc" is returned.
        if (acronymList != null) {
            prefix = prefix.toLowerCase(Locale.ROOT);
            for (Acronym c : acronymList) {
                if (c.getAcronym().startsWith(prefix)) {
                    return c.getName();
                }
            }
        }
        return null;
    }

    public void addCategoryName(String categoryName, String language) {
        categoryLabelByLangs.put(language, categoryName);
        // Both the raw name and its normalized form become preferred aliases; when they are the
        // same string the set holds a single entry.
        for (String name : Category.getNormalizedName(categoryName, language)) {
            addAlias(new CategoryAlias(name, true), language);
        }
    }

    public static Set<String> getNormalizedName(String name, String language) {
        final Set<String> normalizedNames = new HashSet<String>();
        normalizedNames.add(name);
        normalizedNames.add(DiacriticsHelper.getInstance().normalizeName(name, language));
        return normalizedNames;
    }

    /**
     * Null leaves the current list unchanged; otherwise each label is parsed as an acronym|name
     * tag into a fresh list.
     */
    public void setAcronyms(String[] labels) {
        if (labels != null) {
            this.acronymList = new ArrayList<>();
            for (int i = 0; i < labels.length; i++) {
                this.acronymList.add(new Acronym(labels[i]));
            }
        }
    }

    public Collection<Acronym> getAcronyms() {
        return this.acronymList;
    }

    public Set<CategoryAlias> getAliases(String language) {
        return aliasesWithVariations.get(language);
    }

    /**
     * Ties keep whichever term the HashSet yields first, so the choice among equal lengths is not
     * fixed. With no aliases the capitalized empty string "" is returned. Capitalization
     * upper-cases each word's first letter, so "coffee shop" becomes "Coffee Shop".
     */
    public String getLongestAlias(String language) {

        String longest = "";
        Set<CategoryAlias> aliasSet = aliasesWithVariations.get(language);
        if (aliasSet != null && !aliasSet.isEmpty()) {
            for (CategoryAlias ca : aliasSet) {
                if (ca.term.length() > longest.length()) {
                    longest = ca.term;
                }
            }
        }
        return WordUtils.capitalize(longest);
    }

    public Set<String> getLanguages() {
        return aliasesWithVariations.keySet();
    }

    /**
     * Returns the first non-empty term in HashSet iteration order, which is not a defined
     * preference.
     */
    public String getAliasNameByLanguage(String language) {
        Set<CategoryAlias> aliasSet = aliasesWithVariations.get(language);
        if (CollectionUtils.isEmpty(aliasSet)) {
            return null;
        }
        for (CategoryAlias ca : aliasSet) {
            if (StringUtils.isNotEmpty(ca.term)) {
                return ca.term;
            }
        }
        return null;
    }

    /**
     * Merges every language except the key "SZM" (any case) into one new set; equal terms from
     * different languages collapse to one entry.
     */
    public Set<CategoryAlias> getAliases() {
        Set<CategoryAlias> aliases = new HashSet<CategoryAlias>();
        for (Map.Entry<String, Set<CategoryAlias>> entry : aliasesWithVariations.entrySet()) {
        	if(entry.getKey().equalsIgnoreCase("SZM")) {
        		continue;
        	}
        	aliases.addAll(entry.getValue());
        }
        return aliases;
    }

    /**
     * A new language gets a copy of the collection; an existing language's set is extended in
     * place.
     */
    public void addAliases(String language, Collection<CategoryAlias> aliaslist) {
        Set<CategoryAlias> aliases = aliasesWithVariations.get(language);
        if (aliases == null) {
            aliases = new HashSet<CategoryAlias>(aliaslist);
            aliasesWithVariations.put(language, aliases);
        } else {
            aliases.addAll(aliaslist);
        }
    }

    /**
     * Adds non-preferred aliases and creates the language entry even when the collection is empty.
     */
    public void addNameAliases(String language, Collection<String> aliases) {
        Set<CategoryAlias> categoryAliases = aliasesWithVariations.get(language);
        if (categoryAliases == null) {
            categoryAliases = new HashSet<CategoryAlias>();
            aliasesWithVariations.put(language, categoryAliases);
        }
        for (String alias : aliases) {
            categoryAliases.add(new CategoryAlias(alias, false));
        }
    }

    /**
     * 
     * The alias class of Category
     *
     */
    public static class CategoryAlias {
        /**
         * Must be non-null, because equals and hashCode call methods on it.
         */
        public String term;
        // preferred alias term
        public boolean isPreferred;
        // if the term is a typo
        public boolean isTypo;

        public CategoryAlias(CategoryAlias ca) {
            this.term = ca.term;
            this.isPreferred = ca.isPreferred;
            this.isTypo = ca.isTypo;
        }

        /**
         * isTypo is left false.
         */
        public CategoryAlias(String term, boolean isPreferred) {
            this.term = term;
            this.isPreferred = isPreferred;
        }

        /**
         * Compares term only, ignoring isPreferred and isTypo.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof CategoryAlias)
                return term.equals(((CategoryAlias) obj).term);
            return false;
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

    public boolean isDiscoverable() {
        return isDiscoverable;
    }

    public void setDiscoverable(boolean isDiscoverable) {
        this.isDiscoverable = isDiscoverable;
    }

    public int getPopularity() {
        return popularity;
    }

    public void setPopularity(int popularity) {
        this.popularity = popularity;
    }


    public Set<Integer> getChildrenIds() {
        return childrenIds;
    }

    public void setChildrenIds(Set<Integer> childrenIds) {
        this.childrenIds = childrenIds;
    }

    public Set<Integer> getParentIds() {
        return parentIds;
    }

    public void setParentIds(Set<Integer> parentIds) {
        this.parentIds = parentIds;
    }

    public Set<Integer> getSubCategories() {
        // The returned view cannot be modified, which keeps the stored copy under this class's
        // control.
        return subCategories == null ? Collections.emptySet() : Collections.unmodifiableSet(subCategories);
    }

    /**
     * Null or empty input is ignored, so an existing set can't be cleared through this method.
     * Otherwise the input is copied.
     */
    public void setSubCategories(Collection<Integer> subCategories) {
        if (subCategories == null || subCategories.isEmpty())
            return;
        this.subCategories = new HashSet<Integer>(subCategories);
    }

    public Set<Integer> getSubChains() {
        return subChains == null ? Collections.emptySet() : Collections.unmodifiableSet(subChains);
    }

    public void setSubChains(Collection<Integer> subChains) {
        if (subChains == null || subChains.isEmpty())
            return;
        this.subChains = new HashSet<Integer>(subChains);
    }

    public void addAliasInOneLine(String aliasline, String lang) {

        // "cafe|coffee shop" adds two preferred aliases, and a blank line adds none. "a||b" also
        // yields an empty term, while trailing empty pieces are dropped by split.
        String[] terms = aliasline.trim().isEmpty() ? new String[0] : aliasline.split("\\|");
        for (String term : terms) {
            addAlias(new CategoryAlias(term, true), lang);
        }
    }

    public void addAlias(CategoryAlias alias, String locale) {
        // Delegates with no acronym.
        this.addAlias(alias, locale, null);
    }

    public void addAlias(CategoryAlias alias, String locale, String acronymCn) {
        Set<CategoryAlias> aliases = aliasesWithVariations.get(locale);
        if (aliases == null) {
            aliases = new HashSet<CategoryAlias>();
            aliasesWithVariations.put(locale, aliases);
        }
        aliases.add(alias);

        // The acronym is appended whether or not the alias was already in the set. For CHI the
        // caller's acronymCn is used, and for KOR the acronym is derived from the alias's Korean
        // initial sounds.
        if (Region.is(Region.CN) && locale.equals("CHI")) {
            this.acronymList.add(new Acronym(alias.term, acronymCn));
        } else if (Region.is(Region.KR)&& locale.equals("KOR")){
            this.acronymList.add(new Acronym(alias.term, LanguageConverter.convertStringToKoreanInitalSound(alias.term)));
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

}
