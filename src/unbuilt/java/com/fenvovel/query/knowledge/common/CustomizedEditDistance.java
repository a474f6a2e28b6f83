/*
 * Scores how close an input word is to a reference word with a weighted edit distance tuned for
 * typos. doRankName fills a dynamic-programming table where each cell takes the cheapest of match,
 * substitution, transposition, deletion and several discounted cases: similar-sounding letters, an
 * extra doubled letter and a trailing s. Any cost at the first letter pair is multiplied by a
 * penalty. getDistance turns that cost into a similarity score, while the keyboard-neighbour
 * helpers and dumpMatrix work separately from the same static tables.
 */
package com.fenvovel.query.knowledge.common;

import org.apache.commons.lang.CharUtils;

public class CustomizedEditDistance {
	
	/***
	 * Fat finger map: keyboard neighbours of each letter 'a'..'z'
	 */
	private static char[][] fatFingerMap = {
		{'z','x','s','w','q'},
		{'v','f','g','h','n'},
		{'x','s','d','f','v'},
		{'s','x','c','v','f','r','e','w'},
		{'w','s','d','f','r'},
		{'d','e','r','t','g','b','v','c'},
		{'r','f','v','b','n','h','y','t'},
		{'t','g','b','n','m','j','u','y'},
		{'u','j','k','l','o'},
		{'y','h','n','m',',','k','i','u'},
		{'u','j','m',',','.','l','o','i'},
		{'i','k',',','.','/',';','p','o'},
		{'n','h','j','k',','},
		{'b','g','h','j','m'},
		{'i','k','l',';','p'},
		{'o','l', ';', '\'', '['},
		{'w', 's', 'a'},
		{'e', 'd', 'f','g','t'},
		{'q', 'a', 'z', 'x', 'c', 'd', 'e', 'w'},
		{'r','f','g','h','y'},
		{'y','h','j','k','i'},
		{'c','d','f','g','b'},
		{'q','a','s','d','e'},
		{'z','a','s','d','c'},
		{'t','g','h','j','u'},
		{'a','s','x'}};
	
	/**
	 * Indexed the same way: an input letter costs costOfSimlarPronounce instead of a substitution
	 * when the reference letter equals its entry, e.g. input 'q' or input 'c' against reference
	 * 'k'.
	 */
	private static char[] similarPronounce = {'a','b','k','d','e','f','g','h','i','j','c','l','m','n','o','p','k','r','z','t','u','v','w','x','y','z'};
	
	/**
	 * Multiplies the cost of the first cell and of the first step along each table edge, so a
	 * wrong first letter weighs six times a wrong later one.
	 */
	private static int firstLetterPenalty = 6;	
    private static int costOfDeletingSourceCharacter = 2;
    private static int costOfDeletingRefCharacter = 1;
    private static int costOfSubstitutingLetters = 2;
    private static int costOfSwappingLetters = 1;
    private static int costOfFatFingerChar = 1;
    private static int costOfSimlarPronounce = 1;
    private static int costOfMissingDuplicate = 1;
    private static int costOfEndS = 1;
	
	
	//Detects fat finger charactors. Ex: tart<->gart, fishing <-> fushing 
	private static boolean detectFatFingerChar(char ch1, char ch2){
		ch1 = Character.toLowerCase(ch1);  //Just ignore upper issue.
		ch2 = Character.toLowerCase(ch2);
		if(CharUtils.isAsciiAlphaLower(ch1) && CharUtils.isAsciiAlphaLower(ch2)){ //Only calc lower case charactors
			// Subtracting 97 ('a') maps the lowercase letter to its row of neighbours.
			char[] choices = fatFingerMap[(int) ch1 - 97];
			for(char ch : choices){
				if(ch == ch2){
					return true;
				}
			}
		}
		return false;
	}
	
