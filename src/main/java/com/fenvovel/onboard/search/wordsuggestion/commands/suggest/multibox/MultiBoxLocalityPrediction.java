/*
 * Suggests locality names for admin-intent requests, following the same flow as the county step:
 * it binds the arguments, collects tagged sentences in a private list, then copies them into the
 * shared context. Unlike the county step, defaultPredict delegates to predictForEU, so all regions
 * run local and then top-ranked localities. There is no global stage, and common candidates are
 * not reordered. Words added to the context mark names as taken for later stages, and
 * stopPredicting halts once time runs out or the word count exceeds the request limit.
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
import com.fenvovel.onboard.search.wordsuggestion.util.SentenceUtils;

import java.util.ArrayList;
import java.util.List;

public class MultiBoxLocalityPrediction extends MultiBoxPrediction {
	private static final Tag LOCALITY_TAG = Tag.LOCALITY;
	/**
	 * Filled by addLocality and handed to the context only in setResults, keeping insertion order.
	 */
	private List<Sentence> taggedLocalitySentenceList = new ArrayList<Sentence>();

	public MultiBoxLocalityPrediction(){
		timeoutCheck = false;
	}
	
	@Override
	protected boolean isSkipped(
			RequestWrapper<WordSuggestionRequest> requestWrapper,
			ContextWrapper<WordSuggestionContext> contextWrapper,
			ResponseWrapper<WordSuggestionResponse> responseWrapper) {
		Intent intent = requestWrapper.getRequest().getIntent();
		WordSuggestionContext context = contextWrapper.getContext();
		// The step runs only when the base checks pass, the intent is ADMIN and the context does
		// not yet have enough words.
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
		// The region choice makes no difference here, since defaultPredict calls predictForEU as
		// well.
		if (Region.is(Region.EU) || Region.is(Region.TR)) {
			predictForEU();
		}
		else{
			defaultPredict();
		}
	}
	
	private void setResults(){
		for(Sentence sentence : taggedLocalitySentenceList){
			getContext().addTaggedSentence(sentence);
		}
	}
	
	private void predictForEU(){
		addLocalLocalities();
		
		if(stopPredicting()){
			return;
		}
		
		addTopLocalitiesInCurrentCountry();
		
		if(stopPredicting()){
			return;
		}
		
	}
	
	private void defaultPredict(){
		predictForEU();
	}
	
	private void addLocalLocalities(){
		// Local names from the true-flag call rank as TOP_ADMIN, the others as ADMIN; neither loop
		// stops at the limit.
		for(NameCandidate nameCandidate : this.getLocalAdminNames(LOCALITY_TAG, true)){
			if(getContext().containsWord(nameCandidate.getWord())){
				continue;
			}
			addLocality(nameCandidate, RankingType.TOP_ADMIN);
		}
		for(NameCandidate nameCandidate : this.getLocalAdminNames(LOCALITY_TAG, false)){
			if(getContext().containsWord(nameCandidate.getWord())){
				continue;
			}
			addLocality(nameCandidate, RankingType.ADMIN);
		}
	}
	
	private void addTopLocalitiesInCurrentCountry(){
		List<NameCandidate> commonNameCandidates = new ArrayList<NameCandidate>();
		List<NameCandidate> uncommonNameCandidates = new ArrayList<NameCandidate>();

		for (String language : getContext().getLangList()) {
			for (NameCandidate nameCandidate : this.getTopAdminNamesByLanguage(LOCALITY_TAG, language)) {
				if(getContext().containsWord(nameCandidate.getWord())){
					continue;
				}

				// Common names are recorded as words right away, so a later language cannot
				// collect the same word again; uncommon names are recorded only when added.
				if (isTopInCurrentCountry(nameCandidate)) {
					commonNameCandidates.add(nameCandidate);
					getContext().addWord(nameCandidate.getWord());
				}
				else {
					uncommonNameCandidates.add(nameCandidate);
				}
				// This break ends only the current language; the outer loop moves on and checks
				// again after the next new candidate.
				if(stopPredicting()){
					break;
				}
			}
		}
		
		// Common names go first in collection order, then uncommon ones, all ranked TOP_ADMIN.
		for (NameCandidate nameCandidate : commonNameCandidates) {
			addLocality(nameCandidate, RankingType.TOP_ADMIN);
		}
		if(stopPredicting()){
			return;
		}
		for (NameCandidate nameCandidate : uncommonNameCandidates) {
			addLocality(nameCandidate, RankingType.TOP_ADMIN);
		}
	}
	
	private void addLocality(NameCandidate nameCandidate, RankingType rankingType){
		taggedLocalitySentenceList.add(SentenceUtils.buildSentence(nameCandidate, rankingType));
		getContext().addNameCandidate(nameCandidate);
		getContext().addWord(nameCandidate.getWord());
	}
	
	private boolean stopPredicting(){
		// Stops only once the count is strictly above the limit, so a stage can end one word past
		// it.
		if(isTimeOut() || getContext().getWordCount() > getRequest().getLimit()){
			return true;
		}
		return false;
	}
}
