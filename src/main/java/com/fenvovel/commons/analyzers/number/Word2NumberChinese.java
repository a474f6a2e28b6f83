/*
 * Turns Chinese numeral characters in a token list into Arabic numbers for the
 * Word2NumberTranslater pipeline. Text is first split so that each CJK ideograph becomes its own
 * token, while runs of other non-kana characters go to the parent tokenizer.
 * word2NumberTranslating then copies non-numeric tokens through and hands each run of numeric
 * tokens to findMaxNumber. That method folds the run into one value using the 十/百/千 multipliers
 * and concatIntegers. It emits a new number whenever the run ends or joining would overflow a
 * long.
 */
package com.fenvovel.commons.analyzers.number;

import com.fenvovel.search.commons.logging.SLog;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

public class Word2NumberChinese extends Word2NumberTranslater{

	/**
	 * Maps each ordinary, formal and Roman-numeral form to its digit string; 十, 百 and 千 and their
	 * formal forms map to 10, 100 and 1000.
	 */
	protected static Hashtable<String, String> word2Number = null;
	static {

		word2Number = new Hashtable<String, String>();
		
		word2Number.put("零", "0");
		word2Number.put("〇", "0");
		
		word2Number.put("一", "1");
		word2Number.put("壹", "1");
		word2Number.put("Ⅰ", "1");

		word2Number.put("二", "2");
		word2Number.put("贰", "2");
		word2Number.put("Ⅱ", "2");

		word2Number.put("三", "3");
		word2Number.put("叁", "3");
		word2Number.put("Ⅲ", "3");

		word2Number.put("四", "4");
		word2Number.put("肆", "4");
		word2Number.put("Ⅳ", "4");

		word2Number.put("五", "5");
		word2Number.put("伍", "5");
		word2Number.put("Ⅴ", "5");

		word2Number.put("六", "6");
		word2Number.put("陆", "6");
		word2Number.put("Ⅵ", "6");

		word2Number.put("七", "7");
		word2Number.put("柒", "7");
		word2Number.put("Ⅶ", "7");

		word2Number.put("八", "8");
		word2Number.put("捌", "8");
		word2Number.put("Ⅷ", "8");

		word2Number.put("九", "9");
		word2Number.put("玖", "9");
		word2Number.put("Ⅸ", "9");

		word2Number.put("十", "10");
		word2Number.put("拾", "10");
		word2Number.put("Ⅹ", "10");

		word2Number.put("百", "100");
		word2Number.put("佰", "100");

		word2Number.put("千", "1000");
		word2Number.put("仟", "1000");
	}
	
	/**
	 * Returns the index of the first character that is not an ASCII digit, or length when every
	 * character is a digit.
	 */
	private static int scanDigitBorder(String s, int length) {
		for (int t = 0; t < length; t++) {
			if (s.charAt(t) < '0' || s.charAt(t) > '9') {
				return t;
			}
		}
		return length;
	}

	/**
	 * True only for a non-empty string made wholly of digits that fits in a long.
	 */
	private static boolean isInteger(String s) {
		int length = s.length();

		int digitBorder = scanDigitBorder(s, length);

		if (digitBorder == 0) {
			return false;
		} else if (digitBorder == length) {
			try {
				Long.parseLong(s);
			} catch (NumberFormatException e) {
				return false; // too long for a long
			}
			return true;
		} else {
			return false;
		}
	}
	
	

	
	/**
	 * Plain digit strings pass through unchanged; other text gives its table value, or null when
	 * it is not a numeral.
	 */
	private String translateNumericTerm(String text){
		
		if(text == null)
		{
			return null;
		}
		if(isInteger(text) )
		{
			return text;
		}
		return word2Number.get(text);
	}
	
