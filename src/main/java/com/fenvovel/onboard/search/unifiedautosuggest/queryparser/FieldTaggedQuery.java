/*
 * Carries one parse result for a query: the per-part field tags, the local, fuzzy door and popular
 * flags, a score, a name candidate, the parser source and an entity type. The defaults are local
 * true, the other flags false, score 0 and entity type UNKNOWN. Equality and hashing cover only
 * the tag list and the three flags. So two results that differ only in score, name candidate,
 * parser source or entity type count as equal and land in the same hash bucket. toString shows the
 * tags and then the name candidate.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.queryparser;

import com.fenvovel.onboard.commons.datatypes.ParserSource;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;

import java.util.ArrayList;
import java.util.List;

/**
 * A query split into parts, each part carrying its field tag.
 */
public class FieldTaggedQuery
{
    private List<FieldTag> fieldTagList;

    private boolean isFuzzyDoor = false;

    private boolean isLocal = true;

    private boolean isPopular = false;

    private double score = 0;

    private NameCandidate nameCandidate;

    private ParserSource parserSource;

    /**
     * Uses the commons Tag type, unlike the query knowledge Tag held inside each FieldTag entry.
     */
    private Tag entityType = Tag.UNKNOWN;

    /**
     * The list is stored by reference, so later changes the caller makes to it show up here; null
     * is accepted.
     */
    public FieldTaggedQuery(List<FieldTag> fieldTagList)
    {
        super();
        this.fieldTagList = fieldTagList;
    }

    /**
     * The local flag defaults to true in the other constructor, so use this one to create a
     * non-local result.
     */
    public FieldTaggedQuery(List<FieldTag> fieldTagList, boolean isLocal)
    {
        super();
        this.fieldTagList = fieldTagList;
        this.isLocal = isLocal;
    }

    /**
     * get fieldTagList
     * 
     * @return the fieldTagList
     */
    public List<FieldTag> getFieldTagList()
    {
        // A null list yields a new empty ArrayList on each call, so anything added to it is not
        // kept; a non-null list is returned as is and can be changed in place.
        if ( null != this.fieldTagList )
        {
            return fieldTagList;
        }
        return new ArrayList<FieldTag>();
    }

    public boolean isLocal()
    {
        return isLocal;
    }

    public void setLocal(boolean isLocal)
    {
        this.isLocal = isLocal;
    }

    public boolean isFuzzyDoor()
    {
        return isFuzzyDoor;
    }

    public void setFuzzyDoor(boolean isFuzzyDoor)
    {
        this.isFuzzyDoor = isFuzzyDoor;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // List.hashCode combines each FieldTag's hash in order, so the same tags in a different
        // order usually hash differently.
        result = prime * result + ((fieldTagList == null) ? 0 : fieldTagList.hashCode());
        result = prime * result + (isFuzzyDoor ? 1231 : 1237);
        result = prime * result + (isLocal ? 1231 : 1237);
        result = prime * result + (isPopular ? 1231 : 1237);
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
        if ( getClass() != obj.getClass() )
        {
            return false;
        }
        FieldTaggedQuery other = (FieldTaggedQuery) obj;
        // Lists are compared element by element in order; a null list equals only another null
        // list, even though getFieldTagList reports both a null list and an empty list as empty.
        if ( fieldTagList == null )
        {
            if ( other.fieldTagList != null )
            {
                return false;
            }
        }
        else if ( !fieldTagList.equals(other.fieldTagList) )
        {
            return false;
        }
        if ( isFuzzyDoor != other.isFuzzyDoor )
        {
            return false;
        }
        if ( isLocal != other.isLocal )
        {
            return false;
        }
        if ( isPopular != other.isPopular )
        {
            return false;
        }

        return true;
    }

    @Override
    public String toString()
    {
        StringBuilder request = new StringBuilder();
        // Example: tags a and b, with only b exact, print as {tag0=(a) tag1=(b, isExactField)}.
        if ( null != fieldTagList && !fieldTagList.isEmpty() )
        {
            request.append("{");
            for ( int i = 0; i < fieldTagList.size(); ++i )
            {
                if ( 0 != i )
                {
                    request.append(" ");
                }
                request.append("tag").append(i).append("=");
                request.append(fieldTagList.get(i));
            }
            request.append("}");
        }
        // The newline is added only when tags were printed, so with no tags the result is just the
        // name candidate, or an empty string if that is null too.
        if ( request.length() != 0 )
        {
            request.append("\n");
        }
        if ( null != nameCandidate )
        {
            request.append(nameCandidate.toString());
        }

        return request.toString();
    }

    public boolean isPopular()
    {
        return isPopular;
    }

    public void setPopular(boolean isPopular)
    {
        this.isPopular = isPopular;
    }

    public double getScore()
    {
        return score;
    }

    public void setScore(double score)
    {
        this.score = score;
    }

    /**
     * get nameCandidate
     * 
     * @return the nameCandidate
     */
    public NameCandidate getNameCandidate()
    {
        return nameCandidate;
    }

    /**
     * set nameCandidate
     * 
     * @param nameCandidate
     *            the nameCandidate to set
     */
    public void setNameCandidate(NameCandidate nameCandidate)
    {
        this.nameCandidate = nameCandidate;
    }

    /**
     * get parserSource
     * 
     * @return the parserSource
     */
    public ParserSource getParserSource()
    {
        return parserSource;
    }

    /**
     * set parserSource
     * 
     * @param parserSource
     *            the parserSource to set
     */
    public void setParserSource(ParserSource parserSource)
    {
        this.parserSource = parserSource;
    }

    /**
     * get entityType
     * 
     * @return the entityType
     */
    public Tag getEntityType()
    {
        return entityType;
    }

    /**
     * set entityType
     * 
     * @param entityType
     *            the entityType to set
     */
    public void setEntityType(Tag entityType)
    {
        this.entityType = entityType;
    }

}
