/*
 * Scores how alike two names are: getDistance runs doRankName, which fills a cost table cell by
 * cell, keeping for each cell the cheapest candidate edit via minimum, then scales the final cost
 * by the longer name's length. The cost fields and lookup tables are static and only read, and
 * each call builds its own matrix, so calls share no changing state and need no set order.
 */
package com.fenvovel.query.knowledge.common;

import java.util.Locale;

import org.apache.commons.lang.CharUtils;

/**
 * Weighted edit distance with extra rules for keyboard typos, similar pronunciation,
 * missing duplicated letters and a missing trailing 's'.
 */

public class CustomizedEditDistance {

	// keyboard neighbours of each letter, indexed from 'a' to 'z'
	private static char[][] fatFingerMap ={
		{'z', 'x', 's','w','q'}, {'v', 'f', 'g','h','n'},  {'x', 's', 'd','f','v'},  {'s', 'x', 'c','v','f','r','e','w'}, { 'w', 's', 'd','f','r'}, 
		 {'d', 'e', 'r', 't', 'g','b','v','c'},  {'r',  'f', 'v', 'b', 'n', 'h','y','t'},   {'t', 'g', 'b', 'n', 'm', 'j','u','y'}, {'u', 'j', 'k', 'l', 'o'},  {'y', 'h',  'n', 'm', ',', 'k','i','u'}, 
		 {'u',  'j', 'm', ',', '.',  'l', 'o', 'i'},  {'i', 'k', ',', '.',  '/',  ';', 'p',  'o'},  {'n', 'h',  'j', 'k', ','},  {'b', 'g', 'h', 'j', 'm'}, 
		 {'i',  'k', 'l', ';', 'p'},   {'o', 'l', ';', '\'', '['},  {'w',  's', 'a'},  {'e', 'd', 'f', 'g', 't'}, {'q', 'a', 'z', 'x', 'c', 'd', 'e', 'w'}, 
		  {'r', 'f', 'g', 'h',  'y'}, {'y', 'h', 'j', 'k', 'i'},  {'c', 'd',  'f', 'g', 'b'},   {'q', 'a', 's', 'd', 'e'}, {'z', 'a', 's','d','c'}, 
		  {'t', 'g', 'h',  'j',  'u'}, {'a', 's', 'x'}  };

    // letter with a similar pronunciation, indexed from 'a' to 'z'
    private static char[] similarPronounce = {'a', 'b', 'k', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'c', 'l', 'm', 'n', 'o',
            'p', 'k', 'r', 'z', 't', 'u', 'v', 'w', 'x', 'y', 'z'};

   
  //penalty cost
    private static int firstLetterPenalty =6; // multiplier for edits on the first letter
    /**
     * Charged per step down column 0 and for a move from the left cell, which uses up a source
     * character; costOfDeletingRefCharacter plays the same part for row 0 and for moves from the
     * cell above.
     */
    private static int costOfDeletingSourceCharacter = 2; // cost to delete a source character
    private static int costOfDeletingRefCharacter = 1; // cost to delete a reference character
    private static int costOfSubstitutingLetters = 2; // cost to substitute two letters
    private static int costOfSwappingLetters = 1; // cost to swap two letters
    private static int costOfFatFingerChar = 1; // cost to match a typo
    private static int costOfSimlarPronounce = 1; // cost to match similar pronounce
    private static int costOfMissingDuplicate = 1; // cost to miss duplicated characters
    private static int costOfEndS = 1; // cost of missing s at the end


