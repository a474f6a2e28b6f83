/*
 * Turns a Chinese street string into a Street by splitting it into a body, directions, street
 * types and a trailing number. standardize asks an owned CNRouteNumberStandardizer first, then
 * falls back to a local regex parse or lets that parse override the result. The local parse tries
 * a fixed chain of patterns, and the first full match decides how its groups map to parts.
 * constructStreet then swaps each part for its knowledge-repository root. The patterns come from
 * repository word lists via initializePattern or from pattern files via initialize, and one of
 * these must run before any parse.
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
import com.fenvovel.address.common.util.CustomAliasUtil;
import com.fenvovel.address.common.util.PatternUtil;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeType;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Holds the compiled patterns as mutable instance fields that are replaced whenever
 * initializePattern or initialize runs. The group indexes read in standardizeLocalStreetName and
 * standardizeMinimizeBodyLocalStreetName are tied to how these patterns are assembled.
 */
public class CNStreetStandardizer extends AbstractStreetStandardizer {
	public static final StandardizerName STANDARDIZER_NAME = StandardizerName.CN_STREET;

	public static final String PATTERN_CONFIG_ROUTNUMBER_PATH = "/routenumber";

	private static final String SEPERATOR = "~";

	// pattern
	public Pattern PATTERN_DIRECTION_STREET_TYPE_STREET_TYPE;
	public Pattern PATTERN_STREET_TYPE_DIRECTION_STREET_TYPE;
	public Pattern PATTERN_STREET_TYPE_STREET_TYPE;
	public Pattern PATTERN_DIRECTION_STREET_TYPE_0;
	public Pattern PATTERN_STREET_TYPE_DIRECTION;
	public Pattern PATTERN_DIRECTION_STREET_TYPE_1;
	public Pattern PATTERN_STREET_TYPE;
	public Pattern PATTERN_DIRECTION_0;
	public Pattern PATTERN_DIRECTION_1;

	public Pattern PATTERN_STREET_NAME_WORD;
	/**
	 * Lazy, so the street name takes as few characters as it can and leaves the trailing
	 * characters to the optional direction, number, type and door parts that follow it.
	 */
	public String PATTERN_STREET_NAME = "(.+?)";
	/**
	 * Optional door number: digits with at most one trailing marker character. The whole part is
	 * one group and the digits alone are the next group.
	 */
	public String PATTERN_DOOR_NUMBER_MAY = "((\\d+)[弄|号]?)?";
	/**
	 * Road section such as 4段: optional digits followed by 段. The whole part is one group and the
	 * digits are the next group.
	 */
	public String PATTERN_NAME_PART_MAY = "((\\d+)?[段])";
	/**
	 * Matches 第 followed by digits. Group 1 is 第 and group 2 is the digits; normalizeNumbers keeps
	 * the digits and drops group 1.
	 */
	private static Pattern PATTERN_DOOR_NUMBER_ORDINARY = Pattern.compile("(第)(\\d+)");
	/**
	 * Matches a body ending in 外 or 内. constructStreet splits that last character off as a suffix
	 * direction when no real direction was found.
	 */
	private static Pattern PATTERN_BODY_VIRTUAL_DIRECTION = Pattern.compile("(.+?)(外|内)");
	public String PATTERN_NUMBER_ROAD_MAY = "(\\d+)?";
	public Pattern PATTERN_NUMERIC_WORD;
	/**
	 * Owned route-number standardizer. It is initialized, generated and written under this
	 * standardizer's pattern path plus the routenumber subpath.
	 */
	protected final CNRouteNumberStandardizer routeNumberStandardizer = new CNRouteNumberStandardizer();
	/**
	 * Whole bodies that isOneTerm keeps intact instead of splitting a direction off them. The
	 * match is against the entire joined body, so 中山北 is not covered by 中山.
	 */
	private static String excludeDirectionWord = "(中山|中国|南门港|东方红|北池子|东大门|西大门|北大门|南大门|东铁桥)";

	/**
	 * With isRewrite set, rebuilds the patterns from the repository before writing them. The
	 * route-number patterns are written separately under their own subpath.
	 */
	@Override
	public void generatePatterns(String patternPath, boolean isRewrite) {
		if (isRewrite) {
			this.initializePattern();
		}
		writePattern(patternPath, isRewrite);
		routeNumberStandardizer.generatePatterns(patternPath + PATTERN_CONFIG_ROUTNUMBER_PATH, isRewrite);
	}

