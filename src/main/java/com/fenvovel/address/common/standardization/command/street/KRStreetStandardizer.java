/*
 * Splits a street string into direction, name, street type and number parts by trying a fixed
 * sequence of regular expressions built from knowledge-repository word lists, then resolves each
 * part to its root form and builds a Street. Patterns are either rebuilt from the repository by
 * initializePattern and written to files, or read back by name in initialize. An embedded
 * route-number standardizer keeps its own patterns under a sub-path of the same config path.
 * standardize asks that standardizer first and uses the local pattern parse as a fallback or
 * override; each parse path ends in constructStreet.
 */
package com.fenvovel.address.common.standardization.command.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.address.common.standardization.command.AbstractStreetStandardizer;
import com.fenvovel.address.common.standardization.command.enumeration.StandardizerName;
import com.fenvovel.address.common.standardization.command.routenumber.CNRouteNumberStandardizer;
import com.fenvovel.address.common.standardization.model.StandardizeObject;
import com.fenvovel.address.common.standardization.utils.StandardizerUtils;
import com.fenvovel.address.common.util.PatternUtil;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeType;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The pattern fields are public and non-final: initializePattern or initialize assigns them, and
 * they stay null until one of the two has run.
 */
public class KRStreetStandardizer extends AbstractStreetStandardizer {

	public static final StandardizerName STANDARDIZER_NAME = StandardizerName.KR_STREET;
	
	/******************************************Initialize Street Patterns****************************************************/
	public static final String PATTERN_CONFIG_ROUTNUMBER_PATH = "/routenumber";
	/**
	 * Joins a trailing number onto the street name as name~number instead of storing it as the
	 * street number, in the branches the code marks 路中.
	 */
	private static final String SEPERATOR = "~";
	/**
	 * Each trailing comment gives the token order the pattern expects: dir is a direction, PN the
	 * name, stt a street type and nn a number.
	 */
	public Pattern PATTERN_DIRECTION_STREET_TYPE_STREET_TYPE;// dir PN stt stt nn
	public Pattern PATTERN_STREET_TYPE_DIRECTION_STREET_TYPE;// PN stt dir stt nn
	public Pattern PATTERN_STREET_TYPE_STREET_TYPE;// PN stt stt(SN)
	public Pattern PATTERN_DIRECTION_STREET_TYPE_0;// PN dir nn stt nn
	public Pattern PATTERN_STREET_TYPE_DIRECTION;// PN stt dir
	public Pattern PATTERN_DIRECTION_STREET_TYPE_1;// dir PN nn stt nn
	public Pattern PATTERN_STREET_TYPE;//PN nn stt
	public Pattern PATTERN_DIRECTION_0;// PN dir
	public Pattern PATTERN_DIRECTION_1;// dir PN

	/**
	 * Lazy, so the name takes as little text as possible and the type, direction and number groups
	 * after it claim the trailing text first.
	 */
	public String PATTERN_STREET_NAME = "(.+?)";
	
	/**
	 * Optional digits between the name and the type; a match becomes either a street number or a
	 * ~-joined part of the name.
	 */
	public String PATTERN_NUMBER_ROAD_MAY = "(\\d+)?";
	
	// To be used in getting numeric street name that written in words.
	public Pattern PATTERN_NUMERIC_WORD;
	/**
	 * Writes and loads its patterns under the routenumber sub-path, kept apart from this class's
	 * pattern file.
	 */
	protected final CNRouteNumberStandardizer routeNumberStandardizer = new CNRouteNumberStandardizer();

	@Override
	public void generatePatterns(String filePath, boolean inputKnowledgeRepository) {

		// Rebuilding is optional; without it, writePattern writes whatever the fields already
		// hold, such as patterns loaded by initialize.
		if (inputKnowledgeRepository) {
			initializePattern();
		}
		writePattern(filePath, inputKnowledgeRepository);
		// The route-number patterns go to their own sub-path, which is why writePattern skips
		// their keys.
		routeNumberStandardizer.generatePatterns(filePath + PATTERN_CONFIG_ROUTNUMBER_PATH, inputKnowledgeRepository);

	}

