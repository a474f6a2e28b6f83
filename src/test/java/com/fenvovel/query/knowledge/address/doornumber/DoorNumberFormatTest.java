/*
 * Checks which DoorNumberFormat DoorNumberFormat.parse picks for doors mixing digits and letters.
 */
package com.fenvovel.query.knowledge.address.doornumber;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DoorNumberFormatTest {

	@Test
	public void directionLetterDoorsGetTheirOwnFormat() {
		// A direction letter N, E, S or W gives its own format, with or without leading digits; M
		// gives Alphanumeric1; a leading C gives Block.
		assertEquals(DoorNumberFormat.AlphanumericN, DoorNumberFormat.parse("12N123"));
		assertEquals(DoorNumberFormat.AlphanumericE, DoorNumberFormat.parse("12E123"));
		assertEquals(DoorNumberFormat.AlphanumericS, DoorNumberFormat.parse("S123"));
		assertEquals(DoorNumberFormat.AlphanumericW, DoorNumberFormat.parse("1W123"));
		assertEquals(DoorNumberFormat.Alphanumeric1, DoorNumberFormat.parse("2M89"));
		assertEquals(DoorNumberFormat.Block, DoorNumberFormat.parse("C13544"));
	}
}
