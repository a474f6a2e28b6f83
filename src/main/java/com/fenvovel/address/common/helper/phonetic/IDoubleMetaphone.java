package com.fenvovel.address.common.helper.phonetic;

/**
 * <p>
 * Encodes a string into double metaphone keys.
 * </p>
 */
public interface IDoubleMetaphone {

	/**
	 * Empty key array.
	 */
	public final String[] EMPTY_KEYS = new String[0];

	/**
	 * generates the phonetic keys
	 *
	 * @param value
	 *            text string to generate keys from
	 * @return array of generated keys
	 */
	String[] generateKeys(String value);

	/**
	 * Generates a single phonetic key.
	 *
	 * @param value
	 *            String to encode.
	 * @return The DoubleMetaphone value as a String
	 */
	String generateKey(final String value);

}