	@Override
	protected boolean initializePattern() {
		//实现基础的pattern
		if (!super.initializePattern()) {
			return false;
		}
		
		String numberRegx = "(\\d+)?";
		// An empty capturing group, so the patterns still compile when there are no street
		// suffixes and that slot matches nothing.
		String streetTypeRegx = "()";
		// Captures at most one separator character between parts; spaces are stripped from the
		// input before matching, so in practice no space is captured.
		String separatorRegx = "([\\s-,]?)";
		
		// The suffix alternation is built only from a non-empty suffix list.
		if (!CollectionUtils.isEmpty(knowledgeRepository.getStreetSuffixList())) {
			streetTypeRegx = createPatternFromAliasContainers(knowledgeRepository.getStreetSuffixList());
		}
		
		//dir PN stt stt nn
		PATTERN_DIRECTION_STREET_TYPE_STREET_TYPE = Pattern.compile("^" + PATTERN_DIRECTION + "?" + separatorRegx
				+ PATTERN_STREET_NAME + separatorRegx + PATTERN_DIRECTION + separatorRegx + streetTypeRegx
				+ separatorRegx + streetTypeRegx + numberRegx + "$");
		//PN stt dir stt nn
		PATTERN_STREET_TYPE_DIRECTION_STREET_TYPE = Pattern.compile("^" + PATTERN_STREET_NAME + separatorRegx + streetTypeRegx
				+ separatorRegx + PATTERN_DIRECTION + separatorRegx + streetTypeRegx + numberRegx + "$");
		//PN stt stt nn
		PATTERN_STREET_TYPE_STREET_TYPE = Pattern.compile("^" + PATTERN_STREET_NAME + separatorRegx + streetTypeRegx
				+ separatorRegx + streetTypeRegx + numberRegx + "$");
		//PN dir nn(路中) st nn
		PATTERN_DIRECTION_STREET_TYPE_0 = Pattern.compile("^" + PATTERN_STREET_NAME + separatorRegx + PATTERN_DIRECTION + separatorRegx +
				PATTERN_NUMBER_ROAD_MAY + separatorRegx + streetTypeRegx + numberRegx + "$");
		//PN stt dir nn
		PATTERN_STREET_TYPE_DIRECTION = Pattern.compile("^" + PATTERN_STREET_NAME + separatorRegx + streetTypeRegx + separatorRegx +
				 PATTERN_DIRECTION + numberRegx + "$");
		//dir PN nn(路中) st nn
		PATTERN_DIRECTION_STREET_TYPE_1 = Pattern.compile("^" + PATTERN_DIRECTION + separatorRegx + PATTERN_STREET_NAME + separatorRegx  + 
				PATTERN_NUMBER_ROAD_MAY + separatorRegx + streetTypeRegx + numberRegx + "$");
		//PN(SN 路中)  nn st
		PATTERN_STREET_TYPE = Pattern.compile("^" + PATTERN_STREET_NAME + separatorRegx + PATTERN_NUMBER_ROAD_MAY +
				separatorRegx + streetTypeRegx + "?" + numberRegx + "$");
		//PN dir nn
		PATTERN_DIRECTION_0 = Pattern.compile("^" + PATTERN_STREET_NAME + separatorRegx + PATTERN_DIRECTION + numberRegx + "$");
		//dir PN nn
		PATTERN_DIRECTION_1 = Pattern.compile("^" + PATTERN_DIRECTION + separatorRegx + PATTERN_STREET_NAME + numberRegx + "$");

		// Matches numeric words so that replaceNumbers can swap group 1 of each match for its
		// root.
		PATTERN_NUMERIC_WORD = Pattern.compile(createPatternFromAliasContainers(knowledgeRepository.getNumericWordList()));
		return true;
	}

