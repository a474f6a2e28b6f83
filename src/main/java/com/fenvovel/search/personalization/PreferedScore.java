/*
 * Pairs a preference record with the score computed for it and a flag saying whether the request's
 * time bucket matched the record's. SimplePersonalizationScore creates these, rescales the score
 * in place with setScore, and stores them in a PersonalizationExplanation.
 */
package com.fenvovel.search.personalization;

import com.fenvovel.search.personalization.data.preference.PersonalizationPreference;

public class PreferedScore
{
    private PersonalizationPreference record;

    private double score;

    /*
     * true when the request time bucket matched the time bucket of the
     * preference record
     */
    private boolean timeBucketMatch;

    public PreferedScore( PersonalizationPreference record, double score, boolean timeBucketMatch )
    {
        this.record = record;
        this.score = score;
        this.timeBucketMatch = timeBucketMatch;
    }
    
    /**
     * Used for brand scores, which ignore time buckets, so the match flag is always false here.
     */
    public PreferedScore( PersonalizationPreference record, double score )
    {
        this.record = record;
        this.score = score;
        this.timeBucketMatch = false;
    }

    public PersonalizationPreference getRecord()
    {
        return record;
    }

    public void setRecord( PersonalizationPreference record )
    {
        this.record = record;
    }

    public double getScore()
    {
        return score;
    }

    public void setScore( double score )
    {
        this.score = score;
    }

    public boolean isTimeBucketMatch()
    {
        return timeBucketMatch;
    }

    public void setTimeBucketMatch( boolean timeBucketMatch )
    {
        this.timeBucketMatch = timeBucketMatch;
    }

    @Override
    public String toString()
    {
        // Calls record.toString(), so record must be non-null; output looks like "<record>\ntime
        // matched\nscore=0.5", with the middle line only on a match.
        StringBuffer buffer = new StringBuffer();
        buffer.append( record.toString() ).append( "\n" );
        if ( timeBucketMatch )
        {
            buffer.append( "time matched" ).append( "\n" );
        }
        buffer.append( "score=" ).append( score );
        return buffer.toString();
    }

}
