/*
 * Suggests city names for multibox queries with ADMIN intent by running a fixed cascade of
 * sources. The sources run in order: capitals, metropolises, preferred local cities, top cities in
 * the primary language, non-preferred local cities, top cities in every context language, and
 * finally global cities. Each stage appends sentences to taggedCitySentenceList and records words
 * in the shared context. Later stages skip any word already there, so the first and higher-ranked
 * source keeps a city. The context word count, checked by stopPredicting, ends the cascade once it
 * passes the request limit or the step times out. setResults then copies the collected sentences
 * into the context.
 */
package com.fenvovel.onboard.search.wordsuggestion.commands.suggest.multibox;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameSource;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.Sentence;
import com.fenvovel.onboard.search.wordsuggestion.ranking.RankingType;
import com.fenvovel.onboard.search.wordsuggestion.ranking.ScoreUtils;
import com.fenvovel.onboard.search.wordsuggestion.search.NameSearcher;
import com.fenvovel.onboard.search.wordsuggestion.util.NameCandidateUtils;
import com.fenvovel.onboard.search.wordsuggestion.util.SentenceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiBoxCityPrediction extends MultiBoxPrediction{
	private final static Tag CITY_TAG = Tag.CITY;
	/**
	 * Per-language cache of top-city candidates, filled on first use by getTopCityNamesByLanguage
	 * and reused by both top-city stages.
	 */
	private Map<String, List<NameCandidate>> topCityMap = new HashMap<String, List<NameCandidate>>();
	private List<Sentence> taggedCitySentenceList = new ArrayList<Sentence>();

	public MultiBoxCityPrediction(){
		this.timeoutCheck = false;
	}
	
	@Override
	protected boolean isSkipped(RequestWrapper<WordSuggestionRequest> requestWrapper, ContextWrapper<WordSuggestionContext> contextWrapper, ResponseWrapper<WordSuggestionResponse> responseWrapper) {
		Intent intent = requestWrapper.getRequest().getIntent();
		if(super.isSkipped(requestWrapper, contextWrapper, responseWrapper)){
			return true;
		}
		return (intent != Intent.ADMIN);
	}


	@Override
	protected void doExecute(RequestWrapper<WordSuggestionRequest> requestWrapper, ContextWrapper<WordSuggestionContext> contextWrapper, ResponseWrapper<WordSuggestionResponse> responseWrapper) throws SearchFlowException {
		setArguments(requestWrapper, contextWrapper);
		predict();
		setResults();
	}

	/**
	 * defaultPredict runs the same cascade, so the region test changes nothing in the output.
	 */
	private void predict(){
		if (Region.is(Region.EU) || Region.is(Region.TR)){
			predictForEurope();
		} else{
			defaultPredict();
		}
	}

	private void setResults(){
		for(Sentence sentence:taggedCitySentenceList){
			getContext().addTaggedSentence(sentence);
		}
	}

	/**
	 * Capital and metropolis stages run only when the context says the query fits them. The stop
	 * test is skipped before the preferred-local stage and checked between every later stage. Each
	 * stage sits inside a named STimer push/pop pair, which must stay balanced.
	 */
	private void predictForEurope(){
		if(getContext().queryIsCapitalPrefixInCurrentCountry()){
			STimer.push("Predict capital");
			addCapital();
			STimer.pop();
		}

		if(getContext().queryIsMetroplisInCurrentCountry()){
			STimer.push("Predict metropolis cities");
			addMetropolis();
			STimer.pop();
		}

		STimer.push("Predict local preferred cities");
		addLocalPreferredCities();
		STimer.pop();

		if(stopPredicting()){
			return;
		}

		STimer.push("Predict top cities by primary language");
		addTopCityByPrimaryLanguage();
		STimer.pop();

		if(stopPredicting()){
			return;
		}

		STimer.push("Predict local nonpreferred cities");
		addLocalNonPreferredCities();
		STimer.pop();

		if(stopPredicting()){
			return;
		}

		STimer.push("Predict top cities in all language");
		addTopCitiesInAllLanguage();
		STimer.pop();

		if(stopPredicting()){
			return;
		}

		// Strict "<" here while stopPredicting uses ">": with limit 5 and exactly 5 words, the
		// earlier checks let the cascade continue, but this test skips the global stage.
		if(getContext().getWordCount() < getRequest().getLimit()){
			STimer.push("Predict global cities");
			addGlobalCity();
			STimer.pop();
		}
	}

	private void defaultPredict(){
		predictForEurope();
	}

	/**
	 * Capitals are matched against the normalized query. A null candidate or an already-seen word
	 * is skipped, and the rest are ranked CAPITAL.
	 */
	private void addCapital(){
		String queryNormalized = getContext().getNormalizedQuery();
		List<String> capitalsInCurrentCountry = getContext().getCapitalNamesInCurrentCountry();
		for (String city : capitalsInCurrentCountry){
			NameCandidate cityOfCapital = NameCandidateUtils.buildNameCandidate(city, Tag.TOP_CITY, queryNormalized, NameSource.KNOWLEDGE);
			if(null == cityOfCapital || getContext().containsWord(cityOfCapital.getWord())){
				continue;
			}
			addCandidate(cityOfCapital, RankingType.CAPITAL);
		}
	}

	private void addMetropolis(){
		List<List<String>> metropolisNames = getContext().getMetropolisNamesInCurrentCountry();
		String queryNormalized = getContext().getNormalizedQuery();
		for (List<String> cities:metropolisNames){
			for(String name:cities){
				NameCandidate cityOfPlace = NameCandidateUtils.buildNameCandidate(name, Tag.TOP_CITY, queryNormalized, NameSource.KNOWLEDGE);
				if(null == cityOfPlace || getContext().containsWord(cityOfPlace.getWord())){
					continue;
				}
				addCandidate(cityOfPlace, RankingType.METROPOLIS);
			}
		}
	}

	private void addLocalPreferredCities(){
		List<NameCandidate> preferredLocalAdminNames = getLocalAdminNames(CITY_TAG, true);
		for (NameCandidate candidate:preferredLocalAdminNames){
			if(getContext().containsWord(candidate.getWord())){
				continue;
			}
			addCandidate(candidate, RankingType.TOP_ADMIN);
		}
	}

	private void addLocalNonPreferredCities(){
		List<NameCandidate> nonPreferredLocalAdminNames = getLocalAdminNames(CITY_TAG, false);
		for (NameCandidate candidate : nonPreferredLocalAdminNames){
			if(getContext().containsWord(candidate.getWord())){
				continue;
			}
			addCandidate(candidate, RankingType.ADMIN);
		}
	}

	/**
	 * Keeps only cities that are top in the current country, adding each word to the context as it
	 * goes, so the stop test counts it and duplicates later in the list are skipped. Survivors are
	 * sorted by geohash relative to the anchor point before being ranked TOP_ADMIN. Dropped cities
	 * stay in the cache for addTopCitiesInAllLanguage.
	 */
	private void addTopCityByPrimaryLanguage(){
		String primaryLang = getContext().getPrimaryLanguage();
		if(null == primaryLang){
			return;
		}
		List<NameCandidate> topCities = getTopCityNamesByLanguage(primaryLang);
		List<NameCandidate> currentCountryTopCities = new ArrayList<NameCandidate>();
		for (NameCandidate candidate: topCities){
			if(getContext().containsWord(candidate.getWord())){
				continue;
			}
			if(isTopInCurrentCountry(candidate)){
				currentCountryTopCities.add(candidate);
				getContext().addWord(candidate.getWord());
			}
			if(stopPredicting()){
				break;
			}
		}
		ScoreUtils.sortNameCandidateByGeohash(currentCountryTopCities, getRequest().getAnchorPoint());
		for(NameCandidate candidate:currentCountryTopCities){
			addCandidate(candidate, RankingType.TOP_ADMIN);
		}
	}

	/**
	 * Reads the cached lists in context-language order and checks the stop condition before each
	 * addition.
	 */
	private void addTopCitiesInAllLanguage(){
		for(String lang:getContext().getLangList()){
			List<NameCandidate> topCities = getTopCityNamesByLanguage(lang);
			for(NameCandidate candidate:topCities){
				if (getContext().containsWord(candidate.getWord())){
					continue;
				}
				if(stopPredicting()){
					return;
				}
				addCandidate(candidate, RankingType.ADMIN);
			}
		}
	}

	/**
	 * Searches each context language first. The language-less search runs only if all of that
	 * added nothing.
	 */
	private void addGlobalCity() {
		for (String lang : getContext().getLangList()) {
			List<NameCandidate> globalCities = getGlobalAdminNamesByLanguage(CITY_TAG, lang);
			for (NameCandidate candidate : globalCities) {
				if (getContext().containsWord(candidate.getWord())) {
					continue;
				}
				addGlobalCity(candidate);
				if (stopPredicting()) {
					return;
				}
			}
		}

		// nothing found in the input languages: fall back to the admin names without language
		if(getContext().getWordCount() == 0){
			List<NameCandidate> globalCities = getGlobalAdminNamesByLanguage(CITY_TAG, "");
			for (NameCandidate candidate : globalCities) {
				if (getContext().containsWord(candidate.getWord())) {
					continue;
				}
				addGlobalCity(candidate);
				if (stopPredicting()) {
					return;
				}
			}
		}
	}

	/**
	 * Expands one global candidate through the dictionary searcher for its entity type and adds
	 * every retrieved name as a GLOBAL_ADMIN sentence. A missing searcher adds nothing.
	 */
	private void addGlobalCity(NameCandidate candidate){
		NameSearcher nameSearcher = NameSearcher.getSearcher(candidate.getEntityType(), NameSource.DICTIONARY);
		if(null == nameSearcher){
			return;
		}
		List<NameCandidate> candidates = nameSearcher.retrieveNames(candidate);
		for(NameCandidate retrievedCandidate:candidates){
			Sentence sentence = new Sentence();
			sentence.addNameCandidate(retrievedCandidate);
			sentence.setRankingType(RankingType.GLOBAL_ADMIN);
			taggedCitySentenceList.add(sentence);
			getContext().addNameCandidate(retrievedCandidate);
			getContext().addWord(retrievedCandidate.getWord());
		}
	}

	/**
	 * Also registers each newly fetched list in the context's top container, once per language for
	 * this instance.
	 */
	private List<NameCandidate> getTopCityNamesByLanguage(String language){
		List<NameCandidate> topCities = topCityMap.get(language);
		if(null == topCities){
			topCities = getTopAdminNamesByLanguage(CITY_TAG, language);
			topCityMap.put(language, topCities);
			getContext().getTopContainer().addNameCandidateList(CITY_TAG, topCities);
		}
		return topCities;
	}

	/**
	 * Registering the word here is what makes later containsWord checks skip this city and what
	 * advances the stop count.
	 */
	private void addCandidate(NameCandidate candidate, RankingType rankingType){
		taggedCitySentenceList.add(SentenceUtils.buildSentence(candidate, rankingType));
		getContext().addNameCandidate(candidate);
		getContext().addWord(candidate.getWord());
	}

	/**
	 * Uses strict ">", so with limit 5 predicting continues until a sixth word is recorded.
	 */
	private boolean stopPredicting(){
		return (isTimeOut() || getContext().getWordCount() > getRequest().getLimit());
	}
}