	//pattern的map
	@Override
	public Map<String, Pattern> getPatterns(boolean inputKnowledgeRepository) {

		// When inputKnowledgeRepository is true, each call rebuilds every pattern first; if the
		// rebuild fails, the caller gets an empty map instead of the fields' older values.
		if (inputKnowledgeRepository && !initializePattern()) {
			return new HashMap<String, Pattern>();
		}
		
		Map<String, Pattern> patterns = new HashMap<String, Pattern>();
		
		//获取对应的pattern
		patterns.put("PATTERN_DIRECTION_STREET_TYPE_STREET_TYPE", PATTERN_DIRECTION_STREET_TYPE_STREET_TYPE);
		patterns.put("PATTERN_STREET_TYPE_DIRECTION_STREET_TYPE", PATTERN_STREET_TYPE_DIRECTION_STREET_TYPE);
		patterns.put("PATTERN_STREET_TYPE_STREET_TYPE", PATTERN_STREET_TYPE_STREET_TYPE);
		patterns.put("PATTERN_DIRECTION_STREET_TYPE_0", PATTERN_DIRECTION_STREET_TYPE_0);
		patterns.put("PATTERN_STREET_TYPE_DIRECTION", PATTERN_STREET_TYPE_DIRECTION);
		patterns.put("PATTERN_DIRECTION_STREET_TYPE_1", PATTERN_DIRECTION_STREET_TYPE_1);
		patterns.put("PATTERN_STREET_TYPE", PATTERN_STREET_TYPE);
		patterns.put("PATTERN_DIRECTION_0", PATTERN_DIRECTION_0);
		patterns.put("PATTERN_DIRECTION_1", PATTERN_DIRECTION_1);

		patterns.put("PATTERN_NUMERIC_WORD", PATTERN_NUMERIC_WORD);
		// Added last, so a route-number key equal to a local key would replace the local pattern.
		patterns.putAll(routeNumberStandardizer.getPatterns(inputKnowledgeRepository));
		return patterns;

	}

	private void writePattern(String filePath, boolean inputKnowledgeRepository) {

		// Keys that belong to the route-number standardizer are skipped, because generatePatterns
		// writes them separately under the routenumber sub-path.
		Set<String> routeNumberPattern = routeNumberStandardizer.getPatterns(inputKnowledgeRepository).keySet();
		for (Map.Entry<String, Pattern> entry : getPatterns(inputKnowledgeRepository).entrySet()) {
			if (routeNumberPattern.contains(entry.getKey())) {
				continue;
			}
			PatternUtil.writePattern(entry.getValue(), filePath, entry.getKey());
		}
	}

	@Override
	public synchronized boolean initialize(KnowledgeRepository knowledgeRepository, String patternConfigFilePath) {

		// Once init is true, later calls return without reloading any pattern; the synchronized
		// modifier keeps concurrent callers from loading at the same time.
		if (init) {
			return true;
		}
		super.initialize(knowledgeRepository, patternConfigFilePath);
		// The route-number standardizer reads from the sub-path, matching where generatePatterns
		// wrote its patterns.
		routeNumberStandardizer.initialize(knowledgeRepository, patternConfigFilePath + PATTERN_CONFIG_ROUTNUMBER_PATH);
		// Each pattern is read back under the same key that getPatterns uses when the patterns are
		// written.
		PATTERN_DIRECTION_STREET_TYPE_STREET_TYPE = PatternUtil.getPattern(patternConfigFilePath, "PATTERN_DIRECTION_STREET_TYPE_STREET_TYPE");
		PATTERN_STREET_TYPE_DIRECTION_STREET_TYPE = PatternUtil.getPattern(patternConfigFilePath, "PATTERN_STREET_TYPE_DIRECTION_STREET_TYPE");
		PATTERN_STREET_TYPE_STREET_TYPE = PatternUtil.getPattern(patternConfigFilePath, "PATTERN_STREET_TYPE_STREET_TYPE");
		PATTERN_DIRECTION_STREET_TYPE_0 = PatternUtil.getPattern(patternConfigFilePath, "PATTERN_DIRECTION_STREET_TYPE_0");
		PATTERN_STREET_TYPE_DIRECTION = PatternUtil.getPattern(patternConfigFilePath, "PATTERN_STREET_TYPE_DIRECTION");
		PATTERN_DIRECTION_STREET_TYPE_1 = PatternUtil.getPattern(patternConfigFilePath, "PATTERN_DIRECTION_STREET_TYPE_1");
		PATTERN_STREET_TYPE = PatternUtil.getPattern(patternConfigFilePath, "PATTERN_STREET_TYPE");
		PATTERN_DIRECTION_0 = PatternUtil.getPattern(patternConfigFilePath, "PATTERN_DIRECTION_0");
		PATTERN_DIRECTION_1 = PatternUtil.getPattern(patternConfigFilePath, "PATTERN_DIRECTION_1");
		PATTERN_NUMERIC_WORD = PatternUtil.getPattern(patternConfigFilePath, "PATTERN_NUMERIC_WORD");
		return true;
	}

