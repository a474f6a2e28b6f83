/*
 * Suggests county names for admin-intent requests as a skippable search step. doExecute binds the
 * request and context, fills a private list of tagged sentences through predict, then copies that
 * list into the shared context. In the EU and TR regions, predict adds local county candidates,
 * then top-ranked ones per language, then global ones if there is room. Other regions add nothing.
 * Each added candidate is also recorded among the context's words, which every later stage checks
 * to skip duplicates, and stopPredicting ends a stage once time runs out or the word count passes
 * the request limit.
 */
package com.fenvovel.onboard.search.wordsuggestion.commands.suggest.multibox;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.Sentence;
import com.fenvovel.onboard.search.wordsuggestion.ranking.RankingType;
import com.fenvovel.onboard.search.wordsuggestion.ranking.ScoreUtils;
import com.fenvovel.onboard.search.wordsuggestion.util.SentenceUtils;

import java.util.ArrayList;
import java.util.List;

public class MultiBoxCountyPrediction extends MultiBoxPrediction {
	private static final Tag COUNTY_TAG = Tag.COUNTY;
	/**
	 * Filled by addCounty during predict and handed to the context only in setResults, so the
	 * sentences arrive in the order they were added.
	 */
	private List<Sentence> taggedCountySentenceList = new ArrayList<Sentence>();

	public MultiBoxCountyPrediction(){
		timeoutCheck = false;
	}
	
	@Override
	protected boolean isSkipped(
			RequestWrapper<WordSuggestionRequest> requestWrapper,
			ContextWrapper<WordSuggestionContext> contextWrapper,
			ResponseWrapper<WordSuggestionResponse> responseWrapper) {
		Intent intent = requestWrapper.getRequest().getIntent();
		WordSuggestionContext context = contextWrapper.getContext();
		// The base checks run first; this step then runs only for ADMIN intent, and only while the
		// context still lacks enough words.
		if (super.isSkipped(requestWrapper, contextWrapper, responseWrapper)) {
			return true;
		}

		if (intent != Intent.ADMIN) {
			return true;
		}

		if (context.hasEnoughWords()) {
			return true;
		}

		return false;
	}

	@Override
	protected void doExecute(
			RequestWrapper<WordSuggestionRequest> requestWrapper,
			ContextWrapper<WordSuggestionContext> contextWrapper,
			ResponseWrapper<WordSuggestionResponse> responseWrapper)
			throws SearchFlowException {
		setArguments(requestWrapper, contextWrapper);
		predict();
		setResults();
	}
	
	private void predict(){
		// EU and TR share the county flow; every other region goes to defaultPredict, which is
		// empty, so no counties are suggested there.
		if (Region.is(Region.EU) || Region.is(Region.TR)) {
			predictForEU();
		}
		else{
			defaultPredict();
		}
	}
	
	private void setResults(){
		for(Sentence sentence : taggedCountySentenceList){
			getContext().addTaggedSentence(sentence);
		}
	}
	
	private void predictForEU(){
		addLocalCounties();
		
		if(stopPredicting()){
			return;
		}
		
		addTopCounties();
		
		if(stopPredicting()){
			return;
		}
		
		// Global counties need the count to be strictly below the limit, while stopPredicting only
		// fires above it. For example, with a limit of 5 and a count of 5, neither stop applies,
		// yet this stage is skipped.
		if(getContext().getWordCount() < getRequest().getLimit()){
			addGlobalCounty();
		}
	}
	
	private void defaultPredict(){
	}
	
	private void addLocalCounties(){
		// Local names from the true-flag call rank as TOP_ADMIN, the rest as ADMIN. Neither loop
		// checks stopPredicting, so every new local name is added whatever the limit.
		for(NameCandidate nameCandidate : this.getLocalAdminNames(COUNTY_TAG, true)){
			if(getContext().containsWord(nameCandidate.getWord())){
				continue;
			}
			addCounty(nameCandidate, RankingType.TOP_ADMIN);
		}
		for(NameCandidate nameCandidate : this.getLocalAdminNames(COUNTY_TAG, false)){
			if(getContext().containsWord(nameCandidate.getWord())){
				continue;
			}
			addCounty(nameCandidate, RankingType.ADMIN);
		}
	}
	
	private void addTopCounties(){
		List<NameCandidate> commonNameCandidates = new ArrayList<NameCandidate>();
		List<NameCandidate> uncommonNameCandidates = new ArrayList<NameCandidate>();

		for (String language : getContext().getLangList()) {
			for (NameCandidate nameCandidate : this.getTopAdminNamesByLanguage(COUNTY_TAG, language)) {
				if(getContext().containsWord(nameCandidate.getWord())){
					continue;
				}

				// Common names are added to the context's words at once, so the same word in a
				// later language's list is skipped; uncommon names are not recorded until
				// addCounty runs.
				if (isTopInCurrentCountry(nameCandidate)) {
					commonNameCandidates.add(nameCandidate);
					getContext().addWord(nameCandidate.getWord());
				}
				else {
					uncommonNameCandidates.add(nameCandidate);
				}
				// The break leaves only the current language's loop; the next language still
				// starts and checks again after its first new candidate.
				if(stopPredicting()){
					break;
				}
			}
		}
		
		// Only the common names are reordered by geohash against the anchor point; uncommon names
		// keep their collection order, and both groups rank as TOP_ADMIN.
		ScoreUtils.sortNameCandidateByGeohash(commonNameCandidates, getRequest().getAnchorPoint());
		for (NameCandidate nameCandidate : commonNameCandidates) {
			addCounty(nameCandidate, RankingType.TOP_ADMIN);
		}
		if(stopPredicting()){
			return;
		}

		for (NameCandidate nameCandidate : uncommonNameCandidates) {
			addCounty(nameCandidate, RankingType.TOP_ADMIN);
		}
	}

	private void addGlobalCounty(){
		for (String language : getContext().getLangList()) {
			for (NameCandidate nameCandidate : this.getGlobalAdminNamesByLanguage(COUNTY_TAG, language)) {
				if(getContext().containsWord(nameCandidate.getWord())){
					continue;
				}
				addCounty(nameCandidate, RankingType.GLOBAL_ADMIN);
				if(stopPredicting()){
					return;
				}
			}
		}
		
		// This fallback, with an empty language argument, runs only if the context still holds no
		// words after the per-language pass.
		if(getContext().getWordCount() == 0){
			for (NameCandidate nameCandidate : this.getGlobalAdminNamesByLanguage(COUNTY_TAG, "")) {
				if(getContext().containsWord(nameCandidate.getWord())){
					continue;
				}
				addCounty(nameCandidate, RankingType.GLOBAL_ADMIN);
				if(stopPredicting()){
					return;
				}
			}
		}
	}
	
	private void addCounty(NameCandidate nameCandidate, RankingType rankingType){
		taggedCountySentenceList.add(SentenceUtils.buildSentence(nameCandidate, rankingType));
		getContext().addNameCandidate(nameCandidate);
		getContext().addWord(nameCandidate.getWord());
	}
	
	private boolean stopPredicting(){
		// The strict comparison lets a stage overshoot by one: with a limit of 3 and a count of 3
		// it continues, and the next county makes 4 and stops it.
		if(isTimeOut() || getContext().getWordCount() > getRequest().getLimit()){
			return true;
		}
		return false;
	}
}
