/*
 * Represents one labelled span of a search query: a tag type, the matched text and a score, plus
 * flags and links back to the search term and prediction result that produced it. Tags are built
 * either from a raw name or from a UnifiedSearchTerm, which supplies the prefix, ignorable and
 * category-confidence values. The copy constructor can duplicate a tag before it is changed.
 * Equality compares names ignoring case, treats CITY and TOPCITY as one type and also checks the
 * prefix flag, and hashCode folds the same two types together so that equal tags hash alike.
 */
package com.fenvovel.query.knowledge;

import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryConfidence;
import com.fenvovel.query.knowledge.cqu.UnifiedSearchTerm;
import com.fenvovel.query.knowledge.querypredictor.PredictResult;

import java.util.List;

public class Tag {
    private TagType type = null;

    private String name = null;

    private double score;

    private String normalizedName;

    private boolean isFarAway;

    private boolean isInZip;

    private boolean isTop;

    private boolean isSalvage = false;

    private boolean isExactMatch = false;

    private boolean isPrefix = false;

    private boolean isIgnorable = false;

    // track the original tag type for ambiguous tag
    private List<TagType> tagTypeCandidates = null;

    /**
     * Stores whatever list reference is passed in. The search-term and copy constructors fill it
     * from the search term's category confidences.
     */
    private List<CategoryConfidence> categoryConfList = null;

    private UnifiedSearchTerm searchTerm;

    private PredictResult predictResult;

    /**
     * Each constant carries an isAdmin flag fixed when it is built. The ten constants built with
     * true (CITY, LOCALITY, NEIGHBOURHOOD, TOPCITY, COUNTY, STATE, POSTALCODE, COUNTRY,
     * IMPLICIT_COUNTRY, ADMIN) report isAdmin() as true, and every other constant keeps false.
     */
    public static enum TagType {

        UNKNOWN,
        EXACT_POINAME,
        CITY(true),
        LOCALITY(true),
        NEIGHBOURHOOD(true),
        TOPCITY(true),
        COUNTY(true),
        STATE(true),
        POSTALCODE(true),
        COUNTRY(true),
        PREPOSITION,
        CATEGORY,
        LANDMARK,
        TOPBRAND,
        TOPQUERY,
        IMPLICIT_COUNTRY(true), // use locale of tagging to imply country as a
        // filter
        // value
        STREET,
        XSTREET,
        DOOR,
        BRAND,
        STREETTYPE,
        DIRECTION,
        WITHINPREPOSITION,
        ADMIN(true); // neutral admin that don't know country, such as
        // "Springfield"

        public boolean isAdmin() {
            return isAdmin;
        }

        /**
         * The initializer runs before any constructor body, so the boolean constructor's
         * assignment overrides it and the no-argument constructor leaves it false.
         */
        private boolean isAdmin = false;

        private TagType(boolean isAdmin) {
            this.isAdmin = isAdmin;
        }

        private TagType() {
        }

    }

    public Tag(TagType type, String name, double score) {
        this.type = type;
        this.name = name;
        this.score = score;
    }

    /**
     * Calls methods on st at once, so st must not be null. The name is st.getTerm(), and the
     * prefix, ignorable and category-confidence values come from the term; isExactMatch and the
     * other flags keep their defaults.
     */
    public Tag(TagType type, UnifiedSearchTerm st, double score) {
        this(type, st.getTerm(), score);
        this.searchTerm = st;
        this.isPrefix = st.isPrefix();
        this.setCategoryConfList(st.getCategoryConfList());
        this.setIgnorable(st.isIgnorable());
    }

    /**
     * Copies fields one by one, but isExactMatch and tagTypeCandidates are not copied, so the copy
     * starts with false and null for them. Lists and the search term are the same objects as in
     * the source.
     */
    public Tag(Tag that) {
        this.type = that.type;
        this.name = that.name;
        this.score = that.score;
        this.categoryConfList = that.categoryConfList;
        this.isIgnorable = that.isIgnorable;
        this.isPrefix = that.isPrefix;
        this.isInZip = that.isInZip;
        this.isTop = that.isTop;
        this.isSalvage = that.isSalvage;
        this.normalizedName = that.normalizedName;
        this.isFarAway = that.isFarAway;
        this.searchTerm = that.searchTerm;
        // When a search term is present, its category confidences and ignorable flag replace the
        // values just copied. A copy can therefore differ from a source whose setters changed them
        // after construction.
        if (searchTerm != null) {
            this.setCategoryConfList(searchTerm.getCategoryConfList());
            this.setIgnorable(searchTerm.isIgnorable());
        }
        this.predictResult = that.predictResult;
    }

    /**
     * Lists the set flags in a fixed order, each followed by ", " including the last one. The
     * result is empty when no flag is set, which lets toString leave out the braces.
     */
    private String getFlagString() {
   
        StringBuilder sb = new StringBuilder();
        if (isFarAway) {
            sb.append("isFarAway").append(", ");
        }
        if (isInZip) {
            sb.append("isInZip").append(", ");
        }
        if (isTop) {
            sb.append("isTop").append(", ");
        }
        if (isSalvage) {
            sb.append("isSalvage").append(", ");
        }
        if (isExactMatch) {
            sb.append("isExactMatch").append(", ");
        }
        if (isPrefix) {
            sb.append("isPrefix").append(", ");
        }
        if (isIgnorable) {
            sb.append("isIgnorable").append(", ");
        }
        return sb.toString();
    }

