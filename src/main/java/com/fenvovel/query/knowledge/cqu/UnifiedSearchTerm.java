/*
 * Holds one span of the user's query (its text, character offsets, position and n-gram size)
 * together with the tagging evidence gathered for it: per-type confidences, prefix-match tag
 * types, category confidences, a stopword flag and the one tag finally assigned. The confidence
 * list is filled through addTagConfidence or the list setters, and the assigned tag is read back
 * through isUnknown and hasRole. Equality and hashing use only the term text and the assigned tag,
 * so offsets and confidences play no part in set or map lookups.
 */
package com.fenvovel.query.knowledge.cqu;

import com.fenvovel.onboard.search.places.queryunderstanding.CategoryConfidence;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.address.multifield.TagConfidence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class UnifiedSearchTerm {
    /**
     * the original query string (full query string)
     */
    private String originalQuery;

    /**
     * query term with offset in user addressString
     */
    private String term;

    /**
     * n-gram of current term
     */
    private int gram;

    /**
     * the offset of the start position of query term
     */
    private int start;

    /**
     * the offset of the end position of query term
     */
    private int end;

    /**
     * the position of term in query
     */
    private int position;

    /**
     * whether term is a prefix
     */
    private boolean isPrefix;

    /**
     * category confidence list of term
     */
    private List<CategoryConfidence> categoryConfidenceList;

    /**
     * whether term is a stopword
     */
    private boolean isIgnorable;

    /**
     * prefix match dictionary tag types
     */
    private List<Tag.TagType> prefixTagTypeList = null;

    /**
     * Per-type confidences. addTagConfidence keeps at most one entry per type, but
     * addTagConfidenceList and setTagConfidenceList do not enforce that.
     */
    private List<TagConfidence> tagConfidenceList = new ArrayList<TagConfidence>();

    /**
     * Stays null until setAssignedTag is called, and while it is null both isUnknown and hasRole
     * return false.
     */
    private TagConfidence assignedTag = null;

    /**
     * The copy takes the same list objects for category confidences, tag confidences and prefix
     * tag types, plus the same assigned tag, so adding to a list through the copy also changes the
     * original.
     */
    public UnifiedSearchTerm(UnifiedSearchTerm searchTerm) {
        this(searchTerm.originalQuery, searchTerm.term, searchTerm.position, searchTerm.gram, searchTerm.start, searchTerm.end);
        this.isPrefix = searchTerm.isPrefix;
        this.categoryConfidenceList = searchTerm.categoryConfidenceList;
        this.isIgnorable = searchTerm.isIgnorable;
        this.tagConfidenceList = searchTerm.tagConfidenceList;
        this.assignedTag = searchTerm.assignedTag;
        this.prefixTagTypeList = searchTerm.prefixTagTypeList;
    }

    public UnifiedSearchTerm(String originalQuery, String term, int position, int gram, int start, int end) {
        this.originalQuery = originalQuery;
        this.term = term;
        this.position = position;
        this.gram = gram;
        this.start = start;
        this.end = end;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getTerm() {
        return term;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public int getGram() {
        return gram;
    }

    public void setGram(int gram) {
        this.gram = gram;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }


    public boolean isPrefix() {
        return isPrefix;
    }

    public void setPrefix(boolean prefix) {
        isPrefix = prefix;
    }

    public boolean isCategoryLabel() {
        return CollectionUtils.isNotEmpty(categoryConfidenceList);
    }

    public List<CategoryConfidence> getCategoryConfList() {
        return categoryConfidenceList;
    }

    public void setCategoryConfList(List<CategoryConfidence> categoryConfidenceList) {
        this.categoryConfidenceList = categoryConfidenceList;
    }

    public boolean isIgnorable() {
        return isIgnorable;
    }

    public void setIgnorable(boolean ignorable) {
        isIgnorable = ignorable;
    }

    /**
     * get list of multiple prefix match tags
     *
     * @return
     */
    public List<Tag.TagType> getPrefixTagTypeList() {
        // A null or empty list comes back as the shared immutable empty list, which callers cannot
        // add to. A non-empty result is the live internal list.
        if (CollectionUtils.isNotEmpty(prefixTagTypeList)) {
            return prefixTagTypeList;
        }
        return Collections.emptyList();
    }

    /**
     * add multiple prefix match dictionary tags
     */
    public void addPrefixTagType(Tag.TagType prefixTagType) {
        // Created lazily on the first add.
        if (null == prefixTagTypeList) {
            prefixTagTypeList = new ArrayList<Tag.TagType>();
        }
        prefixTagTypeList.add(prefixTagType);
    }

    public void addTagConfidence(TagConfidence other) {
        boolean found = true;
        // Trace with CITY 0.6 already stored: adding CITY 0.8 raises the stored object to 0.8 in
        // place and returns. Adding CITY 0.5 clears found, so nothing is added. Adding STREET 0.7
        // finds no match and is appended.
        for (TagConfidence confidence:tagConfidenceList) {
            if (confidence.getTagType() == other.getTagType()) {
                if (confidence.getTagConf()<other.getTagConf()) {
                    confidence.setTagConf(other.getTagConf());
                    return;
                }
                found = false;
            }
        }
        if (found) {
            tagConfidenceList.add(other);
        }
    }

    public TagConfidence getTagConfidence(Tag.TagType tagType) {
        for (TagConfidence confidence:tagConfidenceList) {
            if (confidence.getTagType() == tagType) {
                return confidence;
            }
        }
        // A missing type returns the TagConfidence.UNKNOWN constant instead of null.
        return TagConfidence.UNKNOWN;
    }

    public List<TagConfidence> getTagConfidenceList() {
        return tagConfidenceList;
    }

    public void addTagConfidenceList(List<TagConfidence> tagConfidenceList) {
        // Appends as is, without the per-type merge of addTagConfidence, so duplicate types can
        // result.
        this.tagConfidenceList.addAll(tagConfidenceList);
    }

    public void setTagConfidenceList(List<TagConfidence> tagConfidenceList) {
        // A null or empty argument is replaced by a new list so later adds work; a non-empty list
        // is stored by reference, not copied.
        if (CollectionUtils.isNotEmpty(tagConfidenceList)) {
            this.tagConfidenceList = tagConfidenceList;
        } else {
            this.tagConfidenceList = new ArrayList<TagConfidence>();
        }
    }

    public TagConfidence getAssignedTag() {
        return assignedTag;
    }


    /**
     * The final assigned tag and conf after resolver
     *
     * @param assignedTag
     */
    public void setAssignedTag(TagConfidence assignedTag) {
        this.assignedTag = assignedTag;
    }

    public String getOriginalQuery() {
        return originalQuery;
    }

    /**
     * is unassigned tag type
     * @return
     */
    public boolean isUnknown() {
        if (assignedTag != null && assignedTag.getTagType() == Tag.TagType.UNKNOWN)
            return true;
        else
            return false;
    }

    /**
     * has other tag role besides unknown
     * @return
     */
    public boolean hasRole() {
        if (assignedTag != null && assignedTag.getTagType() != Tag.TagType.UNKNOWN)
            return true;
        else
            return false;
    }

    /**
     * term has tag role as administrative
     * @return
     */
    public boolean hasAdminRole() {
        // Looks at every stored confidence, not at the assigned tag, so a term assigned UNKNOWN
        // can still have an admin role.
        for (TagConfidence confidence: tagConfidenceList) {
            if (confidence.getTagType().isAdmin())
                return true;
        }
        return false;
    }


    @Override
    public boolean equals(Object o) {
        if(o == null)
            return false;
        if(this == o)
            return true;
        UnifiedSearchTerm searchTerm = (UnifiedSearchTerm)o;
        // Compares the term text and the assigned tag, with two null tags counting as equal.
        // Offsets, position and confidences are ignored.
        if (getTerm() != null && searchTerm.getTerm() != null) {
            if (!getTerm().equals(searchTerm.getTerm())
                    || !Objects.equals(assignedTag, searchTerm.getAssignedTag())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = 0;
        // Mixes the term's hash with the assigned tag's hash when there is one, matching the
        // fields that equals compares.
        result = 31 * result + term.hashCode();
        if (assignedTag != null)
            result = 31 * result + assignedTag.hashCode();
        return result;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        // Gives e.g. "[term=york, tag=...]"; an empty term text is left out.
        if (StringUtils.isNotEmpty(term)) {
            sb.append("term=").append(term);
        }
        if (assignedTag != null) {
            sb.append(", tag=").append(assignedTag);
        }
        sb.append("]");
        return sb.toString();
    }
}
