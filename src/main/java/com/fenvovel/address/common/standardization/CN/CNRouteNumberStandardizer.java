/*
 * Parses Chinese route numbers: a letter and digits, optionally followed by Chinese text and a
 * street suffix. generateStreetPatterns builds two regexes from the repository's street suffix
 * aliases and writes them to a directory. initialize reads them back by the same names, so
 * generation must already have written to the directory passed as knowledgeDir. standardize
 * normalizes punctuation and spacing, standardizeNumeric matches the patterns, and
 * constructRouteNumberStreet maps each part to its root form before building the Street.
 */
package com.fenvovel.address.common.standardization.CN;

import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.address.common.standardization.ComponentStandardizer;
import com.fenvovel.address.common.util.PatternUtil;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class CNRouteNumberStandardizer extends ComponentStandardizer {

	public Pattern BODY_SUFFIX;
	private Pattern BODY_OTHER_SUFFIX;

	/**
	 * Matches a letter, one or two digits, a direction letter and an optional digit, such as
	 * g15n2. The alternative below matches a letter followed by one to four digits, such as g1501.
	 */
	public String HIGHWAY_BODY_ALPHA = "[a-z]\\d{1,2}[e|s|w|n]\\d{0,1}";
	public String HIGHWAY_BODY_ALPHA_DIGIT = "[a-z]\\d{1,4}";
	public String HIGHWAY_BODY = "(" + HIGHWAY_BODY_ALPHA + "|"
			+ HIGHWAY_BODY_ALPHA_DIGIT + ")";

	/**
	 * Uses knowledgeRepository, so the repository must already be set.
	 */
	public void generateStreetPatterns(String saveDir) {
		String pSuffix = "()";
		if (!CollectionUtils.isEmpty(knowledgeRepository.getStreetSuffixList())) {
			pSuffix = this.createPatternFromAliasContainers(knowledgeRepository
					.getStreetSuffixList());
		}

		// In BODY_SUFFIX, group 1 is the body, group 2 a separator and group 3 the optional
		// suffix. BODY_OTHER_SUFFIX puts a lazy run of Chinese characters in group 3 and requires
		// the suffix, which becomes group 5.
		BODY_SUFFIX = Pattern.compile("^" + HIGHWAY_BODY + "([\\s-,]?)"
				+ pSuffix + "?$");
		BODY_OTHER_SUFFIX = Pattern.compile("^" + HIGHWAY_BODY + "([\\s-,]?)"
				+ "([\u4e00-\u9fa5]+?)?" + "([\\s-,]?)" + pSuffix + "$");

		PatternUtil.writePattern(BODY_SUFFIX, saveDir, "BODY_SUFFIX");
		PatternUtil
				.writePattern(BODY_OTHER_SUFFIX, saveDir, "BODY_OTHER_SUFFIX");
	}

	public synchronized boolean initialize(
			KnowledgeRepository knowledgeRepository, String knowledgeDir) {
		if (init) {
			return true;
		}
		super.initialize(knowledgeRepository);
		BODY_SUFFIX = PatternUtil.getPattern(knowledgeDir, "BODY_SUFFIX");
		BODY_OTHER_SUFFIX = PatternUtil.getPattern(knowledgeDir,
				"BODY_OTHER_SUFFIX");
		init = true;
		return true;
	}

	@Override
	public Street standardize(String nameString, boolean needCleanUp) {

		String simpleName;
		if (locale == null) {
			simpleName = nameString.toLowerCase();
		} else {
			simpleName = nameString.toLowerCase(locale);
		}

		// Dots, backslashes, slashes and hyphens become spaces, # is dropped, and whitespace is
		// collapsed and trimmed. So G15/ becomes g15 and G.15 becomes g 15.
		String removedSymbolName = simpleName.replaceAll("[\\.\\\\/-]", " ");

		removedSymbolName = StringUtils.remove(removedSymbolName, "#");
		removedSymbolName = removedSymbolName.replaceAll("\\s+", " ");
		removedSymbolName = removedSymbolName.trim();

		return this.standardizeNumeric(nameString, removedSymbolName);

	}

	private Street standardizeNumeric(String originalName,
			String removedSymbolName) {
		Street street = null;

		String directionPrefix = "";
		String rootHighwayBody = "";
		String rootHighwayPrefix = "";
		String rootHighwaySuffix = "";
		String directionSuffix = "";
		String rootNumericChar = "";
		String body = "";

		
		Matcher matcher;
		// Group 3 is the matched suffix text, which is stored in directionSuffix.
		if ((matcher = BODY_SUFFIX.matcher(removedSymbolName)).matches()) {
			body = matcher.group(1);
			if (matcher.group(3) != null) {
				directionSuffix = matcher.group(3);
			}
		} else {
			Matcher matcher2;
			if ((matcher2 = BODY_OTHER_SUFFIX.matcher(removedSymbolName)).matches()) {
				// The Chinese run is appended to the body, and defaultString turns a missing run
				// into an empty string. If 高速 is a suffix alias, g15沈海高速 fails the first pattern
				// and gives body g15沈海 with suffix 高速.
				body = matcher2.group(1) + StringUtils.defaultString(matcher2.group(3));
				if (matcher2.group(5) != null) {
					directionSuffix = matcher2.group(5);
				}
			}
		}

		if (body == null) {
			return street;
		}

		// When neither pattern matches, body stays empty and null is returned.
		if (body.isEmpty()) {
			return street;
		}

		// By position, the matched suffix arrives as the highwaySuffix parameter and the
		// directionSuffix parameter receives an empty string. Direction prefix, highway prefix and
		// numeric word are always empty on this path.
		return constructRouteNumberStreet(originalName, body, directionPrefix,
				rootHighwayPrefix, rootHighwaySuffix, directionSuffix,
				rootNumericChar);
	}

	protected Street constructRouteNumberStreet(String originalName,
			String name, String direction, String highwayPrefix,
			String directionSuffix, String highwaySuffix, String numericChar) {

		RootAliasContainer directionRoot = knowledgeRepository
				.getDirectionRoot(direction);

		RootAliasContainer directionSufRoot = knowledgeRepository
				.getDirectionRoot(directionSuffix);

		RootAliasContainer highwaypreRoot = knowledgeRepository
				.getHighwayPrefixRoot(highwayPrefix);
		RootAliasContainer highwaySufRoot = knowledgeRepository
				.getHighwaySuffixRoot(highwaySuffix);

		RootAliasContainer numericCharRoot = knowledgeRepository
				.getNumericWordRoot(numericChar);

		if (directionRoot != null) {
			direction = directionRoot.getRoot();
		}

		if (directionSufRoot != null) {
			directionSuffix = directionSufRoot.getRoot();
		} else {
			// The last character is read before the length test, so name must not be empty;
			// standardizeNumeric ensures this.
			char lastChar = name.charAt(name.length() - 1);
			if (name.length() > 1
					&& (lastChar == 'n' || lastChar == 's' || lastChar == 'e' || lastChar == 'w')) {
				// For a name like 15n, the digits 15 remain and n is looked up as a direction. A
				// name like g15n is left whole, because g15 is not numeric.
				String num = name.substring(0, name.length() - 1);
				if (StringUtils.isNumeric(num)) {
					directionSuffix = knowledgeRepository.getDirectionRoot(
							Character.toString(lastChar)).getRoot();
					name = num;
				}

			}
		}

		if (highwaypreRoot != null) {
			highwayPrefix = highwaypreRoot.getRoot();
		}

		if (highwaySufRoot != null) {
			// A suffix whose root is also known as a highway prefix is dropped instead of kept.
			if (knowledgeRepository.getHighwayPrefixAsSuffixRoot(highwaySufRoot
					.getRoot()) != null) {
				highwaySuffix = "";
			} else {
				highwaySuffix = highwaySufRoot.getRoot();
			}
		}

		if (numericCharRoot != null) {
			numericChar = numericCharRoot.getRoot();
		}

		String body = StringHelper.replaceOrderNumber(name);
		RootAliasContainer necContainer = knowledgeRepository
				.getDirectionRoot(body);
		// A body that is itself a direction alias is replaced by that direction's root.
		if (null != necContainer) {
			body = necContainer.getRoot();
		}
		return new Street(originalName, body, direction, highwayPrefix,
				directionSuffix, highwaySuffix, numericChar, true);
	}
}
