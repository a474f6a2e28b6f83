/*
 * Finds the admin part of a search query. The query is normalized and split into position-numbered
 * tokens, then run through a fixed series of word-list taggers that all append to one shared tag
 * list. The tags are then sorted by position, merged and passed to AdminTagRanker. The token list
 * is an instance field rebuilt by each tagAdmin call, so one instance must not tag two queries at
 * once.
 */
package com.fenvovel.search.knowledge.admin.tag;

import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.admin.tag.tagger.internal.AbstractInternalTagger;
import com.fenvovel.search.knowledge.admin.tag.tagger.internal.AdjectiveTaggerInternal;
import com.fenvovel.search.knowledge.admin.tag.tagger.internal.ArticleTaggerInternal;
import com.fenvovel.search.knowledge.admin.tag.tagger.internal.CANSuffixTaggerInternal;
import com.fenvovel.search.knowledge.admin.tag.tagger.internal.ConjunctionTaggerInternal;
import com.fenvovel.search.knowledge.admin.tag.tagger.internal.MainWordTaggerInternal;
import com.fenvovel.search.knowledge.admin.tag.tagger.internal.OthersTaggerInternal;
import com.fenvovel.search.knowledge.admin.tag.tagger.internal.PrefixTaggerInternal;
import com.fenvovel.search.knowledge.admin.tag.tagger.internal.PrepositionTaggerInternal;
import com.fenvovel.search.knowledge.admin.tag.tagger.internal.SuffixTaggerInternal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * This class is an admin tagger implementation using KnowledgeRepository. 
 * This class identifies the admin entity in a search query and provides the most probable strings as admin entity.
 *
 */
public class KnowledgeAdminTagger implements AdminTagger {
	
	/**
	 * Replaced by tokenize at the start of every tagAdmin call; each internal tagger built in that
	 * call reads it.
	 */
	List<AdminToken> tokenList;
	private String country, language;
	KnowledgeRepository repo;
	
	/**
	 * A null language selects the country-only repository. A null or empty repository makes
	 * construction fail with IllegalArgumentException, so a built tagger always has a non-empty
	 * repository.
	 */
	public KnowledgeAdminTagger(String country, String language) throws IllegalArgumentException {
		if (language == null) {
			repo = KnowledgeRepositoryFactory.getKnowledgeRepository(country);
		} else {
			repo = KnowledgeRepositoryFactory.getKnowledgeRepository(country,language);
		}
		if (repo == null || repo.isEmpty()) {
			throw new IllegalArgumentException("Could not initailize KnowledgeAdminTagger. Please check arguments.");
		}
		this.country = country;
		this.language = language;
	}
	
	@Override
	public AdminTagResult tagAdmin(String query) {
		String normalizedQuery = AbstractInternalTagger.normalize(query);
		tokenize(normalizedQuery);
		List<AdminTag> adminTagList = new ArrayList<AdminTag>();
		AbstractInternalTagger prefixTagger;
		AbstractInternalTagger suffixTagger;
		AbstractInternalTagger prepositionTagger;
		AbstractInternalTagger articleTagger;
		AbstractInternalTagger conjunctionTagger;
		AbstractInternalTagger adjectiveTagger;
		AbstractInternalTagger mainWordTagger;
		AbstractInternalTagger othersTagger;
		// Every internal tagger gets the same adminTagList and tokenList, so tags pile up in one
		// list in the order these tag() calls run.
		prefixTagger = new PrefixTaggerInternal(adminTagList, tokenList, 2, TagPosition.START, AdminTagType.PREFIX, repo.getCityPrefixList());
		prefixTagger.tag();
		// For "CAN" the suffix list is matched at any position; for other countries it is matched
		// only at the end.
		if ("CAN".equals(country)) {
			prepositionTagger = new CANSuffixTaggerInternal(adminTagList, tokenList, 2, TagPosition.ANY, AdminTagType.SUFFIX, repo.getCitySuffixList());
			prepositionTagger.tag();
		} else {
			suffixTagger = new SuffixTaggerInternal(adminTagList, tokenList, 2, TagPosition.END, AdminTagType.SUFFIX, repo.getCitySuffixList());
			suffixTagger.tag();
		}
		prepositionTagger = new PrepositionTaggerInternal(adminTagList, tokenList, 2, TagPosition.ANY, AdminTagType.PREPOSITION, repo.getPrepositionGenericList());
		prepositionTagger.tag();
		// The direction list is applied twice: once at the start as a prefix, and again at the end
		// as a suffix.
		prefixTagger = new PrefixTaggerInternal(adminTagList, tokenList, 2, TagPosition.START, AdminTagType.DIRECTION, repo.getDirectionList());
		prefixTagger.tag();
		suffixTagger = new SuffixTaggerInternal(adminTagList, tokenList, 2, TagPosition.END, AdminTagType.DIRECTION, repo.getDirectionList());
		suffixTagger.tag();
		articleTagger = new ArticleTaggerInternal(adminTagList, tokenList, 2, TagPosition.ANY, AdminTagType.ARTICLE, repo.getArticleWordList());
		articleTagger.tag();
		conjunctionTagger = new ConjunctionTaggerInternal(adminTagList, tokenList, 2, TagPosition.ANY, AdminTagType.CONJUCTION, repo.getConjunctionList());
		conjunctionTagger.tag();
		adjectiveTagger = new AdjectiveTaggerInternal(adminTagList, tokenList, 2, TagPosition.ANY, AdminTagType.ADJECTIVE, repo.getAdjectiveList());
		adjectiveTagger.tag();
		// The two last taggers get no word list (null) and run over TagPosition.ALL.
		othersTagger = new OthersTaggerInternal(adminTagList, tokenList, 2, TagPosition.ALL, AdminTagType.OTHERS, null);
		othersTagger.tag();
		mainWordTagger = new MainWordTaggerInternal(adminTagList, tokenList, 4, TagPosition.ALL, AdminTagType.MAIN_WORD, null);
		mainWordTagger.tag();
		// Merge compares each tag only with the one before it in the list, so the tags must first
		// be in token-position order.
		Collections.sort(adminTagList);
		adminTagList = merge(adminTagList);
		return AdminTagRanker.rank(adminTagList, query);
	}