	/**
	 * eg.3号线大街,十三号线东路<br/>
	 * 混合街名, 包含全局方向,模糊名称匹配,首尾多个路
	 * 
	 * @param location
	 * @param input
	 * @return
	 */
	public Street standardizeLocalStreetName(ACCountry location, ACLanguage language, String input, String loweredInput) {

		// Null, empty or whitespace-only input yields no Street.
		if (StringUtils.isEmpty(loweredInput) || StringUtils.isBlank(loweredInput)) {
			return null;
		}

		String prefixDirection = StringUtils.EMPTY;
		String streetPrefixType = StringUtils.EMPTY;
		String streetSuffixDirection = StringUtils.EMPTY;
		String streetSuffixType = StringUtils.EMPTY;
		String streetNumber = StringUtils.EMPTY;
		String streetName = StringUtils.EMPTY;

		// Parenthesised text is dropped first, and conditional punctuation is removed after that.
		String lowercaseStreet = StringHelper.removeConditionPunctuation(removeParentheses(loweredInput));

		// Numeric words are turned into their roots and all spaces removed, so every pattern below
		// runs on one unbroken string.
		lowercaseStreet = StringUtils.remove(replaceNumbers(lowercaseStreet), " ");

		try {
			Matcher m;
			/********************Deal with the input include a Direction and two other elements(streetname/streetprefixtype/streetsuffixtype) Match different street combination*****************************************/
			// direction streetname...............: abc  
			if ((m = PATTERN_DIRECTION_STREET_TYPE_STREET_TYPE.matcher(lowercaseStreet)).matches()) {
				// The group count depends on how many groups the direction and type fragments add;
				// with one group each this pattern has ten groups, so this branch runs.
				if (m.groupCount() >= 9) {
					// direction streetname........: abc
					String tmpStreetName = m.group(3) + m.group(5);
					if (isOneTerm(m.group(3), m.group(5), tmpStreetName)) {
						streetName = tmpStreetName;
					} else {
						prefixDirection = StringUtils.trimToEmpty(m.group(1));
						streetName = m.group(3);
						streetPrefixType = m.group(5);
					}

					// The two type groups are looked up joined first, so a compound suffix stored
					// as a single entry wins; for types p and q, pq is tried, and if it is unknown
					// only q is kept.
					String tmpStreetType = m.group(7) + m.group(9);
					RootAliasContainer articleStreetType = knowledgeRepository.getStreetSuffixRoot(tmpStreetType);

					if (articleStreetType != null) {
						streetSuffixType = articleStreetType.getRoot();
					} else {
						streetSuffixType = m.group(9);
					}
				}
				// direction............streetname: abc
				else {
					// The same reading for a pattern with fewer groups: groups 1, 3, 5 and 7 hold
					// the name, the prefix type and the two suffix parts.
					streetName = m.group(1);
					streetPrefixType = m.group(3);
					String tmpStreetType = m.group(5) + m.group(7);
					RootAliasContainer articleStreetType = knowledgeRepository.getStreetSuffixRoot(tmpStreetType);
					if (articleStreetType != null) {
						streetSuffixType = articleStreetType.getRoot();
					} else {
						streetSuffixType = m.group(7);
					}
				}
			}
			// streetTypeDirectionStreetType.......... eg :abc def
			else if ((m = PATTERN_STREET_TYPE_DIRECTION_STREET_TYPE.matcher(lowercaseStreet)).matches()) {
				// A one-character name is joined with the first type; the name is at least one
				// character because the name group is .+?.
				if (m.group(1).length() < 2) {
					streetName = m.group(1) + m.group(3);
				} else {
					streetName = m.group(1);
				}
				// Here the direction group is stored as the prefix type, and the second type group
				// is stored as the suffix.
				streetPrefixType = m.group(5);
				streetSuffixType = m.group(7);
			}
			// streetTypeStreetType.......... eg :abc 
			else if ((m = PATTERN_STREET_TYPE_STREET_TYPE.matcher(lowercaseStreet)).matches()) {
				// With a one-character name the first type joins the name and the second type
				// alone becomes the suffix; a longer name keeps both types for the joined lookup.
				if (m.group(1).length() < 2) {
					streetName = m.group(1) + m.group(3);
					streetSuffixType = m.group(5);
				} else {
					streetName = m.group(1);
					String tmpStreetType = m.group(3) + m.group(5);
					RootAliasContainer articleStreetType = knowledgeRepository.getStreetSuffixRoot(tmpStreetType);
					if (articleStreetType != null) {
						streetSuffixType = articleStreetType.getRoot();
					} else {
						streetSuffixType = m.group(5);
					}
				}
				//Set streetnumber 路中
				if (StringUtils.isNotEmpty(m.group(6))) {
					streetName = streetName + SEPERATOR + m.group(6);
				}
			}
			/********************Deal with the input include a Direction and three elements*****************************************/
			// streetNameDirectionStreetType
			// 路中
			else if ((m = PATTERN_DIRECTION_STREET_TYPE_0.matcher(lowercaseStreet)).matches()) {
				String tmpStreetName = m.group(1) + m.group(3);
				// For a one-character name the direction is folded into the name, otherwise it
				// becomes the prefix type.
				if (isOneTerm(m.group(1), m.group(3), tmpStreetName)) {
					streetName = tmpStreetName;
				} else {
					streetName = m.group(1);
					streetPrefixType = m.group(3);
				}

				// Group 8 is the number after the type and goes into the name after ~; group 5 is
				// the number before the type and becomes the street number.
				if (StringUtils.isNotEmpty(m.group(8))) {
					streetName = streetName + SEPERATOR + m.group(8);
				}

				if (StringUtils.isNotEmpty(m.group(5))) {
					streetNumber = m.group(5);
				}
				streetSuffixType = m.group(7);
			}
			// streetTypeDirection
			else if ((m = PATTERN_STREET_TYPE_DIRECTION.matcher(lowercaseStreet)).matches()) {
				// Group 3 is the type before the direction and becomes the suffix; the direction
				// in group 5 is stored as the prefix type.
				streetName = m.group(1);
				streetSuffixType = m.group(3);
				streetPrefixType = m.group(5);
			}
			// directionStreetNameStreetType
			else if ((m = PATTERN_DIRECTION_STREET_TYPE_1.matcher(lowercaseStreet)).matches()) {
				String tmpStreetName = m.group(1) + m.group(3);
				// The direction comes first in this pattern, so the name is group 3, and its
				// length decides whether the two are joined.
				if (isOneTerm(m.group(3), m.group(1), tmpStreetName)) {
					streetName = tmpStreetName;
				} else {
					prefixDirection = m.group(1);
					streetName = m.group(3);
				}
				
				if (StringUtils.isNotEmpty(m.group(5))) {
					streetNumber = m.group(5);
				}
				if (StringUtils.isNotEmpty(m.group(8))) {
					streetName = streetName + SEPERATOR + m.group(8);
				}
				streetSuffixType = m.group(7);
			}
			// streetNameNumberStreetType
			else if ((m = PATTERN_STREET_TYPE.matcher(lowercaseStreet)).matches()) {
				// A one-character name is treated specially, because the digits that follow may
				// belong to the name.
				if (m.group(1).length() < 2) {
					// if there is no number after the street name
					if (StringUtils.isEmpty(m.group(3))) {
						streetName = m.group(1);
						if (StringUtils.isNotEmpty(m.group(5))) {
							streetSuffixType = m.group(5);
						}

						// With no number, leading characters of the type are moved into the name
						// until the remaining tail is a known suffix; for type xyz, yz is tried
						// first and then z.
						for (int i = 1; i < streetSuffixType.length(); i++) {
							String possibleStreetType = streetSuffixType.substring(i);
							RootAliasContainer suffixContainer = knowledgeRepository.getStreetSuffixRoot(possibleStreetType);
							if (null != suffixContainer) {
								streetName = streetName + streetSuffixType.substring(0, i);
								streetSuffixType = possibleStreetType;
								return constructStreet(location, language, input, streetName, prefixDirection, streetSuffixDirection,
										streetPrefixType, streetSuffixType, streetNumber);
							}
						}
						// No tail of the type is a known suffix, so the type is kept as captured.
						return constructStreet(location, language, input, streetName, prefixDirection, streetSuffixDirection,
								streetPrefixType, streetSuffixType, streetNumber);
					}

					String tmpStreetName = m.group(1);
					if (StringUtils.isNotEmpty(m.group(5))) {
						streetSuffixType = m.group(5);
					}

					String streetNumberString = m.group(3);

					// All digits form one number name, for example 1 followed by 23 gives 123.
					if (StringUtils.isNumeric(tmpStreetName) && StringUtils.isNumeric(streetNumberString)) {
						streetName = tmpStreetName + streetNumberString;
					} else {
						// Otherwise the first digit joins the name and the rest becomes the
						// number: name x with digits 15 gives name x1 and number 5.
						streetName = tmpStreetName + streetNumberString.charAt(0);
						
						// 15第一通りM2
						if (streetNumberString.length() > 1) {
							streetNumber = streetNumberString.substring(1);
						}
					}
				}else {
					streetName = m.group(1);
					if (StringUtils.isNotEmpty(m.group(5))) {
						streetSuffixType = m.group(5);
					}

					// Digits with a type become the street number; without a type they stay in the
					// name, for example ab with 12 gives ab~12.
					if (StringUtils.isNotEmpty(m.group(3))) {
						if (StringUtils.isNotEmpty(streetSuffixType)) {
							streetNumber = m.group(3);
						}else {
							//设置路中
							streetName = streetName + SEPERATOR + m.group(3);
						}
					}
					
					if (StringUtils.isNotEmpty(m.group(6))) {
						streetName = streetName + SEPERATOR + m.group(6);
					}
				}
			}
			/********************Deal with the input include one Direction*****************************************/
			// streetNameDirection
			else if ((m = PATTERN_DIRECTION_0.matcher(lowercaseStreet)).matches()) {
				// Name followed by a direction: a one-character name absorbs the direction,
				// otherwise the direction is stored as the prefix type.
				String tmpStreetName = m.group(1) + m.group(3);
				if (isOneTerm(m.group(1), m.group(3), tmpStreetName)) {
					streetName = tmpStreetName;
				} else {
					streetName = m.group(1);
					streetPrefixType = m.group(3);
				}
			}
			// Pre directionStreetName N 123Foo
			else if ((m = PATTERN_DIRECTION_1.matcher(lowercaseStreet)).matches()) {
				// Direction followed by a name: the direction is joined with the name when group 1
				// is a single character, otherwise it is kept as the prefix direction.
				String tmpStreetName = m.group(1) + m.group(3);
				if (isOneTerm(m.group(1), m.group(3), tmpStreetName)) {
					streetName = tmpStreetName;
				} else {
					prefixDirection = m.group(1);
					streetName = m.group(3);
				}
			}
			else {
				// No pattern matched, so the whole cleaned string becomes the name.
				streetName = lowercaseStreet;
			}

			return constructStreet(location, language, input, streetName, prefixDirection, streetSuffixDirection, streetPrefixType,
					streetSuffixType, streetNumber);
		} catch (IllegalStateException e) {
			System.out.print(e);
			return null;
		} catch (IndexOutOfBoundsException e) {
			System.out.print(e);
			return null;
		}
	}