	private static boolean hasFatFingerError(String inputToken, int inputNum, String holderToken, int holderNum){
		// Both tokens need at least three characters because the context checks read up to two
		// positions beside the compared character.
		if(inputToken.length() < 3 || holderToken.length() < 3){
			return false;
		}
		// The compared characters count as a slip only if their surroundings agree: one character
		// on each side for interior positions, the two before near the end, the two after at
		// position 0; the pair itself is then checked against the keyboard map.
		if(inputNum >= 1 && holderNum >= 1){
			if(inputNum <= inputToken.length() - 2 && holderNum <= holderToken.length() - 2){
				if(inputToken.charAt(inputNum - 1) == holderToken.charAt(holderNum - 1)
						&& inputToken.charAt(inputNum + 1) == holderToken.charAt(holderNum + 1)){
					return detectFatFingerChar(inputToken.charAt(inputNum), holderToken.charAt(holderNum));
				}
			}else{
				if(inputToken.charAt(inputNum - 1) == holderToken.charAt(holderNum - 1)
						&& inputToken.charAt(inputNum - 2) == holderToken.charAt(holderNum - 2)){
					return detectFatFingerChar(inputToken.charAt(inputNum), holderToken.charAt(holderNum));
				}				
			}
		}else{
			if(inputToken.charAt(inputNum + 2) == holderToken.charAt(holderNum + 2)
					&& inputToken.charAt(inputNum + 1) == holderToken.charAt(holderNum + 1)){
				return detectFatFingerChar(inputToken.charAt(inputNum), holderToken.charAt(holderNum));
			}			
		}
		
		return false;
	}
	
	/** 
	 * Rank name for auto-correct. Returns the weighted edit cost; lower means closer.
	 * Positions in the padded strings start from 1.
	 */
	public int doRankName(String input, String holder){
		
		// Comparison is case-insensitive; both words must be non-empty, since row 1 and column 1
		// are written unconditionally below.
		input = new String(input).toLowerCase();
		holder = new String(holder).toLowerCase();
		int numColumns = input.length() + 1;
		int numRows = holder.length() + 1;
		
		int[][] dump_arr = new int[numRows][numColumns];
		dump_arr[0][0] = 0;
		
		// Column 0 holds the cost of reference characters with no input: 12 for the first (2 times
		// 6) and 2 more for each further one; row 0 does the same for input characters at 6, then
		// 1 each.
		dump_arr[1][0] = costOfDeletingSourceCharacter * firstLetterPenalty;
		for(int i = 2; i != numRows; i ++){
			dump_arr[i][0] = costOfDeletingSourceCharacter + dump_arr[i - 1][0];
		}
		
		dump_arr[0][1] = costOfDeletingRefCharacter * firstLetterPenalty;
		for(int j = 2; j != numColumns; j ++){
			dump_arr[0][j] = costOfDeletingRefCharacter + dump_arr[0][j - 1];
		}
		
		// Padding with a space lines up position i of each string with row i and column j of the
		// table.
		input = " " + input;
		holder = " " + holder;
		
		int x = 0, y = 0, z = 0;
		int heavyPenalty = 1 + numRows / 10;
		for (int i = 1; i != numRows; i++) {
			char r_ch = holder.charAt(i);
			for (int j = 1; j != numColumns; j++) {
				char in_ch = input.charAt(j);
				x = Integer.MAX_VALUE;
				y = Integer.MAX_VALUE;
				z = Integer.MAX_VALUE;		
				
				// Match and substitution exclude each other, and a candidate that does not apply
				// stays Integer.MAX_VALUE; that sentinel is never added to and the deletion costs
				// are always finite, so the minimum is always a real cost.
				x = (in_ch == r_ch ?	dump_arr[i - 1][j - 1] : Integer.MAX_VALUE);
				
				y = costOfSubstitutingLetters	+ dump_arr[i - 1][j - 1];
				y = (in_ch  != r_ch ? y : Integer.MAX_VALUE);
	
				z = Integer.MAX_VALUE;
				// Two adjacent letters in swapped order cost 1 from two cells back diagonally,
				// e.g. the 'ia' in mountian against the 'ai' in mountain.
				boolean swap_error = (i != 1 && j != 1)
						&& ((in_ch == holder.charAt(i - 1)) && (input.charAt(j - 1) == r_ch));
				if (swap_error) {
					z = costOfSwappingLetters + dump_arr[i - 2][j - 2];
				}
				// Check deletion of source character
				int del_s_cost = costOfDeletingSourceCharacter	+ dump_arr[i][j - 1];
				// Deletion of space is super trivial!
				if(in_ch == ' '){
					// An extra space in the input costs 1 instead of 2, so "sunny vale" against
					// "sunnyvale" costs 1.
					del_s_cost = 1 + dump_arr[i][j - 1];
				}
	
				//Check deletion of reference character
				int del_r_cost = costOfDeletingRefCharacter	+ dump_arr[i - 1][j];
				// Deletion of space is super trivial!
				if(r_ch == ' '){
					del_r_cost =  1 + dump_arr[i - 1][j];
				}
				
				int ssc = Integer.MAX_VALUE;
			
				int ssp = Integer.MAX_VALUE;
				//Check similar pronounce
				if(CharUtils.isAsciiAlphaLower(in_ch)){
					if(similarPronounce[(int) in_ch - 97] == r_ch){
						ssp = costOfSimlarPronounce + dump_arr[i - 1][j - 1];
					}
				}
				
				//Check missing duplicated.
				int mdp = Integer.MAX_VALUE;
				char pre_s_ch = input.charAt(j - 1);
				char next_s_ch = j < numColumns - 1 ? input.charAt(j + 1) : 0;
				char pre_r_ch = holder.charAt(i - 1);
				char next_r_ch = i < numRows - 1 ? holder.charAt(i + 1) : 0;
				// An input letter that repeats both the previous input letter and the reference
				// letter, with the following characters agreeing, is skipped for 1 instead of 2:
				// in sunnyvale against sunyvale the second n costs 1 and the whole pair scores 1.
				if(in_ch == pre_s_ch  && in_ch == r_ch && next_r_ch == next_s_ch){
					mdp = costOfMissingDuplicate + dump_arr[i][j - 1]; //Less delete source weight	
				}else{
					if(r_ch == pre_r_ch && in_ch == r_ch && next_s_ch == next_r_ch){
						mdp = costOfMissingDuplicate + dump_arr[i - 1][j]; //Less delete reference weight	
					}
				}
	
				//Check Hamburg and Hamburgs.
				int ce_s = Integer.MAX_VALUE;
				// Only at the last cell: a trailing s present in one word but not the other costs
				// 1, as in hamburgs against hamburg.
				if(i == numRows - 1 && j == numColumns - 1){
					if(in_ch == 's' && r_ch == input.charAt(j -1)){
						ce_s = costOfEndS +	dump_arr[i][j - 1];
					}else if(r_ch == 's' && in_ch == holder.charAt(i - 1)){
						ce_s = costOfEndS +	dump_arr[i - 1][j];
					}
				}
				
				// choose minimum of all candidates
				dump_arr[i][j] = minimum(new int[] { x,   //match 
						y, //replace
						z, //swap
						del_s_cost, //delete source
						del_r_cost, //delete reference
						ssc,
						ssp, //similar pronounce
						mdp, //missing duplicated
						ce_s}
						);
				//Special case the first character
				if(i == 1 && j == 1){
					dump_arr[i][j] = dump_arr[i][j] * firstLetterPenalty;
				}
			}
		}
		return dump_arr[numRows - 1][numColumns - 1];
	}
	
