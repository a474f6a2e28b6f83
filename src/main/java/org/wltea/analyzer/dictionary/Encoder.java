package org.wltea.analyzer.dictionary;

/**
 * Maps chars to dense ids. Dictionary drops any word whose lower-cased first char maps to -1.
 */
public interface Encoder {
	/**
	 * get total char number of specified encoding, plus the 26 lowercase
	 * latin letters.
	 * 
	 * @return number of valid encoding IDs
	 */
	public abstract int getCharNumber();

	/**
	 * get internal encoding ID of a character, return value in the range
	 * [0-getCharNumber()) if the character is valid in the encoding, -1
	 * otherwise
	 * 
	 * @param ch character to encode
	 * @return encoding ID, or -1
	 */
	public abstract int getEncodingId(char ch);
}
