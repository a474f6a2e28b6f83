/*
 * Holds a chain's id, brand icon, default brand code, one brand code per language, and tags both
 * without a language and grouped by language. Identity rests on the chain id alone. The add
 * methods write into the collections created at construction, and after a setter swaps in the
 * caller's collection, later adds write into that one instead.
 */
package com.fenvovel.onboard.commons.datatypes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Chain   {

    private String chainId;

    private String brandIcon;

    private String defaultBrandCode;

    /**
     * One code per language; a later addBrandCode for the same language replaces the earlier one.
     */
    private Map<String, String> brandCodeByLangs= new HashMap<String, String>();

    /**
     * Independent of tagsByLangs: addTag(tag) never updates the per-language sets, and addTag(tag,
     * language) never updates this set.
     */
    private Set<String> tags = new HashSet<String>();

    private Map<String, Set<String>> tagsByLangs = new HashMap<String, Set<String>>();

    /**
     * @return the chainId
     */
    public String getChainId() {
        return chainId;
    }

    /**
     * @param chainId
     *            the chainId to set
     */
    public void setChainId(String chainId) {
        this.chainId = chainId;
    }

    /**
     * @return the brandIcon
     */
    public String getBrandIcon() {
        return brandIcon;
    }

    /**
     * @param brandIcon
     *            the brandIcon to set
     */
    public void setBrandIcon(String brandIcon) {
        this.brandIcon = brandIcon;
    }

    /**
     * @return the defaultBrandCode
     */
    public String getDefaultBrandCode() {
        return defaultBrandCode;
    }

    /**
     * @param defaultBrandCode
     *            the defaultBrandCode to set
     */
    public void setDefaultBrandCode(String defaultBrandCode) {
        this.defaultBrandCode = defaultBrandCode;
    }

    /**
     * @return the brandCodeByLangs
     */
    public Map<String, String> getBrandCodeByLangs() {
        return brandCodeByLangs;
    }

    /**
     * @param brandCodeByLangs
     *            the brandCodeByLangs to set
     */
    public void setBrandCodeByLangs(Map<String, String> brandCodeByLangs) {
        // After this, addBrandCode writes into the supplied map, so passing null makes it throw.
        this.brandCodeByLangs = brandCodeByLangs;
    }

    /**
     * @return the tags
     */
    public Set<String> getTags() {
        return tags;
    }

    /**
     * @param tags
     *            the tags to set
     */
    public void setTags(Set<String> tags) {
        this.tags = tags;
    }

    /**
     * @return the tagsByLangs
     */
    public Map<String, Set<String>> getTagsByLangs() {
        return tagsByLangs;
    }

    /**
     * @param tagsByLangs
     *            the tagsByLangs to set
     */
    public void setTagsByLangs(Map<String, Set<String>> tagsByLangs) {
        this.tagsByLangs = tagsByLangs;
    }

    public void addBrandCode(String brandCode, String language) {
        brandCodeByLangs.put(language, brandCode);
    }
    public void addTag(String tag) {
        tags.add(tag);
    }

    /**
     * Creates the language's set on first use; repeated tags are ignored by the set.
     */
    public void addTag(String tag, String language) {
        Set<String> tagSet;
        if (tagsByLangs.containsKey(language)) {
            tagSet = tagsByLangs.get(language);
        } else {
            tagSet = new HashSet<String>();
            tagsByLangs.put(language, tagSet);
        }
        tagSet.add(tag);
    }

    /**
     * Only chainId contributes: the result is 31 plus the id's hash, or 31 when the id is null.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((chainId == null) ? 0 : chainId.hashCode());
        return result;
    }

    /**
     * Two chains with null ids are equal, and subclass instances never equal a Chain because of
     * the getClass check.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Chain other = (Chain) obj;
        if (chainId == null) {
            if (other.chainId != null)
                return false;
        } else if (!chainId.equals(other.chainId))
            return false;
        return true;
    }

}
