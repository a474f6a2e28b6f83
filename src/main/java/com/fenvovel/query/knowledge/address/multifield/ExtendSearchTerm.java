/*
 * Extends a base search term with role flags for brand and street, a spellcheck alternative with
 * its similarity, and lists of category confidences, tag confidences and prefix tag types. Role
 * checks add brand, street and door on top of the base roles, and clearRole resets the brand and
 * street flags after the base clear. Equality and hashing add the spellcheck term to the base
 * term's identity, while the flags and lists play no part in them. Tag confidences are found by a
 * linear scan keyed on tag type.
 */
package com.fenvovel.query.knowledge.address.multifield;

import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryConfidence;
import com.fenvovel.query.knowledge.Tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * ExtendSearchTerm contain more detail information for search term like role, spellcheck, etc.
 *
 */
public class ExtendSearchTerm extends SearchTerm {

    /**
     * Null when no spellcheck alternative is set, and then it is left out of toString, equals and
     * hashCode.
     */
    public String spellCheckTerm;
    public double similarity;
    public boolean isPrefix;
    public boolean tryFuzzy;
    public boolean isStreet;
    public boolean isBrand;
    public boolean isVerified;
    private List<CategoryConfidence> categoryConfidenceList;
    private boolean isIgnorable;
    private boolean isPreposition;

    /**
     * Stays null until addPrefixTagType first runs, so reads should go through
     * getPrefixTagTypeList.
     */
    private List<Tag.TagType> prefixTagTypeList=null;

    /**
     * Created eagerly, and the copy constructor only copies another term's existing list, so it is
     * never null.
     */
    private List<TagConfidence> tagConfidenceList = new ArrayList<TagConfidence>();

    /**
     * categoryConfidenceList and tagConfidenceList are shared with the source, so addTagConfidence
     * on the copy also changes the original. spellCheckTerm, similarity, isVerified, isPreposition
     * and prefixTagTypeList keep their defaults.
     */
    public ExtendSearchTerm(ExtendSearchTerm t) {
        super(t);
        this.isStreet = t.isStreet;
        this.isBrand = t.isBrand;
        this.tryFuzzy = t.tryFuzzy;
        this.isPrefix = t.isPrefix;
        this.isStreetType = t.isStreetType;
        this.isDirection = t.isDirection;
        this.categoryConfidenceList = t.categoryConfidenceList;
        this.isIgnorable = t.isIgnorable;
        this.tagConfidenceList = t.tagConfidenceList;
    }

    /**
     * Every added flag starts false and similarity at zero, and categoryConfidenceList stays null,
     * so isCategoryLabel is false until setCategoryConfList runs.
     */
    public ExtendSearchTerm(String term, int start, int end, int wordStart, int counter) {
        super(term, start, end, wordStart, counter);
    }

    /**
     * Brand and street are fields of this class, so they are reset here after the base clear.
     */
    @Override
    public void clearRole() {
        super.clearRole();
        this.isBrand = false;
        this.isStreet = false;
    }

    /**
     * Also counts brand, street and door, while hasAdminRole checks only the roles kept by
     * SearchTerm.
     */
    public boolean hasRole() {
        return (super.hasRole() || isBrand || isStreet || isDoor);
    }

    /**
     * Used where only the base roles matter: a term flagged only as a brand gives hasRole true but
     * hasAdminRole false.
     */
    public boolean hasAdminRole() {
        return super.hasRole();
    }

    public double getSimilarity() {
        return similarity;
    }

    public void setSimilarity(double similarity) {
        this.similarity = similarity;
    }

    public boolean isPrefix() {
        return isPrefix;
    }

    public void setPrefix(boolean isPrefix) {
        this.isPrefix = isPrefix;
    }

    public boolean isStreet() {
        return isStreet;
    }

    public void setStreet(boolean isStreet) {
        this.isStreet = isStreet;
    }