	/**
	 * A left of -1 means no earlier value, so right is returned alone; otherwise the digits are
	 * joined, e.g. 12 and 3 give 123. A result too large for a long is logged and gives -1.
	 */
	private long strictConcatIntegers( long left, long right ){


		long number = 0;

		String strNumber = null;

		Long.toString(left).concat(Long.toString(right));

		if (left != -1 ){
			strNumber = Long.toString(left).concat(Long.toString(right));
		}else{
			strNumber = Long.toString(right);
		}

		try {
			number = Long.parseLong(strNumber);
		} catch (NumberFormatException e) {
			SLog.logger.error("NumberFormatException in " +
					"com.fenvovel.commons.analyzers.number.Word2NumberChinese.strictConcatIntegers: " +
					e.getMessage());
			number = -1;
		}

		return number;
	}
	
	// adds right to left when left's trailing zeros cover right's digits, otherwise concatenates the digits
	private long concatIntegers( long left, long right )
	{

		long numberResult = 0;
		// This branch also takes left = -1, the no-value marker; otherwise digits are joined, e.g.
		// 1 then 2 gives 12.
		if ( left <= right )
		{
			numberResult = strictConcatIntegers( left, right );
		}
		else
		{
			String szLeft = Long.toString(left);
			String szRight = Long.toString(right);

			int len = szRight.length();
			int startPos = szLeft.length() - len  ;
			if ( startPos <= 0 ){
				startPos = 0;
			}

			boolean isAllZero = true;
			// Checks whether the last szRight.length() digits of left are all zeros: 300 and 5
			// give 300 + 5 = 305, while 31 and 5 fail the check and are joined to 315.
			for (int j = szLeft.length(); j > startPos; j--)
			{
				if ( szLeft.charAt( j -1 ) != '0')
				{
					isAllZero = false;
					break;
				}
			}
			if (isAllZero )
			{
				numberResult = left + right ;
			}
			else
			{
				numberResult = strictConcatIntegers( left, right );
			}
		}

		return numberResult;
	}

	/**
	 * Parses only the leading digits, so "12a" gives 12; text with no leading digit fails to
	 * parse, is printed, and yields 0.
	 */
	private long string2Int(String szText)
	{
		long nValue = 0;
		try
		{
			for (int i = 0; i < szText.length(); i++)
			{
				char ncurr = szText.charAt(i);
				if ( ncurr < '0' || ncurr > '9')
				{
					szText = szText.substring(0, i );
					break;
				}
			}

			nValue = Long.parseLong(szText);

		} catch (NumberFormatException nfe)
		{
			nfe.printStackTrace();
		}

		return nValue;
	}
	private int findMaxNumber(ArrayList<String> words, int index,
			ArrayList<String> NumberTranslatedWords) {
		// -1 marks that no value has been accumulated yet.
		long baseNumber = -1;
		
		long nextNumber = 0;
		int size = words.size();

		int i ;
		for (i = index; i < size; i++) {
			String nextString = words.get(i);
			String nextTransString = translateNumericTerm(nextString);
			// A non-numeral ends the run: the value so far is emitted and i is returned so the
			// caller copies this token through.
			if (nextTransString == null) {
				NumberTranslatedWords.add(Long.toString(baseNumber));
				baseNumber = -1;
				return i;
			}
			nextNumber = string2Int(nextTransString);

			// The last token can have no multiplier after it, so it is folded in directly and the
			// index past the end is returned.
			if (i == size - 1) {
				 long concatNumber = concatIntegers(baseNumber, nextNumber
						);
				if (concatNumber < 0) {
					NumberTranslatedWords.add(Long.toString(baseNumber));
					concatNumber = nextNumber;
				}
				NumberTranslatedWords.add(Long.toString(concatNumber));
				baseNumber = -1;
				return ++i;
			}

			String nextNextString = words.get(i + 1);
			// A following 千, 百 or 十 (or its formal form) scales this digit and is consumed, e.g. 三
			// 百 gives 300.
			if (nextNextString.equalsIgnoreCase("千")
					|| nextNextString.equalsIgnoreCase("仟")) {
				nextNumber = nextNumber * 1000;
				i++;
			} else if (nextNextString.equalsIgnoreCase("百")
					|| nextNextString.equalsIgnoreCase("佰")) {
				nextNumber = nextNumber * 100;
				i++;
			} else if (nextNextString.equalsIgnoreCase("十")
					|| nextNextString.equalsIgnoreCase("拾")) {
				nextNumber = nextNumber * 10;
				i++;
			}
			if (baseNumber == -1) {
				baseNumber = nextNumber;
			} else {
				// Example: 三 百 五 first accumulates 300, then concatIntegers(300, 5) gives 305.
				long concatNumber = concatIntegers(baseNumber, nextNumber);
				// On overflow, the value so far is emitted and the new digit starts a fresh
				// number.
				if (concatNumber < 0) {
					NumberTranslatedWords.add(Long.toString(baseNumber));
					concatNumber = nextNumber;
				}
				baseNumber = concatNumber;
			}
		}
		// Reached when a multiplier was the last token, e.g. 三 百 ends here and emits 300.
		if (baseNumber >= 0) {
			NumberTranslatedWords.add(Long.toString(baseNumber));
			baseNumber = -1;
		}
		return i;
	}

