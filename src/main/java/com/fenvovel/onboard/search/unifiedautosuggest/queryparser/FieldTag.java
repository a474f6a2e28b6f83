/*
 * Holds the knowledge Tag of one query part together with an exact-field flag, as a small mutable
 * value object. Equality and hashing use both fields, a null tag included, so instances can act as
 * keys in hash sets and maps. Changing a field after insertion into such a collection would change
 * its hash and break lookups. The Tag used here comes from the query knowledge package, not the
 * commons tag package used by the query builders.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.queryparser;

import com.fenvovel.query.knowledge.Tag;

import org.apache.commons.lang.StringUtils;

/**
 * One part of a tagged query. It records the tag of the corresponding part of the query and whether that part is an
 * exact field.
 */
public class FieldTag
{
    private Tag tag;
    private boolean isExactField;

    public FieldTag(Tag tag, boolean isExactField)
    {
        super();
        this.tag = tag;
        this.isExactField = isExactField;
    }

    /**
     * Copies both fields, but the Tag object itself is shared rather than duplicated, and a null
     * argument throws NullPointerException.
     */
    public FieldTag(FieldTag tag)
    {
        super();
        this.tag = tag.tag;
        this.isExactField = tag.isExactField;
    }

    /**
     * get tag
     * 
     * @return the tag
     */
    public Tag getTag()
    {
        return tag;
    }

    /**
     * set tag
     * 
     * @param tag
     *            the tag to set
     */
    public void setTag(Tag tag)
    {
        this.tag = tag;
    }

    public boolean isExactField()
    {
        return isExactField;
    }

    public void setExactField(boolean isExactField)
    {
        this.isExactField = isExactField;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false; with prime 31, a
        // null tag and true flag give 31 * (31 + 1231) + 0 = 39122.
        result = prime * result + (isExactField ? 1231 : 1237);
        result = prime * result + ((tag == null) ? 0 : tag.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if ( this == obj )
        {
            return true;
        }
        if ( obj == null )
        {
            return false;
        }
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a plain FieldTag.
        if ( getClass() != obj.getClass() )
        {
            return false;
        }
        FieldTag other = (FieldTag) obj;
        if ( isExactField != other.isExactField )
        {
            return false;
        }
        if ( tag == null )
        {
            if ( other.tag != null )
            {
                return false;
            }
        }
        else if ( !tag.equals(other.tag) )
        {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        // String.valueOf turns a null tag into "null", and newlines in the tag text become spaces
        // so the output stays on one line; an exact tag prints as (text, isExactField).
        sb.append(StringUtils.replaceChars(String.valueOf(tag), "\n", " "));

        if ( isExactField )
        {
            sb.append(", isExactField");
        }
        sb.append(")");

        return sb.toString();
    }
}
