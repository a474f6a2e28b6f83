/*
 * Collects the PreferedScore results for POI, brand and category plus the combined score, so a
 * POI's personalization can be inspected or printed. scoreAndExplain fills the parts that matched
 * and sets the total; unmatched parts stay null. toString prints the final score, then each
 * non-null part in the order POI, brand, category, and "geoCF" when that flag is set.
 */
package com.fenvovel.search.personalization;

public class PersonalizationExplanation
{    
    /**
     * The fields are package-private, so same-package code can read or set them without the
     * accessors.
     */
    PreferedScore preferedCategory;

    PreferedScore preferedBrand;

    PreferedScore preferedPoi;

    boolean isGeoCF;

    double score;

    public double getScore()
    {
        return score;
    }

    public void setScore( double score )
    {
        this.score = score;
    }

    public PreferedScore getPreferedCategory()
    {
        return preferedCategory;
    }

    public void setPreferedCategory( PreferedScore preferedCategory )
    {
        this.preferedCategory = preferedCategory;
    }

    public PreferedScore getPreferedBrand()
    {
        return preferedBrand;
    }

    public void setPreferedBrand( PreferedScore preferedBrand )
    {
        this.preferedBrand = preferedBrand;
    }

    public PreferedScore getPreferedPoi()
    {
        return preferedPoi;
    }

    public void setPreferedPoi( PreferedScore preferedPoi )
    {
        this.preferedPoi = preferedPoi;
    }

    public boolean isGeoCF()
    {
        return isGeoCF;
    }

    public void setGeoCF( boolean isGeoCF )
    {
        this.isGeoCF = isGeoCF;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        // With only a POI match the output is e.g. "personalized final score:0.68\n<poi
        // record>\nscore=1.36\n".
        builder.append( "personalized final score:" ).append( score ).append( "\n" );
        if ( preferedPoi != null )
        {
            builder.append( preferedPoi.toString() ).append( "\n" );
        }

        if ( preferedBrand != null )
        {
            builder.append( preferedBrand.toString() ).append( "\n" );
        }

        if ( preferedCategory != null )
        {
            builder.append( preferedCategory.toString() ).append( "\n" );
        }

        if ( isGeoCF )
        {
            builder.append( "geoCF" ).append( "\n" );
        }

        return builder.toString();
    }
}
