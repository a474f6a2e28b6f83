package com.fenvovel.commons.analyzers.number;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

import com.fenvovel.onboard.commons.datatypes.Language;

/** Word-to-number rules the query parser and the address analyzers rely on. */
public class Word2NumberTranslaterTest {

	private static Word2NumberTranslater of(Language language) {
		return Word2NumberTranslater.getInstance(language);
	}

	@Test
	public void englishMergesWordsAndMultipliers() {
		Word2NumberTranslater en = of(Language.ENGLISH);
		assertEquals(Arrays.asList("21", "main", "street"), en.translate("Twenty-One Main Street"));
		assertEquals(Arrays.asList("520", "oak", "ave"), en.translate("five hundred and twenty oak ave"));
		assertEquals(Arrays.asList("1200"), en.translate("one thousand two hundred"));
		assertEquals(Arrays.asList("21", "street"), en.translate("21st street"));
		assertNull("nothing to translate", en.translate("main street"));
	}

	@Test
	public void englishKeepingDoorRangeKeepsPartsApart() {
		Word2NumberTranslater en = of(Language.ENGLISH);
		assertEquals(Arrays.asList("12-14", "5", "avenue"), en.translateKeepingDoorRange("12-14 fifth avenue"));
		assertEquals(Arrays.asList("500 20", "oak"), en.translateKeepingDoorRange("five hundred and twenty oak"));
		assertEquals(Arrays.asList("500 20", "and"), en.translateKeepingDoorRange("five hundred twenty and"));
		assertNull(en.translateKeepingDoorRange("12-14 main"));
		// a language the adapter has no translator for keeps its text
		assertEquals("12-14 main", Text2NumberAdapter.numericWord2Number("12-14 main", Language.KOREAN));
	}

	@Test
	public void frenchSpanishAndChinese() {
		// a ten or hundred after thousands is added, not multiplied in
		assertEquals(Arrays.asList("2010"), of(Language.SPANISH).translate("dos mil diez"));
		assertEquals(Arrays.asList("21", "rue"), of(Language.FRENCH).translate("vingt et un rue"));
		assertEquals(Arrays.asList("2003"), of(Language.FRENCH).translate("deux mille trois"));
		// 70-99 are spelled with words below 70 and must still become one number
		assertEquals(Arrays.asList("71", "rue"), of(Language.FRENCH).translate("soixante et onze rue"));
		assertEquals(Arrays.asList("90"), of(Language.FRENCH).translate("quatre-vingt-dix"));
		assertEquals(Arrays.asList("rue", "80"), of(Language.FRENCH).translate("rue quatre vingt"));
		// a conjunction before a number word is kept, not swallowed into the number
		assertEquals(Arrays.asList("pierre", "et", "2"), of(Language.FRENCH).translate("pierre et deux"));
		assertEquals(Arrays.asList("calle", "21"), of(Language.SPANISH).translate("calle veinte y uno"));
		// so is one after a number word when no number follows it
		assertEquals(Arrays.asList("5", "y", "perros"), of(Language.SPANISH).translate("cinco y perros"));
		assertEquals(Arrays.asList("105", "号"), of(Language.CHINESE).translate("一百零五号"));
		assertEquals(Arrays.asList("21", "号"), of(Language.CHINESE).translate("二十一号"));
		// two numbers too long to join into one long stay apart
		assertEquals(Arrays.asList("21", "号", "13812345678", "13912345678"),
				of(Language.CHINESE).translate("二十一号 13812345678 13912345678"));
	}
}