	@Override
	protected ArrayList<String> word2NumberTranslating(ArrayList<String> words, boolean isKeepingDoorRange)
	{		
		
		ArrayList<String> NumberTranslatedWords = new ArrayList<String>();
		String transWordString = null;
		
		
		int i = 0;
		int size = words.size();
		while(i < size){
			transWordString = translateNumericTerm(words.get(i));
			if (transWordString == null)
			{
				NumberTranslatedWords.add(words.get(i));
				i++;
			}
			else
			{
				// findMaxNumber emits the numbers itself and returns the index of the first token
				// it did not consume.
				i = findMaxNumber(words, i, NumberTranslatedWords);
				if(i >= size)
					break;
			}
		}
		return NumberTranslatedWords;
	}

	@Override
	protected Tokenizer stringTokenizing(String text) {
		StringReader input = new StringReader(text);
		return new StandardTokenizer(Version.LUCENE_45, input);
	}
	
	@Override
	public ArrayList<String> tokenize(String text) {
		ArrayList<String> rstList = new ArrayList<String>(text.length());
		// i is pre-incremented at the top, so each pass reads the character after the last one
		// handled.
		for (int i =-1, pre=-1;i + 1<text.length();) {
			int cp = text.codePointAt(++i);
			// Each ideograph becomes its own token; kana characters match neither branch and are
			// dropped.
			if (isIdeographs(cp)) {
				rstList.add(text.substring(i, i+1));
			} else if (!isKana(cp)) {
				// latin characters, etc
				pre = i;
				// Collects the run up to the next ideograph or kana; the i-- afterwards leaves i
				// on the run's last character, so the outer ++i lands on the character that
				// stopped it.
				do {
					i++;
					if (i<text.length()) {
						cp = text.codePointAt(i);
					}
				} while (i<text.length() && (!(isIdeographs(cp) || isKana(cp))));
				// sent the luceneTokenizer
				rstList.addAll(super.tokenize(text.substring(pre, i--).trim()));
			}
		}
		return rstList;
	}
	
	// TODO: 1. whole unicode table on character ranges; 2. IdeographicDescriptionCharacter;
	private static boolean isIdeographs(int cp) {
		return (cp>=0x4E00 && cp<=0x9FFF) // CJK
				|| (0x3400 <= cp && cp <= 0x4DBF) // CJK Extension A
				|| (0xE000 <= cp && cp <= 0xF8FF) //  private use area
				;
	}
	private static boolean isKana(int cp) {
		return (0x3040 <= cp && cp <= 0x309F) // hiragana
				|| (0x30A0 <= cp && cp <= 0x30FF) // katakana
				;
	}
}