	/**
	 * Returns false, leaving the fields untouched, when the superclass initialization fails. Every
	 * pattern is built from the same blocks, so the group numbers each parse branch reads depend
	 * on the group count of PATTERN_DIRECTION and of the suffix alternation.
	 */
	@Override
	protected boolean initializePattern() {

		if (!super.initializePattern()) {
			return false;
		}

		// An empty group stands in when the repository has no suffixes. Each suffix slot then
		// still adds a capturing group, so the indexes read later keep their positions.
		String suffix = "()";
		if(!CollectionUtils.isEmpty(this.knowledgeRepository.getStreetSuffixList())){
			suffix = createPatternFromAliasContainers(this.knowledgeRepository.getStreetSuffixList());
		}
		// Layout is optional leading direction, name, direction, two street types, then an
		// optional door number. The parse joins the two types and looks the pair up as one suffix.
		PATTERN_DIRECTION_STREET_TYPE_STREET_TYPE = Pattern.compile("^" +
				PATTERN_DIRECTION + "?"
				+ "([\\s-,]?)"
				+ PATTERN_STREET_NAME
				+ "([\\s-,]?)"
				+ PATTERN_DIRECTION
				+ "([\\s-,]?)"
				+ suffix
				+ "([\\s-,]?)"
				+ suffix
				+ PATTERN_DOOR_NUMBER_MAY
				+ "$");

		PATTERN_STREET_TYPE_DIRECTION_STREET_TYPE = Pattern.compile("^" +
				PATTERN_STREET_NAME
				+ "([\\s-,]?)"
				+ suffix
				+ "([\\s-,]?)"
				+ PATTERN_DIRECTION
				+ "([\\s-,]?)"
				+ suffix
				+ PATTERN_DOOR_NUMBER_MAY
				+ "$");

		PATTERN_STREET_TYPE_STREET_TYPE = Pattern.compile("^" +
				PATTERN_STREET_NAME
				+ "([\\s-,]?)"
				+ suffix
				+ "([\\s-,]?)"
				+ suffix
				+ PATTERN_DOOR_NUMBER_MAY
				+ "$");

		PATTERN_DIRECTION_STREET_TYPE_0 = Pattern.compile("^" +
				PATTERN_STREET_NAME
				+ "([\\s-,]?)"
				+ PATTERN_DIRECTION
				+ "([\\s-,]?)"
				+ PATTERN_NUMBER_ROAD_MAY
				+ "([\\s-,]?)"
				+ suffix
				+ PATTERN_DOOR_NUMBER_MAY
				+ "$");

		PATTERN_STREET_TYPE_DIRECTION = Pattern.compile("^" +
				PATTERN_STREET_NAME
				+ "([\\s-,]?)"
				+ suffix
				+ "([\\s-,]?)"
				+ PATTERN_DIRECTION
				+ PATTERN_DOOR_NUMBER_MAY
				+ "$");

		PATTERN_DIRECTION_STREET_TYPE_1 = Pattern.compile("^" +
				PATTERN_DIRECTION
				+ "([\\s-,]?)"
				+ PATTERN_STREET_NAME
				+ "([\\s-,]?)"
				+ PATTERN_NUMBER_ROAD_MAY
				+ "([\\s-,]?)"
				+ suffix
				+ PATTERN_DOOR_NUMBER_MAY
				+ "$");

		// The street type is optional here, so this pattern is much looser than those before it
		// and is tried after the stricter ones in standardizeLocalStreetName.
		PATTERN_STREET_TYPE = Pattern.compile("^" +
				PATTERN_STREET_NAME
				+ "([\\s-,]?)"
				+ PATTERN_NUMBER_ROAD_MAY
				+ "([\\s-,]?)"
				+ suffix+"?"
				+ PATTERN_DOOR_NUMBER_MAY
				+ "$");

		PATTERN_DIRECTION_0 = Pattern.compile("^" +
				PATTERN_STREET_NAME
				+ "([\\s-,]?)"
				+ PATTERN_DIRECTION
				+ PATTERN_DOOR_NUMBER_MAY
				+ "$");

		PATTERN_DIRECTION_1 = Pattern.compile("^" +
				PATTERN_DIRECTION
				+ "([\\s-,]?)"
				+ PATTERN_STREET_NAME
				+ PATTERN_DOOR_NUMBER_MAY
				+ "$");
		/**
		 * e.g. 中正北路4段
		 * 	   厦门东路2段59巷
		 *     中央北路二段24巷47号
		 *     民權中路第一段215巷2號
		 * */
		PATTERN_STREET_NAME_WORD = Pattern.compile("^" +
				PATTERN_STREET_NAME
				+ "([\\s-,]?)"
				+ PATTERN_DIRECTION+"?"
				+ PATTERN_NUMBER_ROAD_MAY
				+ "([\\s-,]?)"
				+ suffix
				+ PATTERN_DIRECTION+"?"
				+ PATTERN_NAME_PART_MAY
				+ "$");

		// Built from the repository's numeric words. replaceNumbers reads group 1 of each match
		// and looks that text up as a numeric word root.
		PATTERN_NUMERIC_WORD = Pattern.compile(createPatternFromAliasContainers(this.knowledgeRepository
				.getNumericWordList()));
		return true;
	}

	/**
	 * Returns an empty map when a requested reload fails. The keys are also the file names that
	 * initialize and writePattern use, so a renamed key must change in all three places.
	 */
	@Override
	public Map<String, Pattern> getPatterns(boolean isReLoad) {
		if(isReLoad){
			if(!this.initializePattern()){
				return new HashMap<String, Pattern>();
			}
		}

		//Use a map to keep patterns
		Map<String, Pattern> patterns = new HashMap<String, Pattern>();

		patterns.put("PATTERN_DIRECTION_STREET_TYPE_STREET_TYPE",
				this.PATTERN_DIRECTION_STREET_TYPE_STREET_TYPE);

		patterns.put("PATTERN_STREET_TYPE_DIRECTION_STREET_TYPE",
				this.PATTERN_STREET_TYPE_DIRECTION_STREET_TYPE);

		patterns.put("PATTERN_STREET_TYPE_STREET_TYPE",
				this.PATTERN_STREET_TYPE_STREET_TYPE);

		patterns.put("PATTERN_DIRECTION_STREET_TYPE_0",
				this.PATTERN_DIRECTION_STREET_TYPE_0);

		patterns.put("PATTERN_STREET_TYPE_DIRECTION",
				this.PATTERN_STREET_TYPE_DIRECTION);

		patterns.put("PATTERN_DIRECTION_STREET_TYPE_1",
				this.PATTERN_DIRECTION_STREET_TYPE_1);

		patterns.put("PATTERN_STREET_TYPE",
				this.PATTERN_STREET_TYPE);

		patterns.put("PATTERN_DIRECTION_0",
				this.PATTERN_DIRECTION_0);

		patterns.put("PATTERN_DIRECTION_1",
				this.PATTERN_DIRECTION_1);

		patterns.put("PATTERN_NUMERIC_WORD",
				this.PATTERN_NUMERIC_WORD);

		patterns.put("PATTERN_STREET_NAME_WORD",
				this.PATTERN_STREET_NAME_WORD);

		// Merges the route-number patterns in. writePattern removes their keys again so they are
		// not written into this standardizer's directory.
		patterns.putAll(routeNumberStandardizer.getPatterns(isReLoad));
		return patterns;
	}

