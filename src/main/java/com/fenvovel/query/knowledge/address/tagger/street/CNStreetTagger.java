/*
 * Turns a tagged Chinese street string into a Street object. standardize first runs the
 * route-number standardizer and keeps its result. It falls back to the local parse when that
 * standardizer yields nothing, or when the local parse gives a direction-free street with a strong
 * street type while the route-number body is a direction. standardizeLocalStreetName reads tokens
 * by position according to the tag signature (letters such as N, D and S). constructStreet then
 * swaps each part for its repository root. The constructor builds the numeric-word regex that
 * replaceNumbers needs before any parse runs.
 */
package com.fenvovel.query.knowledge.address.tagger.street;

import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.address.common.standardization.command.AbstractStandardizer;
import com.fenvovel.address.common.standardization.model.StandardizeObject;
import com.fenvovel.query.knowledge.address.tagger.KnowledgeTag;
import com.fenvovel.query.knowledge.address.tagger.KnowledgeTagResult;
import com.fenvovel.search.commons.parser.TokenType;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * 中国的标注
 *
 */
public class CNStreetTagger extends AbstractStreetTagger {
	/**
	 * 数字匹配正则
	 */
	public Pattern PATTERN_NUMERIC_WORD ;

	/**
	 * Names that start with a direction character but form a single term
	 */
	private static String excludeDirectionWord = "(\u4e2d\u5c71|\u4e2d\u56fd|\u5357\u95e8\u6e2f|\u4e1c\u65b9\u7ea2|\u5317\u6c60\u5b50|\u4e1c\u5927\u95e8|\u897f\u5927\u95e8|\u5317\u5927\u95e8|\u5357\u5927\u95e8|\u4e1c\u94c1\u6865)";

	CNStreetTagger(KnowledgeRepository knowledgeRepository, AbstractStandardizer routeNumberStandardizer, String country, boolean cleanup) {
		super(knowledgeRepository, routeNumberStandardizer, country, cleanup);
		// Compiled once per instance from the repository's numeric word list; replaceNumbers reads
		// group 1 of this pattern.
		PATTERN_NUMERIC_WORD = Pattern.compile(createPatternFromAliasContainers(knowledgeRepository.getNumericWordList()));
	}

	/**
	 * Each container contributes its root and every alias, each both as stored and with condition
	 * punctuation removed. The set drops duplicates, so a term whose stripped form is identical is
	 * added once.
	 */
	protected String createPatternFromAliasContainers(List<RootAliasContainer> aliasContaniners) {
		Set<String> aliasSet = new HashSet<String>();
		for (RootAliasContainer container : aliasContaniners) {
			aliasSet.add(container.getRoot());
			aliasSet.add(StringHelper.removeConditionPunctuation(container.getRoot()));
			List<Alias> aliasList = container.getAliasList();
			for (Alias alias : aliasList) {
				aliasSet.add(alias.getAliasName());
				aliasSet.add(StringHelper.removeConditionPunctuation(alias.getAliasName()));
			}
		}
		return createPattern(new ArrayList<String>(aliasSet));
	}

