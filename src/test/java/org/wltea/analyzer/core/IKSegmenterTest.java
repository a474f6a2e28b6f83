/*
 * Segments one Chinese phrase in smart mode and in finest mode, and also checks full-width input
 * and a disabled dictionary word. A helper prints each lexeme as text@begin.
 */
package org.wltea.analyzer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.junit.BeforeClass;
import org.junit.Test;
import org.wltea.analyzer.config.Configuration;
import org.wltea.analyzer.dictionary.Dictionary;
import org.wltea.analyzer.dictionary.IKLanguage;

/** IK segmentation of short Chinese texts with a dictionary loaded the way the program loads it. */
public class IKSegmenterTest {

	/**
	 * The dictionary is loaded once for the whole class from the test properties file.
	 */
	@BeforeClass
	public static void loadDictionary() {
		// main: 北京 北京市 朝阳 朝阳区 路口 中华人民共和国, "#中华" disabled; quantifiers: 个 条
		Dictionary.initial(new Configuration("ik-test/IKAnalyzer.properties"), IKLanguage.CHI);
	}

	private static String segment(String text, boolean smart) throws Exception {
		IKSegmenter segmenter = new IKSegmenter(new StringReader(text), Dictionary.getInstance(), smart, true);
		StringBuilder sb = new StringBuilder();
		for (Lexeme l = segmenter.next(); l != null; l = segmenter.next()) {
			sb.append(l.getLexemeText()).append('@').append(l.getBeginPosition()).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void smartModeKeepsTheLongestReading() throws Exception {
		// Smart mode takes 北京市 over 北京 and 朝阳区 over 朝阳, and it joins the numeral 三 with the
		// quantifier 个.
		assertEquals("北京市@0 朝阳区@3 三个@6 路口@8", segment("北京市朝阳区三个路口", true));
	}

	@Test
	public void finestModeKeepsEveryWord() throws Exception {
		String all = segment("北京市朝阳区三个路口", false);
		assertTrue(all, all.contains("北京@0") && all.contains("北京市@0") && all.contains("朝阳@3") && all.contains("三个@6"));
	}

	@Test
	public void fullWidthLettersAndDisabledWords() throws Exception {
		// ＡＢＣ123 comes back lowercased as abc123 at offset 7, right after the seven characters
		// before it. Because 中华 is disabled, on its own it splits into single characters.
		assertEquals("中华人民共和国@0 abc123@7", segment("中华人民共和国ＡＢＣ123", true));
		assertEquals("中@0 华@1", segment("中华", true));
	}
}