	/**
	 * Calls routeNumberStandardizer.getPatterns and this.getPatterns with isRewrite, so on a
	 * rewrite initializePattern runs again here. Each remaining pattern is then written to a file
	 * named by its key.
	 */
	private void writePattern(String patternPath, boolean isRewrite) {
		Set<String> keySet = routeNumberStandardizer.getPatterns(isRewrite).keySet();
		Map<String, Pattern> ptMap = this.getPatterns(isRewrite);
		for (Map.Entry<String, Pattern> entry : ptMap.entrySet()) {
			if (keySet.contains(entry.getKey())) {
				continue;
			}
			PatternUtil.writePattern(entry.getValue(), patternPath, entry.getKey());
		}
	}

	/**
	 * Synchronized, and returns at once when init is already set, so only the first call loads
	 * anything. Patterns are read from files under patternPath by key. Only
	 * PATTERN_STREET_NAME_WORD is null-checked before use, so every other pattern has to load.
	 */
	@Override
	public synchronized boolean initialize(final KnowledgeRepository knowledgeRepo, String patternPath) {
		if (init) {
			return true;
		}
		super.initialize(knowledgeRepo, patternPath);
		// Route-number patterns live in the routenumber subdirectory, which is where
		// generatePatterns writes them.
		routeNumberStandardizer.initialize(knowledgeRepo, patternPath + PATTERN_CONFIG_ROUTNUMBER_PATH);
		this.PATTERN_DIRECTION_STREET_TYPE_STREET_TYPE =
				PatternUtil.getPattern(patternPath,"PATTERN_DIRECTION_STREET_TYPE_STREET_TYPE");
		this.PATTERN_STREET_TYPE_DIRECTION_STREET_TYPE =
				PatternUtil.getPattern(patternPath,"PATTERN_STREET_TYPE_DIRECTION_STREET_TYPE");
		this.PATTERN_STREET_TYPE_STREET_TYPE =
				PatternUtil.getPattern(patternPath,"PATTERN_STREET_TYPE_STREET_TYPE");
		this.PATTERN_DIRECTION_STREET_TYPE_0 =
				PatternUtil.getPattern(patternPath,"PATTERN_DIRECTION_STREET_TYPE_0");
		this.PATTERN_STREET_TYPE_DIRECTION =
				PatternUtil.getPattern(patternPath,"PATTERN_STREET_TYPE_DIRECTION");
		this.PATTERN_DIRECTION_STREET_TYPE_1 =
				PatternUtil.getPattern(patternPath,"PATTERN_DIRECTION_STREET_TYPE_1");
		this.PATTERN_STREET_TYPE =
				PatternUtil.getPattern(patternPath,"PATTERN_STREET_TYPE");
		this.PATTERN_DIRECTION_0 =
				PatternUtil.getPattern(patternPath,"PATTERN_DIRECTION_0");
		this.PATTERN_DIRECTION_1 =
				PatternUtil.getPattern(patternPath,"PATTERN_DIRECTION_1");
		this.PATTERN_NUMERIC_WORD =
				PatternUtil.getPattern(patternPath,"PATTERN_NUMERIC_WORD");
		this.PATTERN_STREET_NAME_WORD =
				PatternUtil.getPattern(patternPath,"PATTERN_STREET_NAME_WORD");
		return true;
	}