	/**
	 * Prints the table with s labelling the rows and t the columns, each cell right-aligned in
	 * four places after a bar; s must have at least arr.length characters and t at least
	 * arr[0].length.
	 */
	protected static String dumpMatrix(String s, String t, int[][] arr){
		StringBuffer buf = new StringBuffer("");
		int xLength = arr.length;
		int yLength = arr[0].length;
		for(int i = 0; i < xLength + 1; i++){
			for(int j = 0; j < yLength + 1; j++){
				if(i == 0 && j == 0){
					buf.append("\n ");
				}else if(i == 0){
					buf.append("|   ");
					buf.append(t.charAt(j - 1));
				}else if(j == 0){
					buf.append(s.charAt(i - 1));
				}else{
					String num = Integer.toString(arr[i - 1][j - 1]);
					int padding = 4 - num.length();
					buf.append("|");
					for(int p = 0; p < padding; p++){
						buf.append(' ');
					}
					buf.append(num);
				}
			}
			buf.append('\n');
		}
		return buf.toString();
	}
	
	
    /*
     * Finds minimum integer in a list of integers.
     */
	private static int minimum(int[] a) {
		// An empty or null array yields Integer.MIN_VALUE; doRankName always passes nine values.
		if(a == null || a.length == 0){
			return Integer.MIN_VALUE;
		}
		
		int min = a[0];
		for (int i = 1; i < a.length; i++) {
			if (min > a[i]) {
				min = a[i];
			}
		}
		return min;
	}
	
	
	public float getDistance(String s1, String s2){
		// Divides the cost by the longer original length and by 2, then subtracts from 1: mountian
		// against mountain costs 1, giving 1 - 1/8/2 = 0.9375. The result is not bounded below by
		// 0; "a" against "b" costs 12, giving -5.
		return 1 - ((float)doRankName(s1, s2) / (float)Math.max(s1.length(), s2.length()) / 2f);
	}

	public static void main(String[] args){
		// Prints 0.9375 for the swapped pair and about 0.944 for the doubled n (cost 1 over length
		// 9, halved).
		CustomizedEditDistance ed = new CustomizedEditDistance();
		float score = ed.getDistance("mountian", "mountain");
		System.out.println(score);
		
		score = ed.getDistance("sunnyvale", "sunyvale");
		System.out.println(score);
	}
}
