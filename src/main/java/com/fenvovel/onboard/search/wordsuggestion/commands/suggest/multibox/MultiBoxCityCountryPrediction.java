/*
 * Suggests "admin, country" completions for multibox queries with ADMIN intent whose query
 * contains a space. tagCity grows a phrase from the start of the admin query one word at a time
 * and looks each phrase up in the city, county and locality dictionaries. It records a tagged
 * sentence each time a phrase matches. predictCountry then takes the longest tagged prefix whose
 * admin name geocodes to at least one country. It treats the remaining words as a typed country
 * prefix, and setResult adds an admin-plus-country sentence to the shared context for each
 * matching country name. The taggedSentences field carries state from tagCity to predictCountry,
 * so tagCity must run first.
 */
package com.fenvovel.onboard.search.wordsuggestion.commands.suggest.multibox;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.api.OneboxSearchAPI;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameSource;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.PredictionPattern;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.Sentence;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.Span;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.Word;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WordMatchResult;
import com.fenvovel.onboard.search.wordsuggestion.search.NameSearcher;
import com.fenvovel.onboard.search.wordsuggestion.search.NameSearcherRequest;
import com.fenvovel.onboard.search.wordsuggestion.util.Util;
import com.fenvovel.onebox.parser.datatypes.MultiboxAdminType;
import com.fenvovel.search.knowledge.country.CountryKnowledgeRepositoryFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class MultiBoxCityCountryPrediction extends  MultiBoxPrediction {
	/**
	 * Upper bound on geocoded admin results requested per admin name, which limits how many
	 * countries can be collected.
	 */
	private static final int DEFAULT_COUNTRY_COUNT = 10;
	/**
	 * Dictionary lookup order used by getAdminTag: the first tag here whose searcher finds the
	 * phrase wins.
	 */
	private static final List<Tag> adminTagList = new ArrayList<Tag>();
	/**
	 * Filled by tagCity, shortest phrase first, and read back to front by predictCountry.
	 */
	private List<Sentence> taggedSentences = new ArrayList<Sentence>();

	static {
        adminTagList.add(Tag.CITY);
		adminTagList.add(Tag.COUNTY);
        adminTagList.add(Tag.LOCALITY);
    }

	public MultiBoxCityCountryPrediction(){
		this.timeoutCheck = false;
	}

	/**
	 * Requires space-separated words, because a query with no space has no room for both an admin
	 * name and a country part.
	 */
	@Override
	protected boolean isSkipped(RequestWrapper<WordSuggestionRequest> requestWrapper, ContextWrapper<WordSuggestionContext> contextWrapper, ResponseWrapper<WordSuggestionResponse> responseWrapper) {
		Intent intent = requestWrapper.getRequest().getIntent();
		if(super.isSkipped(requestWrapper, contextWrapper, responseWrapper)){
			return true;
		}
		if(!contextWrapper.getContext().hasSpaceCharInQuery()){
			return true;
		}
		return (intent!= Intent.ADMIN);
	}

	/**
	 * The span start stays at 0 and only the end grows, so the phrases tested are prefixes, e.g.
	 * "san jose co" tests "san", then "san jose", then "san jose co". The same wordList is tagged
	 * in place, so a longer matching prefix re-tags the words of a shorter one. A Sentence built
	 * from the current state is appended at each match. Returns false when no prefix is an admin
	 * name.
	 */
	private boolean tagCity(){
		Sentence sentence = new Sentence(getContext().getMultiBoxQuery().getAdminQuery());
		List<Word> wordList = sentence.getWords();
		Span span = new Span(0, 1);
		while(span.getEnd() <= wordList.size()){
			String phrase = Util.joinWordForQuery(wordList, " ", span.getStart(), span.getEnd());
			Tag currentTag = getAdminTag(phrase);
			if (!currentTag.equals(Tag.UNKNOWN)){
				for(int i = span.getStart();i < span.getEnd();i++){
					wordList.get(i).setTag(currentTag);
				}
				taggedSentences.add(new Sentence(sentence));
			}
			span.incrementEnd();
		}
		return !taggedSentences.isEmpty();
	}

	/**
	 * Steps run in order and stop at the first failure: tag admin prefixes, then resolve a
	 * language for country names, then predict countries. Each step needs the previous one's
	 * output.
	 */
	@Override
    protected void doExecute(RequestWrapper<WordSuggestionRequest> requestWrapper, ContextWrapper<WordSuggestionContext> contextWrapper, ResponseWrapper<WordSuggestionResponse> responseWrapper) throws SearchFlowException {
		setArguments(requestWrapper, contextWrapper);
		if(!tagCity()){
			return;
		}
		String langForCountryNameSearch = getLangForCountryNameSearch();
		if (null == langForCountryNameSearch) {
			return;
		}
		if(!predictCountry(langForCountryNameSearch)){
			return;
		}
	}

	/**
	 * Prefers the request locale. A locale whose ISO3 language is unavailable throws
	 * MissingResourceException, which is caught and leaves the result null. With no locale, only
	 * the first primary language is tried. A code that ACLanguage cannot parse also yields null,
	 * which makes doExecute return without a suggestion.
	 */
	private String getLangForCountryNameSearch() {
		Locale locale = getRequest().getLocale();
		// if locale exists, use it to search
		String langForCountryNameSearch = null;
		if (null != locale) {
			try {
				langForCountryNameSearch = locale.getISO3Language();
			} catch (MissingResourceException e) {
			}
			if (null != langForCountryNameSearch) {
				ACLanguage acLanguage = ACLanguage.parse(locale.getISO3Language());
				langForCountryNameSearch = acLanguage == null ? null : acLanguage.getLanguage();
			}
		} else {
			Iterator<String> userLanguages = getRequest().getLanguageContext().getPrimaryLanguages().iterator();
			if (userLanguages.hasNext()) {
				ACLanguage acLanguage = ACLanguage.parse(userLanguages.next());
				langForCountryNameSearch = acLanguage == null ? null : acLanguage.getLanguage();
			}
        }
		return langForCountryNameSearch;
 	}

	/**
	 * Asks for a single exact hit across the context languages plus the empty language, so
	 * language-neutral names also match.
	 */
	private NameSearcherRequest buildExactAdminRequest(String name) {
		NameSearcherRequest request = new NameSearcherRequest();
		request.setQuery(name);
		request.setAnchorPoint(getRequest().getAnchorPoint());
		request.setLangList(getContext().getLangList());
		request.addLanguage("");
		request.setLimit(1);
		return request;
	}

	/**
	 * Within each tag the scope widens from local to top to global, and the first exact hit
	 * returns. The one request object is reused, so each setSearchIn call switches its scope
	 * before the next search.
	 */
	private Tag getAdminTag(String name){
		NameSearcherRequest nameSearcherRequest = buildExactAdminRequest(name);
		for (Tag tag:adminTagList){
			NameSearcher nameSearcher = NameSearcher.getSearcher(tag, NameSource.DICTIONARY);
			if(null == nameSearcher){
				continue;
			}
			nameSearcherRequest.setSearchInLocalOnly();
			if(nameSearcher.exactSearch(nameSearcherRequest)){
				return tag;
			}
			nameSearcherRequest.setSearchInTopOnly();
			if(nameSearcher.exactSearch(nameSearcherRequest)){
				return tag;
			}
			nameSearcherRequest.setSearchInGlobalOnly();
			if (nameSearcher.exactSearch(nameSearcherRequest)){
				return tag;
			}
		}
		return Tag.UNKNOWN;
	}

	/**
	 * Returns the first known tag among the tagged words, or UNKNOWN when every tagged word is
	 * unknown.
	 */
	private Tag getTag(Sentence sentence){
		for(Word word:sentence.getTaggedWords()){
			if(! word.getTag().equals(Tag.UNKNOWN)){
				return word.getTag();
			}
		}
		return Tag.UNKNOWN;
	}

	/**
	 * Walks from the longest tagged prefix to the shortest. For "paris fr" the admin is "paris"
	 * and the country prefix is "fr". A query ending in a delimiter gets a trailing space, so
	 * "paris " yields the prefix " ". A query that is only the admin name with no delimiter ends
	 * the whole search with false instead of trying shorter prefixes. A prefix whose admin maps to
	 * no country falls through to the next shorter one.
	 */
	private boolean predictCountry(String lang){
		for(int index = taggedSentences.size() - 1; index >= 0; index--){
			Sentence sentence = taggedSentences.get(index);
			Tag tag = getTag(sentence);
			if(tag.equals(Tag.UNKNOWN)){
				continue;
			}
			List<Word> taggedWordList = sentence.getTaggedWords();
			List<Word> unTaggedWordList = sentence.getUnTaggedWords();
			String admin = Util.joinWordForQuery(taggedWordList, " ", 0, taggedWordList.size());
			String headCountryName = Util.joinWordForQuery(unTaggedWordList, " ", 0, unTaggedWordList.size());
			if(sentence.isLastComponentDelimiter()){
				headCountryName += " ";
			} else if(headCountryName.isEmpty()){
				return false;
			}
			Set<String> countryNameSet = getCountryNames(admin, lang);
			if(countryNameSet.isEmpty()){
				continue;
			}
			setResult(tag, countryNameSet, admin, headCountryName);
			return true;
		}
		return false;
	}

	/**
	 * Geocodes the admin name near the request's anchor point and maps each result's country ISO3
	 * code to its name in lang. Null addresses, countries or names are skipped. The LinkedHashSet
	 * keeps geocoder order and drops repeats, so ten cities named "Paris" in one country give that
	 * country once.
	 */
	private Set<String> getCountryNames(String admin, String lang){
		Set<String> countryNames = new LinkedHashSet<String>();
		List<GeoCodedAddress> adminList = OneboxSearchAPI.searchAdmin(admin, getRequest().getAnchorPoint(), DEFAULT_COUNTRY_COUNT, MultiboxAdminType.AdminOnly);
		if (null == adminList || adminList.isEmpty()) {
			return countryNames;
		}

		for(GeoCodedAddress nbAddress:adminList){
			if(null == nbAddress){
				continue;
			}
			StdAddress stdAddress = nbAddress.getAddress();
			if(null == stdAddress){
				continue;
			}
			ACCountry country = stdAddress.getCountry();
			if(null == country){
				continue;
			}
			String countryName = CountryKnowledgeRepositoryFactory.getCountryKnowledgeRepository().getCountryName(country.getIso3Name(), lang);
			if(null != countryName){
				countryNames.add(countryName);
			}
		}
		return countryNames;
	}

	/**
	 * Each surviving country becomes its own sentence at ranking score 70, with the admin
	 * candidate first and the country candidate second. For the lone " " prefix the country is
	 * matched against the empty string, so no typed text is required.
	 */
	private void setResult(Tag tag, Set<String> countryNames, String admin, String headCountryName){
		PredictionPattern predictionPattern = new PredictionPattern();
		predictionPattern.addTag(tag);
		predictionPattern.addTag(Tag.COUNTRY);
		for(String country:countryNames){
			// a lone delimiter after the admin name means every country is suggested
			if (!countryNameMatch(country, headCountryName) && !headCountryName.equals(" ")){
				continue;
			}
			Sentence sentence = new Sentence();
			sentence.addNameCandidate(buildNameCandidate(admin, tag, admin));
			if(headCountryName.equals(" ")){
				sentence.addNameCandidate(buildNameCandidate(country, Tag.COUNTRY, ""));
			} else{
				sentence.addNameCandidate(buildNameCandidate(country, Tag.COUNTRY, headCountryName));
			}
			sentence.setRankingScore(70);
			getContext().addTaggedSentence(sentence);
		}
	}

	/**
	 * Case-insensitive prefix test after normalizing each side for its own role, e.g. a typed "fr"
	 * against the country name "France".
	 */
	private boolean countryNameMatch(String country, String query){
		return StringUtils.startsWithIgnoreCase(Util.normalize4IndexBuilding(country), Util.normalize4Query(query));
	}

	/**
	 * Match type, matched word and word prefix all come from matching word against name. For
	 * example, buildNameCandidate(admin, tag, admin) matches the admin name against itself.
	 */
	private NameCandidate buildNameCandidate(String name, Tag tag, String word) {
		NameCandidate candidate = new NameCandidate();
		candidate.setName(name);
		candidate.setNameType(tag);
		WordMatchResult matchResult = Util.getMatchedWord(word, name);
		candidate.setMatchType(matchResult.getType());
		candidate.setWord(matchResult.getWord());
		candidate.setWordPrefix(matchResult.getWordPrefix());
		return candidate;
	}

}
