/*
 * Maps a character to a dense integer ID from its two-byte BIG5 encoding, with lowercase a–z
 * placed after the 5495 BIG5 IDs. Characters that do not encode to two bytes, or whose first byte
 * falls outside the accepted range, get -1.
 */
package org.wltea.analyzer.dictionary;

import java.io.UnsupportedEncodingException;

public class BIG5Encoder implements Encoder {
	private static final int BIG5_CHAR_NUM = 5495;

	@Override
	public int getCharNumber() {
		return BIG5_CHAR_NUM + 26;
	}

	@Override
	public int getEncodingId(char ch) {
		try {
			if ((ch < 'a' || ch > 'z')) {
				byte[] bytes = Character.toString(ch).getBytes("BIG5");
				if (bytes.length != 2) {
					return -1;
				}

				int highIndex = (bytes[0] & 0xff) - 0xa4;
				if (highIndex < 0 || highIndex >= 35) {
					return -1;
				}

				int lowIndex;

				if ((bytes[1] & 0xff) <= 0x7e) {
					lowIndex = (bytes[1] & 0xff) - 0x40;
				} else {
					// Second bytes above 0x7e continue after the lower block. For example, bytes
					// 0xA5 0xA1 give highIndex 1 and lowIndex 63, so the ID is 1*157+63 = 220.
					lowIndex = (bytes[1] & 0xff) - 0xa1 + 63;
				}

				return highIndex * 157 + lowIndex;
			} else {
				return BIG5_CHAR_NUM + (ch - 'a');
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
