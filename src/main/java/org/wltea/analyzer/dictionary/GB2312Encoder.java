package org.wltea.analyzer.dictionary;

import java.io.UnsupportedEncodingException;

/**
 * Maps a character to a dense integer ID from its two-byte GB2312 encoding, with lowercase a–z
 * placed after the 8178 GB2312 IDs.
 */
public class GB2312Encoder implements Encoder {
	private static final int GB2312_CHAR_NUM = 8178;

	@Override
	public int getCharNumber() {
		return GB2312_CHAR_NUM + 26;
	}

	@Override
	public int getEncodingId(char ch) {
		try {
			if ((ch < 'a' || ch > 'z')) {
				byte[] bytes = Character.toString(ch).getBytes("GB2312");
				if (bytes.length != 2) {
					return -1;
				}

				int highIndex = (bytes[0] & 0xff) - 0xa1;
				int lowIndex = (bytes[1] & 0xff) - 0xa1;

				// For example, bytes 0xB0 0xA1 give highIndex 15 and lowIndex 0, so the ID is
				// 15*94 = 1410.
				return highIndex * 94 + lowIndex;
			} else {
				return GB2312_CHAR_NUM + (ch - 'a');
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