    /**
     * Example: name paris, type CITY, score 0.8, no normalized name, with top and prefix set,
     * gives "[name=paris, type=CITY, score=0.8]{isTop, isPrefix, }" plus a newline. That trailing
     * newline puts each tag on its own line when a tag list is printed.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        sb.append("name=").append(name).append(',');
        sb.append(" type=").append(type).append(',');
        sb.append(" score=").append(score);
        if (null != normalizedName) {
            sb.append(", normalized=").append(normalizedName);
        }
        sb.append("]");

        String flagString = getFlagString();
        if (!flagString.isEmpty()) {
            sb.append("{").append(flagString).append("}");
        }
        sb.append("\n");
        return sb.toString();
    }

    public TagType getType() {
        return type;
    }

    public void setType(TagType type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public String getNormalizedName() {
        return normalizedName;
    }

    public void setNormalizedName(String normalizedName) {
        this.normalizedName = normalizedName;
    }

    public boolean isFarAway() {
        return isFarAway;
    }

    public void setFarAway(boolean isFarAway) {
        this.isFarAway = isFarAway;
    }

    public boolean isInZip() {
        return isInZip;
    }

    public void setInZip(boolean isInZip) {
        this.isInZip = isInZip;
    }

    /**
     * Two tags are equal when their names match ignoring case, sameType accepts their types and
     * their isPrefix values agree; score, the other flags and the search term are ignored. This
     * tag's name and type are dereferenced, so both must be non-null.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Tag tag2 = (Tag) obj;
        // Use equalsIgnoreCase to compare the name
        if (name.equalsIgnoreCase(tag2.name) && sameType(this.getType(), tag2.getType()) 
                && this.isPrefix == tag2.isPrefix){
            return true;
        }
       
        return false;
    }

    /**
     * Uses only the name, hashed case-insensitively, and the type with TOPCITY mapped to CITY, so
     * tags that equals accepts always share a hash. Tags that differ only in isPrefix also share a
     * hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : StringHelper.caseInsensitiveHash(name));
        result = prime * result + ((type == null) ? 0 : (type == TagType.TOPCITY ? TagType.CITY : type).hashCode());
        return result;
    }

    /**
     * Accepts an exact enum match or the CITY/TOPCITY pair in either order. equals is called on
     * type1, so it must not be null.
     */
    public static boolean sameType(TagType type1, TagType type2) {
        if (type1.equals(type2))
            return true;
        if (type1 == TagType.CITY && type2 == TagType.TOPCITY) {
            return true;
        }
        if (type1 == TagType.TOPCITY && type2 == TagType.CITY) {
            return true;
        }
       
        return false;
    }

    /**
     * Returns true only for COUNTRY and IMPLICIT_COUNTRY; the isAdmin flag is not consulted, so
     * CITY or STATE give false.
     */
    public boolean isCountryTag() {
        return type.equals(TagType.IMPLICIT_COUNTRY) || type.equals(TagType.COUNTRY);
    }

    public boolean isUnknown() {
        return type.equals(TagType.UNKNOWN);
    }

    /**
     * Returns true at the first listed type equal to this tag's type; an empty argument list gives
     * false.
     */
    public boolean isInTypeList(TagType... typeList) {
        for (TagType type : typeList) {
            if (this.type.equals(type))
                return true;
        }
        return false;
    }

    public boolean isTop() {
        return isTop;
    }

    public void setTop(boolean isTop) {
        this.isTop = isTop;
    }

    public boolean isSalvage() {
        return isSalvage;
    }

    public void setSalvage(boolean isSalvage) {
        this.isSalvage = isSalvage;
    }

    public boolean isExactMatch() {
        return isExactMatch;
    }

    public void setExactMatch(boolean isExactMatch) {
        this.isExactMatch = isExactMatch;
    }

    public boolean isPrefix() {
        return isPrefix;
    }

    public void setPrefix(boolean isPrefix) {
        this.isPrefix = isPrefix;
    }

    public List<TagType> getTagTypeCandidates() {
        return tagTypeCandidates;
    }

    public void setTagTypeCandidates(List<TagType> tagTypeCandidates) {
        this.tagTypeCandidates = tagTypeCandidates;
    }

    public List<CategoryConfidence> getCategoryConfList() {
        return categoryConfList;
    }

    public void setCategoryConfList(List<CategoryConfidence> categoryConfList) {
        this.categoryConfList = categoryConfList;
    }

    public boolean isIgnorable() {
        return isIgnorable;
    }

    public void setIgnorable(boolean isIgnorable) {
        this.isIgnorable = isIgnorable;
    }

    public UnifiedSearchTerm getSearchTerm() {
        return searchTerm;
    }

    public void setSearchTerm(UnifiedSearchTerm searchTerm) {
        this.searchTerm = searchTerm;
    }
    
    public PredictResult getPredictResult() {
        return predictResult;
    }

    public void setPredictResult(PredictResult predictResult) {
        this.predictResult = predictResult;
    }
      
}
