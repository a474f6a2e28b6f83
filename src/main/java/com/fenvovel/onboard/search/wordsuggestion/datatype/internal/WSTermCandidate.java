/*
 * Pairs a WSTerm with the query, word, word prefix, tag and match type it was found for. It also
 * carries name, distance and frequency scores, which start at 0.0 and are filled in later through
 * setters. Name, geohash and frequency are read through the term, so the term must not be null,
 * and toString also needs a non-null tag. The query, word, prefix and match type can be replaced
 * after construction, while the term and tag stay fixed.
 */
package com.fenvovel.onboard.search.wordsuggestion.datatype.internal;

import com.fenvovel.onboard.commons.tag.Tag;

public class WSTermCandidate
{
    private WSTerm term;
    private String query;
    private String word;
    private String wordPrefix;
    private Tag tag;
    private WSMatchType matchType;
    private double nameScore = 0.0;
    private double distanceScore = 0.0;
    private double frequencyScore = 0.0;
    
    public WSTermCandidate(WSTerm term, String query, String word, String wordPrefix, Tag tag,
            WSMatchType matchType)
    {
        // Scores are not constructor parameters; they keep their 0.0 field defaults until set.
        this.term = term;
        this.query = query;
        this.word = word;
        this.wordPrefix = wordPrefix;
        this.tag = tag;
        this.matchType = matchType;
    }
    
    public WSTerm getTerm()
    {
        return term;
    }
    
    public String getQuery()
    {
        return query;
    }
    
    public void updateQuery(String query)
    {
        this.query = query;
    }
    
    public String getWord()
    {
        return word;
    }
    
    public void updateWord(String newWord)
    {
        word = newWord;
    }
    
    public String getWordPrefix()
    {
        return wordPrefix;
    }
    
    public void updateWordPrefix(String newWordPrefix)
    {
        wordPrefix = newWordPrefix;
    }
    
    public String getName()
    {
        // Delegates to the term, so a WSTerm.updateName call shows up here and in every other
        // candidate sharing that term.
        return term.getName();
    }
    
    public Tag getTag()
    {
        return tag;
    }
    
    public WSMatchType getMatchType()
    {
        return matchType;
    }
    
    public void updateMatchType(WSMatchType newMatchType)
    {
        matchType = newMatchType;
    }
    
    public String getGeoHash()
    {
        return term.getGeoHash();
    }
    
    public int getFrequency()
    {
        return term.getFrequency();
    }
    
    public double getNameScore()
    {
        return nameScore;
    }
    
    public void setNameScore(double nameScore)
    {
        this.nameScore = nameScore;
    }
    
    public double getDistanceScore()
    {
        return distanceScore;
    }
    
    public void setDistanceScore(double distanceScore)
    {
        this.distanceScore = distanceScore;
    }
    
    public double getFrequencyScore()
    {
        return frequencyScore;
    }
    
    public void setFrequencyScore(double frequencyScore)
    {
        this.frequencyScore = frequencyScore;
    }
    
    @Override
    public String toString()
    {
        // The name comes from the term, while the scores show whatever the setters last stored.
        StringBuilder builder = new StringBuilder();
        builder.append("Query:").append(query).append(";");
        builder.append("Word:").append(word).append(";");
        builder.append("Name:").append(term.getName()).append(";");
        builder.append("MatchType:").append(matchType).append(";");
        builder.append("Tag:").append(tag.toString()).append(";");
        builder.append("NameScore:").append(nameScore).append(";");
        builder.append("DistanceScore:").append(distanceScore).append(";");
        builder.append("FrequencyScore").append(frequencyScore);
        
        return builder.toString();
    }
}