	/**
	 * Returns null for empty or blank input, and when a group-index or matcher-state error is
	 * thrown during the parse. The text is cleaned and normalized, then matched against the
	 * patterns in a fixed order. The first full match decides which groups become the body, prefix
	 * direction, suffix direction, suffix type and other number. Secondary parts such as door or
	 * section numbers are appended to the body after a tilde. The prefix street type is always
	 * empty here.
	 */
	public Street standardizeLocalStreetName(final ACCountry country, final ACLanguage language,
			final String originalString, final String lowerCleanString) {
		if (StringUtils.isEmpty(lowerCleanString)
				|| StringUtils.isBlank(lowerCleanString)) {
			return null;
		}
		String prefixDirection = "";
		String direction = "";
		String prefixStreetType = "";
		String suffixStreetType = "";
		String otherNumber = "";
		String strN = "";
		// Order matters. Parentheses and punctuation go first, then numeric words become roots,
		// then 第 before digits is dropped. Spaces are removed last so the patterns see one
		// unbroken string.
		String strBody = removeParentheses(lowerCleanString);
		strBody = StringHelper.removeConditionPunctuation(strBody);
		strBody = replaceNumbers(strBody);//handles 九条河 三号桥 一条街
		// Taken before normalizeNumbers removes 第, so the PATTERN_STREET_TYPE branch can still
		// tell that an ordinal was present.
		boolean norlizeNum = isNorlizeNum(strBody);

		strBody = normalizeNumbers(strBody);
		strBody = StringUtils.remove(strBody, " ");
		Matcher mat = null;
		/**
		 * 设置是否自身具备方向信息标志
		 */
		boolean minimizeFlag = false;

		try {
			/**
			 *
			 * when state is 【
			 * 			body,streetType,1
			 *              三元西里,二段,24巷47号
			 *      	body,directoin,streetType,1
			 *      		南关南二条街
			 *      	body,numberstreetType,1
			 *      		中正北路4段
			 *      		阜外大街7
			 *      		北巷十三号
			 *      		府右街110号
			 *      	directoin,body,2
			 *      		北二环东路
			 *      	directoin_0,body,numberstreetType_0,1
			 *      	directoin_1,body,numberstreetType_1,1
			 *      	 】
			 */
			String suffixTypeAbbr = strBody;
			//形如:中正北路4段
			if (null != this.PATTERN_STREET_NAME_WORD
					&& (mat = this.PATTERN_STREET_NAME_WORD.matcher(suffixTypeAbbr)).matches()){
				// Group 1 is the name, group 3 the direction after it, and group 6 the street
				// type. Groups 7 and 9 are trailing parts that either become the direction or go
				// into the part appended after the tilde.
				strN = mat.group(1);
				suffixStreetType = mat.group(6);
				if(StringUtils.isNotEmpty(mat.group(3))){
					direction = mat.group(3);
				}
				// If a direction was found after the name, groups 7 and 9 are both appended.
				// Otherwise group 7 becomes the direction only when group 9 is also present, and
				// is appended when it is not. For example, with group 1 中正, direction 北, group 7
				// empty and group 9 equal to 4, strN becomes 中正~4.
				StringBuffer minimizeSb=new StringBuffer();
				/**择中选择第一个方向
				 * 1 北大街4段 -北大街&4段
				 * 2 北路东
				 * 3 北路4段东
				 * 4 北路东4段
				 * 北路3段2号之三
				 * 北路4b
				 *  **/
				if(StringUtils.isNotEmpty(direction)){
					if(StringUtils.isNotEmpty(mat.group(7)))
						minimizeSb.append(mat.group(7));
					if(StringUtils.isNotEmpty(mat.group(9)))
						minimizeSb.append(mat.group(9));
				}else{
					if(StringUtils.isNotEmpty(mat.group(7))){
						if(StringUtils.isNotEmpty(mat.group(9))){
							direction=mat.group(7);
							minimizeSb.append(mat.group(9));
						}else{
							minimizeSb.append(mat.group(7));
						}
					}
				}
				String minimizeBody=minimizeSb.toString();
				if(StringUtils.isNotEmpty(minimizeBody)){
					strN = strN + "~" + minimizeBody;
				}
			} else if ((mat = this.PATTERN_DIRECTION_STREET_TYPE_STREET_TYPE.matcher(suffixTypeAbbr)).matches()) {
				// Only this branch and the next two set minimizeFlag, which later triggers the
				// layer-stripping pass on the cleaned body.
				minimizeFlag = true;
				// With nine or more groups, the optional leading direction occupies group 1 and
				// the name starts at group 3. The else branch reads a layout with fewer groups,
				// where the name is group 1.
				if (mat.groupCount() >= 9) {
					String possibleBody = mat.group(3) + mat.group(5);
					// isOneTerm keeps the name and direction together as one body when the name is
					// a single character or the joined text is one of the excluded words.
					if (this.isOneTerm(mat.group(3), mat.group(5), possibleBody)) {
						strN = possibleBody;
					} else {
						prefixDirection = StringUtils.trimToEmpty(mat.group(1));
						strN = mat.group(3);
						direction = mat.group(5);
					}
					// The two street types are joined and looked up as a single suffix root. When
					// the pair is unknown, only the second type is kept.
					String suffixAbbr = mat.group(7) + mat.group(9);
					RootAliasContainer suffixTemp = this.knowledgeRepository.getStreetSuffixRoot(suffixAbbr);
					if (null != suffixTemp) {
						suffixStreetType = suffixTemp.getRoot();
					} else {
						suffixStreetType = mat.group(9);

					}
				} else {
					String possibleBody = mat.group(1) + mat.group(3);
					if (this.isOneTerm(mat.group(1), mat.group(3), possibleBody)) {
						strN = possibleBody;
					} else {
						strN = mat.group(1);
						direction = mat.group(3);
					}
					String suffixAbbr = mat.group(5) + mat.group(7);
					RootAliasContainer suffixTemp = this.knowledgeRepository.getStreetSuffixRoot(suffixAbbr);
					if (null != suffixTemp) {
						suffixStreetType = suffixTemp.getRoot();
					} else {
						suffixStreetType = mat.group(7);
					}
				}
			} else if ((mat = this.PATTERN_STREET_TYPE_DIRECTION_STREET_TYPE.matcher(suffixTypeAbbr)).matches()) {
				minimizeFlag = true;
				// A one-character name absorbs the first street type into the body, so a
				// single-character name is not left alone as the body.
				if (mat.group(1).length() < 2) {
					strN = mat.group(1) + mat.group(3);
				} else {
					strN = mat.group(1);
				}
				direction = mat.group(5);
				suffixStreetType = mat.group(7);

			} else if ((mat = this.PATTERN_STREET_TYPE_STREET_TYPE.matcher(suffixTypeAbbr)).matches()) {
				minimizeFlag = true;
				// As above, a one-character name takes the first street type. Otherwise the two
				// types are looked up as one suffix. Group 7, when the pattern has that many
				// groups and it is non-empty, is appended after a tilde.
				if (mat.group(1).length() < 2) {
					strN = mat.group(1) + mat.group(3);
					suffixStreetType = mat.group(5);
				} else {
					strN = mat.group(1);
					String suffixAbbr = mat.group(3) + mat.group(5);
					RootAliasContainer suffixTemp = this.knowledgeRepository.getStreetSuffixRoot(suffixAbbr);
					if (null != suffixTemp) {
						suffixStreetType = suffixTemp.getRoot();
					} else {
						suffixStreetType = mat.group(5);

					}
				}
				if (mat.groupCount() >= 7 && StringUtils.isNotEmpty(mat.group(7))) {
					strN = strN + "~" + mat.group(7);
				}

			} else if ((mat = this.PATTERN_DIRECTION_STREET_TYPE_0.matcher(suffixTypeAbbr)).matches()) {
				// Group 5, the number before the street type, becomes the other number that
				// constructStreet receives as its numeric word. Group 8, the door number, is
				// appended to the body after a tilde.
				String possibleBody = mat.group(1) + mat.group(3);
				if (this.isOneTerm(mat.group(1), mat.group(3), possibleBody)) {
					strN = possibleBody;
				} else {
					strN = mat.group(1);
					direction = mat.group(3);
				}
				if (StringUtils.isNotEmpty(mat.group(8))) {
					strN = strN + "~" + mat.group(8);
				}
				if (StringUtils.isNotEmpty(mat.group(5))) {
					otherNumber = mat.group(5);
				}
				suffixStreetType = mat.group(7);

			} else if ((mat = this.PATTERN_STREET_TYPE_DIRECTION.matcher(suffixTypeAbbr)).matches()) {
				strN = mat.group(1);
				suffixStreetType = mat.group(3);
				direction = mat.group(5);
			} else if ((mat = this.PATTERN_DIRECTION_STREET_TYPE_1.matcher(suffixTypeAbbr)).matches()) {
				String possibleBody = mat.group(1) + mat.group(3);
				// As in the PATTERN_DIRECTION_1 branch, the name (group 3), not the direction,
				// is the part tested for length 1.
				if (this.isOneTerm(mat.group(3), mat.group(1), possibleBody)) {
					strN = possibleBody;
				} else {
					prefixDirection = mat.group(1);
					strN = mat.group(3);
				}
				if (StringUtils.isNotEmpty(mat.group(5))) {
					otherNumber = mat.group(5);
				}
				if (StringUtils.isNotEmpty(mat.group(8))) {
					strN = strN + "~" + mat.group(8);
				}
				suffixStreetType = mat.group(7);

			} else if ((mat = this.PATTERN_STREET_TYPE.matcher(suffixTypeAbbr)).matches()) {
				// A one-character name is handled specially unless the input had 第 before digits.
				// Longer names, or ordinal input, take the plain split in the else branch.
				if (mat.group(1).length() < 2 && !norlizeNum) {
					if (StringUtils.isEmpty(mat.group(3))) {
						// The loop below moves leading characters of the type onto the name when a
						// shorter tail is itself a known suffix. For example, if the match gave
						// name 阜 and type 石路 and 路 is a suffix root, the result is body 阜石 with
						// type 路. With no known tail the type stays whole.
						strN = mat.group(1);
						if (StringUtils.isNotEmpty(mat.group(5))) {
							suffixStreetType = mat.group(5);
						}

						// 阜石路
						for (int index = 1; index < suffixStreetType.length(); index++) {
							String suffixStr = suffixStreetType.substring(index);
							if (this.knowledgeRepository.getStreetSuffixRoot(suffixStr) != null) {
								strN += suffixStreetType.substring(0, index);
								suffixStreetType = suffixStr;
								break;
							}
						}
					} else {
						// When a number follows a one-character name, two numeric parts are
						// joined. Otherwise only the first digit joins the name and the rest
						// becomes the other number, e.g. name 北 and number 13 give body 北1 and
						// other number 3.
						String prefix = mat.group(1);
						if (StringUtils.isNotEmpty(mat.group(5))) {
							suffixStreetType = mat.group(5);
						}
						String other = mat.group(3);
						// 北巷十三号
						if (StringUtils.isNumeric(prefix) && StringUtils.isNumeric(other)) {
							strN = prefix + other;
						} else {
							strN = prefix + other.charAt(0);
							if (other.length() > 1) {
								otherNumber = other.substring(1);
							}

						}

					}
				} else {
					// Group 7, when present, is appended after a tilde. Group 3, a number before
					// the type, becomes the other number.
					strN = mat.group(1);
					if (mat.groupCount() >= 7 && StringUtils.isNotEmpty(mat.group(7))) {
						strN = strN + "~" + mat.group(7);
					}
					if (StringUtils.isNotEmpty(mat.group(5))) {
						suffixStreetType = mat.group(5);
					}
					if (StringUtils.isNotEmpty(mat.group(3))) {
						otherNumber = mat.group(3);
					}
				}

			} else if ((mat = this.PATTERN_DIRECTION_0.matcher(suffixTypeAbbr)).matches()) {
				strN = mat.group(1);
				direction = mat.group(3);
			} else if ((mat = this.PATTERN_DIRECTION_1.matcher(suffixTypeAbbr)).matches()) {
				String possibleBody = mat.group(1) + mat.group(3);
				if (this.isOneTerm(mat.group(3), mat.group(1), possibleBody)) {
					strN = possibleBody;
				} else {
					prefixDirection = mat.group(1);
					strN = mat.group(3);
				}
			} else {
				// No pattern matched, so the whole cleaned text becomes the body with no other
				// parts.
				strN = strBody;
			}
			// The direction found after the name is passed as the suffix direction, and
			// otherNumber goes into the numeric word slot.
			Street street = this.constructStreet(country, language, originalString, strN, prefixDirection,
					prefixStreetType, direction, suffixStreetType, otherNumber);
			// Runs on the cleaned body, not on strN, and only adds minimize data to the street
			// already built.
			if (minimizeFlag) {
				standardizeMinimizeBodyLocalStreetName(strBody, street);
			}
			return street;
		} catch (IllegalStateException e1) {
			// A group index beyond the pattern's group count throws IndexOutOfBoundsException, and
			// reading groups without a match throws IllegalStateException. Both end the parse with
			// null.
			System.out.print(e1);
			return null;
		} catch (IndexOutOfBoundsException e) {
			System.out.print(e);
			return null;
		}
	}

