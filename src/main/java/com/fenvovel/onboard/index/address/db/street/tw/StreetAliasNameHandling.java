package com.fenvovel.onboard.index.address.db.street.tw;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.factory.StandardizerManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class StreetAliasNameHandling {
	private static Pattern STREET_WAVE_NUMBER = Pattern
			.compile("^([\u4e00-\u9fa5]+)(\\u007e)(\\d+)?");

	private static Pattern STREET_WORD = Pattern
			.compile("^(.+)(\u6bb5)$");

	/**
	 * Same prefix and separator, but the optional tail is one of eight listed single characters
	 * instead of digits.
	 */
	private static Pattern STREET_WAVE_DIRECTION_NUMBER = Pattern
			.compile("^([\u4e00-\u9fa5]+)(\\u007e)(\u4e1c|\u5357|\u897f|\u5317|\u4e0a|\u4e0b|\u524d|\u540e)?");

	public static List<String> getAliasExactName(String streetName) {
		Set<String> exactNameArrs = new HashSet<String>();
		Street streetObj = StandardizerManager
				.getInstance()
				.getStandardizer(ACCountry.TAIWAN, ACLanguage.CHOLON)
				.standardizeStreet(streetName);
		String streetBody = streetObj.getBody();
		String streetDirection = streetObj.getSuffixDirection();
		String streetType = streetObj.getSuffixStreetType();
		Matcher streetWaveNumMathcer = STREET_WAVE_NUMBER.matcher(streetBody);
		if (null != streetWaveNumMathcer) {
			if (streetWaveNumMathcer.matches()) {
				Matcher streetWordMatcher = STREET_WORD.matcher(streetName);
				if (null != streetWordMatcher) {
					if (streetWordMatcher.matches()) {
						streetBody = streetWaveNumMathcer.group(1);
						StringBuffer buffer1 = new StringBuffer(streetBody);
						buffer1.append(streetType);
						StringBuffer buffer2 = new StringBuffer(streetBody);
						buffer2.append(streetDirection).append(streetType);
						exactNameArrs.add(buffer1.toString());
						exactNameArrs.add(buffer2.toString());
					}
				}
			}

		}

		if (StringUtils.isNotEmpty(streetName)
				&& streetName.endsWith("\u4ea4\u6d41\u9053")) {
			// streetBody is the cut body if the first rule applied, otherwise the standardized
			// body unchanged.
			if (StringUtils.isNotEmpty(streetObj.getOrdinalType())) {
				StringBuffer buffer1 = new StringBuffer(streetBody);
				buffer1.append(streetType);
				exactNameArrs.add(buffer1.toString());
			}
		}

		return new ArrayList<>(exactNameArrs);
	}

	public static String getSpecialExactStreetBody(String streetBody,
			String streetName) {
		Matcher streetWordMatcher = STREET_WORD.matcher(streetName);
		String streetExactName = "";
		if (null != streetWordMatcher) {
			if (streetWordMatcher.matches()) {
				Matcher streetWaveNumMathcer = STREET_WAVE_NUMBER
						.matcher(streetBody);
				Matcher streetWaveDirMatcher;
				if (streetWaveNumMathcer.matches()) {
					streetExactName = streetWaveNumMathcer.group(1);
				} else if ((streetWaveDirMatcher = STREET_WAVE_DIRECTION_NUMBER
						.matcher(streetBody)).matches()) {
					streetExactName = streetWaveDirMatcher.group(1);
				}
			}
		}

		return streetExactName;
	}
}