	/**
	 * 混合街名, 包含全局方向,模糊名称匹配,首尾多个路 <br/>
	 * 直接填充<br/>
	 * 返回低解析度的实体数据
	 * 
	 * @param location
	 * @param input
	 * @return
	 */
	public Street standardizeAllBodyLocalStreetName(ACCountry location, ACLanguage language, String input, String loweredInput) {

		if (StringUtils.isEmpty(loweredInput) || StringUtils.isBlank(loweredInput)) {
			return null;
		}

		String prefixDirection = StringUtils.EMPTY;
		String streetPrefixType = StringUtils.EMPTY;
		String streetSuffixDirection = StringUtils.EMPTY;
		String streetSuffixType = StringUtils.EMPTY;
		String streetNumber = StringUtils.EMPTY;

		String lowercaseStreet = StringHelper.removeConditionPunctuation(removeParentheses(loweredInput));

		lowercaseStreet = StringUtils.remove(replaceNumbers(lowercaseStreet), " ");

		// Pattern matching is skipped: the whole cleaned string becomes the name and every type,
		// direction and number is empty.
		try {
			// 直接填充
			return constructStreet(location, language, input, lowercaseStreet, prefixDirection, streetSuffixDirection, streetPrefixType,
					streetSuffixType, streetNumber);
		} catch (Exception e) {
			System.out.print(e);
			return null;
		}
	}

