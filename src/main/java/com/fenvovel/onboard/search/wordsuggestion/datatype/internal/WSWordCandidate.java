/*
 * Groups the pattern candidates that share one suggested word, together with a score. The word,
 * prefix and match type it reports come from the first pattern candidate, not from the word field,
 * which only toString prints. The tag, TagQ and TagQueries views are built fresh from all
 * candidates on each call.
 */
package com.fenvovel.onboard.search.wordsuggestion.datatype.internal;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.tag.TagQ;
import com.fenvovel.onboard.commons.tag.TagQueries;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * WSWordCandidate represents a word suggestion candidate.
 * 
 * It is made up with a word and a candidate list of pattern candidates.
 * 
 */
public class WSWordCandidate
{
    
    /**
     * Order matters here, because the first entry supplies getWord, getWordPrefix and
     * getMatchType.
     */
    private List<WSPatternCandidate> candidateList;
    private String word;
    private double score;
    
    public WSWordCandidate()
    {
        this("", 0.0);
    }
    
    public WSWordCandidate(String word)
    {
        this(word, 0.0);
    }
    
    public WSWordCandidate(String word, double score)
    {
        this.word = word;
        this.score = score;
        candidateList = new ArrayList<WSPatternCandidate>();
    }
    
    public String getWord()
    {
        // An empty candidate list gives "" even when a word was passed to a constructor.
        if (candidateList.isEmpty())
        {
            return "";
        }
        return candidateList.get(0).getWord();
    }
    
    public String getWordPrefix()
    {
        if (candidateList.isEmpty())
        {
            return "";
        }
        return candidateList.get(0).getWordPrefix();
    }
    
    public WSMatchType getMatchType()
    {
        Iterator<WSPatternCandidate> it = candidateList.iterator();
        if (it.hasNext())
        {
            return it.next().getMatchType();
        }
        // No candidates means MISMATCH.
        return WSMatchType.MISMATCH;
    }
    
    public List<WSPatternCandidate> getCandidateList()
    {
        return candidateList;
    }
    
    public void addPatternCandidate(WSPatternCandidate PatternCandidate)
    {
        candidateList.add(PatternCandidate);
    }
    
    public double getScore()
    {
        return score;
    }
    
    public void setScore(double score)
    {
        this.score = score;
    }
    
    public List<Tag> getTagList()
    {
        // The HashSet drops repeated tags, so the list has one entry per distinct tag, in no set
        // order.
        Set<Tag> tagSet = new HashSet<Tag>();
        for (WSPatternCandidate tmpCandidate : candidateList)
        {
            tagSet.add(tmpCandidate.getTag());
        }
        
        return new ArrayList<Tag>(tagSet);
    }
    
    public List<TagQ> getTagQList()
    {
        // Unlike getTagList, this keeps one TagQ per candidate, duplicates included, in list
        // order.
        List<TagQ> qList = new ArrayList<TagQ>();
        for (WSPatternCandidate tmpCandidate : candidateList)
        {
            qList.add(tmpCandidate.getTagQuery());
        }
        
        return qList;
    }
    
    public TagQueries getTagQueries()
    {
        TagQueries tq = new TagQueries();
        
        for (WSPatternCandidate tmpCandidate : candidateList)
        {
            tq.addTagQ(tmpCandidate.getTagQuery());
        }
        
        return tq;
    }
    
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        
        // Prints the word field, which can differ from what getWord returns.
        builder.append("Word:").append(word).append("\n");
        
        for (WSPatternCandidate candidate : candidateList)
        {
            builder.append(candidate.toString()).append("\n");
        }
        
        return builder.toString();
    }
}