	/**
	 * Treats the whole cleaned string as the body, so every other part passed to constructStreet
	 * is empty. Only its trailing 外/内 split can still move anything out of the body. Any exception
	 * yields null.
	 */
	public Street standardizeAllBodyLocalStreetName(ACCountry country, ACLanguage language, String originalString,
			String notRemoveDirectionString) {
		if (StringUtils.isEmpty(notRemoveDirectionString) || StringUtils.isBlank(notRemoveDirectionString)) {
			return null;
		}
				String strN = "";
				String direction = "";
				String numWord = "";
				String suffixStreetType = "";
				String otherNumber = "";
				// Same cleaning steps as standardizeLocalStreetName, without the ordinal flag.
				String strBody = removeParentheses(notRemoveDirectionString);
				strBody = StringHelper.removeConditionPunctuation(strBody);
				strBody = replaceNumbers(strBody);
				strBody = normalizeNumbers(strBody);
				strBody = StringUtils.remove(strBody, " ");
		try {
			return this.constructStreet(country, language, originalString, strBody, strN, numWord, direction,
					suffixStreetType, otherNumber);
		} catch (Exception e) {
			System.out.print(e);
			return null;
		}

	}

	/**
	 * Repeatedly strips one layer of direction or street type off the body until no pattern
	 * matches or a pass leaves it unchanged. Each pass adds one entry, possibly empty, to each of
	 * the three lists, so index i of every list describes the same layer. Nothing is set on the
	 * street when the body ends as it began.
	 */
	private void standardizeMinimizeBodyLocalStreetName(String strBody, Street street) {
		List<String> prefixDirectionList=new ArrayList<>();
		List<String> suffixDirectionList=new ArrayList<>();
		List<String> suffixTypeList=new ArrayList<>();
		String initStrBody=strBody;
		Matcher mat = null;
		while (true) {
			// Compared after the match to stop the loop. PATTERN_STREET_TYPE can return its input
			// unchanged, for example when the name group is one character, and without this check
			// the loop would not end.
			String lastStrBody=strBody;
			String prefixDirectionAbbr="";
			String directionAbbr="";
			String suffixStreetTypeAbbr="";
			if ((mat = this.PATTERN_DIRECTION_STREET_TYPE_0.matcher(strBody)).matches()) {
				//北路4段 北路4段东
				String possibleBody = mat.group(1) + mat.group(3);
				if (this.isOneTerm(mat.group(1), mat.group(3), possibleBody)) {
					strBody = possibleBody;
				} else {
					strBody = mat.group(1);
					directionAbbr = mat.group(3);
				}
				suffixStreetTypeAbbr = mat.group(7);
			} else if ((mat = this.PATTERN_STREET_TYPE.matcher(strBody)).matches()) {
				//北大街 北大街东
				//中央北路4巷3号
				if (StringUtils.length(mat.group(1)) > 1) {
					// Only a name of two or more characters is taken as the new body; a shorter
					// one ends the loop through the equality check.
					strBody = mat.group(1);
						if (StringUtils.isNotEmpty(mat.group(5))) {
								suffixStreetTypeAbbr = mat.group(5);
						}
				}

			} else if ((mat = this.PATTERN_STREET_TYPE_DIRECTION.matcher(strBody)).matches()) {
				//北路东
				strBody = mat.group(1);
				suffixStreetTypeAbbr = mat.group(3);
				directionAbbr = mat.group(5);
			} else if ((mat = this.PATTERN_DIRECTION_STREET_TYPE_1.matcher(strBody)).matches()) {
				//北路4段 北路北 ......
				String possibleBody = mat.group(1) + mat.group(3);
				if (this.isOneTerm(mat.group(3), mat.group(1), possibleBody)) {
					strBody = possibleBody;
				} else {
					prefixDirectionAbbr=mat.group(1);
					strBody = mat.group(3);
				}
				suffixStreetTypeAbbr = mat.group(7);
			} else if ((mat = this.PATTERN_DIRECTION_0.matcher(strBody)).matches()) {
				strBody = mat.group(1);
				directionAbbr = mat.group(3);
			} else if ((mat = this.PATTERN_DIRECTION_1.matcher(strBody)).matches()) {
				String possibleBody = mat.group(1) + mat.group(3);
				if (this.isOneTerm(mat.group(3), mat.group(1), possibleBody)) {
					strBody = possibleBody;
				} else {
					prefixDirectionAbbr=mat.group(1);
					strBody = mat.group(3);
				}
			} else {
				break;
			}
			if(StringUtils.equalsIgnoreCase(lastStrBody, strBody)){
				break;
			}
			// Appended only after a change, so every list has one entry per stripped layer.
			prefixDirectionList.add(prefixDirectionAbbr);
			suffixDirectionList.add(directionAbbr);
			suffixTypeList.add(suffixStreetTypeAbbr);
		}
		if((StringUtils.equalsIgnoreCase(initStrBody, strBody))) {
			return;
		}
		// Reaching here means at least one layer was stripped, so every list has at least one
		// entry.
		street.setMinimizeBody(strBody);
		// A list whose entries are all empty is left off the street.
		if(!isFilterBaseEmpty(suffixTypeList)){
			street.setOriginalSuffixTypeList(suffixTypeList);
		}
		if(!isFilterBaseEmpty(prefixDirectionList)){
			street.setPrefixDirectionList(prefixDirectionList);
		}
		if(!isFilterBaseEmpty(suffixDirectionList)){
			street.setSuffixDirectionList(suffixDirectionList);
		}

	}