    public boolean isBrand() {
        return isBrand;
    }

    public void setBrand(boolean isBrand) {
        this.isBrand = isBrand;
    }

    /**
     * Segments are appended in a fixed order, so a verified brand with spellcheck "main" prints
     * the base text, then ": spellcheck=main: Brand: isVerified=true".
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(super.toString());
        if(spellCheckTerm != null) {
            buffer.append(": spellcheck=").append(spellCheckTerm);
        }
        if(isBrand) {
            buffer.append(": Brand");
        }
        if(isStreet) {
            buffer.append(": Street");
        }
        if(isVerified) {
            buffer.append(": isVerified=true");
        }
        return buffer.toString();
    }

    /**
     * Equal when the base terms are equal and the spellcheck terms are both null or match ignoring
     * case.
     */
    public boolean equals(Object object) {
        if(!super.equals(object)) {
            return false;
        }

        // Reached only when the base terms are equal.
        ExtendSearchTerm other = (ExtendSearchTerm)object;
        if((other.spellCheckTerm == null) && (spellCheckTerm == null)) {
            return true;
        } else if ((other.spellCheckTerm != null) && (spellCheckTerm != null)) {
            if(other.spellCheckTerm.equalsIgnoreCase(spellCheckTerm)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Summing keeps a null spellcheck term neutral, so the hash then equals the base hash,
     * matching equals, where null on both sides counts as equal.
     */
    public int hashCode() {
        int ret = 0;
        ret += super.hashCode();
        if(spellCheckTerm != null) {
            ret += 29 * StringHelper.caseInsensitiveHash(spellCheckTerm);
        }
        return ret;
    }

    /**
     * True only for a non-null, non-empty list, so an empty list passed to setCategoryConfList
     * still counts as not a label.
     */
    public boolean isCategoryLabel() {
        return CollectionUtils.isNotEmpty(categoryConfidenceList);
    }

    public List<CategoryConfidence> getCategoryConfList() {
        return categoryConfidenceList;
    }

    public void setCategoryConfList(List<CategoryConfidence> categoryConfList) {
        this.categoryConfidenceList = categoryConfList;
    }

    public boolean isIgnorable() {
        return isIgnorable;
    }

    public void setIgnorable(boolean ignorable) {
        isIgnorable = ignorable;
    }

    public boolean isPreposition() {
        return isPreposition;
    }

    public void setPreposition(boolean preposition) {
        isPreposition = preposition;
    }

    /**
     * Never returns null: an unset or empty list yields the immutable empty list.
     */
    public List<Tag.TagType> getPrefixTagTypeList() {
        if(CollectionUtils.isNotEmpty(prefixTagTypeList)) {
            return prefixTagTypeList;
        }

        return Collections.emptyList();
    }

    /**
     * The list is created on first use, and duplicates are kept.
     */
    public void addPrefixTagType(Tag.TagType type) {
        if(prefixTagTypeList == null) {
            prefixTagTypeList = new ArrayList<>();
        }

        prefixTagTypeList.add(type);
    }

    /**
     * Since copies share this list, an addition here also shows in the source term and in every
     * copy of it.
     */
    public void addTagConfidence(TagConfidence tc) {
        tagConfidenceList.add(tc);
    }

    /**
     * Returns the first confidence with this tag type, or null when there is none.
     */
    public TagConfidence getTagConfidence(Tag.TagType tt) {
        // Returns on the first match, so when one tag type is added twice, the later entry is
        // never returned.
        Iterator<TagConfidence> it = tagConfidenceList.iterator();
        while(it.hasNext()) {
            TagConfidence tc = it.next();
            if(tc.getTagType() == tt) {
                return tc;
            }
        }

        return null;
    }

    /**
     * The live list is returned, so a caller that changes it changes this term's confidences and
     * those of terms sharing the list.
     */
    public List<TagConfidence> getTagConfidenceList() {
        return tagConfidenceList;
    }
}