	protected String createPattern(List<String> aliasList) {
		// Longest strings go first, and ties go in reverse lexical order. Java alternation takes
		// the first alternative that matches at a position, so with "ab" and "abc" the input
		// "abcd" matches "abc" rather than "ab".
		Collections.sort(aliasList, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				if (o2.length() != o1.length()) {
					return o2.length() - o1.length();
				}
				return o2.compareTo(o1);
			}
		});
		// The joined pattern is lowercased with the ROOT locale, so the result does not depend on
		// the default locale.
		String pattern = StringUtils.join(aliasList, "|").toLowerCase(Locale.ROOT);
		// Each of . * [ ] ( ) ? { } gets a backslash so alias text is matched literally; the whole
		// alternation is then wrapped in one capturing group.
		for (String escaper : new String[]{".", "*", "[", "]", "(", ")", "?", "{", "}"}) {
			pattern = pattern.replace(escaper, "\\" + escaper);
		}
		return "(" + pattern + ")";
	}

	/**
	 * Returns null for empty or blank input, and also when a branch throws IllegalStateException
	 * or IndexOutOfBoundsException. The latter is thrown when the tag list is shorter than its
	 * signature needs, because tokens are read by fixed index.
	 */
	public Street standardizeLocalStreetName(String country, String input, KnowledgeTagResult tagResult) {
		if (!StringUtils.isEmpty(input)
		    && !StringUtils.isBlank(input)) {
			String
				prefixDirection = "",
				prefixType = "",
				suffixDirection = "",
				suffixType = "",
				streetBody = "",
				streetNumber = "";

			// replace zh number from hanzi to arabic
			String normalizedInput = replaceNumbers(StringHelper.removeConditionPunctuation(removeParentheses(input)));

			// The DNS and NS branches insert through tagResult.getResult() and then read later
			// indexes from this list, so they rely on both being the same list; the insert also
			// changes the caller's tag result.
			List<KnowledgeTag> tagResultList = tagResult.getResult();

			try {
				// Name, direction, then two suffix tokens. The two suffix tokens are joined and
				// looked up as one street suffix: with tokens "x" and "y", a root for "xy" becomes
				// the type; otherwise "y" alone is the type and "x" is dropped.
				if ("NDSS".equals(tagResult.getSignature())) {
					String body = tagResultList.get(0).getToken() + tagResultList.get(1).getToken();
					boolean isOneTerm = isOneTerm(tagResultList.get(0).getToken(), tagResultList.get(1).getToken(), body);
					if (isOneTerm) {
						streetBody = body;
					}
					else {
						streetBody = tagResultList.get(0).getToken();
						suffixDirection = tagResultList.get(1).getToken();
					}
					body = tagResultList.get(2).getToken() + tagResultList.get(3).getToken();
					RootAliasContainer temp = knowledgeRepository.getStreetSuffixRoot(body);
					if (temp != null) {
						suffixType = temp.getRoot();
					}
					else {
						suffixType = tagResultList.get(3).getToken();
					}
				} else if ("NSDS".equals(tagResult.getSignature())) {
					String body = "";
					if (tagResultList.get(0).getToken().length() < 2) {
						body = tagResultList.get(0).getToken() + tagResultList.get(1).getToken();
					}
					else {
						body = tagResultList.get(0).getToken();
					}
					streetBody = body;
					suffixDirection = tagResultList.get(2).getToken();
					suffixType = tagResultList.get(3).getToken();
				} else if ("NSS".equals(tagResult.getSignature())) {
					String body = "";
					// A one-character name absorbs token 1 and token 2 is the type. Otherwise
					// tokens 1 and 2 are tried together as one suffix, falling back to token 2
					// alone.
					if (tagResultList.get(0).getToken().length() < 2) {
						body = tagResultList.get(0).getToken() + tagResultList.get(1).getToken();
						streetBody = body;
						suffixType = tagResultList.get(2).getToken();
					} else {
						body = tagResultList.get(0).getToken();
						streetBody = body;
						body = tagResultList.get(1).getToken() + tagResultList.get(2).getToken();
						RootAliasContainer temp = knowledgeRepository.getStreetSuffixRoot(body);
						if (temp != null) {
							suffixType = temp.getRoot();
						} else {
							suffixType = tagResultList.get(2).getToken();
						}
					}
				} else if ("NDS".equals(tagResult.getSignature())) {
					// name, suffix direction, suffix type
					String body = tagResultList.get(0).getToken() + tagResultList.get(1).getToken();
					boolean isOneTerm = isOneTerm(tagResultList.get(0).getToken(), tagResultList.get(1).getToken(), body);
					if (isOneTerm) {
						streetBody = body;
					}
					else {
						streetBody = tagResultList.get(0).getToken();
						suffixDirection = tagResultList.get(1).getToken();
					}
					suffixType = tagResultList.get(2).getToken();
				} else if ("NDNS".equals(tagResult.getSignature())) {
					String body = tagResultList.get(0).getToken() + tagResultList.get(1).getToken();
					boolean isOneTerm = isOneTerm(tagResultList.get(0).getToken(), tagResultList.get(1).getToken(), body);
					if (isOneTerm) {
						streetBody = body;
					}
					else {
						streetBody = tagResultList.get(0).getToken();
						suffixDirection = tagResultList.get(1).getToken();
					}

					if (knowledgeRepository.getDirectionRoot(tagResultList.get(2).getToken()) != null && StringUtils.isEmpty(suffixDirection)) {
						suffixDirection = tagResultList.get(2).getToken();
					} else {
						if (StringUtils.isNotEmpty(tagResultList.get(2).getToken())) {
							streetNumber = tagResultList.get(2).getToken();
						}
					}
					suffixType = tagResultList.get(3).getToken();
				} else if ("NSD".equals(tagResult.getSignature())) {
					//example: 华源路桥东
					streetBody = tagResultList.get(0).getToken();
					// In this order the suffix type comes before the direction, so tokens 1 and 2
					// are assigned the other way round from the ND-style branches.
					suffixType = tagResultList.get(1).getToken();
					suffixDirection = tagResultList.get(2).getToken();
				} else if ("DNS".equals(tagResult.getSignature())) {
					//	DNS,九江九江八路
					Pattern pattern = Pattern.compile("(\\d+)$");
					// Trailing digits of the name token become a number tag at index 2,
					// giving D, N, number, S. An empty tag is inserted when there are no digits,
					// so index 3 is always the suffix. Example: "ab12" becomes "ab" plus the tag
					// "12".
					KnowledgeTag knowledgeTag = tagResultList.get(1);
					Matcher matcher = pattern.matcher(knowledgeTag.getToken());
					if (matcher.find()) {
						String found = matcher.group(1);
						tagResult.getResult().add(2, new KnowledgeTag(found, TokenType.UNKNOWN));
						knowledgeTag.setToken(knowledgeTag.getToken().substring(0, matcher.start(1)));
					} else {
						tagResult.getResult().add(2, new KnowledgeTag("", TokenType.UNKNOWN));
					}
					String body = tagResultList.get(0).getToken() + tagResultList.get(1).getToken();
					// The name is passed as the first argument here, so a one-character name makes
					// direction plus name a single body: direction "x" and name "y" give body "xy"
					// with no prefix direction.
					boolean isOneTerm = isOneTerm(tagResultList.get(1).getToken(), tagResultList.get(0).getToken(), body);
					if (isOneTerm) {
						streetBody = body;
					}
					else {
						prefixDirection = tagResultList.get(0).getToken();
						streetBody = tagResultList.get(1).getToken();
					}

					if (StringUtils.isNotEmpty(tagResultList.get(2).getToken())) {
						streetNumber = tagResultList.get(2).getToken();
					}
					suffixType = tagResultList.get(3).getToken();
				} else if ("NS".equals(tagResult.getSignature())) {
					// Same digit split as the DNS branch, but on the name at index 0. The inserted
					// tag at index 1 puts the suffix at index 2, whether or not digits were found.
					Pattern PATTERN = Pattern.compile("(\\d+)$");
					KnowledgeTag knowledgeTag = tagResultList.get(0);
					Matcher matcher = PATTERN.matcher(knowledgeTag.getToken());
					if (matcher.find()) {
						String found = matcher.group(1);
						tagResult.getResult().add(1, new KnowledgeTag(found, TokenType.UNKNOWN));
						knowledgeTag.setToken(tagResultList.get(0).getToken().substring(0, matcher.start(1)));
					} else {
						tagResult.getResult().add(1, new KnowledgeTag("", TokenType.UNKNOWN));
					}
					if (tagResultList.get(0).getToken().length() < 2) {
						// No digits were found. The loop tries ever shorter tails of the suffix,
						// from index 1 on; the first tail with a street-suffix root stays as the
						// type and the chars before it join the body. Example: name "a", suffix
						// "bcd", and "cd" is known, giving body "ab" and type "cd". If no tail is
						// known, the suffix stays whole.
						if (StringUtils.isEmpty(tagResultList.get(1).getToken())) {
							streetBody = tagResultList.get(0).getToken();
							suffixType = tagResultList.get(2).getToken();
							for (int i = 1; i < suffixType.length(); i++) {
								String tempSuffix = suffixType.substring(i);
								if (knowledgeRepository.getStreetSuffixRoot(tempSuffix) != null) {
									streetBody = streetBody + suffixType.substring(0, i);
									suffixType = tempSuffix;
									return constructStreet(country, streetBody, prefixDirection, prefixType, suffixDirection, suffixType, streetNumber);
								}
							}
							return constructStreet(country, streetBody, prefixDirection, prefixType, suffixDirection, suffixType, streetNumber);
						} else {
							streetBody = tagResultList.get(0).getToken();
							suffixType = tagResultList.get(2).getToken();
							String tempStr = tagResultList.get(1).getToken();
							// A one-character name takes the first digit, and the rest becomes the
							// number: token "a12" splits into "a" and "12", giving body "a1" and
							// number "2".
							streetBody = streetBody + tempStr.charAt(0);
							if (tempStr.length() > 1) {
								streetNumber = tempStr.substring(1);
							}
						}
					} else {
						streetBody = tagResultList.get(0).getToken();
						suffixType = tagResultList.get(2).getToken();
						// A name of two or more characters keeps all trailing digits as the street
						// number.
						if (StringUtils.isNotEmpty(tagResultList.get(1).getToken())) {
							streetNumber = tagResultList.get(1).getToken();
						}
					}
				} else if ("ND".equals(tagResult.getSignature())) {
					// name, suffix direction
					String body = tagResultList.get(0).getToken() + tagResultList.get(1).getToken();
					// Same name+direction join as in NDS, with no type token.
					boolean isOneTerm = isOneTerm(tagResultList.get(0).getToken(), tagResultList.get(1).getToken(), body);
					if (isOneTerm) {
						streetBody = body;
					}
					else {
						streetBody = tagResultList.get(0).getToken();
						suffixDirection = tagResultList.get(1).getToken();
					}
				} else if ("DN".equals(tagResult.getSignature())) {
					String body = tagResultList.get(0).getToken() + tagResultList.get(1).getToken();
					// Arguments are in the same order as in DNS, so the name's length decides the
					// join.
					boolean isOneTerm = isOneTerm(tagResultList.get(1).getToken(), tagResultList.get(0).getToken(), body);
					if (isOneTerm) {
						streetBody = body;
					}
					else {
						prefixDirection = tagResultList.get(0).getToken();
						streetBody = tagResultList.get(1).getToken();
					}
				} else {
					// Any other signature puts the whole normalized input into the body, with no
					// direction, type or number.
					streetBody = normalizedInput;
				}
				return constructStreet(country, streetBody, prefixDirection, prefixType, suffixDirection, suffixType, streetNumber);
			} catch (IllegalStateException e) {
				// The exception is printed to standard output without a newline, and the method
				// returns null as for empty input.
				System.out.print(e);
				return null;
			} catch (IndexOutOfBoundsException e1) {
				System.out.print(e1);
				return null;
			}
		}
		return null;
	}

	/**
	 * Replaces each numeric-word match with its repository root, and keeps the matched text when
	 * no root is found. Text between and after matches is copied unchanged.
	 */
	private String replaceNumbers(String inpt) {
		String ret = "";

		// Input longer than 100 characters skips replacement and is returned as is.
		if (inpt.length() > 100)
			return inpt;

		Matcher mt = PATTERN_NUMERIC_WORD.matcher(inpt);
		int last = 0;
		while (mt.find()) {
			int start = mt.start(1);
			String str = mt.group(1);
			RootAliasContainer container = knowledgeRepository.getNumericWordRoot(str);
			ret += inpt.substring(last, start);

			ret += container == null ? str : container.getRoot();
			last = mt.end(1);
		}

		if (last < inpt.length()) {
		}

		ret += inpt.substring(last, inpt.length());

		// ret can only be empty when the input is empty, in which case the input itself is
		// returned.
		if (StringUtils.isNotEmpty(ret))
			return ret;

		return inpt;
	}

	private String removeParentheses(String input) {
		// The greedy .* removes everything from the first opening bracket to the last closing one,
		// ASCII or full-width: "a(b)c(d)e" becomes "ae".
		return input.replaceAll("[(（].*[)）]","");
	}

	/**
	 * 判断是否被汉字种的两个字，是否能表示一个word
	 *
	 * @return true - word;  false - two tag
	 */
	private boolean isOneTerm(String tag, String tag1, String body) {
		// A one-character first argument always counts as one term. Otherwise the joined body must
		// equal one of the excludeDirectionWord alternatives in full, because String.matches needs
		// the whole string to match.
		if (tag.length() == 1) {
			return true;
		}

		return body.matches(excludeDirectionWord) ? true : false;
	}

	@Override
	protected Street standardize(String country, boolean cleanup, KnowledgeTagResult tagResult) {
		if (!StringUtils.isEmpty(country)
		    && !StringUtils.isBlank(country)) {
			// Here the country parameter carries the street text that is cleaned and standardized.
			String input = country;
			if (cleanup) {
				input = cleanUp(country);
			}

			Street salon = null;
			try {
				// A NullPointerException from this block is swallowed and leaves salon null, which
				// sends control to the local parse.
				StandardizeObject object = StandardizeObject.createInstance(null, input, null, cleanup);
				routeNumberStandardizer.standardize(object);
				salon = (Street) object.getNormalizeName();
			} catch (NullPointerException e) {
				//do nothing
			}

			if (salon != null) {
				// A route-number result whose body is a direction is ambiguous, so the local parse
				// is tried as well.
				if (knowledgeRepository.getDirectionRoot(salon.getBody()) != null) {
					// could be route number or street name, standardize street name
					Street baiLu = standardizeLocalStreetName(input, country, tagResult);
					// The local parse wins only with no prefix or suffix direction and a suffix or
					// prefix type that has a strong street root; otherwise the route-number result
					// is kept.
					if (baiLu != null && baiLu.getPrefixDirection().isEmpty()
					    && baiLu.getSuffixDirection().isEmpty()
					    && (knowledgeRepository.getStreetStrongRoot(baiLu.getSuffixStreetType()) != null
						|| knowledgeRepository.getStreetStrongRoot(baiLu.getPrefixStreetType()) != null)
						) {
						return baiLu;
					}
				}
				return salon;
			} else {
				return standardizeLocalStreetName(input, country, tagResult);
			}
		}

		return null;
	}

	/**
	 *
	 * @param input 输入
	 * @param streetBody 主体
	 * @param prefixDirection 前向
	 * @param prefixType 前类型
	 * @param suffixDirection 后向
	 * @param suffixType 后类型
	 * @param number 门牌号
	 */
	public Street constructStreet(String input, String streetBody, String prefixDirection, String prefixType, String suffixDirection, String suffixType, String number) {
		// an article word body takes the suffix type or suffix direction into the body

		if (KnowledgeHelper.isAliasContainerListContains(knowledgeRepository.getArticleWordList(),streetBody)){
			// An article-word body absorbs whichever single suffix part is set, joined with a
			// space: body "w" with type "t" and no direction becomes "w t" with an empty type.
			if (!StringUtils.isEmpty(suffixType) && (StringUtils.isEmpty(suffixDirection))) {
				streetBody = streetBody + " " + suffixType;
				suffixType = "";
			} else if (!StringUtils.isEmpty(suffixDirection) && (StringUtils.isEmpty(suffixType))) {
				streetBody = streetBody + " " + suffixDirection;
				suffixDirection = "";
			}else if (!StringUtils.isEmpty(suffixDirection) && !StringUtils.isEmpty(suffixType)){
				/**
				 * example : 宽泉西街
				 * 是属于宽泉+街+西的结构,typedirection会同时是类型和方向
				 */
				if (input.lastIndexOf(suffixType) < input.lastIndexOf(suffixDirection)){
					streetBody = streetBody + " " + suffixType;
					suffixType = "";
				}else {
					streetBody = streetBody + " " + suffixDirection;
					suffixDirection = "";
				}
			}
		}

		// Each part is looked up after the article-word step and replaced by its root where one
		// exists; parts with no root are kept as written.
		RootAliasContainer prefixDirectionRoot = knowledgeRepository.getDirectionRoot(prefixDirection);
		RootAliasContainer suffixDirectionRoot = knowledgeRepository.getDirectionRoot(suffixDirection);
		RootAliasContainer prefixTypeRoot = knowledgeRepository.getStreetPrefixRoot(prefixType);
		RootAliasContainer suffixTypeRoot = knowledgeRepository.getStreetSuffixRoot(suffixType);
		RootAliasContainer numberRoot = knowledgeRepository.getNumericWordRoot(number);

		if (prefixTypeRoot == null) {
			// A prefix type with no street-prefix root is looked up again among highway prefixes.
			prefixTypeRoot = knowledgeRepository.getHighwayPrefixRoot(prefixType);
		}

		if (prefixDirectionRoot != null) {
			prefixDirection = prefixDirectionRoot.getRoot();
		}
		if (suffixDirectionRoot != null) {
			suffixDirection = suffixDirectionRoot.getRoot();
		}
		if (prefixTypeRoot != null) {
			prefixType = prefixTypeRoot.getRoot();
		}
		if (suffixTypeRoot != null) {
			suffixType = suffixTypeRoot.getRoot();
		}
		if (numberRoot != null) {
			number = numberRoot.getRoot();
		}

		return new Street(input, streetBody, prefixDirection, prefixType, suffixDirection, suffixType, number, false);
	}

	protected String cleanUp(String input) {
		String output = StringHelper.cleanUp(input);
		if (output.isEmpty()) {
			// StringHelper.cleanUp may strip everything, so the original text is kept instead of
			// an empty name.
			return input; // fallback, so names won't be empty after the cleanup
		}

		return output;
	}
}