    /**
     * Folds both letters to lower case and tells whether refChar is in srcChar's row of
     * fatFingerMap; anything outside a to z gives false, which also keeps srcChar - 'a' within
     * 0..25. 'B' against 'g' is true since row 1 lists 'g'.
     */
    private static boolean detectFatFingerChar(char srcChar, char refChar) {
        srcChar = Character.toLowerCase(srcChar);
        refChar = Character.toLowerCase(refChar);
        if (!CharUtils.isAsciiAlphaLower(srcChar) || !CharUtils.isAsciiAlphaLower(refChar)) {
            return false;
        }
        // length of fatFingerMap array is always 26 (from a to z)
        char[] fatFingerLetters = fatFingerMap[srcChar - 'a'];
        for (char fatFingerLetter : fatFingerLetters) {
            if (fatFingerLetter == refChar) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests the pair only when its context agrees: interior positions need equal neighbours on
     * both sides, the last position of either string needs the two previous characters equal, and
     * index 0 in either needs the next two equal; then detectFatFingerChar decides. Strings
     * shorter than 3 give false.
     */
    private static boolean hasFatFingerError(String a, int aiIndex, String b, int biIndex) {
        if (a.length() < 3 || b.length() < 3) {
            return false;
        }

        if (aiIndex >= 1 && biIndex >= 1) {
            if (aiIndex <= a.length() - 2 && biIndex <= b.length() - 2) {
                if (a.charAt(aiIndex - 1) == b.charAt(biIndex - 1) &&
                    a.charAt(aiIndex + 1) == b.charAt(biIndex + 1)) {
                    return detectFatFingerChar(a.charAt(aiIndex), b.charAt(biIndex));
                }
            } else {
                if (a.charAt(aiIndex - 1) == b.charAt(biIndex - 1) &&
                    a.charAt(aiIndex - 2) == b.charAt(biIndex - 2)) {
                    return detectFatFingerChar(a.charAt(aiIndex), b.charAt(biIndex));
                }
            }
        } else if (a.charAt(aiIndex + 2) == b.charAt(biIndex + 2) &&
            a.charAt(aiIndex + 1) == b.charAt(biIndex + 1)) {
                return detectFatFingerChar(a.charAt(aiIndex), b.charAt(biIndex));
            }
        return false;
    }

    /**
     *  Implements the Wagner - Fischer Algorithm utilising a matrix.
     *  This is a dynamic programming algorithm, where results of sub operations are stored in the matrix.
     *  The bottom right hand corner, will hold the result (weighted cost to convert one string to another).
     *  Edits on the first letter are multiplied by firstLetterPenalty.
     *
     * @param source
     * @param ref
     */

    public int doRankName(String source, String ref) {
    	//case-insensitive
    	String sourceTitle = new String(source).toLowerCase(Locale.ROOT); 
    	String refTitle = new String(ref).toLowerCase(Locale.ROOT); 
    	
        // One extra row and column hold the empty prefix; row 1 and column 1 are written directly,
        // so neither name may be empty.
        int aLen = sourceTitle.length() + 1;
        int bLen = refTitle.length() + 1;

        // rows follow ref, columns follow source
        int[][] distance = new int[bLen][aLen];
        distance[0][0] = 0;
        // Borders grow from 0 by 2 per ref character down column 0 and by 1 per source character
        // along row 0, with the first step multiplied by firstLetterPenalty: 0, 12, 14 and 0, 6,
        // 7.
        distance[1][0] = costOfDeletingSourceCharacter*firstLetterPenalty;

        for (int i = 2; i != bLen; i++) {
        	distance[i][0] = costOfDeletingSourceCharacter + distance[i - 1][0];
        }

        distance[0][1] = costOfDeletingRefCharacter*firstLetterPenalty;

        for (int i = 2; i != aLen; i++) {
            distance[0][i] = costOfDeletingRefCharacter + distance[0][i - 1];
        }

       // The leading space lines charAt up with the 1-based matrix indices and gives position 1 a
       // previous character for the swap and duplicate checks.
       sourceTitle = " " + sourceTitle;
       refTitle = " " + refTitle;

        int countTyp = 0;
        int typoLimit = 1 + bLen / 10;

        for (int bi = 1; bi != bLen; bi++) {
            char r = refTitle.charAt(bi);
            for (int ai = 1; ai != aLen; ai++) {
                char p = sourceTitle.charAt(ai);

	         // A candidate that does not apply stays Integer.MAX_VALUE and is never added to;
	         // straight_delete and diff_insert always apply, so the minimum is a real cost.
	         int match = p == r ?
	         distance[bi - 1][ai - 1] : Integer.MAX_VALUE;

	         int substitutionCost =costOfSubstitutingLetters + distance[bi - 1][ai - 1];

	         int substitution = p != r ?
	        		 substitutionCost : Integer.MAX_VALUE;

	            int swapping = Integer.MAX_VALUE;
	            // A transposed pair, such as source 'ia' against ref 'ai', costs 1 from two cells
	            // back diagonally instead of two substitutions.
	            boolean canSwap = bi != 1 && ai != 1 && p == refTitle.charAt(bi - 1) && sourceTitle.charAt(ai - 1) == r;
	            if (canSwap) {
	            	swapping = costOfSwappingLetters+ distance[bi - 2][ai - 2];
	            }

	         int typo = Integer.MAX_VALUE;
	         int straight_delete = costOfDeletingSourceCharacter + distance[bi][ai - 1];

	         // A source space costs 1 to skip instead of 2, so 'sunny vale' against 'sunnyvale'
	         // totals 1.
	         if( p == ' ')
	        	 straight_delete = 1+ distance[bi][ai - 1];

   	         int diff_insert = costOfDeletingRefCharacter + distance[bi - 1][ai];

	         if( r == ' ')
	        	 diff_insert = 1+ distance[bi-1][ai ];

	        int	similar=Integer.MAX_VALUE;
	        // The sound table is read from the source letter only: 'c' and 'q' map to 'k', 'k' to
	        // 'c', 's' to 'z', and the rest to themselves, which match already covers. Source 's'
	        // against ref 'z' costs 1, but 'z' against 's' costs 2.
	        if (CharUtils.isAsciiAlphaLower(p))
	        	 if(similarPronounce[p - 'a'] == r)
	        		 similar=costOfSimlarPronounce	+ distance[bi - 1][ai - 1];


	        int countermiss=Integer.MAX_VALUE;
	        char prevP = sourceTitle.charAt(ai - 1);
	        char afterP = ai < aLen - 1 ? sourceTitle.charAt(ai + 1) : '\0';
	        char prevR = refTitle.charAt(bi - 1);
	        char afterR = bi < bLen - 1 ? refTitle.charAt(bi + 1) : '\0';
	        // A doubled letter with one copy missing costs 1: when p repeats the previous source
	        // letter, equals r and the next letters agree, the extra source letter is skipped from
	        // the left cell, and the mirrored test skips an extra ref letter from above.
	        // 'sunnyvale' against 'sunyvale' totals 1 this way.
	        if (p == prevP && p == r && afterR == afterP) {
	        	countermiss = costOfMissingDuplicate + distance[bi ][ai - 1];
	        } else if (r == prevR && p == r && afterP == afterR) {
	        	countermiss =costOfMissingDuplicate + distance[bi - 1][ai ];
	        }


	       int missing_s=Integer.MAX_VALUE;

	       // Only the final cell looks at a trailing 's' over the other name's last letter; source
	       // 'cats' against ref 'cat' totals 1 instead of 2.
	       if(bi==bLen-1&&ai==aLen-1){
	    	   if(p=='s'&&r==sourceTitle.charAt(ai-1)){
	    		   missing_s=costOfEndS+distance[bi][ai-1];
	    	   }else if (r=='s'&&p==refTitle.charAt(bi-1)){
	    		  missing_s=costOfEndS+distance[bi-1][ai];
	    	   }
	       }


               int [] arr = new int[] {match,substitution,swapping,straight_delete,diff_insert, typo, similar,countermiss,missing_s  };

                distance[bi][ai]=minimum(arr);

            // Only cell [1][1] is multiplied, after the minimum, so a first-letter substitution
            // costs 12 while a first-letter match stays 0.
            if (bi == 1 && ai == 1) {
            		distance[bi][ai] = distance[bi][ai] *firstLetterPenalty;
                }
            }
        }
        return distance[bLen - 1][aLen - 1];
    }

  /**
   * Prints d as a grid labelled by s down the side and t across the top, each value right-aligned
   * in four places after '|'; s needs at least d.length characters and t at least d[0].length.
   */
  protected static String dumpMatrix(String s,String t,int[][]d) {
	    StringBuffer string = new StringBuffer("");
	    int s_len = d.length;
	    int t_len = d[0].length;

	    for(int s_i = 0; s_i < s_len+1; s_i++) {
	      for(int t_i = 0; t_i < t_len+1; t_i++) {

	        if(s_i == 0 && t_i == 0)
	        	string.append("\n ");

	        else if(s_i == 0)
	        	string.append("|   "+t.charAt(t_i-1));

	        else if(t_i == 0)
	        	string.append(s.charAt(s_i-1));

	        else {
	          String d_string = Integer.toString(d[s_i-1][t_i-1]);
	          int length = 4 - d_string.length();
	          string.append("|");
	          for (int k = 0; k < length; k++)
	        	  string.append(' ');
	          string.append(d_string);
	        }
	      }
	      string.append('\n');
	    }
	    return string.toString();
	  }


    /**
     * Returns the smallest value, or Integer.MIN_VALUE for null or empty input; doRankName always
     * passes nine values.
     */
    private static int minimum(int[] array) {
        if (array == null || array.length == 0) {
            return Integer.MIN_VALUE;
        }
        int min = array[0];
        for (int k = 1; k < array.length; k++) {
            if (min > array[k]) {
                min = array[k];
            }
        }
        return min;
    }

    public  float getDistance( String name1, String name2){

           // The cost, divided by the longer length and by 2, is taken from 1: 'sunnyvale' against
           // 'sunyvale' costs 1, giving about 0.944, and 'mountian' against 'mountain' gives
           // 0.9375. Nothing clamps the result, so 'a' against 'b', cost 12, gives -5.
           return 1.0f-(float) doRankName(name1, name2)/Math.max(name1.length(),name2.length())/2.0f;
    }

    public static void main(String[] argv) {

        CustomizedEditDistance ed=new CustomizedEditDistance();

        float d=	ed.getDistance("mountian", "mountain");
        System.out.println(d);

        d=ed.getDistance("sunnyvale", "sunyvale");

        System.out.println(d);
   }
}
