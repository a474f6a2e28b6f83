package com.fenvovel.address.common.standardization.US;

import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.address.common.standardization.ComponentStreetStandardizer;
import com.fenvovel.address.common.standardization.RouteNumberStandardizer;
import com.fenvovel.address.common.util.PatternUtil;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;
import com.fenvovel.search.knowledge.util.KnowledgeNormalizer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class USStreetStandardizer extends ComponentStreetStandardizer {
	// direction prefix and direction suffix street pattern
	public Pattern PATTERN_TOKEN_4_STREET_0;
	public Pattern PATTERN_TOKEN_4_STREET_1;
	public Pattern PATTERN_TOKEN_4_STREET_2;

	// direction prefix/suffix street pattern or prefix/suffix street pattern
	public Pattern PATTERN_TOKEN_3_STREET_0;
	public Pattern PATTERN_TOKEN_3_STREET_1;
	public Pattern PATTERN_TOKEN_3_STREET_2;
	public Pattern PATTERN_TOKEN_3_STREET_3;
	public Pattern PATTERN_TOKEN_3_STREET_4;
	public Pattern PATTERN_TOKEN_3_STREET_5;
	public Pattern PATTERN_TOKEN_3_STREET_6;

	// without number or direction
	public Pattern PATTERN_TOKEN_2_STREET_0;
	
	public Pattern PATTERN_TOKEN_2_STREET_1;
	public Pattern PATTERN_TOKEN_2_STREET_ATTACHED;

	// without number or suffix
	public Pattern PATTERN_TOKEN_2_STREET_2;
	public Pattern PATTERN_TOKEN_2_STREET_3;

	/**
	 * The reluctant match makes the name end at the earliest point from which the rest still
	 * matches to "$". For "park ave st", the name becomes "park ave" only if "ave st" is not
	 * itself a suffix alias. Changing this field after generateStreetPatterns has no effect on the
	 * compiled patterns.
	 */
	public String PATTERN_STREET_NAME = "(.+?)";
	protected final RouteNumberStandardizer routeNumberStandardizer = new RouteNumberStandardizer();

	public static final String PATTERN_CONFIG_ROUTNUMBER_PATH = "/routenumber";

	/**
	 * Route-number parses whose prefix type equals one of these words are checked against the
	 * local parse before being returned.
	 */
	private String[] confusingHighwayPrefix = { "nebraska" };

	@Override
	public void generateStreetPatterns(String path) {
		// "()" keeps one capturing group in place when the list is empty, so the group numbering
		// of every pattern stays the same whether or not prefixes are configured.
		String strPrefixName = "()";// :Nothing for pattern
		if (!CollectionUtils.isEmpty(knowledgeRepository.getStreetPrefixList())) {
			strPrefixName = createPatternFromAliasContainers(knowledgeRepository.getStreetPrefixList());
		}

		String strSuffixName = "()";// :Nothing for pattern
		if (!CollectionUtils.isEmpty(knowledgeRepository.getStreetSuffixList())) {
			strSuffixName = createPatternFromAliasContainers(knowledgeRepository.getStreetSuffixList());
		}

		String attachedAliasStreetName = "()";
		if (CollectionUtils.isNotEmpty(attachedAliases)) {
			attachedAliasStreetName = createPatternFromAttchedAliases(attachedAliases);
		}

		// Each component and each separator here is exactly one capturing group, so components sit
		// at odd group numbers (1, 3, 5, 7). The readers in standardizeLocalStreetName depend on
		// this numbering, so adding or removing a group in any pattern shifts every index read
		// there.
		PATTERN_TOKEN_4_STREET_0 = Pattern.compile("^" + PATTERN_DIRECTION + "([\\s-,]+)" + strPrefixName
				+ "([\\s-,]+)" + PATTERN_STREET_NAME + "([\\s-,]+)" + PATTERN_DIRECTION + "$");

		PATTERN_TOKEN_4_STREET_1 = Pattern.compile("^" + PATTERN_DIRECTION + "([\\s-,]+)" + PATTERN_STREET_NAME
				+ "([\\s-,]+)" + strSuffixName + "([\\s-,]+)" + PATTERN_DIRECTION + "$");

		PATTERN_TOKEN_4_STREET_2 = Pattern.compile("^" + PATTERN_DIRECTION + "([\\s-,]+)" + PATTERN_STREET_NAME
				+ "([\\s-,]+)" + PATTERN_DIRECTION + "([\\s-,]+)" + strSuffixName + "$");

		PATTERN_TOKEN_3_STREET_0 = Pattern.compile("^" + PATTERN_DIRECTION + "([\\s-,]+)" + strPrefixName
				+ "([\\s-,]+)" + PATTERN_STREET_NAME + "$");

		PATTERN_TOKEN_3_STREET_1 = Pattern.compile("^" + strPrefixName + "([\\s-,]+)" + PATTERN_STREET_NAME
				+ "([\\s-,]+)" + PATTERN_DIRECTION + "$");

		PATTERN_TOKEN_3_STREET_2 = Pattern.compile("^" + PATTERN_STREET_NAME + "([\\s-,]+)" + strSuffixName
				+ "([\\s-,]+)" + PATTERN_DIRECTION + "$");

		PATTERN_TOKEN_3_STREET_3 = Pattern.compile("^" + PATTERN_DIRECTION + "([\\s-,]+)" + PATTERN_STREET_NAME
				+ "([\\s-,]+)" + strSuffixName + "$");

		PATTERN_TOKEN_3_STREET_4 = Pattern.compile("^" + strPrefixName + "([\\s-,]+)" + PATTERN_STREET_NAME
				+ "([\\s-,]+)" + strSuffixName + "$");

		PATTERN_TOKEN_3_STREET_5 = Pattern.compile("^" + PATTERN_DIRECTION + "([\\s-,]+)" + PATTERN_STREET_NAME
				+ "([\\s-,]+)" + PATTERN_DIRECTION + "$");

		PATTERN_TOKEN_3_STREET_6 = Pattern.compile("^" + PATTERN_STREET_NAME + "([\\s-,]+)" + PATTERN_DIRECTION
				+ "([\\s-,]+)" + strSuffixName + "$");

		PATTERN_TOKEN_2_STREET_0 = Pattern.compile("^" + strPrefixName + "([\\s-,]+)" + PATTERN_STREET_NAME + "$");

		PATTERN_TOKEN_2_STREET_2 = Pattern
				.compile("^" + PATTERN_STREET_NAME + "([\\s-,]+)" + PATTERN_DIRECTION + "$");

		PATTERN_TOKEN_2_STREET_3 = Pattern
				.compile("^" + PATTERN_DIRECTION + "([\\s-,]+)" + PATTERN_STREET_NAME + "$");

		PATTERN_TOKEN_2_STREET_1 = Pattern
				.compile("^" + PATTERN_STREET_NAME + "([\\s-,]+)" + strSuffixName + "$");
		
		PATTERN_TOKEN_2_STREET_ATTACHED = Pattern
				.compile("^" + PATTERN_STREET_NAME + attachedAliasStreetName + "$");

		// Pattern keys written here must match the keys read back in initialize, or the loaded
		// field stays unset.
		PatternUtil.writePattern(PATTERN_TOKEN_4_STREET_0, path, "PATTERN_TOKEN_4_STREET_0");
		PatternUtil.writePattern(PATTERN_TOKEN_4_STREET_1, path, "PATTERN_TOKEN_4_STREET_1");
		PatternUtil.writePattern(PATTERN_TOKEN_4_STREET_2, path, "PATTERN_TOKEN_4_STREET_2");

		PatternUtil.writePattern(PATTERN_TOKEN_3_STREET_0, path, "PATTERN_TOKEN_3_STREET_0");
		PatternUtil.writePattern(PATTERN_TOKEN_3_STREET_1, path, "PATTERN_TOKEN_3_STREET_1");
		PatternUtil.writePattern(PATTERN_TOKEN_3_STREET_2, path, "PATTERN_TOKEN_3_STREET_2");
		PatternUtil.writePattern(PATTERN_TOKEN_3_STREET_3, path, "PATTERN_TOKEN_3_STREET_3");
		PatternUtil.writePattern(PATTERN_TOKEN_3_STREET_4, path, "PATTERN_TOKEN_3_STREET_4");
		PatternUtil.writePattern(PATTERN_TOKEN_3_STREET_5, path, "PATTERN_TOKEN_3_STREET_5");
		PatternUtil.writePattern(PATTERN_TOKEN_3_STREET_6, path, "PATTERN_TOKEN_3_STREET_6");

		PatternUtil.writePattern(PATTERN_TOKEN_2_STREET_0, path, "PATTERN_TOKEN_2_STREET_0");
		PatternUtil.writePattern(PATTERN_TOKEN_2_STREET_2, path, "PATTERN_TOKEN_2_STREET_2");
		PatternUtil.writePattern(PATTERN_TOKEN_2_STREET_3, path, "PATTERN_TOKEN_2_STREET_3");
		PatternUtil.writePattern(PATTERN_TOKEN_2_STREET_1, path, "PATTERN_TOKEN_2_STREET_1");
		PatternUtil.writePattern(PATTERN_TOKEN_2_STREET_ATTACHED, path, "PATTERN_TOKEN_2_STREET_ATTACHED");
		
		// The route-number patterns live under a subpath, and initialize reads them from the same
		// subpath.
		routeNumberStandardizer.generateStreetPatterns(path + PATTERN_CONFIG_ROUTNUMBER_PATH);
	}

	/**
	 * Each alias is counted once in Alias. Unique holds both its raw and punctuation-stripped
	 * forms, so identical forms collapse into one entry.
	 */
	private void knowledgeListStatistics(String type, List<RootAliasContainer> knowledgeList) {
		int length = 0;
		Set<String> nameSet = new HashSet<>();
		for (RootAliasContainer knowledge : knowledgeList) {
			for (Alias alias : knowledge.getAliasList()) {
				nameSet.add(alias.getAliasName());
				nameSet.add(StringHelper.removeConditionPunctuation(alias.getAliasName()));
			}

			length += knowledge.getAliasList().size();
		}

		System.out.println(type + ": Root: " + knowledgeList.size() + ", Alias: " + length + ", Unique: " + nameSet.size());
	}

	@Override
	public synchronized boolean initialize(KnowledgeRepository knowledgeRepository, String path) {
		// When init is already set, later calls return at once without reloading patterns. Being
		// synchronized, concurrent callers cannot load patterns at the same time.
		if (init) return true;
		
		super.initialize(knowledgeRepository, path);
		// The route-number standardizer is initialized with the same repository and the
		// route-number subpath used by generateStreetPatterns.
		routeNumberStandardizer.initialize(knowledgeRepository, path + PATTERN_CONFIG_ROUTNUMBER_PATH);
		PATTERN_TOKEN_4_STREET_0 = PatternUtil.getPattern(path, "PATTERN_TOKEN_4_STREET_0");
		PATTERN_TOKEN_4_STREET_1 = PatternUtil.getPattern(path, "PATTERN_TOKEN_4_STREET_1");
		PATTERN_TOKEN_4_STREET_2 = PatternUtil.getPattern(path, "PATTERN_TOKEN_4_STREET_2");
		PATTERN_TOKEN_3_STREET_0 = PatternUtil.getPattern(path, "PATTERN_TOKEN_3_STREET_0");
		PATTERN_TOKEN_3_STREET_1 = PatternUtil.getPattern(path, "PATTERN_TOKEN_3_STREET_1");
		PATTERN_TOKEN_3_STREET_2 = PatternUtil.getPattern(path, "PATTERN_TOKEN_3_STREET_2");
		PATTERN_TOKEN_3_STREET_3 = PatternUtil.getPattern(path, "PATTERN_TOKEN_3_STREET_3");
		PATTERN_TOKEN_3_STREET_4 = PatternUtil.getPattern(path, "PATTERN_TOKEN_3_STREET_4");
		PATTERN_TOKEN_3_STREET_5 = PatternUtil.getPattern(path, "PATTERN_TOKEN_3_STREET_5");
		PATTERN_TOKEN_3_STREET_6 = PatternUtil.getPattern(path, "PATTERN_TOKEN_3_STREET_6");
		PATTERN_TOKEN_2_STREET_0 = PatternUtil.getPattern(path, "PATTERN_TOKEN_2_STREET_0");
		PATTERN_TOKEN_2_STREET_2 = PatternUtil.getPattern(path, "PATTERN_TOKEN_2_STREET_2");
		PATTERN_TOKEN_2_STREET_3 = PatternUtil.getPattern(path, "PATTERN_TOKEN_2_STREET_3");
		PATTERN_TOKEN_2_STREET_1 = PatternUtil.getPattern(path, "PATTERN_TOKEN_2_STREET_1");
		PATTERN_TOKEN_2_STREET_ATTACHED = PatternUtil.getPattern(path, "PATTERN_TOKEN_2_STREET_ATTACHED");

		return true;
	}

	public Street standardizeLocalStreetName(String originStreetName, String streetName) {

		// Null, empty or whitespace-only input yields null.
		if (StringUtils.isEmpty(streetName) || StringUtils.isBlank(streetName)) return null;

		String prefixDirection = "";
		String suffixDirection = "";
		String prefixStreetType = "";
		String suffixStreetType = "";

		// Matching runs on the folded, punctuation-stripped text, while originStreetName is passed
		// through unchanged into the Street.
		String cleanStreetName = KnowledgeNormalizer.getICUFoldedString(streetName);
		cleanStreetName = StringHelper.removeConditionPunctuation(cleanStreetName);

		// Fast path: no separators and no attached aliases, skip pattern matching
		if (CollectionUtils.isEmpty(attachedAliases) && !StringUtils.containsAny(cleanStreetName, " \t\n\r\f\u000B,-/")) {
			return constructStreet(originStreetName, cleanStreetName, prefixDirection, prefixStreetType, suffixDirection,
					suffixStreetType);
		}

		try {

			String mainName = null;

			// The first pattern that matches wins, so the order is four components, then three,
			// then two. "n main st e" would also match PATTERN_TOKEN_3_STREET_2 with "n main" as
			// the name, so the longer pattern has to be tried first.
			Matcher matchStreet = PATTERN_TOKEN_4_STREET_0.matcher(cleanStreetName);
			if (matchStreet.matches()) {

				prefixDirection = matchStreet.group(1);
				prefixStreetType = matchStreet.group(3);

				mainName = matchStreet.group(5);
				suffixDirection = matchStreet.group(7);
			} else if ((matchStreet = PATTERN_TOKEN_4_STREET_1.matcher(cleanStreetName)).matches()) {
				prefixDirection = matchStreet.group(1);
				mainName = matchStreet.group(3);

				suffixStreetType = matchStreet.group(5);
				suffixDirection = matchStreet.group(7);
			} else if ((matchStreet = PATTERN_TOKEN_4_STREET_2.matcher(cleanStreetName)).matches()) {

				// When the name and the trailing direction are both directions and their roots
				// joined form a direction root, the join becomes the main name. With roots "n" and
				// "e", the lookup is for "ne", and the trailing direction slot stays empty.
				RootAliasContainer root0 = knowledgeRepository.getDirectionRoot(matchStreet.group(3));
				RootAliasContainer root1 = knowledgeRepository.getDirectionRoot(matchStreet.group(5));
				if (root0 != null && root1 != null) {
					String newDirection = root0.getRoot() + root1.getRoot();
					if (knowledgeRepository.getDirectionRoot(newDirection) != null) {
						prefixDirection = matchStreet.group(1);
						mainName = newDirection;
						suffixStreetType = matchStreet.group(7);
					} else {
						prefixDirection = matchStreet.group(1);
						mainName = matchStreet.group(3);
						suffixStreetType = matchStreet.group(7);
						suffixDirection = matchStreet.group(5);
					}
				} else {
					prefixDirection = matchStreet.group(1);
					mainName = matchStreet.group(3);
					suffixStreetType = matchStreet.group(7);
					suffixDirection = matchStreet.group(5);
				}

			} else if ((matchStreet = PATTERN_TOKEN_3_STREET_0.matcher(cleanStreetName)).matches()) {
				prefixDirection = matchStreet.group(1);
				prefixStreetType = matchStreet.group(3);
				mainName = matchStreet.group(5);
			} else if ((matchStreet = PATTERN_TOKEN_3_STREET_1.matcher(cleanStreetName)).matches()) {
				prefixStreetType = matchStreet.group(1);
				mainName = matchStreet.group(3);
				suffixDirection = matchStreet.group(5);
			} else if ((matchStreet = PATTERN_TOKEN_3_STREET_2.matcher(cleanStreetName)).matches()) {
				mainName = matchStreet.group(1);
				suffixStreetType = matchStreet.group(3);
				suffixDirection = matchStreet.group(5);
			} else if ((matchStreet = PATTERN_TOKEN_3_STREET_3.matcher(cleanStreetName)).matches()) {
				// When the name is a direction and the raw prefix and name joined are a direction,
				// the prefix direction is dropped and the joined root becomes the main name. For
				// example, "n" then "e" is looked up as "ne".
				if (knowledgeRepository.getDirectionRoot(matchStreet.group(3)) != null
						&& knowledgeRepository.getDirectionRoot(matchStreet.group(1) + matchStreet.group(3)) != null) {
					mainName = knowledgeRepository.getDirectionRoot(matchStreet.group(1) + matchStreet.group(3)).getRoot();
					suffixStreetType = matchStreet.group(5);
				} else {
					prefixDirection = matchStreet.group(1);
					mainName = matchStreet.group(3);
					suffixStreetType = matchStreet.group(5);
				}

			}

			else if ((matchStreet = PATTERN_TOKEN_3_STREET_4.matcher(cleanStreetName)).matches()) {

				// Only one street type is kept. A strong-root first token stays as the prefix type
				// and the last token joins the name; otherwise the first token joins the name and
				// the last token stays as the suffix type.
				if (knowledgeRepository.getStreetStrongRoot(matchStreet.group(1)) != null) {// find street prefix
					prefixStreetType = matchStreet.group(1);
					mainName = matchStreet.group(3) + " " + matchStreet.group(5);
				} else {
					mainName = matchStreet.group(1) + " " + matchStreet.group(3);
					suffixStreetType = matchStreet.group(5);

				}
			}

			else if ((matchStreet = PATTERN_TOKEN_3_STREET_5.matcher(cleanStreetName)).matches()) {

				prefixDirection = matchStreet.group(1);
				mainName = matchStreet.group(3);

				suffixDirection = matchStreet.group(5);

			}

			else if ((matchStreet = PATTERN_TOKEN_3_STREET_6.matcher(cleanStreetName)).matches()) {

				mainName = matchStreet.group(1);
				suffixDirection = matchStreet.group(3);
				suffixStreetType = matchStreet.group(5);
			} else if ((matchStreet = PATTERN_TOKEN_2_STREET_0.matcher(cleanStreetName)).matches()) {

				// If the second token is a direction, the first token is the main name unless it
				// is a strong street root, in which case it is the prefix type.
				if (knowledgeRepository.getDirectionRoot(matchStreet.group(3)) != null) {

					if (knowledgeRepository.getStreetStrongRoot(matchStreet.group(1)) == null) {// direction

						mainName = matchStreet.group(1);

						suffixDirection = matchStreet.group(3);

					} else {// street type case

						prefixStreetType = matchStreet.group(1);
						mainName = matchStreet.group(3);

					}

				} else if (knowledgeRepository.getStreetStrongRoot(matchStreet.group(3)) != null) {// street

					mainName = matchStreet.group(1);
					suffixStreetType = matchStreet.group(3);
				} else {// street
					prefixStreetType = matchStreet.group(1);
					mainName = matchStreet.group(3);
				}
			}

			// CN names ending with "i" are not split by the attached alias pattern
			else if (CollectionUtils.isNotEmpty(attachedAliases) && (matchStreet = PATTERN_TOKEN_2_STREET_ATTACHED.matcher(cleanStreetName)).matches()
					&& (Region.getCurrentRegion() != Region.CN || !cleanStreetName.endsWith("i"))) {
				mainName = matchStreet.group(1);
				suffixStreetType = matchStreet.group(2);
			}
			
			else if ((matchStreet = PATTERN_TOKEN_2_STREET_1.matcher(cleanStreetName)).matches()) {
				// Before a leading direction token is treated as a prefix direction, a suffix
				// whose root is a single word wins. The direction then stays in the main name.
				boolean findDirPrefix = knowledgeRepository.getDirectionRoot(matchStreet.group(1)) != null;
				if (findDirPrefix) {
					String root = "";
					RootAliasContainer rootContainer = knowledgeRepository.getStreetSuffixRoot(matchStreet.group(3));
					if (rootContainer != null) {
						root = rootContainer.getRoot();
					}
					if (StringUtils.isNotEmpty(root) && StringUtils.split(root).length == 1) {
						mainName = matchStreet.group(1);
						suffixStreetType = matchStreet.group(3);
					} else {
						if (knowledgeRepository.getStreetStrongRoot(matchStreet.group(3)) == null) {// direction
							// case
							prefixDirection = matchStreet.group(1);
							mainName = matchStreet.group(3);

						} else {// street type case
							mainName = matchStreet.group(1);
							suffixStreetType = matchStreet.group(3);
						}
					}
				} else {// base case
					mainName = matchStreet.group(1);
					suffixStreetType = matchStreet.group(3);
				}

			} else if ((matchStreet = PATTERN_TOKEN_2_STREET_2.matcher(cleanStreetName)).matches()) {

				if (knowledgeRepository.getDirectionRoot(matchStreet.group(1)) != null) {
					String root0 = knowledgeRepository.getDirectionRoot(matchStreet.group(1)).getRoot();

					if (knowledgeRepository.getDirectionRoot(matchStreet.group(3)) == null) {
						System.out.println(matchStreet.group(0) + "," + matchStreet.group(3));
					}
					String root1 = knowledgeRepository.getDirectionRoot(matchStreet.group(3)).getRoot();

					// A token already equal to its own root stays the main name. Otherwise, if the
					// second token equals its root, the first token becomes the prefix direction.
					// When neither holds, the first token is kept as the name.
					if (root0.equals(matchStreet.group(1))) {
						mainName = matchStreet.group(1);
						suffixDirection = matchStreet.group(3);
					} else if (root1.equals(matchStreet.group(3))) {
						prefixDirection = matchStreet.group(1);
						mainName = matchStreet.group(3);
					} else {
						mainName = matchStreet.group(1);
						suffixDirection = matchStreet.group(3);
					}

				} else if (knowledgeRepository.getStreetStrongRoot(matchStreet.group(1)) == null) {// direction
					// case
					mainName = matchStreet.group(1);
					suffixDirection = matchStreet.group(3);
				} else {// street type case
					prefixStreetType = matchStreet.group(1);
					mainName = matchStreet.group(3);
				}
			} else if ((matchStreet = PATTERN_TOKEN_2_STREET_3.matcher(cleanStreetName)).matches()) {

				// A first token with no strong street root is taken as a prefix direction;
				// otherwise it is the name and the second token is the suffix type.
				if (knowledgeRepository.getStreetStrongRoot(matchStreet.group(1)) == null) {// direction
					// case
					prefixDirection = matchStreet.group(1);
					mainName = matchStreet.group(3);

				} else {// street type case

					mainName = matchStreet.group(1);
					suffixStreetType = matchStreet.group(3);
				}

			} else {

				// When no pattern matches, the whole folded string is the main name with every
				// affix empty.
				mainName = cleanStreetName;
			}

			return constructStreet(originStreetName, mainName, prefixDirection, prefixStreetType, suffixDirection,
					suffixStreetType);

		} catch (IllegalStateException e) {
			System.out.print(e);
			return null;
		} catch (IndexOutOfBoundsException ie) {
			System.out.print(ie);
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public NormalizeName standardize(String streetName, boolean needCleanUp, boolean onlyIR) {
		if (StringUtils.isEmpty(streetName) || StringUtils.isBlank(streetName)) {
			return null;
		}

		String tempStreetName = streetName;

		if (needCleanUp) {
			tempStreetName = cleanUp(streetName);
		}

		String lowerStreetName;
		// With no locale set, lowercasing uses the JVM default locale.
		if (null == locale) {
			lowerStreetName = tempStreetName.toLowerCase();
		} else {
			lowerStreetName = tempStreetName.toLowerCase(locale);
		}

		// originStreetName keeps the case of the cleaned input, while lowerStreetName is the one
		// matched against the patterns.
		String originStreetName = StringHelper.removeFirstPunction(tempStreetName);

		// When onlyIR is false, the route-number standardizer is skipped and only the local parse
		// runs.
		if (onlyIR) {
			Street irStreet = routeNumberStandardizer.standardize(originStreetName, needCleanUp);
			if (irStreet != null) {
				// A route-number parse whose prefix type is a confusing highway prefix is kept if
				// it carries a direction, or if the input holds that word itself or a numeric
				// token. Otherwise the local parse replaces it when that parse yields a prefix
				// type or a prefix direction.
				for (String confusingStreetPrefix : confusingHighwayPrefix) {
					if (irStreet.getPrefixStreetType().equalsIgnoreCase(confusingStreetPrefix)) {

						if (!irStreet.getPrefixDirection().isEmpty() || !irStreet.getSuffixDirection().isEmpty()) {
							return irStreet;
						}

						for (String str : originStreetName.split(" ")) {
							if (str.equalsIgnoreCase(confusingStreetPrefix) || StringUtils.isNumeric(str)) {
								return irStreet;
							}
						}

						Street convIRStreet = standardizeLocalStreetName(originStreetName, lowerStreetName);
						if (convIRStreet != null && (!convIRStreet.getPrefixStreetType().isEmpty() || !convIRStreet.getPrefixDirection().isEmpty())) {
							return convIRStreet;
						}
					}
				}

				// When the route body is itself a direction, the local parse wins if it finds no
				// direction but does find a strong street-type root.
				if (knowledgeRepository.getDirectionRoot(irStreet.getBody()) != null) {
					long t1 = System.nanoTime();
					Street convIRStreet = standardizeLocalStreetName(originStreetName, lowerStreetName);

					if (convIRStreet != null && convIRStreet.getPrefixDirection().isEmpty() && convIRStreet.getSuffixDirection().isEmpty()) {
						if (knowledgeRepository.getStreetStrongRoot(convIRStreet.getSuffixStreetType()) != null
								|| knowledgeRepository.getStreetStrongRoot(convIRStreet.getPrefixStreetType()) != null) {
							return convIRStreet;
						}
					}
				}
				return irStreet;
			}
		}
		return standardizeLocalStreetName(originStreetName, lowerStreetName);
	}

	@Override
	public Street standardize(String streetName, boolean needCleanUp) {

		if (StringUtils.isEmpty(streetName) || StringUtils.isBlank(streetName)) {

			return null;
		}

		String tempStreetName = streetName;

		if (needCleanUp) {
			tempStreetName = cleanUp(streetName);
		}

		String lowerStreetName;
		if (null == locale) {
			lowerStreetName = tempStreetName.toLowerCase();
		} else {
			lowerStreetName = tempStreetName.toLowerCase(locale);
		}

		String originStreetName = StringHelper.removeFirstPunction(tempStreetName);

		// Unlike the three-argument overload, this method always tries the route-number parse
		// first.
		Street irStreet = routeNumberStandardizer.standardize(originStreetName, needCleanUp);

		if (irStreet != null) {
			for (String confusingStreetPrefix : confusingHighwayPrefix) {
				if (irStreet.getPrefixStreetType().equalsIgnoreCase(confusingStreetPrefix)) {

					if (!irStreet.getPrefixDirection().isEmpty() || !irStreet.getSuffixDirection().isEmpty()) {
						return irStreet;
					}

					for (String str : originStreetName.split(" ")) {
						if (str.equalsIgnoreCase(confusingStreetPrefix) || StringUtils.isNumeric(str)) {
							return irStreet;
						}
					}

					Street convIRStreet = standardizeLocalStreetName(originStreetName, lowerStreetName);
					if (convIRStreet != null && (!convIRStreet.getPrefixStreetType().isEmpty() || !convIRStreet.getPrefixDirection().isEmpty())) {

						return convIRStreet;
					}
				}
			}
			if (knowledgeRepository.getDirectionRoot(irStreet.getBody()) != null) {
				Street convIRStreet = standardizeLocalStreetName(originStreetName, lowerStreetName);

				if (convIRStreet != null && convIRStreet.getPrefixDirection().isEmpty() && convIRStreet.getSuffixDirection().isEmpty()) {
					if (knowledgeRepository.getStreetStrongRoot(convIRStreet.getSuffixStreetType()) != null
							|| knowledgeRepository.getStreetStrongRoot(convIRStreet.getPrefixStreetType()) != null) {
						return convIRStreet;
					}
				}
			}
			return irStreet;
		}

		return standardizeLocalStreetName(originStreetName, lowerStreetName);
	}

	public Street constructStreet(String originStreetName, String mainName, String prefixDirection,
			String prefixStreetType, String suffixDirection, String suffixStreetType) {

		// an article word as main name absorbs the adjacent suffix
		if (KnowledgeHelper.isAliasContainerListContains(knowledgeRepository.getArticleWordList(), mainName)) {
			if (!StringUtils.isEmpty(suffixStreetType) && StringUtils.isEmpty(suffixDirection)) {
				mainName = mainName + " " + suffixStreetType;
				suffixStreetType = "";
			} else if (!StringUtils.isEmpty(suffixDirection) && StringUtils.isEmpty(suffixStreetType)) {
				mainName = mainName + " " + suffixDirection;
				suffixDirection = "";
			} else if (!StringUtils.isEmpty(suffixDirection) && !StringUtils.isEmpty(suffixStreetType)) {
				String lowerOrigin = null == locale ? originStreetName.toLowerCase() : originStreetName.toLowerCase(locale);
				int idx0 = lowerOrigin.lastIndexOf(suffixStreetType);
				int idx1 = lowerOrigin.lastIndexOf(suffixDirection);
				if (idx0 < idx1) {
					mainName = mainName + " " + suffixStreetType;
					suffixStreetType = "";
				} else {
					mainName = mainName + " " + suffixDirection;
					suffixDirection = "";
				}
			}
		}

		String extendInfo = "";

		// root
		RootAliasContainer prefixDirectionRoot = knowledgeRepository.getDirectionRoot(prefixDirection);
		RootAliasContainer suffixDirectionRoot = knowledgeRepository.getDirectionRoot(suffixDirection);
		RootAliasContainer prefixStreetTypeRoot = knowledgeRepository.getStreetPrefixRoot(prefixStreetType);
		RootAliasContainer suffixStreetTypeRoot = knowledgeRepository.getStreetSuffixRoot(suffixStreetType);

		if (prefixStreetTypeRoot == null) {
			prefixStreetTypeRoot = knowledgeRepository.getHighwayPrefixRoot(prefixStreetType);
		}

		if (null == prefixDirectionRoot) {
			prefixDirectionRoot = knowledgeRepository.getCommonAbbrRoot(prefixDirection);
		}

		if (null == suffixDirectionRoot) {
			suffixDirectionRoot = knowledgeRepository.getCommonAbbrRoot(suffixDirection);
		}

		if (null == prefixStreetTypeRoot) {
			prefixStreetTypeRoot = knowledgeRepository.getCommonAbbrRoot(prefixStreetType);
		}

		if (null == suffixStreetTypeRoot) {
			suffixStreetTypeRoot = knowledgeRepository.getCommonAbbrRoot(suffixStreetType);
		}

		if (prefixDirectionRoot != null) {
			prefixDirection = prefixDirectionRoot.getRoot();
		}

		if (suffixDirectionRoot != null) {
			suffixDirection = suffixDirectionRoot.getRoot();
		}

		if (prefixStreetTypeRoot != null) {
			prefixStreetType = prefixStreetTypeRoot.getRoot();
		}

		if (suffixStreetTypeRoot != null) {
			suffixStreetType = suffixStreetTypeRoot.getRoot();
		}

		// main name: replace common words with their roots
		mainName = replaceMainName(mainName);

		return new Street(originStreetName, mainName, prefixDirection, prefixStreetType, suffixDirection,
				suffixStreetType, extendInfo, false);
	}

	/**
	 * A full-name common root replaces the whole name; only when none exists are individual common
	 * words replaced.
	 */
	protected String replaceMainName(String mainName) {
		String root = mainName;
		RootAliasContainer commonList = knowledgeRepository.getFullCommonRoot(mainName);

		if (commonList != null) {
			root = commonList.getRoot();
		} else {
			root = KnowledgeHelper.commonWordReplace(knowledgeRepository, mainName);
		}

		return root;

	}
}