	/**
	 * True only when every entry is empty, since the set then holds just the empty string. An
	 * empty list gives false.
	 */
	private boolean isFilterBaseEmpty(List<String> filterBase){
		HashSet<String> hashSet=new HashSet<>(filterBase);
		return hashSet.size()==1&&StringUtils.isEmpty(hashSet.iterator().next());
	}

	/**
	 * True when 第 followed by digits appears anywhere in the text.
	 */
	private boolean isNorlizeNum(String strBody) {
		boolean ret = false;
		Matcher mat = PATTERN_DOOR_NUMBER_ORDINARY.matcher(strBody);
		if (mat.find()) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Texts over 100 characters are returned unchanged. Each 第 directly before digits is dropped
	 * and the digits kept, e.g. 民權中路第1段 becomes 民權中路1段. An empty result falls back to the input.
	 */
	private String normalizeNumbers(String input) {
		/**
		 * removes the ordinal marker 第 in front of digits, e.g. 第1 -> 1
		 */
		if (input.length() > 100) {
			return input;
		}
		Matcher mat = PATTERN_DOOR_NUMBER_ORDINARY.matcher(input);
		String sb = "";
		int startIndex = 0;
		while (mat.find()) {
			int groupIndex = mat.start(1);
			sb = sb + input.substring(startIndex, groupIndex);
			sb = sb + mat.group(2);
			startIndex = mat.end(2);
		}
		sb = sb + input.substring(startIndex, input.length());
		if (StringUtils.isNotEmpty(sb)) {
			return sb;
		} else {
			return input;
		}
	}

	/**
	 * Texts over 100 characters are returned unchanged. Each numeric word match is replaced by its
	 * repository root, or kept as written when the repository has no root for it. Text between
	 * matches is copied as is. PATTERN_NUMERIC_WORD must be set before this runs.
	 */
	private String replaceNumbers(String input) {
		/**
		 * replaces numeric words with their root from the knowledge repository
		 */
		if (input.length() > 100) {
			return input;
		}
		Matcher mat = this.PATTERN_NUMERIC_WORD.matcher(input);
		String sb = "";
		RootAliasContainer numRoot = null;
		int startIndex = 0;
		while (mat.find()) {
			int groupIndex = mat.start(1);
			String numberWord = mat.group(1);
			numRoot = this.knowledgeRepository.getNumericWordRoot(numberWord);
			sb = sb + input.substring(startIndex, groupIndex);
			if (null != numRoot) {
				sb = sb + numRoot.getRoot();
			}else {
				sb = sb + numberWord;
			}
			startIndex = mat.end(1);
		}
		if (startIndex < input.length()) {
		}
		sb = sb + input.substring(startIndex, input.length());
		if (StringUtils.isNotEmpty(sb)) {
			return sb;
		} else {
			return input;
		}
	}

	/**
	 * Greedy, so everything from the first opening bracket to the last closing one is removed,
	 * e.g. A(x)B（y）C becomes AC. Half-width and full-width brackets may pair with each other.
	 */
	private String removeParentheses(String input) {
		/**
		 * remove parentheses
		 */
		return input.replaceAll("[(（].*[)）]", "");
	}

	/**
	 * True when the tested part is one character, or when the joined body is exactly one of the
	 * excluded words; callers then keep the joined body instead of splitting off the direction.
	 * For example, if a match split 东方红 into direction 东 and name 方红, the name has two characters,
	 * but 东方红 is excluded, so the body stays 东方红.
	 */
	private boolean isOneTerm(String testStr, String checkStr, String possibleBody) {
		if (testStr.length() == 1) {
			return true;
		}
		return possibleBody.matches(excludeDirectionWord);
	}

	/**
	 * Returns without setting a result for empty or blank input. The text is cleaned when the
	 * object asks for it, then lowercased with this standardizer's locale, or with the root locale
	 * when none is set.
	 */
	@Override
	public void standardize(StandardizeObject standardizeObject) {
		String strStreetName = standardizeObject.getStandardizeString();
		ACCountry country = standardizeObject.getCountry();
		final ACLanguage language = standardizeObject.getLanguage();
		if (StringUtils.isEmpty(strStreetName) || StringUtils.isBlank(strStreetName)) {
			return;
		}

		if (standardizeObject.isCleanup()) {
			// low case clean up
			strStreetName = this.cleanUp(strStreetName);
		}
		// to lower case again
		String lowerCaseStreetName;
		if (this.locale == null) {
			lowerCaseStreetName = strStreetName.toLowerCase(Locale.ROOT);
		} else {
			lowerCaseStreetName = strStreetName.toLowerCase(this.locale);
		}

		/**
		 * 开关：全部按主体字符串处理
		 */
		if(standardizeObject.isAllBodyStreetFlag()){
			Street allBodyStreetName = this
					.standardizeAllBodyLocalStreetName(country, language,
							strStreetName, lowerCaseStreetName);
			standardizeObject.setNormalizeName(allBodyStreetName);
			return;
		}

		// The route-number parse gets the cleaned but not lowercased string in its own
		// StandardizeObject, with the same country, locale and cleanup flag.
		StandardizeObject routeNUmObj = StandardizeObject.createInstance(standardizeObject.getCountry(), strStreetName,standardizeObject.getLocale(),standardizeObject.isCleanup());
		routeNumberStandardizer.standardize(routeNUmObj);
		final Street routeNumberStreetName = (Street) routeNUmObj.getNormalizeName();
		if (null != routeNumberStreetName) {
			// When the route-number body is itself a direction word, the local parse is run and
			// may replace it. Otherwise the route-number result is kept as is.
			if (null != this.knowledgeRepository.getDirectionRoot(routeNumberStreetName.getBody())) {
				Street localStreetName = this.standardizeLocalStreetName(country, language,
						strStreetName, lowerCaseStreetName);

				/**
				 * prefer the local parse when it has no direction but a strong street type
				 */
				if (null != localStreetName && localStreetName.getPrefixDirection().isEmpty()
						&& localStreetName.getSuffixDirection().isEmpty()
						&& (this.knowledgeRepository.getStreetStrongRoot(localStreetName
								.getSuffixStreetType()) != null
								|| this.knowledgeRepository.getStreetStrongRoot(localStreetName
										.getPrefixStreetType()) != null)) {
					standardizeObject.setNormalizeName(localStreetName);
					return;
				}
			}
			standardizeObject.setNormalizeName(routeNumberStreetName);
		} else {
			// No route number was recognized, so the local parse decides the result, which may be
			// null.
			Street localStreetName = this.standardizeLocalStreetName(country, language,
					strStreetName, lowerCaseStreetName);
			standardizeObject.setNormalizeName(localStreetName);
		}
	}

	/**
	 * When the body is an article word, one suffix part is folded back into it with a space. That
	 * is the type when only a type exists, the direction when only a direction exists, and, when
	 * both exist, the one whose last occurrence in the original string comes first. Each part is
	 * then replaced by its repository root, with fallbacks for unknown values.
	 */
	public Street constructStreet(final ACCountry country, final ACLanguage language,
			final String originalString, String body, String prefixDirection,
			String prefixStreetType, String suffixDirection, String suffixStreetType,
			String numWord) {
	if (KnowledgeHelper.isAliasContainerListContains(this.knowledgeRepository.getArticleWordList(),
					body)) {
		if (!StringUtils.isEmpty(suffixStreetType) && StringUtils.isEmpty(suffixDirection)) {
			body = body + " " + suffixStreetType;
			suffixStreetType = "";
		} else if (!StringUtils.isEmpty(suffixDirection) && StringUtils.isEmpty(suffixStreetType)) {
			body = body + " " + suffixDirection;
			suffixDirection = "";
		} else if (!StringUtils.isEmpty(suffixDirection) && !StringUtils.isEmpty(suffixStreetType)) {
			// lastIndexOf gives -1 for text absent from the original string, so an absent type
			// counts as coming first and is folded into the body.
			if (originalString.lastIndexOf(suffixStreetType) < originalString
					.lastIndexOf(suffixDirection)) {
				body = body + " " + suffixStreetType;
				suffixStreetType = "";
			} else {
				body = body + " " + suffixDirection;
				suffixDirection = "";
			}
		}
	}
	RootAliasContainer prefixDirectionRoot = null;
	prefixDirectionRoot = this.knowledgeRepository.getDirectionRoot(prefixDirection);
	RootAliasContainer suffixDirectionRoot = null;
	suffixDirectionRoot = this.knowledgeRepository.getDirectionRoot(suffixDirection);
	RootAliasContainer numWordRoot = null;
	numWordRoot = this.knowledgeRepository.getNumericWordRoot(numWord);
	// Street types may map to several roots, so they are looked up as lists.
	List<RootAliasContainer> prefixStreetTypeList = this.knowledgeRepository
			.getMultiRoots(prefixStreetType, KnowledgeType.STREET_PREFIX_TYPE);
	List<RootAliasContainer> suffixStreetTypeList = this.knowledgeRepository
			.getMultiRoots(suffixStreetType, KnowledgeType.STREET_SUFFIX_TYPE);
	// for ExpressWay,if no roots
	if (CollectionUtils.isEmpty(prefixStreetTypeList)) {
		// Prefix types fall back to highway prefix types and then to common abbreviations. Suffix
		// types fall back only to common abbreviations.
		prefixStreetTypeList = this.knowledgeRepository
				.getMultiRoots(prefixStreetType, KnowledgeType.HIGHWAY_PREFIX_TYPE);
	}
	// add common abbreviation
	if (null == prefixDirectionRoot
			) {
		// Unknown directions fall back to common abbreviation roots.
		prefixDirectionRoot = this.knowledgeRepository.getCommonAbbrRoot(prefixDirection);
	}
	// add common abbreviation
	if (null == suffixDirectionRoot
			) {
		suffixDirectionRoot = this.knowledgeRepository.getCommonAbbrRoot(suffixDirection);
	}
	// add for abbr.
	if (CollectionUtils.isEmpty(prefixStreetTypeList)) {
		prefixStreetTypeList = this.knowledgeRepository.getMultiRoots(prefixStreetType,
				KnowledgeType.ABBR_COMMON);
	}
	if (CollectionUtils.isEmpty(suffixStreetTypeList)) {
		suffixStreetTypeList = this.knowledgeRepository.getMultiRoots(suffixStreetType,
				KnowledgeType.ABBR_COMMON);
	}
	if (null != prefixDirectionRoot) {
		prefixDirection = prefixDirectionRoot.getRoot();
	}
	if (null != suffixDirectionRoot) {
		suffixDirection = suffixDirectionRoot.getRoot();
	}
	// Converts the root containers to strings, passing the raw type along with the list.
	List<String> prefixStreetTypeRoot = StandardizerUtils.getStreetUnitRootList(
			prefixStreetTypeList, prefixStreetType);
	List<String> suffixStreetTypeRoot = StandardizerUtils.getStreetUnitRootList(
			suffixStreetTypeList, suffixStreetType);
	if (null != numWordRoot) {
		numWord = numWordRoot.getRoot();
	}
	// Only a body with two or more characters before 外 or 内 is split, e.g. 二环外 gives body 二环 and
	// suffix direction 外, while 城外 stays whole.
	if (StringUtils.isEmpty(prefixDirection) && StringUtils.isEmpty(suffixDirection)) {
		Matcher mat = PATTERN_BODY_VIRTUAL_DIRECTION.matcher(body);
		if (null != mat && mat.matches()) {
			String bodyPart = mat.group(1);
			if (bodyPart.length() > 1) {
				body = bodyPart;
				suffixDirection = mat.group(2);
			}
		}
	}
	try {
		// Any exception from the check or the helper falls back to the plain construction below.
		if (QueryIdentifierHelper.isFord()) {
			return this.constructStreetAssistFord(country, language, originalString, body,
					prefixDirection, prefixStreetTypeRoot, suffixDirection, suffixStreetTypeRoot,
					numWord, body, prefixStreetType, suffixStreetType);
		}
	} catch (Exception e) {
	}
	// The body is passed both as the body and as the minimize body, with the raw type strings kept
	// alongside their root lists.
	return new Street(originalString, body, prefixDirection, prefixStreetTypeRoot,
			suffixDirection, suffixStreetTypeRoot, numWord, false, body,
			prefixStreetType, suffixStreetType);
	}

	/**
	 * When CustomAliasUtil has a custom root for this country and language, it replaces the first
	 * suffix type root in the list itself. Any other roots in the list are kept.
	 */
	private Street constructStreetAssistFord(ACCountry country, ACLanguage language,
			String originalString, String body, String prefixDirection,
			List<String> prefixStreetTypeRoot, String suffixDirection,
			List<String> suffixStreetTypeRoot, String numWord, String minimizeBody,
			String originalPrefixStreetType, String originalSuffixStreetType) {
		if (CollectionUtils.isNotEmpty(suffixStreetTypeRoot)) {
			final String suffixRootAbbr = CustomAliasUtil.getInstance().getCustomerStreetSufRoot(
					country, language, suffixStreetTypeRoot.get(0));
			if (StringUtils.isNotEmpty(suffixRootAbbr)) {
				suffixStreetTypeRoot.set(0, suffixRootAbbr);
			}
		}
		return new Street(originalString, body, prefixDirection, prefixStreetTypeRoot,
				suffixDirection, suffixStreetTypeRoot, numWord, false, minimizeBody,
				originalPrefixStreetType, originalSuffixStreetType);
	}
}
