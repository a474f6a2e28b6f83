/*
 * Packs a set of Tag values into an int bitmask with one bit per tag at its ordinal, built with
 * append and tested with isTag.
 */
package com.fenvovel.onboard.commons.utils;

public class AddressNameAttribute {
	private int maskValue = 0;
	public static enum Tag {
		ON, AN,
		RN, ABBR, 
		PA, VK_9,
		KA, 
		KD, TN, 
		SYNO;
		
		/**
		 * Matches names case-insensitively and returns null for an unknown name.
		 */
		public static Tag parse(String t) {
			for (Tag tt:Tag.values()) {
				if (tt.toString().equalsIgnoreCase(t)) {
					return tt;
				}
			}
			return null;
		}
	}

	public static int getMaskValue(Tag t) {
		// RN has ordinal 2 and so mask 4; reordering the enum changes the bit of every stored
		// mask.
		return 1 << t.ordinal();
	}
	
	public static boolean isTag(int mask, Tag t) {
		return 0 != (mask & getMaskValue(t));
	}

	public AddressNameAttribute append(Tag t) {
		maskValue = maskValue | getMaskValue(t);
		return this;
	}
	
	public int value() {
		return maskValue;
	}
}
