/*
 * Tags city, locality and county names. Each entry point asks the repository for a known root. On
 * a hit, it returns that root and its aliases directly. On a miss, it normalizes and tokenizes the
 * string, then runs every tagger in taggerList in order over one shared output list. The result is
 * sorted by token position, adjacent same-type tags are merged, and AdminTagRanker ranks the
 * merged tags. Subclasses fill taggerList and country and language choose the repository.
 */
package com.fenvovel.search.knowledge.admin.tag;

import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.admin.tag.tagger.internal.AbstractInternalTagger;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractKnowledgeAdminTagger implements AdminTagger {

	protected String country;
	protected String language;
	protected List<AbstractInternalTagger> taggerList = new ArrayList<AbstractInternalTagger>();
	/**
	 * In merge, a tag whose token is in this list joins with the following same-type tag, but a
	 * tag holding one of these tokens is never appended onto the tag before it. Lookups are
	 * case-sensitive.
	 */
	protected List<String> mergeExceptionList = Arrays.asList("st", "st.", "sts", "ste", "ste.", "saint", "saint.", "sant'", "sainte", "'s", "sint", "sankt");
	protected KnowledgeRepository repo;

	/**
	 * A null language selects the country-only repository. A missing or empty repository makes
	 * construction throw IllegalArgumentException.
	 */
	public AbstractKnowledgeAdminTagger(String country, String language) throws IllegalArgumentException {
		if(language == null)
			repo = KnowledgeRepositoryFactory.getKnowledgeRepository(country);
		else
			repo = KnowledgeRepositoryFactory.getKnowledgeRepository(country, language);
		if (repo == null || repo.isEmpty())
			throw new IllegalArgumentException("Could not initailize KnowledgeAdminTagger. Please check arguments.");
		this.country = country;
		this.language = language;
	}

	@Override
	public AdminTagResult tagAdminCity(String str) {
		RootAliasContainer cityRoot = repo.getCityRoot(str);
		if (cityRoot != null) {
			return getResultFromKnoweldge(str, cityRoot);
		} else {
			List<AdminTag> tag = tag(preTag(str));
			return postTag(tag, str);
		}

	}

	@Override
	public AdminTagResult tagAdminLocality(String str) {
		RootAliasContainer localityRoot = repo.getLocalityRoot(str);
		if (localityRoot != null) {
			return getResultFromKnoweldge(str, localityRoot);
		} else {
			List<AdminTag> tag = tag(preTag(str));
			return postTag(tag, str);
		}
	}

	@Override
	public AdminTagResult tagAdminCounty(String str) {
		RootAliasContainer countyRoot = repo.getCountyRoot(str);
		if (countyRoot != null) {
			return getResultFromKnoweldge(str, countyRoot);
		} else {
			List<AdminTag> tag = tag(preTag(str));
			return postTag(tag, str);
		}

	}

	private List<AdminToken> preTag(String str) {
		String cleanStr = AbstractInternalTagger.normalize(str);
		return tokenize(cleanStr);

	}

	/**
	 * All taggers write into the same list, so each one sees the tags added by the taggers before
	 * it.
	 */
	public List<AdminTag> tag(List<AdminToken> toks) {
		List<AdminTag> taggedTokens = new ArrayList<AdminTag>();

		for (AbstractInternalTagger internalTagger : taggerList) {
			internalTagger.tag(taggedTokens, toks);
		}
		return taggedTokens;

	}

	/**
	 * Sorting by token position before merging matters because merge only joins neighbours in list
	 * order.
	 */
	private AdminTagResult postTag(List<AdminTag> tokens, String origStr) {
		Collections.sort(tokens);
		return AdminTagRanker.rank(merge(tokens), origStr, country);
	}

	/**
	 * The root is a HIGH candidate, and every alias that differs from the root ignoring case is a
	 * MODERATE candidate. The input doubles as normalized query and the tag list is null.
	 */
	private AdminTagResult getResultFromKnoweldge(String str, RootAliasContainer rootAliasContainer) {
		List<AdminCandidate> canidateList = new ArrayList<AdminCandidate>();
		String root = rootAliasContainer.getRoot();
		canidateList.add(new AdminCandidate(rootAliasContainer.getRoot(), AdminLikelihood.HIGH));
		for (Alias alias : rootAliasContainer.getAliasList()) {
			if (!root.equalsIgnoreCase(alias.getAliasName()))
				canidateList.add(new AdminCandidate(alias.getAliasName(), AdminLikelihood.MODERATE));
		}
		return new AdminTagResult(str, str, null, canidateList);
	}

	/**
	 * Splits on '-', ' ', '/' and ','. Each token records the delimiter that ended it as its
	 * separator, and the last token gets '\0'. Example: "Saint-Denis Nord" gives Saint '-', Denis
	 * ' ', Nord '\0'. Two delimiters in a row produce an empty token, as in "a, b". An empty
	 * string yields no tokens.
	 */
	protected List<AdminToken> tokenize(String str) {
		StringBuilder b = new StringBuilder(str);
		List<AdminToken> tokens = new ArrayList<AdminToken>();

		int startLast = 0;
		int endLast = 0;
		int position = 0;

		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c == '-' || c == ' ' || c == '/' || c == ',') {
				endLast = i;
				tokens.add(new AdminToken(b.substring(startLast, endLast), position++, c));
				startLast = i + 1;
			} else if (c == '\'' && i - startLast < 3 && i + 1 < str.length() && str.charAt(i + 1) != 's') {
				// an apostrophe not followed by 's' closes a short elided token
				endLast = i;
				tokens.add(new AdminToken(b.substring(startLast, endLast) + c, position++, c));
				startLast = i + 1;
			} else if (c == '(') {
				endLast = i;
				if (StringUtils.trimToNull(b.substring(startLast, endLast)) != null) {
					tokens.add(new AdminToken(b.substring(startLast, endLast), position++, ' '));
					startLast = i;
				}
				// A parenthesized group up to the first ')' in the string becomes one token with
				// separator ' '. For "Mont (Haut) Bas" the result is Mont, (Haut), Bas.
				int indexOfParanthesis = str.indexOf(')');
				if (str.indexOf(')') > i) {
					tokens.add(new AdminToken(b.substring(i, indexOfParanthesis + 1), position++, ' '));
					startLast = indexOfParanthesis + 1;
					endLast = indexOfParanthesis + 1;
					// The loop increment then also skips the character right after ')'; when that
					// character is a delimiter, the next token starts after it.
					i = indexOfParanthesis + 1;
					if (i < str.length() && " -/,".indexOf(str.charAt(i)) >= 0)
						startLast = i + 1;

				}
			}
			// The final token runs from the last start to the end of the string and is marked with
			// '\0' as having no following delimiter.
			if (i == str.length() - 1) {
				tokens.add(new AdminToken(b.substring(startLast, str.length()), position++, '\0'));
			}

		}
		return tokens;
	}

	/**
	 * Works in place on the sorted list. When the next tag has the same type, it is folded into
	 * the current tag if the current token is a saint-like exception and the next is not, or if
	 * the next is not an exception and the current separator is a space. Example: saint '-' denis,
	 * both MAIN_WORD, becomes "saint-denis". The merged tag keeps the current position and takes
	 * the next tag's separator.
	 */
	protected List<AdminTag> merge(List<AdminTag> mainTags) {
		int i = 0;
		AdminTag currentTag = null;
		AdminTag nextTag = null;
		for (Iterator<AdminTag> iterator = mainTags.iterator(); iterator.hasNext();) {
			if (i == 0) {
				currentTag = iterator.next();
				i++;
			} else {

				nextTag = iterator.next();
				char seperator = currentTag.getAdminToken().getSeperator();
				boolean isCurrentStoken = mergeExceptionList.contains(currentTag.getAdminToken().getToken());
				boolean isNextStoken = mergeExceptionList.contains(nextTag.getAdminToken().getToken());
				boolean isMerge = false;

				if (currentTag.getTagType() == nextTag.getTagType()) {

					if (isCurrentStoken && !isNextStoken) {
						isMerge = true;
					} else if (!isNextStoken && seperator == ' ') {
						isMerge = true;
					}

				}
				if (isMerge) {
					String space = "";
					// An apostrophe is already part of the elided token, so it is not added a
					// second time.
					if (seperator != '\'')
						space = seperator + "";
					currentTag.setAdminToken(new AdminToken(currentTag.getAdminToken().getToken() + space + nextTag.getAdminToken().getToken(),
							currentTag.getAdminToken().getPosition(), nextTag.getAdminToken().getSeperator()));
					iterator.remove();
				} else {
					currentTag = nextTag;
				}

			}
		}
		return mainTags;

	}

}
