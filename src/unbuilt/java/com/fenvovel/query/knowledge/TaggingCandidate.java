/*
 * Holds one tagging of a query: an ordered tag list with a score, plus an optional pattern cost,
 * country, tagging status, ambiguity and search terms that callers set. Equality and hashing
 * depend only on the tag list, compared element by element with Tag.equals. Two candidates with
 * the same tags but different scores are therefore equal. The score is 0.0 unless the two-argument
 * constructor is used.
 */
package com.fenvovel.query.knowledge;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.query.knowledge.address.multifield.SearchTerm;

import java.util.List;

public class TaggingCandidate
{
    /**
     * Stored as given rather than copied, so later changes to the caller's list show through here.
     */
    private List<Tag> tagList;
    private double score;
    private boolean isGoodEnough;
    private double patternCost;
    private ACCountry country;
    private TaggingStatus taggingStatus;
    /**
     * Each candidate starts with its own zero-valued ambiguity rather than the shared
     * EMPTY_AMBIGUITY.
     */
    private TaggingAmbiguity taggingAmbiguity=new TaggingAmbiguity();
    /**
     * Set only by the constructors, since there is no setter.
     */
    private List<SearchTerm> searchTermList;
    
    public TaggingCandidate(List<Tag> tagList)
    {
        super();
        this.tagList=tagList;
    }    
    
    public TaggingCandidate(List<Tag> tagList, double score)
    {
        super();
        this.tagList = tagList;
        this.score = score;
    }
    
    public TaggingCandidate(List<Tag> tagList, List<SearchTerm> searchTermList)
    {
        this(tagList);
        this.searchTermList = searchTermList;
    }

    /**
     * Chains through the search-term and tag-list constructors, so the score stays 0.0.
     */
    public TaggingCandidate(List<Tag> tagList, List<SearchTerm> searchTermList, TaggingStatus taggingStatus)
    {
        this(tagList, searchTermList);
        this.taggingStatus=taggingStatus;
    }
    
    public List<Tag> getTagList()
    {
        return tagList;
    }
    public void setTagList(List<Tag> tagList)
    {
        this.tagList = tagList;
    }
    public double getScore()
    {
        return score;
    }
    public void setScore(double score)
    {
        this.score = score;
    }

    public boolean isGoodEnough()
    {
        return isGoodEnough;
    }

    public void setGoodEnough(boolean isGoodEnough)
    {
        this.isGoodEnough = isGoodEnough;
    }
    
    public double getPatternCost()
    {
        return patternCost;
    }

    public void setPatternCost(double patternCost)
    {
        this.patternCost = patternCost;
    }

    public ACCountry getCountry()
    {
        return country;
    }

    public void setCountry(ACCountry country)
    {
        this.country = country;
    }

    public TaggingAmbiguity getTaggingAmbiguity()
    {
        return taggingAmbiguity;
    }

    public void setTaggingAmbiguity(TaggingAmbiguity taggingAmbiguity)
    {
        this.taggingAmbiguity = taggingAmbiguity;
    }

    public TaggingStatus getTaggingStatus()
    {
        return this.taggingStatus;
    }
    
    public void setTaggingStatus(TaggingStatus taggingStatus)
    {
        this.taggingStatus=taggingStatus;
    }

    public List<SearchTerm> getSearchTermList()
    {
        return searchTermList;
    }

    @Override
    public String toString()
    {
        // Writes each tag as name,TYPE,score followed by a comma, then the candidate score. For
        // example, a single tag beijing/CITY/0.8 in a candidate scored 0.5 prints
        // beijing,CITY,0.8,0.5.
        StringBuffer sb=new StringBuffer();
        for(Tag tag:tagList)
        {
            sb.append(tag).append(",");
        }
        sb.append(this.score);
        return sb.toString();        
    }

    /**
     * This function ensures this tag list is unknown type
     */
    public boolean isUnknown()
    {
       // A null list or an empty list counts as unknown. The first tag of any other type makes the
       // result false.
       if(this.tagList==null)
       {
           return true;
       }
       else
       {
           for(Tag tag:this.tagList)
           {
               if(!tag.getType().equals(Tag.TagType.UNKNOWN))
               {
                   return false;
               }
           }
       }
       
       return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // List.hashCode folds in each Tag.hashCode, which maps TOPCITY to CITY in step with the
        // element-wise Tag.equals used in equals.
        result = prime * result + ((tagList == null) ? 0 : tagList.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TaggingCandidate other = (TaggingCandidate) obj;
        // Lists of different lengths never match. Otherwise tags are compared position by
        // position, so order matters, while score, country and status are ignored.
        if(other.getTagList().size()!=this.getTagList().size())
        {
            return false;
        }
        
        for(int i=0;i<other.getTagList().size();i++)
        {
            if(!this.getTagList().get(i).equals(other.getTagList().get(i)))
            {
                return false;
            }
        }
        return true;
    }    
}