	/**
	 * 设置numeric word node
	 * 
	 * @param streetName
	 * @return
	 */
	private String replaceNumbers(String streetName) {
		
		//street加长度限制
		if (streetName.length() > 100) {
			// Inputs longer than 100 characters are returned without numeric-word replacement.
			return streetName;
		}
		
		Matcher matcher = PATTERN_NUMERIC_WORD.matcher(streetName);
		int start = 0;
		StringBuffer newStreetName = new StringBuffer();

		String target = "";
		// Text between matches is copied unchanged; each group 1 is replaced by its numeric root
		// when the repository knows it, and kept as written otherwise.
		while (matcher.find()) {
			int pivot = matcher.start(1);
			String number = matcher.group(1);
			RootAliasContainer rootAliasContainer = knowledgeRepository.getNumericWordRoot(number);
			newStreetName.append(streetName.substring(start, pivot));
			if (null == rootAliasContainer) {
				newStreetName.append(number);
			} else {
				newStreetName.append(rootAliasContainer.getRoot());
			}
			start = matcher.end(1);
		}
		if (start < streetName.length()) {

		}
		// Copies the text after the last match, or the whole string when nothing matched.
		newStreetName.append(streetName.substring(start, streetName.length()));
		target = newStreetName.toString();
		
		// The result can only be empty when the input was empty, and then the input is returned.
		if (StringUtils.isNotEmpty(target)) {
			return target;
		} else {
			return streetName;
		}
	}

