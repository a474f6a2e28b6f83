package com.fenvovel.onboard.commons.utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.util.Version;

public class StringFuncs
{

    /**
     * Gets the case-insensitive similarity of two Strings as a ratio between 0 and 1, computed from their Levenshtein
     * distance relative to the length of the longer String.
     *
     * @param s
     *        the first String
     * @param t
     *        the second String
     * @return the similarity ratio, 1 if both Strings are empty, 0 if either String is {@code null}
     */
    public static double similarityInPercentage( final String s, final String t )
    {
        if ( s == null || t == null )
        {
            return 0;
        }
        // Put the longer string in p1 so the ratio divides by the longer length. The distance
        // never exceeds that length, which keeps the result between 0 and 1.
        String p1 = s, p2 = t;
        if ( s.length() < t.length() )
        {
            p1 = t;
            p2 = s;
        }
        final String l1 = p1.toLowerCase( Locale.ROOT );
        final String l2 = p2.toLowerCase( Locale.ROOT );
        final int length = l1.length();

        // p1 is the longer string, so a zero length here means both strings are empty.
        if ( length == 0 )
        {
            return 1; // both strings are zero length
        }
        // Example: "kitten" and "sitting" give length 7 and distance 3, so the result is (7 - 3) /
        // 7 ≈ 0.571.
        return ( length - StringUtils.getLevenshteinDistance( l1, l2 ) ) / (double) length;
    }

    public static boolean hasQueryTermNumeric( final String query )
    {
        if ( StringUtils.isBlank( query ) )
        {
            return false;
        }
        return query.matches( ".*\\d.*" );
    }

    public static boolean hasOnlyQueryTermNumeric( final String query )
    {
        if ( StringUtils.isBlank( query ) )
        {
            return false;
        }
        // The whole string must be digits, so "12 3" and "-5" both give false.
        return query.matches( "\\d+" );
    }

    public static boolean isFirstQueryTermNumeric( String query )
    {
        if ( StringUtils.isBlank( query ) )
        {
            return false;
        }

        query = query.trim(); // just in case there are extra blank space
        // Only the space character separates terms, so a tab does not end the first term.
        int firstBlankIndex = query.indexOf( " " );
        String term = firstBlankIndex < 0 ? query : query.substring( 0, firstBlankIndex );
        if ( StringUtils.isNumeric( term ) )
        {
            return true;
        }
        return false;
    }

    public static String getFirstQueryTermNumeric( String query )
    {
        // The lazy prefix picks the first run of digits, so "apt 12b 34" gives "12". The query
        // must not be null.
        String numeric = query.replaceFirst( ".*?(\\d+).*", "$1" );
        if ( numeric.matches( "\\d+" ) )
        {
            return numeric;
        }
        return null;
    }

    public static boolean hasMultiTerms( String query )
    {
        if ( StringUtils.isBlank( query ) )
        {
            return false;
        }
        query = query.trim(); // just in case there are extra blank space
        // After trimming, only an inner space counts, so "a\tb" is one term.
        return query.indexOf( " " ) >= 0;
    }

    public static boolean hasAlphanumericToken( final String toBeFilterStr )
    {
        // Splits on whitespace and gives true once any token holds something other than letters,
        // such as "a1" or "st.". An empty string has no tokens and gives false.
        final Analyzer.TokenStreamComponents ts =
                new Analyzer.TokenStreamComponents( new WhitespaceTokenizer( Version.LUCENE_45,
                        new StringReader( toBeFilterStr ) ) );
        List<String> tokens = new ArrayList<String>();
        try
        {
            tokens = TokenUtility.getTokens( ts.getTokenStream() );
        }
        catch ( final IOException e )
        {
            // A read failure counts as true.
            return true;
        }

        for ( final String token : tokens )
        {
            if ( !StringUtils.isAlpha( token ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the query contains a letter immediately followed by two digits.
     *
     * @param query
     * @return
     */
    public static boolean hasAlphaFirstNumericTerm( final String query )
    {
        if ( StringUtils.isBlank( query ) )
        {
            return false;
        }
        // Needs an ASCII letter followed by at least two digits anywhere. "A12" and "xB205" match;
        // "A1" and "1A2" do not.
        return query.matches( ".*[a-zA-Z][0-9]{2}.*" );
    }

    /**
     * Get the substring before last space
     *
     * @param query
     * @return
     */
    public static String getSubStringBeforeLastSpace( final String query )
    {
        final int lastIndexOfSpace = query.lastIndexOf( " " );
        // A leading space or no space gives "". "main st" gives "main" and " st" gives "".
        if ( lastIndexOfSpace > 0 )
        {
            return query.substring( 0, lastIndexOfSpace );
        }
        return "";
    }

}