	/**
	 * Splits on '-', space, '/' and ',' and stores that delimiter as the token's separator; the
	 * last token gets '\0'. Example: "st-jean, qc" gives st('-') at 0, jean(',') at 1, an empty
	 * token (' ') at 2 and qc('\0') at 3. An empty query yields no tokens.
	 */
	private void tokenize(String query) {
		StringBuilder builder = new StringBuilder(query);
		tokenList = new ArrayList<AdminToken>();
		int startIndex = 0, endIndex=0, position = 0;
		char ch;
		for (int i = 0; i < query.length(); i++) {
			ch = query.charAt(i);
			if (ch == '-' || ch == ' ' || ch == '/' || ch == ',') {
				endIndex = i;
				tokenList.add(new AdminToken(builder.substring(startIndex, endIndex), position, ch));
				position++; startIndex = i+1;
			} else if (ch == 39 && (endIndex-startIndex < 3 ) && (i+1<query.length()) && query.charAt(i+1) != 's'){
				// a short elision ending in an apostrophe becomes a token of its own
				endIndex = i;
				// The apostrophe stays at the end of the token and is also its separator; for
				// "l'isle" this gives "l'" then "isle". An apostrophe followed by 's' stays inside
				// the word.
				tokenList.add(new AdminToken(builder.substring(startIndex, endIndex) + ch, position, ch));
				position++; startIndex = i+1;
			} else if (ch == '(') {
				endIndex = i;
				// Text before '(' becomes a token with a space separator, but only if it is not
				// blank.
				if (StringUtils.trimToNull(builder.substring(startIndex, endIndex)) != null) {
					tokenList.add(new AdminToken(builder.substring(startIndex, endIndex), position, ' '));
					position++;
				}
				// the parenthesized part is kept as a single token
				int end = query.indexOf(41);
				// indexOf finds the first ')' in the whole query, so a group forms only when that
				// ')' comes after this '('. The group, brackets included, becomes one token.
				if (query.indexOf(41) > i) {
					tokenList.add(new AdminToken(builder.substring(i, end+1), position, ' '));
					position++; startIndex = end+1; endIndex = end+1; i=end+1;					
					// the loop's i++ passes over the character after ')'; a delimiter there starts no token
					if (i < query.length() && " -/,".indexOf(query.charAt(i)) >= 0) { startIndex = i+1; endIndex = i+1; }
				}
			}
			// Checked on every character, so a delimiter at the last index also adds an empty
			// final token. When a parenthesized group ends the query, i has moved past the last
			// index and no extra token is added.
			if (i == query.length()-1) {
				tokenList.add(new AdminToken(builder.substring(startIndex, query.length()), position, '\0'));
			}
		}
	}

	/**
	 * Folds each run of adjacent same-type tags into the first tag of the run. A neighbour joins
	 * if the earlier separator is a space and the later word is not in the exception list, or if
	 * the earlier word is in the list and the later one is not. Example: MAIN_WORD "saint"('-')
	 * followed by MAIN_WORD "jean"(' ') becomes "saint-jean"(' ') at the position of "saint".
	 * List.contains is case-sensitive.
	 */
	private List<AdminTag> merge(List<AdminTag> adminTagList) {
		List<String> exceptionList = Arrays.asList("st","st.","sts","ste","ste.","saint","saint.","sant'","sainte");
		Iterator<AdminTag> itr = adminTagList.iterator();
		AdminTag adminTag, previousTag;
		char seperator; boolean validException;
		// an empty or blank query leaves no tags to merge
		if (!itr.hasNext()) return adminTagList;
		previousTag = itr.next();
		while (itr.hasNext()) {
			adminTag = itr.next();
			seperator = previousTag.getAdminToken().getSeperator();
			validException = exceptionList.contains(previousTag.getAdminToken().getToken()) && 
					!exceptionList.contains(adminTag.getAdminToken().getToken());
			if (previousTag.getTagType() == adminTag.getTagType() && 
					(validException || 
					!exceptionList.contains(adminTag.getAdminToken().getToken()) && seperator == ' ' )){
				// An apostrophe separator joins with no gap, so "sant'" plus "angelo" gives
				// "sant'angelo"; any other separator is kept between the two words.
				String seperatorString = (seperator=='\'')?"":seperator+"";
				previousTag.setAdminToken(new AdminToken(previousTag.getAdminToken().getToken() + 
						seperatorString + adminTag.getAdminToken().getToken(),previousTag.getAdminToken().getPosition(),
						adminTag.getAdminToken().getSeperator()));
				// Removing through the iterator keeps the loop valid. previousTag stays the same,
				// so the next tag is tested against the grown token and its new separator.
				itr.remove();
			} else {
				previousTag = adminTag;
			}
		}
		return adminTagList;
	}
}