	private String removeParentheses(String streetName) {

		// The match is greedy from the first opening bracket to the last closing one, in ASCII or
		// full-width form; x(a)y(b)z becomes xz.
		return streetName.replaceAll("[\\(（].*[\\)）]", "");

	}

	/**
	 * check the length of streetName Direction streetName
	 * 
	 * @param name
	 * @param dir
	 * @param candiName
	 * @return
	 */
	private boolean isOneTerm(String name, String dir, String candiName) {
		// True exactly when name is one character long.
		if (name.length() == 1) {
			return true;
		}
		return false;
	}

	@Override
	public void standardize(StandardizeObject object) {

		String input = object.getStandardizeString();
		ACCountry location = object.getCountry();
		ACLanguage language = object.getLanguage();

		if (StringUtils.isEmpty(input) || StringUtils.isBlank(input)) {
			return;
		}

		String loweredInput = input;
		
		// Lowercasing uses Locale.ROOT when no locale is set; the original-case input is still
		// passed on for the Street's raw text.
		if (null == this.locale) {
			loweredInput = loweredInput.toLowerCase(Locale.ROOT);
		} else {
			loweredInput = loweredInput.toLowerCase(locale);
		}
		
		// With the all-body flag set, the whole cleaned string becomes the name and no pattern is
		// tried.
		if (object.isAllBodyStreetFlag()) {
			object.setNormalizeName(this.standardizeAllBodyLocalStreetName(location, language, input, loweredInput));
			return;
		}

		// The route-number standardizer gets its own object built from the original-case input, so
		// its result does not overwrite this one.
		StandardizeObject object54 = StandardizeObject.createInstance(object.getCountry(), input, object.getLocale(), object.isCleanup());
		routeNumberStandardizer.standardize(object54);
		
		Street street54 = (Street) object54.getNormalizeName();
		if (null != street54) {
			
			// A route-number body that is a direction word is questionable; the local parse
			// replaces it only if it finds no direction and a suffix or prefix type with a strong
			// root.
			if (null != knowledgeRepository.getDirectionRoot(street54.getBody())) {
				Street streetName = this.standardizeLocalStreetName(location, language, input, loweredInput);
				if (null != streetName && streetName.getPrefixDirection().isEmpty() && streetName.getSuffixDirection().isEmpty()
						&& ((null != knowledgeRepository.getStreetStrongRoot(streetName.getSuffixStreetType())) || (null != knowledgeRepository.getStreetStrongRoot(streetName.getPrefixStreetType())))) {
					object.setNormalizeName(streetName);
					return;
				}
			}
			object.setNormalizeName(street54);
			return;
		}
		// The route-number standardizer found nothing, so the local pattern parse decides.
		object.setNormalizeName(this.standardizeLocalStreetName(location, language, input, loweredInput));
			
		
	}

	public Street constructStreet(ACCountry location, ACLanguage language, String input, String streetName, String prefixDirectionString,
			String suffixDirectionString, String streetPrefixTypeString, String streetSuffixTypeString, String streetNumber) {

		// When the name is only an article word, a suffix type or suffix direction is moved into
		// the name so the name is not left as a bare article.
		if (KnowledgeHelper.isAliasContainerListContains(knowledgeRepository.getArticleWordList(), streetName)) {

			if (!StringUtils.isEmpty(streetSuffixTypeString) && StringUtils.isEmpty(suffixDirectionString)) {
				streetName = streetName + " " + streetSuffixTypeString;
				streetSuffixTypeString = StringUtils.EMPTY;
			} else if (!StringUtils.isEmpty(suffixDirectionString) && StringUtils.isEmpty(streetSuffixTypeString)) {
				streetName = streetName + " " + suffixDirectionString;
				suffixDirectionString = StringUtils.EMPTY;
			} else if (!StringUtils.isEmpty(suffixDirectionString) && !StringUtils.isEmpty(streetSuffixTypeString)) {
				// When both are present, positions are taken from the original input; the one that
				// occurs earlier is merged, so type at 4 and direction at 7 merges the type and
				// keeps the direction.
				int streetSuffixTypePosition = input.lastIndexOf(streetSuffixTypeString);
				int direcionSuffixPosition = input.lastIndexOf(suffixDirectionString);
				if (streetSuffixTypePosition < direcionSuffixPosition) {
					streetName = streetName + " " + streetSuffixTypeString;
					streetSuffixTypeString = StringUtils.EMPTY;
				} else {
					streetName = streetName + " " + suffixDirectionString;
					suffixDirectionString = StringUtils.EMPTY;
				}
			}
		}

		// Directions are looked up as direction words first and as common abbreviations second.
		RootAliasContainer prefixDirection = knowledgeRepository.getDirectionRoot(prefixDirectionString);
		RootAliasContainer suffixDirection = knowledgeRepository.getDirectionRoot(suffixDirectionString);

		// Prefix types fall back from street prefix to highway prefix to common abbreviation, and
		// suffix types from street suffix to common abbreviation.
		List<RootAliasContainer> streetPrefixType = knowledgeRepository.getMultiRoots(streetPrefixTypeString,
				KnowledgeType.STREET_PREFIX_TYPE);
		List<RootAliasContainer> streetSuffixType = knowledgeRepository.getMultiRoots(streetSuffixTypeString,
				KnowledgeType.STREET_SUFFIX_TYPE);
		RootAliasContainer streetNumberContainer = knowledgeRepository.getNumericWordRoot(streetNumber);
		if (CollectionUtils.isEmpty(streetPrefixType)) {
			streetPrefixType = knowledgeRepository.getMultiRoots(streetPrefixTypeString, KnowledgeType.HIGHWAY_PREFIX_TYPE);
		}

		if (null == prefixDirection) {
			prefixDirection = knowledgeRepository.getCommonAbbrRoot(prefixDirectionString);
		}
		if (null == suffixDirection) {
			suffixDirection = knowledgeRepository.getCommonAbbrRoot(suffixDirectionString);
		}
		if (CollectionUtils.isEmpty(streetPrefixType)) {
			streetPrefixType = knowledgeRepository.getMultiRoots(streetPrefixTypeString, KnowledgeType.ABBR_COMMON);
		}
		if (CollectionUtils.isEmpty(streetSuffixType)) {
			streetSuffixType = knowledgeRepository.getMultiRoots(streetSuffixTypeString, KnowledgeType.ABBR_COMMON);
		}

		// A direction string is replaced by its root only when a lookup found one; otherwise the
		// raw text is kept.
		if (prefixDirection != null) {
			prefixDirectionString = prefixDirection.getRoot();
		}
		if (suffixDirection != null) {
			suffixDirectionString = suffixDirection.getRoot();
		}

		// Builds the type root lists from the matched containers, passing along the raw type text
		// as well.
		List streetPrefixTypeList = StandardizerUtils.getStreetUnitRootList(streetPrefixType, streetPrefixTypeString);
		List streetSuffixTypeList = StandardizerUtils.getStreetUnitRootList(streetSuffixType, streetSuffixTypeString);

		if (streetNumberContainer != null) {
			streetNumber = streetNumberContainer.getRoot();
		}

		// The name is passed in two arguments, and the raw prefix and suffix type strings are kept
		// next to their root lists.
		return new Street(input, streetName, prefixDirectionString, streetPrefixTypeList, suffixDirectionString,
				streetSuffixTypeList, streetNumber, false, streetName, streetPrefixTypeString, streetSuffixTypeString);

	}

}
